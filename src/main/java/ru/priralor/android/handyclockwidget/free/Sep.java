/*
 * Widget source giving a vertical separator layout for each widget type except notifications,
 * which get null.
 */
package ru.priralor.android.handyclockwidget.free;

import android.widget.RemoteViews;

class Sep extends WidgetSource {
	public Sep() {
		super( "Sep" );
	}
	RemoteViews CreateRemoteViews( WidgetType type ) {
		if ( type == WidgetType.Notification )
			return null;
		return new RemoteViews( Global.Context.getPackageName(), R.layout.layout_vertical_sep );
	}
}
