/*
 * A settings-screen item that, when tapped, either opens an activity of this app or runs one of
 * several named operations taken from its XML attributes. The operations include the support and
 * about dialogs, backing up and restoring shared preferences, clearing the event color array, and
 * switching between simple and advanced settings. A backup is written as one text line per
 * preference, in the form key|Type=value. A restore reads that text file if it exists and
 * otherwise a serialized map file. Either way it stages every value in a single editor, commits
 * once, and then offers a restart. RestartApp schedules MainActivity to start about a second
 * later, stops the service and ends the process.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

public class StartActivityPreference extends Preference {

	/**
	 * Type tags written into the backup file. Matching uses contains() on the runtime class name,
	 * so java.lang.Integer matches "Integer".
	 */
	private static final String PREF_CLASS_STRING = "String";
	private static final String PREF_CLASS_BOOLEAN = "Boolean";
	private static final String PREF_CLASS_INTEGER = "Integer";
	private static final String PREF_CLASS_LONG = "Long";
	private static final String PREF_CLASS_FLOAT = "Float";
	
	/**
	 * XML namespace from which the className and oper attributes of this preference are read.
	 */
	final private String NS = "ru.priralor.android.handyclockwidget.StartActivityPreference";
	String ClassName;
	String Oper;

	/**
	 * Both attributes are read once, here. onClick reads ClassName before Oper, so a preference
	 * meant to run an oper still declares className, left empty.
	 */
	public StartActivityPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        ClassName = attrs.getAttributeValue(NS, "className");
        Oper = attrs.getAttributeValue(NS, "oper");
	}

	@Override
	protected void onClick() {
		// A non-empty className takes priority, and the activity name is built by prefixing the
		// app package, so "Foo" becomes ru.priralor.android.handyclockwidget.Foo. Oper is checked
		// only when className is empty.
		if ( ClassName.length() > 0 ) {
			Intent intent = new Intent();
			intent.setClassName( getContext(), "ru.priralor.android.handyclockwidget." + ClassName );
			getContext().startActivity( intent );
		}else if ( Oper.equals("sendDebugInfo") ) 
			DebugApp.SendDebugInfo( getContext(), null );
		else if ( Oper.equals("supportApp") ) 
			SupportApp( getContext() );
		else if ( Oper.equals("about") ) 
			About( getContext() );
		else if ( Oper.equals("saveSettingsToSDCard") ) 
			SaveSettingsToSDCard();
		else if ( Oper.equals("clearEventColorArray") ) 
			ClearEventColorArray();
		else if ( Oper.equals("restoreSettingsFromSDCard") )  {
			// Restore asks for confirmation first and shows the path of the text backup. Which
			// restore path actually runs is decided later, inside RestoreSettingsFromSDCard.
			AlertDialog d = new AlertDialog.Builder(getContext(), Theme.GetThemeDialog()).
					setMessage(Global.String(R.string.prefsRestoreComleteConfirm) + "\n" + GetSettingsNewFile().getAbsolutePath()).
					setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					RestoreSettingsFromSDCard();
				}}).
					setNegativeButton(R.string.cancel, null ).create();
			d.show();
		}else if ( Oper.equals("advancedSetttings") ) {
			// The mode flag is saved asynchronously, the current settings activity is finished,
			// and a fresh MainPreferenceActivity is started. NEW_TASK is set because the start
			// goes through Global.Context rather than this Activity.
			Global.SetPrefAsync("advancedSetttings", true);
			((Activity)getContext()).finish();
			Global.Context.startActivity( new Intent( Global.Context, MainPreferenceActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) );
		}else if ( Oper.equals("simpleSetttings") ) {
			Global.SetPrefAsync("advancedSetttings", false);
			((Activity)getContext()).finish();
			Global.Context.startActivity( new Intent( Global.Context, MainPreferenceActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) );
		}
	}

	/**
	 * Clears the event list color array only after the user confirms; Cancel just closes the
	 * dialog.
	 */
	private void ClearEventColorArray() {
		AlertDialog d = new AlertDialog.Builder(getContext(), Theme.GetThemeDialog()).
				setMessage(R.string.clearEventColorArrayConfirm).
				setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Global.EventList().ColorArray.Clear();
	}}).
				setNegativeButton(R.string.cancel, null ).create();
		d.show();

	}

	/**
	 * Writes every preference as one line "key|Type=value", so an Integer 12 stored under "size"
	 * becomes "size|Integer=12". Real newlines inside strings are turned into a backslash followed
	 * by n, which keeps each entry on a single line.
	 */
	private void SaveSettingsToSDCard() {
		try {
			BufferedWriter out = new BufferedWriter( new FileWriter( GetSettingsNewFile() ));
			try {
				for ( Map.Entry<String,?> entry: Global.Prefs_2.getAll().entrySet() ) {
					// Any value whose class name matches none of the five tags is written with its
					// full class name and an empty value, and the restore loop then ignores that
					// line.
					String prefClass = entry.getValue().getClass().getName();
					String prefValue = "";						
					 if ( prefClass.contains(PREF_CLASS_STRING) ) {
						 prefClass = PREF_CLASS_STRING;
						 prefValue = ((String)entry.getValue()).replace("\n", "\\n");						 
					 }else if( prefClass.contains(PREF_CLASS_BOOLEAN)  ) {
						 prefClass = PREF_CLASS_BOOLEAN;
						 prefValue = String.valueOf((Boolean)entry.getValue()); 
					 }else if( prefClass.contains(PREF_CLASS_INTEGER)  ) {
						 prefClass = PREF_CLASS_INTEGER;
						 prefValue = String.valueOf((Integer)entry.getValue()); 
					 }else if ( prefClass.contains(PREF_CLASS_LONG) ) {
						 prefClass = PREF_CLASS_LONG;
						 prefValue = String.valueOf((Long)entry.getValue()); 
					 }else if ( prefClass.contains(PREF_CLASS_FLOAT) ) {
						 prefClass = PREF_CLASS_FLOAT;
						 prefValue = String.valueOf((Float)entry.getValue()); 	 
					 }
					 out.write( entry.getKey() + '|' + prefClass + "=" + prefValue + "\n");
				}
				// The success message appears only after every line has been written without an
				// IOException.
				MessageBox.Show( Global.String(R.string.prefsSaveComlete) + "\n" + GetSettingsNewFile().getAbsolutePath() );
			}finally {
				// Closing in finally releases the file when a write throws. Both catch clauses
				// report through SaveSettingsFailed; FileNotFoundException is a subclass of
				// IOException, so it has to come first.
				out.close();
			}
		}catch ( FileNotFoundException e ) {
			SaveSettingsFailed( e );
		}catch ( IOException e ) {
			SaveSettingsFailed( e );
		}
	}
	
	private void SaveSettingsFailed( Exception e) {
		MessageBox.Show( getContext().getString(R.string.prefsSaveFailed) + ": " + e.getMessage() );	
	}
	
	/**
	 * Prefers the text backup and falls back to the serialized map file only when the text file
	 * does not exist.
	 */
	private void RestoreSettingsFromSDCard() {
		if ( GetSettingsNewFile().exists() ) 
			RestoreSettingsFromSDCardNew();
		else{
			try {
				FileInputStream fileIn = new FileInputStream( new File(Global.DirName, "handyclockpreference.backup" ) );
				ObjectInputStream in;
				// If the stream header cannot be read, fileIn is closed here, because the finally
				// below only closes in.
				try {
					in = new ObjectInputStream( fileIn );
				}catch ( IOException e ) {
					fileIn.close();
					throw e;
				}
				try {
					SharedPreferences.Editor editor = Global.Prefs_2.edit(); 
					// The whole map is read as one serialized object. An entry of unknown type
					// throws before commit, so none of the staged values are applied.
					Map<String,?> prefsAll = (Map)in.readObject();
					for ( Map.Entry<String,?> entry: prefsAll.entrySet() ) {
						String prefClass = entry.getValue().getClass().getName();					 
						 if ( prefClass.contains(PREF_CLASS_STRING) )
							 editor.putString( entry.getKey(), ((String)entry.getValue()).replace("\n", "\\n"));
						 else if( prefClass.contains(PREF_CLASS_BOOLEAN) )
							 editor.putBoolean( entry.getKey(), (Boolean)entry.getValue() );
						 else if( prefClass.contains(PREF_CLASS_INTEGER) )
							 editor.putInt( entry.getKey(), (Integer)entry.getValue() );
						 else if ( prefClass.contains(PREF_CLASS_LONG) )
							 editor.putLong( entry.getKey(), (Long)entry.getValue() );
						 else if ( prefClass.contains(PREF_CLASS_FLOAT) )
							 editor.putFloat( entry.getKey(), (Float)entry.getValue() );
						 else
							 throw new ClassNotFoundException("Unknown type: " + prefClass );
					}
	                // commit is synchronous and returns whether the write succeeded. Only on
	                // success is the OK dialog shown, and pressing OK restarts the app.
	                if ( editor.commit() ) {
	                	AlertDialog d = new AlertDialog.Builder(getContext(), Theme.GetThemeDialog()).
	        					setMessage(R.string.prefsRestoreComlete).
	        					setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					dialog.dismiss();
	        					StartActivityPreference.RestartApp();
	        				}}).create();
	        			d.show();
	                }
				}catch ( ClassNotFoundException e ) {
					RestoreSettingsFailed( e );
				}finally {
					in.close();
				}
			}catch ( FileNotFoundException e ) {
				RestoreSettingsFailed( e );
			}catch ( IOException e ) {
				RestoreSettingsFailed( e );
			}
		}
	
	}
	
	/**
	 * Parses the text format line by line into one editor. A line is skipped if it has no "=", or
	 * if its left part does not split into exactly a key and a type.
	 */
	private void RestoreSettingsFromSDCardNew() {
		SharedPreferences.Editor editor = Global.Prefs_2.edit();
		BufferedReader in = null;
		try {
			in = new BufferedReader( new FileReader( GetSettingsNewFile() ) );
			for ( ;; ) {
				String line = in.readLine();
				if ( line == null )
					break;
				// TextUtils.split takes a regular expression. Splitting on "=" only checks that a
				// value separator exists; the value itself is everything after the first "=". For
				// example, "url|String=a=b" gives key "url", type "String" and value "a=b".
				String[] list = TextUtils.split( line, "=" );
				if ( list.length >= 2 ) {
					// The bar is escaped because a bare "|" would be regex alternation.
					String list2 [] = TextUtils.split( list[0], "\\|");
					if ( list2.length == 2 ){ 
						String prefKey = list2[0];
						String prefClass = list2[1];
						String prefValue = line.substring(line.indexOf("=") + 1 );
						// Reverses the escaping done on save, turning a backslash followed by n
						// back into a newline.
						if ( prefClass.contains( PREF_CLASS_STRING) )
							editor.putString(prefKey, prefValue.replace("\\n", "\n" ) );
						else if ( prefClass.contains( PREF_CLASS_BOOLEAN) )
							editor.putBoolean(prefKey, Boolean.parseBoolean( prefValue ) );
						else if ( prefClass.contains( PREF_CLASS_INTEGER) )
							editor.putInt(prefKey, Integer.parseInt( prefValue ) );
						else if ( prefClass.contains( PREF_CLASS_LONG) )
							editor.putLong(prefKey, Long.parseLong( prefValue ) );
						else if ( prefClass.contains( PREF_CLASS_FLOAT) )
							editor.putFloat(prefKey, Float.parseFloat( prefValue ) );
					}
				}
			}
		}catch ( Exception e ) {		
			// Any failure, including a NumberFormatException from a malformed number, returns
			// before commit, so nothing from the file is applied.
			RestoreSettingsFailed( e );
			return;
		}finally {
			// in is still null if opening the file failed.
			if ( in != null ) {
				try {
					in.close();
				}catch ( IOException e ) {
					RestoreSettingsFailed( e );
				}
			}
		}
		// Commits once, after the whole file has been parsed.
		if ( editor.commit() ) {
        	AlertDialog d = new AlertDialog.Builder(getContext(), Theme.GetThemeDialog()).
        			setMessage( R.string.prefsRestoreComlete).
        			setPositiveButton( "OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        			RestartApp();
     				}} ).create();
        	d.show();
        }
	}
	
	/**
	 * Location of the text backup, shared by save, the restore confirmation and restore; it sits
	 * in Global.DirName.
	 */
	File GetSettingsNewFile() {
		return new File(Global.DirName, "handyclockpreference_crossplatform.backup");
	}

	private void RestoreSettingsFailed( Exception e ) {
		MessageBox.Show( getContext().getString(R.string.prefsRestoreFailed) + ": " + e.getMessage() );	
	}
	
	/**
	 * The button layout is attached to the dialog before the buttons are added. The dialog is
	 * final so that the Back handler can dismiss it.
	 */
	public static void SupportApp(final Context context) {
		LinearLayout vLayout = new LinearLayout(context);
		vLayout.setOrientation( LinearLayout.VERTICAL );

    	final AlertDialog dialog = new AlertDialog.Builder(context, Theme.GetThemeDialog()).
    			setTitle(R.string.supportApp).
    			setView(vLayout).
    			create();

		Button btnVote = MainActivity.CreateButton();
		vLayout.addView( btnVote );
		btnVote.setText( R.string.voteProgram );
		btnVote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(MainActivity.GetGooglePlayLink(context) )));
			}
		});
		Button btnExpressWishes = MainActivity.CreateButton();
		vLayout.addView( btnExpressWishes );
		btnExpressWishes.setText( R.string.expressWishes );
		btnExpressWishes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	   			// Only VersionName from the debug info is used, and it goes into the mail subject.
	   			final DebugApp.Info debugInfo = (new DebugApp()).new Info();
	   			emailIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
	   			emailIntent.setType("plain/text");
	   			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@clock.example"});
	   			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "HandyClock debug info v" + debugInfo.VersionName);
				context.startActivity(Intent.createChooser(emailIntent, Global.Context.getString(R.string.criticalErrorSending)) ); 								
			}
		});
		Button btnBack = MainActivity.CreateButton();
		vLayout.addView( btnBack );
	    btnBack.setText( R.string.back );
	    btnBack.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	            	dialog.dismiss();
	         }
	     });
	    dialog.show();
	}
	
	/**
	 * Same pattern as SupportApp, with the app title and description above the buttons.
	 */
	public static void About(final Context context) {
		LinearLayout vLayout = new LinearLayout(context);
		vLayout.setOrientation( LinearLayout.VERTICAL );

    	final AlertDialog dialog = new AlertDialog.Builder(context, Theme.GetThemeDialog()).
    			setTitle(R.string.aboutProgram).
    			setView(vLayout).
    			create();
    	
    	Event.AddText(vLayout, null, MainActivity.GetAppTitle());
		Event.AddText(vLayout, null, MainActivity.GetAppDescr());
		
		Button btnVote = MainActivity.CreateButton();
		vLayout.addView( btnVote );
		btnVote.setText( R.string.voteProgram );
		btnVote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(MainActivity.GetGooglePlayLink(context) )));
			}
		});
		Button btnGooglePlay = MainActivity.CreateButton();
		vLayout.addView( btnGooglePlay );
		btnGooglePlay.setText( R.string.openGooglePlay );
		btnGooglePlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(MainActivity.GetGooglePlayLink(context))));
			}
		});
		Button btn4PDA = MainActivity.CreateButton();
		vLayout.addView( btn4PDA );
		btn4PDA.setText( R.string.open4pdaLink );
		btn4PDA.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://4pda.ru/forum/index.php?showtopic=271131&st=10000")));								
			}
		});
		Button btnContactDev = MainActivity.CreateButton();
		vLayout.addView( btnContactDev );
		btnContactDev.setText( R.string.contactDev );
		btnContactDev.setTypeface(Typeface.DEFAULT_BOLD);
		btnContactDev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	   			final DebugApp.Info debugInfo = (new DebugApp()).new Info();
	   			emailIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
	   			emailIntent.setType("plain/text");
	   			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@clock.example"});
	   			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "HandyClock debug info v" + debugInfo.VersionName);
				context.startActivity(Intent.createChooser(emailIntent, Global.Context.getString(R.string.criticalErrorSending)) ); 								
			
			}
		});
		Button btnRestart = MainActivity.CreateButton();
		vLayout.addView( btnRestart );
		btnRestart.setText( R.string.restartApp );
		btnRestart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RestartApp();
			}
		});		
		Button btnBack = MainActivity.CreateButton();
		vLayout.addView( btnBack );
	    btnBack.setText( R.string.back );
	    btnBack.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	            	dialog.dismiss();
	         }
	     });
	    dialog.show();
	}
	
	static void RestartApp() {
		// Schedules MainActivity through an RTC alarm 1000 ms from now. FLAG_UPDATE_CURRENT reuses
		// any pending intent with the same request code. Then the service is stopped and
		// SetNormalExit is called before System.exit, since nothing runs after exit. The alarm is
		// held by AlarmManager and starts the app after the process ends.
		final int PENDING_INTENT_REQUEST_CODE = ContextMenu.GetPendingIntentRequestCode();
		final PendingIntent intent = PendingIntent.getActivity( Global.Context, PENDING_INTENT_REQUEST_CODE,
				new Intent( Global.Context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT );
		final AlarmManager mgr = (AlarmManager)Global.Context.getSystemService( Context.ALARM_SERVICE );
		mgr.set( AlarmManager.RTC, System.currentTimeMillis() + 1000, intent );
		Global.Context.stopService( new Intent( Global.Context, MainService.class )  );
		MainService.SetNormalExit();
		System.exit(1);		
	}

}
