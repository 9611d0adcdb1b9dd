/*
 * Tracks the most recent connected outgoing call and shows it in the widget for a configurable
 * number of minutes. A content observer on the call log triggers onChangeCO, which queries calls
 * newer than LastDate. For a match it stores the contact, the duration and a hide time, then
 * redraws all widgets. CreateRemoteViews draws the call card while IsActive holds and wires a tap
 * to a "CloseLastCall" broadcast. Hide clears the flag.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

public final class LastCall extends WidgetSource {
	boolean Enabled = false;
	String Contact = "";
	int Duration;
	/**
	 * Starts at construction time, so calls older than this object are not shown; each call that
	 * is shown moves it forward.
	 */
	long LastDate = DateTime.NowLong();
	Calendar HideTime = DateTime.Now();
	
	public LastCall()
	{
		super( "Last" );
		Register( CallLog.Calls.CONTENT_URI );
	}

	@Override 
	public void onChangeCO(Uri thenChangedUri)
	{
		// Changes are ignored unless ShowEventType allows them, so nothing is queried or redrawn
		// while the feature is off.
		if ( !ShowEventType() )
			return;
		try
		{
			Log.v("HandyClock", "CallContentObserver.onChange" );
			final String aColNameId = CallLog.Calls._ID;
			final String aColNameName = CallLog.Calls.CACHED_NAME;
			final String aColNameNumber = CallLog.Calls.NUMBER;
			final String aColNameDuration = CallLog.Calls.DURATION;
			final String aColDate = CallLog.Calls.DATE;
			String [] aColNames = { 
					aColNameId,
					aColNameName,
					aColNameNumber,
					aColNameDuration,
					aColDate
			};
			
			// Locale.US keeps the numbers in ASCII digits inside the SQL text. This clause limits
			// results to outgoing calls.
			String aWhereCalledOnly = String.format( Locale.US, "( %s = %d )", CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE );
			String aWhereDate = String.format( Locale.US, "AND ( %s > %d )", aColDate, DateTime.LongToUTC( LastDate ) );
			// Zero-length calls are excluded, so a call that was not connected does not replace
			// the shown one.
			final String aWhereDuration = String.format( "AND ( %s > 0 )", aColNameDuration );
			// The parts are joined directly, giving "( type = X )AND ( date > N )AND ( duration >
			// 0 )".
			String aWhere = aWhereCalledOnly + aWhereDate + aWhereDuration;
			Cursor aCursor = EventList.GetCursor(CallLog.Calls.CONTENT_URI, aColNames, aWhere, null, CallLog.Calls.DEFAULT_SORT_ORDER, true );
			if (aCursor == null)
				return;
			try {
			if ( aCursor.getCount() > 0 ) {
				// DEFAULT_SORT_ORDER is newest first, so the first row is the latest matching
				// call.
				aCursor.moveToFirst();
				// Converted with UTCToLong, the counterpart of the LongToUTC used when the query
				// is built.
				LastDate = DateTime.UTCToLong(aCursor.getLong(aCursor.getColumnIndex( CallLog.Calls.DATE )));
				Contact = aCursor.getString(aCursor.getColumnIndex( aColNameName ));
				// If the log has no cached name, the number is looked up in contacts. That lookup
				// can still return null.
				if ( Contact == null || Contact.length() == 0 )
					Contact = queryPhone( aCursor.getString(aCursor.getColumnIndex( aColNameNumber )) );
				Duration = aCursor.getInt(aCursor.getColumnIndex( aColNameDuration ));
				int aMinutesToShow = Global.GetPrefIntDefID( "eventListWidgetLastCallMinutesToShow", R.string.constDefaultLastCallMinutesToShow );
				HideTime = DateTime.Now();
				// With a setting of 5, the card hides 5 minutes after this change is observed, not
				// 5 minutes after the call ended.
				HideTime.add(Calendar.MINUTE, aMinutesToShow );
				Enabled = true;
				SetNeedsUpdate();
				Global.ScrollRemoteFactorySetNeedUpdate();
				Widget.DrawAllWidgets(Widget.When.EvenIfScreenOff, "LastCall.onChange", false );
				Log.v("HandyClock", "duration = " + String.valueOf( Duration ) );
			}
			} finally {
				// The finally block closes the cursor even when reading a column throws.
				EventList.CloseCursor(aCursor);
			}
		}
		catch ( final Exception e )
		{
			DebugApp.AddErrorToLog(null, e);
		}    	
	}

	/**
	 * Returns the display name of the first contact matching the number, or null when none
	 * matches.
	 */
	static String queryPhone(final String thePhoneNumber) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(thePhoneNumber));
		Cursor cursor = Global.Context.getContentResolver().query(uri,new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME }, null,null, null);
		String aResult = null;
		if (cursor.moveToFirst()) {
			aResult = cursor.getString(0);
		}
		cursor.close();
		return aResult;
	}

	static boolean ShowEventType() {
		// Both the user setting and the permission check must pass.
		return	Global.GetPref( "eventListWidgetShowLastCallEvents", false ) && Global.HasSMSPermissions();
	}

	@Override
	public RemoteViews CreateRemoteViews(WidgetSource.WidgetType theWidgetType )
	{
		int aBorderColor = Global.GetPrefColorDefID( "eventListWidgetLastCallBorderColor", R.string.constDefaultLastCallBorderColor );

		RemoteViews aWidget = Widget.RemoteViews( R.layout.widget_lastcall, R.layout.widget_lastcall_nosh );
		if ( IsActive() ) {			
			aWidget.setViewVisibility( R.id.lastCallLayout, View.VISIBLE );

			Intent aIntent = Widget.CreateWidgetActionIntent( "CloseLastCall" );
			PendingIntent pi = PendingIntent.getBroadcast(Global.Context, ContextMenu.GetPendingIntentRequestCode(), aIntent, Widget.GetActionPIFlags() );
			aWidget.setOnClickPendingIntent( R.id.lastCallLayout, pi );

			float aFontSize = Global.GetMainFontSize("phoneEventsFontSize");
			Widget.SetupTextView( Global.Context.getString( R.string.lastCallEvents ), aWidget, R.id.lastCallTitle, aFontSize, false );
			Widget.SetupTextView( Contact, aWidget, R.id.lastCallContact, aFontSize, false );
			Widget.SetupTextView( GetDurationString(), aWidget, R.id.lastCallDuration, aFontSize, true );
			// Only the visible card is wrapped in the colored border; the hidden layout is
			// returned as is.
			return Widget.CreateRemoteViewWithColoredBorder(aBorderColor,  true, aWidget, null);
		}
		else {
			aWidget.setViewVisibility( R.id.lastCallLayout, View.GONE );
			return aWidget;
		}
	}
	boolean IsActive()
	{
		// The card stays active until HideTime passes, even if no new call arrives.
		return Enabled && DateTime.Now().before( HideTime );
	}

	private String GetDurationString() {
		// For Duration 125: (125 - 5) / 60 = 2 and 125 % 60 = 5, giving "02:05, " followed by the
		// interval from the call's end (LastDate plus the duration in milliseconds).
		return String.format("%02d:%02d, %s", ( Duration - (Duration % 60 ) ) / 60, Duration % 60, DateTime.IntervalFromNowToString(LastDate + Duration * 1000L, true, false ) );
	}

	void Hide() { Enabled = false; }  	
}
