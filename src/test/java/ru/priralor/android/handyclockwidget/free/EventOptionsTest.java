package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventOptionsTest {
	@Before
	public void setUp() throws Exception {
		Start.Insert( RuntimeEnvironment.getApplication(), new JSONObject( "{ \"content://com.android.calendar/calendars\": [ { \"account_name\": \"me@example.org\","
				+ " \"account_type\": \"LOCAL\", \"name\": \"Home\", \"calendar_displayName\": \"Home\", \"calendar_color\": -14575885, \"calendar_access_level\": 700,"
				+ " \"visible\": 1, \"sync_events\": 1, \"ownerAccount\": \"me@example.org\" } ], \"content://com.android.calendar/events\": ["
				+ " { \"calendar_id\": 1, \"title\": \"Dentist\", \"dtstart\": \"@day+0 23:59\", \"dtend\": \"@day+1 00:00\", \"eventTimezone\": \"UTC\", \"allDay\": 0 },"
				+ " { \"calendar_id\": 1, \"title\": \"Gym\", \"dtstart\": \"@day+1 10:00\", \"dtend\": \"@day+1 11:00\", \"eventTimezone\": \"UTC\", \"allDay\": 0 } ] }" ) );
	}

	static Event Find( String title ) {
		for ( Event e : Sources.Events( CalendarEvent.GoogleCalendarEvent.class ) )
			if ( e.GetEventCaption( false, false, false ).contains( title ) )
				return e;
		throw new AssertionError( title );
	}

	/** The context menu of an event, as a tap on its widget row opens it. */
	static ContextMenu Menu( Event event ) {
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), ContextMenu.class );
		event.SetupIntent( intent );
		return Robolectric.buildActivity( ContextMenu.class, intent ).setup().get();
	}

	/** The first view in the tree whose text starts with the given text. */
	static View View( View root, String text ) {
		if ( root instanceof TextView && ( (TextView) root ).getText().toString().startsWith( text ) )
			return root;
		if ( root instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) root ).getChildCount(); i++ ) {
				View found = View( ( (ViewGroup) root ).getChildAt( i ), text );
				if ( found != null )
					return found;
			}
		return null;
	}

	static View Dialog() {
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
	}

	/** Hiding an event in its context menu takes it out of the widget, also for the next start of the app. */
	@Test
	public void hiddenEventLeavesTheWidget() throws Exception {
		Sources.StartApp();
		assertTrue( Sources.ScrollWidgetText().contains( "Gym" ) );
		ContextMenu menu = Menu( Find( "Gym" ) );
		( (CheckBox) View( menu.getWindow().getDecorView(), Global.String( R.string.eventVisibilityHide ) ) ).setChecked( true );
		Sources.Settle();
		String widget = Sources.ScrollWidgetText();
		assertFalse( widget, widget.contains( "Gym" ) );
		assertTrue( EventVisibility.IsHidden( Find( "Gym" ) ) );
		assertFalse( new EventVisibility().new VisibilityArray().GetEventVisibility( "CalendarEvent", Find( "Gym" ).GetIDForVisibility() ).IsVisible() );
	}

	/** The other options of an event's context menu: lead interval, colour (colour dialog), reminder (alarm set for the picked time), month-calendar
	 * flag and image (a picked file is copied for the event); each kept across a fresh read of its setting. */
	@Test
	public void eventOptions() throws Exception {
		Sources.Prefs( "showMonthCalendarEventsSelected", true );
		Sources.StartApp();
		ContextMenu menu = Menu( Find( "Dentist" ) );
		View( menu.getWindow().getDecorView(), Global.String( R.string.eventInterval ) ).performClick();
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 4 );
		assertEquals( EventIntervalArray.Always, new EventIntervalArray().GetEventInterval( Find( "Dentist" ) ), 0 );
		assertTrue( Find( "Dentist" ).IsAlwaysVisible );

		menu = Menu( Find( "Dentist" ) );
		View( menu.getWindow().getDecorView(), "A" ).performClick();
		ViewGroup colors = (ViewGroup) ( (ScrollView) ( (ViewGroup) Dialog().findViewById( android.R.id.custom ) ).getChildAt( 0 ) ).getChildAt( 0 );
		( (ViewGroup) colors.getChildAt( 2 ) ).getChildAt( 4 ).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		Sources.Settle();
		assertEquals( Color.RED, Find( "Dentist" ).mColorTB.Text );
		assertEquals( Color.RED, new EventColor().new ColorArray().GetEventColor( "CalendarEvent", Find( "Dentist" ).GetCaptionForColor() ).Text );

		menu = Menu( Find( "Dentist" ) );
		( (CheckBox) View( menu.getWindow().getDecorView(), Global.String( R.string.notification ) ) ).setChecked( true );
		for ( String digit : new String[] { "2", "3", "5", "8" } )
			View( Dialog(), digit ).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		boolean alarm = false;
		for ( org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf( (AlarmManager) Global.Context.getSystemService( Context.ALARM_SERVICE ) ).getScheduledAlarms() )
			alarm |= a.getTriggerAtMs() == DateTime.LongToUTC( Start.Time( "@day 23:58" ) );
		assertTrue( alarm );
		assertEquals( Start.Time( "@day 23:58" ), new EventNotifyArray().GetEventNotify( Find( "Dentist" ) ) );

		menu = Menu( Find( "Dentist" ) );
		( (CheckBox) View( menu.getWindow().getDecorView(), Global.String( R.string.monthCalendarShowEvent ) ) ).setChecked( true );
		Sources.Settle();
		assertTrue( new EventMonthCalendarArray().GetEventOn( Find( "Dentist" ) ) );

		File png = new File( Global.Context.getCacheDir(), "photo.png" );
		try ( FileOutputStream out = new FileOutputStream( png ) ) {
			Bitmap.createBitmap( 4, 4, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		menu = Menu( Find( "Dentist" ) );
		View( menu.getWindow().getDecorView(), Global.String( R.string.additionalActions ) ).performClick();
		View( Dialog(), Global.String( R.string.setEventImage ) ).performClick();
		shadowOf( menu ).receiveResult( shadowOf( menu ).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( png ) ) );
		assertTrue( new File( EventImage.GetDrawableFileName( Find( "Dentist" ), false ) ).isFile() );
		assertTrue( EventImage.IsEventWithImage( Find( "Dentist" ) ) );
	}

	static boolean DayOff( String day ) {
		return Global.EventList().DayOffArray.GetDayDayOff( Start.Time( day ) );
	}

	/** Days off: Saturday and Sunday by default, a day marked in its context menu (kept in the settings), a shift schedule's cycle from its start
	 * day (taken in when the settings screen is left), and a marked day over the schedule. */
	@Test
	public void daysOffAndShifts() throws Exception {
		Sources.StartApp();
		java.util.Calendar day = java.util.Calendar.getInstance();
		for ( int i = 0; i < 7; i++, day.add( java.util.Calendar.DAY_OF_MONTH, 1 ) )
			assertEquals( day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SATURDAY || day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY,
					Global.EventList().DayOffArray.GetDayDayOff( day ) );
		boolean tomorrow = DayOff( "@day+1" );
		Intent intent = new Intent( Global.Context, ContextMenu.class ).putExtra( "mDate", new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( Start.Time( "@day+1" ) ) );
		ContextMenu menu = Robolectric.buildActivity( ContextMenu.class, intent ).setup().get();
		( (CheckBox) View( menu.getWindow().getDecorView(), Global.String( R.string.dayOff ) ) ).setChecked( !tomorrow );
		Sources.Settle();
		assertEquals( !tomorrow, DayOff( "@day+1" ) );
		assertEquals( !tomorrow, new DayOff().new DayOffArray().GetDayDayOff( Start.Time( "@day+1" ) ) );

		Sources.Prefs( "shiftScheduleStart", new SimpleDateFormat( "yyyy.M.d", Locale.US ).format( Start.Time( "@day+2" ) ), "shiftScheduleDayCount1", "2",
				"shiftScheduleDayCount2", "1", "shiftScheduleDayDayOff2", true );
		Global.WSMonthCalendarView.ReturnFromPrefs();
		assertEquals( "false false true false false true false", DayOff( "@day+2" ) + " " + DayOff( "@day+3" ) + " " + DayOff( "@day+4" ) + " " + DayOff( "@day+5" )
				+ " " + DayOff( "@day+6" ) + " " + DayOff( "@day+7" ) + " " + DayOff( "@day+8" ) );
		assertEquals( !tomorrow, DayOff( "@day+1" ) );
	}

	/** The event filter of the context menu: unticking a calendar hides its events in the widget, the widget's "by default" tap shows them again. */
	@Test
	public void eventFilter() throws Exception {
		Sources.StartApp();
		ContextMenu menu = Menu( Find( "Gym" ) );
		CheckBox home = (CheckBox) View( menu.getWindow().getDecorView().findViewById( android.R.id.content ), "Home" );
		home.setChecked( false );
		Sources.Settle();
		String widget = Sources.ScrollWidgetText();
		assertFalse( widget, widget.contains( "Gym" ) || widget.contains( "Dentist" ) );
		assertFalse( Global.EventListFilter().IsSetByDefault() );
		Global.Context.sendBroadcast( Widget.CreateWidgetActionIntent( "SetEventFilterByDefault" ) );
		Sources.Settle();
		widget = Sources.ScrollWidgetText();
		assertTrue( widget, widget.contains( "Gym" ) );
		assertTrue( Global.EventListFilter().IsSetByDefault() );
	}
}
