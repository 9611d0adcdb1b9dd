package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;

/** What a user sees and taps on the app's screens, dialogs, widgets and notifications, found the way the user finds it: by its text. */
final class Views {
	static <T extends View> List<T> All( View root, Class<T> type ) {
		List<T> result = new ArrayList<>();
		if ( type.isInstance( root ) )
			result.add( type.cast( root ) );
		if ( root instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) root ).getChildCount(); i++ )
				result.addAll( All( ( (ViewGroup) root ).getChildAt( i ), type ) );
		return result;
	}

	static boolean Shown( View view ) {
		for ( View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null )
			if ( v.getVisibility() != View.VISIBLE )
				return false;
		return true;
	}

	/** The shown view under root whose text (or a field's hint) is this one, or null. */
	static <T extends TextView> T Find( View root, String text ) {
		for ( TextView v : All( root, TextView.class ) )
			if ( Shown( v ) && ( text.equals( v.getText().toString() ) || text.equals( String.valueOf( v.getHint() ) ) ) ) {
				@SuppressWarnings( "unchecked" )
				T found = (T) v;
				return found;
			}
		return null;
	}

	static <T extends TextView> T Get( View root, int textId ) {
		T v = Find( root, Global.String( textId ) );
		assertNotNull( Global.String( textId ), v );
		return v;
	}

	static void Click( View root, int textId ) {
		Get( root, textId ).performClick();
	}

	static void Click( View root, String text ) {
		TextView v = Find( root, text );
		assertNotNull( text, v );
		v.performClick();
	}

	/** Taps the text that contains part, as the user's finger reaches it: the nearest view that takes the tap. */
	static void Tap( View root, String part ) {
		for ( TextView v : All( root, TextView.class ) )
			if ( v.getText().toString().contains( part ) ) {
				View t = v;
				while ( !t.hasOnClickListeners() )
					t = (View) t.getParent();
				t.performClick();
				return;
			}
		throw new AssertionError( part );
	}

	/** The context menu a tap on the event's row in a widget opens. */
	static ContextMenu Menu( Event event ) {
		return Menu( EventListView.CreateContextMenuIntent( DateTime.SavedTodayLong, event ) );
	}

	static ContextMenu Menu( Intent intent ) {
		return Robolectric.buildActivity( ContextMenu.class, intent ).setup().get();
	}

	static View Screen( Activity activity ) {
		return activity.getWindow().getDecorView();
	}

	/** The window of the last dialog shown. */
	static View Dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull( dialog );
		return dialog.getWindow().getDecorView();
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the dialog; its listener runs on the main looper. */
	static void Press( AlertDialog dialog, int which ) {
		dialog.getButton( which ).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void Ok() {
		Press( ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE );
	}

	/** Taps an item of a list dialog (a ListPreference closes its dialog with a runnable posted to its window). */
	static void Item( AlertDialog dialog, String text ) {
		ListView items = dialog.getListView();
		int i = 0;
		while ( !text.equals( String.valueOf( items.getAdapter().getItem( i ) ) ) )
			i++;
		items.performItemClick( null, i, i );
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the swatch of this colour in the colour dialog shown last. */
	static void Swatch( int color ) {
		for ( View v : All( Dialog(), View.class ) )
			if ( v.hasOnClickListeners() && v.getBackground() instanceof ColorDrawable && ( (ColorDrawable) v.getBackground() ).getColor() == color ) {
				v.performClick();
				return;
			}
		throw new AssertionError( "no swatch " + Integer.toHexString( color ) );
	}

	/** A notification's or widget part's RemoteViews as the launcher or status bar shows them. */
	static View Apply( RemoteViews views ) {
		return views.apply( Steps.App(), new FrameLayout( Steps.App() ) );
	}

	/** The texts a user sees under the view, in order. */
	static List<String> Texts( View view ) {
		List<String> result = new ArrayList<>();
		if ( view.getVisibility() != View.VISIBLE )
			return result;
		if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
			result.add( ( (TextView) view ).getText().toString() );
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				result.addAll( Texts( ( (ViewGroup) view ).getChildAt( i ) ) );
		return result;
	}

	/** The texts a user sees under the view, one a line. */
	static String Text( View view ) {
		return String.join( "\n", Texts( view ) );
	}
}
