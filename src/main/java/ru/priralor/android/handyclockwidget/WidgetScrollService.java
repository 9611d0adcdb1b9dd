/*
 * Hands the widget host one of three shared list factories held in Global, chosen by intent
 * extras: the locker flag wins over withTime, and with neither flag ScrollRemoteViewsFactory_2 is
 * returned.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetScrollService extends RemoteViewsService {

    static final String SCROLL_ACTION = "scroll_action";
    static final String EXTRA_ACTION = "extra_scroll_action";
    static final String EXTRA_IS_LOCKER = "isLocker";
    static final String EXTRA_WITH_TIME = "withTime";
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Global must be initialized before its factory fields are read.
        Global.Init( this );
        EventLog.Write( "RemoteViewsFactory.onGetViewFactory()" );
        return intent.getBooleanExtra( EXTRA_IS_LOCKER, false ) ? Global.ScrollRemoteViewsFactoryLocker :
               (intent.getBooleanExtra( EXTRA_WITH_TIME, false ) ? Global.ScrollRemoteViewsFactoryWithTime : Global.ScrollRemoteViewsFactory_2);
	}
}
