package ru.priralor.android.handyclockwidget.free;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part of the app widget service, which Robolectric leaves out: an update sent
 * for a provider class reaches each placed widget of that provider.
 */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget( ComponentName provider, RemoteViews views ) {
		updateAppWidget( getAppWidgetIds( provider ), views );
	}
}
