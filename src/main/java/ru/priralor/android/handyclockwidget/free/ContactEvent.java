/*
 * Builds widget events from the birthday, anniversary and custom-label rows of the Android
 * contacts provider. Update queries every Event-type data row and parses its START_DATE with
 * GetEventDateFromString. GetCurrentYearEventDate shifts that date to its next occurrence, and
 * only dates inside EventGlobalPeriod become ContactEvent objects. Each object is created, added
 * to the shared event list, and also put in TodayEventList when it falls today. Each instance
 * loads the contact's structured name with its own query, and that name feeds captions, duplicate
 * keys and notifications. NotifyStatusBar records every contact it notifies in the static
 * ContactIsNotified map and skips contacts already there; the context menu can open the contact or
 * relabel the event row.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ContactEvent extends Event
{
    /**
     * Passed to the base constructor as the event class name, used as the notification tag, and
     * used as the name for the debug data dump.
     */
    public static final String ClassName = "ContactEvent";
    /**
     * Contact-level ID, not the data row ID. It keys the name query, the photo lookup, the
     * notification ID and the ContactIsNotified map.
     */
    long ContactID;
    /**
     * Used only to build the contacts lookup URI for the open-contact button.
     */
    private String LookupKey;
    /**
     * Raw TYPE column value; birthday and anniversary get special handling and everything else
     * falls back to the row's LABEL.
     */
    private int EventType;
    /**
     * Never null after SetEventType, because a missing label is turned into an empty string.
     */
    private String EventTypeText;
    private ContactStructuredName ContactStructuredName;
    /**
     * Parsed source date, including the birth year when one was given; it stays null until
     * SetEventDate copies it from mDateIsYear.
     */
    private Calendar BaseDate;
    /**
     * Static, so it outlives single Update runs and is shared by every instance; once a contact ID
     * is put here, NotifyStatusBar skips that contact.
     */
    private static HashMap<Long, Boolean> ContactIsNotified = new HashMap<>();

    /**
     * Parse result of START_DATE; IsYear false means the source had no year, so no age is shown.
     */
    DateIsYear mDateIsYear;

    /**
     * Reads the cursor's current row, so it must be called while Update's cursor is positioned on
     * that row. The data row _ID becomes the event ID and DATA1 becomes the event text, while
     * ContactStructuredName runs one more query for every event built.
     */
    private ContactEvent( final Cursor cursor, final long contactID, final String lookupKey, final DateIsYear dateIsYear ) {
        super( cursor, ClassName, cursor.getLong( cursor.getColumnIndex( ContactsContract.Data._ID ) ), true, cursor.getString(cursor.getColumnIndex( ContactsContract.Data.DATA1 )), new ColorTB( "contactColor", R.string.constDefaultContactColor, R.string.constDefaultContactColorBackground), true, ContactEventSortOrder, ContactFiterCode);
        ContactID = contactID;
        EventType = cursor.getInt( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Event.TYPE ) );
        LookupKey = lookupKey;
        SetEventType(EventType, cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.Event.LABEL )));
        BaseDate = null;
        mDateIsYear = dateIsYear;
        ContactStructuredName = new ContactStructuredName(contactID);
    }

    @Override
    public String GetCaptionForID() {
        return ContactStructuredName.FamilyName +
                ContactStructuredName.GivenName +
                ContactStructuredName.MiddleName;
    }

    @Override
    public void SetRemoteViewText( final String Text, final RemoteViews _rv, final int LayoutID, final float fontSize, final boolean HightLight ) {
        super.SetRemoteViewText(Text, _rv, LayoutID, fontSize, HightLight);
    }

    @Override
    protected String GetEventCaptionVirtual( final boolean _showGroup, final boolean _showTime, final boolean _showType ) {
        // Short mode shows family and given names only; full mode prefixes the type label and adds
        // the middle name.
        final boolean ContactNameShort = Global.GetPref( "eventListWidgetContactShortName", false );
        StringBuilder strBld = new StringBuilder();
        if( ContactNameShort ) {
            strBld.append( ContactStructuredName.GetShort() );
            // In short mode birthdays get no label, while other types get the label appended with
            // no space, as in "F G(label)".
            if( EventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY )
                ;
            else
                strBld.append( String.format( "(%s)", EventTypeText ) );
        }
        else
            strBld.append(EventTypeText + ": " + ContactStructuredName.GetFull());
        // Age is added only when the source date had a year, for example " (40)"; GetAge returns
        // -1 if the date is still unresolved.
        if( mDateIsYear.IsYear )
            strBld.append(String.format(" (%d)", GetAge()));
        return strBld.toString();
    }

    @Override
    public String toString()
    {
        return String.format( "ContactEvent( ID = %d, Name='%s', EventDate = %s, DaysTo = %d, EventType='%s' )", ID, ContactStructuredName.GetFull(), DateTime.ToString( EventDate ), GetDaysTo(), EventTypeText );
    }
    @Override
    public String GetDebug()
    {
        final StringBuilder Res = new StringBuilder();
        Res.append(super.GetDebug());
        // A zero EventDate means no date was resolved, so the date lines would carry nothing
        // useful.
        if( EventDate != 0 ) {
            Res.append( String.format( "BaseDate=%s \n", DateTime.ToString( BaseDate ) ) );
            Res.append( String.format( "IsYear=%s \n", mDateIsYear.IsYear ) );
            Res.append( String.format( "CurrentYearEventDate=%s \n", DateTime.ToString( EventDate ) ));
        }
        Res.append( String.format( "EventType=%d \n", EventType  ) );
        Res.append( String.format( "EventTypeText=%s \n", EventTypeText ) );
        Res.append( String.format( "GetDaysBefore()=%d \n", GetDaysBefore() ) );
        Res.append( String.format( "GetDaysAfter()=%d \n", GetDaysAfter() ) );
        Res.append( "\n"  );
        Res.append( FullDBData );
        return Res.toString();
    }
    @Override
    public void SetEventDate()
    {
        // Stores the next occurrence rather than the original date, so EventDate moves with the
        // current year while BaseDate keeps the birth year for GetAge.
        BaseDate = mDateIsYear.Date;
        EventDate = DateTime.ToLong( GetCurrentYearEventDate( BaseDate ) );
    }

    /**
     * Pairs the parsed date with whether it carried a real year. Date stays null when parsing
     * fails or no known form matched.
     */
    public static class DateIsYear{
        Calendar Date;
        boolean IsYear;
    }

    /**
     * Accepts compact yyyyMMdd, dash forms year-month-day or month-day, a four-part space form,
     * and dot forms day-month-year or day-month. Months become zero-based for Calendar. Any parse
     * exception, including one from null input, is swallowed, leaving Date null and IsYear true.
     */
    private static DateIsYear GetEventDateFromString( final String _dateForShow ) {
        DateIsYear r = new DateIsYear();
        r.Date = null;
        r.IsYear = true;
        try
        {
            int year = 0;
            int month = 0;
            int day = 0;
            String dateForShow = _dateForShow;
            // A trailing time part is dropped, so "yyyy-MM-ddThh:mm:ss" is parsed as "yyyy-MM-dd".
            final boolean T = dateForShow.contains( "T" );
            if( T )
                dateForShow = dateForShow.substring( 0, dateForShow.indexOf( "T" ) );
            // Only an 8-character value with no separators counts as compact. It is cut at
            // positions 4 and 6, so a month written 05 becomes 4.
            if( dateForShow.length() == 8 && dateForShow.indexOf( "-" ) == -1 && dateForShow.indexOf( "." ) == -1 && dateForShow.indexOf( "/" ) == -1  ) {
                year = Integer.parseInt( dateForShow.substring( 0, 4 ) );
                month =  Integer.parseInt( dateForShow.substring( 4, 6 ) ) - 1;
                day = Integer.parseInt( dateForShow.substring( 6, 8 ) );
            }
            else if( dateForShow.indexOf( "-" ) > -1 ) {
                // Split drops empty pieces, so a year-less "--05-17" yields two items, month 05
                // and day 17, and takes the two-part branch.
                ArrayList<String>  list = Split(dateForShow, '-');
                if( list.size() == 3 ) {
                    year = Integer.parseInt( list.get( 0 ) );
                    month =  Integer.parseInt( list.get( 1 ) ) - 1;
                    day =  Integer.parseInt( list.get( 2 ) );
                }
                if( list.size() == 2 ) {  //  без года
                    r.IsYear = false;
                    // Year-less dates are placed in the current year and flagged as having no
                    // year, which stops GetAge output in captions.
                    year = DateTime.Today().get(Calendar.YEAR);
                    month =  Integer.parseInt( list.get( 0 ) ) - 1;
                    day =  Integer.parseInt( list.get( 1 ) );
                }
            } else if( dateForShow.endsWith(" \ufffd.") && Split(dateForShow, ' ').size() == 4 ) {
                // This form is day, month word and year separated by spaces; DateTime.IPToMonth
                // turns the month word into the month number.
                ArrayList<String> split = Split(dateForShow, ' ');
                year = Integer.parseInt(split.get(2));
                month = DateTime.IPToMonth(split.get(1));
                day = Integer.parseInt(split.get(0));
            }
            else if( dateForShow.indexOf( "." ) > -1 ) {
                // Dot forms are day-first, so "17.05.yyyy" gives day 17 and month 4.
                ArrayList<String>  list = Split(dateForShow, '.');
                if( list.size() == 3 ) {
                    year = Integer.parseInt( list.get( 2 ) );
                    month =  Integer.parseInt( list.get( 1 ) ) - 1;
                    day =  Integer.parseInt( list.get( 0 ) );
                }
                if( list.size() == 2 ) {  //  без года
                    r.IsYear = false;
                    // This branch takes the year from DateTime.CurrentYear, while the dash branch
                    // takes it from DateTime.Today().
                    year = DateTime.CurrentYear;
                    month =  Integer.parseInt( list.get( 1 ) ) - 1;
                    day =  Integer.parseInt( list.get( 0 ) );
                }
            }
            // An unmatched form reaches this line with year, month and day all 0 and leaves Date null.
            if( year != 0 || month != 0 || day != 0 )
                r.Date = DateTime.GetCalendarWithShift(year, month, day);
        }
        catch( final Exception e )
        {
        }
        return r;
    }

    /**
     * SimpleStringSplitter returns empty strings between adjacent delimiters; filtering them out
     * makes the size checks count only real fields.
     */
    private static ArrayList<String> Split(String text, char Delimiter) {
        final TextUtils.SimpleStringSplitter list = new TextUtils.SimpleStringSplitter(Delimiter);
        list.setString(text);
        final ArrayList<String> result = new ArrayList<>();
        for (String s : list) {
            if (s != null && s.length() > 0)
                result.add(s);
        }
        return result;
    }

    @Override
    public void SetVisibleEndDate() {
        // Visibility ends GetDaysAfter()+1 days after the event; with days-after 2, the end is
        // EventDate plus 3 days.
        VisibleEndDate = DateTime.AddDays( EventDate, GetDaysAfter() + 1 );
    }


    /**
     * Returns the next occurrence measured from a reference day GetDaysAfter days before today, so
     * recently passed events stay in this year. With today March 10 and days-after 3, the
     * reference is March 7: a March 8 birthday stays this year, while a March 5 one moves to next
     * year. Null in gives null out.
     */
    private static Calendar GetCurrentYearEventDate( final Calendar baseDate)
    {
        if( baseDate != null ) {
            final Calendar Today = DateTime.ToCalendar( DateTime.AddDays( DateTime.SavedTodayLong, -GetDaysAfter() ) );
            final Calendar EventDate = DateTime.GetCalendarWithShift( Today.get( Calendar.YEAR ), baseDate.get( Calendar.MONTH ), baseDate.get( Calendar.DAY_OF_MONTH ) );
            if( EventDate.before( Today ) )
                EventDate.add( Calendar.YEAR, 1 );
            return EventDate;
        }

        return null;
    }

    /**
     * Contact events are shown unless the user turned them off.
     */
    static boolean ShowEventType()
    {
        return Global.GetPref( "eventListWidgetShowContactEvents", true );
    }

    /**
     * Rebuilt on every Update and holds only events whose next occurrence is today.
     */
    static ArrayList<ContactEvent> TodayEventList = new ArrayList<>();

    public static void Update() {

        EventLog.StartTimer();

        // When on, rows with the same full name, type and next date are shown once.
        final boolean ColapseContacts = Global.GetPref( "eventListWidgetContactDistinct", false );

        // Cleared first so entries from a previous run cannot survive.
        TodayEventList.clear();
        String[] Projection = { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Event.CONTACT_ID, ContactsContract.CommonDataKinds.Event.LOOKUP_KEY, ContactsContract.CommonDataKinds.Event.DISPLAY_NAME, ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.LABEL};
        final HashMap<String, Boolean> HasContact = new HashMap<>();
        // Restricts the data table to Event-type rows; other data kinds, such as phones, are
        // excluded.
        final Cursor cursor = EventList.GetCursor(ContactsContract.Data.CONTENT_URI, Projection,  String.format("%s='%s'", ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE ), null, null, true );
        // Rows whose parsed base date equals this calendar are treated as having no date and are
        // never added.
        final Calendar DefaultDate = DateTime.GetCalendar(1970, 1, 1);
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                final DateIsYear dateIsYear = GetEventDateFromString( cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)) );
                // Period filtering happens before construction, so out-of-period rows skip the
                // extra name query.
                final long EventDate = DateTime.ToLong( GetCurrentYearEventDate(dateIsYear.Date) );
                if( EventGlobalPeriod.Include( EventDate ) ) {
                    final long contactID = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.CONTACT_ID));
                    final String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    ContactEvent event = new ContactEvent( cursor, contactID, lookupKey, dateIsYear);
                    event.Create();
                    boolean NeedAdd = false;
                    if( DefaultDate.equals( event.BaseDate ) ) { // у контакта нет даты рождения
                    } else {
                        if( ColapseContacts ) {
                            // The first row in cursor order with a given key wins, and later rows
                            // with the same key are dropped.
                            NeedAdd = !HasContact.containsKey( GetKey( event ) );
                            if( !HasContact.containsKey( GetKey( event ) ) )
                                HasContact.put( GetKey( event ), true );
                        } else
                            NeedAdd = true;
                    }
                    if( NeedAdd ) {
                        Global.EventList().AddEvent( event );
                        // Only events occurring today are collected for TodayEventList.
                        if( DateTime.IsTodayDate( event.EventDate ) )
                            TodayEventList.add( event );
                    }
                }
            } while (cursor.moveToNext());
        }
        EventList.CloseCursor(cursor);

        EventLog.Finish( "Contacts.Update()" );
    }

    /**
     * Combines full name, numeric type and next-occurrence long, for example "F G_3_<date>" for a
     * birthday, since TYPE_BIRTHDAY is 3.
     */
    private static String GetKey(final ContactEvent event) {
        return event.ContactStructuredName.GetFull() +
                "_" + event.EventType +
                "_" + event.EventDate;
    }

    @Override
    public boolean IsInPeriod() {
        boolean res = super.IsInPeriod();
        // A row with no resolved date is excluded whatever the base class decides.
        if( EventDate == 0 ) //  doesn't have date
            res = false;
        return res;
    }

    @Override
    public int GetDaysBefore() {
        // Delegates to the static form so the same preference read is available without an
        // instance.
        return ContactEvent.GetDaysBeforeStatic();
    }

    static int GetDaysBeforeStatic() {
        // Before-days and after-days read separate preferences but share the same default
        // resource.
        return Global.GetPrefIntDefID( "eventListWidgetContactDaysBefore", R.string.constDefaultDaysInAdvance );
    }

    static int GetDaysAfter() {
        return Global.GetPrefIntDefID( "eventListWidgetContactDaysAfter", R.string.constDefaultDaysInAdvance );
    }

    /**
     * Birthday and anniversary use localized strings and ignore the row label; every other type
     * shows the row's LABEL.
     */
    private void SetEventType( final int EventType, final String EventTypeCustomText )
    {
        if( EventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY )
            this.EventTypeText = Global.Context.getString(R.string.birthdayType);
        else if( EventType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY )
            EventTypeText = Global.Context.getString(R.string.anniversaryType);
        else
            EventTypeText = EventTypeCustomText;
        if( EventTypeText == null)
            EventTypeText = "";
    }

    String ContactNameToString() {
        // Shows -1 as the age when the date is unresolved.
        return String.format( "%s (%s)", ContactStructuredName.GetFull(), GetAge() );
    }

    /**
     * Age is the year of the next occurrence minus the base year. A base year 40 below the next
     * occurrence's year gives 40; without a year, BaseDate's year is the current year and the age
     * is about 0.
     */
    private int GetAge() {
        if( EventDate != 0 && BaseDate != null) {
            final Calendar calendar = DateTime.ToCalendar( EventDate );
            return calendar.get( Calendar.YEAR ) - BaseDate.get( Calendar.YEAR );
        }
        return -1;
    }

    /**
     * Dumps all Event-type rows for the debug view, using the same selection as Update.
     */
    public static String GetFullDBData() {
        return EventList.GetCursorData( ClassName, ContactsContract.Data.CONTENT_URI, String.format("%s='%s'", ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE));
    }

    /**
     * Posts only when the notify preference is on, the event is today, the contact has not been
     * notified, and the event is not hidden. It also has to run inside a ten-minute window
     * starting at the configured time; a call outside the window posts nothing and does not mark
     * the contact, so a later call can still post.
     */
    public static void NotifyStatusBar( final ContactEvent event )
    {
        if( Global.GetPref( "eventListWidgetContactNotify", false ) ) {
            final Calendar notificationTime = TimePreference.Get("eventListWidgetContactNotificationTime", DateTime.SavedNow(), 9);
            // Cloned so that adding ten minutes moves only the end of the window, not
            // notificationTime.
            final Calendar notificationTimeEnd = (Calendar)notificationTime.clone();
            notificationTimeEnd.add(Calendar.MINUTE, 10);
            if( event.GetDaysTo() == 0 && !ContactIsNotified.containsKey(event.ContactID) ) {
                if (!EventVisibility.IsHidden(event)) {
                    // Set for every visible unnotified event today, whether or not the window is
                    // open yet.
                    event.NotificationUpdate = notificationTime;
                    if (DateTime.NowBetween(notificationTime, notificationTimeEnd)) {
                        Intent intent = new Intent(Global.Context, ContextMenu.class);
                        intent.setAction( "contactNotification" );// distinguishes this intent from ones for the same activity without an action
                        event.SetupIntent( intent );
                        Widget.SetPendingIntentFlag( intent );
                        Notification notification = GetNotification(event, PendingIntent.getActivity(Global.Context, ContextMenu.GetPendingIntentRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        // The notification disappears when the user taps it.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        NotificationManager n = (NotificationManager) Global.Context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Tag plus contact ID identify the notification, so a second notify for
                        // the same contact would replace rather than stack.
                        n.notify(ClassName, (int)event.ContactID, notification);

                        // Marked only after posting, so a contact is never recorded without being
                        // notified.
                        ContactIsNotified.put(event.ContactID, true);
                    }
                }
            }
        }
    }


    @Override
    public void ApplyHiddenDayRemoteViews( RemoteViews rv ) {
        super.ApplyHiddenDayRemoteViews( rv );
        final Uri contactPhoto = EventImage.GetConatctPhotoUri(ContactID);
        // The photo layout applies only to birthdays whose photo URI resolves to a bitmap; other
        // events keep the base hidden-day look.
        if( EventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY &&
            EventImage.GetBitmapByUri(contactPhoto ) != null ) {
            rv.setViewVisibility( R.id.innerImage, View.VISIBLE );
            // The small image resource is set first and stays visible if the bitmap load below
            // throws IOException.
            rv.setImageViewResource( R.id.innerImage, SmallImageID );
            Widget.SetBackGroundColor( rv, R.id.innerText, Color.GRAY );
            Widget.SetBackGroundColor( rv, R.id.hidden_day_root, Color.GRAY );
            SetupHiddenEventBorderColor( rv, mColorTB.Text );
            try {
                final Bitmap photoData = MediaStore.Images.Media.getBitmap(Global.Context.getContentResolver(), contactPhoto);
                rv.setImageViewBitmap( R.id.innerImage, photoData );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Takes the first StructuredName row for the contact. With no row, the fields stay empty
     * strings; when a row exists, a column may give null, which is why the getters check for null.
     */
    class ContactStructuredName implements Serializable {
        String FamilyName = "";
        String GivenName = "";
        String MiddleName = "";

        ContactStructuredName(final long ContactID) {
            String[] Projection = { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME };
            // Locale.US keeps the %d contact ID in ASCII digits, whatever the device locale.
            final String selection = String.format(Locale.US, "( %s='%s' ) AND ( %s=%d )", ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID, ContactID);
            final Cursor cursor = EventList.GetCursor(ContactsContract.Data.CONTENT_URI, Projection, selection, null, null, true);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    FamilyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    GivenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    MiddleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                }
                EventList.CloseCursor(cursor);
            }
        }

        String GetShort(){
            StringBuilder strBld = new StringBuilder();
            // A Bulgarian locale puts the given name first ("G F"); every other locale puts the
            // family name first ("F G").
            if( Locale.getDefault().getLanguage().equalsIgnoreCase("bg")) {
                if (GivenName != null)
                    strBld.append(" " + GivenName);
                if (FamilyName != null)
                    strBld.append(" " + FamilyName);
            }  else  {
                if (FamilyName != null)
                    strBld.append(" " + FamilyName);
                if (GivenName != null)
                    strBld.append(" " + GivenName);
            }
            // Each part is prefixed with a space, so trim removes the leading one and any spaces
            // left by empty parts.
            return strBld.toString().trim();
        }

        /**
         * Same ordering as GetShort, with the middle name always appended last.
         */
        String GetFull(){
            StringBuilder strBld = new StringBuilder();
            if( Locale.getDefault().getLanguage().equalsIgnoreCase("bg")) {
                if (GivenName != null)
                    strBld.append(" " + GivenName);
                if (FamilyName != null)
                    strBld.append(" " + FamilyName);
                if (MiddleName != null)
                    strBld.append(" " + MiddleName);
            }  else  {
                if (FamilyName != null)
                    strBld.append(" " + FamilyName);
                if (GivenName != null)
                    strBld.append(" " + GivenName);
                if (MiddleName != null)
                    strBld.append(" " + MiddleName);
            }
            return strBld.toString().trim();
        }

    }

    @Override
    public void AddViewToContextMenu( final LinearLayout root, final ContextMenu contextMenuActivity ) {
        // The horizontal row is added even when the edit buttons are turned off, so it is then
        // left empty.
        final LinearLayout btnLayout = new LinearLayout( contextMenuActivity );
        btnLayout.setOrientation( LinearLayout.HORIZONTAL );
        root.addView( btnLayout);
        if( Global.GetPref( "contextMenuShowEventEdit", true ) ) {

            Button btn = MainActivity.CreateButton();
            btnLayout.addView( btn );
            btn.setText( R.string.openContact );

            btn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent( Intent.ACTION_VIEW );
                    // Opens the contact through its lookup key rather than ContactID.
                    final Uri contactLookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, LookupKey);
                    intent.setData(contactLookupUri);
                    // The context menu activity is finished before the contact opens, so it is not
                    // left behind it.
                    contextMenuActivity.finish();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    view.getContext().startActivity(intent);
                }
            });

            btn = MainActivity.CreateButton();
            btnLayout.addView( btn );
            btn.setText( R.string.setContactEventLabel );
            btn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The dialog edits the label text, prefilled with the current type text.
                    AlertDialog.Builder Builder = Theme.CreateDialog( contextMenuActivity );
                    Builder.setTitle( R.string.setContactEventLabel );
                    LinearLayout linearLayout1 = new LinearLayout( contextMenuActivity );
                    linearLayout1.setOrientation( LinearLayout.VERTICAL );
                    final EditText editText = new EditText( contextMenuActivity );
                    editText.setText( EventTypeText );
                    linearLayout1.addView(editText);
                    Builder.setView(linearLayout1);
                    Builder.setNegativeButton(R.string.cancel, null);
                    Builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final ContentValues values = new ContentValues();
                            // Saving also sets TYPE to custom, so a relabeled birthday or
                            // anniversary loses its special caption, age label and photo handling.
                            values.put( ContactsContract.CommonDataKinds.Event.LABEL, editText.getText().toString() );
                            values.put( ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM );
                            // ID is the data row _ID passed to the base constructor, so only this
                            // single event row is updated.
                            final String selection = String.format("%s=%d", ContactsContract.CommonDataKinds.Event._ID, ID );
                            contextMenuActivity.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, selection, null );
                            contextMenuActivity.finish();
                            // After the provider update, the menu closes and the home screen is
                            // shown.
                            ContextMenu.GoHome( contextMenuActivity );

                        }
                    });
                    AlertDialog alertDialog = Builder.create();
                    alertDialog.show();
                }
            });
        }
    }

    private static Notification GetNotification(final ContactEvent event, final PendingIntent contentIntent)
    {
        // Posted on the contact notification channel, with the type label as title and the full
        // name as text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder( Global.Context, Global.CONTACT_NOTIFICATION_CHANNEL_ID )
                .setContentText( event.ContactStructuredName.GetFull() )
                .setContentTitle( event.EventTypeText )
                .setSmallIcon( R.drawable.person_notification )
                .setContentIntent( contentIntent );
        return builder.build();
    }

}
