/*
 * Watches the call log and builds a widget row for the newest unread missed call. The constructor
 * registers the call-log URI, so onChangeCO runs on every change: it re-queries, records in
 * IsExists whether any unread missed call remains, flags this source and the scroll factory for
 * update, and redraws all widgets. CreateRemoteViews runs the same query to build the row, and a
 * tap on the row broadcasts the SetReadMissedCalls action. SetAllCallAsRead marks every matched
 * call as read. Both onChangeCO and CreateRemoteViews query only when ShowEventType allows it.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

public final class MissedCall extends WidgetSource {
    /**
     * Whether the last query found at least one unread missed call; left unchanged when the cursor
     * is null or the query throws.
     */
    boolean IsExists;

    public MissedCall() {
        super("Missed");
        Register(CallLog.Calls.CONTENT_URI);
    }

    @Override
    public void onChangeCO(Uri uri) {
        // While the source is disabled, nothing is re-queried or redrawn.
        if ( ShowEventType() ) {
            try {
                Log.v( "HandyClock", "MissedCallContentObserver.onChange" );
                Cursor cursor = GetCursor();
                if ( cursor != null ) {
                    IsExists = ( cursor.getCount() > 0 );
                }
                EventList.CloseCursor(cursor);
            }
            catch ( Exception e ) {
                DebugApp.AddErrorToLog(null, e);
            }

            // The update flags and the redraw still run when the query failed or returned a null
            // cursor.
            SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
            Widget.DrawAllWidgets( Widget.When.EvenIfScreenOff, "MissedCall.onChange", false);
        }
    }
    static boolean ShowEventType()
    {
        // True only when the preference is on and the permission check passes.
        return Global.GetPref( "eventListWidgetShowMissedCallEvents", false) && Global.HasSMSPermissions();
    }

    @Override
    public RemoteViews CreateRemoteViews(WidgetSource.WidgetType homeWidgetType) {
       // Stays null when the source is disabled, the cursor is null, no row matches, or any step
       // throws.
       RemoteViews remoteViews = null;
       if ( ShowEventType()  ) {
          try {
             Log.v("HandyClock", "MissedCallContentObserver.onChange");
             Cursor cursor = GetCursor();
             if ( cursor != null ) {
                if ( cursor.getCount() > 0 ) {
                   remoteViews = new RemoteViews(Global.Context.getPackageName(), R.layout.layout_vertical_inner);
                   remoteViews.removeAllViews(R.id.layoutVerticalRootInner);
                   IsExists = true;

                   // Rows come back sorted by date descending, so the first row is the most recent
                   // missed call, and only that one is shown.
                   cursor.moveToFirst();
                   Calendar date = DateTime.Get(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
                   String sender = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                   // With no cached contact name, the sender text is looked up from the raw number
                   // instead.
                   if (sender == null || sender.length() == 0)
                      sender = LastCall.queryPhone(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
                   RemoteViews l_missedCallRemoteViews = Widget.RemoteViews(R.layout.widget_missedcall, R.layout.widget_missedcall_nosh);
                   Intent intent = Widget.CreateWidgetActionIntent("SetReadMissedCalls");
                   PendingIntent pIntent = PendingIntent.getBroadcast(Global.Context, ContextMenu.GetPendingIntentRequestCode(), intent, Widget.GetActionPIFlags());
                   l_missedCallRemoteViews.setOnClickPendingIntent(R.id.missedCallLayout, pIntent);

                   float fontSize = Global.GetMainFontSize("phoneEventsFontSize");
                   Widget.SetupTextView(DateTime.TimeToStringMin(date), l_missedCallRemoteViews, R.id.missedCallDate, fontSize, true);
                   Widget.SetupTextView(sender, l_missedCallRemoteViews, R.id.missedCallSender, fontSize, false);

                   remoteViews.addView(R.id.layoutVerticalRootInner, l_missedCallRemoteViews);
                } else {
                   IsExists = false;
                }
                EventList.CloseCursor( cursor );
             }
          } catch (Exception e) {
             DebugApp.AddErrorToLog(null, e);
          }
       }
       return remoteViews;
   	}

   private Cursor GetCursor() {
      final String[] CALL_PROJECTION = new String[] {
         CallLog.Calls._ID,
         CallLog.Calls.CACHED_NAME,
         CallLog.Calls.NUMBER,
         CallLog.Calls.DATE
      };
      // The selection matches calls of the missed type whose read flag is 0. The two formatted
      // parts are joined directly.
      String cFilter = String.format(Locale.US, "( %s = %d )", CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE) +
                       String.format("AND ( %s = 0 )", CallLog.Calls.IS_READ);
      return EventList.GetCursor(CallLog.Calls.CONTENT_URI, CALL_PROJECTION, cFilter, null, "date DESC", true);
   }

   void SetAllCallAsRead()
   {
      final Cursor cursor = GetCursor();
      if ( cursor != null ) {
          while ( cursor.moveToNext() ) {
              String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
              ContentValues values = new ContentValues();
              values.put ( CallLog.Calls.IS_READ, 1 );
              // Each row is updated by its own _ID with the read flag set to 1, so the missed-call
              // query no longer matches those calls.
              Global.Context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, CallLog.Calls._ID + "=" + id, null );
          }
      }
      EventList.CloseCursor( cursor );
   }

}
