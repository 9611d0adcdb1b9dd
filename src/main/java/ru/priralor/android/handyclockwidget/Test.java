/*
 * Fills the device's contacts and calendar providers with sample contacts, contact events and
 * calendar events. The English set uses fixed dates; the Russian set computes dates relative to
 * today. A contact is recreated by display name: any matching contact is deleted, then a raw
 * contact and a name data row are inserted, and contact events of a given type are replaced.
 * Calendar events go into calendar CalendarID, and for each new event ID the app's interval,
 * visibility and color settings are registered with default values.
 */
package ru.priralor.android.handyclockwidget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

import junit.framework.Assert;

class Test
{
    /**
     * Every event inserted here uses this calendar ID. CreateCalendar creates the calendar with
     * this ID when it is missing.
     */
    private static final int CalendarID = 1;

    static void CreateExampleEn()
    {
        SetContactEvent( CreateContact( "Isaac Asimov" ), 3, "1920-01-02" );
        SetContactEvent( CreateContact( "Sir Isaac Newton" ), 3, "1642-01-04" );
        SetContactEvent( CreateContact( "Sergei Pavlovich Korolev" ), 3, "1987-01-12" );

        AddCalendarEvent( "Dress-up Christmas tree", "garlands in the closet, hang mandarins", "", "2011-12-31 15:00", "2011-12-31 16:00", false, "", "", "" );
        // Recurring events pass a null end time and a "P1D" duration, so no DTEND is written for
        // them.
        AddCalendarEvent( "Happy New Year", "", "", "2012-01-01 00:00", null, true, "FREQ=YEARLY;BYMONTH=1;BYMONTHDAY=1", "P1D", "" );
        AddCalendarEvent( "Going to New year performance", "metro Kropotkinskaya", "", "2012-01-02 15:00", "2012-01-02 16:00", false, "", "", "" );
        AddCalendarEvent( "Orthodox Christmas", "", "", "2012-01-07 00:00", "2012-01-07 00:00", true, "", "", "" );
        AddCalendarEvent( "Advance", "", "", "2012-01-08 00:00", null, true, "FREQ=MONTHLY;UNTIL=20120809;BYMONTHDAY=8;WKST=MO", "P1D", "" );

        Toast.makeText( Global.Context, "en example events were created", Toast.LENGTH_LONG ).show();
    }
    /**
     * Shifts today by FromNow days and keeps the current year.
     */
    private static String GetStrDate(int FromNow)
    {
        return GetStrDate( FromNow, DateTime.Now().get( Calendar.YEAR ) );
    }
    private static String GetStrDate(int FromNow, int endYear )
    {
        // Month and day come from the shifted date, while the year is replaced by endYear. For
        // example, with today as 10 March and FromNow=1, endYear=1982 gives "1982-03-11".
        Calendar date = DateTime.Now();
        date.add( Calendar.DATE, FromNow );

        String result ;

        result = String.format( "%04d-%02d-%02d", endYear, date.get( Calendar.MONTH ) + 1, date.get( Calendar.DAY_OF_MONTH ) );
        return result;
    }
    /**
     * Appends a time string to the date, giving for example "2024-03-10 15:00".
     */
    private static String GetStrDate(int FromNow, String pTime)
    {
        return GetStrDate( FromNow ) + " " + pTime;
    }
    static void CreateExampleRu()
    {
        // The sample contact events fall today, tomorrow and in 3 days, each in a fixed past year.
        SetContactEvent( CreateContact( "Вася Пупкин" ), 3, GetStrDate( 0, 1971 ) );
        SetContactEvent( CreateContact( "Мари Ванна" ), 3, GetStrDate( +1, 1982 ) );
        SetContactEvent( CreateContact( "Сидоров" ), 3, GetStrDate( 3, 1981 ) );

        // Dates relative to today keep the Russian sample events near the current day whenever it
        // is created.
        AddCalendarEvent( "Заплатить за интернет", "", "", GetStrDate( 0, "15:00" ), GetStrDate( 0, "16:00" ), false, "", "", "" );
        AddCalendarEvent( "Вернуть Васе 10р", "", "", GetStrDate( 2, "00:00" ), GetStrDate( 2, "00:00" ), true, "", "", "" );
        AddCalendarEvent( "Поход в театр", "м. Достоевская в центре зала", "взять билеты", GetStrDate( 4, "18:30" ), GetStrDate( 4, "20:00" ), false, "", "", "" );
        AddCalendarEvent( "Сделать ксерокопию", "2 шт", "", GetStrDate( 3, "00:00" ), null, true, "", "P1D", "" );
        AddCalendarEvent( "Купить проездной", "", "", GetStrDate( 6, "16:00" ), GetStrDate( 6, "19:00" ), true, "", "", "" );
        AddCalendarEvent( "Аванс", "", "", "2008-01-08 00:00", null, true, "FREQ=MONTHLY;UNTIL=20190809;BYMONTHDAY=8;WKST=MO", "P1D", "" );

        Toast.makeText( Global.Context, "ru example events were created", Toast.LENGTH_LONG ).show();
    }

