/*
 * Shows a small message activity whose behaviour depends on the Action extra. Without that extra
 * it displays the Text extra in a scrollable, link-aware view with an OK button. With it, the
 * activity requests permissions, opens the product blacklist dialog or passes the intent to the
 * SMS menu. The static Show and GetIntent helpers build the launching intent from Global.Context,
 * and any permission result restarts the app.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageBox extends Activity {
    final static String EXTRA_ACTION = "Action";
    final static String ACTION_SEND_PRODUCT_TO_BLACK_LIST = "SendProductToBlackList";
    static final String ACTION_OPEN_SMS_MENU = "OpenSMSMenu";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Global.Init( this );
    	
    	// A blank layout is set first, so the non-default actions, which open dialogs or
    	// permission prompts, still have a content view behind them; an unknown Action value
    	// leaves only this layout.
    	setContentView(new LinearLayout( this ) );

        if ( getIntent().getStringExtra( EXTRA_ACTION ) == null ) {
            setContentView( getDefaultActionContentView() );
        }
        else if ( getIntent().getStringExtra( EXTRA_ACTION ).equals( "RequestPermission" ) ) {
            MainActivity.RequestPermissions( this, false );
        }
        else if ( getIntent().getStringExtra( EXTRA_ACTION ).equals( ACTION_SEND_PRODUCT_TO_BLACK_LIST ) ) {
            showSendProductToBlackListDialog();
        }
        else if ( getIntent().getStringExtra( EXTRA_ACTION ).equals( ACTION_OPEN_SMS_MENU ) ) {
            Global.WSSMSList.openSMSMenuDialog( getIntent(), this );
        }
    }

    /**
     * Pre-fills an editor with the start of the ProductName extra, which must be present; OK
     * merges the entry into the newline-separated productBlackList preference.
     */
    private void showSendProductToBlackListDialog() {
        LinearLayout layout = new LinearLayout( this );
        layout.setOrientation( LinearLayout.VERTICAL );
        Event.AddSmallText( layout, null, Gravity.CENTER, null, Global.String( R.string.sendProductToBlackList ) );
        final EditText text = new EditText( this );
        // Splits on single whitespace characters: "Milk Fresh 1L" gives three words and pre-fills
        // "Milk Fresh", while a double space yields an empty word that counts toward the two.
        String[] words = TextUtils.split( getIntent().getStringExtra( "ProductName" ).trim(), "\\s" );
        int wordCount = 0;


        String query = "";
        // Only the first two words are kept, although wordCount still increments for the rest.
        for ( String word: words )
            if ( wordCount++ < 2 )
                query += word + " ";

        text.setText( query.trim() );
        layout.addView( text );

        final LinearLayout buttonsLayout = new LinearLayout( this );
        buttonsLayout.setOrientation( LinearLayout.HORIZONTAL );
        buttonsLayout.setPadding( MainActivity.DpToPx( 5 ), 0, 0, MainActivity.DpToPx( 5 ) );
        Button btn = MainActivity.CreateButton();
        btn.setText( R.string.OK );
        btn.setOnClickListener( (view) -> {

            List<String> result = new ArrayList<>();
            // The stored list is newline-separated. Empty lines are skipped, the typed entry is
            // appended unless empty or already present, and the result is saved sorted.
            for ( String item: TextUtils.split( Global.GetPrefString( "productBlackList" ).trim(), "\\n" ) )
                if ( !item.trim().isEmpty() && !result.contains( item.trim() ) )
                    result.add( item.trim()  );
            String newItem = text.getText().toString().trim();
            if ( !newItem.isEmpty() && !result.contains( newItem ) )
                result.add( newItem );
            // Sorting stores the list in natural string order, whatever order entries were added
            // in.
            Collections.sort( result );

            Global.SetPrefAsync( "productBlackList", TextUtils.join( "\n", result ) ) ;
            // The scroll factories are marked and the event list is redrawn so that the new entry
            // is applied.
            Global.ScrollRemoteFactorySetNeedUpdate();
            Global.EventList().NotifyToDraw( "SendProductToBlack", false, false );
            finish();
        }  );
        buttonsLayout.addView( btn );
        btn = MainActivity.CreateButton();
        btn.setText( R.string.cancel);
        btn.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                finish();

            }
        }  );

        buttonsLayout.addView( btn );
        layout.addView( buttonsLayout );

        Theme.CreateDialog( this ).setView( layout ).create().show();
    }

    /**
     * Builds the default view: a vertical scroll holding the message and an OK button that closes
     * the activity.
     */
    private View getDefaultActionContentView() {
        ScrollView sv = new ScrollView( this );
        LinearLayout layout = new LinearLayout( this );
        layout.setOrientation( LinearLayout.VERTICAL );
        layout.setGravity( Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL );
        sv.addView( layout );

        TextView textView = CreateMessageBoxView( layout );
        // With horizontallyScrolling the text sits in a HorizontalScrollView on unwrapped lines;
        // otherwise it spans the full width and wraps.
        if ( getIntent().getBooleanExtra( "horizontallyScrolling", false ) ) {
            HorizontalScrollView hsv = new HorizontalScrollView( this );
            hsv.addView( textView );
            layout.addView( hsv );
        }
        else
            layout.addView( textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

        Button okButton = MainActivity.CreateButton();
        okButton.setText( R.string.OK );
        okButton.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                finish();

            }
        }
        );
        layout.addView( okButton );
        return sv;
    }

    private TextView CreateMessageBoxView( ViewGroup parent ) {

        TextView messageLabel = new TextView( this );
        messageLabel.setText( getIntent().getStringExtra( "Text" ) );

        messageLabel.setPadding( 10, 10, 10, 10 );
        
        messageLabel.setFocusable( false ); 
        messageLabel.setTextColor( Theme.GetMenuFontColor() );
        // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
        // text clickable.
        messageLabel.setAutoLinkMask( Linkify.ALL );
        messageLabel.setLinkTextColor( Color.LTGRAY );
        messageLabel.setFocusable(false);
        messageLabel.setFocusableInTouchMode(true);
        if ( getIntent().getBooleanExtra( "horizontallyScrolling", false ) ) {
            messageLabel.setHorizontallyScrolling( true );
        }
        else
            messageLabel.setHorizontallyScrolling( false );

        return messageLabel;
    }

    static public void Show( String aText ) {
    	Show( aText, false );
    }

    static public void Show( String aText, boolean horizontallyScrolling ) {
    	Intent intent = GetIntent( aText );
        if ( horizontallyScrolling )
            intent.putExtra( "horizontallyScrolling", true );
    	Global.Context.startActivity( intent );
    }

    static Intent GetIntent( String aText ) {
        Intent intent = new Intent( Global.Context, MessageBox.class );
        // This flag is needed when the activity is started from a context that is not an activity.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.putExtra( "Text", aText );
        return intent;
    }

    static public void Show( int id ) {
        Show( Global.Context.getString( id ) );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults) {
        // Runs for any permission result, whether granted or denied.
        StartActivityPreference.RestartApp();
    }
}
