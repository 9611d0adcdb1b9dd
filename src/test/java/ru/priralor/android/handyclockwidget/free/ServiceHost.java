package ru.priralor.android.handyclockwidget.free;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's part for the app's background work in a test: rows in the providers, settings as the
 * settings screen leaves them, the service started as a widget starts it, and taps on views of
 * notifications and widgets.
 */
final class ServiceHost {
	static Application App() {
		return RuntimeEnvironment.getApplication();
	}

	/** Rows in the providers ('content://uri': [ {column: value} ], see Start.Insert), then settings: key, value, key, value, ... */
	static void Phone( String rows, Object... prefs ) throws Exception {
		if ( rows != null )
			Start.Insert( App(), new JSONObject( rows ) );
		SharedPreferences.Editor editor = Global.Prefs_2.edit();
		for ( int i = 0; i < prefs.length; i += 2 )
			if ( prefs[i + 1] instanceof Boolean )
				editor.putBoolean( (String) prefs[i], (Boolean) prefs[i + 1] );
			else if ( prefs[i + 1] instanceof Long )
				editor.putLong( (String) prefs[i], (Long) prefs[i + 1] );
			else if ( prefs[i + 1] instanceof Integer )
				editor.putInt( (String) prefs[i], (Integer) prefs[i + 1] );
			else
				editor.putString( (String) prefs[i], String.valueOf( prefs[i + 1] ) );
		editor.commit();
		Prefs.UpdateCache();
	}

	/** Starts the service as a widget does and lets it make its first update. */
	static MainService StartService() throws Exception {
		MainService.CheckStarted();
		Start.Idle();
		return MainService.Instance;
	}

	/** A tap on a view of a notification's or widget's RemoteViews. */
	static void Tap( RemoteViews views, int id ) {
		View root = views.apply( App(), new FrameLayout( App() ) );
		root.findViewById( id ).performClick();
	}

	/** A tap on each view under view that shows text. */
	static void Click( View view, String text ) {
		if ( view instanceof TextView && text.contentEquals( ( (TextView) view ).getText() ) )
			view.performClick();
		else if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				Click( ( (ViewGroup) view ).getChildAt( i ), text );
	}
}
