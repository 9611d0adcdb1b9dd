/*
 * Builds its whole screen in code: a scroll view in the menu background colour holds a selectable,
 * padded text view with the report, and below it three buttons in the order they are added. The
 * report string is read once from the intent, and that same value goes to the text view, the mail
 * and the clipboard. Mailing attaches no files and closes the screen, copying leaves it open and
 * shows a toast, and cancel only closes it.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * The crash report screen: shows the report from the ExceptionTextExtra extra and offers to mail
 * it to the developer or copy it.
 */
public class SendErrorActivity extends Activity {
	/**
	 * Key of the report extra; whatever starts this screen must put the text under this name.
	 */
	static final String EXTRA_EXCEPTION_TEXT = "ExceptionTextExtra";

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		Global.Init( this );
		setTitle( R.string.criticalErrorOccured );
		final String text = getIntent().getStringExtra( EXTRA_EXCEPTION_TEXT );

		ScrollView scroll = new ScrollView( this );
		scroll.setBackgroundColor( Theme.GetMenuBackgroundColor() );
		LinearLayout layout = new LinearLayout( this );
		layout.setOrientation( LinearLayout.VERTICAL );
		scroll.addView( layout );

		TextView textView = new TextView( this );
		textView.setText( text );
		textView.setTextColor( Theme.GetMenuFontColor() );
		textView.setTextIsSelectable( true );
		textView.setPadding( 10, 10, 10, 10 );
		layout.addView( textView );

		AddButton( layout, R.string.sendEmail ).setOnClickListener( v -> {
			DebugApp.sendMailWithFiles( getString( R.string.criticalErrorOccured ), true, text, R.string.criticalErrorSending, new ArrayList<File>() );
			finish();
		} );
		AddButton( layout, R.string.copyToClipboard ).setOnClickListener( v -> {
			( (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE ) ).setText( text );
			Toast.makeText( this, R.string.emailTextWasCopiedToBuffer, Toast.LENGTH_LONG ).show();
		} );
		AddButton( layout, R.string.cancel ).setOnClickListener( v -> finish() );
		setContentView( scroll );
	}

	/**
	 * Appends a button made by MainActivity.CreateButton to the end of the layout and returns it,
	 * so the caller can attach its click listener.
	 */
	private static Button AddButton( LinearLayout layout, int captionID ) {
		Button button = MainActivity.CreateButton();
		button.setText( captionID );
		layout.addView( button );
		return button;
	}
}
