/*
 * Holds app-wide state: the application Context, shared preferences, the Store of event data and
 * the widget sources, plus helpers for reading and writing preferences. Init must run first, since
 * most helpers read Context, Prefs_2 or GUIHandler. Its body runs only while Context is null, so
 * later calls only refresh DateTime.SaveNow. Preference getters return the given default when the
 * key is missing or unparsable, and several yield to Theme values unless a custom theme is on.
 * Serialize writes Store to a file in the cache directory.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class Global {
	
	public static  SharedPreferences Prefs_2 = null;
	public static Context Context = null;
	public static EventListView EventListView = null;
	public static CalendarEventEditor.WriteToDBThread WriteToDBThread = null;
	static LastCall WSLastCall = null;
	static SMSList WSSMSList = null;
	static TimeView WSTimeView = null;
	static MonthCalendarView WSMonthCalendarView = null;
	static WidgetSource WSSep = null;
	static MissedCall WSMissedCall = null;
	static EventListView.NearestEvent WSNearestEvent = null;
	static StatusMessage WSStatusMessage = null;
	public static boolean Testing = false;
	static Handler GUIHandler = null;
	public static Store Store = null;

	/**
	 * Needs Init first, since Store is created there; before that this throws
	 * NullPointerException.
	 */
	public static EventList EventList() {
		return Global.Store.EventList;
	}
	
	static EventListFilter EventListFilter() {
		return Global.Store.EventListFilter;
	}
	
	static BalanceByDoc BalanceByDoc() { return Global.Store.BalanceByDoc; }
	static BalanceByDiary BalanceByDiary() { return Global.Store.BalanceByDiary; }
	static BalanceByTV BalanceByTV() { return Global.Store.BalanceByTV; }


	public static void Init( Context aContext ) {
		if( Context == null ) {
			// The application context is kept rather than aContext, so the static field does not
			// hold on to an activity.
			Context = aContext.getApplicationContext();
			NotificationManager notificationManager = (NotificationManager)Context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
			Global.Prefs_2 = PreferenceManager.getDefaultSharedPreferences( aContext );
			Prefs.UpdateCache();
			DebugApp.DebugMode = Global.GetPref( "debugMode", false );
			Store = new Store();
			// The Handler binds to the looper of the thread calling Init, which is the thread
			// ToastOnGUI posts to.
			GUIHandler = new Handler();
			PermissionCheck.CreatePermitionCheckList(); 
			EventListView = new EventListView();
			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
				ScrollRemoteViewsFactoryWithTime = new ScrollRemoteViewsFactory( false, true );
				ScrollRemoteViewsFactoryLocker = new ScrollRemoteViewsFactory( true, true );
				ScrollRemoteViewsFactory_2 = new ScrollRemoteViewsFactory( false, false );
			}
			WSStatusMessage = new StatusMessage();
			// NearestEvent is an inner class of EventListView, so it must follow the creation of
			// EventListView above.
			WSNearestEvent = EventListView.new NearestEvent();
			WSTimeView = new TimeView( -1 );
			WSMonthCalendarView = new MonthCalendarView();
			WSLastCall = new LastCall();
			WSSMSList = new SMSList();
			WSSep = new Sep();
			WSMissedCall = new MissedCall();
			WriteToDBThread = ( (new CalendarEventEditor()).new WriteToDBThread() );
			WriteToDBThread.start();

			// All data folders live under handyclock on external storage; CheckDir creates one
			// level at a time, so DirName has to be made before its subfolders.
			DirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/handyclock/";
			ImageDirName = DirName + "/images/";
			CheckDir( DirName );
			CheckDir( ImageDirName );
			CheckDir( DirName + "/" + dirDebugInfo);
			CheckDir( DirName + "/" + dirEventEdit);
			CheckDir( DirName + "/" + dirException );
			CheckDir( DirName + "/" + dirEventEdit );
			CheckDir( DirName + "/" + dirLog );
			CheckDir( DirName + "/" + "transport" );
			ImageBorderListSelectPreference.CreateImageList();
			EventImage.AddDefaultImages();
			EventListFilter().Create();
        }
        // Runs on every call, including the repeated ones that skip the setup above.
        DateTime.SaveNow();

	}

	static void StartMainActivity() {
		Intent aIntent = new Intent( Global.Context, MainActivity.class );
		aIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		Global.Context.startActivity( aIntent );
	}

	final static String dirDebugInfo = "debug_info";
	final static String dirEventEdit = "event_edit";
	final static String dirException = "exception";
	final static String dirLog = "log";
	static String ImageDirName;
	static String DirName;
	final static String fileNameBackup = "handyclockpreference.backup";
	final static String fileNameBackupNew = "handyclockpreference_crossplatform.backup";

	static ScrollRemoteViewsFactory ScrollRemoteViewsFactoryWithTime;
	static ScrollRemoteViewsFactory ScrollRemoteViewsFactoryLocker;
	static ScrollRemoteViewsFactory ScrollRemoteViewsFactory_2;

	static File GetStoreStateFile() {
		return GetStateFile( "store" );
	}


    private static File GetStateFile( String aName ) {
		return new File( Global.Context.getCacheDir(), aName + ".state" );
	}

	private static void Write( File aFile, Object aObject ) throws FileNotFoundException, IOException {
		ObjectOutputStream os = new ObjectOutputStream( new FileOutputStream( aFile ) );
		try {
			os.writeObject( aObject );
		} finally {
			os.close();
		}
	}

	private final static String keyStateSerialized = "stateSerialized";
	static void Serialize() {
		EventLog.StartTimer();
		try {
			Write( GetStoreStateFile(), Store );
			// The stateSerialized flag is set only after the write succeeds; any exception skips
			// it and shows its message in a toast.
			Global.SetPrefAsync( keyStateSerialized, true );
			Global.ToastOnGUI( Global.String( R.string.appNameFree ) + ": " + Global.String( R.string.dataStored ) );
			EventLog.Finish( "Serialize ");
		} catch (Exception e) {
			e.printStackTrace();
			Global.ToastOnGUI( e.getLocalizedMessage() );
		}
	}
	
	static void DeSerialize() {
		Global.Prefs_2 = null;
		// Context is already set, so Init skips its body and Prefs_2 stays null; the check below
		// then reloads the preferences and the cache.
		Init( Context );
		if( Global.Prefs_2 == null ) {
			Global.Prefs_2 = PreferenceManager.getDefaultSharedPreferences( Context );
			Prefs.UpdateCache();
		}

	}
	
	static void CheckDir( String aPath ) {
		File aFile = new File( aPath );
		if( !aFile.exists() ) {
			// mkdir makes only the last path element, and the toast appears only when it did
			// create one; an existing path is left alone.
			if( aFile.mkdir() )
				Toast.makeText( Global.Context, String.format( Global.Context.getString( R.string.dirCreated ), aPath ), Toast.LENGTH_SHORT ).show();
		}
	}

	public static int GetPrefIntDefID( String aName, int aDefaultValue ) {
		String aDefaultStr = Global.Context.getString( aDefaultValue );
		// The default resource must hold integer text, e.g. "14"; otherwise parseInt throws here,
		// outside the fallback below.
		int aDefault = Integer.parseInt( aDefaultStr );
		return GetPrefStringAsInt( aName, aDefault );
	}
	
	public static int GetPrefStringAsInt( String aName, int aDefault ) {
		int aResult = aDefault;
		if ( Global.Prefs_2 != null ) 
			try {
				String aTmpString = String.valueOf( aDefault );
				aTmpString = Global.Prefs_2.getString( aName, aTmpString );
				aResult = Integer.parseInt( aTmpString );
			} catch ( Exception e ) {
			}
		return aResult;
	}

	public static long GetPrefStringAsLong( String aName, int aDefault ) {
		long aResult = aDefault;
		if ( Global.Prefs_2 != null ) 
			try {
				String aTmpString = String.valueOf( aDefault );
				aTmpString = Global.Prefs_2.getString( aName, aTmpString );
				aResult = Long.parseLong( aTmpString );
			} catch ( Exception e ) {
			}
		return aResult;
	}

	
	public static float GetPrefFloatDefID( String aName, int aDefaultValue ) {
		String aDefaultStr = Global.Context.getString( aDefaultValue );
		// The default resource is parsed as an integer, so "12" works but "12.5" throws; the
		// stored value itself may be any float text.
		float aDefault = Integer.parseInt( aDefaultStr );
		return GetPrefFloat( aName, aDefault );
	}

	public static float GetPrefFloat( String aName, float aDefault ) {
		float aResult = aDefault;
		if ( Global.Prefs_2 != null ) 
			try {
				String aTmpString = String.valueOf( aDefault );
				aTmpString = Global.Prefs_2.getString( aName, aTmpString );
				aResult = Float.parseFloat( aTmpString );
			} catch ( Exception e ) {
			}
		return aResult;
	}

	public static int GetPrefColorDefID( String aName, int aDefaultValue ) {
		int aDefault;
		// With a non-custom theme the theme's color wins and stored preferences are ignored; with
		// a custom one the stored int is read, falling back to the resource text parsed as a color
		// such as "#FF0000".
		if( !Theme.IsCustom() )
			aDefault = Theme.GetColor( aName, aDefaultValue );
		else {
			String aDefaultStr = Global.Context.getString( aDefaultValue );
			aDefault = Color.parseColor(aDefaultStr);
			int aResult = aDefault;
			if (Global.Prefs_2 != null)
				try {
					aResult = Global.Prefs_2.getInt(aName, aDefault);
				} catch (Exception e){
				}
			aDefault = aResult;
		}
		return aDefault;
	}
	
	
	static float GetMainFontSize( String aName ) {
		// Custom sizes apply only with a key and mCustomFontSize on; otherwise the cached global
		// size from Prefs is used.
		if( aName != null && Prefs.mCustomFontSize )
			return Global.GetPrefFloatDefID( aName, R.string.constDefaultMainFontSize );
		else
			return Prefs.mMainFontSize;
	}
	static float GetSmallFontSize( String aName ) {
		if( aName != null && Prefs.mCustomFontSize )
			return Global.GetPrefFloatDefID( aName, R.string.constDefaultSmallFontSize );
		else
			return Prefs.mSmallFontSize;
	}
	static float GetViewSmallFontSize() {
		return  GetSmallFontSize( "smallFontSizeEventListView" );
	}
	static float GetViewMainFontSize() {
		return  GetMainFontSize( "mainFontSizeEventListView" );
	}

	static boolean GetPref( String aName, boolean aDefault ) {
		boolean i = aDefault;
		try {
			// A null Prefs_2 or a non-boolean value lands in the catch and keeps aDefault; a
			// non-custom theme may then override the result.
			i = Global.Prefs_2.getBoolean( aName, aDefault );
		}
		catch( Exception e ) {
		}
		if( !Theme.IsCustom() )
			i = Theme.GetBoolean( aName, i );
		return i;
	}

	static String GetPrefString( String aName ) {
		String s = "";
		try {
			s = Global.Prefs_2.getString( aName, "" );
		}
		catch( Exception e ) {
		}
		return s;
	}


	static String GetPrefString( String aName, String aDefault ) {
		// Unlike the one-argument form this does not catch, so it needs Prefs_2 set and a string
		// value under the key.
		return Global.Prefs_2.getString( aName, aDefault );
	}
	
	static void ToastOnGUI( final String aString ) {
		// Posting to GUIHandler lets background callers such as Serialize show a toast on the
		// thread that ran Init.
		GUIHandler.post( new Runnable() {public void run() {
    		Toast.makeText( Global.Context, aString, Toast.LENGTH_SHORT ).show();
    }});
	}
	
	static void ScrollRemoteFactorySetNeedUpdate() {
		// The remote views factories exist only from Honeycomb on, matching the check in Init.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
			ScrollRemoteViewsFactory.SetNeedsUpdate();
			ScrollRemoteViewsFactory.SetNeedsUpdate();
		}
	}

	static String String( final int aStringID ) {
		return Global.Context.getString( aStringID );
	}
	
	public static String Text( int aTextID ) {
		return Global.Context.getString( aTextID );
	}

	static String PermissionLabel( String aName ) {
		String aLabel;
		try {
			aLabel = (String) Global.Context.getPackageManager().getPermissionGroupInfo( aName, 0 ).
	        			loadLabel(Global.Context.getPackageManager());
		} catch ( PackageManager.NameNotFoundException e ) {
			// An unknown group name returns the exception's message as the label.
			aLabel = e.getLocalizedMessage();
		}
    	return aLabel;
	}

	static void PrefsCommitAsync( SharedPreferences.Editor aEditor ) {
		Apply( aEditor );
	}
	static void SetPrefAsync( String aName, String aValue ) {
		Apply( Global.Prefs_2.edit().putString( aName, aValue ) );
	}
	static void SetPrefAsync( String aName, long aValue ) {
		Apply( Global.Prefs_2.edit().putLong( aName, aValue ) );
	}
	static void SetPrefAsync( String aName, float aValue ) { Apply( Global.Prefs_2.edit().putFloat( aName, aValue ) ); }
	static void SetPrefAsync( String aName, boolean aValue ) { Apply( Global.Prefs_2.edit().putBoolean( aName, aValue ) ); }

	@SuppressLint("NewApi")
	static void Apply( SharedPreferences.Editor aEditor ) {
		// commit writes synchronously, so tests and old platforms see the value at once; apply
		// returns immediately and writes in the background.
		if( Testing || android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD )
			aEditor.commit();
		else
			aEditor.apply();
	}
}
