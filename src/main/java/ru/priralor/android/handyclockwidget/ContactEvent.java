/*
 * Reads contact events (birthdays, anniversaries and custom-labelled dates) from the Contacts
 * provider and turns each data row into a widget event placed on its next occurrence. Update
 * queries every event row, builds a ContactEvent per row, which runs a second query for that
 * contact's structured name, optionally drops rows that share name, type and date, and adds the
 * rest to the global event list while collecting those falling today in TodayEventList.
 * GetEventDateFromString parses the stored date string in several formats, and SetEventDate shifts
 * the result into a yearly window that opens GetDaysAfter days before today. NotifyStatusBar posts
 * at most one notification per contact inside a ten-minute window, and AddViewToContextMenu offers
 * opening the contact or rewriting the event's label.
 */
package ru.priralor.android.handyclockwidget;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ContactEvent extends Event {
    public static final String ClassName = "ContactEvent";
    /**
     * Original parsed date including its birth year; stays null until SetEventDate runs, and also
     * when the date string cannot be parsed.
     */
    public Calendar BaseDate;
    ContactStructuredName ContactStructuredName;
    long ContactID;
    String LookupKey;
    int EventType;
    String EventTypeText;
    /**
     * True when the stored date carried a year. Year-less forms such as "--12-06" clear it, and
     * captions then omit the age.
     */
    private boolean IsYear;
    /**
     * Contact IDs already notified. The map is private and is only written by NotifyStatusBar, so
     * each contact gets at most one notification while the class stays loaded, whichever of its
     * events matched.
     */
    private static HashMap<Long, Boolean> ContactIsNotified = new HashMap<>();
    /**
     * Rebuilt by each Update: it is cleared first, then filled with the accepted events whose
     * current-cycle date is today.
     */
    static ArrayList<ContactEvent> TodayEventList = new ArrayList<>();

    /**
     * Expects the cursor positioned on a row that holds the columns requested in Update; reads row
     * ID, start-date string, type and label from it. BaseDate is left null here and is filled only
     * by SetEventDate.
     */
    public ContactEvent(Cursor cursor, long contactID, String lookupKey) {
        super( cursor, ClassName, cursor.getLong( cursor.getColumnIndex( ContactsContract.Data._ID ) ), true,
                cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Event.START_DATE ) ),
                new ColorTB( "contactColor", R.string.constDefaultContactColor, R.string.constDefaultContactColorBackground), true, 91L, 6 );
        ContactID = contactID;
        EventType = cursor.getInt( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Event.TYPE ) );
        LookupKey = lookupKey;
        SetEventType( EventType, cursor.getString( cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL ) ));
        BaseDate = null;
        ContactStructuredName = new ContactStructuredName( contactID );
    }

    @Override
    public String GetCaptionForID() {
        // Joins the three name parts with no separator and without the locale ordering of GetFull;
        // a null part is written as "null" by string concatenation.
        return ContactStructuredName.FamilyName + ContactStructuredName.GivenName + ContactStructuredName.MiddleName;
    }

    @Override
    public void SetRemoteViewText( String Text, RemoteViews views, int viewID, float fontSize, boolean colorBackground )
    {
        super.SetRemoteViewText( Text, views, viewID, fontSize, colorBackground );
    }

    @Override
    protected String GetEventCaptionVirtual( boolean inWidget, boolean isContextMenu, boolean daysToEvent ) {
        // With the short-name preference the caption is the short name plus the type in
        // parentheses for anything but birthdays, e.g. "Name(Anniversary)"; otherwise it is "type:
        // full name".
        boolean shortName = Global.GetPref( "eventListWidgetContactShortName", false );
        StringBuilder result = new StringBuilder();
        if ( shortName ) {
            result.append( ContactStructuredName.GetShort() );
            if ( EventType != ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY )
                result.append( String.format( "(%s)", EventTypeText ) );
        }
        else
            result.append( EventTypeText + ": " + ContactStructuredName.GetFull() );

        // The age is shown only when the stored date had a year; a base year 30 years before the
        // occurrence's year appends " (30)".
        if ( IsYear )
            result.append( String.format( " (%d)", GetAge() ) );

        return result.toString();
    }

    @Override
    public String toString(){
        return String.format( "ContactEvent( ID = %d, Name='%s', EventDate = %s, DaysTo = %d, EventType='%s' )",
                ID, ContactStructuredName.GetFull(), DateTime.ToString( EventDate ), GetDaysTo(), EventTypeText );
    }

    @Override
    public String GetDebug() {
        StringBuilder result = new StringBuilder();
        result.append( super.GetDebug() );
        // EventDate of 0 means no date was parsed, so the date lines are skipped.
        if ( EventDate != 0 ) {
            result.append(String.format("BaseDate=%s \n", DateTime.ToString(BaseDate)));
            result.append(String.format("IsYear=%s \n", IsYear));
            result.append(String.format("CurrentYearEventDate=%s \n", DateTime.ToString(EventDate)));
        }
        result.append( String.format( "EventType=%d \n", EventType) );
        result.append( String.format("EventTypeText=%s \n", EventTypeText ) );
        result.append( String.format("GetDaysBefore()=%d \n", GetDaysBefore() ) );
        result.append( String.format("GetDaysAfter()=%d \n", GetDaysAfter() ) );
        result.append("\n");
        result.append( FullDBData );
        return result.toString();
    }

    @Override
    void SetEventDate() {
        // Reads EventDateString handed to the base constructor; when parsing fails, BaseDate stays
        // null and GetCurrentYearEventDate returns null.
        DateIsYear dateIsYear = GetEventDateFromString(EventDateString);
        BaseDate = dateIsYear.Date;
        IsYear = dateIsYear.IsYear;
        EventDate = DateTime.CalendarToLong(GetCurrentYearEventDate(BaseDate) );
    }

    public static class DateIsYear {
        public Calendar Date;
        public boolean IsYear;
    }

    /**
     * Tries the formats in order: a time part from "T" on is cut off; then eight digits as
     * yyyyMMdd; dash-separated year-month-day or month-day; four space-separated tokens ending in
     * " г." as day, month name, year; dot-separated day.month.year or day.month. Months become
     * zero-based for Calendar. Any exception, including a null argument, is swallowed and leaves
     * Date null.
     */
    public static DateIsYear GetEventDateFromString( String dataString ) {
        DateIsYear result = new DateIsYear();
        result.Date = null;
        int year = 0, month = 0, day = 0;
        result.IsYear = true;
        try {
            String s = dataString;
            if ( s.contains( "T" ) )
                s = s.substring( 0, s.indexOf( "T" ) );

            // Eight characters with no separator: characters 0-4 are the year, 4-6 the month and
            // 6-8 the day.
            if ( s.length() == 8 && s.indexOf( "-" ) == -1 && s.indexOf( "." ) == -1 && s.indexOf( "/" ) == -1  ) {
                year = Integer.parseInt( s.substring( 0,4 ) );
                month = Integer.parseInt( s.substring( 4,6 ) ) - 1;
                day = Integer.parseInt( s.substring( 6,8 ) );
            }
            else if ( s.indexOf( "-" ) > -1 ) {
                // Split drops empty tokens, so "--12-06" yields two items, which gives month 11
                // and day 6 in the current year with IsYear false. Other token counts leave all
                // parts zero.
                ArrayList<String> list = Split( s, '-' );
                if ( list.size() == 3 ) {
                    year = Integer.parseInt(list.get(0));
                    month = Integer.parseInt(list.get(1)) - 1;
                    day = Integer.parseInt(list.get(2));
                }
                if ( list.size() == 2 ) { //--12-06
                    result.IsYear = false;
                    year = DateTime.Today().get(Calendar.YEAR);
                    month = Integer.parseInt(list.get(0)) - 1;
                    day = Integer.parseInt(list.get(1));
                }
            }
            else if ( s.endsWith( " г." ) && Split( s,' ' ).size() == 4 ) // day, month name, year, " г."
            {
                ArrayList<String> list = Split( s, ' ');
                year = Integer.parseInt(list.get(2));
                // The month name is turned into a month number by DateTime.IPToMonth; day and year
                // are parsed as plain integers.
                month = DateTime.IPToMonth(list.get(1));
                day = Integer.parseInt(list.get(0));
            }
            else if ( s.indexOf( "." ) > -1 )
            {
                ArrayList<String> list = Split( s, '.' );
                if ( list.size() == 3 ) {
                    year = Integer.parseInt(list.get(2));
                    month = Integer.parseInt(list.get(1)) - 1;
                    day = Integer.parseInt(list.get(0));
                }
                // "06.12" is day 6 and month 12, stored as month 11, in DateTime.CurrentYear.
                if ( list.size() == 2 ) {  //06.12
                    result.IsYear = false;
                    year = DateTime.CurrentYear;
                    month = Integer.parseInt(list.get(1)) - 1;
                    day = Integer.parseInt(list.get(0));
                }
            }
            // All three parts being zero means no format matched, so Date stays null; January
            // alone yields month 0 but the year and day are then nonzero.
            if ( year != 0 || month != 0 || day != 0 )
                result.Date = DateTime.GetCalendarWithShift( year, month, day );
        }
        catch ( Exception e ) {
        }
        return result;
    }

    /**
     * Returns only non-empty tokens, so leading or doubled delimiters collapse, e.g. "--12-06"
     * gives ["12", "06"].
     */
    static ArrayList<String> Split( String s, char delimiter )  {
        TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(delimiter);
        sp.setString( s );
        ArrayList<String> list = new ArrayList<String>();
        for (String ss : sp) {
            if ( ss != null && ss.length() > 0 )
                list.add(ss);
        }
        return list;
    }

    @Override
    void SetVisibleEndDate() { VisibleEndDate = DateTime.AddDays( EventDate, GetDaysAfter() + 1 ); }

    /**
     * The reference day is the saved today minus GetDaysAfter days. The base month and day are
     * placed in the reference day's year and moved one year forward if they fall before it. With 3
     * days after, an event 2 days ago keeps this year's occurrence, while one 5 days ago moves to
     * next year.
     */
    private Calendar GetCurrentYearEventDate( Calendar baseDate ) {
        Calendar result = null;
        if ( baseDate != null ) {
            Calendar today = DateTime.LongToCalendar( DateTime.AddDays( DateTime.SavedTodayLong, -GetDaysAfter() ) );
            Calendar currentYearEventDate = DateTime.GetCalendarWithShift(today.get(Calendar.YEAR),
                    baseDate.get(Calendar.MONTH),
                    baseDate.get(Calendar.DAY_OF_MONTH));
            if ( currentYearEventDate.before( today ) )
                currentYearEventDate.add( Calendar.YEAR, 1 );
            result = currentYearEventDate;
        }
        return result;
    }

    static boolean ShowEventType() {
        return Global.GetPref( "eventListWidgetShowContactEvents", true );
    }

    public static void Update( EventList eventList ) {
        // When the distinct preference is on, rows are deduplicated by GetKey and the first row
        // the cursor returns wins.
        boolean DistinctContactEvents = Global.GetPref( "eventListWidgetContactDistinct", false );
        TodayEventList.clear();
        final String[] embedFieldsBirthday = new String[] {
                ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.CommonDataKinds.Event.LABEL
        };

        HashMap<String,Boolean> hashMap = new HashMap<>();
        // Selects only data rows whose MIME type is the contact event item type.
        Cursor cursor = EventList.GetCursor( ContactsContract.Data.CONTENT_URI,
                embedFieldsBirthday,
                String.format("%s='%s'",
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE),
                null,
                null,
                true);

        if ( cursor != null && cursor.moveToFirst() ) {
            do {
                long contactID = cursor.getLong( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Event.CONTACT_ID ) );
                String lookupKey = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.LOOKUP_KEY ) );
                ContactEvent item = new ContactEvent( cursor, contactID, lookupKey );
                // Create runs before GetKey and the today check, both of which read EventDate.
                item.Create();
                boolean checkResult = true;
                if ( DistinctContactEvents ) {
                    // GetKey is built from the shifted EventDate, so two events of the same name
                    // and type whose month and day match collide even when their birth years
                    // differ.
                    if ( hashMap.containsKey( GetKey( item ) ) )
                        checkResult = false;
                    if ( checkResult )
                        hashMap.put( GetKey( item ), true );
                }
                if ( checkResult ) {
                    Global.EventList().AddEvent(item);
                    // Only accepted events can enter TodayEventList, so skipped duplicates never
                    // reach NotifyStatusBar through it.
                    if ( DateTime.IsTodayDate( item.EventDate) )
                        TodayEventList.add( item );
                }
            } while ( cursor.moveToNext() );

        }
        EventList.CloseCursor( cursor );
    }

    static String GetKey(ContactEvent item) {
        // The key depends on the locale-ordered full name, so the same contacts may be grouped
        // differently under another default language.
        return item.ContactStructuredName.GetFull() + "_" + item.EventType + "_" + item.EventDate;
    }

    @Override
    public boolean IsInPeriod() {
        boolean result = super.IsInPeriod();
        // An event without a parsed date is never in period, whatever the base rule decides.
        if ( this.EventDate == 0 )
            result = false;
        return result;
    }

    @Override
    int GetDaysBefore() {
        return GetDaysBeforeStatic();
    }

    /**
     * Static so callers can read the preference without an instance; it falls back to the
     * constDefaultDaysInAdvance resource.
     */
    static int GetDaysBeforeStatic() {
        return Global.GetPrefIntDefID("eventListWidgetContactDaysBefore", R.string.constDefaultDaysInAdvance );
    }

    /**
     * Static because GetCurrentYearEventDate and SetVisibleEndDate need it, and it uses the same
     * default resource as the days-before setting.
     */
    static int GetDaysAfter() {
        return Global.GetPrefIntDefID("eventListWidgetContactDaysAfter", R.string.constDefaultDaysInAdvance );
    }

    /**
     * Birthdays and anniversaries get localized text; any other type, including rows relabelled
     * with TYPE 0 by the context menu, shows the stored label. A null label becomes "" so captions
     * never print "null".
     */
    public void SetEventType( int eventType, String label ) {
        if ( eventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY )
            EventTypeText = Global.Context.getString( R.string.birthdayType );
        else if ( eventType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY )
            EventTypeText = Global.Context.getString( R.string.anniversaryType );
        else
            EventTypeText = label;

        if ( EventTypeText == null )
            EventTypeText = "";
    }

    String ContactNameToString() {
        // The age comes from GetAge, so a contact without a parsed date shows "(-1)".
        String result = String.format( "%s (%s)", ContactStructuredName.GetFull(), GetAge() );
        return result;
    }

    /**
     * Subtracts the base year from the year of the next occurrence, so the result is the age
     * reached on that occurrence; returns -1 when EventDate is 0 or BaseDate is null.
     */
    public int GetAge() {
        int result = -1;
        if ( this.EventDate != 0 && this.BaseDate != null )
            result = DateTime.LongToCalendar( this.EventDate ).get( Calendar.YEAR ) - BaseDate.get( Calendar.YEAR );
        return result;
    }

    /**
     * Name parts start as "" but are overwritten with cursor values that may be null, which is why
     * GetShort and GetFull check each part for null.
     */
    public class ContactStructuredName implements Serializable {
        String FamilyName = ""; // фамилия
        String GivenName = ""; // имя
        String MiddleName  = ""; //отчество

        ContactStructuredName(long contactID) {
            // Queries the StructuredName row of this contact; when several match, only the first
            // row is used, and with none the parts stay "".
            Cursor cursor = EventList.GetCursor( ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME
                    },
                    String.format( "( %s='%s' ) AND ( %s=%d )",
                            ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                            ContactsContract.Data.CONTACT_ID, contactID ),
                    null,
                    null,
                    true);
            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    FamilyName = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME ) );
                    GivenName = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME ) );
                    MiddleName = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME ) );
                }
                EventList.CloseCursor( cursor );
            }
        }
        String GetShort() {
            StringBuilder result = new StringBuilder();
            // For the default language "bg" the given name comes first; every other language puts
            // the family name first. The middle name is never included, and trim removes the
            // leading space.
            if ( Locale.getDefault().getLanguage().equalsIgnoreCase( "bg" ) ) {
                if ( GivenName != null )
                    result.append(" " + GivenName );
                if (FamilyName != null)
                    result.append(" " + FamilyName);
            }
            else {
                if (FamilyName != null)
                    result.append(" " + FamilyName);
                if (GivenName != null)
                    result.append(" " + GivenName);
            }
            return result.toString().trim();
        }
        String GetFull() {
            StringBuilder result = new StringBuilder( );
            // Same ordering as GetShort, with the middle name always appended last.
            if ( Locale.getDefault().getLanguage().equalsIgnoreCase( "bg" ) ) {
                if ( GivenName != null )
                    result.append(" " + GivenName);
                if ( FamilyName != null )
                    result.append(" " + FamilyName);
                if ( MiddleName != null )
                    result.append(" " + MiddleName);
            }
            else {
                if ( FamilyName != null )
                    result.append(" " + FamilyName);
                if ( GivenName != null )
                    result.append(" " + GivenName);
                if ( MiddleName != null )
                    result.append(" " + MiddleName);
            }
            return result.toString().trim();
        }
    }

    /**
     * Returns every contact event row from the provider, formatted by EventList.GetCursorData
     * under ClassName.
     */
    public static String GetFullDBData() {
        return EventList.GetCursorData( ClassName,
                ContactsContract.Data.CONTENT_URI,
                String.format("%s='%s'",
                        ContactsContract.CommonDataKinds.Event.MIMETYPE,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE) );
    }


    /**
     * Acts only when the notify preference is on, the event is today and the contact is not yet in
     * ContactIsNotified. NotificationUpdate is set to the start time even when the current time
     * falls outside the window.
     */
    public static void NotifyStatusBar( final ContactEvent item ) {
        if ( Global.GetPref( "eventListWidgetContactNotify", false ) ) {
            boolean notificationWithSound = Global.GetPref( "eventNotificationWithSound", false );
            Uri soundUri = Uri.parse( Global.Prefs_2.getString( "eventNotificationMelody", Settings.System.DEFAULT_NOTIFICATION_URI.toString() ) );
            Calendar timeStart = TimePreference.Get( "eventListWidgetContactNotificationTime", DateTime.SavedNow(), 9 );
            // The window runs from the configured time to ten minutes later; a call outside it
            // posts nothing.
            Calendar timeEnd = (Calendar) timeStart.clone();
            timeEnd.add( Calendar.MINUTE, 10 );

            if ( item.GetDaysTo() == 0 && !ContactIsNotified.containsKey( item.ContactID ) ) {
                item.NotificationUpdate = timeStart;
                if ( DateTime.NowBetween( timeStart, timeEnd ) ) {

                    Intent settingsIntent = new Intent( Global.Context, ContextMenu.class );
                    settingsIntent.setAction( "contactNotification" );
                    item.SetupIntent(settingsIntent);
                    Widget.SetPendingIntentFlag( settingsIntent );
                    // A tap opens ContextMenu with action "contactNotification", carrying this
                    // event's data through SetupIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity( Global.Context, ContextMenu.GetPendingIntentRequestCode(), settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT );

                    Notification nf;
                    // Notification.Builder exists only from API 11, so older devices use
                    // MainService.CreateSimpeRVNotification instead.
                    if ( Build.VERSION.SDK_INT < 11 ) {
                        nf = MainService.CreateSimpeRVNotification(
                                "",
                                item.GetEventCaption( false, false, false ),
                                R.drawable.person,
                                pendingIntent );
                    }
                    else
                        nf = new Notification.Builder( Global.Context )
                                .setTicker( item.GetEventCaption( false, false, false ) )
                                .setContentText( item.ContactStructuredName.GetFull() )
                                .setContentTitle( item.EventTypeText )
                                .setSmallIcon( R.drawable.person )
                                .setContentIntent( pendingIntent ).build();
                    if ( notificationWithSound )
                        nf.sound = soundUri;

                    // The notification is removed once the user taps it.
                    nf.flags |= Notification.FLAG_AUTO_CANCEL;

                    NotificationManager nfManager = (NotificationManager)Global.Context.getSystemService( Global.Context.NOTIFICATION_SERVICE );
                    // The tag "ContactEvent" plus the contact ID identify the notification, so a
                    // later post for the same contact replaces it.
                    nfManager.notify( "ContactEvent", (int)item.ContactID, nf );
                    // Marked only after posting, so calls outside the time window leave the
                    // contact eligible on a later call.
                    ContactIsNotified.put( item.ContactID, true );

                }
            }
        }
    }

    @Override
    void AddViewToContextMenu( LinearLayout vLayout, final ContextMenu contextMenuActivity ) {
        // The two buttons share one horizontal row and appear only while the
        // contextMenuShowEventEdit preference is on, which it is by default.
        LinearLayout layHor = new LinearLayout( contextMenuActivity );
        layHor.setOrientation( LinearLayout.HORIZONTAL );
        vLayout.addView( layHor );

        if ( Global.GetPref( "contextMenuShowEventEdit", true ) ) {
            final Button btnOpenContact = MainActivity.CreateButton();
            layHor.addView( btnOpenContact );
            btnOpenContact.setText( R.string.openContact );
            btnOpenContact.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent EditeContactIntent = new Intent( Intent.ACTION_VIEW );
                    // The contact is opened through its lookup key, and the context menu activity
                    // is finished before the viewer starts.
                    Uri uri = Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_LOOKUP_URI, LookupKey );
                    EditeContactIntent.setData( uri );
                    contextMenuActivity.finish();
                    EditeContactIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                                                 Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    v.getContext().startActivity(EditeContactIntent);
                }
            });
            final Button btnSetLabel = MainActivity.CreateButton();
            layHor.addView( btnSetLabel );
            btnSetLabel.setText( R.string.setContactEventLabel );

            btnSetLabel.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder( contextMenuActivity, Theme.GetThemeDialog() );
                    builder.setTitle( R.string.setContactEventLabel );
                    LinearLayout ll = new LinearLayout( contextMenuActivity );
                    ll.setOrientation( LinearLayout.VERTICAL );
                    final EditText editText = new EditText( contextMenuActivity );
                    editText.setText( EventTypeText );
                    ll.addView( editText );
                    builder.setView(ll);
                    builder.setNegativeButton(R.string.cancel, null);
                    // OK writes the entered text as LABEL and sets TYPE to 0, the provider's
                    // custom type, on the data row whose _ID matches this event's ID; the next
                    // Update then shows the label through SetEventType.
                    builder.setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ContentValues values = new ContentValues();
                                    values.put(ContactsContract.CommonDataKinds.Event.LABEL, editText.getText().toString());
                                    values.put(ContactsContract.CommonDataKinds.Event.TYPE, 0 );

                                    String where =  String.format( "%s=%d",
                                            ContactsContract.Data._ID, ID );
                                    contextMenuActivity.getContentResolver().update( ContactsContract.Data.CONTENT_URI, values, where, null );
                                    contextMenuActivity.finish();
                                    ContextMenu.GoHome( contextMenuActivity );
                                }
                            });
                    builder.create().show();
                }
            });
        }
    }
}
