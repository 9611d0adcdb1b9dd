/*
 * Gives the list widget host one of two shared factories held in Global, chosen by the withTime
 * extra; a missing extra selects ScrollRemoteViewsFactory_2. Global.Init runs first so those
 * factories are available.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetScrollService extends RemoteViewsService {

    final static String EXTRA_WITH_TIME = "withTime";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Global.Init( this );
        EventLog.Write( "RemoteViewsFactory.onGetViewFactory()" );
        if ( intent.getBooleanExtra( EXTRA_WITH_TIME, false ) )
            return Global.ScrollRemoteViewsFactoryWithTime;
        else
            return Global.ScrollRemoteViewsFactory_2;
    }
}
