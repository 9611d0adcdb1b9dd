/*
 * Tests the clock widget's drawing under Robolectric. Each test sets preferences with Steps.Prefs
 * and system state (alarm clock, battery broadcast, storage stats, ringer mode, the 12/24
 * setting), then draws the time view with Draw or places a widget with Steps. Label reads what the
 * drawn view shows, giving null for a hidden label, so assertNull means an option hid that view.
 * IsTime and WeekNum work out the expected time and week number separately with java.time.
 * Settings made earlier in a test still hold for each later Draw in it, so the order of steps
 * decides what each assertion sees.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimeViewTest {
	static String Label( View view, int id ) {
		TextView label = view.findViewById( id );
		// A label that is not shown gives null rather than its text, so a hidden label and an
		// empty one stay distinct.
		return Views.Shown( label ) ? label.getText().toString() : null;
	}

	/** "hh:mm" (12-hour) or "HH:mm" of this moment, or of the minute before (the clock may have ticked since). */
	static boolean IsTime( String label, ZonedDateTime now, boolean h24 ) {
		// Both this minute and the one before are accepted, since the widget may be drawn just
		// before the minute turns and now is taken after. The 12-hour form (h + 11) % 12 + 1 maps
		// 0 to 12, 13 to 1 and 12 to 12.
		for ( ZonedDateTime t : new ZonedDateTime[] { now, now.minusMinutes( 1 ) } )
			if ( String.format( "%02d:%02d", h24 ? t.getHour() : ( t.getHour() + 11 ) % 12 + 1, t.getMinute() ).equals( label ) )
				return true;
		return false;
	}

	/** The week number with the locale's first weekday and this many days of the new year in its first week. */
	static int WeekNum( ZonedDateTime day, int minimalDays ) {
		// weekOfWeekBasedYear lets an early-January day count in the last week of the year before
		// when the first week needs more days than the new year has had.
		return day.get( WeekFields.of( WeekFields.of( Locale.getDefault() ).getFirstDayOfWeek(), minimalDays ).weekOfWeekBasedYear() );
	}

	static View Draw() {
		// Draws the Home-type RemoteViews at once, without placing a widget or calling Settle.
		return Views.Apply( Global.WSTimeView.CreateRemoteViews( WidgetSource.WidgetType.Home ) );
	}

	/** The clock widget shows the time, weekday, date, week number, next alarm, battery, free storage, memory used and the second zone's time. */
	@Test
	public void clockShowsTimeDateAlarmAndSystemInfo() throws Exception {
		Context context = Steps.App();
		// The shadowed process gets the JVM's own pid; the memory-used label is only checked for
		// its shape.
		ShadowProcess.setPid( (int) ProcessHandle.current().pid() );
		// ShadowStatFs uses 4096-byte blocks, so 38400 free blocks are 157286400 bytes, expected
		// as "150M", and the external 786432 blocks are 3 GiB, expected as "3.0G".
		ShadowStatFs.registerStats( Environment.getDataDirectory(), 100000, 38400, 38400 );
		ShadowStatFs.registerStats( context.getExternalFilesDirs( null )[0], 1000000, 786432, 786432 );
		Steps.Prefs( "showWeekday", true, "showWeekNum", true, "showBattery", true, "showFreeStorageInternal", true, "showFreeStorageExternal", true,
				"showMemoryUsed", true, "showTimeFromZone", true, "timeFromZoneTimeZone", "GMT+3" );
		Steps.Place( WidgetTime41.class );
		// The alarm is tomorrow at 07:30; seconds are left as they are because the label is only
		// checked for "07:30".
		Calendar alarm = Calendar.getInstance();
		alarm.add( Calendar.DAY_OF_MONTH, 1 );
		alarm.set( Calendar.HOUR_OF_DAY, 7 );
		alarm.set( Calendar.MINUTE, 30 );
		( (AlarmManager) context.getSystemService( Context.ALARM_SERVICE ) ).setAlarmClock( new AlarmManager.AlarmClockInfo( alarm.getTimeInMillis(), null ),
				PendingIntent.getBroadcast( context, 0, new Intent( "alarm" ), PendingIntent.FLAG_IMMUTABLE ) );
		// The next-alarm-changed broadcast is sent after the alarm is set, and Settle lets the app
		// answer it before the widget is read.
		context.sendBroadcast( new Intent( AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED ) );
		Steps.Settle();
		View view = Steps.Widget( WidgetTime41.class );

		ZonedDateTime now = ZonedDateTime.now();
		assertTrue( Label( view, R.id.labelTime ), IsTime( Label( view, R.id.labelTime ), now, false ) );
		assertTrue( Label( view, R.id.labelTimeFromZone ), IsTime( Label( view, R.id.labelTimeFromZone ), now.withZoneSameInstant( ZoneOffset.ofHours( 3 ) ), false ) );
		assertTrue( Label( view, R.id.labelNextAlarm ), Label( view, R.id.labelNextAlarm ).contains( "07:30" ) );
		assertEquals( new SimpleDateFormat( "EEEE" ).format( new Date() ) + ",", Label( view, R.id.labelWeekday ) );
		assertTrue( Label( view, R.id.labelDate ), Label( view, R.id.labelDate ).startsWith( now.getDayOfMonth() + " " ) );
		// With no minimalDaysInFirstWeek preference, the label is expected to count four days of
		// the new year in the first week.
		assertEquals( context.getString( R.string.weekNum ) + " " + WeekNum( now, 4 ), Label( view, R.id.labelWeekNum ) );
		assertEquals( "80%", Label( view, R.id.labelBattery ) );
		assertEquals( "150M", Label( view, R.id.labelFreeStorageInternal ) );
		assertEquals( "3.0G", Label( view, R.id.labelFreeStorageExternal ) );
		assertTrue( Label( view, R.id.labelMemoryUsed ), Label( view, R.id.labelMemoryUsed ).matches( "\\d+\\.\\d MB .*" ) );
	}

	/** The battery's own percent (57 of 100, where a double's 0.57 * 100 falls just short), "~" while it charges. */
	@Test
	public void batteryPercent() {
		Steps.Prefs( "showBattery", true );
		// A sticky broadcast stays readable after it is sent, so Draw finds level 57 of scale 100
		// on AC power and should show "~57%".
		Steps.App().sendStickyBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED ).putExtra( BatteryManager.EXTRA_LEVEL, 57 )
				.putExtra( BatteryManager.EXTRA_SCALE, 100 ).putExtra( BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC ) );
		assertEquals( "~57%", Label( Draw(), R.id.labelBattery ) );
	}

	/** 12/24-hour clock: the hour forms, the two-digit hour option and the AM/PM label. */
	@Test
	public void hourFormats() {
		Calendar t = Calendar.getInstance();
		t.set( Calendar.HOUR_OF_DAY, 0 );
		t.set( Calendar.MINUTE, 5 );
		// The 12-hour form is expected here: 00:05 gives "12:05" and, below, 13:05 gives "01:05".
		assertEquals( "12:05", TimeView.TimeToString( t ) );
		t.set( Calendar.HOUR_OF_DAY, 13 );
		assertEquals( "01:05", TimeView.TimeToString( t ) );
		assertEquals( DateTime.GetAMPM( Calendar.getInstance() ), Label( Draw(), R.id.labelAMPM ) );

		// Changing the system 12/24 setting alone changes the next TimeToString result; no Prefs
		// call sits between them.
		Settings.System.putString( Steps.App().getContentResolver(), Settings.System.TIME_12_24, "24" );
		assertEquals( "13:05", TimeView.TimeToString( t ) );
		t.set( Calendar.HOUR_OF_DAY, 7 );
		assertEquals( "07:05", TimeView.TimeToString( t ) );
		Steps.Prefs( "timeFormatTwoDigitHour", false );
		// With the two-digit-hour option off, 07:05 loses its leading zero.
		assertEquals( "7:05", TimeView.TimeToString( t ) );
		// In 24-hour mode the AM/PM label is hidden.
		assertNull( Label( Draw(), R.id.labelAMPM ) );
	}

	/** Next alarm: none, hidden when none, the alarm shift, the time left (or "more than a day"), the silent-mode warning. */
	@Test
	public void nextAlarm() {
		Context context = Steps.App();
		// TimeView.mLastNextAlarmTime is set to -1 here and after each setAlarmClock below, so
		// every check starts from the same held value.
		TimeView.mLastNextAlarmTime = -1;
		assertEquals( context.getString( R.string.noAlarm ), TimeView.GetAlarmText() );
		assertEquals( context.getString( R.string.noAlarm ), Label( Draw(), R.id.labelNextAlarm ) );
		Steps.Prefs( "hideAlarmWhenNotSet", true );
		assertNull( Label( Draw(), R.id.labelNextAlarm ) );

		Calendar alarm = Calendar.getInstance();
		alarm.add( Calendar.HOUR_OF_DAY, 3 );
		// Seconds are zeroed so that the alarm, and the one minute added to it below, fall on
		// whole minutes.
		alarm.set( Calendar.SECOND, 0 );
		( (AlarmManager) context.getSystemService( Context.ALARM_SERVICE ) ).setAlarmClock( new AlarmManager.AlarmClockInfo( alarm.getTimeInMillis(), null ),
				PendingIntent.getBroadcast( context, 0, new Intent( "alarm" ), PendingIntent.FLAG_IMMUTABLE ) );
		TimeView.mLastNextAlarmTime = -1;
		Steps.Prefs( "alarmShift", "60" );
		// With alarmShift "60" the label is expected one minute after the set alarm; an alarm at
		// 10:15 would show as 10:16.
		alarm.add( Calendar.MINUTE, 1 );
		assertEquals( DateTime.ToWeekDayShort( alarm ) + " " + DateTime.TimeToStringMin( alarm ), Label( Draw(), R.id.labelNextAlarm ) );
		// The alarm is about three hours away, so the text left must contain "3".
		assertTrue( TimeView.GetAlarmRestText( false ), TimeView.GetAlarmRestText( false ).contains( "3" ) );

		// Moving the alarm two more days ahead gives a wait of more than a day.
		alarm.add( Calendar.DAY_OF_MONTH, 2 );
		( (AlarmManager) context.getSystemService( Context.ALARM_SERVICE ) ).setAlarmClock( new AlarmManager.AlarmClockInfo( alarm.getTimeInMillis(), null ),
				PendingIntent.getBroadcast( context, 0, new Intent( "alarm" ), PendingIntent.FLAG_IMMUTABLE ) );
		TimeView.mLastNextAlarmTime = -1;
		assertEquals( context.getString( R.string.moreThanOneDay ), TimeView.GetAlarmRestText( false ) );

		( (AudioManager) context.getSystemService( Context.AUDIO_SERVICE ) ).setRingerMode( AudioManager.RINGER_MODE_SILENT );
		// In silent mode the alarm label shows the silent-mode warning instead of the alarm time.
		assertEquals( context.getString( R.string.silentModeOn ), Label( Draw(), R.id.labelNextAlarm ) );
	}

	/** Date block options: the week number follows minimalDaysInFirstWeek; short weekday; numeric date with the year. */
	@Test
	public void dateOptions() {
		Steps.Prefs( "showWeekNum", true, "showWeekday", true, "minimalDaysInFirstWeek", "1" );
		ZonedDateTime now = ZonedDateTime.now();
		assertEquals( Steps.App().getString( R.string.weekNum ) + " " + WeekNum( now, 1 ), Label( Draw(), R.id.labelWeekNum ) );
		Steps.Prefs( "minimalDaysInFirstWeek", "7" );
		assertEquals( Steps.App().getString( R.string.weekNum ) + " " + WeekNum( now, 7 ), Label( Draw(), R.id.labelWeekNum ) );
		// The "DD.MM" preference is expected to match SimpleDateFormat's "dd.MM" for today, with
		// the year also shown.
		Steps.Prefs( "showWeekdayShort", true, "timeWidgetDateFormat", "DD.MM", "timeWidgetShowYear", true );
		View view = Draw();
		assertEquals( new SimpleDateFormat( "EEE" ).format( new Date() ) + ",", Label( view, R.id.labelWeekday ) );
		assertTrue( Label( view, R.id.labelDate ), Label( view, R.id.labelDate ).startsWith( new SimpleDateFormat( "dd.MM" ).format( new Date() ) ) );
		assertTrue( Label( view, R.id.labelDate ), Label( view, R.id.labelDate ).contains( String.valueOf( now.getYear() ) ) );
	}

	/** A chosen font (from the app's assets or from the fonts folder) draws the clock and date as pictures in that font. */
	@Test
	@GraphicsMode( GraphicsMode.Mode.NATIVE )
	public void chosenFont() throws Exception {
		Context context = Steps.App();
		// With no font chosen the time is drawn as text.
		assertNotNull( Label( Draw(), R.id.labelTime ) );
		Steps.Prefs( "fontFamily", "fonts/DejaVuSansMono-Bold.ttf" );
		View view = Draw();
		// With a font chosen the text labels are hidden and the time and date become images.
		assertNull( Label( view, R.id.labelTime ) );
		assertNull( Label( view, R.id.labelDate ) );
		Bitmap asset = ( (BitmapDrawable) ( (ImageView) view.findViewById( R.id.imageTime ) ).getDrawable() ).getBitmap();
		assertTrue( Views.Shown( view.findViewById( R.id.imageTime ) ) && Views.Shown( view.findViewById( R.id.imageDate ) ) );

		try ( InputStream in = context.getAssets().open( "fonts/DejaVuSansMono-Bold.ttf" ) ) {
			// A copy of the bundled font placed in the fonts folder as Mine.ttf should draw at the
			// same width as the asset it came from.
			Files.copy( in, new File( Global.FontsDirName, "Mine.ttf" ).toPath() );
		}
		Steps.Prefs( "fontFamily", "fonts/Mine.ttf" );
		Bitmap file = ( (BitmapDrawable) ( (ImageView) Draw().findViewById( R.id.imageTime ) ).getDrawable() ).getBitmap();
		Steps.Prefs( "fontFamily", "fonts/Missing.ttf" );
		Bitmap fallback = ( (BitmapDrawable) ( (ImageView) Draw().findViewById( R.id.imageTime ) ).getDrawable() ).getBitmap();
		assertEquals( asset.getWidth(), file.getWidth() );
		// A font file that does not exist gives a picture of another width, so the drawing did not
		// use that font.
		assertNotEquals( asset.getWidth(), fallback.getWidth() );
	}

	/** The scrolling widget's clock keeps its own layout (the month calendar, the main time size) beside a 2×1 clock or the date widget. */
	@Test
	public void scrollClockKeepsItsLayout() throws Exception {
		Context context = Steps.App();
		// The main time size is taken from a plain Draw before any widget is placed, as the size
		// to compare against.
		float size = ( (TextView) Draw().findViewById( R.id.labelTime ) ).getTextSize();
		Steps.Place( WidgetTime21.class, WidgetDateEventList41.class, WidgetTimeEventListScroll.class );
		View scroll = Steps.Widget( WidgetTimeEventListScroll.class );
		// FillLists swaps the list for the rows the factory makes, so the clock row's views can be
		// found by id.
		Steps.FillLists( scroll, Global.ScrollRemoteViewsFactoryWithTime );
		assertTrue( Views.Shown( scroll.findViewById( R.id.monthCalendarRoot ) ) );
		assertNull( scroll.findViewById( R.id.eventListLayout ) );
		assertEquals( size, ( (TextView) scroll.findViewById( R.id.labelTime ) ).getTextSize(), 0.1 );
	}
}
