/*
 * Wraps weather data into calendar-style events for the widget and the event list: daily events
 * (DayEvent), current-condition events (CurrentEvent) and hourly events (HourWeatherEvent), all
 * built on BaseEvent around an Info record. Each event reads the enclosing instance's Name and
 * TypeOffsetSortOrder to build its class name and sort order, so events are created through a
 * Weather instance. The static Setup methods fill the widget's weather block in RemoteViews from a
 * DayEvent or CurrentEvent. Info holds the raw forecast fields; unset values stay at -1 for wind
 * and null for temperatures.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.Serializable;

public class Weather extends WidgetSource {

	/**
	 * Suffixes appended to Name to form each event kind's class name, e.g. Name +
	 * "HourWeatherEvent" for hourly events.
	 */
	private static final String ClassName = "WeatherEvent";
	private static final String CurrentClassName = "CurrentWeatherEvent";
	private static final String HourClassName = "HourWeatherEvent";
	static final String UpdateInfoClassName = "UpdateInfoWeatherEvent";

	String ErrorText = null;
	private String Name;
	/**
	 * Base added to every event kind's own sort offset, so events from different Weather sources
	 * sort apart while keeping their relative order.
	 */
	private long TypeOffsetSortOrder;
	
	/**
	 * Returns null for every widget type; the weather block is filled by the static Setup methods
	 * below.
	 */
	@Override
	RemoteViews CreateRemoteViews(WidgetType type) {
		return null;
	}
	Weather( String name, long typeOffsetSortOrder ) {
		super( name );
		Name = name;
		TypeOffsetSortOrder = typeOffsetSortOrder;
	}
	long GetOffsetSortOrder() { return TypeOffsetSortOrder; }
	
	/**
	 * Read from a preference, falling back to the constDefaultDaysInAdvance resource; DayEvent
	 * returns this as its GetDaysBefore.
	 */
	static int GetDaysBeforeStatic() {
		return Global.GetPrefIntDefID("eventListWidgetWeatherDaysBefore", R.string.constDefaultDaysInAdvance);
	}


	public class Info implements Serializable {
		long ID = 0;
		String Description = "";
		/**
		 * -1 is left when no wind value was supplied, as for mWindGust.
		 */
		double Wind = -1;
		String WindDirection = "";
		double mWindGust = -1;
		long Begins = 0;
		long Ends = 0;
		int Humidity = 0;
		long Sunrize = 0;
		long Sundown = 0;
		Integer GeoMagnetic = null;
		Integer Temperature = null;
		Integer LowTemperature = null;
		Integer HighTemperature = null;
		Integer ComfortTemperature = null;
		String ErrorText = null;
		public String SourceString = "";
		/**
		 * Takes its ID from the same counter as calendar events.
		 */
		public Info() {
			ID = CalendarEvent.GetNextMaxID();
		}
		/**
		 * Fields not passed keep their defaults: null temperatures, -1 gust, zero sunrise and
		 * sundown.
		 */
		public Info( long id, String description, double wind, long begins, long ends, int humidity, String sourceString  ) {
			ID = id;
			Description = description;
			Wind = wind;
			Begins = begins;
			Ends = ends;
			Humidity = humidity;
			SourceString = sourceString;
		}
		public String GetDebug() {
			return String.format("Begins=%s \n", DateTime.ToString(Begins)) +
					String.format("Ends=%s \n", DateTime.ToString(Ends));
		}
		public String toString() {
			return String.format( "%s.Info( %d %s-%s %s %sm/s %d )", ClassName, ID,
				DateTime.ToString( Begins ),
				DateTime.ToString( Ends ),
				Description,
				Wind,
				Humidity );
		}
		String GetSep( boolean bNewLine ) {
			return bNewLine ? "\n" : ", ";
		}

		/**
		 * Returns 0 here; the value goes straight to setImageViewResource and setImageResource.
		 */
		int GetDrawbleID() {
			return 0;
		}


	}

	/**
	 * Current-conditions event: not all-day, coloured by the hourly-weather preference and sorted
	 * by CurrentWeatherEventSortOrder.
	 */
	public abstract class CurrentEvent extends BaseEvent
	{
		Intent Intent = null;
		public CurrentEvent( long eventDate, Info info ) {
			super( info, new ColorTB("weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor,
						R.string.constWeatherGenieWidgetHourlyColorBackground),
						Name + CurrentClassName, false, GetOffsetSortOrder() + CurrentWeatherEventSortOrder, WeatherFiterCode );
			// EventDate is set here because SetEventDate is empty for this kind; when ErrorText is
			// set, the default colour switches to the general font colours.
			EventDate = eventDate;
			if ( ErrorText != null )
				DefaultColor = new ColorTB("fontColor", R.string.constDefaultFontColor, R.string.constDefaultBackGroundColor );
		}
		public String toString() {
			return String.format( "UpdateInfoEvent( ID = %d, EventDate = %s, ErrorText = %s )",
					ID, DateTime.ToString( EventDate ), ErrorText);
		}
		@ Override
		public boolean IsVisibleInWidget() {
			// The ignoreWeatherErrors preference hides the event outright; otherwise it shows only
			// when ErrorText is non-null.
			if ( Global.GetPref("ignoreWeatherErrors", false) )
				return false;
			return ErrorText != null;
		}

		@Override
		public void SetupTextView( TextView view ) {
			super.SetupTextView( view );
			view.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize());
		}
		@ Override
		void SetupCreatedEventView( LinearLayout linearLayout, ColorTB defaultColor ) {
			super.SetupCreatedEventView(linearLayout, defaultColor);
		}


		public int GetDaysBefore() { return 0; }

		@Override
		public void SetEventDate() {

		}
		String GetTemperatureString() {
			// The %+d flag always prints a sign: 5 gives "+5° ", -3 gives "-3° ".
			return "" + String.format("%+d° ", Info_2.Temperature);
		}
	}


	/**
	 * All-day event per forecast day, dated by Info.Begins and shown as many days ahead as
	 * GetDaysBeforeStatic allows.
	 */
	public abstract class DayEvent extends BaseEvent {
		public DayEvent( Info info ) {
			super( info,
						new ColorTB("weatherEventColor", R.string.constWeatherGenieWidgetColor,
													 R.string.constWeatherGenieWidgetColorBackground),
			 			Name + Weather.ClassName, true, GetOffsetSortOrder() + WeatherEventSortOrder, WeatherFiterCode );
		}

		public int GetDaysBefore() {return GetDaysBeforeStatic(); }
		public void SetEventDate() { EventDate = Info_2.Begins;	}
		@ Override
		public boolean IsVisibleInWidget() {
			if ( ErrorText != null )
				return false;
			boolean result = super.IsVisibleInWidget();
			// In compact view, an event today or later that lacks either bound is hidden; e.g.
			// tomorrow with only LowTemperature set returns false.
			if ( result && GetDaysTo() >= 0 && ( Info_2.LowTemperature == null || Info_2.HighTemperature == null ) && Prefs.mEventListCompactView )
				return false;
			else
				return result;
		}

		@ Override
		void SetupPendingIntent( RemoteViews views, int id, ScrollRemoteViewsFactory.ScrollItem scrollItem, boolean fillInIntent ) {
			// Tap action comes from the weatherTapAction preference, defaulting to
			// openContextMenu, with the event date passed as a string.
			Intent intent = AppSelectPreference.GetActionIntent("weatherTapAction", "openContextMenu",
					 DateTime.GetStringFromDate(EventDate), this, 0L);
			Widget.SetOnClick( views, id, intent, scrollItem );
		}

		protected String GetTemperatureText( Integer value ) { return super.GetTemperatureText( value ); }

		String GetTemperatureString() {
			// Both bounds: low -2, high 5 gives "-2°…+5°"; without a high it gives "…-2° ".
			if ( Info_2.HighTemperature != null )
					return "" + String.format("%s…%s", GetTemperatureText(Info_2.LowTemperature), GetTemperatureText(Info_2.HighTemperature));
			else
				return "" + String.format("…%s ", GetTemperatureText(Info_2.LowTemperature) );
		}

		/**
		 * Needs both the preference and IsDetailDay, so only today's or, after the turn time,
		 * tomorrow's description shows.
		 */
		boolean IsDescriptionVisibleInWidget() { return Global.GetPref("todayWeatherEventInfoInWidget", true) && IsDetailDay(); }
	}

	/**
	 * Hourly event: not all-day, filtered by WeatherHourlyFiterCode rather than WeatherFiterCode.
	 */
	public abstract class HourWeatherEvent extends BaseEvent {
		public HourWeatherEvent( Info info ) {
			super( info,
						new ColorTB("weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor,
											 R.string.constWeatherGenieWidgetHourlyColorBackground),
						Name + HourClassName, false, GetOffsetSortOrder() + HourWeatherEventSortOrder, WeatherHourlyFiterCode );
		}

		public int GetDaysBefore() {return 0; }

		@Override
		protected String GetEventCaptionVirtual( boolean inWidget, boolean contextMenu, boolean showTimeLeft ) {
			// An error on the Info replaces the whole caption.
			if ( Info_2.ErrorText != null )
				return Info_2.ErrorText;

			// Time range, description and a trailing ", ".
			return
					DateTime.TimeToStringMin( Info_2.Begins ) +
					" - " +
					DateTime.TimeToStringMin( Info_2.Ends ) +
					" " +
					Info_2.Description +
					", ";
		}
		public void SetEventDate() { 
			EventDate = Info_2.Begins; 

		}
		@ Override
		public boolean IsVisibleInWidget() {
			return super.IsVisibleInWidget();
		}
		// установка конца отображения события.
		// по умолчанию отображение ограничено суткам дня старта события
		public void SetVisibleEndDate() { VisibleEndDate = Info_2.Ends; }
		@Override
		public void SetRemoteViewText(String text, android.widget.RemoteViews views, int id, float size, boolean fillBackground ) {
			// The passed size is ignored; hourly rows always use the small font.
			super.SetRemoteViewText(text, views, id, Global.GetSmallFontSize(null), fillBackground);
		}
		abstract boolean IsWarning();
	}
	
	static void SetupRemoteViewsCurrentEvent(float textSize, android.widget.RemoteViews views, CurrentEvent CurrentEvent, long date) {
		views.setViewVisibility(R.id.layoutWeather, View.VISIBLE);
		// The current temperature label appears only for today's date with an event; otherwise its
		// visibility is left as it was.
		if ( DateTime.IsTodayDate( date ) && CurrentEvent != null ) {
			views.setViewVisibility(R.id.labelCurrentWeather, View.VISIBLE);
			CurrentEvent.SetRemoteViewText(CurrentEvent.GetTemperatureString(), views, R.id.labelCurrentWeather, textSize, false);
		}
	}
	
	/**
	 * weatherEvent is dereferenced at once, so it must be non-null; the icon is set whatever the
	 * temperatures.
	 */
	static void SetupRemoteViewsWeatherEvent(float textSize, boolean isCompactView, android.widget.RemoteViews views, DayEvent weatherEvent, long date) {
		views.setViewVisibility(R.id.layoutWeather, View.VISIBLE);
		Widget.SetupTextView(weatherEvent.GetTemperatureString(), views, R.id.labelWeather, textSize, true );
		// Иконку добавляем всегда
		views.setImageViewResource(R.id.imageWeather, weatherEvent.Info_2.GetDrawbleID() );
		 //Задать цвет фона таблицы
		if ( Global.GetPref( "solidDateBackgroundColor", false ) ) {
			int color = EventListView.GetDateBackGroundSolidColor( date );
			// A solid colour is applied only when fully opaque (alpha 255); a translucent one
			// leaves the background as it was.
			if ( Color.alpha( color ) == 255 )
				Widget.SetBackGroundColor( views, R.id.layoutWeather, color );
		} else
			views.setInt(R.id.layoutWeather, "setBackgroundResource", EventListView.GetDayDrawableID(date));

		// Tints the block by the day's high temperature, which may be null.
		BalanceBYWeather.ApplyTempColor( views, R.id.layoutWeather, weatherEvent.Info_2.HighTemperature );
	}


	abstract class BaseEvent extends Event {
		// Дополнительная информация
		Info Info_2;
		public BaseEvent( Info info, ColorTB defaultColor, String className, boolean isAllDayEvent, long offsetSortOrder, int priority ) {
			// Passes null as the first argument, draws a fresh ID and uses Info.SourceString as
			// the event text.
			super(null, className, CalendarEvent.GetNextMaxID(), isAllDayEvent, info.SourceString, defaultColor, false, offsetSortOrder, priority);
			// Info_2 is assigned only after the super constructor returns.
			Info_2 = info;
		}

		public String toString() {
			return String.format( "%s( EventDate = %s, DaysTo = %d, Info = %s )",
ClassName, DateTime.ToString( EventDate ), GetDaysTo(), Info_2 );
		}
		public  String GetDebug() {
			return super.GetDebug()+
					String.format("Begins=%s \n", DateTime.ToString(Info_2.Begins)) +
					String.format("Ends=%s \n", DateTime.ToString(Info_2.Ends)) +
					String.format("GetDaysBefore()=%d \n", GetDaysBefore() );
		}
		/**
		 * Visible through the end of the event's day: its date plus one day.
		 */
		public void SetVisibleEndDate() { VisibleEndDate = DateTime.AddDays( DateTime.GetDate( EventDate ), 1 ); }
		@ Override
		public void SetupTextView( TextView view ) {
			super.SetupTextView( view );
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize());
		}
		String GetTemperatureText( Integer value ) {
			// null gives "" so a missing bound prints nothing; 7 gives "+7°".
			return value != null ? String.format("%+d°", value ) : "";
		}
		@Override
		protected void AddImageViewToListView(LinearLayout linearLayout, Activity activity) {
			if (activity != null) {
				ImageView image = new ImageView(linearLayout.getContext());
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int width = metrics.widthPixels;
				// Icon width is a tenth of the screen width, e.g. 108 px on a 1080 px display;
				// skipped when no activity is given.
				linearLayout.addView(image, (width / 10), ViewGroup.LayoutParams.WRAP_CONTENT);
				image.setImageResource(Info_2.GetDrawbleID());
			}
		}

		@Override
		public String GetCaptionForID() {
			// Returns "WeatherEvent" for every event kind.
			return ClassName;
		}
		boolean IsDetailDay() {
			boolean result = DateTime.IsTodayDate( EventDate );
			// The turn time comes from a preference applied to today's date, with 20 as the
			// default argument.
			final long timeToTurn = DateTime.ToLong( TimePreference.Get( "weatherTimeStartToShowTomorrow",
					DateTime.ToCalendar( DateTime.SavedTodayLong ), 20 ) );
			// после времени разворота описание показывается только для завтрашнего дня
			if ( timeToTurn < DateTime.SavedNowLong ) {
				// Once the turn time has passed, tomorrow's event returns true and today's falls
				// through to false.
				if ( DateTime.GetDate( EventDate ) == DateTime.SavedTomorrowLong() )
					return true;
				result = false;
			}
			return result;
		}


	}


}
