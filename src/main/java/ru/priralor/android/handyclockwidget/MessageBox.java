/*
 * Shows one of several screens, chosen by the "Action" extra of the starting intent. With no
 * action, it shows scrollable text from the "Text" extra and an OK button. With
 * "ReturnFromPreference", a yes/cancel dialog either rebuilds the event list or only redraws it.
 * With "RequestPermission", it starts the app's permission request, and the result restarts the
 * app. With the black-list action, a dialog adds a product-name prefix to the newline-separated
 * "productBlackList" preference. The static Show overloads build the plain-text intent and start
 * it from Global.Context.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class MessageBox extends Activity
{
	/**
	 * Intent extra key that onCreate reads to pick the screen; when the extra is absent, the plain
	 * text box is shown.
	 */
	static final String EXTRA_ACTION = "Action";
	static final String ACTION_SEND_PRODUCT_TO_BLACK_LIST = "SendProductToBlackList";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        Global.Init(this);
        // An empty layout is set first so the activity has content behind the dialogs of the other
        // branches, which never call setContentView again. An action value that matches no branch
        // leaves only this empty layout.
        setContentView( new LinearLayout(this) );

		if (getIntent().getStringExtra( EXTRA_ACTION ) == null )
		{
			ScrollView view = new ScrollView(this);
			LinearLayout layout = new LinearLayout(this);

			layout.setOrientation( LinearLayout.VERTICAL );
			layout.setGravity(Gravity.CENTER);
			view.addView(layout);

			TextView t = new TextView( this );
	        t.setText(this.getIntent().getStringExtra( "Text" ));
	        t.setPadding(10, 10, 10, 10);
	        t.setFocusable(false);
	        t.setTextColor(Theme.GetMenuFontColor());
			t.setFocusableInTouchMode(true);
			// The flag defaults to false, so intents built by Show without the extra get normally
			// wrapping text.
			if (this.getIntent().getBooleanExtra("horizontallyScrolling", false)) {
                t.setHorizontallyScrolling(true);
            } else {
                t.setHorizontallyScrolling(false);
            }
	        if (this.getIntent().getBooleanExtra("horizontallyScrolling", false)) {
	            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
	            horizontalScrollView.addView(t);
	            layout.addView(horizontalScrollView);
	        }else {
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                layout.addView(t, -1, -2);
            }
            Button btn = MainActivity.CreateButton();
	        btn.setText(R.string.OK);
	        btn.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					MessageBox.this.finish();
				}
	        });         
	    	layout.addView(btn );
	    	setContentView(view);          
		}
		else if ( getIntent().getStringExtra( EXTRA_ACTION ).equals( "ReturnFromPreference" ) ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, Theme.GetThemeDialog());
	    	builder.setMessage(R.string.confirmEventListUpdate);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		    		dialog.dismiss();
		    		finish();
		    		// Yes rebuilds the event list after the activity is finished, while cancel
		    		// below only requests a redraw of the existing list.
		    		EventList.Update(R.string.setup);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		    		dialog.dismiss();		    		
		    		finish();
		    		Global.EventList().NotifyToDraw("MessageBox.ReturnFromPreference", true );
				}
			});
			
	    	AlertDialog dialog = builder.create();
	    	dialog.show();                     		
		} else if ( getIntent().getStringExtra( EXTRA_ACTION ).equals( "RequestPermission" ) ) {
            // The result arrives in onRequestPermissionsResult, which restarts the app.
            MainActivity.RequestPermissions( MessageBox.this );
        }

        else if ( getIntent().getStringExtra( EXTRA_ACTION ).equals( ACTION_SEND_PRODUCT_TO_BLACK_LIST ) ) {

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation( LinearLayout.VERTICAL );

            Event.AddSmallText( layout, null, Gravity.CENTER, null, Global.String(R.string.sendProductToBlackList) );

            final EditText edit = new EditText(this);
            String text = "";
            int wordCount = 0;
            // the first two words of the product name
            for( String s: TextUtils.split( getIntent().getStringExtra( "ProductName" ).trim(), "\\s" ) ) {
                if ( wordCount >= 2 )
                    break;
                ++wordCount;
                text += s + " ";
            }
            edit.setText(text.trim());
            layout.addView(edit);
            LinearLayout buttons = new LinearLayout(this);
            buttons.setOrientation( LinearLayout.HORIZONTAL );
            buttons.setPadding(MainActivity.DpToPx(5), 0, 0, MainActivity.DpToPx(5));
            Button btn = MainActivity.CreateButton();
            btn.setText(R.string.OK);
            btn.setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ArrayList<String> list = new ArrayList<>();
                    // The preference holds one entry per line. Entries are trimmed, and empty or
                    // repeated lines are dropped before the new one is added, so each save also
                    // rewrites the stored list in this cleaned form.
                    String[] ar = TextUtils.split( Global.GetPrefString( "productBlackList" ).trim(), "\\n" );
                    for( String s: ar )
                        if ( !s.trim().isEmpty() && !list.contains(s.trim()) ) //to avoid dupes
                            list.add( s.trim() );
                    String newEntry = edit.getText().toString().trim();
                    // An empty edit, or an entry already present, leaves the list unchanged apart
                    // from that cleanup and sorting.
                    if ( !newEntry.isEmpty() && !list.contains(newEntry) )
                        list.add( newEntry );
                    Collections.sort( list );
                    // Entries are stored sorted and joined with newlines; for example, "tea" and
                    // "Milk" are saved as "Milk\ntea", because String order puts capitals first.
                    Global.SetPrefAsync( "productBlackList", TextUtils.join("\n", list) );
                    Global.ScrollRemoteFactorySetNeedUpdate();
                    Global.EventList().NotifyToDraw("SendProductToBlack", false ); //request redraw
                    MessageBox.this.finish();
                }
            });
            buttons.addView(btn);
            btn = MainActivity.CreateButton();
            btn.setText(R.string.cancel);
            btn.setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
                    MessageBox.this.finish();
                }
            });
            buttons.addView(btn);
            layout.addView(buttons);
            // The dialog has no buttons of its own; the OK and Cancel buttons inside the layout
            // each finish the activity themselves.
            new AlertDialog.Builder(this, Theme.GetThemeDialog())
                    .setView(layout)
                    .create().show();
        }

    }

	public static void Show( String text )
	{
	    // Shows the text without horizontal scrolling.
	    Show( text, false );
	}
	
	public static void Show( String text, boolean horizontallyScrolling )
	{
		Intent intent = GetIntent(text );
		// The extra is added only when true; onCreate's false default covers its absence.
		if ( horizontallyScrolling )
		    intent.putExtra( "horizontallyScrolling", true );
		Global.Context.startActivity(intent );
	}
	
	static Intent GetIntent( String text ) {
		Intent intent = new Intent(Global.Context, MessageBox.class);
		// Android requires NEW_TASK when an activity is started from a context that is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Text", text);
		return intent;
	}

	public static void Show( int textID )
	{
		// Resolves the string resource and shows it with wrapping text.
		Show( Global.Context.getString(textID) );
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Restarts the app whatever the request code or grant results are.
		StartActivityPreference.RestartApp();
	}


}
