package ru.priralor.android.handyclockwidget.free;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	static final String EVENTS = "{ \"content://com.android.calendar/calendars\": [ { \"account_name\": \"me\", \"account_type\": \"LOCAL\", \"name\": \"Home\","
			+ " \"calendar_displayName\": \"Home\", \"calendar_access_level\": 700, \"visible\": 1, \"sync_events\": 1 } ],"
			+ " \"content://com.android.calendar/events\": [ { \"calendar_id\": 1, \"title\": \"Dentist\", \"dtstart\": \"@day+1 10:00\", \"dtend\": \"@day+1 11:00\","
			+ " \"eventTimezone\": \"UTC\", \"allDay\": 0 } ] }";

	/** Sets preferences as the settings screen does (the app reads its cache of them again); colours are ints, numbers are text. */
	static void Pref( Object... keyValues ) {
		SharedPreferences.Editor e = Global.Prefs_2.edit();
		for ( int i = 0; i < keyValues.length; i += 2 )
			if ( keyValues[i + 1] instanceof Boolean )
				e.putBoolean( (String) keyValues[i], (Boolean) keyValues[i + 1] );
			else if ( keyValues[i + 1] instanceof Integer )
				e.putInt( (String) keyValues[i], (Integer) keyValues[i + 1] );
			else
				e.putString( (String) keyValues[i], String.valueOf( keyValues[i + 1] ) );
		e.commit();
		Prefs.UpdateCache();
	}

	/** Places widgets of these providers on the home screen and lets the app start and draw; returns their views by provider. */
	@SuppressWarnings( "unchecked" )
	static Map<Class<?>, View> Place( Class<?>... providers ) throws Exception {
		ShadowAppWidgetManager home = shadowOf( AppWidgetManager.getInstance( RuntimeEnvironment.getApplication() ) );
		home.setAlwaysRecreateViewsDuringUpdate( true );
		for ( Class<?> provider : providers )
			home.createWidget( (Class<? extends AppWidgetProvider>) provider, R.layout.widgetroot );
		Settle();
		Map<Class<?>, View> views = new HashMap<>();
		for ( Class<?> provider : providers )
			views.put( provider, View( provider ) );
		return views;
	}

	/** What the placed widget of this provider shows now. */
	static View View( Class<?> provider ) {
		Context context = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance( context );
		return shadowOf( manager ).getViewFor( manager.getAppWidgetIds( new ComponentName( context, provider ) )[0] );
	}

	/**
	 * Lets the app run until its event list update (a worker thread) is done and drawn. Draws wait for a quiet
	 * period on the real clock (ScheduledUpdate), so each fake second also lets real time pass.
	 */
	static void Settle() throws InterruptedException {
		for ( int i = 0; i < 300; i++ ) {
			ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
			Start.StartServices();
			Thread.sleep( 120 );
			if ( i > 3 && Global.EventList().WasUpdated && Global.WSStatusMessage.GetProgressMessage().isEmpty() && !Global.EventList().mScheduledUpdate.IsUpdateScheduled() )
				break;
		}
	}

	static View Place( Class<?> provider ) throws Exception {
		return Place( new Class<?>[] { provider } ).get( provider );
	}

	/** The text a user sees in a view (visible text views, one a line). */
	static String Text( View view ) {
		StringWriter s = new StringWriter();
		try ( PrintWriter w = new PrintWriter( s ) ) {
			Start.Text( view, "", w );
		}
		return s.toString();
	}

	static boolean Shown( View view ) {
		for ( View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null )
			if ( v.getVisibility() != View.VISIBLE )
				return false;
		return true;
	}

	static final Class<?>[] CLOCKS = { WidgetTime21.class, WidgetTime31.class, WidgetTime41.class };
	static final Class<?>[] EVENT_LISTS = { WidgetDateEventList41.class, WidgetEventList31.class, WidgetEventList41.class, WidgetEventList42.class,
			WidgetEventList44.class, WidgetEventList52.class, WidgetTimeEventList42.class, WidgetTimeEventList43.class, WidgetTimeEventList44.class,
			WidgetTimeEventList52.class, WidgetTimeEventList53.class, WidgetTimeEventListLocker.class };

	/** Each declared provider, placed on the home screen, draws its content: clock, month calendar, the event list, the scrolling list. */
	@Test
	public void eachProviderDrawsItsContent() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Start.Insert( context, new JSONObject( EVENTS ) );
		Set<Class<?>> declared = new HashSet<>();
		for ( ResolveInfo r : context.getPackageManager().queryBroadcastReceivers(
				new Intent( AppWidgetManager.ACTION_APPWIDGET_UPDATE ).setPackage( context.getPackageName() ), PackageManager.GET_META_DATA ) )
			declared.add( Class.forName( r.activityInfo.name ) );
		Set<Class<?>> all = new HashSet<>( Arrays.asList( CLOCKS ) );
		all.addAll( Arrays.asList( EVENT_LISTS ) );
		all.addAll( Arrays.asList( WidgetMonthCalendar21.class, WidgetTimeEventListScroll.class, WidgetEventListScroll.class ) );
		assertEquals( all, declared );

		Map<Class<?>, View> views = Place( all.toArray( new Class<?>[0] ) );
		String today = String.valueOf( DateTime.Today().get( java.util.Calendar.DAY_OF_MONTH ) );
		for ( Class<?> clock : CLOCKS ) {
			View time = views.get( clock ).findViewById( R.id.labelTime );
			assertTrue( clock.getSimpleName(), Shown( time ) && ( (android.widget.TextView) time ).getText().toString().matches( "\\d\\d:\\d\\d" ) );
		}
		String month = Text( views.get( WidgetMonthCalendar21.class ) );
		assertTrue( month, month.contains( DateTime.ToMonthIP( DateTime.Today() ) ) && month.contains( " " + today + "\n" ) );
		for ( Class<?> list : EVENT_LISTS )
			assertTrue( list.getSimpleName() + "\n" + Text( views.get( list ) ), Text( views.get( list ) ).contains( "Dentist" ) );
		assertFalse( Shown( views.get( WidgetDateEventList41.class ).findViewById( R.id.labelTime ) ) );
		assertTrue( Shown( views.get( WidgetTimeEventList42.class ).findViewById( R.id.labelTime ) ) );

		for ( Class<?> scroll : new Class<?>[] { WidgetTimeEventListScroll.class, WidgetEventListScroll.class } ) {
			View view = views.get( scroll );
			assertNotNull( view.findViewById( R.id.widgetListView ) );
			assertFalse( Text( view ).contains( "Dentist" ) );
			Start.FillLists( context, view, scroll == WidgetEventListScroll.class ? Global.ScrollRemoteViewsFactory_2 : Global.ScrollRemoteViewsFactoryWithTime );
			assertTrue( Text( view ), Text( view ).contains( "Dentist" ) );
			assertEquals( scroll == WidgetTimeEventListScroll.class, view.findViewById( R.id.labelTime ) != null );
		}
	}

	/** With eventListViewWithoutScroll the scrolling widgets are drawn as plain views: no list view, the rows in place. */
	@Test
	public void scrollWidgetsWithoutScroll() throws Exception {
		Start.Insert( RuntimeEnvironment.getApplication(), new JSONObject( EVENTS ) );
		Pref( "eventListViewWithoutScroll", true );
		Map<Class<?>, View> views = Place( WidgetTimeEventListScroll.class, WidgetEventListScroll.class );
		for ( View view : views.values() ) {
			assertNull( view.findViewById( R.id.widgetListView ) );
			assertTrue( Text( view ), Text( view ).contains( "Dentist" ) );
		}
		assertTrue( Shown( views.get( WidgetTimeEventListScroll.class ).findViewById( R.id.labelTime ) ) );
		assertNull( views.get( WidgetEventListScroll.class ).findViewById( R.id.labelTime ) );
	}

	/** With remembered views (widgetSourceRemeberLastRemoteViews) the event lists drawn without scrolling are drawn, and drawn again when the events change. */
	@Test
	public void rememberedViews() throws Exception {
		Start.Insert( RuntimeEnvironment.getApplication(), new JSONObject( EVENTS ) );
		Pref( "widgetSourceRemeberLastRemoteViews", true, "eventListViewWithoutScroll", true );
		Map<Class<?>, View> views = Place( WidgetEventList42.class, WidgetTimeEventListScroll.class );
		for ( View view : views.values() )
			assertTrue( Text( view ), Text( view ).contains( "Dentist" ) );
		Start.Insert( RuntimeEnvironment.getApplication(), new JSONObject( "{ \"content://com.android.calendar/events\": [ { \"calendar_id\": 1, \"title\": \"Plumber\","
				+ " \"dtstart\": \"@day+2 10:00\", \"dtend\": \"@day+2 11:00\", \"eventTimezone\": \"UTC\", \"allDay\": 0 } ] }" ) );
		for ( int i = 0; i < 10 && !Text( View( WidgetEventList42.class ) ).contains( "Plumber" ); i++ )
			Settle();
		for ( Class<?> provider : views.keySet() )
			assertTrue( Text( View( provider ) ), Text( View( provider ) ).contains( "Plumber" ) );
	}
}
