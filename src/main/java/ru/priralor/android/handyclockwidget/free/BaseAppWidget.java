/*
 * Handles widget-enable, update and options-change callbacks identically. Each runs three steps in
 * order: initialise Global from the context, check that MainService is started, then redraw all
 * widgets even when the screen is off.
 */
package ru.priralor.android.handyclockwidget.free;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class BaseAppWidget extends AppWidgetProvider {
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

		Global.Init(context);

		MainService.CheckStarted();

		// Every widget is redrawn, not only appWidgetId; the string names the callback that asked
		// for the redraw.
		Widget.DrawAllWidgets(Widget.When.EvenIfScreenOff, "BaseAppWidget.onAppWidgetOptionsChanged", true);
		
	}
	
	@Override
	public void onEnabled(Context context) {

		Global.Init(context);

		MainService.CheckStarted();

		Widget.DrawAllWidgets(Widget.When.EvenIfScreenOff, "BaseAppWidget.onEnabled", true);
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		Global.Init(context);

		MainService.CheckStarted();

		Widget.DrawAllWidgets(Widget.When.EvenIfScreenOff, "BaseAppWidget.onUpdate", true);
		
	}
}
