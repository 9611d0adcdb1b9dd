package ru.priralor.android.handyclockwidget.free;

import android.widget.RemoteViews;

class WidgetTimeSmall extends Widget {
    public WidgetTimeSmall() { super( 2, 1, WidgetTime21.class ); }
    @Override
    RemoteViews CreateRemoteViews() {

        RemoteViews wdg = CreateBackGround();
        RemoteViews view = Global.WSTimeView.CreateRemoteViews( WidgetSource.WidgetType.Home );
        wdg.addView( R.id.layoutWidgetContent, view );
        return wdg;
    }
}
