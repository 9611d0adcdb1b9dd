/*
 * Robolectric tests walk the app's dialog screens: the full event list, the quick add
 * CalendarEventDialog, the move dialog, MessageBox and the web-load accounts screen. Each test
 * builds a screen with Robolectric.buildActivity, either from an intent the app itself started or
 * from one the test makes. It then clicks views found by label or id and checks the next started
 * intent, the calendar provider rows or preferences. Rows and Start turn a title into its calendar
 * rows and a row into its start time. The calendar fixture and the menu helpers come from
 * ContextMenuTest.
 */
package ru.priralor.android.handyclockwidget.free;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountListActivity;
import ru.priralor.android.handyclockwidget.free.webload.WebLoadRefreshService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/** The calendar rows with this title, as "dtstart|allDay|rrule|description", once the app has settled. */
	static List<String> Rows( String title ) throws Exception {
		// Settles first, so rows written by the clicks just before a call are read after those
		// writes.
		Steps.Settle();
		return Steps.Rows( "content://com.android.calendar/events", "title = ?", new String[]{ title }, "dtstart", "allDay", "rrule", "description" );
	}

	static long Start( String row ) {
		// The start is the text before the first '|': "123|1|FREQ=WEEKLY;|" gives 123; a row with
		// no '|' would make substring throw.
		return Long.parseLong( row.substring( 0, row.indexOf( '|' ) ) );
	}

	/** The full event list, opened from the launcher, shows the days' events; a tap on an event or a date opens its menu, "+" the quick add dialog. */
	@Test
	public void eventListOpensMenusOfEventsAndDays() throws Exception {
		ContextMenuTest.Events( ContextMenuTest.CALENDAR );
		// The launcher's all-event-list button starts AllEventList and closes MainActivity; the
		// list is built from that started intent.
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		Views.Click( Views.Screen( main ), R.string.allEventList );
		assertTrue( main.isFinishing() );
		AllEventList list = Robolectric.buildActivity( AllEventList.class, shadowOf( main ).getNextStartedActivity() ).setup().get();
		Steps.Settle();
		// The first ListView holds one row per day; today's row comes from the adapter at the
		// index GetItemIndexByDate gives for today.
		ListView days = Views.All( Views.Screen( list ), ListView.class ).get( 0 );
		View today = days.getAdapter().getView( Global.EventList().AllEventListAdapterObj.GetItemIndexByDate( DateTime.SavedTodayLong ), null, days );
		// A tap on the event's text starts the menu for a result, naming the event's class in the
		// ClassName extra.
		Views.Tap( today, "Dentist" );
		Intent event = shadowOf( list ).getNextStartedActivityForResult().intent;
		assertEquals( "CalendarEvent", event.getStringExtra( "ClassName" ) );
		ContextMenu menu = Views.Menu( event );
		assertNotNull( Views.Find( Views.Screen( menu ), ContextMenuTest.Find( "Dentist" ).GetEventCaption( false, true, false ) ) );
		// Tapping the weekday label of the row opens the date menu, action dateContextMenu.
		Views.Tap( today, DateTime.ToWeekDay( DateTime.SavedTodayLong ) );
		Intent date = shadowOf( list ).getNextStartedActivityForResult().intent;
		assertEquals( "dateContextMenu", date.getAction() );
		menu = Views.Menu( date );
		assertNotNull( Views.Find( Views.Screen( menu ), Global.String( R.string.dayOff ) ) );
		// The date menu has no Paste here, as no event was chosen to move in this test.
		assertNull( Views.Find( Views.Screen( menu ), Global.String( R.string.paste ) ) );
		// The "+" is the first clickable ImageView in the day's row; it starts the quick add
		// dialog through the app for that day.
		Views.All( today, ImageView.class ).stream().filter( View::hasOnClickListeners ).findFirst().get().performClick();
		Intent add = shadowOf( Steps.App() ).getNextStartedActivity();
		assertEquals( CalendarEventDialog.class.getName(), add.getComponent().getClassName() );
		assertEquals( DateTime.GetStringFromDate( DateTime.SavedTodayLong ), add.getStringExtra( "mDate" ) );
	}

	/** The quick add dialog, opened for a day, adds the event the user typed (all-day, or repeating); opened from a shared text it takes the text as the description. */
	@Test
	public void quickAddDialogAddsTheEvent() throws Exception {
		ContextMenuTest.Events( ContextMenuTest.CALENDAR );
		long day = DateTime.AddDays( DateTime.SavedTodayLong, 3 );
		Activity dialog = Robolectric.buildActivity( CalendarEventDialog.class, new Intent( Steps.App(), CalendarEventDialog.class )
				.putExtra( "mDate", DateTime.GetStringFromDate( day ) ) ).setup().get();
		// The first EditText is the title, the second the description, as the shared-text check
		// below confirms.
		Views.All( Views.Screen( dialog ), EditText.class ).get( 0 ).setText( "Gym" );
		// The repeat row is found by its label with the default once; picking weekly from its list
		// sets the rule.
		Views.Find( Views.Screen( dialog ), Global.String( R.string.repeat ) + ": " + Global.String( R.string.repeatOnce ) ).performClick();
		Views.Item( ShadowAlertDialog.getLatestAlertDialog(), Global.String( R.string.repeatWeekly ) );
		Views.Click( Views.Screen( dialog ), R.string.add );
		assertTrue( dialog.isFinishing() );
		String gym = Rows( "Gym" ).get( 0 );
		assertEquals( day, DateTime.GetDate( Start( gym ) ) );
		// A day with no time gives allDay 1, weekly gives rrule FREQ=WEEKLY; and the description
		// stays empty.
		assertTrue( gym, gym.contains( "|1|FREQ=WEEKLY;|" ) );

		Intent shared = new Intent( Intent.ACTION_SEND ).setClass( Steps.App(), CalendarEventDialog.class ).putExtra( Intent.EXTRA_TEXT, "Buy milk and bread" );
		// The app must declare an activity in its own package for ACTION_SEND of text/plain, or
		// shared text could not reach the dialog.
		assertNotNull( Steps.App().getPackageManager().resolveActivity( new Intent( Intent.ACTION_SEND ).setType( "text/plain" ).setPackage( Steps.App().getPackageName() ), 0 ) );
		dialog = Robolectric.buildActivity( CalendarEventDialog.class, shared ).setup().get();
		// The shared text fills the description; with no mDate extra the start falls on today.
		assertEquals( "Buy milk and bread", Views.All( Views.Screen( dialog ), EditText.class ).get( 1 ).getText().toString() );
		Views.All( Views.Screen( dialog ), EditText.class ).get( 0 ).setText( "Shop" );
		Views.Click( Views.Screen( dialog ), R.string.add );
		String shop = Rows( "Shop" ).get( 0 );
		assertEquals( DateTime.SavedTodayLong, DateTime.GetDate( Start( shop ) ) );
		assertTrue( shop, shop.endsWith( "|Buy milk and bread" ) );

		// Opened with a held event's WidgetID, the dialog edits that event: the title is filled in
		// and the button is Save, not Add.
		dialog = Robolectric.buildActivity( CalendarEventDialog.class, new Intent( Steps.App(), CalendarEventDialog.class )
				.putExtra( "WidgetID", ContextMenuTest.Find( "Dentist" ).WidgetID ) ).setup().get();
		EditText title = Views.All( Views.Screen( dialog ), EditText.class ).get( 0 );
		assertEquals( "Dentist", title.getText().toString() );
		title.setText( "Dentist Dr. Who" );
		Views.Click( Views.Screen( dialog ), R.string.save );
		assertEquals( 1, Rows( "Dentist Dr. Who" ).size() );
		// Save changes the row in place: one row has the new title and none keeps the old one.
		assertEquals( 0, Rows( "Dentist" ).size() );
	}

	/** The move dialog of an event's menu moves it a day on, or copies it a week on. */
	@Test
	public void moveDialogMovesOrCopiesTheEvent() throws Exception {
		ContextMenuTest.Events( ContextMenuTest.CALENDAR );
		// The start before any move; the checks compare differences, so they hold on any run date.
		long dentist = Start( Rows( "Dentist" ).get( 0 ) );
		ContextMenu menu = ContextMenuTest.EventMenu( "Dentist" );
		Views.Click( Views.Screen( menu ), R.string.moveCalendarEvent );
		Views.Click( Views.Dialog(), R.string.moveCalendarEventTheNextDay );
		assertTrue( menu.isFinishing() );
		long moved = Start( Rows( "Dentist" ).get( 0 ) );
		// Next day adds exactly MillsInDay to dtstart.
		assertEquals( DateTime.MillsInDay, moved - dentist );

		// The held event follows to the new date, so the next menu opened belongs to the moved
		// event.
		assertEquals( DateTime.GetDate( moved ), DateTime.GetDate( ContextMenuTest.Find( "Dentist" ).EventDate ) );
		menu = ContextMenuTest.EventMenu( "Dentist" );
		Views.Click( Views.Screen( menu ), R.string.moveCalendarEvent );
		( (CheckBox) Views.Get( Views.Dialog(), R.string.copy ) ).setChecked( true );
		Views.Click( Views.Dialog(), R.string.moveCalendarEventTheNextWeek );
		List<String> rows = Rows( "Dentist" );
		assertEquals( 2, rows.size() );
		assertEquals( moved, Start( rows.get( 0 ) ) );
		// The check takes the original as the first row and the copy as the second, 7 × MillsInDay
		// after it.
		assertEquals( 7 * DateTime.MillsInDay, Start( rows.get( 1 ) ) - moved );
	}

	/** The message box shows a text; its actions ask for the missing permissions, put a product on the black list, and offer the SMS menu whose "close" takes the SMS off the list. */
	@Test
	public void messageBoxActions() throws Exception {
		// SMS events are switched on before the app reads the inbox row, dated ten minutes back
		// and unread.
		Global.SetPrefAsync( "eventListWidgetShowSMSEvents", true );
		ContextMenuTest.Events( "{ 'content://sms/inbox': [ { address: '+15550101', body: 'See you at seven', date: '@now-10m', read: 0, seen: 0 } ] }" );
		// Show starts MessageBox through the app, so the started intent is taken from the app's
		// shadow.
		MessageBox.Show( "Saved" );
		Activity box = Robolectric.buildActivity( MessageBox.class, shadowOf( Steps.App() ).getNextStartedActivity() ).setup().get();
		assertNotNull( Views.Find( Views.Screen( box ), "Saved" ) );
		Views.Click( Views.Screen( box ), R.string.OK );
		assertTrue( box.isFinishing() );

		// With READ_CALENDAR denied, the RequestPermission action must include it among the
		// permissions it asks for.
		shadowOf( Steps.App() ).denyPermissions( Manifest.permission.READ_CALENDAR );
		box = Robolectric.buildActivity( MessageBox.class, MessageBox.GetIntent( "" ).putExtra( "Action", "RequestPermission" ) ).setup().get();
		assertTrue( Arrays.asList( shadowOf( box ).getLastRequestedPermission().requestedPermissions ).contains( Manifest.permission.READ_CALENDAR ) );

		Global.SetPrefAsync( "productBlackList", "Zucchini\nbread" );
		box = Robolectric.buildActivity( MessageBox.class, MessageBox.GetIntent( "" ).putExtra( "Action", "SendProductToBlackList" )
				.putExtra( "ProductName", "Milk Farmhouse 3.2% 1 l" ) ).setup().get();
		// "Milk Farmhouse 3.2% 1 l" is offered for editing as "Milk Farmhouse": the trailing
		// amount and size are cut off.
		assertEquals( "Milk Farmhouse", Views.All( Views.Dialog(), EditText.class ).get( 0 ).getText().toString() );
		Views.Click( Views.Dialog(), R.string.OK );
		// The confirmed name goes before the existing entries, joined by newlines.
		assertEquals( "Milk Farmhouse\nZucchini\nbread", Global.GetPrefString( "productBlackList" ) );
		assertTrue( box.isFinishing() );

		SMSList.SMSItem sms = Global.WSSMSList.List.first();
		// Sending the SMS's menu intent leads the app to start MessageBox with Action OpenSMSMenu.
		Steps.Send( sms.CreateOpenSMSMenuIntent() );
		Intent menu = shadowOf( Steps.App() ).getNextStartedActivity();
		assertEquals( "OpenSMSMenu", menu.getStringExtra( "Action" ) );
		box = Robolectric.buildActivity( MessageBox.class, menu ).setup().get();
		assertNotNull( Views.Find( Views.Dialog(), "See you at seven" ) );
		Views.Click( Views.Dialog(), R.string.close_SMS );
		assertTrue( box.isFinishing() );
		// Close takes the one SMS off WSSMSList, leaving it empty.
		assertTrue( Global.WSSMSList.List.isEmpty() );
	}

	/** The web-load accounts screen lists the accounts; a tap refreshes one; its menu adds an account, installs a provider file and opens the settings. */
	@Test
	public void webLoadAccountsScreen() throws Exception {
		Steps.WebLoadAccount( 3, "Bank", "bank.xml", "main_1", "Card", "12.5" );
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// The accounts screen opens from the main screen's button, found by id rather than label.
		main.findViewById( R.id.btnShowWebAccountList ).performClick();
		WebLoadAccountListActivity accounts = Robolectric.buildActivity( WebLoadAccountListActivity.class, shadowOf( main ).getNextStartedActivity() ).setup().get();
		ListView list = accounts.findViewById( R.id.list_view );
		View bank = list.getAdapter().getView( 0, null, list );
		assertNotNull( Views.Find( bank, "Bank" ) );
		// An item click with id 3 refreshes account 3.
		list.performItemClick( bank, 0, 3 );
		assertEquals( 3L, Steps.Started( WebLoadRefreshService.class ).getLongExtra( "ACCOUNT_ID", 0 ) );
		list.getOnItemLongClickListener().onItemLongClick( list, bank, 0, 3 );
		// A long click shows a list whose second item is refresh with debug.
		assertEquals( Global.String( R.string.refresh_account_with_debug ), ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem( 1 ) );

		shadowOf( accounts ).clickMenuItem( R.id.menu_add_provider );
		ShadowActivity.IntentForResult pick = shadowOf( accounts ).getNextStartedActivityForResult();
		File water = new File( Steps.App().getCacheDir(), "water.xml" );
		Files.write( water.toPath(), "<provider/>".getBytes( "UTF-8" ) );
		// The picked file comes back as the activity result, and a file of the same name must then
		// exist in the account list's folder.
		shadowOf( accounts ).receiveResult( pick.intent, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( water ) ) );
		assertTrue( new File( Global.GetWebLoadAccountList().getMDir(), "water.xml" ).isFile() );

		shadowOf( accounts ).clickMenuItem( R.id.menu_add );
		Views.All( Views.Dialog(), EditText.class ).get( 0 ).setText( "Water" );
		Views.Ok();
		// Adding Water makes two accounts, Bank and Water, and the saved account list holds its
		// name and provider.
		assertEquals( 2, list.getAdapter().getCount() );
		String saved = Steps.AccountListFile();
		assertTrue( saved, saved.contains( "name=\"Water\"" ) && saved.contains( "provider=\"water.xml\"" ) );
		assertNotNull( Steps.Started( WebLoadRefreshService.class ) );

		shadowOf( accounts ).clickMenuItem( R.id.action_settings );
		assertEquals( MainPreferenceActivity.class.getName(), shadowOf( accounts ).getNextStartedActivity().getComponent().getClassName() );
	}
}
