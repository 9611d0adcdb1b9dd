/*
 * Keeps a notification time per event and turns it into alarms and notifications. Items are found
 * by class name plus EventList.IDsAreEqual on ID, sync ID and caption, and are restored from and
 * saved to one preference string that keeps only times from today on. NotifyView edits an event's
 * entry with a check box and a time picker, SetNotification schedules a broadcast alarm for the
 * stored time moved to today, and ShowNotification builds the notification from such an alarm
 * intent, with a hide button and, for Google calendar events, a delete button, both starting
 * MainService.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

class EventNotifyArray extends ArrayList<EventNotifyArray.Item> {

    static final String NOTIF_TAG_NOTIFY_EVENT = "NotifyEvent";
    static final int IconID = android.R.drawable.ic_popup_reminder;
    static final String INTENT_ACTION_EVENT_HIDE = "HandyClockEventHide";

    public EventNotifyArray() {
        DateTime.SavedNow();

        // Each entry is parsed in its own try, so a malformed entry, such as an unparsable time,
        // is skipped without affecting the entries after it.
        try {
            String TextArray = Global.Prefs_2.getString(Key, "");
            TextUtils.SimpleStringSplitter Splitter = new TextUtils.SimpleStringSplitter('_');
            Splitter.setString(TextArray);

            for( String S: Splitter ) {
                try {
                    Item Item = new Item( S );
                    // Entries dated before DateTime.SavedTodayLong are dropped on load, so past
                    // notification times do not carry over.
                    if ( Item.Time >= DateTime.SavedTodayLong )
                        add( Item );
                } catch (Exception e) {
                    DebugApp.AddErrorToLog(null, e);
                }
            }
        }
        catch (Exception e) {
            DebugApp.AddErrorToLog(null, e);
        }
    }

    /**
     * When false, SetNotification schedules no alarms; items are still stored.
     */
    boolean NotifyEnabled = true;

    static private final long cSyncID = -1;
    private static final String cEmptySyncID = "-1";
    public static final float cMinutesInDay = 60f * 24f;
    /**
     * Marks an event without a notification time, both when stored in Time and when returned by
     * GetEventNotify.
     */
    public static final long Default = -1;
    private static final long serialVersionUID = 1L;
    private static final String Key = "eventNotifyList";

    /**
     * Unlike the public overload, this one invalidates the event's cache instead of asking the
     * list to redraw.
     */
    private void SetEventNotify( Event E, long NewTime ) {
        SetEventNotifyInner( E.ClassName, E.ID, E.SyncID, E.GetCaptionForID(), NewTime );
        Global.EventListView.SetNeedsUpdate();
        E.InvalidateCache();
    }

    public void SetEventNotify(final String AClassName, long AID, final String ASyncID, final String ACaption, long NewTime) {
        SetEventNotifyInner( AClassName, AID, ASyncID, ACaption, NewTime );
        Global.EventListView.SetNeedsUpdate();
        Global.EventList().NotifyToDraw( "SetEventNotify", false, true );
    }

    void SetEventNotifyInner(final String AClassName, long AID, final String ASyncID, final String ACaption, long NewTime)  {
        boolean ExistingFound = false;
        // Linear search; the first matching item gets the new time, otherwise a new item is
        // appended.
        for( Item E: this ) {
            if (EventList.IDsAreEqual(E.ID, E.SyncID, E.Caption, AID, ASyncID, ACaption) &&
                    E.ClassName.equals(AClassName)) {
                E.Time = NewTime;
                ExistingFound = true;
                break;
            }
        }
        if ( !ExistingFound )
            add( new Item( AClassName, AID, ASyncID, ACaption, NewTime ) );

        // Entries are joined with '_' and fields with ';', the same characters the loading code
        // splits on. The sync ID and the caption are written %-encoded, so neither holds them.
        StringBuilder EventNotifyListBuffer = new StringBuilder();
        for( Item E: this )
            if ( E.Time != Default && E.Time >= DateTime.SavedTodayLong )
                EventNotifyListBuffer.append( E.toString() + "_" );

        Global.SetPrefAsync(Key, EventNotifyListBuffer.toString() );
    }

    long GetEventNotify(Event E) {
        return GetEventNotify( E.ClassName, E.ID, E.SyncID, E.GetCaptionForID() );
    }

    public long GetEventNotify(final String ClassName, long ID, final String SyncID, final String Caption ) {
        for( Item E: this )
            if ( EventList.IDsAreEqual( E.ID, E.SyncID, E.Caption, ID, SyncID, Caption ) &&
                    E.ClassName.equals(ClassName) ) {
                // Only hour and minute are kept: a time stored as 09:30 on any date comes back as
                // today at 09:30, which is what SetNotification compares and schedules.
                if ( E.Time != Default ) {
                    Calendar C = DateTime.ToCalendar( E.Time );
                    return DateTime.GetDateWithTime( DateTime.SavedTodayLong, C.get( Calendar.HOUR_OF_DAY ), C.get( Calendar.MINUTE ) );
                } else
                    return E.Time;
            }
        return Default;
    }


    /**
     * Uri.encode leaves '_' as it is, so it is encoded here. A null stays null.
     */
    private static String Encode( String text ) {
        // Example: a_b c becomes a%5Fb%20c; ';' is also encoded by Uri.encode, so the text cannot
        // break the entry or field split, and Uri.decode restores it.
        return text == null ? null : Uri.encode( text ).replace( "_", "%5F" );
    }

    class Item implements Serializable {
        String ClassName = "";
        long ID = -1;
        String SyncID = cEmptySyncID;
        String Caption = "";
        long Time;

        /**
         * The text form is ClassName;ID;Time;SyncID;Caption; as written by toString. Fewer than
         * four fields leaves Time at 0. SyncID and Caption are decoded; plain text reads as itself.
         */
        Item( String Text ) {
            String[] Array = TextUtils.split( Text, ";" );
            ClassName = Array[0];
            if ( Array.length >= 4 ) {
                // An empty or unparsable ID is ignored and leaves -1, while Long.parseLong on the
                // time has no catch here.
                if ( Array[1] != null && Array[1].length() > 0 )
                    try {
                        ID = Long.parseLong(Array[1]);
                    } catch (Exception E) {

                    }
                Time = Long.parseLong( Array[2] );
                SyncID = Uri.decode( Array[3] );
                if ( Array.length >= 5 )
                    Caption = Uri.decode( Array[4] );
            }
        }

        Item(final String AClassName, long AID, final String ASyncID, final String ACaption, long ATime  ) {
            ClassName = AClassName;
            SyncID = ASyncID;
            Caption = ACaption;
            // Sync ID and caption are always copied, but the ID only when both are empty, so
            // events named by caption or sync ID are stored with ID -1.
            if ( Caption == null || Caption.length() == 0 ) {
                if ( SyncID == null || SyncID.length() == 0 )
                    ID = AID;
            }
            Time = ATime;
        }

        public String toString() {
            String Result = "";
            Result += ClassName + ";";
            Result += String.valueOf( ID ) + ";";
            Result += String.valueOf( Time ) + ";";
            Result += Encode( SyncID ) + ";";
            Result += Encode( Caption ) + ";";
            return Result;
        }
    }


    /**
     * Adds a row with a notification check box and a time picker for one event and writes changes
     * through SetNotify; the Action callback runs after each save.
     */
    class NotifyView {
        private Event Event;
        CheckBox CheckBox;
        TimePicker TimePicker;

        public NotifyView(LinearLayout Root, Event Event, final Runnable Action  ) {
            this.Event = Event;
            LinearLayout Layout = new LinearLayout( Global.Context );
            Layout.setOrientation( LinearLayout.HORIZONTAL  );
            Root.addView( Layout );
            CheckBox = Event.AddCheckBox( Layout, null,  R.string.notification  );

            Layout.addView( TimePicker = new ru.priralor.android.handyclockwidget.free.TimePicker( Root.getContext(), R.string.notification, new ru.priralor.android.handyclockwidget.free.TimePicker.OnTimeSelect() {
                @Override
                public void Run( int Hour, int Minute ) {
                    // A picked time is stored only when an Action was given; without one the
                    // picker changes nothing here.
                    if (Action != null) {
                        SetNotify();
                        Action.run();
                    }
                }
            }));

            long storedTime = Global.EventList().NotifyArray.GetEventNotify( Event.ClassName, Event.ID, Event.SyncID, Event.GetCaptionForID());
            // Starts checked only for an event whose ID is not -1 and that has a stored time; the
            // picker then shows that time's hour and minute.
            CheckBox.setChecked( Event.ID != -1  &&  storedTime != Default );
            if ( CheckBox.isChecked() ) {
                TimePicker.SetHour( DateTime.ToCalendar( storedTime ).get( Calendar.HOUR_OF_DAY ) );
                TimePicker.SetMinute( DateTime.ToCalendar( storedTime ).get( Calendar.MINUTE ) );
            }

            CheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking only opens the time dialog, and the time is saved once one is
                    // picked; unchecking saves Default straight away.
                    if ( isChecked )
                        TimePicker.OpenDialog();
                    else if ( Action != null ) {
                        SetNotify();
                        Action.run();
                    }
                    ShowControls();
                }
            } );
            ShowControls();
        }

        void ShowControls() {
            if ( CheckBox.isChecked() )
                TimePicker.setVisibility( View.VISIBLE );
            else
                TimePicker.setVisibility( View.GONE );
        }

        void SetNotify() {
            // The stored time is the event's date, or today when EventDate is 0, at the picked
            // hour and minute; an unchecked box stores Default.
            if ( CheckBox.isChecked() )
                Global.EventList().NotifyArray.SetEventNotify( Event, DateTime.GetDateWithTime( Event.EventDate == 0 ? DateTime.SavedTodayLong : Event.EventDate, TimePicker.GetHour(), TimePicker.GetMinute() ) );
            else
                Global.EventList().NotifyArray.SetEventNotify( Event, Default );
        }
    }


    void SetNotification( Event E ) {
        // Only events dated today or undated (EventDate 0) get an alarm.
        if ( DateTime.IsTodayDate( E.EventDate ) || ( E.EventDate == 0 ) ) {
            long Time = GetEventNotify( E.ClassName, E.ID, E.SyncID, E.GetCaptionForID() );
            // A time up to one minute in the past is still scheduled, so a time picked for the
            // current minute still fires.
            if ( NotifyEnabled && Time != Default && Time >= DateTime.NowLong() - DateTime.MillsInMinute ) {
                Intent AIntent = new Intent( Global.Context, AlarmReciever.class );
                AIntent.setAction("HandyClockEventNotify");
                AIntent.putExtra( "ClassName", E.ClassName );
                AIntent.putExtra( "ID", E.ID );
                AIntent.putExtra( "SyncID", E.SyncID );
                AIntent.putExtra( "EventCaption", E.GetEventCaption( false, false, false ) );
                AIntent.putExtra( "CaptionForID", E.GetCaptionForID()  );
                AIntent.putExtra( "WidgetID", E.WidgetID );
                AIntent.putExtra( "EventDate", E.EventDate );

                // unique data keeps alarms of different events apart
                AIntent.setData( Uri.fromParts( "HandyClock", "event_" + E.SyncID, String.valueOf( E.ID ) ) );

                // Request code 0 is shared by all events, so PendingIntent matching relies on the
                // action and data set above; extras are not part of that match.
                PendingIntent AlarmPIntent = PendingIntent.getBroadcast( Global.Context, 0, AIntent, Widget.GetActionPIFlags() );

                AlarmManager AlarmManager = (AlarmManager) Global.Context.getSystemService(Context.ALARM_SERVICE);
                // setAndAllowWhileIdle lets the RTC_WAKEUP alarm fire even in Doze; the time is
                // passed through DateTime.LongToUTC before scheduling.
                AlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, DateTime.LongToUTC( Time ), AlarmPIntent);
            }
        }
    }

    void ShowNotification( Intent AIntent ) {
        boolean WithSound = Global.GetPref( "eventNotificationWithSound", false );
        Uri SoundUri =  Uri.parse( Global.Prefs_2.getString( "eventNotificationMelody", Settings.System.DEFAULT_NOTIFICATION_URI.toString() ) );

        Event E = EventList.GetEventByIntent( AIntent );
        // The live event's date is preferred; when the event is no longer found, the date carried
        // in the alarm's extras is used.
        long EventDate = E != null ? E.EventDate : AIntent.getLongExtra( "EventDate", 0 );
        if ( EventDate == 0 || DateTime.IsTodayDate( EventDate ) ) {
            Intent ContextMenuAIntent = new Intent( Global.Context, ContextMenu.class );
            ContextMenuAIntent.setAction( "eventNotification" );
            // All alarm extras are passed on, so the context menu gets the same event identity.
            ContextMenuAIntent.putExtras( AIntent.getExtras() );

            Widget.SetPendingIntentFlag(ContextMenuAIntent);
            PendingIntent ContentPIntent = PendingIntent.getActivity( Global.Context, ContextMenu.GetPendingIntentRequestCode(), ContextMenuAIntent, PendingIntent.FLAG_UPDATE_CURRENT );

            RemoteViews ContentView = Widget.RemoteViews(R.layout.notification, R.layout.notification_nosh);
            ContentView.setTextViewText(R.id.notificationCaption, AIntent.getStringExtra("EventCaption"));
            if (Global.GetPref("colorNotificationText", false))
                Widget.SetupTextView(AIntent.getStringExtra("EventCaption"), ContentView, R.id.notificationCaption, Global.GetViewMainFontSize(), false);
            ContentView.setFloat(R.id.notificationCaption, "setTextSize", Global.GetMainFontSize("notificationFontSize"));

            Widget.SetBackGroundColor(ContentView, R.id.notificationRoot, Global.GetPrefColorDefID("notificationBackgroundColor", R.string.constDefaultBackGroundColor));
            // The delete button is hidden by default and shown only for Google calendar events.
            ContentView.setViewVisibility(R.id.notificationBtnDelete, View.GONE);
            SetupNotificationButton(AIntent, ContentView, INTENT_ACTION_EVENT_HIDE, R.id.notificationBtnHide, R.string.eventVisibilityHide);

            if (E != null && E instanceof CalendarEvent.GoogleCalendarEvent) {
                SetupNotificationButton(AIntent, ContentView, "HandyClockEventDelete", R.id.notificationBtnDelete, R.string.delete);
                ContentView.setViewVisibility(R.id.notificationBtnDelete, View.VISIBLE);
            }



            ContentView.setOnClickPendingIntent(R.id.notificationRoot, ContentPIntent);

            NotificationCompat.Builder Builder = new NotificationCompat.Builder( Global.Context, Global.EVENT_NOTIFICATION_CHANNEL_ID )
                    .setSmallIcon( EventNotifyArray.IconID )
                    .setContent( ContentView )
                    .setAutoCancel( true );

            NotificationManager NotificationManager = (NotificationManager) Global.Context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The tag plus the event ID cut to int identifies the notification, so a later alarm
            // for the same ID replaces it instead of adding another.
            NotificationManager.notify(NOTIF_TAG_NOTIFY_EVENT, (int) AIntent.getLongExtra("ID", -1), Builder.build());
        }
    }

    private void SetupNotificationButton(Intent AIntent, RemoteViews ContentView, final String action, final int BtnID, final int StringID) {
        Intent ClickIntent = new Intent(Global.Context, MainService.class);
        ClickIntent.setAction(action);
        ClickIntent.putExtras(AIntent.getExtras());
        // Uses the same data URI form as the alarm, so the hide and delete intents of different
        // events stay apart; with flags 0, an existing matching PendingIntent is returned with its
        // old extras.
        ClickIntent.setData(Uri.fromParts("HandyClock", "event_" + AIntent.getStringExtra("SyncID"), String.valueOf(AIntent.getLongExtra("ID", -1))));
        PendingIntent ClickPIntent = PendingIntent.getService(Global.Context, 0, ClickIntent, 0);

        ContentView.setOnClickPendingIntent(BtnID, ClickPIntent);

        ContentView.setFloat(BtnID, "setTextSize", Global.GetMainFontSize("notificationFontSize"));
    }

}
