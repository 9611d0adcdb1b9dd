/*
 * Builds this widget's views by nesting the shared month calendar view, rendered for the home
 * screen, into the background's content area, under the WidgetMonthCalendar21 provider.
 */
package ru.priralor.android.handyclockwidget.free;

import android.widget.RemoteViews;

class WidgetMonthCalendar extends Widget {
    public WidgetMonthCalendar() { super( 2, 1, WidgetMonthCalendar21.class ); }

    @Override
    RemoteViews CreateRemoteViews() {

        RemoteViews wdg = CreateBackGround();
        RemoteViews calendar = Global.WSMonthCalendarView.CreateRemoteViews( WidgetSource.WidgetType.Home );
        wdg.addView( R.id.layoutWidgetContent, calendar );
        return wdg;
    }
}
