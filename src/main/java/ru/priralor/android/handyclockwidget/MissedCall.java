/*
 * Supplies a widget block for the newest unread missed call, built from the system call log. The
 * constructor registers a content observer on the call log. While the missed-call preference is
 * on, each change recounts unread missed calls into IsExists and asks all widgets to redraw.
 * CreateRemoteViews runs the same query and renders the first row's time and caller, with a tap
 * broadcast carrying "SetReadMissedCalls". SetAllCallAsRead marks every row of that query as read.
 */
package ru.priralor.android.handyclockwidget;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

public final class MissedCall extends WidgetSource
{
	/**
	 * True when the last query found at least one unread missed call; left unchanged when the
	 * query returns null.
	 */
	boolean IsExists;
	
	public MissedCall()
	{
		super( "Missed" );
		// The second argument, true, makes changes under any call-log sub-URI trigger onChangeCO
		// as well.
		Global.Context.getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, mContentObserver );
	}

	@Override
	public void onChangeCO( Uri uri )
	{
		boolean isEnabled = ShowEventType();
		if ( isEnabled )
		{
			try
			{
				Log.v("HandyClock", "MissedCallContentObserver.onChange");
				Cursor c = GetCursor();            
				if ( c != null )
					IsExists = c.getCount() > 0;
				EventList.CloseCursor(c);            
			}
			catch (Exception ex)
			{
				DebugApp.AddErrorToLog( null, ex );
			}
			// Update flags and the redraw are issued even when the query failed, and widgets are
			// drawn even while the screen is off.
			SetNeedsUpdate( true );
			Global.ScrollRemoteFactorySetNeedUpdate();
			Widget.DrawAllWidgets(Widget.When.EvenIfScreenOff, "MissedCall.onChange", false );
		}
	}


	static boolean ShowEventType() {
		return Global.GetPref("eventListWidgetShowMissedCallEvents", false);
	}

	@Override
	public RemoteViews CreateRemoteViews( WidgetType widgetType )
	{
		// Stays null, meaning no block is shown, when the preference is off, the query throws or
		// returns null, or there are no rows.
		RemoteViews result = null;
		if ( ShowEventType() )
		{
			try
			{
				Log.v("HandyClock", "MissedCallContentObserver.onChange");
				Cursor c = GetCursor();            
				if ( c != null )
				{            
				    if ( c.getCount() > 0 )
					{
				    	result = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_vertical_inner );                   
						result.removeAllViews( R.id.layoutVerticalRootInner );
						IsExists = true;
				        // Rows are sorted newest first, so the first row is the latest unread
				        // missed call.
				        c.moveToFirst();

				        long date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
				        Calendar calSale = DateTime.Get( date );

				        String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
				        if ( name == null || name.length() == 0 )
				        	name = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
				        
				        RemoteViews item = Widget.RemoteViews( R.layout.widget_missedcall, R.layout.widget_missedcall_nosh ); 

						Intent intent = new Intent("ru.priralor.android.handyclockwidget.WIDGET_ACTION");
						intent.putExtra( "SetReadMissedCalls", true );
						// Tapping the item broadcasts the widget action with "SetReadMissedCalls"
						// set.
						PendingIntent pIntent = PendingIntent.getBroadcast(Global.Context, ContextMenu.GetPendingIntentRequestCode(), intent, 0 );
						item.setOnClickPendingIntent( R.id.missedCallLayout, pIntent);

						float fontSize = Global.GetMainFontSize("phoneEventsFontSize");
						Widget.SetupTextView( DateTime.TimeToStringMin(calSale), item, R.id.missedCallDate, fontSize, true);
                        Widget.SetupTextView( name, item, R.id.missedCallSender, fontSize, false);
				        
				        result.addView( R.id.layoutVerticalRootInner, item );
					}
				    else
				    	IsExists = false;
					EventList.CloseCursor(c);            
				}
			}
			catch (Exception ex)
			{
				DebugApp.AddErrorToLog( null, ex );
			}
		}
		
		return result;
	}
	Cursor GetCursor() 	{
		String[] projection = new String[] { 
				BaseColumns._ID, 
				CallLog.Calls.CACHED_NAME, 
				CallLog.Calls.NUMBER, 
				CallLog.Calls.DATE };
		// Selects only missed calls not yet marked read; sorting by date descending puts the
		// newest first.
		String where = java.lang.String.format("( %s = %d )", CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE );
		where += java.lang.String.format("AND ( %s = 0 )", CallLog.Calls.IS_READ );
		String sortOrder = CallLog.Calls.DATE + " DESC";
		Cursor c = EventList.GetCursor(android.provider.CallLog.Calls.CONTENT_URI, projection, where, null, sortOrder, true );
		return c;
	}

	void SetAllCallAsRead() {
		int result = 0;

		Cursor c = GetCursor();

		if ( c != null ) {
			// Calling moveToNext from the cursor's initial position visits every row, including
			// the first.
			while (c.moveToNext()) {
				String _id = c.getString(c.getColumnIndex(android.provider.BaseColumns._ID));

				ContentValues values = new ContentValues();
				values.put(CallLog.Calls.IS_READ, 1);
				// Each row is updated by its _ID, setting IS_READ to 1; result sums the number of
				// rows changed.
				result += Global.Context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
						CallLog.Calls._ID + "=" + _id, null);
			}
		}
		EventList.CloseCursor( c );
	}

}
