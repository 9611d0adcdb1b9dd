/*
 * Reads daily and, optionally, hourly weather rows from an external weather content provider,
 * turns them into events in the global event list, and draws a horizontal widget panel with one
 * cell per day. Update1 is the entry point that fills the shared state DayList and CurrentEvent.
 * CreateRemoteViews and CreatePanelRemoteViews then read that state, and both sides lock DayList.
 * QuickUpdateGenieWeather first removes weather events already in the event list, then reruns
 * Update1 and marks the views for redraw.
 */
package ru.priralor.android.handyclockwidget;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

public class GenieWeather extends Weather {
	
	public class Info extends Weather.Info
	{
		public Info() {
			
		}		
		/**
		 * Builds one entry from the cursor's current row. The timestamp columns go through
		 * DateTime.UTCToLong, so TimeStamp can be compared directly with GetMaxTimeStamp's result.
		 * An 18 km/h wind becomes 5 m/s.
		 */
		public Info(Cursor cursor)
		{
			FakeLocation = cursor.getString(cursor.getColumnIndex("fakeLocation")); 
			try
			{
				// km/h to m/s
				Wind = Float.parseFloat( cursor.getString(cursor.getColumnIndex("wind")) ) / 3.6;				   	
			}catch (Exception e){				
				// Any exception from reading or parsing the wind leaves -1, the exact value
				// WindToString checks to leave wind out.
				Wind = -1;				
			}
			IconResId = cursor.getInt(cursor.getColumnIndex("iconResId"));
			IconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
			Begins = DateTime.UTCToLong( cursor.getLong(cursor.getColumnIndex("begins")) );
			Ends = DateTime.UTCToLong( cursor.getLong(cursor.getColumnIndex("ends")) );
			Description = cursor.getString(cursor.getColumnIndex("description"));
			ChancePrecipitation = cursor.getInt(cursor.getColumnIndex("chancePrecipitation"));
			Humidity = cursor.getInt(cursor.getColumnIndex("humidity"));
			TimeStamp = DateTime.UTCToLong( cursor.getLong( cursor.getColumnIndex("timestamp") ) ); 
			Temperature = cursor.getInt(cursor.getColumnIndex("temperature"));
			// These two columns are read only when the cursor has them and they are not null. Otherwise the fields keep
			// their inherited values, which the panel methods test for null.
			if (cursor.getColumnIndex("lowTemperature") >= 0 && !cursor.isNull(cursor.getColumnIndex("lowTemperature")))
				LowTemperature = cursor.getInt(cursor.getColumnIndex("lowTemperature"));
			if (cursor.getColumnIndex("highTemperature") >= 0 && !cursor.isNull(cursor.getColumnIndex("highTemperature")))
				HighTemperature = cursor.getInt(cursor.getColumnIndex("highTemperature"));
		}
		/**
		 * Builds an entry from given values, with no cursor. Ends is set to DateTime.NextDay of
		 * begins, so the entry covers one day.
		 */
		public Info(long begins, int temp, int low, int high, String description, String iconUrl)
		{
			Begins = begins;
			Ends = DateTime.NextDay(begins);
			Description = description;
			IconUrl = iconUrl;
			HighTemperature = high;
			LowTemperature = low;
			Temperature = temp;
		}
		String FakeLocation = "";
		int IconResId = 0;
		String IconUrl = "";
		long TimeStamp = 0;
		int ChancePrecipitation = 0;
		String Location = "";
		@Override
		public String GetDebug()
		{
			return super.GetDebug()
			+ String.format( "Location=%s \n", Location )
			+ String.format( "FakeLocation=%s \n", FakeLocation )
			;
		}
		/**
		 * Returns text with a leading comma, such as ", 5 m/s", so callers can append it straight
		 * after the description. When Wind is the -1 sentinel it returns an empty string.
		 */
		protected String WindToString()
		{
			String result = "";
			if ( Wind != -1 )
				result = String.format( ", %.0f %s", Wind, Global.Context.getString( R.string.metrPerSecond ) ); 
			return result;
		}		
		/**
		 * Takes the icon URL's file name after the last '/', drops "_SIZE.png", and looks up a
		 * drawable of that name in this package. For example ".../rain_SIZE.png" looks up "rain".
		 * When the URL is null or no resource matches, the unknown-weather icon is used.
		 */
		@Override
		int GetDrawbleID() 
		{
	        int result = R.drawable.ic_weather_unknown;
			if ( IconUrl != null )
			{							
				String name = IconUrl.substring( IconUrl.lastIndexOf('/') + 1 ).replace( "_SIZE.png", "" );
				int id = Global.Context.getResources().getIdentifier( name, "drawable", Global.Context.getPackageName() );
				if ( id != 0 )
					result = id;
			}
			return result;
		};
		String GetInfo(boolean inWidget) {
			String result = Location;
			return result;
		}
	}
	public class WeatherEvent extends DayEvent
	{
		public WeatherEvent(Info info) {
			super(info);
			Info = info;
		}
		Info Info = null;
		/**
		 * ErrorText replaces the whole caption. Otherwise the parts go in this order: temperature
		 * (outside the widget only), description, wind, humidity, comfort temperature,
		 * precipitation chance (context menu only and only above zero), time since the current
		 * reading, and location (widget only).
		 */
		protected String GetEventCaptionVirtual(boolean inWidget, boolean contextMenu, boolean showTimeLeft)
		{
			String result; 
			if ( Info.ErrorText != null )
				result = Info.ErrorText;
			else 
			{							
				StringBuilder b = new StringBuilder();
				if ( !inWidget )
					b.append( GetTemperatureString() + " " );
				b.append( Info.Description);
				b.append( Info.WindToString()); 
				b.append( String.format(", %d%%", Info.Humidity ) ); 
				if ( Info.ComfortTemperature != null )
					b.append( String.format(", %s\u00b0 \u043a\u043e\u043c\u0444\u043e\u0440\u0442\u0430", GetTemperatureText( Info.ComfortTemperature ) ) );
				if ( contextMenu && (Info.ChancePrecipitation > 0) )
					b.append( String.format(", %s %d%% ", 
							Global.Context.getString( R.string.chancePrecipitation ).toLowerCase(), Info.ChancePrecipitation ) );						
				if ( GenieWeather.this.CurrentEvent != null )
					b.append( ", " + DateTime.IntervalFromNowToString( GenieWeather.this.CurrentEvent.EventDate, !contextMenu ) );
				if ( inWidget )
					b.append( String.format( ", %s", Info.Location ) );	
				result = b.toString();
			}				
			return result;
		}
		@Override
		void AddViewToContextMenu(LinearLayout vLayout, ContextMenu contextMenuActivity) {
			AddSmallText( vLayout, null, Gravity.CENTER, null, Info.GetInfo(false) );
		}	
		/**
		 * Shows the high temperature. When the high is null it shows the low after an ellipsis.
		 * For today, when panel images are hidden, the wind is squeezed (", 5 m/s" becomes "5m/s")
		 * and put in front, because the image area that would hold the wind is hidden.
		 */
		String GetTemperatureStringForPanel()
		{
			String result;
			if ( Info.HighTemperature != null )
				result = GetTemperatureText( Info.HighTemperature );
			else
				result = String.format("\u2026%s ", GetTemperatureText( Info.LowTemperature ) );
			if ( DateTime.IsTodayDate(EventDate) && !Global.Prefs_2.getBoolean( "weatherWidgetPanelShowImage", true ) )
				result = Info.WindToString().replace( ",", "" ).replace( " ", "" ) + " " + result;
			return result;
		}
		/**
		 * Falls back to "?°" when the row had no low temperature.
		 */
		String GetLowTemperatureStringForPanel()
		{
			String result;
			if ( Info.LowTemperature != null )
				result = GetTemperatureText( Info.LowTemperature );
			else
				result = "?\u00b0";
			return result;
		}
	}
	class HourWeatherEvent extends Weather.HourWeatherEvent
	{
		public HourWeatherEvent(Info info) {
			super(info);
			Info = info;
		}
		Info Info;
		/**
		 * Only the hourly event that Update1 marks as first can appear in the widget.
		 */
		@Override
		public boolean IsVisibleInWidget()
		{
			return super.IsVisibleInWidget() && IsFirst;
		}
		public boolean IsFirst = false; 
		/**
		 * In the context menu the labelled chance is always shown, even at 0%. Elsewhere only the
		 * bare percentage is shown, and only when it is above zero.
		 */
		protected String GetEventCaptionVirtual(boolean inWidget, boolean contextMenu, boolean showTimeLeft) 
		{
			String result = super.GetEventCaptionVirtual(inWidget, contextMenu, showTimeLeft);
			if ( contextMenu )
				result += String.format( "%s %d%% ", 
					Global.Context.getString( R.string.chancePrecipitation ), Info.ChancePrecipitation );
			else
				if ( Info.ChancePrecipitation > 0 )
					result += String.format( "%d%%", Info.ChancePrecipitation );					
			return result;
		}
		@Override
		void AddViewToContextMenu(LinearLayout vLayout, ContextMenu contextMenuActivity) {
			AddSmallText( vLayout, null, Gravity.CENTER, null, Info.GetInfo(false) );
		}	
	};
	/**
	 * Day events for the panel, filled by Update1. Every element is a WeatherEvent, which
	 * CreatePanelRemoteViews relies on when it casts.
	 */
	ArrayList<DayEvent> DayList = new ArrayList<DayEvent>();
	CurrentEvent CurrentEvent = null;
	
