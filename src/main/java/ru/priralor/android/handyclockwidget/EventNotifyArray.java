/*
 * Keeps, per event, the time of day a reminder should fire, saves that list to preferences and
 * turns it into alarms and notifications. Each Item is one record matched by class name plus ID,
 * SyncID and caption through EventList.IDsAreEqual. The constructor reloads saved records, and
 * SetEventNotifyInner updates or adds one and then rewrites the whole preference. GetEventNotify
 * moves a stored hour and minute onto today, SetNotification turns that into an AlarmManager
 * broadcast to AlarmReciever, and ShowNotification builds the notification from an intent carrying
 * the same extras. NotifyView is the checkbox and time picker row that writes choices back through
 * SetEventNotify.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Items stay in insertion order; every lookup scans the list and stops at the first item whose
 * class name and IDs match.
 */
public class EventNotifyArray extends ArrayList<EventNotifyArray.Item> {
	private static final long serialVersionUID = 1L;
	public static final long Default = -1;
	static final String INTENT_ACTION_EVENT_HIDE = "HandyClockEventHide";
	static final int IconID = android.R.drawable.ic_popup_reminder;
	private static final String cEmptySyncID = "-1";
	/**
	 * -1 is both the unset numeric ID and the Time value meaning no reminder, which
	 * SetEventNotifyInner leaves out of the saved string and GetEventNotify returns unchanged.
	 */
	private static final long cSyncID = -1;
    public static final String Key = "eventNotifyList";
    /**
     * When false, SetNotification schedules no alarm, but stored times are kept.
     */
    boolean NotifyEnabled = true;
    public static final float cMinutesInDay = 24*60;
	
	/**
	 * One saved reminder; Time is a full date-time value compared against DateTime.SavedTodayLong,
	 * not just an hour and minute.
	 */
	public class Item implements Serializable
    {
		long ID = cSyncID;
    	String SyncID = cEmptySyncID;
    	String ClassName = "";
    	String Caption = "";
    	long Time;
    	/**
    	 * Parses "ClassName;ID;Time;SyncID;Caption;". With fewer than four fields only ClassName
    	 * is set. A bad ID is ignored and stays -1, but a bad Time throws, and the loader skips the
    	 * line. SyncID and Caption are decoded; plain text reads as itself.
    	 */
    	Item( String string ) {
    		String[] list = TextUtils.split(string, ";" );
    		ClassName = list[0];
    		if ( list.length >= 4 ) {
        		if ( list[1] != null && list[1].length() > 0 )
					try {
						ID = Long.parseLong( list[1] );
					} catch ( Exception e) {
					}
        		Time = Long.parseLong( list[2] );
        		SyncID = Uri.decode( list[3] );
        		if ( list.length >= 5)
        			Caption = Uri.decode( list[4] );
    		}
    	}
    	Item( String className, long id, String syncID, String caption, long time ) {
    		ClassName = className;
    		SyncID = syncID;
    		Caption = caption;
    		// the numeric ID is kept only when there is no caption or sync ID to identify the event
    		if ( ( Caption == null || Caption.length() == 0 ) && (SyncID == null || SyncID.length() == 0) )
    			ID = id;
    		Time = time;
    	}
    	/**
    	 * SyncID and Caption are written %-encoded, '_' too, so they hold neither separator.
    	 */
    	public String toString() {
    		return ClassName+";"+String.valueOf(ID)+";"+String.valueOf(Time)+";"+Encode(SyncID)+";"+Encode(Caption)+";";    		
    	}

    	/**
    	 * Uri.encode already escapes ';' but leaves '_' as is, so the replace keeps the record
    	 * separator out; for example "Tea; 5_pm" becomes "Tea%3B%205%5Fpm".
    	 */
    	private String Encode( String text ) {
    		return text == null ? null : Uri.encode( text ).replace( "_", "%5F" );
    	}

    	
    }
	
