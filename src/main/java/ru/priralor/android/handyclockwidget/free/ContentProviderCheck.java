/*
 * Decides, for five provider-backed event sources, whether the widget should show a "query failed"
 * row. GetList snapshots each source's show preference and last-update result when it is called.
 * IsError is true only for a shown source whose last update failed. CreateRemoteViews builds a
 * single-line row naming the app, and a click on it opens a message box with the same text.
 */
package ru.priralor.android.handyclockwidget.free;

import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

class ContentProviderCheck
{
    private final boolean mShowEventType;
    private final boolean mLastUpdateSuccess;
    private final String mAppName;

    private ContentProviderCheck( boolean aIsShow, boolean aLastUpdateSuccess, String aAppName )
    {
        mShowEventType = aIsShow;
        mLastUpdateSuccess = aLastUpdateSuccess;
        mAppName = aAppName;
    }

    boolean IsError()
    {
        // A hidden source never reports an error, even when its last update failed.
        return mShowEventType && ! mLastUpdateSuccess;
    }

    RemoteViews CreateRemoteViews( ScrollRemoteViewsFactory.ScrollItem aScrollItem )
    {
        // The app name is substituted into the localized failure message.
        final String text = String.format( Global.Context.getString( R.string.appContentProviderQueryFailed ), mAppName );
        RemoteViews rv = Widget.RemoteViews( R.layout.text_width_fill, R.layout.text_width_fill_nosh );
        rv.setViewVisibility( R.id.eventImageSmall, View.GONE );
        Widget.SetupTextView( text, rv, R.id.textText, Global.GetMainFontSize( null ), false );
        // Kept to one line in the list; the click handler shows the full text.
        rv.setBoolean(R.id.textText, "setSingleLine", true );
        Widget.SetOnClick( rv, R.id.textText, MessageBox.GetIntent( text ), aScrollItem );
        return rv;
    }
    static ArrayList<ContentProviderCheck> GetList()
    {
        ArrayList<ContentProviderCheck> list = new ArrayList<ContentProviderCheck>();
        // Values are read once here, so later updates are reflected only by a fresh GetList call.
        list.add( new ContentProviderCheck( TickTaskEvent.ShowEventType(), TickTaskEvent.LastUpdateSuccess, "TickTick Tasks" ) );
        list.add( new ContentProviderCheck( GTasksEvent.ShowEventType(), GTasksEvent.LastUpdateSuccess, "GTasks" ) );
        list.add( new ContentProviderCheck( CalenGooEvent.ShowEventType(), CalenGooEvent.LastUpdateSuccess, "CalenGoo" ) );
        list.add( new ContentProviderCheck( Global.Store.WSBalanceByList.ShowEventType(), Global.Store.WSBalanceByList.LastUpdateSuccess, "BalanceBY" ) );
        list.add( new ContentProviderCheck( Global.Store.WSAnyBalanceList.ShowEventType(), Global.Store.WSAnyBalanceList.LastUpdateSuccess, "AnyBalance" ) );

        return list;
    }
}
