package ru.priralor.android.handyclockwidget.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What a user sees and taps on the app's screens and dialogs, found the way the user finds it: by its text. */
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

	/** The visible view with this text (a button, a check box, a label) under root, or null. */
	static TextView Find( View root, String text ) {
		for ( TextView v : All( root, TextView.class ) )
			if ( Visible( v, root ) && v.getText().toString().equals( text ) )
				return v;
		return null;
	}

	private static boolean Visible( View v, View root ) {
		for ( ; v != root; v = (View) v.getParent() )
			if ( v.getVisibility() != View.VISIBLE )
				return false;
		return root.getVisibility() == View.VISIBLE;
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

	static TextView Get( View root, int textId ) {
		String text = RuntimeEnvironment.getApplication().getString( textId );
		TextView v = Find( root, text );
		assertNotNull( text, v );
		return v;
	}

	static void Click( View root, int textId ) {
		Get( root, textId ).performClick();
	}

	/** The last start of this service the app asked for, of those not yet taken (null: none). */
	static Intent Started( Class<?> service ) {
		Intent result = null, intent;
		while ( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null )
			if ( intent.getComponent().getClassName().equals( service.getName() ) )
				result = intent;
		return result;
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
		Idle();
	}

	static void Idle() {
		shadowOf( Looper.getMainLooper() ).idle();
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
		Idle();
	}

	/** A web-load account as the accounts screen and the refresh leave it: in account_list.xml, its balances in its own preferences file. */
	static void WebLoadAccount( long id, String name, String provider, String balanceId, String balanceName, String value ) throws Exception {
		File list = new File( Global.DirName, "webload/account_list.xml" );
		list.getParentFile().mkdirs();
		String xml = list.isFile() ? new String( Files.readAllBytes( list.toPath() ), "UTF-8" ).replace( "</root>", "" ) : "<root>";
		Files.write( list.toPath(), ( xml + "<account name=\"" + name + "\" provider=\"" + provider + "\" UpdateFreq=\"3\" id=\"" + id + "\"></account></root>" ).getBytes( "UTF-8" ) );
		String sep = "***|||***";
		RuntimeEnvironment.getApplication().getSharedPreferences( "{" + provider + "}" + id, 0 ).edit()
				.putString( "BALANCE_" + balanceName, balanceId + sep + value + sep + "RUB" + sep + balanceName + sep + "0" ).putInt( "UpdateStatus", 1 ).commit();
		Global.GetWebLoadAccountList().ReadAccountList( AbsBalanceList.All.Yes, AbsBalanceList.UpdateWidget.No );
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
}
