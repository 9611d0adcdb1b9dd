/*
 * Loads events from the Android calendar content provider into the shared Global.EventList() and
 * wraps each occurrence, or each day of a multi-day occurrence, as a GoogleCalendarEvent that the
 * list and widget views draw and act on. Update builds an SQL selection from preferences and then
 * takes one of two paths. One path expands recurrence rules itself with the rfc-2445 iterator and
 * drops dates that CalExceptionList knows as exceptions. The other reads the provider's Instances
 * table, where the provider has already expanded recurrences. Both paths feed AddEventForAllDays,
 * which splits spans crossing midnight, and then AddCalendarEvent, which filters the pieces and
 * adds them to the list. The static provider authority and optional column names are probed lazily
 * once by InitStaticFields, which the URI getters call before building any URI.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.ical.compat.javautil.DateIteratorFactory;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CalendarEvent implements Serializable {

    /**
     * Class tag passed to the Event base constructor, the interval lookups and the debug dumps, so
     * that events loaded here can be told apart from other event kinds.
     */
    public final static String cClassName = "CalendarEvent";
    /**
     * Name of the sync id column, read for SyncID and matched against the exception rows in
     * CalExceptionList.
     */
    private static final String fnSyncID = "_sync_id";
    /**
     * Largest event ID seen by the cursor constructor; GetNextMaxID pre-increments it, so each
     * call returns a value above every loaded ID.
     */
    private static long MaxID = 0;
    private static final String fnCalendarEventTimeZoneID = "eventTimezone";
    /**
     * Marker returned by GetDurationInSeconds when there is no usable duration; every duration
     * check in this class compares against it.
     */
    private static final int cEmptyDuration = -1;
    /**
     * Set as the first step of InitStaticFields, because the probes inside that method call
     * GetEventURI, which calls InitStaticFields again; the flag makes that inner call return at
     * once instead of recursing.
     */
    private static boolean IsStaticInited = false;
    /**
     * Provider authority found by GetBaseContentProvider; null after a SecurityException, which
     * makes GetEventURI and GetCalendarURI return null.
     */
    private static String BaseContentProvider = "";
    /**
     * Event color column name found by probing, or "" when neither candidate column could be
     * queried.
     */
    private static String ColorFieldName = "";
    /**
     * Calendar color column name, or "" when the probe query failed.
     */
    private static String CalendarColorFieldName  = "";
    /**
     * Column linking an exception row to its series, either "originalEvent" or the
     * ORIGINAL_SYNC_ID fallback, depending on which one the provider accepts.
     */
    private static String OriginalEventFieldName  = "";

    /**
     * With the "calendarEventDefaultColorIsFixed" preference on (its default), the color comes
     * from the per-calendar preferences. Otherwise the event's own color column is read; a read
     * failure is logged and the default ColorTB is kept. When neither color column exists, the
     * default ColorTB is returned unchanged.
     */
    private static ColorTB GetDefaultColor( Cursor cursor, Col col ) {
        ColorTB aResult = new ColorTB();
        if ( Global.GetPref( "calendarEventDefaultColorIsFixed", true ) )
        {
            return GetDefaultColorFromPrefs( cursor.getLong( col.CALENDARID_COL ) );
        }else if ( !ColorFieldName.equals( "" ) ) {
            try {
                aResult = ColorTB.Create( cursor.getInt( cursor.getColumnIndex( ColorFieldName ) ), 0 );
            }catch (Exception e) {
                DebugApp.AddErrorToLog( null, e);
            }
            // A zero text color, whether read from the row or left over after a failed read, falls
            // back to the calendar's color column when that column was found.
            if ( aResult.Text == 0 )
                if ( !CalendarColorFieldName.equals( "" ) )
                    aResult = ColorTB.Create( cursor.getInt( cursor.getColumnIndex( CalendarColorFieldName ) ), 0 );
        }
        return aResult;
    }

    /**
     * Timed values are stored in UTC and converted to local form with DateTime.UTCToLong. All-day
     * values are returned unconverted, because the provider stores them as UTC midnight of the
     * date and the day must not shift with the local zone.
     */
    private static long GetDate( Cursor cursor, int aTimeCol, int aAllDayCol ) {
        long aResult = cursor.getLong( aTimeCol );
        if ( !IntToBool( cursor.getInt( aAllDayCol ) ) )
            aResult = DateTime.UTCToLong( aResult );
        return aResult;
    }

    /**
     * A calendar whose id equals the "orthodoxyCalendar" preference takes the Orthodoxy color;
     * every other calendar takes its entry from the "calendarColor" preference string, or defColor
     * when it has none. With that preference unset it reads as -1, so only the second branch
     * applies.
     */
    static ColorTB GetDefaultColorFromPrefs( long calendarId ) {
        final ColorTB defColor = new ColorTB( "calendarEventDefaultColor",
                R.string.constDefaultCalendarEventColor,
                R.string.constDefaultCalendarEventColorBackground );
        return calendarId ==  Global.GetPrefStringAsInt("orthodoxyCalendar", -1) ?
                Orthodoxy.GetColor( null ) :
                CalendarColorPreference.GetColorFrom( Global.Prefs_2.getString("calendarColor", "" ), calendarId, defColor );
    }

    /**
     * Each optional column is probed by querying the events URI for that single column. Only
     * whether the cursor is null matters, so each cursor is closed at once and a null cursor
     * selects the fallback name.
     */
    private static void InitStaticFields() {
        if ( !IsStaticInited ) {
            IsStaticInited = true;
            // The authority has to be found first, because every probe below queries GetEventURI,
            // which is built from it.
            BaseContentProvider = GetBaseContentProvider();
            ColorFieldName = "color";
            Cursor cursor = EventList.GetCursor( GetEventURI(), new String[]{ColorFieldName}, null, null, null, false );
            EventList.CloseCursor(cursor);
            if ( cursor == null ) {
                // Second candidate for the per-event color column, tried only after "color"
                // failed.
                ColorFieldName = "eventColor";
                Cursor cursor2 = EventList.GetCursor(GetEventURI(), new String[]{ColorFieldName}, null, null, null, false );
                EventList.CloseCursor(cursor2);
                if ( cursor2 == null ) {
                    ColorFieldName = "";
                }
            }
            CalendarColorFieldName = "calendar_color";
            Cursor cursor3 = EventList.GetCursor(GetEventURI(), new String[]{CalendarColorFieldName}, null, null, null, false );
            EventList.CloseCursor(cursor3);
            if ( cursor3 == null ) {
                CalendarColorFieldName = "";
            }
            OriginalEventFieldName = "originalEvent";
            Cursor cursor4 = EventList.GetCursor(GetEventURI(), new String[]{OriginalEventFieldName}, null, null, null, false );
            EventList.CloseCursor(cursor4);
            if ( cursor4 == null ) {
                // When "originalEvent" cannot be queried, exception rows are matched through
                // ORIGINAL_SYNC_ID instead.
                OriginalEventFieldName = Events.ORIGINAL_SYNC_ID;
            }

        }
    }

    static boolean ShowEventType() {
        return Global.GetPref("eventListWidgetShowCalendarEvents", true );
    }

    /**
     * Requires DateTime and the global event period to be current. It sets the saved today value
     * itself and initialises the static probes before the delete-column check. Loaded events are
     * appended to Global.EventList() and nothing is removed here, so callers such as
     * QuickUpdateCalendar clear the old entries first.
     */
    public static void Update() {
        EventLog.StartTimer();

        final boolean showEventsWithoutAccount = Global.GetPref("showEventsWithoutAccount", true );
        DateTime.SetTodayLong();
        InitStaticFields();
        final boolean aDeleteFieldExists = IsDeleteFieldExists();
        // Keeps events that start inside the global period, and every row with a non-empty RRule
        // whatever its start, because a series begun long ago may still recur inside the period.
        // Locale.US keeps the formatted millisecond bounds in plain ASCII digits for SQLite.
        String sel = String.format(Locale.US, " ( ( ( %d <= dtStart ) AND ( dtStart <= %d ) ) OR ( RRule <> '' ) )",
                EventGlobalPeriod.GetStartLong(), EventGlobalPeriod.GetEndLong() );
        if ( !showEventsWithoutAccount )
            sel += " AND (ownerAccount <> '')";
        // The deleted=0 condition is added only when IsDeleteFieldExists found that column;
        // otherwise the whole query would fail on an unknown column.
        if ( aDeleteFieldExists )
            sel += " AND (deleted=0)";

        final String fltTitle = Global.GetPrefString("calendarEventExcludeFilter").trim();
        // The filter text is formatted straight into the SQL, so any text containing a quote is
        // ignored rather than used. instr(...) = 0 keeps only titles that do not contain the text;
        // for example, the filter "Lunch" drops "Team Lunch".
        if ( !fltTitle.isEmpty() && !fltTitle.contains("'"))
            sel += String.format( " AND (instr(title, '%s') = 0)", fltTitle );

        final boolean selectedAll = CalendarSelectPreference.GetIsAll( "allCalendars" );
        if ( !selectedAll )
            sel += String.format( " AND (calendar_id IN ( %s ))", CalendarSelectPreference.GetIDList( "selectedCalendars" ) );

        // The rfc-2445 path expands recurrences locally and applies exceptions itself; the other
        // path relies on the provider's Instances expansion.
        if ( Prefs.mUseGoogleRFC2445Lib )
            LoadEventsViaRFC2445Lib( sel );
        else
            LoadEventsViaInstances( sel );

        EventLog.Finish( "CalendarEvents.Update()" );
    }

    /**
     * Reads master event rows and expands each RRULE over the global period. Single events go
     * straight to AddEventForAllDays with their end converted, and every occurrence passes through
     * the filters below.
     */
    private static void LoadEventsViaRFC2445Lib( String _selection ) {
        final String columns[] = new String[]{
            Events._ID,
            fnSyncID,
            Events.TITLE,
            Events.DESCRIPTION,
            Events.EVENT_LOCATION,
            Events.DTSTART,
            Events.DTEND,
            Events.ALL_DAY,
            Events.RRULE,
            Events.DURATION,
            fnCalendarEventTimeZoneID,
            Events.OWNER_ACCOUNT,
            GetColorFieldName(),
            GetCalendarColorFieldName(),
            Events.CALENDAR_ID,
            Events.ORIGINAL_SYNC_ID,
            Events.ORIGINAL_ID,
            Events.ORIGINAL_ALL_DAY,
            Events.ORIGINAL_INSTANCE_TIME
        };

        // Built before the main query so every occurrence can be checked against the exception
        // rows. The inner class needs an enclosing instance, hence the throwaway CalendarEvent.
        final CalExceptionList exceptions = new CalendarEvent().new CalExceptionList();

        // Only series masters and single events are read here; rows carrying an original instance
        // time are exceptions, which are handled through the exceptions list.
        Cursor cursor = EventList.GetCursor(GetEventURI(),columns, _selection + " AND ((originalInstanceTime = '') OR (originalInstanceTime = '0') OR (originalInstanceTime IS NULL))", null, null, true);
        if  (cursor != null )
        {
            final Col col = new Col( cursor, fnSyncID );
            final long startLong = EventGlobalPeriod.GetStartLong();
            final long endLong = EventGlobalPeriod.GetEndLong();

            if  ( cursor.moveToFirst() )
                do
                {
                    // In a do-while loop, continue jumps to the while condition, so moveToNext
                    // still runs and a skipped row does not stall the loop.
                    if ( IsProviderItemFake( cursor ) )
                        continue;

                    final String RRULE = cursor.getString(col.RRULE_COL);
                    final boolean allDay = IntToBool( cursor.getInt( col.ALLDAY_COL ) );
                    final long dtStart = GetDate(cursor, col.DTSTART_COL, col.ALLDAY_COL);
                    final long id = cursor.getLong(col.ID_COL);

                    final String title = cursor.getString( col.TITLE_COL );
                    // Per-title interval setting. EventIntervalArray.Always makes occurrences that
                    // lie before today still count.
                    final float interval = Global.EventList().IntervalArray.GetEventInterval( cClassName, -1, "", title );

                    if ( RRULE != null && RRULE.length() > 0 )
                    {
                        // A series whose first start lies after the period end cannot produce an
                        // occurrence inside the period.
                        if ( !Prefs.mUseGoogleRFC2445Lib || (  dtStart > endLong ) )
                            continue;
                        long dtStartCurrent = dtStart;
                        try {
                            if ( allDay ) {
                                // An all-day start lying exactly on a multiple of MillsInDay is
                                // moved 4 hours into its day, the same offset AddCalendarEvent
                                // gives all-day times.
                                if (dtStartCurrent % DateTime.MillsInDay == 0)
                                    dtStartCurrent += DateTime.MillsInHour * 4;
                            }
                            final Date date = new Date();
                            // An open-ended DAILY rule without INTERVAL on a timed event is restarted at today,
                            // keeping its original time of day. For example, a series that began
                            // at 09:30 months ago starts iterating at today 09:30 (SavedTodayLong
                            // + dtStartCurrent % MillsInDay), which skips the past occurrences.
                            // Rules with COUNT are excluded because COUNT counts from the real
                            // start, and a later start would yield occurrences past the true last
                            // one. UNTIL rules and all-day events are also left at their real
                            // start.
                            if ( Prefs.mCalendarRecurrentOptimize ) {
                                if ( !( RRULE.contains( "COUNT" ) || RRULE.contains( "UNTIL" )) ) {
                                    if ( RRULE.contains( "DAILY" ) && !RRULE.contains( "INTERVAL" ) ) {
                                        // set date from today, saving time from initial date
                                        if ( !allDay && DateTime.SavedTodayLong > dtStartCurrent )
                                            date.setTime(DateTime.SavedTodayLong + dtStartCurrent % DateTime.MillsInDay);
                                        else
                                            date.setTime(dtStartCurrent);
                                    }
                                    else
                                        date.setTime(dtStartCurrent);
                                } else
                                    date.setTime(dtStartCurrent);
                            } else
                                date.setTime(dtStartCurrent);
                            // Counts emitted occurrences at or after today, to enforce
                            // mRecurrentEventsMaxCount.
                            int aNum = 0;
                            // The iterable is lazy and can be endless for a rule without COUNT or
                            // UNTIL. The loop ends through the breaks below, when an accepted
                            // occurrence lies past the period end or the count limit is reached.
                            for(final Date d : DateIteratorFactory.createDateIterable("RRULE:" + RRULE, date, null, true)) {
                                long curTime = d.getTime();
                                if ( !allDay ) {
                                    // Puts the occurrence back on the series' time of day. For
                                    // example, if the start is at 09:30 and the iterator returns
                                    // 10:30, delta is -3600000 ms and curTime becomes 09:30.
                                    final long delta = dtStartCurrent % DateTime.MillsInDay - curTime % DateTime.MillsInDay;
                                    curTime += delta;
                                }
                                // With the optimisation on, occurrences before today are ignored
                                // unless the interval is Always; with it off, every occurrence
                                // goes on.
                                if ( interval == EventIntervalArray.Always || ( !Prefs.mCalendarRecurrentOptimize || curTime >= DateTime.SavedTodayLong ) ) {
                                    // A limit of zero or less means no limit.
                                    if ( Prefs.mRecurrentEventsMaxCount <= 0 || aNum < Prefs.mRecurrentEventsMaxCount )
                                    {
                                        // An exception row for the same series sync id, all-day
                                        // flag and date hides this occurrence, because the
                                        // provider keeps cancelled or changed occurrences as
                                        // separate rows.
                                        if ( !exceptions.IsEventException( curTime, allDay, cursor.getString( col.SYNCID_COL ) ) )
                                        {
                                            // Occurrences before the period start are skipped
                                            // without stopping, and the first accepted one past
                                            // the end ends the iteration.
                                            if ( curTime >= startLong ) {
                                                if ( curTime <= endLong ) {
                                                    final String aDebugDBFullData = String.format(Locale.getDefault(), "Periodical. Num = %d, DTSTART = '%s', dtStartCurrent = '%s', RRULE='%s'", aNum, DateTime.ToString(dtStartCurrent), DateTime.ToString(curTime), RRULE);
                                                    // The master row's raw DTEND is passed unconverted.
                                                    // When the row carries a DURATION,
                                                    // AddEventForAllDays computes the end from that
                                                    // instead.
                                                    AddEventForAllDays( cursor, col, id, RRULE, curTime, cursor.getLong(col.DTEND_COL), interval, aDebugDBFullData);
                                                    // Past occurrences kept because of the Always
                                                    // interval do not use up the count limit.
                                                    if ( curTime >= DateTime.SavedTodayLong )
                                                        aNum++;
                                                } else
                                                    break;
                                            }
                                        }
                                    }
                                    else
                                        break;
                                }
                            }

                        }
                        catch (ParseException ex ) {
                            // A rule the library cannot parse is logged with its start and text;
                            // the row yields no events and the loop moves on to the next row.
                            final String DBFullData = String.format("DTSTART = '%s', RRULE='%s'", DateTime.ToString(dtStartCurrent), RRULE);
                            DebugApp.AddErrorToLog( DBFullData, ex );
                        }
                    }

                    else {

                        long endDate = GetDate(cursor, col.DTEND_COL, col.ALLDAY_COL);
                        if ( allDay ) {
                            // A provider all-day end is the midnight after the last day, so it is
                            // moved back one day. For example, a one-day event on the 5th ends at
                            // the 6th and becomes the 5th. The clamp keeps a zero-length row from
                            // ending before it starts.
                            endDate = DateTime.AddDays(endDate, -1);
                            if ( endDate < dtStart )
                                endDate = dtStart;
                        }

                        AddEventForAllDays( cursor, col, id, RRULE, dtStart, endDate, interval, null);
                    }
                }
                while  (cursor.moveToNext() );
                // Closed inside the null check, whether or not any row was read.
                EventList.CloseCursor(cursor);
        }
    }

    /**
     * Asks the provider for expanded occurrences between the period bounds, sorted by BEGIN. The
     * provider applies recurrence exceptions itself, so no exception list is needed on this path.
     */
    private static void LoadEventsViaInstances( String _selection ) {
        final Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes its range bounds as UTC milliseconds, so the local-form period
        // bounds are converted first.
        ContentUris.appendId(builder, DateTime.LongToUTC( EventGlobalPeriod.GetStartLong() ) );
        ContentUris.appendId(builder, DateTime.LongToUTC( EventGlobalPeriod.GetEndLong() ) );
        final String columns[] = new String[]{
                Instances._ID,
                fnSyncID,
                Instances.TITLE,
                Events.DESCRIPTION,
                Events.EVENT_LOCATION,
                Events.DTSTART,
                Events.DTEND,
                Events.ALL_DAY,
                Events.RRULE,
                Events.DURATION,
                fnCalendarEventTimeZoneID,
                Events.OWNER_ACCOUNT,
                GetColorFieldName(),
                GetCalendarColorFieldName(),
                Events.CALENDAR_ID,
                Instances.BEGIN,
                Instances.END,
                Instances.EVENT_ID,
                Instances.ORIGINAL_INSTANCE_TIME
        };
        Log.v( "HandyClock", String.format( "LoadEventsViaInstances where = %s, start = %s, end = %s", _selection, DateTime.ToString(EventGlobalPeriod.GetStartLong()), DateTime.ToString(EventGlobalPeriod.GetEndLong())) );
        final Cursor cursor = EventList.GetCursor( builder.build(), columns, _selection, null, Instances.BEGIN, true);
        if (cursor != null && cursor.moveToFirst() ) {
            final Col col = new Col( cursor, fnSyncID );
            do {
                // BEGIN and END are read like DTSTART and DTEND: timed values are converted from
                // UTC, all-day values are kept as they are.
                final long startDate = GetDate(cursor, col.BEGIN_COL, col.ALLDAY_COL);
                long endDate = GetDate(cursor, col.END_COL, col.ALLDAY_COL);
                // An all-day instance ends at the start of the day after it. As in
                // LoadEventsViaRFC2445Lib, the end is moved back onto the last day it covers.
                if ( IntToBool( cursor.getInt( col.ALLDAY_COL ) ) ) {
                    endDate = DateTime.AddDays(endDate, -1);
                    if ( endDate < startDate )
                        endDate = startDate;
                }

                final String title = cursor.getString( col.TITLE_COL );
                // Per-title interval setting, used below to keep past instances when it is Always.
                final float interval = Global.EventList().IntervalArray.GetEventInterval( cClassName, -1, "", title );

                final String aRRule = cursor.getString( col.RRULE_COL );
                // Instances of a series are kept only when IncludeInWidget accepts their start.
                // Rows carrying an original instance time, which are changed occurrences, are
                // dropped once they have ended before today, unless the interval is Always.
                if ( ( cursor.isNull(col.RRULE_COL) || EventGlobalPeriod.IncludeInWidget(startDate) ) &&
                        ( cursor.isNull( col.ORIGINAL_INSTANCE_TIME ) || endDate >= DateTime.SavedTodayLong || interval == EventIntervalArray.Always ) ) {
                // EVENT_ID rather than the instance _ID becomes the event ID, so editing, deleting
                // or opening the event addresses the whole event row.
                AddEventForAllDays( cursor, col, cursor.getLong( col.EVENTID_COL ), aRRule, startDate, endDate, interval, null );
                }
            } while (cursor.moveToNext() );
        }
        EventList.CloseCursor(cursor);

    }

    /**
     * Substitutes _ID when the calendar color column is missing, so the projection stays valid;
     * GetDefaultColor reads the column only when the name is non-empty.
     */
    private static String GetCalendarColorFieldName() {
        return CalendarColorFieldName.equals( "" ) ? Events._ID : CalendarColorFieldName;
    }

    private static String GetColorFieldName() {
        return ColorFieldName.equals( "" ) ? Events._ID : ColorFieldName;
    }

    /**
     * Sets the end from the DURATION column when it has one, then either adds the event once or
     * splits it into one piece per calendar day. A zero start means no usable date, so nothing is
     * added.
     */
    private static void AddEventForAllDays(Cursor cursor, Col col, final long id, final String aRRULE, long startDate, long endDate, final float interval, final String aDBFullData) {
        if ( startDate == 0 )
            return;
        final boolean allDay = IntToBool( cursor.getInt( col.ALLDAY_COL ) );
        final int duration = GetDurationInSeconds( cursor.getString( col.DURATION_COL ) );
        if ( duration != cEmptyDuration ) {
            // An all-day P1D event ends at 04:00 on its own start day, so AreDaysDiffer keeps it
            // as one piece.
            if ( duration == DateTime.MillsInDay / DateTime.MillsInSecond && allDay )
                endDate = DateTime.GetDate(startDate) + DateTime.MillsInHour * 4;
            else if ( allDay && (long) duration * DateTime.MillsInSecond.intValue() % DateTime.MillsInDay == 0 )
                endDate =  (allDay ? DateTime.GetDate(startDate) : startDate) + (duration - 1) * 1000L;
            else
                endDate =  (allDay ? DateTime.GetDate(startDate) : startDate) + duration * 1000L;
        }
        if ( AreDaysDiffer( startDate, endDate, allDay ) )
        {
            long curStart = startDate;
            long curEnd = endDate;
            // All-day spans run from the first midnight to 04:00 of the last day, so the loop
            // condition curStart < curEnd still reaches the last day.
            if (allDay) {
                curStart = DateTime.GetDate(startDate);
                curEnd = DateTime.GetDate(endDate) + DateTime.MillsInHour * 4;
            }
            // The number of calendar days touched, counting both ends. For example, Mon 22:00 to
            // Wed 01:00 gives 2 days of difference plus 1, which is 3 pieces numbered 1 to 3.
            final int count = (int) ((DateTime.GetDate(curEnd) - DateTime.GetDate(curStart)) / DateTime.MillsInDay) + 1;
            int num = 0;
            while ( curStart < curEnd ) {
                num++;

                // Each piece runs to the next midnight, clipped to the span end on the last day.
                long curStartDate = DateTime.GetDate( DateTime.AddDays( curStart, 1 ) );
                if ( curStartDate > curEnd )
                    curStartDate = curEnd;
                long curFinishDate = curStartDate;
                // An all-day piece ending on a midnight is pulled back 20 hours to 04:00 of its
                // own day. For example, a piece starting Mon 00:00 with the next midnight at Tue
                // 00:00 finishes Mon 04:00.
                if ( allDay && curStartDate == DateTime.GetDate( curStartDate ) )
                    curFinishDate = curStartDate - DateTime.MillsInHour * 20;
                // Every piece carries the whole span (the original start and curEnd) as its parent
                // period, plus its 1-based number, which the caption shows as "(n/count)".
                AddCalendarEvent( cursor, col, id, aRRULE, curStart, curFinishDate, interval, aDBFullData, startDate, curEnd, count, num );

                curStart = curStartDate;
            }
        }
        else
            AddCalendarEvent( cursor, col, id, aRRULE, startDate, endDate, interval, aDBFullData, 0, 0, 1, 1 );
    }

    /**
     * Compares the local calendar days of start and end; AddEventForAllDays splits only when this
     * returns true.
     */
    private static boolean AreDaysDiffer( long startDate, long endDate, boolean allDay ) {
        // The all-day end lies on the last day the event covers, so an event on one day is never
        // split.
        if ( allDay && endDate - startDate < DateTime.MillsInDay )
            return false;
        return DateTime.GetDate(endDate) != DateTime.GetDate(startDate);
    }

    /**
     * Adds one piece to the global list after its final filters. Pieces of a recurring event that
     * start before today are dropped unless the interval is Always, which leaves the today check
     * of the caller as the only one for single events.
     */
    private static void AddCalendarEvent( Cursor cursor, Col col, final long id, final String aRRULE, long startDate, long finishDate, final float interval, final String aDBFullData, long parentStart, long parentFinish, final int aDayCount, final int aDayNum ) {
        if ( interval != EventIntervalArray.Always && startDate < DateTime.SavedTodayLong && aRRULE != null && !aRRULE.isEmpty() )
            return;

        final boolean allDay = CalendarEvent.IntToBool( cursor.getInt( col.ALLDAY_COL ) );
        // A zero in either bound clears both, so DTParentStart and DTParentEnd are either both set
        // or both 0, which GetInfo and the context menu depend on.
        if ( parentStart == 0 || parentFinish == 0 ) {
            parentStart = 0;
            parentFinish = 0;
        }
        if ( allDay ) {
            // All-day times are pinned to 04:00 of their day and the parent bounds to midnight, so
            // every all-day piece has the same time of day.
            startDate = DateTime.GetDate( startDate ) + DateTime.MillsInHour * 4;
            finishDate = DateTime.GetDate( finishDate ) + DateTime.MillsInHour * 4;

            if ( parentStart != 0 && parentFinish != 0 ) {
                parentStart = DateTime.GetDate( parentStart );
                parentFinish = DateTime.GetDate( parentFinish );
            }
        }
        // Only pieces whose start the global period includes are created.
        if ( EventGlobalPeriod.Include( startDate ) ) {
            final Event aEvent = new CalendarEvent().new GoogleCalendarEvent(id, startDate, finishDate, cursor, col, parentStart, parentFinish, aDayCount, aDayNum);
            Global.EventList().AddEvent(aEvent);
            // Debug text is attached only on the rfc-2445 path, which passes it in.
            if ( aDBFullData != null )
                aEvent.AddDebugString(aDBFullData);
        }
    }

    /**
     * Only exactly 1 counts as true; any other value, such as 0 or 2, gives false.
     */
    private static Boolean IntToBool(int aValue) {
        Boolean aRes = false;
        if (  aValue == 1 )
            aRes = true;
        return aRes;
    }

    /**
     * Only a single-unit value yields a number, a 'T' before the digits being skipped. 'P3600S'
     * gives 3600, 'PT1H' 3600 and 'P1D' 86400. In 'P1DT2H' only the first unit found counts,
     * giving 86400. Null, or text
     * without 'P', gives cEmptyDuration. A 'P' with no unit letter gives 0.
     */
    static int GetDurationInSeconds(final String aDuration) {
        int aRes = cEmptyDuration;
        if ( ( aDuration != null ) && aDuration.contains( "P" )  ) {
            // Units are searched in the fixed order W, D, H, M, S, not by where they appear. For
            // example, 'PT1H30M' finds H first, takes "T1", and gives 3600; the 30 minutes are
            // ignored.
            int pos = aDuration.indexOf( "W" );
            if ( pos == -1 )
                pos = aDuration.indexOf( "D" );
            if ( pos == -1 )
                pos = aDuration.indexOf( "H" );
            if ( pos == -1 )
                pos = aDuration.indexOf( "M" );
            if ( pos == -1 )
                pos = aDuration.indexOf( "S" );
            if ( pos != -1 ) {
                // The digits are taken from index 1 onward, which assumes that 'P' comes first.
                // For example, '-P1D' gives "P1", which fails to parse, so the result stays
                // cEmptyDuration.
                final String digitStr = aDuration.substring( 1, pos ).replace( "T", "" );
                try {
                    int digit = Integer.parseInt(digitStr );
                    final String suffixStr = aDuration.substring( pos, pos + 1 );
                    if (suffixStr.equals("W"))
                        digit *= 60 * 60 * 24 * 7;
                    else if (suffixStr.equals("D"))
                        digit *= 60 * 60 * 24;
                    else if (suffixStr.equals("H"))
                        digit *= 60 * 60;
                    else if (suffixStr.equals("M"))
                        digit *= 60;
                    else if (suffixStr.equals("S"))
                        ;
                    else
                        digit = cEmptyDuration;

                    aRes = digit;
                } catch (NumberFormatException e) {
                    // aRes stays cEmptyDuration
                }
            } else
                aRes = 0;
        }
        return aRes;
    }

    /**
     * Days-in-advance setting for calendar events, with the default taken from a string resource.
     */
    public static int GetDaysBeforeStatic() {
        return Global.GetPrefIntDefID("eventListWidgetCalendarDaysBefore", R.string.constDefaultDaysInAdvance);
    }

    /**
     * Tries the "calendar" authority first, then "com.android.calendar". It returns the first one
     * that yields a client, "" when neither does, and null when the resolver throws
     * SecurityException. Any acquired client is released before returning.
     */
    private static String GetBaseContentProvider() {
        String aResult = "";
        try
        {
            ContentProviderClient contentProviderClient = Global.Context.getContentResolver().acquireContentProviderClient(Uri.parse("content://calendar/events"));
            if ( contentProviderClient != null ) {
                aResult = "calendar";
            } else {
                contentProviderClient = Global.Context.getContentResolver().acquireContentProviderClient(Uri.parse("content://com.android.calendar/events"));
                if (contentProviderClient != null)
                    aResult = "com.android.calendar";
            }
            if ( contentProviderClient != null )
                contentProviderClient.release();
            return aResult;

        } catch ( java.lang.SecurityException e ) {
            return null;
        }
    }

    /**
     * Returns null when the authority lookup failed with SecurityException; callers passing this
     * to EventList.GetCursor must allow for it.
     */
    public static Uri GetCalendarURI() {
        InitStaticFields();
        return BaseContentProvider == null ? null : Uri.parse(String.format("content://%s/calendars", BaseContentProvider));
    }

    public static Uri GetEventURI() {
        InitStaticFields();
        return  BaseContentProvider == null ? null : Uri.parse(String.format("content://%s/events", BaseContentProvider));
    }

    /**
     * Debug dump of every row of the calendars table.
     */
    static String  GetFullDBDataCalendar() {
        return EventList.GetCursorData( cClassName, GetCalendarURI(), null );
    }

    /**
     * Debug dump of every row of the events table.
     */
    static String  GetFullDBDataEvent() {
        return EventList.GetCursorData( cClassName, GetEventURI(), null );
    }

    /**
     * Provider descriptions for both the calendars and events URIs, joined for the debug output.
     */
    static String GetProviderInfo() {
        return EventList.GetProviderInfo( cClassName, GetCalendarURI() ) +
                EventList.GetProviderInfo( cClassName, GetEventURI() );
    }

    /**
     * The selection "1 = 2" matches no rows, so the query only checks whether the provider accepts
     * the column. A null cursor means the column is missing.
     */
    private static boolean IsDeleteFieldExists() {
        String aField = "deleted";

        String[] columns = new String[]{ aField };
        Cursor cursor = EventList.GetCursor( CalendarEvent.GetEventURI(), columns, "1 = 2", null, null, false );
        if ( cursor != null ) {
            EventList.CloseCursor( cursor );
        }
        return cursor != null;
    }

    /**
     * Rows whose title contains this marker text are skipped by the rfc-2445 loader. A failed
     * read, such as a missing title column, is treated as a real row.
     */
    private static boolean IsProviderItemFake( Cursor c ) {
        String title = "";
        try {
            title = c.getString( c.getColumnIndex( Events.TITLE ));
            if ( title != null && title.contains("Fake event to work around a calendar issue"))
                return true;
        } catch ( Exception e ) {

        }
        return false;
    }

    /**
     * Deletes every event in calendar id 1 and then inserts one all-day test event dated today.
     */
    public static void CreateTestEventList() {
        ContentValues values = new ContentValues();
        values.put("name", "testCalendar");
        values.put("displayName", "testCalendar");
        values.put("color", 0xff0000ff);
        values.put("access_level", 1);
        values.put("ownerAccount", "testOwnerAccount");

        Global.Context.getContentResolver().delete(GetEventURI(), "( " + Events.CALENDAR_ID + " = " + "1"   + " )", null);

        values.clear();
        values.put(Events.CALENDAR_ID, 1 );
        values.put(Events.TITLE, "mEvent Title");
        values.put(Events.DESCRIPTION, "mEvent Desc");
        values.put(Events.EVENT_LOCATION, "mEvent Location");
        values.put(Events.EVENT_LOCATION, "mEvent Location");
        // The start and end are the same instant: today's saved value converted to UTC.
        values.put(Events.DTSTART, DateTime.LongToUTC( DateTime.SavedTodayLong ) );
        values.put(Events.DTEND, DateTime.LongToUTC( DateTime.SavedTodayLong ) );
        values.put(Events.ALL_DAY, 1);
        Global.Context.getContentResolver().insert(GetEventURI(), values);

    }

    /**
     * Moves or copies a loaded event to the day of milliSeconds. The copy gets the new start and
     * end, and CalendarEventEditor.UpdateEvent writes it, with isCopy choosing between a new event
     * and an update of the original. An ID that is not in the list does nothing.
     */
    static void PasteEvent(long milliSeconds, long ID, boolean isCopy ) {
        try {
            final GoogleCalendarEvent event = (GoogleCalendarEvent) GetEventByID(ID);
            if (event != null) {
                final long newStart = GetStartDateForPaste(milliSeconds, event);
                final long newEnd = GetEndDateForPaste(event, newStart);
                final GoogleCalendarEvent newEvent = event.GetCopy();
                newEvent.DTStart = newStart;
                newEvent.EndDate = newEnd;
                CalendarEventEditor.UpdateEvent(newEvent, event, isCopy);
            }
        }catch( ClassCastException e ) {
            DebugApp.AddErrorToLog(null, e);
        }
    }

    /**
     * All-day events and events with a DURATION get end = start, since the copy keeps its
     * DurationString. Timed events with an explicit end keep their length in whole seconds; for
     * example, a length of 5445.5 s becomes 5445000 ms.
     */
    private static long GetEndDateForPaste(GoogleCalendarEvent event, long newStart) {
        return event.AllDay || event.DurationInSeconds != CalendarEvent.cEmptyDuration ?
                newStart :
                newStart + (int) ((event.EndDate - event.EventDate) / 1000) * 1000L;
    }

    /**
     * All-day events land at 04:00 of the target day. Timed events keep their time of day; for
     * example, a 14:15 event dropped on Friday starts Friday 14:15.
     */
    private static long GetStartDateForPaste(long milliSeconds, GoogleCalendarEvent event) {
        return event.AllDay ?
                DateTime.GetDate( milliSeconds ) + DateTime.MillsInHour * 4 :
                DateTime.GetDate(milliSeconds) + event.EventDate % DateTime.MillsInDay;
    }

    /**
     * Locks the shared list while it is scanned and returns the first listed GoogleCalendarEvent
     * with that ID, or null when there is none.
     */
    private static Event GetEventByID(long ID) {
        synchronized (Global.EventList().List) {
            for (Event event2 : Global.EventList().List)
                if (Global.EventList().IsInList(event2))
                    if (event2.ID.longValue() == ID && event2 instanceof GoogleCalendarEvent )
                        return event2;
            return null;
        }
    }

    /**
     * Pre-increment, so the first call after loading returns the largest loaded ID plus 1.
     */
    static long GetNextMaxID() {
        return ++MaxID;
    }

    /**
     * Returns "" when the query fails or no row has that _ID, and the column's value, which may be
     * null, otherwise.
     */
    static String GetSyncIDByID( final long id ) {
        String result = "";
        final Cursor cursor = EventList.GetCursor( GetEventURI(), new String[]{Events._SYNC_ID }, Events._ID + " = ?", new String[]{String.valueOf(id)}, null,  true );
        if ( cursor != null ) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            EventList.CloseCursor(cursor);
        }
        return result;
    }

    static void DeleteCurrentInstaceOfReccurentEvent( final GoogleCalendarEvent event ) {
        // inserting a cancelled exception hides this instance of the series
        final Uri uri = Uri.withAppendedPath(Events.CONTENT_EXCEPTION_URI, String.valueOf( event.ID ));
        final ContentValues values = new ContentValues();
        // Begin holds the occurrence's start in the provider's own form, which keys the cancelled
        // exception to exactly that occurrence of the series given by event.ID.
        values.put(Events.ORIGINAL_INSTANCE_TIME, event.Begin );
        values.put(Events.ALL_DAY, event.AllDay);
        values.put(Events.TITLE, event.Title);
        values.put(Events.STATUS, Events.STATUS_CANCELED);
        Global.Context.getContentResolver().insert(uri, values);
    }

    /**
     * Returns "displayName" when the provider accepts that column, and "calendar_displayName"
     * otherwise.
     */
    static String GetCalendarCaptionFieldName() {
        String aResult = "displayName";
        String aCalendarProviderColumn = "displayName";
        Cursor cursor = EventList.GetCursor( GetCalendarURI(), new String[]{ aCalendarProviderColumn }, null, null, null, false );
        if ( cursor != null ) {
            EventList.CloseCursor(cursor);
        } else {
            aResult = "calendar_displayName";
        }
        return aResult;
    }

    /**
     * All columns of every calendar; the caller must close the cursor.
     */
    static Cursor GetCalendarListCursor( ) {
        return EventList.GetCursor( GetCalendarURI(), null, null, null, null, false );
    }

    /**
     * A geo URI with the address encoded as its query opens a map search. NEW_TASK is required
     * because callers start it from the application context rather than an activity.
     */
    static Intent CreateOpenMapIntent( String aAddress ) {
        final Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode( aAddress ) ) );
        aIntent.putExtra("text", aAddress);
        aIntent.putExtra("x", 0);
        aIntent.putExtra("y", 0);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        return aIntent;
    }

    static int GetDaysAfter() {
        return Global.GetPrefStringAsInt("eventListWidgetCalendarDaysAfter", 0);     // 0 = today
    }

    /**
     * Reloads the calendar events off the UI thread. onPostExecute then runs on the UI thread and
     * refreshes the adapter, the list, the scrolling widget factory and the drawing.
     */
    static void QuickUpdateCalendar() {
        final class UpdateInnerTask extends AsyncTask<Void, Void, Void>
        {
            @Override
            protected Void doInBackground(Void... params) {
                EventLog.StartTimer();
                // Refreshes the saved now value so the date filters in Update use the current
                // time.
                DateTime.SaveNow();
                // Update only adds events, so the old calendar entries are removed first to keep
                // them from being listed twice.
                Global.EventList().RemoveAllEventWithClass(GoogleCalendarEvent.class);
                Update();
                EventLog.Finish( "Calendar.QuickUpdate, " + Global.EventList().GetInfo() );
                return null;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Void result) {
                Global.WSStatusMessage.Set("");
                Global.EventList().AllEventListAdapterObj.Update();
                Global.EventListView.SetNeedsUpdate();
                Global.ScrollRemoteFactorySetNeedUpdate();
                Global.EventList().NotifyToDraw( "QuickUpdateCalendar.onPostExecute", false, false );
                // Clears the content observer's updating flag once the reload is done; in test
                // mode the observer is not touched.
                if ( !MainActivity.IsTest() && MainService.CalendarContentObserver != null )
                    MainService.CalendarContentObserver.SetUpdatingToFalse();
            }

        }
        new UpdateInnerTask().execute();
    }

    /**
     * Inverse of IntToBool: true maps to 1 and false to 0.
     */
    static int BoolToInt( boolean value ) {
        return value ? 1 : 0;
    }

    /**
     * Applies only when dateEvent is non-zero. A duration then overrides the end, for example
     * start 10:00 with 5400 s gives 11:30, and a hidden end collapses it to the start. With
     * dateEvent 0, endDate is returned unchanged.
     */
    static long GetEndDate(long endDate, long dateEvent, int duration, long startDate, boolean isShowEndDate) {

            if (!(dateEvent == 0)) {
                if (!(duration == CalendarEvent.cEmptyDuration))
                    endDate = startDate + duration * 1000L;
                if ( !isShowEndDate )
                    endDate = startDate;
            }
        return endDate;
    }

    /**
     * Exception rows of every series in the events table, loaded once per rfc-2445 load and
     * searched for each occurrence.
     */
    class CalExceptionList {
        private final ArrayList<CalException> List = new ArrayList<>();

        CalExceptionList() {
            List.clear();
            // SQL "!= ''" also excludes NULL values, so every loaded row has a non-null link to
            // its series.
            Cursor cursor = EventList.GetCursor(CalendarEvent.GetEventURI(), new String[]{OriginalEventFieldName, Events.ORIGINAL_INSTANCE_TIME, Events.ORIGINAL_ALL_DAY, Events.EVENT_TIMEZONE}, OriginalEventFieldName + " != ''", null, null, true);
            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    do {
                        List.add( new CalException( cursor ) );
                    } while ( cursor.moveToNext() );
                }
                EventList.CloseCursor(cursor);
            }
        }

        /**
         * Linear scan; true on the first exception matching the series, the all-day flag and the
         * date.
         */
        private boolean IsEventException( final long aDate, final boolean aAllDay, final String aSyncEventId ) {
            for( CalException e: List )
                if ( e.IsEqualTo( aDate, aAllDay, aSyncEventId ) )
                    return true;
            return false;
        }

        private class CalException  {

            String OriginalEvent;
            long OriginalInstanceTime;
            boolean OriginalAllDay;

            CalException( final Cursor c ) {
                OriginalEvent = c.getString( c.getColumnIndex( OriginalEventFieldName ) );
                // The exception's own original all-day flag decides whether its instance time is
                // converted from UTC, matching how occurrence times are read.
                OriginalInstanceTime = GetDate( c, c.getColumnIndex( Events.ORIGINAL_INSTANCE_TIME ), c.getColumnIndex( Events.ORIGINAL_ALL_DAY ) );
                OriginalAllDay = c.getInt( c.getColumnIndex( Events.ORIGINAL_ALL_DAY ) ) == 1;
            }

            boolean IsEqualTo(long aDate, boolean aAllDay, String aSyncEventId) {
                // Only the day is compared, not the time, so an exception hides any occurrence of
                // that series on the same date with the same all-day flag.
                if ( ( OriginalEvent.equals( aSyncEventId ) ) && ( OriginalAllDay == aAllDay ) ) {
                        return DateTime.DatesAreEqual( DateTime.GetDate( OriginalInstanceTime ), DateTime.GetDate( aDate ) );
                }
                return false;
            }
        }
    }

    /**
     * One displayed piece of a calendar occurrence, together with its caption, visibility rules
     * and context-menu actions. ID is the provider's event id on both load paths, which the edit,
     * delete and paste actions rely on.
     */
    public class GoogleCalendarEvent extends Event {
        public String Title;
        public String Description;
        public String Location;
        /**
         * Empty, never null, when the row has no time zone.
         */
        String TimeZoneID;
        /**
         * An empty owner disables the Edit button unless the "editEventsWithoutAccount" preference
         * allows it.
         */
        private String OwnerAccount;
        long CalendarID;
        /**
         * A non-empty value marks the event as recurring, which switches the context menu to
         * instance and series actions.
         */
        String RRuleText;
        /**
         * Local-form start of this piece, or of the occurrence when it is not split.
         */
        long DTStart;
        String DurationString;
        /**
         * Seconds from DurationString, or cEmptyDuration.
         */
        int DurationInSeconds;
        private long OriginalInstanceTime = 0;

        /**
         * The occurrence start in provider form, used as the original instance time when a single
         * instance is cancelled.
         */
        private final String Begin;
        /**
         * Start of the whole split span, or 0 when the event was not split.
         */
        long DTParentStart;
        long DTParentEnd;
        /**
         * The number of pieces and this piece's 1-based number; both are 1 for an unsplit event.
         */
        int DaysCount;
        int DayNum;

        @Override
        public String GetCaptionForID() {
            return DTParentStart == 0 && !IsReccurent() ? Title : Title;
        }

        public void SetRemoteViewText(final String caption, RemoteViews aRemoteViews, int aDateViewID, float aDateTextSizeMod, boolean needsTextUpdate) {
            super.SetRemoteViewText(caption, aRemoteViews, aDateViewID, aDateTextSizeMod, needsTextUpdate);
        }

        /**
         * Builds an event without a cursor, for copies. The color comes from the calendar
         * preferences, and sync id, time zone, parent span and Begin are left empty.
         */
        public GoogleCalendarEvent( final long id, final long calendarId, final long dateStart, final long finishDate, final boolean AllDay, final String Caption, final String aDescription, final String aLocation, final String aRRuleText, final String aDurationString) {
            super( null, cClassName, id, AllDay, String.valueOf( dateStart ), GetDefaultColorFromPrefs( calendarId ), true, CalendarEventSortOrder, CalendarFiterCode );
            SyncID = null;
            Title = Caption;
            if ( Title == null )
                Title = "";
            Description = aDescription;
            Location = aLocation;
            this.AllDay = AllDay;
            TimeZoneID = "";
            // A non-empty placeholder, so the owner-account check on the Edit button passes for
            // copies.
            OwnerAccount = "fake";
            CalendarID = calendarId;
            RRuleText = aRRuleText;
            DTStart = dateStart;
            DurationString = aDurationString;
            DurationInSeconds = GetDurationInSeconds( aDurationString );

            DTParentStart = 0;
            DTParentEnd = 0;
            DayNum = 1;
            DaysCount = 1;
            Begin = "";

            // A duration in DurationString takes precedence over finishDate.
            EndDate = GetEndDate( finishDate, EventDate, DurationInSeconds, dateStart, IsShowEndDate() );
        }

        // если родительского периода нет, то parentStart = parentFinish = 0
        GoogleCalendarEvent(long id, long startDate, long finishDate, Cursor cursor, Col col, long parentStart, long parentFinish, int aDayCount, int aDayNum) {
            // The base receives the raw DTSTART string and the color chosen by GetDefaultColor.
            super(cursor, cClassName, id, CalendarEvent.IntToBool(cursor.getInt(col.ALLDAY_COL)), cursor.getString(col.DTSTART_COL), GetDefaultColor( cursor, col ), true, CalendarEventSortOrder, CalendarFiterCode );
            SyncID = cursor.getString(col.SYNCID_COL);
            Title = cursor.getString(col.TITLE_COL);
            if ( Title == null )
                Title = "";
            Description = cursor.getString(col.DESCRIPTION_COL);
            Location = cursor.getString(col.EVENTLOCATION_COL);
            // Looked up by name because the column set here is the same on both load paths.
            TimeZoneID = cursor.getString(cursor.getColumnIndex(fnCalendarEventTimeZoneID));
            OwnerAccount = cursor.getString(col.OWNERACCOUNT_COL);
            CalendarID = cursor.getLong(col.CALENDARID_COL);
            if ( TimeZoneID == null )
                TimeZoneID = "";

            DTStart = startDate;
            RRuleText = cursor.getString(col.RRULE_COL);
            DurationString = cursor.getString( col.DURATION_COL );
            DurationInSeconds = GetDurationInSeconds( DurationString );

            // Must run after DurationInSeconds is set, since GetEndDate uses it.
            EndDate = GetEndDate( finishDate, EventDate, DurationInSeconds, startDate, IsShowEndDate() );

            DTParentStart = parentStart;
            DTParentEnd = parentFinish;
            DaysCount = aDayCount;
            DayNum = aDayNum;
            // Read by index from Col on both paths; each path puts an original-instance-time
            // column in its projection.
            OriginalInstanceTime = cursor.getLong(col.ORIGINAL_INSTANCE_TIME);
            // Rows of the rfc-2445 expansion have no begin column: the occurrence's start stands
            // in, in the provider's form (UTC; UTC midnight for all-day).
            Begin = col.BEGIN_COL != -1 ? cursor.getString(col.BEGIN_COL) : String.valueOf( AllDay ? DateTime.GetDate( startDate ) : DateTime.LongToUTC( startDate ) );

            // Keeps MaxID above every loaded ID for GetNextMaxID.
            if ( ID > MaxID )
                MaxID = ID;
        }


        /**
         * Builds the text shown for the event. Example without interval text: a 09:30–10:30 second
         * piece of three reads "09:30 - 10:30 Title (2/3)". A piece that started before today is
         * prefixed with the time since its start; all-day events get no times.
         */
        @Override
        protected String GetEventCaptionVirtual(boolean isEventsList, boolean isShortCaption, boolean showInterval) {
            final StringBuilder sb = new StringBuilder();

            final int i = this.GetDaysTo();
            if ( i < 0 ) {
                sb.append(String.format("(-%s) ",
                        DateTime.IntervalFromNowToString(EventDate, true, true)));

            } else if ( !AllDay ) {
                float interval = 0.0f;
                if ( isEventsList )
                    interval = Global.EventList().IntervalArray.GetEventInterval( this );
                // The start time is left out only while the event is running in the events list,
                // with its end shown, and with the hide-start preference on.
                if  ( !DateTime.NowBetween( EventDate, EndDate ) ||
                        !isEventsList || !IsShowEndDate() ||
                        ( !Global.GetPref("hideCalendarEventStartTimeDuringEvent", true ) ) )
                    sb.append(DateTime.TimeToStringMin(EventDate));
                // A countdown to the start is added for a future event today, when showInterval is
                // set or when its interval setting lies between 0 and 1.
                if ( GetDaysTo() == 0 && DateTime.SavedNowLong < EventDate )
                    if (showInterval || ( isEventsList && interval > 0.0f && interval < 1.f )) {
                        sb.append(String.format(" (%s)", DateTime.IntervalFromNowToString(EventDate, true, false)));
                    }
                sb.append(" ");
                // In the list, the end time needs the "showCalendarEventEndTime" preference or an
                // event that has already started; other views always show it.
                if ( IsShowEndDate() )
                    if ( Global.GetPref( "showCalendarEventEndTime", false ) || !isEventsList || DateTime.SavedNowLong > EventDate )
                        sb.append("- ").append(DateTime.TimeToStringMin(EndDate)).append(" ");
                // While the event is running in the list, the time left until its end is appended.
                if ( isEventsList && !AllDay && GetDaysTo() == 0 && DateTime.NowBetween( EventDate, EndDate ) )
                    sb.append( String.format( "(%s) ", DateTime.IntervalFromNowToString( EndDate, true, false ) ) );
            }
            if ( Title != null && Title.length() > 0 )
                sb.append(Title);
            else
                sb.append( Global.Context.getString( R.string.noName ) );
            if ( DaysCount > 1 )
                sb.append(String.format(" (%d/%d)", DayNum, DaysCount));
            return sb.toString();
        }

        /**
         * A zero-length event never shows an end. With "smartCalendarEndDateHide" on, all-day
         * events and events lasting exactly one hour also hide it; for example, 10:00–11:00 hides
         * the end and 10:00–11:30 shows it.
         */
        boolean IsShowEndDate() {
            long aInterval = EndDate - DTStart;
            boolean aResult = aInterval != 0;
            if ( aResult && Global.GetPref("smartCalendarEndDateHide", true ) ) {
                aResult = !AllDay && aInterval != DateTime.MillsInHour;
            }
            return aResult;
        }

        public String toString()
        {
            return String.format( "CalendarEvent( ID = %d, Title='%s', EventDate = %s, DaysTo = %d, Description='%s', Location='%s', AllDay=%b )", ID, Title, DateTime.ToString( EventDate ), this.GetDaysTo(), Description, Location, AllDay );
        }

        public String GetDebug() {
            String aResult = super.GetDebug();
            aResult += String.format("DTStart=%s \n", DateTime.ToString(DTStart));
            aResult += String.format("DateTime.LongToUTC(DTStart)=%s \n", DateTime.ToString(DateTime.LongToUTC(DTStart)));
            aResult += String.format("eventTimeZone=%s \n", TimeZoneID );
            aResult += String.format("EndDate=%s \n", DateTime.ToString(EndDate));
            aResult += String.format("AllDay=%s \n", String.valueOf(AllDay));
            aResult += String.format("DurationString=%s \n", DurationString );
            aResult += String.format("Duration=%d \n", DurationInSeconds );
            aResult += String.format("DTParentStart=%s \n", DateTime.ToString( DTParentStart ));
            aResult += String.format("DTParentEnd=%s \n", DateTime.ToString( DTParentEnd ));
            aResult += String.format("DayNum=%d \n", DayNum );
            aResult += String.format("DaysCount=%d \n", DaysCount );
            aResult += String.format("GetDaysBefore()=%d \n", GetDaysBefore() );
            aResult += String.format("GetDaysAfter()=%d \n", GetDaysAfter() );
            aResult += "\n";
            aResult += FullDBData;
            Log.d( "HandyClock", "---------------\n" + aResult + "---------------\n" );
            return aResult;
        }

        /**
         * All-day events are keyed to midnight of their day.
         */
        public void SetEventDate() {
            EventDate = DTStart;
            if ( AllDay ) {
                EventDate = DateTime.GetDate( EventDate );
            }
        }

        /**
         * Sets when the event stops being shown. Timed events of today, when the hide-occurred
         * preferences apply, vanish at their end, or at their start when no end is shown.
         * Otherwise the event stays until midnight after the configured days after; for example, 0
         * days after gives the next midnight.
         */
        public void SetVisibleEndDate() {
            if (EventDate != 0) {
                if ( Orthodoxy.IsOrthodoxy( this ) && DateTime.SavedTodayLong == DateTime.GetDate( EventDate ) )
                    VisibleEndDate = Orthodoxy.GetEventVisibleStartDateDayBefore( this ) + DateTime.MillsInDay;
                else {
                    final long now = DateTime.SavedNowLong;
                    VisibleEndDate =
                        (Prefs.mHideTodayOccuredEvents || (IsReccurent() && Prefs.mHideTodayOccuredEventsRecurrent))  &&
                                !AllDay &&
                                GetDaysTo() == 0 ?
                                IsShowEndDate() ? GetEndDate( EndDate, EventDate, GetDurationInSeconds( DurationString ), DTStart, IsShowEndDate() ) : EventDate :
                        Prefs.mHideTodayOccuredEvents &&
                                !AllDay &&
                                GetDaysAfter() == 0 ?
                                DateTime.GetDate( EventDate ) :
                        DateTime.GetDate( EventDate ) + (GetDaysAfter() + 1) * DateTime.MillsInDay;
                }
            }
        }

        /**
         * Orthodoxy events may begin showing a day early, as Orthodoxy decides.
         */
        public void SetVisibleStartDate() {
            super.SetVisibleStartDate();
            if ( Orthodoxy.IsOrthodoxy( this ) &&
                 Orthodoxy.NeedSetVisibleStartDateDayBefore( this ) )
                VisibleStartDate = Orthodoxy.GetEventVisibleStartDateDayBefore( this );
        }

        /**
         * Earlier pieces of a split span that still runs today are hidden, so only today's piece
         * shows. Timed events of today, with the hide preference on, stay visible only until their
         * end.
         */
        public boolean IsVisibleInWidget() {
            final boolean visible = super.IsVisibleInWidget();
            if ( visible &&
                 DateTime.GetDate( DTStart ) < DateTime.SavedTodayLong &&
                 DateTime.GetDate( DTParentEnd ) >= DateTime.SavedTodayLong )
                return false;
            if ( visible && EventListView.IsHiddenExpanded( EventDate ) )
                return true;
            else if ( visible && !AllDay && GetDaysTo() == 0 && Prefs.mHideTodayOccuredEvents )
                return EndDate > DateTime.SavedNowLong;
            else
                return visible;
        }

        /**
         * Orthodoxy events use their own days-before setting.
         */
        @Override
        public int GetDaysBefore() {
            return Orthodoxy.IsOrthodoxy( this ) ?
                    Orthodoxy.GetDaysBeforeStatic() :
                    CalendarEvent.GetDaysBeforeStatic();
        }

        /**
         * Adds a single-line small-text view with GetInfo under the caption, except for Orthodoxy
         * events or when there is nothing to show.
         */
        public void SetupCreatedEventView(LinearLayout linearLayout, ColorTB textColor ) {
            super.SetupCreatedEventView( linearLayout, textColor );
            final String sub_caption = GetInfo( false );
            if ( sub_caption.length() > 0 ) {
                if ( !Orthodoxy.IsOrthodoxy( this ) ) {
                    final TextView textView = new TextView(Global.Context);
                    linearLayout.addView( textView );
                    textView.setText( sub_caption );
                    textView.setTextColor(textColor.Text);
                    textView.setBackgroundColor(Color.TRANSPARENT);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.GetSmallFontSize(null));
                    textView.setSingleLine();
                    SetupTextView(textView);
                }
            }
        }

        /**
         * Joins the parent span (with times for timed events), an optional length, the location
         * and, on a new line, the description. For example, a two-day all-day piece gives its
         * first and last date separated by " - ".
         */
        String GetInfo(boolean withDuration) {
            String descr = "";
            if ( DTParentStart != 0 && DTParentEnd != 0 ) {
                descr += DateTime.ToDate(DTParentStart, "D MMMMMM", false);
                if ( !AllDay )
                    descr += " " + DateTime.TimeToStringMin(DTParentStart);
                descr += " - " + DateTime.ToDate(DTParentEnd, "D MMMMMM", false);
                if ( !AllDay )
                    descr += " " + DateTime.TimeToStringMin(DTParentEnd);
            }
            if ( !AllDay && withDuration ) {
                long long_interval = EndDate - DTStart;
                if ( IsShowEndDate() )
                    descr += String.format(" %s ", DateTime.MilliSecIntervalToString( long_interval, false, true, false) );
            }
            if (this.Location != null && this.Location.length() > 0) {
                descr += this.Location;
            }
            if (this.Description != null && this.Description.length() > 0) {
                if (descr.length() > 0)
                    descr += "\n";
                descr += this.Description;
            }
            return descr;
        }

        /**
         * Combines the description and location, each behind its own preference, and strips
         * tag-like text with a non-greedy pattern; for example, "<b>Room</b> 5" becomes "Room 5".
         * Orthodoxy events show nothing.
         */
        @Override
        String GetWidgetInfo() {
            if  ( Orthodoxy.IsOrthodoxy( this ) )
                return "";
            String result = "";
            if  ( Global.GetPref( "showInWidgetCalendarEventDescr", false ) &&
                 Description != null && Description.length() > 0 ) {
                result += Description;
            }
            if  ( Global.GetPref( "showInWidgetCalendarEventLocation", false ) &&
                 Location != null && Location.length() > 0 ) {
                result += ( result.length() > 0 ? ", " : "" ) + Location;
            }
            result = result.replaceAll("<.*?>", "" );
            return result;
        }

        boolean IsReccurent() {
            return RRuleText != null && RRuleText.length() > 0;
        }


        @Override
        public void ApplyHiddenDayRemoteViews( final RemoteViews remoteViews ) {
            super.ApplyHiddenDayRemoteViews( remoteViews );
            // устанавливаем изображение события, если оно есть
            if ( ( Global.EventList().MonthCalendarArray.GetEventOn( this ) ) &&
                 ( EventImage.FileMap.contains( WidgetID ) ) ) {
                remoteViews.setViewVisibility( R.id.innerImage, View.VISIBLE );
                final Uri uri = EventImage.getEventImageUri(this, false);
                Widget.SetBackGroundColor( remoteViews, R.id.innerText,Color.GRAY );
                Widget.SetBackGroundColor( remoteViews, R.id.hidden_day_root, Color.GRAY );
                SetupHiddenEventBorderColor( remoteViews, mColorTB.Text );
                try {
                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap( Global.Context.getContentResolver(), uri);
                    remoteViews.setImageViewBitmap(R.id.innerImage, bitmap);
                } catch ( IOException e ) {

                    e.printStackTrace();
                }

            }
        }


        @Override
        public void AddViewToContextMenu( final LinearLayout root, final ContextMenu contextMenuActivity ) {
            final boolean fromWidget = contextMenuActivity.getIntent().getBooleanExtra( "FromWidget", true );

            if ( Description != null && Description.length() > 0 )
                Event.AddSmallText( root, null, Gravity.CENTER, null, Description );

            {
                final LinearLayout linearLayout = new LinearLayout( Global.Context );
                linearLayout.setOrientation( LinearLayout.HORIZONTAL );
                linearLayout.setGravity( Gravity.CENTER );
                root.addView( linearLayout );
                if ( Location != null && Location.length() > 0 ) {
                    AppSelectPreference.AddImageView( linearLayout, android.R.drawable.ic_menu_mylocation, 0 ).setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final Intent aIntent = CalendarEvent.CreateOpenMapIntent( Location );
                            Global.Context.startActivity( aIntent );
                            contextMenuActivity.finish();
                        }
                    });
                    AddSmallText( linearLayout, null, Gravity.CENTER , null, Location );
                }
            }

            if ( Global.GetPref( "contextMenuShowEventEdit", true ) ) {
                final LinearLayout layout = new LinearLayout( contextMenuActivity );
                root.addView( layout );
                layout.setGravity(Gravity.CENTER);
                layout.setOrientation( LinearLayout.HORIZONTAL );

                // Edit
                AddEditButton( contextMenuActivity, layout );

                if ( IsReccurent() )
                    AddDeleteCurrentButton( contextMenuActivity, layout );

                // Delete
                if ( !IsReccurent() )
                    AddDeleteButton( contextMenuActivity, layout, R.string.delete, R.string.confirmDeleteCalendarEvent );

                if ( !IsReccurent() ) {
                    if ( DTParentStart == 0 && DTParentEnd == 0) {
                        CalendarEventMove.AddViewToContextMenu(this, contextMenuActivity, fromWidget, layout, root);
                    }
                }
            }
        }

        @Override
        void AddViewToContextMenuAdditional( final ContextMenu aActivity, final LinearLayout aLayout ) {
            super.AddViewToContextMenuAdditional( aActivity, aLayout );
            if ( IsReccurent() ) {
                AddCopyReccurentInstanceButton( aActivity, aLayout );
                AddDeleteButton( aActivity, aLayout, R.string.deleteAllSeria, R.string.confirmDeleteCalendarEventSeria );
            }

        }

        /**
         * The copy goes to the "defaultCalendar" preference, or calendar 1, with its rule and
         * duration cleared so that it is saved as a standalone event. The menu then closes and
         * returns home.
         */
        void AddCopyReccurentInstanceButton( final ContextMenu aActivity, final LinearLayout aLayout ) {
            Button button = MainActivity.CreateButton();
            aLayout.addView( button, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            button.setText( aActivity.getString( R.string.copy ) );
            button.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    GoogleCalendarEvent clone = GetCopy();
                    clone.CalendarID = Global.GetPrefStringAsInt( "defaultCalendar", 1 );
                    clone.RRuleText = "";
                    clone.DurationString = "";
                    CalendarEventEditor.UpdateEvent( clone, GoogleCalendarEvent.this, true );
                    Intent intent = new Intent();
                    aActivity.setResult( Activity.RESULT_OK, intent );
                    aActivity.finish();
                    ContextMenu.GoHome( aActivity );
                }
            } );
        }

        /**
         * After confirmation, the menu closes first and then a cancelled exception is inserted for
         * this occurrence, leaving the rest of the series in place.
         */
        void AddDeleteCurrentButton( final ContextMenu aActivity, final LinearLayout aLayout ) {
            Button aButton = MainActivity.CreateButton();
            aLayout.addView( aButton );
            aButton.setText( R.string.deleteInstance );
            aButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = Theme.CreateDialog(aActivity);
                    builder.setTitle( Global.Context.getString( R.string.confirmDeleteCalendarEvent ) + "?" );
                    builder.setMessage( Title );
                    builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    aActivity.setResult(Activity.RESULT_OK);
                                    aActivity.finish();
                                    dialog.dismiss();
                                    DeleteCurrentInstaceOfReccurentEvent( GoogleCalendarEvent.this );
                                }
                            }
                    );
                    builder.setNegativeButton( R.string.cancel, null);
                    builder.create().show();
                }
            });
        }



        /**
         * The quick-edit preference chooses between the app's own dialog and viewing the event
         * through the system calendar, with request codes 0 and 2.
         */
        void AddEditButton(final ContextMenu aActivity, final LinearLayout aLayout) {
            final boolean editWithoutAccount = Global.GetPref("editEventsWithoutAccount", false );
            Button aButton = MainActivity.CreateButton();
            aLayout.addView( aButton );
            aButton.setText(R.string.edit);
            if ( editWithoutAccount || ( OwnerAccount != null && OwnerAccount.length() > 0) ) {
                aButton.setOnClickListener(v -> {
                    if ( Global.GetPref("quickCalendarEventEditDialog", true ) ) {
                        final Intent intent = new Intent(Global.Context, CalendarEventDialog.class);
                        SetupIntent(intent);
                        aActivity.startActivityForResult( intent, 0);
                    }
                    else
                        aActivity.startActivityForResult( GetEditEventIntent(), 2 );
                });
            }
            else aButton.setEnabled( false );
        }

        /**
         * After confirmation, the deletion is queued on the write thread rather than run here, and
         * the calendar observer is told an update is coming.
         */
        Button AddDeleteButton(final ContextMenu aActivity, final LinearLayout aLayout, int aCaptionID, int aConfirmCaptionID) {
            final Button aButton = MainActivity.CreateButton();
            aLayout.addView( aButton );
            aButton.setText( aCaptionID );
            aButton.setOnClickListener( view -> {
                AlertDialog.Builder builder = Theme.CreateDialog( aActivity );
                builder.setTitle( Global.Context.getString( aConfirmCaptionID ) + "?" );
                builder.setMessage( Title );
                builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        aActivity.setResult( Activity.RESULT_OK );
                        dialog.dismiss();
                        aActivity.finish();
                        ContextMenu.GoHome( aActivity );
                        Global.WriteToDBThread.Add( new CalendarEventEditor().new DeleteEventAction( GoogleCalendarEvent.this ) );
                        if ( MainService.CalendarContentObserver != null )
                            MainService.CalendarContentObserver.UpdateWillBeSoon();
                    }
                });
                builder.setNegativeButton( R.string.cancel, null);
                builder.create().show();
            });
            return aButton;
        }

        /**
         * Views the event row by ID; this works because ID is the provider's event id on both load
         * paths.
         */
        Intent GetEditEventIntent() {
            Intent intent = new Intent();
            intent.setAction( Intent.ACTION_VIEW );
            final Uri eventUri = ContentUris.withAppendedId( GetEventURI(), ID );
            intent.setData( eventUri );
            return intent;
        }

        /**
         * Goes through the cursor-less constructor, so sync id, time zone, owner, parent span and
         * Begin are not carried over, and EndDate is recomputed from the duration when one is set.
         */
        GoogleCalendarEvent GetCopy() {
            return new GoogleCalendarEvent(
                    this.ID,
                    CalendarID,
                    this.DTStart,
                    this.EndDate,
                    this.AllDay,
                    this.Title,
                    this.Description,
                    this.Location,
                    this.RRuleText,
                    this.DurationString );
        }
    }


}
