/*
 * Main screen of the widget app. onCreate initializes the shared Global state, installs a crash
 * handler, makes sure the service runs, adjusts test buttons, shows a one-time notice for the free
 * edition and resets the stored balance values. Static helpers cover edition detection from the
 * package name, version and title strings, store links, runtime permissions, dp conversion,
 * splitting strings and building themed buttons used by other screens. The public methods taking a
 * View are button click handlers.
 */
package ru.priralor.android.handyclockwidget.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountListActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "Registered", "Registered", "Registered" })
public class MainActivity extends Activity {
	
	@SuppressLint({ "CommitPrefEdits", "InlinedApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Global.Init runs first because the title, preferences and service check below all read
		// Global.Context or Global.Prefs_2.
		Global.Init(this);
		
        // Each onCreate replaces the process-wide handler with one bound to this activity.
        Thread.setDefaultUncaughtExceptionHandler( new DebugApp().new UncaughtExceptionHandler( this ) );

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle( GetAppTitle() );
		
        MainService.CheckStarted();

		Button testErrorButton = (Button) findViewById( R.id.btnThrowUnhandledException ); 
		// The exception button is always hidden, and btnTest is shown only in debug mode.
		testErrorButton.setVisibility( View.GONE );

        if ( ! Global.GetPref( "debugMode", false ) )
        	findViewById( R.id.btnTest ).setVisibility( View.GONE );
        
        if ( ! Global.GetPref( keyFirstDialogShown, false ) && ! IsPro() )
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this, Theme.GetThemeDialog() );
        	builder.setMessage( R.string.firstDialogMessage ).setPositiveButton( R.string.OK, null )
        		.create().show();
    		// The flag is saved right after the dialog is shown, so the notice appears once
    		// whether or not it is confirmed.
    		Global.Apply(Global.Prefs_2.edit().putBoolean( keyFirstDialogShown, true ) );
        }
        if ( ! Global.Prefs_2.contains( "firstStartDate" ) )
        	Global.Prefs_2.edit().putLong( "firstStartDate", DateTime.NowLong() ).commit();

