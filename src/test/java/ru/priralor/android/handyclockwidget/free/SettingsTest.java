/*
 * Drives the settings activity under Robolectric the way a user would, then reads back what landed
 * in Global.Prefs_2 through the same static readers the rest of the app uses. Each test opens
 * MainPreferenceActivity through Open, where the "advancedSetttings" flag picks the simple or the
 * full tree. It then clicks preferences by key (Click) or by title (ByTitle) and works the dialogs
 * they show. Preferences persist from step to step within a test, so later assertions depend on
 * what earlier dialogs stored. Walk and Balances are shared checks over the whole tree and over a
 * balance list.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountListActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The flag is written before the activity is built so that setup, which runs the activity
	 * through create and resume, already sees it when the tree is inflated.
	 */
	static MainPreferenceActivity Open( boolean advanced ) {
		Global.SetPrefAsync( "advancedSetttings", advanced );
		return Robolectric.buildActivity( MainPreferenceActivity.class, new Intent( RuntimeEnvironment.getApplication(), MainPreferenceActivity.class ) ).setup().get();
	}

	/** Clicks a preference as its screen's list does; returns the dialog it opened, if any. */
	static Dialog Click( MainPreferenceActivity settings, String key ) {
		// The key doubles as the assertion message, so a missing preference fails naming the key
		// rather than with a null pointer on the click.
		Preference p = settings.findPreference( key );
		assertNotNull( key, p );
		// Passing the root screen mirrors a row click in the list. Afterwards a DialogPreference
		// or a sub-screen has its dialog showing and is returned, and any other preference gives
		// null.
		p.performClick( settings.getPreferenceScreen() );
		return p instanceof DialogPreference ? ( (DialogPreference) p ).getDialog() : p instanceof PreferenceScreen ? ( (PreferenceScreen) p ).getDialog() : null;
	}

	/** Opens every sub-screen and draws every row of the tree; returns how many screens opened. */
	static int Walk( PreferenceScreen screen, PreferenceGroup group, ListView list ) {
		int opened = 0;
		for ( int i = 0; i < group.getPreferenceCount(); i++ ) {
			Preference p = group.getPreference( i );
			// Building each row with a null convertView makes every row bind its layout, so a
			// broken row fails here even if it is never clicked.
			p.getView( null, list );
			// A sub-screen counts as one plus everything beneath it and is dismissed before its
			// next sibling opens. A plain category opens nothing, so it is searched with the same
			// screen and adds nothing itself.
			if ( p instanceof PreferenceScreen ) {
				p.performClick( screen );
				assertTrue( String.valueOf( p.getTitle() ), ( (PreferenceScreen) p ).getDialog().isShowing() );
				opened += 1 + Walk( (PreferenceScreen) p, (PreferenceGroup) p, list );
				( (PreferenceScreen) p ).getDialog().dismiss();
			} else if ( p instanceof PreferenceGroup )
				opened += Walk( screen, (PreferenceGroup) p, list );
		}
		return opened;
	}

	/** The launcher's Setup opens the simple tree; its "all settings" item stores the choice and reopens the full tree, and back. */
	@Test
	public void launcherOpensSimpleThenFullSettings() {
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// The Setup button's started intent is captured and reused so the settings open exactly as
		// the launcher starts them.
		main.findViewById( R.id.btnSetupWidget ).performClick();
		MainPreferenceActivity simple = Robolectric.buildActivity( MainPreferenceActivity.class, shadowOf( main ).getNextStartedActivity() ).setup().get();
		// The simple tree has no clock sub-screen, which is how the two trees are told apart here
		// and below.
		assertNull( simple.findPreference( "preferenceScreenClock" ) );
		// The "all settings" item is found by its title string, and clicking it must store the
		// flag and finish this activity.
		for ( int i = 0; i < simple.getPreferenceScreen().getPreferenceCount(); i++ ) {
			Preference p = simple.getPreferenceScreen().getPreference( i );
			if ( RuntimeEnvironment.getApplication().getString( R.string.advancedSetttings ).equals( p.getTitle() ) )
				p.performClick( simple.getPreferenceScreen() );
		}
		assertTrue( Global.Prefs_2.getBoolean( "advancedSetttings", false ) );
		assertTrue( simple.isFinishing() );
		// The reopened activity is taken from the application's started-activity queue; building
		// it with that intent must give the full tree.
		Intent next = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		MainPreferenceActivity full = Robolectric.buildActivity( MainPreferenceActivity.class, next ).setup().get();
		assertNotNull( full.findPreference( "preferenceScreenClock" ) );
	}

	/** Every sub-screen of both trees opens and every row draws, with the screens each language keeps. */
	@Test
	public void everySubScreenOfBothTreesOpens() {
		// The default locale is swapped per language and restored in finally so the remaining
		// tests do not inherit ru or cs.
		Locale locale = Locale.getDefault();
		try {
			for ( String language : new String[] { "ru", "cs" } ) {
				Locale.setDefault( new Locale( language ) );
				for ( boolean advanced : new boolean[] { false, true } ) {
					MainPreferenceActivity settings = Open( advanced );
					int opened = Walk( settings.getPreferenceScreen(), settings.getPreferenceScreen(), settings.getListView() );
					// The message reads like "rufalse". The simple tree must open exactly one
					// screen in both languages, while the full tree's count differs between ru and
					// cs.
					assertEquals( language + advanced, advanced ? ( language.equals( "ru" ) ? 32 : 28 ) : 1, opened );
				}
			}
		} finally {
			Locale.setDefault( locale );
		}
	}

	/** A colour setting stores its text and background ints where ColorTB and GetPrefColorDefID read them, with the readers' defaults. */
	@Test
	public void colourSettingsStoreWhatTheReadersRead() {
		MainPreferenceActivity settings = Open( true );
		Global.SetPrefAsync( "fontColorsNotFromTheme", true );
		// Before any click the stored contact colour already equals the parsed default string, so
		// the stored value and the reader's default agree.
		assertEquals( Color.parseColor( Global.String( R.string.constDefaultContactColor ) ), Global.Prefs_2.getInt( "contactColor", 0 ) );
		Click( settings, "contactColor" );
		// The second radio button is picked before the swatch. The assertion below shows that red
		// then lands in the background half while the text keeps its default.
		Views.All( Views.Dialog(), RadioButton.class ).get( 1 ).performClick();
		Views.Swatch( Color.RED );
		Views.Ok();
		assertEquals( ColorTB.Create( Color.parseColor( Global.String( R.string.constDefaultContactColor ) ), Color.RED ),
				new ColorTB( "contactColor", R.string.constDefaultContactColor, R.string.constDefaultContactColorBackground ) );

		// Confirming without a change still stores the background default, under the key with
		// "Background" appended.
		Click( settings, "monthCalendarTodayColor1" );
		Views.Ok();
		assertEquals( Color.parseColor( Global.String( R.string.constDefaultMonthCalendarTodayColorBackground ) ), Global.Prefs_2.getInt( "monthCalendarTodayColor1Background", 0 ) );

		// A single-colour setting shows no radio buttons. It stores one int and writes no
		// "Background" key.
		Click( settings, "backgroundColor" );
		assertTrue( Views.All( Views.Dialog(), RadioButton.class ).isEmpty() );
		Views.Swatch( Color.BLUE );
		Views.Ok();
		assertEquals( Color.BLUE, Global.GetPrefColorDefID( "backgroundColor", R.string.constDefaultBackGroundColor ) );
		assertFalse( Global.Prefs_2.contains( "backgroundColorBackground" ) );
	}

	/** The list choosers show the other apps' rows and store the checked ones as their readers expect. */
	@Test
	public void listChoosersStoreTheCheckedRows() throws Exception {
		// The calendar rows are inserted in order, and the checks below expect Home and Work to
		// get ids 1 and 2.
		Steps.Insert( "{"
				+ "'content://com.android.calendar/calendars': [ { account_name: 'a', account_type: 'LOCAL', calendar_displayName: 'Home', visible: 1 },"
				+ " { account_name: 'a', account_type: 'LOCAL', calendar_displayName: 'Work', visible: 1 } ],"
				+ "'content://org.dayup.gtask.data/tasklist': [ { ID: 5, NAME: 'Errands' } ],"
				+ "'content://com.ticktick.task.provider/projects': [ { ID: 6, NAME: 'Inbox' } ],"
				+ "'content://com.calengoo.android.tasksprovider/tasklists': [ { tasklist_id: 7, tasklist_name: 'Jobs' } ],"
				+ "'content://com.zetriva.drshopperdata/lists': [ { _id: 8, title: 'Food' } ],"
				+ "'content://com.begemota.lazyshopper/lists': [ { _id: 9, purchase_name: 'Shop' } ] }" );
		Steps.WebLoadAccount( 3, "Bank", "bank.xml", "main_1", "Card", "12.5" );
		MainPreferenceActivity settings = Open( true );
		// Each row holds the preference key, the caption to tick (null ticks nothing), the stored
		// string expected, and the "all" flag that must end up false. Unticking "all" with nothing
		// else ticked stores an empty string.
		String[][] checks = { { "selectedCalendars", "Work", "2", "allCalendars" }, { "selectedMonthCalendars", "Home", "1", "allMonthCalendars" },
				{ "selectedGTasksLists", "Errands", "5", "allGTasksTaskLists" }, { "selectedTickLists", "Inbox", "6", "allTickTaskLists" },
				{ "selectedCalenGooLists", "Jobs", "7", "allCalenGooTaskLists" }, { "selectedWebLoadBalanceValues", "Bank.Card", "3-main1", "allWebLoadBalanceValues" },
				{ "selectedBalanceByValues", null, "", "allBalanceByValues" }, { "selectedAnyBalanceValues", null, "", "allAnyBalanceValues" } };
		for ( String[] c : checks ) {
			AlertDialog dialog = (AlertDialog) Click( settings, c[0] );
			// The "all" box is cleared first in every chooser; otherwise the "all" flag would stay
			// on and the explicit selection would not be the one read back.
			View list = dialog.getWindow().getDecorView();
			( (CheckBox) Views.Find( list, Global.String( R.string.all ) ) ).setChecked( false );
			if ( c[1] != null )
				( (CheckBox) Views.Find( list, c[1] ) ).setChecked( true );
			Views.Press( dialog, DialogInterface.BUTTON_POSITIVE );
			assertEquals( c[0], c[2], Global.Prefs_2.getString( c[0], "" ) );
			assertFalse( c[3], Global.Prefs_2.getBoolean( c[3], true ) );
		}
		// Only the ticked calendar id 2 passes, and id 1 is rejected even though it exists.
		assertTrue( CalendarSelectPreference.IsIDInList( 2, "selectedCalendars", "allCalendars" ) );
		assertFalse( CalendarSelectPreference.IsIDInList( 1, "selectedCalendars", "allCalendars" ) );
		assertTrue( GTasksListSelectPreference.IsIDInList( 5 ) && TickTaskListSelectPreference.IsIDInList( 6 ) && CalenGooListSelectPreference.IsIDInList( 7 ) );
		assertFalse( GTasksListSelectPreference.IsIDInList( 6 ) );
		// Of the web-load account's balances, only the ticked "Card" must read as selected.
		Balances( Global.GetWebLoadAccountList(), "Card" );

		// Single-choice lists caption each row as "id: name" and store just the id.
		String[][] singles = { { "defaultCalendar", "2: Work", "2" }, { "drShopperList1", "8: Food", "8" }, { "lazyShopperList2", "9: Shop", "9" } };
		for ( String[] c : singles ) {
			// The row is built before the click, as the list would do when showing it.
			settings.findPreference( c[0] ).getView( null, settings.getListView() );
			Views.Item( (AlertDialog) Click( settings, c[0] ), c[1] );
			assertEquals( c[0], c[2], Global.Prefs_2.getString( c[0], "" ) );
		}
		// The stored string "2" reads back as the int 2 through the int reader.
		assertEquals( 2, Global.GetPrefStringAsInt( "defaultCalendar", -1 ) );
	}

	/** The chooser-like preferences store their choice where their readers look, and the font file picker installs a font. */
	@Test
	public void choosersStoreTheChoice() throws Exception {
		Steps.Insert( "{ 'content://com.android.calendar/calendars': ["
				+ " { account_name: 'a', account_type: 'LOCAL', calendar_displayName: 'Home', visible: 1 },"
				+ " { account_name: 'a', account_type: 'LOCAL', calendar_displayName: 'Work', visible: 1 } ] }" );
		MainPreferenceActivity settings = Open( true );
		// The picker is set to 21:30, so the reader must return 21*60+30 = 1290 minutes past
		// midnight.
		Click( settings, "timeIntervalStart" );
		android.widget.TimePicker picker = Views.All( Views.Dialog(), android.widget.TimePicker.class ).get( 0 );
		picker.setHour( 21 );
		picker.setMinute( 30 );
		Views.Ok();
		Calendar start = TimePreference.Get( "timeIntervalStart", Calendar.getInstance(), 20 );
		assertEquals( 21 * 60 + 30, start.get( Calendar.HOUR_OF_DAY ) * 60 + start.get( Calendar.MINUTE ) );

		Views.Item( (AlertDialog) Click( settings, "imageBorder" ), "3" );
		// Picking the row captioned "3" selects the third border drawable.
		assertEquals( R.drawable.image_border_3, ImageBorderListSelectPreference.GetCurrentID() );

		Views.Item( (AlertDialog) Click( settings, "fontFamily" ), "DejaVuSansMono-Bold" );
		// A bundled font is stored as its asset path, "fonts/" plus the name plus ".ttf".
		assertEquals( "fonts/DejaVuSansMono-Bold.ttf", Global.GetPrefString( "fontFamily" ) );
		// The add-font item starts a chooser whose wrapped intent is GET_CONTENT. The picked file
		// is then copied into Global.FontsDirName under its own name and stored as
		// "fonts/Mine.ttf".
		Views.Item( (AlertDialog) Click( settings, "fontFamily" ), Global.String( R.string.addFontFile ) );
		ShadowActivity.IntentForResult pick = shadowOf( settings ).getNextStartedActivityForResult();
		assertEquals( Intent.ACTION_GET_CONTENT, ( (Intent) pick.intent.getParcelableExtra( Intent.EXTRA_INTENT ) ).getAction() );
		File font = new File( RuntimeEnvironment.getApplication().getCacheDir(), "Mine.ttf" );
		try ( InputStream in = settings.getAssets().open( "Bell.ttf" ) ) {
			Files.copy( in, font.toPath(), StandardCopyOption.REPLACE_EXISTING );
		}
		shadowOf( settings ).receiveResult( pick.intent, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( font ) ) );
		assertEquals( "fonts/Mine.ttf", Global.GetPrefString( "fontFamily" ) );
		assertTrue( new File( Global.FontsDirName, "Mine.ttf" ).isFile() );

		// Choosing a language stores its code and shows a restart prompt, which is dismissed
		// before the next click.
		Views.Item( (AlertDialog) Click( settings, "language" ), "Čeština" );
		assertEquals( "cs", Global.GetPrefString( "language" ) );
		assertNotNull( Views.Find( Views.Dialog(), Global.String( R.string.restartAppToApplyChanges ) ) );
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The item asking to add a language falls back to storing "System".
		Views.Item( (AlertDialog) Click( settings, "language" ), Global.String( R.string.languageAskDevToAdd ) );
		assertEquals( "System", Global.GetPrefString( "language" ) );

		Click( settings, "calendarColor" );
		AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
		View rows = Views.Dialog();
		// Every row shows the same "by default" caption, so skipping the first picks the row for
		// calendar id 2, the second one inserted. Red set there must not touch id 1.
		Views.All( rows, TextView.class ).stream().filter( v -> v.getParent() instanceof LinearLayout && Global.String( R.string.byDefault ).equals( v.getText().toString() ) )
				.skip( 1 ).findFirst().get().performClick();
		Views.Swatch( Color.RED );
		Views.Ok();
		// The swatch dialog's OK only returns to the list; the list's positive button is what
		// stores the colour.
		Views.Press( colours, DialogInterface.BUTTON_POSITIVE );
		assertEquals( Color.RED, CalendarEvent.GetDefaultColorFromPrefs( 2 ).Text );
		assertEquals( Color.parseColor( Global.String( R.string.constDefaultCalendarEventColor ) ), CalendarEvent.GetDefaultColorFromPrefs( 1 ).Text );
	}

	/** The tap-action chooser lists the built-in actions and the launcher's apps; a widget tap then starts what was chosen. */
	@Test
	public void tapActionChooserStoresTheActionTheWidgetStarts() throws Exception {
		MainPreferenceActivity settings = Open( true );
		// The app list loads off the main thread. This waits up to 100 rounds of 50 ms, about 5 s,
		// idling the main looper each round until the app's own entry has a caption.
		for ( int i = 0; i < 100 && AppSelectPreference.GetCaptionByName( AppSelectPreference.GetAppName( settings.getPackageName(), MainActivity.class.getName() ) ) == null; i++ ) {
			Thread.sleep( 50 );
			ShadowLooper.idleMainLooper();
		}
		Preference tap = settings.findPreference( "timeTapAction" );
		Spinner spinner = Views.All( tap.getView( null, settings.getListView() ), Spinner.class ).get( 0 );
		// Before any choice the spinner shows the alarm-app action.
		assertEquals( Global.String( R.string.startAlarmApp ), String.valueOf( spinner.getSelectedItem() ) );
		for ( String[] choice : new String[][] { { Global.String( R.string.eventListView ), AllEventList.class.getName() },
				{ settings.getString( R.string.appNameFree ), MainActivity.class.getName() } } ) {
			int i = 0;
			while ( !choice[0].equals( String.valueOf( spinner.getAdapter().getItem( i ) ) ) )
				i++;
			spinner.setSelection( i );
			// The selection listener is called directly with the found index so the preference
			// handles the pick. GetActionIntent then resolves the stored choice to the component
			// checked next.
			spinner.getOnItemSelectedListener().onItemSelected( spinner, null, i, i );
			Intent intent = AppSelectPreference.GetActionIntent( "timeTapAction", "openAlarmApp", null, null, 0 );
			assertEquals( choice[1], intent.getComponent().getClassName() );
		}
		// A stored app name whose package is not installed resolves to no intent at all.
		Global.SetPrefAsync( "timeTapAction", AppSelectPreference.GetAppName( "no.such.app", "no.such.app.Main" ) );
		assertNull( AppSelectPreference.GetActionIntent( "timeTapAction", "openAlarmApp", null, null, 0 ) );
	}

	/** The action items of the tree: each does its operation. */
	@Test
	public void actionItemsDoTheirOperation() {
		MainPreferenceActivity settings = Open( true );
		ByTitle( settings, R.string.show_web_account_list ).performClick( settings.getPreferenceScreen() );
		assertEquals( WebLoadAccountListActivity.class.getName(), shadowOf( settings ).getNextStartedActivity().getComponent().getClassName() );
		// This action opens the system page for the SMS notification channel, passing the channel
		// id as an extra.
		ByTitle( settings, R.string.showSMSNotificationSetup ).performClick( settings.getPreferenceScreen() );
		Intent channel = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		assertEquals( "android.settings.APP_NOTIFICATION_SETTINGS", channel.getAction() );
		assertEquals( Global.SMS_NOTIFICATION_CHANNEL_ID, channel.getStringExtra( "android.provider.extra.CHANNEL_ID" ) );
		// The link row's first button opens the store page for the named app.
		Views.All( ByTitle( settings, R.string.GTasksLink ).getView( null, settings.getListView() ), Button.class ).get( 0 ).performClick();
		assertEquals( "market://details?id=org.dayup.gtask", shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity().getDataString() );
		// Title 0 selects the first LabelPreference, whose row must show the weather setup hint.
		assertNotNull( Views.Find( ByTitle( settings, 0 ).getView( null, settings.getListView() ), Global.String( R.string.weatherSetupHint ) ) );

		ByTitle( settings, R.string.aboutProgram ).performClick( settings.getPreferenceScreen() );
		assertNotNull( Views.Find( Views.Dialog(), MainActivity.GetAppTitle() ) );
		ByTitle( settings, R.string.supportApp ).performClick( settings.getPreferenceScreen() );
		assertNotNull( Views.Find( Views.Dialog(), Global.String( R.string.expressWishes ) ) );

		// One event colour is seeded in memory. Clearing must empty both the stored list and the
		// in-memory array.
		Global.EventList().ColorArray.SetEventColorInner( "CalendarEvent", 1, "Dentist", ColorTB.Create( Color.RED, 0 ) );
		ByTitle( settings, R.string.clearEventColorArray ).performClick( settings.getPreferenceScreen() );
		Views.Ok();
		assertEquals( "", Global.GetPrefString( "eventColorList" ) );
		assertTrue( Global.EventList().ColorArray.isEmpty() );
	}

	/** Saving the settings writes the backup (the older ones moved to .1, .2) that restoring, through the file picker, reads back. */
	@Test
	public void settingsBackupRestoresThroughThePicker() throws Exception {
		MainPreferenceActivity settings = Open( true );
		// One value of each SharedPreferences type is written, including a string holding "=" and
		// a newline, so the backup's format must carry all of them back unchanged.
		Global.Prefs_2.edit().putString( "calendarEventExcludeFilter", "a=b\nc" ).putInt( "fontColor", Color.RED ).putLong( "firstStartDate", 12345L )
				.putFloat( "autoBackupPeriod", 1.5f ).putBoolean( "showWeekNum", true ).commit();
		File accounts = Global.GetWebLoadAccountList().getMFile();
		Files.write( accounts.toPath(), "<root><account name=\"Bank\" provider=\"bank.xml\" id=\"1\"></account></root>".getBytes( "UTF-8" ) );
		// Three saves leave the newest file plus ".1" and ".2" behind it.
		for ( int i = 0; i < 3; i++ )
			ByTitle( settings, R.string.saveSettingsToSDCard ).performClick( settings.getPreferenceScreen() );
		File backup = MainPreferenceActivity.GetSettingsNewFile();
		assertTrue( backup.isFile() && new File( backup + ".1" ).isFile() && new File( backup + ".2" ).isFile() );
		// An extra entry is appended whose name climbs above the app folder. After the restore, no
		// file of that name may appear beside the app folder.
		Files.write( backup.toPath(), "/../outside.txt|File=YWJj\n".getBytes( "UTF-8" ), StandardOpenOption.APPEND );

		// Preferences and the account file are wiped so that only the restore can bring them back.
		Global.Prefs_2.edit().clear().commit();
		accounts.delete();
		// Restoring asks for confirmation first, then starts the file picker, whose result carries
		// the backup's URI.
		ByTitle( settings, R.string.restoreSettingsFromSDCard ).performClick( settings.getPreferenceScreen() );
		Views.Ok();
		ShadowActivity.IntentForResult pick = shadowOf( settings ).getNextStartedActivityForResult();
		shadowOf( settings ).receiveResult( pick.intent, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( backup ) ) );
		assertEquals( "a=b\nc", Global.GetPrefString( "calendarEventExcludeFilter" ) );
		assertEquals( Color.RED, Global.Prefs_2.getInt( "fontColor", 0 ) );
		assertEquals( 12345L, Global.Prefs_2.getLong( "firstStartDate", 0 ) );
		assertEquals( 1.5f, Global.Prefs_2.getFloat( "autoBackupPeriod", 0 ), 0 );
		assertTrue( Global.Prefs_2.getBoolean( "showWeekNum", false ) );
		assertTrue( new String( Files.readAllBytes( accounts.toPath() ), "UTF-8" ).contains( "Bank" ) );
		assertFalse( new File( new File( Global.DirName ).getParentFile(), "outside.txt" ).exists() );
		assertNotNull( Views.Find( Views.Dialog(), Global.String( R.string.prefsRestoreComlete ) ) );
	}

	/** The balances of the list that its value chooser leaves selected. */
	static void Balances( AbsBalanceList list, String... captions ) {
		List<String> shown = new ArrayList<>();
		for ( AbsBalanceList.BaseAccount account : list.getOrderedList() )
			for ( AbsBalanceList.BaseBalance balance : account )
				if ( balance.IsSelectedInPrefs( account ) )
					shown.add( balance.Caption );
		assertEquals( Arrays.asList( captions ), shown );
	}

	/** The preference of the tree with this title (0: the first LabelPreference). */
	static Preference ByTitle( MainPreferenceActivity settings, int title ) {
		// A title of 0 becomes a null title, which ByTitle below takes to mean the first
		// LabelPreference.
		Preference p = ByTitle( settings.getPreferenceScreen(), title == 0 ? null : Global.String( title ) );
		assertNotNull( p );
		return p;
	}

	/**
	 * The search is depth-first in tree order and returns the first match, or null if there is
	 * none. A group never matches by title, so an item titled like its sub-screen is still found
	 * inside it.
	 */
	private static Preference ByTitle( PreferenceGroup group, String title ) {
		for ( int i = 0; i < group.getPreferenceCount(); i++ ) {
			Preference p = group.getPreference( i );
			if ( title == null ? p instanceof LabelPreference : title.equals( String.valueOf( p.getTitle() ) ) && !( p instanceof PreferenceGroup ) )
				return p;
			if ( p instanceof PreferenceGroup && ( p = ByTitle( (PreferenceGroup) p, title ) ) != null )
				return p;
		}
		return null;
	}
}
