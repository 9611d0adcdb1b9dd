/*
 * Instance-based helper for calendar tests that holds a Context, its ContentResolver and the
 * calendar events URI. CreateCalendar makes sure calendar CalendarID exists and empties it.
 * AddEvent inserts an event with its times converted through DateTime.LongToUTC and registers
 * default per-event settings. UpdateWithCurrentDateTime stores the days-before and days-after
 * preferences, sets the app clock, rebuilds the event list under a lock and returns the loaded
 * event for an ID.
 */
package ru.priralor.android.handyclockwidget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

import junit.framework.Assert;

public class TestCalendarEvent {
    Context Context = null;
    /**
     * Every event this class inserts or clears by calendar uses this ID.
     */
    private final int CalendarID = 1;
    ContentResolver Res;
    Uri EventURI;

    TestCalendarEvent( Context pContext )
    {
        Context = pContext;
        Res = pContext.getContentResolver();
        EventURI = CalendarEvent.GetEventURI();
    }

    void CreateCalendar()
    {
        Uri uri = ContentUris.withAppendedId( CalendarEvent.GetCalendarURI(), CalendarID );
        Cursor cursor = Res.query( uri, null, null, null, null);
        boolean isCalendarExists = cursor.moveToFirst();
        cursor.close();
        if ( !isCalendarExists ) {
            ContentValues values = new ContentValues();
            values.put("_id", CalendarID) ;
            values.put("name", "testCalendar");
            values.put("displayName", "testCalendar");
            values.put("color", -16776961);
            values.put("access_level", 1);
            values.put("selected", true) ;
            values.put("hidden", false) ;
            values.put("ownerAccount", "testOwnerAccount") ;

            Uri uriCalendar = Res.insert(CalendarEvent.GetCalendarURI(), values );
            Assert.assertNotNull( uriCalendar );
        }
        // This delete runs even when the calendar already existed, so each test starts with no
        // events in it.
        Res.delete( EventURI, String.format( "( %s = %d )", CalendarContract.Events.CALENDAR_ID, CalendarID ), null );
    }
    public void ClearAllEvents() {
        Res.delete(EventURI, "", null );
    }

    public long AddEvent( String title, String description, String location, String beginDateTime, String endDateTime, boolean allDay, String reccurenceRules, String duration, String timeZone ) {
        if ( timeZone == "" )
            timeZone = TimeZone.getDefault().getID();

        ContentValues values = new ContentValues();
        values.clear() ;
        values.put( CalendarContract.Events.CALENDAR_ID, CalendarID );
        values.put( CalendarContract.Events.TITLE, title );
        values.put( CalendarContract.Events.DESCRIPTION, description );
        values.put( CalendarContract.Events.EVENT_LOCATION, location );
        values.put( CalendarContract.Events.ALL_DAY, CalendarEvent.BoolToInt(allDay) );
        // Unlike the static helper, begin and end are passed through LongToUTC. The end time and
        // duration are always written, so callers give both.
        values.put( CalendarContract.Events.DTSTART, DateTime.LongToUTC( DateTime.CalendarToLong( DateTime.GetDateTime( beginDateTime ) ) ) );
        values.put( CalendarContract.Events.DTEND, DateTime.LongToUTC( DateTime.CalendarToLong( DateTime.GetDateTime( endDateTime ) ) ) );
        values.put( CalendarContract.Events.RRULE, reccurenceRules );
        values.put( CalendarContract.Events.DURATION, duration );
        values.put( CalendarContract.Events.EVENT_TIMEZONE, timeZone );
        Uri resultUri = Res.insert( EventURI, values );
        long eventID = ContentUris.parseId( resultUri );

        // Default interval, visibility and color entries are registered for the new ID under the
        // class name "CalendarEvent".
        Global.EventList().IntervalArray.SetEventInterval( "CalendarEvent", eventID, "", "", -1 );
        Global.EventList().VisibilityArray.SetEventVisibility( "CalendarEvent", String.valueOf( eventID ), 0, 0 );
        Global.EventList().ColorArray.SetEventColorInner( "CalendarEvent", eventID, new ColorTB() );

        return eventID;
    }

    /**
     * Clears all events first, so the event list holds only this one event.
     */
    private long SetEvent( String title, String beginDateTime, String endDateTime, boolean allDay, String reccurenceRules, String duration, String timeZoneID ) {
        ClearAllEvents();
        return AddEvent( title, "", "", beginDateTime, endDateTime, allDay, reccurenceRules, duration, timeZoneID );
    }

    private CalendarEvent.GoogleCalendarEvent UpdateWithCurrentDateTime( long eventID, String beginDateTime, int before, int after )
    {
        // The day ranges are stored as strings. commit() writes them synchronously before the
        // reload reads them.
        SharedPreferences.Editor editor = Global.Prefs_2.edit();
        editor.putString( "eventListWidgetCalendarDaysBefore", String.valueOf( before ) );
        editor.putString( "eventListWidgetCalendarDaysAfter", String.valueOf( after ) );
        editor.commit();

        // Sets the app's current date and time to beginDateTime, so the reload computes days
        // relative to it.
        DateTime.SetCurrentDateTime( beginDateTime );
        // The clear and the reload happen while the list object is locked, so other code that
        // synchronizes on it never sees a half-built list.
        synchronized( Global.EventList() ) {
            Global.EventList().List.clear();
            CalendarEvent.Update();
        }
        // The result is cast to GoogleCalendarEvent, so the ID must belong to an event that
        // CalendarEvent.Update loaded as that type.
        return (CalendarEvent.GoogleCalendarEvent)CalendarEvent.GetEventByID( eventID );
    }

}