	public EventNotifyArray() {

		DateTime.SavedNow();
		try {
			final String saved = Global.Prefs_2.getString( Key, "");
			// Records are joined with '_' by SetEventNotifyInner, and Encode keeps that character
			// out of the text fields.
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('_');
			splitter.setString( saved );
			for( final String line: splitter ) {
				try {
					EventNotifyArray.Item item = new EventNotifyArray.Item( line );
					// Only reminders from the start of today onward survive a reload; a stored
					// Time of -1 also fails this test.
					if ( item.Time >= DateTime.SavedTodayLong )
						add( item );
				} catch ( Exception e ) {
					DebugApp.AddErrorToLog( null, e );
				}
			}
	    } catch ( Exception e ) {
			DebugApp.AddErrorToLog( null, e );		
	    }
	}
	/**
	 * Stores the time and clears the event's cached data; the string overload below requests a
	 * redraw through NotifyToDraw instead.
	 */
	public void SetEventNotify( Event e, long time ){
		SetEventNotifyInner( e.ClassName, e.ID, e.SyncID, e.GetCaptionForID(), time );

		Global.EventListView.SetNeedsUpdate( true );
        e.InvalidateCache();
	}
	public void SetEventNotify( String className, long ID, String syncID, String caption, long time ){
    	SetEventNotifyInner( className, ID, syncID, caption, time );
    	
    	Global.EventListView.SetNeedsUpdate( true );
    	Global.EventList().NotifyToDraw( "SetEventNotify", false );
	}
	/**
	 * Updates the first item with the same class name and matching IDs, or appends a new one, then
	 * rewrites the whole preference from the list. Passing -1 as time keeps the item in memory but
	 * drops it from the saved string, so it is gone after the next load.
	 */
	void SetEventNotifyInner( String className, long ID, String syncID, String caption, long time ){
		boolean found = false;
		for ( EventNotifyArray.Item item: this )
			if ( EventList.IDsAreEqual ( item.ID, item.SyncID, item.Caption, ID, syncID, caption ) && item.ClassName.equals( className ) ) { 
				item.Time = time;
				found = true;
				break;
			}
		if ( ! found )
			add( new EventNotifyArray.Item( className, ID, syncID, caption, time ) );
		
		final StringBuilder listSave = new StringBuilder();
		for ( EventNotifyArray.Item item: this )
			if ( item.Time != cSyncID && item.Time >= DateTime.SavedTodayLong ) 
				listSave.append( item.toString() + "_" );
		Global.SetPrefAsync( Key, listSave.toString() );
	}
	long GetEventNotify( Event event ){
		return GetEventNotify( event.ClassName, event.ID, event.SyncID, event.GetCaptionForID() );
	}
	/**
	 * Returns -1 when no item matches or the match holds -1; otherwise only the stored hour and
	 * minute are kept and placed on today's date, so a time saved as 08:30 on a later day still
	 * returns today at 08:30.
	 */
	public long GetEventNotify( String className, long ID, String syncID, String caption ){
		long result = cSyncID;
		for ( EventNotifyArray.Item item: this )
			if ( EventList.IDsAreEqual ( item.ID, item.SyncID, item.Caption, ID, syncID, caption ) && item.ClassName.equals( className ) ) {
				if ( item.Time == cSyncID )
					result = item.Time;
				else {
					Calendar cal = DateTime.LongToCalendar( item.Time );
					result = DateTime.GetDateWithTime( DateTime.SavedTodayLong, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE) );
				}
				break;
			}
		return result;
	}	
	/**
	 * Acts only for events dated today or carrying no date (0), and only when a reminder exists
	 * that is at most one minute in the past.
	 */
	void SetNotification( final Event event ) {
		if ( DateTime.IsTodayDate( event.EventDate ) || event.EventDate == 0 ) {
			final long time = GetEventNotify( event.ClassName, event.ID, event.SyncID, event.GetCaptionForID() );
			// Example: at 10:00:30 a reminder for 09:59:45 is still scheduled and fires at once,
			// while one for 09:59:00 is skipped.
			if ( NotifyEnabled && time != -1 && time >= DateTime.NowLong() - DateTime.MillsInMinute.intValue() ) { 
				Intent intent = new Intent( Global.Context, AlarmReciever.class );
				intent.setAction( "HandyClockEventNotify" );
				intent.putExtra( "ClassName", event.ClassName );
				intent.putExtra( "ID", event.ID );
				intent.putExtra( "SyncID", event.SyncID );
				intent.putExtra( "EventCaption", event.GetEventCaption( false, false, false ) );
				intent.putExtra( "CaptionForID", event.GetCaptionForID() );
				intent.putExtra( "WidgetID", event.WidgetID );
				intent.putExtra( "EventDate", event.EventDate );
				// The data URI built from SyncID and ID makes each event's intent distinct for
				// PendingIntent matching, so events get separate alarms, while rescheduling the
				// same event replaces its earlier alarm.
				intent.setData( Uri.fromParts( "HandyClock", "event_" + event.SyncID, String.valueOf( event.ID ) ) );
				// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
				// so the alarm carries this event's current data.
				final PendingIntent pIntent = PendingIntent.getBroadcast( Global.Context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager mgr = (AlarmManager)Global.Context.getSystemService( Context.ALARM_SERVICE );
	            // Type 0 is RTC_WAKEUP; on API 23 and later setAndAllowWhileIdle lets the alarm
	            // fire in Doze, and older versions use plain set.
	            if ( Build.VERSION.SDK_INT >= 23 )
	                mgr.setAndAllowWhileIdle( 0, DateTime.LongToUTC( time ), pIntent  );
	            else
	            	mgr.set( 0, DateTime.LongToUTC( time ), pIntent  );				
			}
		}
	}
	/**
	 * Handles an intent carrying the extras set in SetNotification; when the event can no longer
	 * be found, its date comes from the EventDate extra, and nothing is shown unless that date is
	 * 0 or today.
	 */
	@SuppressLint("NewApi")
	void ShowNotification( final Intent serviceIntent ) {
		final boolean withSound = Global.GetPref( "eventNotificationWithSound", false );
		final Uri melodyURI = Uri.parse( Global.Prefs_2.getString( "eventNotificationMelody", Settings.System.DEFAULT_NOTIFICATION_URI.toString()) );

		final Event event = EventList.GetEventByIntent( serviceIntent );
		final long eventDate = event != null ? event.EventDate : serviceIntent.getLongExtra("EventDate", 0 );

		if ( eventDate == 0 || DateTime.IsTodayDate( eventDate ) ) {
			final Intent intent = new Intent( Global.Context, ContextMenu.class );
			intent.setAction( "eventNotification" );
			// Copying all extras lets the context menu opened from the notification receive
			// ClassName, ID, SyncID and both captions.
			intent.putExtras( serviceIntent.getExtras() );
			Widget.SetPendingIntentFlag( intent );
			final PendingIntent pIntent = PendingIntent.getActivity( Global.Context, ContextMenu.GetPendingIntentRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT );
			Notification nf;
			// Below API 11 a plain notification is built with the caption as ticker text; later
			// versions use the custom layout with hide and delete buttons.
			if (Build.VERSION.SDK_INT < 11 )
				nf = new Notification( IconID, serviceIntent.getStringExtra("EventCaption"), System.currentTimeMillis() );
			else {
				final RemoteViews views =  Widget.RemoteViews( R.layout.notification, R.layout.notification_nosh );
				if ( Global.GetPref("colorNotificationText", false) )
					Widget.SetupTextView( serviceIntent.getStringExtra("EventCaption"), views, R.id.notificationCaption, Global.GetMainFontSize( null ), false );
				Widget.SetBackGroundColor( views, R.id.notificationRoot, Global.GetPrefColorDefID( "notificationBackgroundColor", R.string.constDefaultBackGroundColor ) );
				// The delete button starts hidden and is shown only for
				// CalendarEvent.GoogleCalendarEvent events.
				views.setViewVisibility( R.id.notificationBtnDelete, View.GONE );
				SetupNotificationButton( serviceIntent, views, INTENT_ACTION_EVENT_HIDE, R.id.notificationBtnHide, R.string.eventVisibilityHide );
				if ( event != null && event instanceof CalendarEvent.GoogleCalendarEvent ) {
					SetupNotificationButton( serviceIntent, views, "HandyClockEventDelete", R.id.notificationBtnDelete, R.string.delete );
					views.setViewVisibility( R.id.notificationBtnDelete, View.VISIBLE );
				}
			    views.setOnClickPendingIntent( R.id.notificationRoot, pIntent ); 
	
				nf = new Notification.Builder( Global.Context )
				.setSmallIcon(IconID)
			    .setContent(views)
			    .build();
			}
			if ( withSound )
				nf.sound = melodyURI;
			// Tapping the notification removes it.
			nf.flags |= Notification.FLAG_AUTO_CANCEL;
			NotificationManager nfManager = (NotificationManager)Global.Context.getSystemService( Context.NOTIFICATION_SERVICE ); 
			// The tag is the class name and the id is the event ID, so a second reminder for the
			// same event replaces the first instead of stacking.
			nfManager.notify( serviceIntent.getStringExtra("ClassName"), (int)serviceIntent.getLongExtra("ID", -1), nf );
		}
	}
	/**
	 * Each button sends its action to MainService with the original extras; the data URI matches
	 * the one in SetNotification, so the buttons of different events get separate PendingIntents
	 * despite the shared request code 0.
	 */
	private void SetupNotificationButton( final Intent intent, final RemoteViews views, final String action, int btnID, int btnCaptionID ) {
		final Intent intentOnClick = new Intent( Global.Context, MainService.class );
		intentOnClick.setAction( action );
		intentOnClick.putExtras( intent.getExtras() );
		intentOnClick.setData( Uri.fromParts( "HandyClock", "event_"+intent.getStringExtra("SyncID"), String.valueOf( intent.getLongExtra("ID", -1 ) ) ) );
		final PendingIntent pIntent = PendingIntent.getService( Global.Context, 0, intentOnClick, 0 );
		views.setOnClickPendingIntent( btnID, pIntent );
		views.setTextViewText( btnID, Global.Context.getString( btnCaptionID ) );
		
		
	}

	/**
	 * Adds a row with a notification checkbox and a time picker for one event to the given layout;
	 * when action is not null it runs after each saved change, and when it is null nothing is
	 * saved from the row.
	 */
	class NotifyView {
		CheckBox CheckBox;
		TimePicker TimePicker;
		private Event notifyEvent;

		public NotifyView( final LinearLayout layout, final Event event, final Runnable action ) {
			notifyEvent = event;
			final LinearLayout hLayout = new LinearLayout( Global.Context );
			hLayout.setOrientation( LinearLayout.HORIZONTAL );
			layout.addView( hLayout );
			CheckBox = Event.AddCheckBox( hLayout, null, R.string.notification );
			TimePicker = new TimePicker( layout.getContext(), R.string.notification, new TimePicker.OnTimeSelect() {
				@Override
				public void Run(int hour, int minute) {
					if ( action != null ) {
						SetNotify();
						action.run();
					}
				}
			}  );
			hLayout.addView( TimePicker );
			long notifyTime = Global.EventList().NotifyArray.GetEventNotify( event.ClassName, event.ID, event.SyncID, event.GetCaptionForID() );
			// Starts checked only for events with an ID and an existing reminder, and only then
			// does the picker show that reminder's hour and minute.
			CheckBox.setChecked( event.ID != -1 && notifyTime != -1 );
			if ( CheckBox.isChecked() ) {
				TimePicker.SetHour( DateTime.LongToCalendar( notifyTime ).get(Calendar.HOUR_OF_DAY) );
				TimePicker.SetMinute( DateTime.LongToCalendar( notifyTime ).get(Calendar.MINUTE) );
			}
			CheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
					// Checking only opens the picker, and the time is saved in the OnTimeSelect
					// callback; unchecking saves -1 at once, which removes the reminder.
					if ( isChecked )
						TimePicker.OpenDialog();
					else
						if ( action != null ) {
							SetNotify();
							action.run();
						}
					ShowControls();	
				}
			});
			ShowControls();
		}
		void ShowControls() {
			if ( CheckBox.isChecked() )
				TimePicker.setVisibility( View.VISIBLE );
			else 
				TimePicker.setVisibility( View.GONE );
		}
        /**
         * Undated events (EventDate 0) use today's date: picking 07:15 for one stores today at
         * 07:15.
         */
        void SetNotify() {
			if ( CheckBox.isChecked() )
				Global.EventList().NotifyArray.SetEventNotify( notifyEvent, DateTime.GetDateWithTime( notifyEvent.EventDate == 0 ? DateTime.SavedTodayLong : notifyEvent.EventDate, TimePicker.GetHour(), TimePicker.GetMinute() ) );
			else 
				Global.EventList().NotifyArray.SetEventNotify( notifyEvent, -1 );
		}
	}								
}
