/*
 * Shows a preference as a themed button labelled with the preference title, with the summary
 * underneath when there is one. A click opens the store link and falls back to the web link. Both
 * links come from custom XML attributes read in the constructor.
 */
package ru.priralor.android.handyclockwidget;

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

public class LinkPreference extends Preference
	{
	    String MarketLink;
	    String HTTPLink;
	    /**
	     * This namespace must match the one used in the preference XML for marketLink and
	     * HTTPLink.
	     */
	    private final String NS = "ru.priralor.android.handyclockwidget.LinkPreference";
	    
	    public LinkPreference(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        // If either attribute is absent, the field is null.
	        MarketLink = attrs.getAttributeValue( NS,
	                                             "marketLink");
	        HTTPLink = attrs.getAttributeValue( NS,
                    								"HTTPLink");
	    }
	    
	    @Override
	    protected View onCreateView(ViewGroup parent) {
	        LinearLayout view = new LinearLayout(getContext());
	        view.setOrientation(LinearLayout.VERTICAL);
	        view.setPadding(10, 10, 10, 10);
	        // CreateButton relies on Global.Context and Theme, so both must already be
	        // initialized.
	        Button btn = MainActivity.CreateButton();
	        view.addView(btn,
	                     LinearLayout.LayoutParams.WRAP_CONTENT,
	                     LinearLayout.LayoutParams.WRAP_CONTENT);
	        btn.setText(getTitle());
	        
	        btn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Try the store link first, fall back to the web link
	            	try
	            	{
	            		getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketLink)));
	            	}
	            	catch ( Exception e )
	            	{
	            		try
	            		{
	            			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HTTPLink)));
	            		}
	            		catch ( Exception e2 )
	            		{
	            			// If both links fail, the error is only logged and the click does
	            			// nothing.
	            			DebugApp.AddErrorToLog(null, e2 );
	            		}
	            	}
	            }
	        });
	        // The summary row is added only for a non-empty summary, so a preference without one
	        // is just the button.
	        if(getSummary()!=null && getSummary().length()>0)
	        {
	            TextView labelSum = new TextView(getContext());
	            view.addView(labelSum);
	            labelSum.setText(getSummary());
	        }

	        return view;
	    }
	    
	}
