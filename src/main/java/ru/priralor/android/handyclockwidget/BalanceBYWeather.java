/*
 * Turns weather data, stored as balance rows of balance accounts, into events and widget panels.
 * Update picks real content-provider data or built-in test strings and rebuilds CityList with one
 * City per account. It passes each accepted balance row to that City's ProcessBalance, then gives
 * each City a current event and calls AfterUpdate. CreateRemoteViews asks every shown City for a
 * panel: an optional header row over a horizontal row of day cells taken from DayList, whose
 * contents change while the city is in its one-minute detail mode. QuickUpdate runs Update on a
 * background task and then refreshes the views, and SetNeedsUpdate drops each city's cached scroll
 * views.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

public class BalanceBYWeather extends Weather {
	/**
	 * UpdateReal sets this to false first and back to true only once the accounts cursor is
	 * obtained. UpdateTest always sets it to true.
	 */
	static boolean LastUpdateSuccess = true;
	/**
	 * Keyed by account ID. UpdateReal and UpdateTest replace the whole map, and the update
	 * thread fills it while the UI thread draws from it.
	 */
	protected ConcurrentHashMap<Long, City> CityList = new ConcurrentHashMap<Long, City>();

	/**
	 * This is the global switch for the whole event type. CreatePanelRemoteViews checks it only
	 * when no scroll item is given.
	 */
	static boolean ShowEventType() {
		return Global.GetPref( "showBalanceBYWeather", false );
	}

	/**
	 * Holds the parsed forecast of one account. Concrete subclasses fill DayList, HourList and the
	 * sun events through ProcessBalance, then finish in AfterUpdate.
	 */
	abstract public class City implements Serializable {
		String Url;
		String Caption = "";
		String Location;
		long AccountID = 0;
		long UpdateTime = 0;
		protected ArrayList<DayEvent> DayList = new ArrayList<DayEvent>();
		protected ArrayList<HourWeatherEvent> HourList = new ArrayList<HourWeatherEvent>();
		CurrentEvent CurrentEvent = null;
		EventListFilter.BalanceByWeatherFilter Filter = null;

		/**
		 * Zero means not in detail mode, because the current time minus zero is far more than the
		 * one-minute window.
		 */
		private long LastDetailModeDate = 0;
		SunEvent Sunrize = null;
		SunEvent Sundown = null;
		/**
		 * These caches are cleared for every city by the outer SetNeedsUpdate, so a rebuilt scroll
		 * list never reuses stale views.
		 */
		RemoteViews CachedScrollRemoteViews = null;
		RemoteViews CachedScrollLockerRemoteViews = null;
		/**
		 * This value comes from the account row and decides IsStatusOK and IsStatusUpdating. The
		 * caption shows it together with ErrorMessage in the context menu.
		 */
		private int UpdateStatus = 0;
		private String ErrorMessage = "";

		public City( String caption, String location, long accountID, long updateTime, int updateStatus, String errorMessage ) {
			Caption = caption;
			AccountID = accountID;
			UpdateTime = updateTime;
			UpdateStatus = updateStatus;
			ErrorMessage = errorMessage;
			Location = location;
			// Each city gets its own filter, built from the global filter and linked back to this
			// city. CreateRemoteViews reads its IsShown flag to decide whether to draw the city.
			Filter = Global.EventListFilter().new BalanceByWeatherFilter( null, this );
		}
		/**
		 * Reads the balance ID, name and value through the static column indexes.
		 * BalanceByList.InitColumnIndex must have run on this cursor first, as UpdateReal does for
		 * each row.
		 */
		void ProcessBalance( Cursor cur ) {
			final long id = cur.getLong( BalanceByList.mfiBalance_ID );
			String key = cur.getString( BalanceByList.mfiBalanceName );
			String value = cur.getString( BalanceByList.mfiBalanceValueString );
			ProcessBalance( id, key, value );
		}
		abstract void ProcessBalance( long id, String key, String value );
		/**
		 * The checks run in order. First, an update in progress for this account or the
		 * ignoreWeatherErrors preference counts as OK even with no data. Next, a city missing
		 * either hourly or daily data fails. Finally, only status 1, 2 or 3 passes, or status 100
		 * when the error message contains CursorWindow.
		 */
		boolean IsStatusOK()
		{
			if ( Global.Store.WSBalanceByList.UpdatingAccountID == AccountID ||
					BalanceByList.IsAccountStatusUpdating( UpdateStatus ) ||
					Global.GetPref( "ignoreWeatherErrors", false ) )
				return true;

			if ( HourList.isEmpty() || DayList.isEmpty() )
				return false;

			if ( (UpdateStatus == 1 ) ||
					( ErrorMessage != null && ErrorMessage.contains("CursorWindow") && UpdateStatus == 100 ) ||
					(UpdateStatus == 1) ||
					(UpdateStatus == 2) ||
					(UpdateStatus == 3) )
				return true;
			else
				return false;
		}
		/**
		 * Detail mode lasts one minute from the last tap. It is measured against the saved "now",
		 * so it ends on the first redraw after that minute, not at the exact moment.
		 */
		boolean IsInDetailMode() {
			return DateTime.SavedNowLong - LastDetailModeDate <  1 * DateTime.MillsInMinute;
		}
		/**
		 * Leaves detail mode early. The time and month views are marked dirty only when
		 * temperature colouring is on, since only then do they depend on this state.
		 */
		void ResetDetailModeDate() {
			if ( IsInDetailMode() ) {
				LastDetailModeDate = 0;
				if ( Global.GetPref( "colorTemperature", true ) ) {
					Global.WSTimeView.SetNeedsUpdate( true );
					Global.WSMonthCalendarView.SetNeedsUpdate( true );
				}
			}
		}
		/**
		 * Toggles detail mode. A tap inside the minute clears it, and any other tap starts a new
		 * minute. The hourly weather filter's visibility is switched to match, and then the panel,
		 * the scroll factory and the event list are marked for a redraw.
		 */
		void SetLastDetailModeDate() {
			if ( IsInDetailMode() ) {
				LastDetailModeDate = 0;
				Global.EventListFilter().WeatherBalanceByHourlyFilter.SetIsShown( false );
			}
			else {
				LastDetailModeDate = DateTime.NowLong();
				Global.EventListFilter().WeatherBalanceByHourlyFilter.SetIsShown( true );
			}
			if ( Global.GetPref( "colorTemperature", true ) ) {
				Global.WSTimeView.SetNeedsUpdate( true );
				Global.WSMonthCalendarView.SetNeedsUpdate( true );
			}
			BalanceBYWeather.this.SetNeedsUpdate( true );
			Global.ScrollRemoteFactorySetNeedUpdate();
			Global.EventList().NotifyToDraw( "WeatherDetails tap", false );
		}
		/**
		 * Without a scroll item, the panel is skipped (null) when the event type or the panel
		 * preference is off, in economy mode, or before a current event exists. With a scroll item
		 * these checks are bypassed and the panel is always built.
		 */
		RemoteViews CreatePanelRemoteViews( WidgetSource.WidgetType widgetType, final ScrollRemoteViewsFactory.ScrollItem scrollItem  ) {
			if ( scrollItem == null &&
					( !BalanceBYWeather.ShowEventType() ||
							!Global.GetPref( "weatherWidgetPanel", true) || Global.EventListView.IsEconomy
							|| CurrentEvent == null
							) )
				return null;

			RemoteViews widgetVertical = new RemoteViews( Global.Context.getPackageName(), R.layout.layout_vertical_inner );
			widgetVertical.removeAllViews( R.id.layoutVerticalRootInner );


			// A tap on the whole panel runs the action chosen in the weatherPanelTapAction
			// preference. Its default, weatherDetails, is given this account ID.
			Intent intent = AppSelectPreference.GetActionIntent( "weatherPanelTapAction", "weatherDetails", null, null, AccountID );
			// The header row is either the current event's caption and icon while in detail mode,
			// or the location line on home widgets when that preference is on. Otherwise there is
			// no header at all.
			if ( IsInDetailMode() ) {
				RemoteViews row = Widget.RemoteViews( R.layout.text_width_fill, R.layout.text_width_fill_nosh );
				Widget.SetupTextView( CurrentEvent.GetEventCaption( true, false, false), row, R.id.textText, Global.GetSmallFontSize( null ), false );
				row.setViewVisibility( R.id.eventImageSmall, View.VISIBLE );
				row.setImageViewResource( R.id.eventImageSmall, CurrentEvent.Info_2.GetDrawbleID() );
				widgetVertical.addView( R.id.layoutVerticalRootInner, row );
			}
			else if ( Global.GetPref( "weatherWidgetPanelShowLocation", false ) && widgetType == WidgetSource.WidgetType.Home) {
				RemoteViews row = Widget.RemoteViews( R.layout.text_width_fill, R.layout.text_width_fill_nosh );
				row.setViewVisibility( R.id.eventImageSmall, View.GONE );
				Widget.SetupTextView( Location, row, R.id.textText, Global.GetSmallFontSize( null ), false );
				SetCurrentHourEventColor( row, R.id.textText );
				widgetVertical.addView( R.id.layoutVerticalRootInner, row );
			}
			RemoteViews widgetRow = new RemoteViews( Global.Context.getPackageName(), R.layout.layout_horizontal );
			// The cap is compared with the day's index in the whole DayList, so past days skipped
			// by the date test still use up positions. With the default of 12, only entries at
			// indexes 0 to 11 can appear.
			int dayCount = Global.GetPrefStringAsInt( "weatherWidgetPanelDayCount", 12 );
			// DayList is iterated while holding the global event list's monitor.
			synchronized( Global.EventList() ) {
				for ( DayEvent dayEvent : DayList ) {
					// Days that began before today's start are left out, so the row starts at
					// today.
					if ( dayEvent.info.Begins >= DateTime.SavedTodayLong &&
							DayList.indexOf( dayEvent ) < dayCount ) {
						final BalanceBYWeather.Info dayInfo = dayEvent.info;
						RemoteViews dayRoot = Widget.RemoteViews( R.layout.widget_weather_day, R.layout.widget_weather_day_nosh );
						dayRoot.setViewVisibility( R.id.date, View.VISIBLE );
						// The date label appears only on home widgets, when the date preference is
						// on or in detail mode. With temperature colouring on, only the date gets
						// the day background. Otherwise the whole cell gets it further down.
						if ( widgetType == WidgetSource.WidgetType.Home
								&& ( Global.GetPref( "weatherWidgetPanelShowDate", true ) || IsInDetailMode() ) ) {
							final Calendar calendar = DateTime.LongToCalendar( dayEvent.EventDate );
							String text = String.format( "%d %s", calendar.get(Calendar.DAY_OF_MONTH), DateTime.ToWeekDayShort( calendar ) );
							SetRemoteViewText( dayEvent, text, dayRoot, R.id.date, Global.GetSmallFontSize( null ), false );
							if ( Global.GetPref( "colorTemperature", true ) )
								EventListView.ApplyDateRemoteViewsBackground( dayRoot, R.id.dateBackground, dayEvent.EventDate );
						} else
							dayRoot.setViewVisibility( R.id.date, View.GONE );

						String curentTempStr = null;
						dayRoot.setViewVisibility(R.id.currentTemperature, View.VISIBLE);

						// The current temperature is shown only in today's cell, and only when a
						// current reading exists and is not late. Every other cell hides the
						// field.
						if ( DateTime.IsTodayDate( dayEvent.EventDate ) && CurrentEvent != null && CurrentEvent.Info_2.Temperature != null && CurrentEvent.IsLate() == false ) {
							curentTempStr = GetCurrentTempText( (BalanceBYWeather.Info) CurrentEvent.Info_2 );
							SetRemoteViewText(CurrentEvent, curentTempStr, dayRoot, R.id.currentTemperature, Global.GetMainFontSize("weatherFontSize"), false);
							ApplyTempColor( dayRoot, R.id.currentTemperature, CurrentEvent.Info_2.Temperature );
						}
						else
							dayRoot.setViewVisibility( R.id.currentTemperature, View.GONE );
						// All optional fields are reset to hidden or visible here. This keeps the
						// visibility of each cell defined by this pass alone.
						dayRoot.setViewVisibility( R.id.temperatureChange, View.GONE );
						dayRoot.setViewVisibility( R.id.eventImageLayout, View.VISIBLE );
						if ( Global.GetPref( "weatherWidgetPanelShowImage", true ) || IsInDetailMode() )
							dayRoot.setImageViewResource(R.id.eventImageSmall, dayInfo.GetDrawbleID());
						else
							dayRoot.setViewVisibility( R.id.eventImageLayout, View.GONE );
						dayRoot.setViewVisibility( R.id.eventImageSmallRight, View.GONE );
						dayRoot.setViewVisibility( R.id.wind2, View.GONE );
						dayRoot.setViewVisibility( R.id.wind3, View.GONE );
						dayRoot.setViewVisibility( R.id.pressure2, View.GONE );
						dayRoot.setViewVisibility( R.id.geo2, View.GONE );
						// Extra wind, geomagnetic and pressure labels are shown compactly, with
						// spaces removed, in the detail day's cell, and only outside detail mode.
						// When the main image is hidden, a right-side icon and a second wind label
						// take its place. The compact pressure label is added only when the normal
						// pressure line is off, so pressure is never shown twice.
						if ( Global.GetPref( "weatherWidgetPanelShowTodayDetails", true ) && dayEvent.IsDetailDay() && !IsInDetailMode() ) {
							if ( !Global.GetPref( "weatherWidgetPanelShowImage", true ) ) {
								dayRoot.setViewVisibility(R.id.eventImageSmallRight, View.VISIBLE);
								dayRoot.setImageViewResource(R.id.eventImageSmallRight, dayInfo.GetDrawbleID());
								dayRoot.setViewVisibility( R.id.wind2, View.VISIBLE );
								SetRemoteViewText( dayEvent, dayEvent.info.GetWindString( false).replace( " ", "" ), dayRoot, R.id.wind2, Global.GetSmallFontSize( null ), false);
							}
							dayRoot.setViewVisibility( R.id.wind3, View.VISIBLE );
							SetRemoteViewText( dayEvent, dayEvent.info.GetWindString( false ), dayRoot, R.id.wind3, Global.GetSmallFontSize( null ), false );


							dayRoot.setViewVisibility( R.id.geo2, View.VISIBLE );
							SetRemoteViewText( dayEvent, dayEvent.info.GetGeoMagneticString( false ).replace( " ", "" ), dayRoot, R.id.geo2, Global.GetSmallFontSize( null ), false );

							if ( !Global.GetPref( "weatherWidgetPanelShowPressure", false ) ) {
								dayRoot.setViewVisibility( R.id.pressure2, View.VISIBLE );
								SetRemoteViewText( dayEvent, dayEvent.info.GetPressureString( false ).replace( " ", "" ), dayRoot, R.id.pressure2, Global.GetSmallFontSize( null ), false );
							}

						}

						// The main number is the high temperature or the comfort temperature,
						// chosen by IsShowComfortInsteadOfDay. ApplyDayTempColor uses the same
						// choice so the colour matches the text.
						SetRemoteViewText(dayEvent, GetDayTempText(dayInfo), dayRoot, R.id.dayTemperature, Global.GetMainFontSize("weatherFontSize"), false);
						ApplyDayTempColor( dayInfo, R.id.layoutDayTemperature, dayRoot );

						dayRoot.setViewVisibility( R.id.updateTime, View.VISIBLE );
						String updateTimeStr = null;

						dayRoot.setViewVisibility( R.id.layoutLowTemperature, View.VISIBLE );
						// Today's cell also shows how long ago the current reading was taken. This
						// relies on CurrentEvent being set. Only the first space-separated word of
						// the interval text is kept, and it turns yellow when the reading is late.
						if ( Global.GetPref( "weatherWidgetPanelShowLowTemp", true) || IsInDetailMode() ) {
							if ( DateTime.IsTodayDate( dayEvent.EventDate ) ) {
								updateTimeStr = DateTime.IntervalFromNowToString( CurrentEvent.EventDate, true );
								updateTimeStr = TextUtils.split( updateTimeStr, " " )[ 0 ];
								SetRemoteViewText( dayEvent, updateTimeStr, dayRoot, R.id.updateTime, Global.GetSmallFontSize( null ), false );
								int updateTimeColor = 0;
								if ( CurrentEvent.IsLate() )
									updateTimeColor = Color.YELLOW;
								else
									updateTimeColor = new ColorTB( "weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor,
											R.string.constWeatherGenieWidgetHourlyColorBackground ).Text;
								dayRoot.setTextColor( R.id.updateTime, updateTimeColor );
							}
							else
								dayRoot.setViewVisibility( R.id.updateTime, View.GONE );

							// For example, a low of -3 is shown as "-3°" and a low of 4 as "+4°".
							SetRemoteViewText( dayEvent, String.format("%+d°", dayInfo.LowTemperature), dayRoot, R.id.lowTemperature, Global.GetSmallFontSize( null ), false);
							ApplyTempColor( dayRoot, R.id.layoutLowTemperature, dayInfo.LowTemperature );
							SetCurrentHourEventColor( dayRoot, R.id.lowTemperature );
						} else {
							dayRoot.setViewVisibility(R.id.layoutLowTemperature, View.GONE);
						}

						dayRoot.setViewVisibility( R.id.pressure, View.VISIBLE );
						// In detail mode, or on the detail day, pressure uses the formatted string
						// with spaces removed. On other days it is the bare integer, for example
						// "750".
						if ( IsInDetailMode() || Global.GetPref( "weatherWidgetPanelShowPressure", false ) )
						{
							String pressure;
							if ( IsInDetailMode() )
								pressure = dayInfo.GetPressureString(false).replace(" ", "");
							else if ( dayEvent.IsDetailDay() )
								pressure = dayEvent.info.GetPressureString(false).replace(" ", "");
							else
								pressure = String.format("%d", dayInfo.Pressure);
							SetRemoteViewText(dayEvent, pressure, dayRoot, R.id.pressure, Global.GetSmallFontSize( null ), false);
						}
						else
							dayRoot.setViewVisibility( R.id.pressure, View.GONE );

						dayRoot.setViewVisibility( R.id.layoutWeatherDetails, View.VISIBLE );
						// The wind, comfort and geomagnetic block appears only in detail mode. The
						// compact detail-day labels are hidden there again.
						if ( IsInDetailMode() ) {
							dayRoot.setViewVisibility( R.id.layoutWeatherDetails, View.VISIBLE );
							SetRemoteViewText( dayEvent, dayInfo.GetWindString( false ), dayRoot, R.id.wind, Global.GetSmallFontSize( null ), false );
							SetRemoteViewText( dayEvent, dayInfo.GetComfortString( false ), dayRoot, R.id.comfort, Global.GetSmallFontSize( null ), false );
							ApplyTempColor( dayRoot, R.id.comfort, dayInfo.ComfortTemperature );
							SetRemoteViewText( dayEvent, dayInfo.GetGeoMagneticString( false ), dayRoot, R.id.geoMagnetic, Global.GetSmallFontSize( null ), false );
							dayRoot.setViewVisibility( R.id.wind2, View.GONE );
							dayRoot.setViewVisibility( R.id.wind3, View.GONE );
							dayRoot.setViewVisibility( R.id.pressure2, View.GONE );
							dayRoot.setViewVisibility( R.id.geo2, View.GONE );
						}
						else
							dayRoot.setViewVisibility( R.id.layoutWeatherDetails, View.GONE );

						if ( !Global.GetPref( "colorTemperature", true ) )
							EventListView.ApplyDateRemoteViewsBackground(dayRoot, R.id.weatherDayRoot, dayEvent.EventDate);
						// Each cell is wrapped in a bordered day view keyed by its date before it
						// is added to the row.
						widgetRow.addView( R.id.layoutHorizontalRoot, EventListView.CreateBorderedDay( dayEvent.EventDate, dayRoot, false, null ) );
					}
				}
			}
			widgetVertical.addView( R.id.layoutVerticalRootInner, widgetRow );

			Widget.SetOnClick( widgetVertical, R.id.layoutVerticalRootInner, intent, scrollItem );
			// In detail mode, the header icon gets its own tap that starts the account update
			// service for this account.
			if ( IsInDetailMode() )
				Widget.SetOnClick( widgetVertical, R.id.eventImageSmall, Global.Store.WSBalanceByList.GetUpdateStartAccountServiceIntent( AccountID ), scrollItem );
			return widgetVertical;
		}
		void ApplyDayTempColor( BalanceBYWeather.Info info, int id, RemoteViews dayRoot ) {
			if ( IsShowComfortInsteadOfDay() ) {
				ApplyTempColor( dayRoot, id, info.ComfortTemperature );
			}
			else
				ApplyTempColor( dayRoot, id, info.HighTemperature );
		}
		/**
		 * Comfort replaces the day's high only outside detail mode and only when the
		 * weatherWidgetPanelShowComfort preference is on. Detail mode always shows the high.
		 */
		boolean IsShowComfortInsteadOfDay() {
			return !IsInDetailMode() && Global.GetPref( "weatherWidgetPanelShowComfort", false );
		}
		/**
		 * A high of 5 gives "+5°" and a high of 15 gives "+15° ". The trailing space is added only
		 * for two-digit values. A comfort value gets a suffix letter on today's cell and a
		 * trailing space on other days.
		 */
		String GetDayTempText( BalanceBYWeather.Info info ) {
			if ( IsShowComfortInsteadOfDay() )
				return DateTime.IsTodayDate( info.Begins ) ? String.format( "%+d°к", info.ComfortTemperature ) : String.format("%+d° ", info.ComfortTemperature )  ;
			else {
				return String.format( "%+d°", info.HighTemperature ) + ( Math.abs( info.HighTemperature ) > 9 ? " " : "" );
			}
		}
		String GetCurrentTempText( BalanceBYWeather.Info info ) {
			return String.format("%+d°", info.Temperature );
		}
		/**
		 * Does nothing for a missing temperature or when temperature colouring is off, so the
		 * layout's background stays.
		 */
		void ApplyTempColor( RemoteViews dayRoot, int id, Integer temp ) {
			if ( temp != null && Global.GetPref("colorTemperature", true) )
				Widget.SetBackGroundColor( dayRoot, id, GetColorByTemp( temp ) );
		}
		/**
		 * The hue is (30 - t) * 4 + 60 for t up to 8, and 30 less above that, with saturation 0.9
		 * and value 0.5. For example, -30 gives 300, 8 gives 148, 9 gives 114 and 30 gives 30. A
		 * null temperature returns 0.
		 */
		int GetColorByTemp( Integer temperature ) {
			int color = 0;
			if ( temperature != null ) {
				if ( temperature <= 8 ) {
					float MaxTemp = 30;
					float red = (MaxTemp - temperature) * 240 / (MaxTemp * 2) + 60;
					color = Color.HSVToColor(new float[] {
							red, 0.9f, 0.5f
					});
				}
				else {
					float MaxTemp = 30;
					float red = (MaxTemp - temperature) * 240 / (MaxTemp * 2) + 60 - MaxTemp;
					color = Color.HSVToColor(new float[] {
							red, 0.9f, 0.5f
					});
				}
			}
			return color;
		}

		void SetCurrentHourEventColor( RemoteViews dayRoot, int id ) {
			dayRoot.setTextColor( id, new ColorTB( "weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor,
					R.string.constWeatherGenieWidgetHourlyColorBackground ).Text);
		}
		/**
		 * Text colour always comes from the event's own colour pair. Its background is applied
		 * only when updateTimeStyle is true, and every call in this class passes false.
		 */
		void SetRemoteViewText( Weather.BaseEvent event, String text, RemoteViews dayRoot, int id, float size, boolean updateTimeStyle ) {
			Widget.SetupTextView( text, dayRoot, id, size, true );
			dayRoot.setTextColor( id, event.ColorTB.Text );
			if ( updateTimeStyle )
				Widget.SetBackGroundColor( dayRoot, id, event.ColorTB.Background );
		}
		boolean IsStatusUpdating() {
			return BalanceByList.IsAccountStatusUpdating( UpdateStatus );
		}

		abstract void AfterUpdate();

		/**
		 * Takes this city's day, hour, current and sun events out of the global event list. Both
		 * update paths call it before discarding the old CityList, so replaced cities leave no
		 * events behind.
		 */
		void RemoveEventsFromList() {
			for (Event ev : DayList)
				Global.EventList().RemoveEvent(ev);
			for (Event ev : HourList)
				Global.EventList().RemoveEvent(ev);
			Global.EventList().RemoveEvent( CurrentEvent );
			if ( Sunrize != null )
				Global.EventList().RemoveEvent( Sunrize );
			if ( Sundown != null )
				Global.EventList().RemoveEvent( Sundown );
		}

	}

	/**
	 * Weather data for one day or hour that also knows its city. Its caption uses the city's
	 * update time, and pressure is stored as a whole number.
	 */
	class Info extends Weather.Info {
		City City = null;
		int Pressure = 0;
		Info( City city ) {
			City = city;
	}

		/**
		 * Joins pressure, wind, comfort, humidity, geomagnetic field and description with the
		 * separator. The age of the data comes first only outside widgets, and only in the context
		 * menu or for today. Pieces left empty produce doubled separators, which the final replace
		 * merges.
		 */
		String GetCaption( boolean widget, boolean contextMenu ) {
			String str = "";
			String sep = GetSep( contextMenu );
			if ( !widget && ( contextMenu || DateTime.IsTodayDate( Begins ) ) )
				str += DateTime.IntervalFromNowToString( City.UpdateTime, !contextMenu) + sep;
			str += GetPressureString( contextMenu ) + sep + GetWindString( contextMenu ) + sep + GetComfortString( contextMenu ) + sep + GetHumidityString( contextMenu );
			str += sep + GetGeoMagneticString( contextMenu );

			str += sep + Description;
			str = str.replace( sep + sep, sep );
			return str;
		}

		/**
		 * Each formatting helper returns an empty string if formatting throws. The contextMenu
		 * flag picks a long labelled form over a short widget form.
		 */
		String GetHumidityString( boolean contextMenu ) {
			String humidityString = "";
			try {
				humidityString = contextMenu ? String.format( "Влажность: %d%%", Humidity ) : String.format( "%d%%", Humidity );
			} catch ( Exception ignored ) {}
			return humidityString;
		}

		String GetGeoMagneticString( boolean contextMenu ) {
			String str = "";
			try {
				str = GeoMagnetic != null ? ( contextMenu ? String.format("Геомагнитное поле: %d баллов", GeoMagnetic) : String.format( "%d б", GeoMagnetic) ) : "";
			} catch ( Exception ignored ) {}
			return str;
		}

		String GetComfortString( boolean contextMenu ) {
			String str = "";
			try {
				str = ComfortTemperature != null ? ( contextMenu ? String.format("Температура комфорта: %+d°", ComfortTemperature) : String.format( "%+d°к", ComfortTemperature) ) : "";
			} catch ( Exception ignored ) {}
			return str;
		}

		String GetWindString( boolean contextMenu ) {
			String strWind = "";
			try {
				strWind = contextMenu ? String.format( "Ветер: %.0f м/с, %s", Wind, WindDirection) : String.format("%.0fм %s", Wind, WindDirection);
			} catch ( Exception ignored ) {}
			return strWind;
		}

		String GetPressureString( boolean contextMenu ) {
			String pressureString = "";
			try {
				pressureString = contextMenu ? String.format( "Давление: %d мм.рт.ст.", Pressure ) : String.format("%d мм", Pressure);
			} catch ( Exception ignored ) {}
			return pressureString;
		}
	}

	abstract public class DayEvent extends Weather.DayEvent {
		Info info = null;
		public DayEvent( Info dayInfo ) {
			super( dayInfo );
			info = dayInfo;
		}
	}

	/**
	 * A sunrise or sunset event built from a city's "HH:MM" time string. It sorts 50 after this
	 * weather's base sort order.
	 */
	public class SunEvent extends BaseEvent {
		private String Title = null;
		Info Info = null;
		private String TimeString;
		public SunEvent( Info info, String time, String title ) {
			// the base event belongs to the global weather instance
			Global.Store.WSBalanceBYWeather.super( info, new ColorTB("weatherGenieWidgetHourlyColor", R.string.constWeatherGenieWidgetHourlyColor, R.string.constWeatherGenieWidgetHourlyColorBackground) , "SunrizeEvent", false, Global.Store.WSBalanceBYWeather.GetOffsetSortOrder() + 50L, 10 );
			Info = info;
			Title = title;
			TimeString = time;
			SmallImageID = R.drawable.pref_sun;
		}
		int GetDaysBefore() { return 0; }

		void SetVisibleEndDate() {
			// The event stays visible for the sunEventWidgetVisibleIntervalAfter preference in
			// minutes after its time, 30 by default.
			VisibleEndDate = EventDate + Global.GetPrefStringAsInt( "sunEventWidgetVisibleIntervalAfter", 30 ) * DateTime.MillsInMinute;
		}
		/**
		 * Removes any angle brackets and parses hours and minutes, then adds them to the start of
		 * the city's update date. For example, "08:05" gives that date plus 8 hours and 5 minutes.
		 * A string without a colon, or with non-numeric parts, throws.
		 */
		private long GetDateTime( String str ) {
			String timesVariants[] = TextUtils.split( str, ":" );
			int hour = Integer.parseInt( timesVariants[0].replace(">", "").replace("<", "") );
			int min = Integer.parseInt( timesVariants[1].replace(">", "").replace("<", "") );
			return DateTime.GetDate( Info.City.UpdateTime ) + hour * DateTime.MillsInHour + min * DateTime.MillsInMinute;
		}
		/**
		 * A parse failure is logged, and EventDate keeps its previous value.
		 */
		void SetEventDate() {
			try {
				EventDate = GetDateTime( TimeString );
			}
			catch (Exception e) {
				DebugApp.AddErrorToLog( null, e );
			}
		}

		/**
		 * Produces something like "(interval) 08:05 title", with "- " inside the brackets once the
		 * time has passed. The context menu adds the city's location on a new line.
		 */
		@Override
		protected String GetEventCaptionVirtual(boolean inWidgetAndNoGlobal, boolean inEventContextMenu, boolean inEventEditorSpinner) {
			String caption = String.format( "%s %s", DateTime.TimeToStringMin( EventDate ), Title );
			String sign = "";
			if ( EventDate < DateTime.SavedNowLong )
				sign = "- ";
			caption = "(" + sign + DateTime.IntervalFromNowToString( EventDate, true ) + ") " + caption;
			if ( inEventContextMenu )
				caption += "\n" + Info.City.Location;
			return caption;
		}
		/**
		 * Visible only from 30 minutes before to 30 minutes after the event by default. For
		 * example, a sunrise at 08:05 shows between 07:35 and 08:35, and within that window the
		 * base rule still applies.
		 */
		public boolean IsVisibleInWidget() {
			return DateTime.NowBetween( EventDate - Global.GetPrefStringAsInt( "sunEventWidgetVisibleInterval", 30 ) * DateTime.MillsInMinute,
					                    EventDate + Global.GetPrefStringAsInt( "sunEventWidgetVisibleIntervalAfter", 30 ) * DateTime.MillsInMinute ) ? super.IsVisibleInWidget() : false;
		}
		protected void AddImageViewToListView(LinearLayout layoutVValueView, Activity activity) {
			AddSmallImage(layoutVValueView, activity, SmallImageID, 20);
		}
	}
	/**
	 * The live reading of one city. The city's update time is the event date.
	 */
	public class CurrentEvent extends Weather.CurrentEvent {
		City city = null;
		public CurrentEvent( Info hourInfo ) { super(hourInfo.City.UpdateTime, hourInfo); city = hourInfo.City; }
		@Override
		protected String GetEventCaptionVirtual( boolean inWidget, boolean contextMenu, boolean eventEditor ) {
			String eventCaption = "";
			if ( city.IsStatusUpdating() )
				eventCaption = String.format( "%s %s ...", Global.Context.getString( R.string.accountUpdating ), city.Caption );
			else if ( !city.IsStatusOK() ) {
				eventCaption = Global.Context.getString( R.string.accountUpdateFailed ) + ": " + city.Caption;
				if ( contextMenu )
					eventCaption += String.format( "(%d %s)\n", city.UpdateStatus, city.ErrorMessage );
			}
			else {
				String sep = Info_2.GetSep( contextMenu );
				String str2 = GetTemperatureText( Info_2.Temperature );
				str2 += sep;
				str2 += ((BalanceBYWeather.Info)Info_2).GetCaption( inWidget, contextMenu );
				str2 += sep + city.Location;
				if ( contextMenu )
					str2 = Global.Context.getString( R.string.weatherCurrent ) + " " + str2;
				eventCaption = str2.replace( sep + sep, sep );
			}
			return eventCaption;
		}
		/**
		 * A city whose status is not OK is always visible, so its failure caption can be seen.
		 * Otherwise the base rule decides.
		 */
		@Override
		public boolean IsVisibleInWidget() {
			return city.IsStatusOK() ? super.IsVisibleInWidget() : true;
		}
		/**
		 * Ignores the given size and always uses the small font.
		 */
		@Override
		public void SetRemoteViewText( String text, RemoteViews dayRoot, int id, float size, boolean updateTimeStyle ) {
			super.SetRemoteViewText( text, dayRoot, id, Global.GetSmallFontSize( null ), updateTimeStyle );
		}
		public String GetDebug() {
			StringBuilder result = new StringBuilder();
			result.append( super.GetDebug() );
			result.append("ErrorText=" + ErrorText + ", " );
			return result.toString() + "City.StatusOK=" + city.IsStatusOK();
		}
		@Override
		void AddViewToContextMenu(LinearLayout vLayout, ContextMenu contextMenuActivity) {
			AddSmallText(vLayout, null, 17, null, city.Url + "\n");
		}

	}

	public BalanceBYWeather() {
		super( "BalanceBYWeather", 12000L );
	}
	/**
	 * Does nothing while the global event list is updating. It starts a background update for the
	 * first account that is already a known city or has a weather provider type, then returns, so
	 * one call starts at most one task.
	 */
	void QuickUpdate( ArrayList< AbsBalanceList.BaseAccount > updateAccountList ) {
		if ( Global.EventList().IsUpdating )
			return;
		for ( AbsBalanceList.BaseAccount account : updateAccountList )
			if ( CityList.containsKey( account.ID ) || IsProviderType( ((BalanceByList.Account)account).ProviderType) ) {
				class UpdateInnerTask extends AsyncTask<Boolean, Void, Void>
				{
					@Override
					protected void onPreExecute() {
						Global.WSStatusMessage.SetUpdating( R.string.weather );
						Global.EventList().NotifyToDraw( "Weather.QuickUpdate.onPreExecute", Widget.When.EvenIfScreenOff, false );
					}

					@Override
					protected Void doInBackground( Boolean... p ) {
						EventLog.StartTimer();
						Update();
						EventLog.Finish( "WeatherBalance.QuickUpdate" + Global.EventList().GetInfo() );
						return null;
					}

					@Override
					protected void onPostExecute( Void result ) {
						// The filter is rebuilt after the update because UpdateReal and UpdateTest
						// replace every City and its filter.
						Global.EventListFilter().Create();
						Global.WSStatusMessage.Set( "" );
						Global.EventList().AllEventListAdapterObj.Update();
						Global.Store.WSBalanceBYWeather.SetNeedsUpdate( true );
						Global.EventListView.SetNeedsUpdate( true );
						Global.ScrollRemoteFactorySetNeedUpdate();
						Global.EventList().NotifyToDraw( "Weather.QuickUpdate.onPostExecute", false );
					}

				}
				new UpdateInnerTask().execute(false);
				return;
			}
	}
	/**
	 * Holds this object's monitor while reading CityList, the same monitor Update holds while
	 * rebuilding it. Returns null when there are no cities, even if none of them is shown.
	 */
	@Override
	RemoteViews CreateRemoteViews( WidgetSource.WidgetType widgetType ) {
		RemoteViews widgetVertical = new RemoteViews( Global.Context.getPackageName(), R.layout.layout_vertical_inner );
		synchronized ( this ) {
			for ( City city : CityList.values() )
				if ( city.Filter.IsShown )
					widgetVertical.addView( R.id.layoutVerticalRootInner, city.CreatePanelRemoteViews( widgetType, null ) );

			return !CityList.values().isEmpty() ? widgetVertical : null;
		}
	}
	/**
	 * Accepts a row only when it belongs to a known city, its status is not 2, and its value is
	 * neither null nor a single space.
	 */
	private boolean IsWeatherBalance( Cursor cur ) {
		String balance = cur.getString( BalanceByList.mfiBalanceValueString );
		long accountID = cur.getLong( BalanceByList.mfiBalanceAccountID );
		return CityList.containsKey( accountID ) &&
				cur.getInt( BalanceByList.mfiBalanceStatus ) != 2 &&
				!cur.isNull( BalanceByList.mfiBalanceValueString ) &&
				balance != null &&
				!balance.equals( " " );
	}
	/**
	 * Runs under this object's monitor, so drawing in CreateRemoteViews waits for the rebuild.
	 * Cities with no current event get one created on the global weather instance and added to the
	 * event list before AfterUpdate runs.
	 */
	void Update() {
		synchronized ( this ) {
			if ( !Prefs.TestContentProviderData() )
				UpdateReal();
			else
				UpdateTest();
			for ( City city : CityList.values() ) {
				if ( city.CurrentEvent == null ) {
					city.CurrentEvent = Global.Store.WSBalanceBYWeather.new CurrentEvent( Global.Store.WSBalanceBYWeather.new Info( city ) );
					Global.EventList().AddEvent( city.CurrentEvent );
				}
				city.AfterUpdate();
			}
		}
	}
	/**
	 * Old events are removed before the map is replaced, since the new map has no link to them.
	 * Account IDs are collected as a list such as "3, 7" to limit the balances query. If the
	 * accounts cursor is null, that list stays empty.
	 */
	void UpdateReal(){
		final long timerStart = DateTime.NowLong();
		LastUpdateSuccess = false;

		for ( City city : CityList.values() )
			city.RemoveEventsFromList();
		CityList = new ConcurrentHashMap<Long, City>();
		String IDList = "";
		Cursor curService = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetAccountsUri(), Gismeteo.IsProviderTypeSQL(), null );
		if ( curService != null ) {
			LastUpdateSuccess = true;
			while ( curService.moveToNext() ) {
				final long accountID = curService.getLong( curService.getColumnIndex( BaseColumns._ID ) );
				synchronized ( this ) {
					CityList.put(accountID, new Gismeteo( curService ) );
				}
				if ( IDList.length() > 0 )
					IDList += ", ";
				IDList += accountID;
			}
			EventList.CloseCursor( curService );
		}
		Cursor cur = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetBalancesUri(), BalanceByList.GetBalanceUriWhere( IDList ), BaseColumns._ID );

		if ( cur != null ) {
			while ( cur.moveToNext() ) {
				// Column indexes are refreshed for each row before IsWeatherBalance and
				// ProcessBalance read them through the static fields.
				BalanceByList.InitColumnIndex( cur );
				if (IsWeatherBalance( cur ) )
					CityList.get( cur.getLong( BalanceByList.mfiBalanceAccountID ) ).ProcessBalance( cur );
			}
			EventList.CloseCursor( cur );
		}
		EventLog.Write( "WeatherBalance.UpdateReal" + String.format(", elapsed %d ms, ", DateTime.NowLong() - timerStart) + Global.EventList().GetInfo() );
	}
	/**
	 * Builds two fixed cities with IDs 1 and 2 from built-in strings dated from today. The month
	 * is padded to two characters with a space. Each "key=value" string is split at the "=" and
	 * passed to ProcessBalance with a fresh ID.
	 */
	void UpdateTest() {

		LastUpdateSuccess = true;
		for ( City city : CityList.values() )
			city.RemoveEventsFromList();
		CityList = new ConcurrentHashMap<>();
		final int day = DateTime.Today().get( GregorianCalendar.DAY_OF_MONTH );
		final String month = String.format( "%2d", DateTime.Today().get( GregorianCalendar.MONTH ) + 1 );

		ArrayList<String> values = new ArrayList<>();
		values.add("day1=" + day           + "." + month + "СР - Ясно - +8 - +0 - 764 - 66 - З - 5 - +21");
		values.add("day2=" + ( day+ 1 )    + "." + month + "СР - Пасмурно - +9 - +5 - 744 - 86 - СЗ - 3 - +23");
		values.add("day3=" + ( day+ 2 )    + "." + month + "СР - Облачно - +15 - +10 - 734 - 26 - В - 0 - +11");
		values.add("day4=" + ( day+ 3 )    + "." + month + "СР - Облачно - +20 - +15 - 734 - 26 - В - 0 - +11");
		values.add("day5=" + ( day+ 4 )    + "." + month + "СР - Облачно - +25 - +15 - 734 - 26 - В - 0 - +11");
		values.add("day6=" + ( day+ 5 )    + "." + month + "СР - Облачно - +30 - +15 - 734 - 26 - В - 0 - +11");
		values.add("day7=" + ( day+ 6 )    + "." + month + "СР - Облачно - +35 - +15 - 734 - 26 - В - 0 - +11");
		values.add("1_09:00=Ясно - +18 - 751 - З - 3 - 65 - +17 - 1" );
		values.add("1_18:00=Пасмурно, дождь - +16 - 750 - СЗ - 2 - 61 - +16 - 3" );
		values.add("2_18:00=Пасмурно - +19 - 750 - С - 3 - 43 - +18 - 2" );

		ArrayList<String> values2 = new ArrayList<>();
		values2.add("day1=" + day           + "." + month + "СР - Ясно - -5 - -1 - 764 - 66 - З - 5 - +21");
		values2.add("day2=" + ( day+ 1 )    + "." + month + "СР - Пасмурно, гроза - -10 - -5 - 744 - 86 - СЗ - 3 - +23");
		values2.add("day3=" + ( day+ 2 )    + "." + month + "СР - Облачно - -15 - -10 - 734 - 26 - В - 0 - +11");
		values2.add("day4=" + ( day+ 3 )    + "." + month + "СР - Облачно - -20 - -15 - 734 - 26 - В - 0 - +11");
		values2.add("day5=" + ( day+ 4 )    + "." + month + "СР - Облачно - -25 - -15 - 734 - 26 - В - 0 - +11");
		values2.add("day6=" + ( day+ 5 )    + "." + month + "СР - Облачно - -30 - -15 - 734 - 26 - В - 0 - +11");
		values2.add("day7=" + ( day+ 6 )    + "." + month + "СР - Облачно - -35 - -15 - 734 - 26 - В - 0 - +11");
		values2.add("1_09:00=Ясно - +18 - 751 - З - 3 - 65 - +17 - 1" );
		values2.add("1_18:00=Пасмурно, дождь, гроза - +16 - 750 - СЗ - 2 - 61 - +16 - 3" );
		values2.add("2_18:00=Пасмурно - +19 - 750 - С - 3 - 43 - +18 - 2" );


		LastUpdateSuccess = true;
		synchronized ( this ) {
			CityList.put( 1L, new Gismeteo( "First", 1L, "-2 - 2 - C - 744 - 84 - Пасмурно, дождь, гроза - 2015-11-16 12:00:00 - 08:05 - 16:23 - 08:18 - 22%" ) );
			CityList.put( 2L, new Gismeteo( "Second", 2L, "-1 - 3 - В - 754 - 85 - Пасмурно - 2015-11-16 12:00:00 - 08:05 - 16:23 - 08:18 - 82%" ) );
		}
		// The global filter is recreated after both cities exist and before their data is
		// processed.
		Global.EventListFilter().Create();
		for( String item: values )
		{
			String parts[] = TextUtils.split(item, "=");
			CityList.get( 1L ).ProcessBalance( CalendarEvent.GetNextMaxID(), parts[ 0 ], parts[ 1 ] );
		}
		for( String item: values2 )
		{
			String parts[] = TextUtils.split(item, "=");
			CityList.get( 2L ).ProcessBalance( CalendarEvent.GetNextMaxID(), parts[ 0 ], parts[ 1 ] );
		}

	}
	/**
	 * Reads the provider type from the account_provider_type column. It is checked the same way as
	 * the string form.
	 */
	static boolean IsProviderType( Cursor cur ) {
		return IsProviderType( cur.getString( cur.getColumnIndex( "account_provider_type" ) ) );
	}
	static boolean IsProviderType( final String providerType ) {
		return Gismeteo.IsProviderType( providerType );
	}

	City GetCityByID( long id ) {
		return CityList.get( id );
	}
	/**
	 * On Honeycomb and later, every city's cached scroll views are dropped under the scroll
	 * factory's lock, so the factory does not read a half-cleared cache. The next scroll request
	 * then rebuilds them.
	 */
	@Override
	void SetNeedsUpdate( boolean value ) {
		super.SetNeedsUpdate(value);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			synchronized ( ScrollRemoteViewsFactory.mSync ) {
				for (City city : CityList.values()) {
					city.CachedScrollRemoteViews = null;
					city.CachedScrollLockerRemoteViews = null;
				}
			}
		}
	}
}