        LanguageSelectPreference.OfferToHelpDevToAddLanguage( this );
        AppSelectPreference.InitAndOpenSetup(this);
        DateTime.SaveNow();
        Global.Store.WSBalanceByList.SetCurrentValueAsReseted();
        Global.Store.WSAnyBalanceList.SetCurrentValueAsReseted();
        
	}



	// Minimum button width and height in dp, used by CreateButton.
	final static int cButtonSize = 40; 
	final static String keyFirstDialogShown = "firstDialogShown";

	@SuppressLint("InlinedApi")
	static void RequestPermissions( Activity activity, boolean aStorageOnly )
	{
		Global.Init( activity );
		// Permissions are requested only on API 23 and above, and only when PermissionCheck
		// reports something missing.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! PermissionCheck.Check( aStorageOnly ) )
		{
			ArrayList<String> list = PermissionCheck.GetStringList( aStorageOnly );
			String[] array = new String[list.size()];
			for ( int i = 0; i < array.length; i++) {
				array[i] = list.get(i);
			}
			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
			    activity.requestPermissions( array, 0 );
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,  String[] permissions,  int[] grantResults)
	{
		
	}
	
	public static Boolean IsPro()
	{
		// Defaults to true, so a failed package lookup counts as the pro edition. For example, a
		// package name containing ".free" gives false.
		Boolean result = true;
		ComponentName comp = new ComponentName(Global.Context, MainActivity.class);
		try {
			PackageInfo pinfo = Global.Context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			if ( pinfo.packageName.contains(".free") )
				result = false;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never occur for the own package
		}
		return result;
	}

	public static Boolean IsTest()
	{
		// True only when the package name contains ".test". A failed lookup gives false.
		Boolean result = false;
		ComponentName comp = new ComponentName(Global.Context, MainActivity.class);
		try {
			PackageInfo pinfo = Global.Context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			if ( pinfo.packageName.contains(".test") )
				result = true;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never occur for the own package
		}
		return result;
	}


	public static String GetVersion()
	{
		// Returns an empty string if the package lookup fails.
		String result = "";
		ComponentName comp = new ComponentName(Global.Context, MainActivity.class);
		try {
			PackageInfo pinfo = Global.Context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			result = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never occur for the own package
		}
		return result;
	}
	
	public static String GetAppTitle()
	{
		String result = IsPro() ? Global.Context.getString( R.string.appNamePro ) : Global.Context.getString( R.string.appNameFree ); 
		// The title is the edition name, a space and the package versionName.
		return result + " " + GetVersion();
	}

	public static String GetAppDescr()
	{
		String result = IsPro() ? 
				Global.Context.getString( R.string.aboutProgramText ) : 
				Global.Context.getString( R.string.aboutProgramTextFree ); 
		
		return result;
	}


	
	public static String GetGooglePlayLink(Context context)
	{
		String result = IsPro() ? 
				"market://details?id=ru.priralor.android.handyclockwidget.pro" : 
				"market://details?id=ru.priralor.android.handyclockwidget.free"; 
		return result;
	}



	public void StartAlarmApp( View v ) 
	{
		Intent i = new Intent();
		// The package name comes from the "alarmApp" preference. Its first resolved activity is
		// launched; if it has none, nothing is launched.
		i.setPackage( Global.Prefs_2.getString( "alarmApp", "noApp" ) );
		PackageManager pm = getPackageManager();
		List<ResolveInfo> ri = pm.queryIntentActivities(i, 0);      
		if ( ri.isEmpty() )
			return;
		// The package name is read from the preference again, and the first resolved activity is
		// launched as a MAIN intent.
		ComponentName c = new ComponentName(Global.Prefs_2.getString( "alarmApp", "noApp" ),
		                                    ri.get(0).activityInfo.name);
		Intent in = new Intent( Intent.ACTION_MAIN );
		in.setComponent(c);
		startActivity(in);
	    
	}

	public void ShowEventListView( View v ) 
	{
		Intent intent = new Intent( Global.Context, AllEventList.class );
		startActivity(intent);
		// Finishing this screen means pressing Back from the event list does not return here.
		finish();
	}


	
	public void ShowWebAccountList( View v )
	{
		startActivity( new Intent( Global.Context, WebLoadAccountListActivity.class ) );
	}

	public void SetupWidget( View v) 
	{
		Intent intent = new Intent( Global.Context, MainPreferenceActivity.class );
		startActivity(intent);
	}
	
	public void ThrowUnhandledException( View v) 
	{
		// Integer division by zero throws ArithmeticException, which reaches the default handler
		// installed in onCreate.
		int e = 10/0;
		e += 1;
	}

	public void AboutProgram( View v )
	{
		 StartActivityPreference.About(this); 
	}
				
	public void SupportApp( View v )
	{
		 StartActivityPreference.SupportApp(this); 
	}
			
	public void Back( View v )
	{
		finish(); 
	}

	

	public void Test( View v )
	{
		DebugApp.CreateTestPhoneItems();  
	}

	public void SendDebugInfo( View v )
	{
		DebugApp.SendDebugInfo(this, null);  
	}

	public static int DpToPx( float dp ) 
	{
	    // The result is truncated: 10 dp at density 1.5 gives 15 px, and 3 dp at 1.5 gives 4.5,
	    // cast to 4.
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Global.Context.getResources().getDisplayMetrics());
	    return (int)px;
	}

	static ArrayList<String> Split( String text, char delimiter )
	{
		ArrayList<String> result = new ArrayList<String>();
		// Empty pieces between adjacent delimiters are kept, so "a,,b" split on a comma gives "a",
		// "" and "b".
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter( delimiter );
		splitter.setString( text );
		for ( String st : splitter ) {
			result.add( st );
		}
		return result;
	}

	static String[] SplitA( String text, char delimiter )
	{
		return Split( text, delimiter ).toArray( new String[0] );
	}

	public static Button CreateButton()
	{
        // Built on the application-wide Global.Context, with text size, colour and background
        // taken from Theme and preferences, so the look follows the current theme.
        Button result = new Button( Global.Context );
        int resID = Theme.GetResID( "ButtonBackgroundResID" );
        result.setBackgroundResource( resID );
        result.setTextSize( Global.GetViewMainFontSize() );
        result.setTextColor( Theme.GetMenuFontColor() );
        result.setPadding( DpToPx( 10 ), DpToPx( 5 ), DpToPx( 10 ), DpToPx( 5 ) );
        result.setMinHeight( DpToPx( cButtonSize ) );
        result.setMinWidth( DpToPx( cButtonSize ) );
        result.setGravity( android.view.Gravity.CENTER );
        return result;
	}
	
}
