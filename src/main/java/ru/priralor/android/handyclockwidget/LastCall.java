/*
 * Shows the most recent outgoing call in the widget for a set number of minutes after it is
 * logged. The constructor subscribes to call-log changes. On each change, onChangeCO reads the
 * newest qualifying call into the shared fields Contact, Duration and LastDate, opens the display
 * window in HideTime, and asks every widget to redraw. CreateRemoteViews reads those same fields
 * while IsActive holds. Tapping the panel broadcasts a CloseLastCall action, and Hide turns the
 * panel off by clearing Enabled.
 */
package ru.priralor.android.handyclockwidget;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

public final class LastCall extends WidgetSource {

	boolean Enabled = false;
	String Contact = "";
	/**
	 * Starting at construction time means calls made before this object existed never match the
	 * query below.
	 */
	long LastDate = DateTime.NowLong(); 
	int Duration;
	Calendar HideTime = DateTime.Now();

	public LastCall()
	{
		super( "Last" ); 
		Global.Context.getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, mContentObserver);
	}
	
	@Override
	public void onChangeCO(Uri uri) 
	{
		// When the preference is off, change notifications are ignored, so calls made meanwhile
		// are never shown.
		if ( ShowEventType() ) 
			try
			{
	    		Log.v("HandyClock", "CallContentObserver.onChange");
				
				String[] projection = new String[] {
	        			CallLog.Calls._ID,
	        			CallLog.Calls.CACHED_NAME,
	        			CallLog.Calls.NUMBER,
	        			CallLog.Calls.DURATION,
	        			CallLog.Calls.DATE
	        	};
				// Matches outgoing calls that are newer than LastDate and actually connected
				// (duration above zero).
				String where = String.format( "( %s = %d )", CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE );
				where += String.format( "AND ( %s > %d )",  CallLog.Calls.DATE, DateTime.LongToUTC(LastDate) );
				where += String.format( "AND ( %s > 0 )",  CallLog.Calls.DURATION );
				// Newest first, so moveToFirst lands on the latest call.
				String orderBy = CallLog.Calls.DATE + " DESC";
	        	Cursor cur = EventList.GetCursor(CallLog.Calls.CONTENT_URI, projection, where, null, orderBy, true);
	        	if ( cur != null )
	        	{
					try {
		    		if ( cur.getCount() > 0 )
		    		{
	    				cur.moveToFirst();
	    				// Advancing LastDate keeps the same call from matching again on the next
	    				// call-log change.
	    				LastDate = DateTime.UTCToLong( cur.getLong( cur.getColumnIndex( android.provider.CallLog.Calls.DATE ) ) );
	    				Contact = cur.getString( cur.getColumnIndex( CallLog.Calls.CACHED_NAME ) );
	    				// An empty cached name falls back to the dialled number.
	    				if ( Contact == null || Contact.length() == 0 )
	    					Contact = cur.getString( cur.getColumnIndex( CallLog.Calls.NUMBER ) );
	    				Duration = cur.getInt( cur.getColumnIndex( CallLog.Calls.DURATION ) );
	    
	    				// For example, a setting of 5 keeps the panel visible until 5 minutes
	    				// after this change was observed, not after the call itself.
	    				final int minutes = Global.GetPrefIntDefID("eventListWidgetLastCallMinutesToShow", R.string.constDefaultLastCallMinutesToShow);
	    				HideTime = DateTime.Now();
	    				HideTime.add( Calendar.MINUTE, minutes); 		
	    				
	    				Enabled = true;
	    				// Both update flags are set before the redraw so the redraw picks up the
	    				// new content.
	    				SetNeedsUpdate( true );
	    				Global.ScrollRemoteFactorySetNeedUpdate();
	    			
	    				Widget.DrawAllWidgets( Widget.When.EvenIfScreenOff, "LastCall.onChange", false);
	    	    		Log.v("HandyClock", "duration = " + String.valueOf(Duration));
		    		}
					} finally {
						EventList.CloseCursor(cur);
					}
	        	}
			}
	    	catch ( Exception e) 
	    	{
				DebugApp.AddErrorToLog( null, e );
			}
	}

	static boolean ShowEventType()
	{
		return Global.GetPref( "eventListWidgetShowLastCallEvents", false);
	}
	
	@Override
	public android.widget.RemoteViews CreateRemoteViews( WidgetSource.WidgetType widgetType )
	{
		RemoteViews result = null;
		final int borderColor = Global.GetPrefColorDefID("eventListWidgetLastCallBorderColor", R.string.constDefaultLastCallBorderColor);
		// Returns null when inactive, so callers must handle a missing view.
		if ( IsActive()  )
		{
			result = Widget.RemoteViews(R.layout.widget_lastcall, R.layout.widget_lastcall_nosh);
			
			Intent intent = new Intent( "ru.priralor.android.handyclockwidget.WIDGET_ACTION" );
			intent.putExtra( "CloseLastCall", true );
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					Global.Context, 
					ContextMenu.GetPendingIntentRequestCode(), 
					intent, 
					0  );
			
			result.setOnClickPendingIntent( R.id.lastCallLayout, pendingIntent );
			
			final float fontSize = Global.GetMainFontSize("phoneEventsFontSize"); 

			Widget.SetupTextView( Global.Context.getString( R.string.lastCallEvents ), result, R.id.lastCallTitle, fontSize, false );
			Widget.SetupTextView( Contact, result, R.id.lastCallContact, fontSize, false );
			Widget.SetupTextView( GetDurationString(), result, R.id.lastCallDuration, fontSize, true );

			result = Widget.CreateRemoteViewWithColoredBorder(borderColor, true, result, null);

		}
		
		
		return result;
	}
	
	boolean IsActive()
	{
		// Requires both a recorded call and a hide time still in the future; either condition
		// alone hides the panel.
		return Enabled && DateTime.Now().before( HideTime );
	}

	private String GetDurationString() 
	{
		// Duration is in seconds, so 125 gives sec 5 and min 2, printed as 02:05.
		final int sec = Duration % 60;
		final int min = ( Duration - sec ) / 60;
		// Duration * 1000L is done in long arithmetic, and the interval is measured from the
		// moment the call ended.
		String result = String.format( "%02d:%02d, %s", min, sec, DateTime.IntervalFromNowToString( LastDate +  Duration * 1000L, true )  ); 
		return result;
	}

	void Hide()
	{
		Enabled = false;
	}
}
