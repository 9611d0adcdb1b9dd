package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		Steps.Insert( "{ \"content://com.android.calendar/calendars\": [ { \"account_name\": \"me@example.org\","
				+ " \"account_type\": \"LOCAL\", \"name\": \"Home\", \"calendar_displayName\": \"Home\", \"calendar_color\": -14575885, \"calendar_access_level\": 700,"
				+ " \"visible\": 1, \"sync_events\": 1, \"ownerAccount\": \"me@example.org\" } ], \"content://com.android.calendar/events\": ["
				+ " { \"calendar_id\": 1, \"title\": \"Dentist\", \"dtstart\": \"@day+0 23:59\", \"dtend\": \"@day+1 00:00\", \"eventTimezone\": \"UTC\", \"allDay\": 0 },"
				+ " { \"calendar_id\": 1, \"title\": \"Gym\", \"dtstart\": \"@day+1 10:00\", \"dtend\": \"@day+1 11:00\", \"eventTimezone\": \"UTC\", \"allDay\": 0 } ] }" );
	}

	/** The context menu of the event, as a tap on its widget row opens it. */
	static View Menu( String title ) {
		return Views.Screen( Views.Menu( ContextMenuTest.Find( title ) ) );
	}

	/** Hiding an event in its context menu takes it out of the widget, also for the next start of the app. */
	@Test
	public void hiddenEventLeavesTheWidget() throws Exception {
		Steps.StartApp();
		assertTrue( Steps.ScrollWidgetText().contains( "Gym" ) );
		Views.<CheckBox>Get( Menu( "Gym" ), R.string.eventVisibilityHide ).setChecked( true );
		Steps.Settle();
		String widget = Steps.ScrollWidgetText();
		assertFalse( widget, widget.contains( "Gym" ) );
		assertTrue( EventVisibility.IsHidden( ContextMenuTest.Find( "Gym" ) ) );
		assertFalse( new EventVisibility().new VisibilityArray().GetEventVisibility( "CalendarEvent", ContextMenuTest.Find( "Gym" ).GetIDForVisibility() ).IsVisible() );
	}

	/** The other options of an event's context menu: lead interval, colour (colour dialog), reminder (alarm set for the picked time), month-calendar
	 * flag and image (a picked file is copied for the event); each kept across a fresh read of its setting. */
	@Test
	public void eventOptions() throws Exception {
		Steps.Prefs( "showMonthCalendarEventsSelected", true );
		Steps.StartApp();
		Views.Tap( Menu( "Dentist" ), Global.String( R.string.eventInterval ) );
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 4 );
		assertEquals( EventIntervalArray.Always, new EventIntervalArray().GetEventInterval( ContextMenuTest.Find( "Dentist" ) ), 0 );
		assertTrue( ContextMenuTest.Find( "Dentist" ).IsAlwaysVisible );

		Views.Click( Menu( "Dentist" ), "A" );
		Views.Swatch( Color.RED );
		Views.Ok();
		Steps.Settle();
		assertEquals( Color.RED, ContextMenuTest.Find( "Dentist" ).mColorTB.Text );
		assertEquals( Color.RED, new EventColor().new ColorArray().GetEventColor( "CalendarEvent", ContextMenuTest.Find( "Dentist" ).GetCaptionForColor() ).Text );

		Views.<CheckBox>Get( Menu( "Dentist" ), R.string.notification ).setChecked( true );
		CalendarTest.Type( "2358" );
		Views.Ok();
		boolean alarm = false;
		for ( org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf( (AlarmManager) Global.Context.getSystemService( Context.ALARM_SERVICE ) ).getScheduledAlarms() )
			alarm |= a.getTriggerAtMs() == DateTime.LongToUTC( Steps.Time( "@day 23:58" ) );
		assertTrue( alarm );
		assertEquals( Steps.Time( "@day 23:58" ), new EventNotifyArray().GetEventNotify( ContextMenuTest.Find( "Dentist" ) ) );

		Views.<CheckBox>Get( Menu( "Dentist" ), R.string.monthCalendarShowEvent ).setChecked( true );
		Steps.Settle();
		assertTrue( new EventMonthCalendarArray().GetEventOn( ContextMenuTest.Find( "Dentist" ) ) );

		File png = new File( Global.Context.getCacheDir(), "photo.png" );
		try ( FileOutputStream out = new FileOutputStream( png ) ) {
			Bitmap.createBitmap( 4, 4, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		ContextMenu menu = Views.Menu( ContextMenuTest.Find( "Dentist" ) );
		Views.Click( Views.Screen( menu ), R.string.additionalActions );
		Views.Click( Views.Dialog(), R.string.setEventImage );
		shadowOf( menu ).receiveResult( shadowOf( menu ).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( png ) ) );
		assertTrue( new File( EventImage.GetDrawableFileName( ContextMenuTest.Find( "Dentist" ), false ) ).isFile() );
		assertTrue( EventImage.IsEventWithImage( ContextMenuTest.Find( "Dentist" ) ) );
	}

	static boolean DayOff( String day ) {
		return Global.EventList().DayOffArray.GetDayDayOff( Steps.Time( day ) );
	}

	/** Days off: Saturday and Sunday by default, a day marked in its context menu (kept in the settings), a shift schedule's cycle from its start
	 * day (taken in when the settings screen is left), and a marked day over the schedule. */
	@Test
	public void daysOffAndShifts() throws Exception {
		Steps.StartApp();
		java.util.Calendar day = java.util.Calendar.getInstance();
		for ( int i = 0; i < 7; i++, day.add( java.util.Calendar.DAY_OF_MONTH, 1 ) )
			assertEquals( day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SATURDAY || day.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY,
					Global.EventList().DayOffArray.GetDayDayOff( day ) );
		boolean tomorrow = DayOff( "@day+1" );
		Intent intent = new Intent( Global.Context, ContextMenu.class ).putExtra( "mDate", new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( Steps.Time( "@day+1" ) ) );
		Views.<CheckBox>Get( Views.Screen( Views.Menu( intent ) ), R.string.dayOff ).setChecked( !tomorrow );
		Steps.Settle();
		assertEquals( !tomorrow, DayOff( "@day+1" ) );
		assertEquals( !tomorrow, new DayOff().new DayOffArray().GetDayDayOff( Steps.Time( "@day+1" ) ) );

		Steps.Prefs( "shiftScheduleStart", new SimpleDateFormat( "yyyy.M.d", Locale.US ).format( Steps.Time( "@day+2" ) ), "shiftScheduleDayCount1", "2",
				"shiftScheduleDayCount2", "1", "shiftScheduleDayDayOff2", true );
		Global.WSMonthCalendarView.ReturnFromPrefs();
		assertEquals( "false false true false false true false", DayOff( "@day+2" ) + " " + DayOff( "@day+3" ) + " " + DayOff( "@day+4" ) + " " + DayOff( "@day+5" )
				+ " " + DayOff( "@day+6" ) + " " + DayOff( "@day+7" ) + " " + DayOff( "@day+8" ) );
		assertEquals( !tomorrow, DayOff( "@day+1" ) );
	}

	/** The event filter of the context menu: unticking a calendar hides its events in the widget, the widget's "by default" tap shows them again. */
	@Test
	public void eventFilter() throws Exception {
		Steps.StartApp();
		Views.<CheckBox>Find( Menu( "Gym" ).findViewById( android.R.id.content ), "Home" ).setChecked( false );
		Steps.Settle();
		String widget = Steps.ScrollWidgetText();
		assertFalse( widget, widget.contains( "Gym" ) || widget.contains( "Dentist" ) );
		assertFalse( Global.EventListFilter().IsSetByDefault() );
		Steps.Send( Widget.CreateWidgetActionIntent( "SetEventFilterByDefault" ) );
		widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "Gym" ) );
		assertTrue( Global.EventListFilter().IsSetByDefault() );
	}

	/** The event filter dialog of the context menu left with Back keeps the filter as it was: the events stay in the widget. */
	@Test
	public void eventFilterDialogCancelled() throws Exception {
		Steps.StartApp();
		Views.Click( Menu( "Gym" ), R.string.eventFilter );
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Steps.Settle();
		String widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "Gym" ) );
		assertTrue( Global.EventListFilter().IsSetByDefault() );
	}
}
