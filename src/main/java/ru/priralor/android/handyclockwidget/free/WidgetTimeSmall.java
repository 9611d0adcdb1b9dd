package ru.priralor.android.handyclockwidget.free;

import android.widget.RemoteViews;

class WidgetTimeSmall extends Widget {
    public WidgetTimeSmall() { super( 2, 1, WidgetTime21.class ); }
    @Override
    RemoteViews CreateRemoteViews() {

        RemoteViews wdg = CreateBackGround();
        // The time layout of the 2x1 widget; the previous widget may have left another one.
        Global.WSTimeView.LayoutID = R.layout.widgettime;
        RemoteViews view = Global.WSTimeView.CreateRemoteViews( WidgetSource.WidgetType.Home );
        wdg.addView( R.id.layoutWidgetContent, view );
        return wdg;
    }
}
