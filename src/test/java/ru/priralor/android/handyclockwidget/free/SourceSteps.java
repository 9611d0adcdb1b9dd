package ru.priralor.android.handyclockwidget.free;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Steps the data-source tests share: settings, rows for the stand-ins, the app's update run to its end, waiting for the writer thread. */
final class SourceSteps {
	/** Settings as the settings screen stores them: "key", value, ... (Boolean or text). */
	static void Prefs( Object... keyValues ) {
		SharedPreferences.Editor editor = Global.Prefs_2.edit();
		for ( int i = 0; i < keyValues.length; i += 2 )
			if ( keyValues[i + 1] instanceof Boolean )
				editor.putBoolean( (String) keyValues[i], (Boolean) keyValues[i + 1] );
			else
				editor.putString( (String) keyValues[i], String.valueOf( keyValues[i + 1] ) );
		editor.commit();
		Prefs.UpdateCache();
	}

	/** Rows into the stand-ins, as Start.Insert takes them (single quotes stand for double ones). */
	static void Insert( String json ) throws Exception {
		Start.Insert( RuntimeEnvironment.getApplication(), new JSONObject( json.replace( '\'', '"' ) ) );
	}

	/** The app's background tasks run as soon as they are started, their results coming on the main looper. */
	static void TasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
	}

	/** The service starts as after boot and makes its first update. */
	static void StartService() {
		TasksAtOnce();
		MainService.CheckStarted();
		Start.StartServices();
		ShadowLooper.idleMainLooper();
	}

	/** A full update of the event list, as the user's "update" command makes. */
	static void Update() {
		TasksAtOnce();
		EventList.Update( R.string.userCommand );
		ShadowLooper.idleMainLooper();
	}

	/** Lets the main looper and the writer thread work until the condition holds (at most 10 s). */
	static void WaitFor( BooleanSupplier condition ) throws InterruptedException {
		for ( int i = 0; i < 500 && !condition.getAsBoolean(); i++ ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep( 20 );
		}
		ShadowLooper.idleMainLooper();
		assertTrue( condition.getAsBoolean() );
	}

	@SuppressWarnings( "unchecked" )
	static <T extends Event> List<T> Events( Class<T> cls ) {
		List<T> result = new ArrayList<>();
		synchronized ( Global.EventList() ) {
			for ( Event e : Global.EventList().List )
				if ( cls.isInstance( e ) && !e.Removed )
					result.add( (T) e );
		}
		return result;
	}

	/** Captions of the held events of a class, in list order. */
	static List<String> Captions( Class<? extends Event> cls ) {
		List<String> result = new ArrayList<>();
		for ( Event e : Events( cls ) )
			result.add( e.GetEventCaption( true, false, false ) );
		return result;
	}

	/** The first view under root whose text or hint is the given one (a button, a box, a field). */
	static <T extends TextView> T Find( View root, String text ) {
		if ( root instanceof TextView && ( text.equals( String.valueOf( ( (TextView) root ).getText() ) ) || text.equals( String.valueOf( ( (TextView) root ).getHint() ) ) ) ) {
			@SuppressWarnings( "unchecked" )
			T result = (T) root;
			return result;
		}
		if ( root instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) root ).getChildCount(); i++ ) {
				T found = Find( ( (ViewGroup) root ).getChildAt( i ), text );
				if ( found != null )
					return found;
			}
		return null;
	}

	/** The texts a widget source's rows show (visible text views, in order). */
	static List<String> Texts( android.widget.RemoteViews views ) {
		List<String> result = new ArrayList<>();
		if ( views != null )
			Texts( views.apply( RuntimeEnvironment.getApplication(), new android.widget.FrameLayout( RuntimeEnvironment.getApplication() ) ), result );
		return result;
	}

	private static void Texts( View view, List<String> result ) {
		if ( view.getVisibility() != View.VISIBLE )
			return;
		if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
			result.add( ( (TextView) view ).getText().toString() );
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				Texts( ( (ViewGroup) view ).getChildAt( i ), result );
	}

	static String Text( int id ) {
		return RuntimeEnvironment.getApplication().getString( id );
	}

	/** Rows of a stand-in: the given column of each row matching the selection. */
	static List<String> Rows( String uri, String column, String selection ) {
		List<String> result = new ArrayList<>();
		try ( Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query( Uri.parse( uri ), null, selection, null, null ) ) {
			while ( c.moveToNext() )
				result.add( c.getString( c.getColumnIndexOrThrow( column ) ) );
		}
		return result;
	}
}
