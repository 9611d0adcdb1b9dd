package ru.priralor.android.handyclockwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;

public class WidgetTimeEventListLocker extends BaseAppWidget
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Setup(context);
	}

	@Override
	public void onEnabled(Context context)
	{
		Setup(context);
	}

	private void Setup(Context context)
	{
		Global.Init( context );
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			Global.ScrollRemoteViewsFactoryLocker.SetupListView(context);
	}
}