    private static ContentResolver GetRes() {
        return Global.Context.getContentResolver();
    }
    /**
     * Returns the raw contact ID, which is the ID SetContactEvent expects, not the aggregated
     * contact ID.
     */
    public static long CreateContact(String name)
    {
        long result = GetContactID( name );
        // GetContactID returns -1 when no contact has this display name, and the delete is then
        // skipped.
        if ( result != -1 )
            GetRes().delete( ContactsContract.Contacts.CONTENT_URI, String.format( "%s = %d", ContactsContract.Contacts._ID, result ), null );

        ContentValues values = new ContentValues();
        // The raw contact is created under fixed sample account type and name values.
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "AccountType1");
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "AccountName1");
        Uri rawContactUri = GetRes().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactUri);

        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name );
        GetRes().insert(ContactsContract.Data.CONTENT_URI, values);
        return rawContactId;
    }

    /**
     * Deletes raw contacts by display name, but only after GetContactID has found a match. Returns
     * the count of deleted rows, or 0.
     */
    private static int DeleteContact( String name )
    {
        int result = 0;
        int id = GetContactID( name );
        if ( id != -1 ) {
            String where = String.format( "%s = ?", ContactsContract.Contacts.DISPLAY_NAME );
            result = GetRes().delete( ContactsContract.RawContacts.CONTENT_URI, where, new String[] { name } );
        }
        return result;
    }

    /**
     * Queries contacts by exact display name, sorted by _ID, so the first row is the lowest
     * matching ID. Returns -1 when nothing matches.
     */
    private static int GetContactID( String contactName )
    {
        int result = -1 ;

        Cursor people = GetRes().query( ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID },
                String.format( "%s = ?", ContactsContract.Contacts.DISPLAY_NAME ), new String[] { contactName }, ContactsContract.Contacts._ID );

        if (people.moveToFirst()) {
            result = people.getInt(0);
            // the raw contacts of the found contact are removed as well
            GetRes().delete( ContactsContract.RawContacts.CONTENT_URI,
                    String.format( "%s = '%s'", ContactsContract.RawContacts.CONTACT_ID, people.getInt(0) ),
                    null );
        }
        // The cursor is closed on both the found and the not-found path.
        people.close();
        return result;
    }

    /**
     * Only rows that match the raw contact, the contact-event MIME type and the given type are
     * removed, so that contact's other data rows remain.
     */
    private static int DeleteContactEvent( long rawContactID, int type )
    {
        final int result = GetRes().delete( ContactsContract.Data.CONTENT_URI,
                String.format( "(%s = %d) AND (%s = '%s') AND (%s = %d)", ContactsContract.Data.RAW_CONTACT_ID, rawContactID,
                                                                          ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                                                                          ContactsContract.CommonDataKinds.Event.TYPE, type ),
                                          null );
        return result;
    }

    /**
     * The date string is stored unchanged as START_DATE, for example "1971-03-10". Returns the new
     * data row's ID.
     */
    private static long AddContactEvent( long rawContactID, int type, String pDate )
    {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Event.TYPE, type );
        String dateSQL = pDate ;
        values.put(ContactsContract.CommonDataKinds.Event.START_DATE, dateSQL );
        Uri dataUri = GetRes().insert( ContactsContract.Data.CONTENT_URI, values );
        long result = ContentUris.parseId( dataUri );
        return result;
    }

    /**
     * Deleting before adding leaves a single event of this type for the raw contact after the
     * call.
     */
    private static long SetContactEvent( long contactID, int type, String pDate )
    {
        DeleteContactEvent( contactID, type );
        return AddContactEvent( contactID, type, pDate );
    }

    /**
     * Inserts calendar CalendarID only when the lookup by ID finds no row, and asserts that the
     * insert succeeded. It then always deletes that calendar's events, so the calendar starts
     * empty.
     */
    private static void CreateCalendar()
    {
        Uri uri = ContentUris.withAppendedId( CalendarEvent.GetCalendarURI(), CalendarID );
        Cursor cursor = GetRes().query( uri, null, null, null, null);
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

            Uri uriCalendar = GetRes().insert(CalendarEvent.GetCalendarURI(), values );
            Assert.assertNotNull( uriCalendar );
        }
        GetRes().delete( GetCalendarEventURI(), String.format( "( %s = %d )", CalendarContract.Events.CALENDAR_ID, CalendarID ), null );
    }

    private static Uri GetCalendarEventURI()
    {
        return CalendarEvent.GetEventURI();
    }
    private static void ClearAllCalendarEvents()
    {
        // Passes an empty selection, so there is no row filter on the events URI.
        GetRes().delete( GetCalendarEventURI(), "", null );
    }
    /**
     * Parses a string such as "2012-01-02 15:00" into a Calendar and converts it to a long.
     */
    private static long GetDateTimeLong( String pDateTime )
    {
        return DateTime.CalendarToLong( DateTime.GetDateTime( pDateTime ) );
    }
    private static long AddCalendarEvent( String title, String description, String location, String beginDateTime, String endDateTime, boolean allDay, String reccurenceRules, String duration, String timeZone )
    {
        if ( timeZone == "" )
            timeZone = TimeZone.getDefault().getID();

        ContentValues values = new ContentValues();
        values.clear() ;
        values.put( CalendarContract.Events.CALENDAR_ID, CalendarID );
        values.put( CalendarContract.Events.TITLE, title );
        values.put( CalendarContract.Events.DESCRIPTION, description );
        values.put( CalendarContract.Events.EVENT_LOCATION, location );
        values.put( CalendarContract.Events.ALL_DAY, CalendarEvent.BoolToInt(allDay) );
        values.put( CalendarContract.Events.DTSTART, GetDateTimeLong( beginDateTime ) );
        // DTEND is written only when an end time is given, and DURATION only when it is non-empty.
        // Recurring samples therefore carry a duration instead of an end time.
        if ( endDateTime != null )
            values.put( CalendarContract.Events.DTEND, GetDateTimeLong( endDateTime ) );
        // RRULE is always written, even as "" for one-time events.
        values.put( CalendarContract.Events.RRULE, reccurenceRules );
        if ( duration != null )
            if ( duration.length() > 0 )
                values.put( CalendarContract.Events.DURATION, duration );
        values.put( CalendarContract.Events.EVENT_TIMEZONE, timeZone );
        Uri resultUri = GetRes().insert( GetCalendarEventURI(), values );
        EventList eventList = Global.EventList();
        long eventID = ContentUris.parseId( resultUri );

        // Registers default interval, visibility and color entries, keyed by the class name
        // "CalendarEvent" and the new event ID.
        eventList.IntervalArray.SetEventInterval( "CalendarEvent", eventID, "", "", -1 );
        eventList.VisibilityArray.SetEventVisibility( "CalendarEvent", String.valueOf( eventID ), 0, 0 );
        eventList.ColorArray.SetEventColorInner( "CalendarEvent", eventID, new ColorTB() );

        return eventID;
    }

    /**
     * Wipes every event through the events URI, then adds this one, and returns its ID.
     */
    private long SetEvent( String title, String beginDateTime, String endDateTime, boolean allDay, String reccurenceRules, String duration, String timeZoneID )
    {
        ClearAllCalendarEvents();
        return AddCalendarEvent( title, "", "", beginDateTime, endDateTime, allDay, reccurenceRules, duration, timeZoneID );
    }

    /**
     * Writes account, access-level and owner fields into calendar row 7 and shows a toast based on
     * whether any row was updated.
     */
    void DoTest( View v )
	{
        ContentValues values = new ContentValues();
        values.put("_sync_account", "PC Sync 1" );
        values.put("_sync_account_type", "com.htc.pcsc") ;
        values.put("access_level", 700);
        values.put("ownerAccount", "Outlook") ;

        int rowCount = GetRes().update(ContentUris.withAppendedId( CalendarEvent.GetCalendarURI(), 7 ), values, null /* where */, null /* whereArgs */);
        if ( rowCount > 0 )
            Toast.makeText( Global.Context, "calendar with _id = 7 was udated", Toast.LENGTH_LONG ).show();
        else
            Toast.makeText( Global.Context, "calendar with _id = 7 update failed", Toast.LENGTH_LONG ).show();
	}
}
