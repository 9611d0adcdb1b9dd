/*
 * Repeats its parent's setup, but binds the scrolling list to ScrollRemoteViewsFactory_2 instead
 * of the with-time factory, unless preferences turn scrolling off.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;

public class WidgetEventListScroll extends WidgetTimeEventListScroll {

    @Override
    void Setup( Context context ) {
        Global.Init( context );
        MainService.CheckStarted();
        if ( Prefs.mEventListViewWithoutScroll )
            Widget.DrawAllWidgets( Widget.When.EvenIfScreenOff, " Setup", true );
        else
            Global.ScrollRemoteViewsFactory_2.SetupListView( context );
    }
}
