/*
 * A language list preference whose dialog result either asks the user to restart the app or
 * handles a special "askDevToAdd" pseudo-entry. For the pseudo-entry, it resets the choice to
 * "System" and offers to email the developer. OfferToHelpDevToAddLanguage is a separate prompt,
 * shown when the device language is not among the app's language codes. A boolean preference stops
 * that prompt from appearing more than once.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Locale;

public class LanguageSelectPreference extends ListPreference {

	public LanguageSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private static final String cKeyOfferWasShown = "helpToAddLanguageOfferWasShown";
	private static final String cAskDevToAdd = "askDevToAdd";
	
	private static final String cSystemLanguage = "System";
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if ( positiveResult ) {
			// "askDevToAdd" is a list entry, not a language. If nothing is stored, the fallback
			// "System" makes this test false.
			if ( getPersistedString(cSystemLanguage).equals(cAskDevToAdd) ) {				
				// Resets the stored value so the pseudo-entry does not stay selected as the app
				// language.
				Global.SetPrefAsync(getKey(), cSystemLanguage);
				AlertDialog.Builder aBuilder = Theme.CreateDialog(getContext());
				aBuilder.setMessage( getContext().getString( R.string.confirmHelpToAddLanguage ) );
				aBuilder.setPositiveButton(R.string.sendEmail, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface aDialog, int which)
					{				
						Intent aIntent = new Intent(android.content.Intent.ACTION_SEND);
						aIntent.setType("plain/text");
						aIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { DebugApp.MAIL_ADDRESS} ); 
						aIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "HandyClock. Help to add language");
						aIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" );
						// A chooser lets the user pick the mail app that sends the message.
						getContext().startActivity(Intent.createChooser(aIntent, getContext().getString(R.string.criticalErrorSending)));        	       	
						aDialog.dismiss();
					}
				});
				aBuilder.setNegativeButton(R.string.cancel, null);
				aBuilder.create().show();
			}
			else {
				AlertDialog.Builder aBuilder = Theme.CreateDialog(getContext());
				aBuilder.setMessage( R.string.restartAppToApplyChanges );
				aBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface aDialog, int which)
					{				
						aDialog.dismiss();
						// The dialog is dismissed before the restart is triggered.
						StartActivityPreference.RestartApp();
					}
				});
				aBuilder.create().show();

			}
		}
	}

	static void OfferToHelpDevToAddLanguage( Context theContext )
	{
		if ( !Global.GetPref(cKeyOfferWasShown, false) ) {
			String [] aCodesList = theContext.getResources().getStringArray(R.array.languageValueList);
			// Any code matching the device language returns before the shown flag is set, so the
			// check runs again on the next call.
			for ( final String aCode: aCodesList)
				if ( aCode.equals( Locale.getDefault().getLanguage() ) )
					return;
			
			// The flag is set before the dialog is displayed, so an unanswered prompt still counts
			// as shown.
			Global.SetPrefAsync(cKeyOfferWasShown, true );
			String aLanguage = Locale.getDefault().getDisplayLanguage();
			
			AlertDialog.Builder aBuilder = Theme.CreateDialog(theContext);
			aBuilder.setMessage( String.format( theContext.getString( R.string.offerToHelpToAddLanguage ), aLanguage ) );
			aBuilder.setPositiveButton(R.string.OK, null);
			aBuilder.create().show();
		}
	}
}
