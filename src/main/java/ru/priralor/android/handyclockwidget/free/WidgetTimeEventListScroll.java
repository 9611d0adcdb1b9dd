/*
 * On both update and enable, sets up Global state, checks the main service, then either redraws
 * all widgets when preferences turn scrolling off or binds the list to the with-time factory.
 * Subclasses replace Setup to choose another factory.
 */
package ru.priralor.android.handyclockwidget.free;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class WidgetTimeEventListScroll extends BaseAppWidget {

    @Override
    public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Setup( context );
    }

    @Override
	public void onEnabled( Context context )
	{
        Setup( context );
	}

    void Setup( Context context ) {
        Global.Init( context );
        MainService.CheckStarted();
        if ( Prefs.mEventListViewWithoutScroll )
            Widget.DrawAllWidgets( Widget.When.EvenIfScreenOff, " Setup", true );
        else
            Global.ScrollRemoteViewsFactoryWithTime.SetupListView( context );
    }
}
