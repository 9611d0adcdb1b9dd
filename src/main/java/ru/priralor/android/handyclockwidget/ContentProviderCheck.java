/*
 * Records, for each external content-provider source, whether its events are shown and whether its
 * last update succeeded, and builds a one-line widget row reporting a failed query. GetList takes
 * a snapshot of these flags at call time, IsError picks out sources that are shown but failed, and
 * CreateRemoteViews formats the failure message with the source name and opens it in a message box
 * on click.
 */
package ru.priralor.android.handyclockwidget;

import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class ContentProviderCheck {
    boolean mShowEventType;
    boolean mLastUpdateSuccess;
    String mAppName;

    public ContentProviderCheck(boolean showEventType, boolean lastUpdateSuccess, String appName ) {
        mShowEventType = showEventType;
        mLastUpdateSuccess = lastUpdateSuccess;
        mAppName = appName;
    }
    /**
     * A hidden source never counts as an error, even if its last update failed.
     */
    boolean IsError() {
        return mShowEventType && ! mLastUpdateSuccess;
    }
    /**
     * The small image is hidden and the text is forced to a single line.
     */
    RemoteViews CreateRemoteViews( ScrollRemoteViewsFactory.ScrollItem scrollItem ) {
        String s = String.format( Global.Context.getString( R.string.appContentProviderQueryFailed ),
                mAppName );
        RemoteViews views = Widget.RemoteViews( R.layout.text_width_fill, R.layout.text_width_fill_nosh );
        views.setViewVisibility(R.id.eventImageSmall, View.GONE );
        Widget.SetupTextView( s, views, R.id.textText, Global.GetMainFontSize( null ), false);
        views.setBoolean(R.id.textText, "setSingleLine", true);
        Widget.SetOnClick( views, R.id.textText, MessageBox.GetIntent( s ), scrollItem );
        return views;
    }

    static ArrayList<ContentProviderCheck> GetList(){
        ArrayList<ContentProviderCheck> list = new ArrayList<>();
        list.add( new ContentProviderCheck( TickTaskEvent.ShowEventType(), TickTaskEvent.LastUpdateSuccess, "TickTick Tasks" ) );
        list.add( new ContentProviderCheck( GTasksEvent.ShowEventType(), GTasksEvent.LastUpdateSuccess, "GTasks" ) );
        list.add( new ContentProviderCheck( CalenGooEvent.ShowEventType(), CalenGooEvent.LastUpdateSuccess, "CalenGoo" ) );
        list.add( new ContentProviderCheck( BalanceBYWeather.ShowEventType(), BalanceBYWeather.LastUpdateSuccess, "BalanceBY" ) );
        // Two entries carry the name "BalanceBY", so either can produce the same message.
        list.add( new ContentProviderCheck( Global.Store.WSBalanceByList.ShowEventType(), Global.Store.WSBalanceByList.LastUpdateSuccess, "BalanceBY" ) );
        list.add( new ContentProviderCheck( Global.Store.WSAnyBalanceList.ShowEventType(), Global.Store.WSAnyBalanceList.LastUpdateSuccess, "AnyBalance" ) );
        return list;
    }
}
