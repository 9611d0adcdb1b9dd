/*
 * A preference shown as a button labeled with its title. Clicking opens the store link from a
 * custom XML attribute and falls back to the web link if that fails. A non-empty summary appears
 * as text under the button.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LinkPreference extends Preference {
	/**
	 * Namespace for the custom attributes marketLink and HTTPLink. An attribute missing from the
	 * XML leaves its field null.
	 */
	private final String NS = "ru.priralor.android.handyclockwidget.free.LinkPreference";
	private String MarketLink, HTTPLink ;
	
  public LinkPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    MarketLink = attrs.getAttributeValue( NS, "marketLink" );
    HTTPLink = attrs.getAttributeValue( NS, "HTTPLink" );
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    LinearLayout aLayout = new LinearLayout(getContext());
    aLayout.setOrientation(LinearLayout.VERTICAL);
    aLayout.setPadding( 10, 10, 10, 10 );
    Button aButton = MainActivity.CreateButton();
    aLayout.addView(aButton, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    aButton.setText(getTitle());
    aButton.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
		        try {
		    	    getContext().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(MarketLink)));
		    	} catch (Exception e) {
		    	    // no market app or no market link: fall back to the web link
		    	    try {
		    	    	getContext().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(HTTPLink)));
		    	    } catch (Exception e1) {
		    	        // If both links fail, the error is only logged and the user sees nothing.
		    	        DebugApp.AddErrorToLog(null, e1);
		    	    }
		    	}
			}			  
	  });
    // The summary text view is added only when the summary is non-empty.
    if ( getSummary() != null && getSummary().length() > 0 ) {
	    TextView aText = new TextView( getContext() );
	    aLayout.addView( aText );
	    aText.setText( getSummary() );
    }
	return aLayout;
  }

}