	public class CurrentEvent extends Weather.CurrentEvent {
		public CurrentEvent(long time, Info info) {
			super(time, info);
			Info = info;
		}
			
		Info Info = null;
		/**
		 * Error text comes first. In the widget a late reading shows only how long ago it was
		 * taken. Otherwise the caption is description, wind and location, and outside the widget
		 * the configured precipitation threshold is added.
		 */
		protected String GetEventCaptionVirtual(boolean inWidget, boolean contextMenu, boolean showTimeLeft)
		{
			String result = "";
			if ( GenieWeather.this.ErrorText != null )
				result = GenieWeather.this.ErrorText;
			else
				if ( inWidget && IsLate() )
				{
					String s = String.format( "%s",
							DateTime.IntervalFromNowToString(EventDate, false)
						);					
					result = String.format("%s: %s", Global.Context.getString( R.string.weather ), s
							);					
				}
				else 
				{
					result = Info.Description + Info.WindToString() + Info.GetInfo(inWidget);
					if ( !inWidget )
					{
						int chancePrecipitationThreshold = Global.GetPrefIntDefID("chancePrecipitationThreshold", R.string.constDefaultChancePrecipitationThreshold);
						result += String.format( ", %s %d%%", Global.Context.getString( R.string.chancePrecipitationThreshold ), chancePrecipitationThreshold );
					}					
				}
			return result;				
		}
		@Override
		void AddViewToContextMenu(LinearLayout vLayout, ContextMenu contextMenuActivity) 
		{
			AddSmallText( vLayout, null, Gravity.CENTER, null, Info.GetInfo(false) );
		}
	}
	/**
	 * Returns null when there are no days, an error is set, the weather filter is hidden, the
	 * panel preference is off, or the list view is in economy mode. It holds DayList's lock while
	 * building one cell per day, because Update1 clears and refills the list under the same lock.
	 */
	static RemoteViews CreatePanelRemoteViews( 		
			WidgetType widgetType,
			String ErrorText,
			ArrayList<DayEvent> DayList,
			CurrentEvent CurrentEvent) {
		RemoteViews result = null;
		if ( DayList.isEmpty() || ErrorText != null )
			return result;
		if ( !Global.EventListFilter().GenieWeatherFilter.IsShown )
			return result;
		if ( !Global.Prefs_2.getBoolean( "weatherWidgetPanel", true ) )
			return result;
		if ( Global.EventListView.IsEconomy )
			return result;
		result = new RemoteViews( Global.Context.getPackageName(), R.layout.layout_horizontal ); 
		synchronized (DayList) {
			for ( DayEvent item: DayList )
			{
				RemoteViews view = new RemoteViews( Global.Context.getPackageName(), R.layout.widget_weather_day_genie );
				if ( widgetType == WidgetType.Home && Global.Prefs_2.getBoolean( "weatherWidgetPanelShowDate", true ) ) 
				{
					Calendar c = DateTime.LongToCalendar( item.EventDate );
					String s = String.format( "%d %s", c.get(Calendar.DAY_OF_MONTH), DateTime.ToWeekDayShort(c) );
					item.SetRemoteViewText( s, view, R.id.date, Global.GetSmallFontSize(null), false );
				}
				else
				{
					view.setViewVisibility( R.id.date, View.GONE );
				}
				// Only today's cell shows the current temperature, with spaces removed to keep the
				// cell narrow.
				if ( DateTime.IsTodayDate(item.EventDate) && CurrentEvent != null )
					CurrentEvent.SetRemoteViewText(CurrentEvent.GetTemperatureString().replace( " ", ""), view, R.id.currentTemperature, Global.GetMainFontSize("weatherFontSize"), false);
				else 
					view.setViewVisibility( R.id.currentTemperature, View.GONE );
				view.setViewVisibility( R.id.temperatureChange, View.GONE );
				if ( Global.Prefs_2.getBoolean( "weatherWidgetPanelShowImage", true ) ) 
				{	    
			        view.setImageViewResource( R.id.eventImageSmall, item.Info.GetDrawbleID() );
					// The wind is shown only in today's cell. It uses the same squeezed form as
					// GetTemperatureStringForPanel.
					if ( DateTime.IsTodayDate(item.EventDate) )
						item.SetRemoteViewText( ((Info) item.Info).WindToString().replace( ",", "" ).replace( " ", "" ),
							view, R.id.currentWind, Global.GetSmallFontSize(null), false );
					else 
						view.setViewVisibility( R.id.currentWind, View.GONE );
				}
				else
				{
					view.setViewVisibility( R.id.eventImageLayout, View.GONE );
				}
				item.SetRemoteViewText( ((WeatherEvent) item).GetTemperatureStringForPanel(), 
					view, R.id.dayTemperature, Global.GetMainFontSize("weatherFontSize"), false );
				if ( Global.Prefs_2.getBoolean( "weatherWidgetPanelShowLowTemp", true ) )
				{
					// Today's cell shows the time since the last update. It turns yellow when the
					// current event reports itself late, and otherwise uses the configured hourly
					// text colour.
					if ( DateTime.IsTodayDate(item.EventDate) && CurrentEvent != null )
					{
						item.SetRemoteViewText(DateTime.IntervalFromNowToString(CurrentEvent.EventDate, true), view, R.id.labelUpdateTime, Global.GetSmallFontSize(null), false);
						int color = CurrentEvent.IsLate() ? Color.YELLOW : new ColorTB( "weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor, R.string.constWeatherGenieWidgetHourlyColorBackground ).Text;
						view.setTextColor( R.id.labelUpdateTime, color );
					}
					else
						view.setViewVisibility(R.id.labelUpdateTime, View.GONE );
					item.SetRemoteViewText( ((WeatherEvent) item).GetLowTemperatureStringForPanel(), 
							view, R.id.labelLowTemperature, Global.GetSmallFontSize(null), false );
					view.setTextColor( R.id.labelLowTemperature, new ColorTB( "weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor, R.string.constWeatherGenieWidgetHourlyColorBackground ).Text );
				}
				else
					view.setViewVisibility( R.id.layoutLowTemperature, View.GONE );
				EventListView.ApplyDateRemoteViewsBackground( view, R.id.weatherDayRoot, item.EventDate );
				result.addView( R.id.layoutHorizontalRoot, view );
			}
		}
		return result;
	}
	
	/**
	 * Column names of the provider rows. Info(Cursor) reads the same names as literals.
	 */
	static private final String fnTimestamp = "timestamp";
	static private final String fnEnds = "ends";
	static private final String fnBegins = "begins";
	static private final String fnDescription = "description";
	static private final String fnIconUrl = "iconUrl";
	static private final String fnIconResId = "iconResId";
	static private final String fnFakeLocation = "fakeLocation";
	static private final String fnHumidity = "humidity";
	static private final String fnChancePrecipitation = "chancePrecipitation";
	static private final String fnTemperature = "temperature";
	static private final String fnWind = "wind";
	static private final String fnLowTemperature = "lowTemperature";
	static private final String fnHighTemperature = "highTemperature";
	
	static final String RefreshIntentAction = "com.google.android.apps.genie.REFRESH";							
	static final String UpdateIntentAction = "com.google.android.apps.genie.MINIWIDGET_UPDATE";
	
	/**
	 * The path is the daily base, then today's start in milliseconds, then the location
	 * preference. GetHourlyUri builds the same path on the hourly base.
	 */
	private static Uri GetDailyUri()
	{
		Uri uri = Uri.withAppendedPath( Uri.parse("content://com.google.android.apps.genie.geniewidget.weather/weather/daily"), 
			String.valueOf( DateTime.Today().getTimeInMillis() ) );		
		uri = Uri.withAppendedPath( uri, Global.Prefs_2.getString("eventListWidgetWeatherLocation", "") );
		return uri;
	}
	private static Uri GetHourlyUri()
	{
		Uri uri = Uri.withAppendedPath( Uri.parse("content://com.google.android.apps.genie.geniewidget.weather/weather/hourly"), 
			String.valueOf( DateTime.Today().getTimeInMillis() ) );
		uri = Uri.withAppendedPath( uri, Global.Prefs_2.getString("eventListWidgetWeatherLocation", "") );
		return uri;
	}	
	
	public GenieWeather()
	{
		super( "GenieWidget", 1000 * 12 );
	}
	boolean ShowEventType()
	{
		return Global.Prefs_2.getBoolean( "eventListWidgetShowWeatherGenieWidget", false );
	}
	/**
	 * Clears DayList and CurrentEvent under both locks before reading, so readers never see a mix
	 * of old and new days. The result is true whenever the provider returned a cursor, even one
	 * with no rows. A null cursor sets the not-installed error instead.
	 */
	public boolean Update1()
	{
		Cursor cursor = null;	
		ErrorText = null;
		synchronized (this) {			
			synchronized (DayList) {
			DayList.clear();
			CurrentEvent = null;
			boolean result = false;
			cursor = EventList.GetCursor( GenieWeather.GetDailyUri(), null, null, null, null, true );
			if ( cursor != null )
			{
				result = true;
				if ( cursor.getCount() > 0 )
				{
					// Only rows from the newest fetch are used. For example, rows stamped 100, 200
					// and 200 give maxTimeStamp 200, and only the two rows at 200 become events.
					long maxTimeStamp = GetMaxTimeStamp( cursor );
					if ( cursor.moveToFirst() )
					{
						CurrentEvent = null;
						do
						{
							Info info = new Info(cursor);
							if ( info.TimeStamp == maxTimeStamp )
							{							
								// Each newest row with a non-null temperature creates and adds a
								// CurrentEvent. The field keeps the last one.
								if ( !cursor.isNull( cursor.getColumnIndex(fnTemperature) ) )
								{
									CurrentEvent = new CurrentEvent( info.TimeStamp, info );
									Global.EventList().AddEvent( CurrentEvent );
								}
								WeatherEvent event = new WeatherEvent( info );
								// A day goes into DayList only when the event list accepted it.
								if ( Global.EventList().AddEvent( event ) )
									DayList.add( event );
							}										
						}
						while ( cursor.moveToNext() );							


						if ( Global.Prefs_2.getBoolean( "weatherGenieWidgetHourly", false ) )
						{
							// Closes the daily cursor before the variable is reused. The final
							// CloseCursor then closes the hourly cursor.
							EventList.CloseCursor( cursor );
							cursor = EventList.GetCursor( GenieWeather.GetHourlyUri(), null, null, null, null, true );
							if ( cursor != null )	
							{
								int chancePrecipitationThreshold = Global.GetPrefIntDefID("chancePrecipitationThreshold", R.string.constDefaultChancePrecipitationThreshold);
								Event first = null;
								Event prev = null;
								Event current = null;
								if ( cursor.moveToFirst() )
								{
									do 
									{														
										Info info = new Info(cursor);
										// An hourly row is kept only when it comes from the same
										// newest fetch, starts after the saved now, and has a
										// chance at or above the threshold.
										if ( (info.TimeStamp == maxTimeStamp) 
												&& (info.Begins > DateTime.SavedNowLong)
												&& (info.ChancePrecipitation >= chancePrecipitationThreshold)
												)
										{
											current = new HourWeatherEvent( info );											
											// Rows equal to the last kept event are skipped. Each
											// kept event then stretches until the next distinct
											// one begins. For example, kept rows at 10:00 and
											// 11:00 that are equal, then a distinct row at 12:00,
											// give one event from 10:00 to 12:00.
											if ( prev == null || !current.equals(prev) )
											{													
												Global.EventList().AddEvent( current );
												if ( prev != null )
													((HourWeatherEvent) prev).Info.Ends = ((HourWeatherEvent) current).Info.Begins;
												if ( first == null )
													first = current;	
												prev = current;
											}
										}
									} while( cursor.moveToNext() );
									// The last kept event ends where the last matching row ends,
									// even if that row was skipped as a duplicate.
									if ( prev != null && current != null )
										((HourWeatherEvent) prev).Info.Ends = ((HourWeatherEvent) current).Info.Ends;
									if ( first != null )
										((HourWeatherEvent) first).IsFirst = true;
								}
							}
						}
					}
					else
						ErrorText = Global.Context.getString( R.string.genieWidgetCursorIsEmpty );
				}
			}
			else
				ErrorText = Global.Context.getString( R.string.genieWidgetAppNotInstalled );
				
			// Ensures CurrentEvent is never null after an update: a placeholder at time 0 with an
			// empty Info is added when no row had a temperature.
			if ( CurrentEvent == null ) // create empty event
			{
				CurrentEvent = new CurrentEvent( 0, new Info() );
				Global.EventList().AddEvent( CurrentEvent );	
			}
			EventList.CloseCursor( cursor );
			return result;
			}
		}
	}	
	@Override
	RemoteViews CreateRemoteViews( WidgetType widgetType ) 
	{
		return GenieWeather.CreatePanelRemoteViews(widgetType, ErrorText, DayList, CurrentEvent);
	}
	/**
	 * Scans every row and leaves the cursor past the end, so the caller must call moveToFirst
	 * again. Returns 0 for an empty cursor. Values go through UTCToLong to match Info.TimeStamp.
	 */
	static long GetMaxTimeStamp(Cursor cursor)
	{
		long maxTimeStamp = 0;
		if ( cursor.moveToFirst() )
			do
			{
				long time = DateTime.UTCToLong( cursor.getLong( cursor.getColumnIndex(fnTimestamp) ) );
				if ( time > maxTimeStamp )
					maxTimeStamp = time;
			}
			while ( cursor.moveToNext() );		
		return maxTimeStamp;
	}
	/**
	 * Text dump of both the daily and hourly provider data, joined by a newline.
	 */
	static String GetFullDBData()
	{
		String result = EventList.GetCursorData( "WeatherEvent", GetDailyUri(), null ) + "\n"
				+ EventList.GetCursorData( "WeatherEvent", GetHourlyUri(), null );
		return result;
	}

	/**
	 * Does nothing while the event list is updating. Matching events are collected under the
	 * list's lock and removed afterwards, so the list is not changed while it is being iterated.
	 */
	void QuickUpdateGenieWeather() {
		if ( Global.EventList().IsUpdating )
			return;		
		EventLog.StartTimer();
		DateTime.SaveNow();		
		ArrayList<Event> list = new ArrayList<Event>();
		synchronized (Global.EventList()) {
			// Because && binds tighter than ||, the IsInList test applies only to WeatherEvent.
			// CurrentEvent and HourWeatherEvent instances are collected regardless.
			for ( Event event: Global.EventList().List )
				if ( Global.EventList().IsInList(event) && event instanceof WeatherEvent || event instanceof CurrentEvent || event instanceof HourWeatherEvent )
					list.add( event );
		}
		for ( Event event: list )
			Global.EventList().RemoveEvent(event);
		// Update1 re-adds fresh events. The steps after it refresh the adapter, log the timing,
		// and flag the widget, list view and scroll factory for redraw.
		Update1();			
		Global.EventList().AllEventListAdapterObj.Update();
		EventLog.Finish( "WeatherGenie.QuickUpdate, " + Global.EventList().GetInfo() );
		
		SetNeedsUpdate( true );
		Global.EventListView.SetNeedsUpdate(true);
		Global.ScrollRemoteFactorySetNeedUpdate();
		Global.EventList().NotifyToDraw("QuickUpdateGenieWeather", false);
	}
}
