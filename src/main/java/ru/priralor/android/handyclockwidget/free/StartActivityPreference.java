/*
 * A settings entry that, on click, either opens an activity of this package or runs a named
 * operation, both read from custom XML attributes in its own namespace. onClick checks className
 * first and then matches the oper string: sending debug info, support and about dialogs, saving or
 * restoring settings, clearing event colours, switching between simple and advanced settings,
 * opening the app folder or a notification channel's system settings. The static helpers build a
 * vertical column of buttons inside a themed dialog, and SupportApp, About and RestartApp are
 * public for use elsewhere.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadImageLoadService;

public class StartActivityPreference extends Preference
{
	/**
	 * Namespace under which className and oper are read from the XML.
	 */
	private final String NS = "ru.priralor.android.handyclockwidget.free.StartActivityPreference";
	private String ClassName, Oper;
	
	public StartActivityPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Either value is null when absent; onClick reads ClassName's length and calls
		// Oper.equals, so className must be declared, and oper too when className is empty.
		ClassName = attrs.getAttributeValue( NS, "className" );
		Oper = attrs.getAttributeValue( NS, "oper" );
	}
	
	@Override
	protected void onClick() 
	{
		// An empty className hands control to the oper chain; an unmatched oper does nothing.
		if ( ClassName.length() > 0 ) {
			Intent intent = new Intent();
			// ClassName is appended directly to the package name, so it must start with ".". For
			// example, ".Foo" gives "ru.priralor.android.handyclockwidget.free.Foo".
			intent.setClassName( getContext(), "ru.priralor.android.handyclockwidget.free" + ClassName );
			getContext().startActivity( intent );
		}
		else if ( Oper.equals( "sendDebugInfo" ) )
			DebugApp.SendDebugInfo( getContext(), null );
		else if ( Oper.equals( "supportApp" ) )
			SupportApp( getContext() );
		else if ( Oper.equals( "about" ) )
			About( getContext() );
		else if ( Oper.equals( "saveSettingsToSDCard" ) )
			MainPreferenceActivity.SaveSettingsToSDCard( true );
		else if ( Oper.equals( "clearEventColorArray" ) )
			ClearEventColorArray();
		else if ( Oper.equals( "restoreSettingsFromSDCard" ) )
		{
			// Only Yes launches the file picker held by MainPreferenceActivity, using its stored
			// activity.
			Theme.CreateDialog( getContext() ).setMessage( R.string.prefsRestoreComleteConfirm )
				.setPositiveButton( R.string.yes, (dialog, whichButton) -> {
					dialog.dismiss();
                    MainPreferenceActivity.mImportFileSelectDialog.startFilePickerIntent( MainPreferenceActivity.mActivity, null  );
                } )
				.setNegativeButton( R.string.cancel, null ).create().show();			
		}
		else if ( Oper.equals( "advancedSetttings" ) )
		{
			// The mode flag is written, this screen finishes and a new settings screen starts;
			// FLAG_ACTIVITY_NEW_TASK lets Global.Context start it even if it is not an activity
			// context.
			Global.SetPrefAsync( "advancedSetttings", true );
			( (Activity)getContext() ).finish();
			Global.Context.startActivity( new Intent( Global.Context, MainPreferenceActivity.class ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
		}
		else if ( Oper.equals( "simpleSetttings" ) )
		{
			Global.SetPrefAsync( "advancedSetttings", false );
			( (Activity)getContext() ).finish();
			Global.Context.startActivity( new Intent( Global.Context, MainPreferenceActivity.class ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
		}
		else if ( Oper.equals( "openAppFolder" ) )
		{
			// Opens a content picker for any type, pointed at the app's directory through a file
			// URI.
			Uri selectedUri = Uri.fromFile(new File(Global.DirName));
			Intent internalIntent = new Intent(Intent.ACTION_GET_CONTENT);
			internalIntent.setDataAndType(selectedUri, "*/*");
			internalIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			Global.Context.startActivity( internalIntent );
		}
		else if ( Oper.equals( "showSMSNotificationSetup" ) )
			OpenNotificationSettings( Global.SMS_NOTIFICATION_CHANNEL_ID );
		else if ( Oper.equals( "showEventNotifyNotificationSetup" ) )
			OpenNotificationSettings( Global.EVENT_NOTIFICATION_CHANNEL_ID );
		else if ( Oper.equals( "showContactNotificationSetup" ) )
			OpenNotificationSettings( Global.CONTACT_NOTIFICATION_CHANNEL_ID );
	}

	/**
	 * Uses the Android 8.0 per-channel notification settings action, naming this package and the
	 * channel.
	 */
	private void OpenNotificationSettings(final String channel ) {
		Intent intent = new Intent()
				.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK )
				.setAction( Settings.ACTION_APP_NOTIFICATION_SETTINGS )
				.putExtra( Settings.EXTRA_APP_PACKAGE, Global.Context.getPackageName() )
				.putExtra( Settings.EXTRA_CHANNEL_ID, channel );
		Global.Context.startActivity( intent );
	}

	/**
	 * The colour array is cleared only after confirmation; Cancel just closes the dialog.
	 */
	private void ClearEventColorArray()	
	{
		Theme.CreateDialog( getContext() ).setMessage( R.string.clearEventColorArrayConfirm )
			.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
			{
			public void onClick( DialogInterface dialog, int whichButton )
				{
				dialog.dismiss();
				Global.EventList().ColorArray.Clear();
				}
			} )
		.setNegativeButton( R.string.cancel, null ).create().show();			
	}

	/**
	 * The dialog is created before the buttons so the Back lambda can capture and dismiss it.
	 */
	public static void SupportApp( final Context context ) {
		final LinearLayout layout = new LinearLayout( context );
		layout.setOrientation( LinearLayout.VERTICAL );
		final AlertDialog dialog = Theme.CreateDialog( context )
				.setTitle( R.string.supportApp )
				.setView( layout )
				.create();
		creteActionButton( R.string.expressWishes, layout, v -> writeEMail( layout.getContext() ) );
		creteActionButton( R.string.back, layout, v -> dialog.dismiss() );
		dialog.show();
	}

	/**
	 * Same pattern as SupportApp, with title and description text, two link buttons, contact and
	 * restart actions, a debug-only image download, and Back.
	 */
	public static void About( final Context context ) {
		final LinearLayout layout = new LinearLayout( context );
		layout.setOrientation( LinearLayout.VERTICAL );
		final AlertDialog dialog = Theme.CreateDialog( context )
				.setTitle( R.string.aboutProgram )
				.setView( layout )
				.create();
		Event.AddText( layout, null, MainActivity.GetAppTitle() );
		Event.AddText( layout, null, MainActivity.GetAppDescr() );
		createLinkButton( "https://4pda.to/forum/index.php?showtopic=271131&st=10000", R.string.open4pdaLink, layout );
		createLinkButton( "https://www.rustore.ru/catalog/app/ru.priralor.android.handyclockwidget.free", R.string.openRuStore, layout );
		creteActionButton( R.string.contactDev, layout, v -> writeEMail( layout.getContext() ) );
		creteActionButton( R.string.restartApp, layout, v -> RestartApp() );
		if ( DebugApp.DebugMode )
			creteActionButton( R.string.downloadAllImages, layout, v -> WebLoadImageLoadService.startAction() );
		creteActionButton( R.string.back, layout, v -> dialog.dismiss() );
		dialog.show();
	}

	/**
	 * Each call appends a button, so call order sets button order.
	 */
	private static void creteActionButton( final int caption, final LinearLayout layout, final View.OnClickListener listener ) {
		final Button b = MainActivity.CreateButton();
		layout.addView( b );
		b.setText( caption );
		b.setOnClickListener( listener );
	}

	private static void createLinkButton( final String link, final int caption, final LinearLayout layout ) {
		final Button b = MainActivity.CreateButton();
		layout.addView( b );
		b.setText( caption );
		// ACTION_VIEW lets the system pick a handler for the link.
		b.setOnClickListener( v -> layout.getContext().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( link ) ) ) );
	}

	/**
	 * Offers a chooser for mail to the developer; the subject carries the running version name
	 * from DebugApp's Info.
	 */
	private static void writeEMail( final Context context ) {
		final Intent intent = new Intent( Intent.ACTION_SEND )
				.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP )
				.setType("plain/text")
				.putExtra( Intent.EXTRA_EMAIL, new String[] { "developer@mail.example" } )
				.putExtra( Intent.EXTRA_SUBJECT, "HandyClock debug info v" + new DebugApp().new Info().VersionName );
		context.startActivity( Intent.createChooser( intent, Global.Context.getString( R.string.mailToDeveloperSending ) ) );
	}

	/**
	 * Requests a new MainActivity task, then ends the whole process with status 0; nothing after
	 * the exit call runs.
	 */
	public static void RestartApp() {
		Intent intent = new Intent( Global.Context, MainActivity.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		Global.Context.startActivity( intent );
		Runtime.getRuntime().exit( 0 );
	}
}
