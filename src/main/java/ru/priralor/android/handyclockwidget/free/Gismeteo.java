/*
 * Turns Gismeteo forecast entries, delivered as ID, parameter and value triples, into events on
 * the shared event list for one city. ProcessBalance sorts each entry by the form of its parameter
 * name. Info splits the " - " separated value into fields, and the matching event class wraps that
 * Info for list, widget and context-menu display. After an update, AfterUpdate copies the highest
 * hourly geomagnetic value of each date onto the daily events, and the current entry's sun data
 * onto the first day. DayList and HourList are appended while holding a lock on
 * Global.EventList().
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;

public class Gismeteo extends BalanceBYWeather.City implements Serializable {
	/**
	 * Builds the city from a stored web-load account, using only the account's ID together with
	 * the global account list.
	 */
	public Gismeteo(final WebLoadAccountList.WebLoadAccount web_load_account) {
		Global.Store.WSBalanceBYWeather.super(Global.GetWebLoadAccountList(), web_load_account.ID );
	}
	/**
	 * Registers the city in the by-list store and starts mCurrentEvent from an Info that parses
	 * url as the value of a "current" entry with ID 100. Any parse failure lands in that Info's
	 * ErrorText instead of throwing.
	 */
	public Gismeteo(final String City, long ID, final String url) {
		Global.Store.WSBalanceBYWeather.super( Global.Store.WSBalanceByList, ID  );
		mCurrentEvent = new CurrentEvent( new Info(Gismeteo.this, 100L, "current", url) );
	};

	/**
	 * Hour entries are recognised by a colon anywhere in the name, e.g. "2_15:00". Because this is
	 * the loosest test, ProcessBalance tries it only after the current, day and month prefixes.
	 */
	private static boolean IsHourWeather(final String ID) {
		return ID.contains( ":" );
	}
	private static boolean IsDayWeather(final String ID) {
		return ID.startsWith( "day" );
	}
	private static boolean IsCurrentWeather(final String ID) {
		return ID.startsWith( "current" );
	}
	private static boolean IsMonthWeather(final String ID) {
		return ID.startsWith( "month" );
	}
	/**
	 * Null-safe check that matches this provider by its type string.
	 */
	public static boolean IsProviderType(final String type) {
		return type != null && type.contains( "weather_ru_gismeteo" );
	}

	/**
	 * Dispatches one incoming entry by its parameter name, and the order of the tests decides
	 * which kind wins. Each event is added to DayList or HourList only when
	 * Global.EventList().AddEvent returns true for it.
	 */
	@Override
	void ProcessBalance(long ID, final String Param, final String Value) {
		Info info = new Info( Gismeteo.this, ID, Param, Value );
		if ( IsCurrentWeather( Param )) {
			CurrentEvent e = new CurrentEvent( info );
			// The current event and both sun events are replaced only when the new current event
			// is accepted. A current entry without sun fields leaves the previous Sunrize and
			// Sundown objects in place.
			if ( Global.EventList().AddEvent( e ) ) {
				mCurrentEvent = e;
				if ( info.Sunrize.length() > 0 ) {
					Sunrize = Global.Store.WSBalanceBYWeather.new SunEvent( info, info.Sunrize, "Восход солнца" );
					Global.EventList().AddEvent( Sunrize );
				}
				if ( info.Sundown.length() > 0 ) {
					Sundown = Global.Store.WSBalanceBYWeather.new SunEvent( info, info.Sundown, "Заход солнца" );
					Global.EventList().AddEvent(Sundown);
				}
			}
		}
		else if ( IsDayWeather( Param ) )  {
			WeatherEvent event = new WeatherEvent( info );
			if ( Global.EventList().AddEvent( event ) )
				synchronized ( Global.EventList() ) {
					// Holds the same lock on the global event list that the other list additions
					// use.
					DayList.add( event );
				}
		}
		else if ( IsMonthWeather( Param ) )  {
			WeatherEvent event = new WeatherEvent( info );
			// a month entry is skipped when a day entry for the same date already exists
			for ( Weather.DayEvent e: DayList)
				if ( e.Info_2.Begins == info.Begins )
					return;
			// Only day entries already processed are checked, so a month entry is kept even when
			// the day entry for its date arrives later.
			if ( Global.EventList().AddEvent( event ) )
				synchronized ( Global.EventList() ) {
					DayList.add( event );
				}
		}
		else if ( IsHourWeather( Param ) )  {
			HourWeatherEvent event= new HourWeatherEvent( info );
			if ( Global.EventList().AddEvent( event ) )
				synchronized ( Global.EventList() ) {
					HourList.add( event );
				}
		}
		else if (Param.equals("url")) {
			Url = Value;
		}
	}

	/**
	 * Runs once the update's entries are processed. Any exception is written to EventLog instead
	 * of propagating, so the merge can stop partway through the lists.
	 */
	@Override
	void AfterUpdate() {
		try {
			// maximum geomagnetic value of the hourly forecasts per date
			Map<Long, Integer> hash = new HashMap<>();
			// Example: hourly GeoMagnetic values 2, 4 and 3 on one date leave 4 for that date.
			// Null values are ignored, and a date with no hourly value leaves the day event's
			// GeoMagnetic untouched.
			for ( Weather.HourWeatherEvent e: HourList ) {
				long Date = DateTime.GetDate( e.EventDate );
				if (e.Info_2.GeoMagnetic != null &&
						( !hash.containsKey( Date ) || hash.get(Date) < e.Info_2.GeoMagnetic))
					hash.put( Date, e.Info_2.GeoMagnetic );
			}
			for ( Weather.DayEvent e: DayList ) {
				long Date = DateTime.GetDate( e.EventDate );
				if ( hash.containsKey( Date ))
					e.Info_2.GeoMagnetic = hash.get( Date );
				// Only the first DayList entry takes the sunrise, sunset and day length of the
				// current entry. The casts rely on the day and current events holding this class's
				// Info.
				if ( e == DayList.get(0) && mCurrentEvent != null ) {
					((Info) e.Info_2).Sunrize = ((Info) mCurrentEvent.Info_2).Sunrize;
					((Info) e.Info_2).Sundown = ((Info) mCurrentEvent.Info_2).Sundown;
					((Info) e.Info_2).DayLen = ((Info) mCurrentEvent.Info_2).DayLen;

				}
			}
		}
		catch ( Exception e ) {
			EventLog.Write( "GisMeteo.AfterUpdate() " + e.toString() );
		}
	}

	/**
	 * Daily forecast event that keeps a typed Info reference, so the sun fields and the Gismeteo
	 * formatting helpers are reachable without casts.
	 */
	protected class WeatherEvent extends BalanceBYWeather.DayEvent  {
		Info info;
		WeatherEvent( Info Info ) {
			Global.Store.WSBalanceBYWeather.super( Info );
			info = Info;
		}

		@Override
		protected String GetEventCaptionVirtual( boolean bOneLine, boolean bWidget, boolean bExpand ) {
			// The caption is temperature, separator and summary, and widgets add the city location
			// and a day label. The second line with sunrise, sunset and day length appears only
			// for a city with OK status whose Info has a sunrise; for day entries, that sunrise
			// comes only from AfterUpdate.
			String sep = info.GetSep( bWidget );
			String txt = GetTemperatureString() + sep + info.GetCaption( bOneLine, bWidget );
			if ( bWidget )
				txt += sep + info.City.Location;
			if ( info.City.IsStatusOK() && ! info.Sunrize.equals( "" ) )
				txt += "\n" + info.GetSunrizeString( bWidget ) +
						sep + info.GetSundownString( bWidget ) +
						sep + info.GetDayLenString( bWidget ) + sep;
			return bWidget ? Global.Context.getString( R.string.weatherDay ) + " " + txt : txt;
		}

		@Override
		public void AddViewToContextMenu( LinearLayout layout, ContextMenu menu ) {
			// Shows the city's source link in the context menu.
			AddSmallText( layout, null, Gravity.CENTER, null, info.City.Url + "\n" );
		}
	}

	/**
	 * Forecast event for one three-hour slot.
	 */
	class HourWeatherEvent extends Weather.HourWeatherEvent {
		Info info;
		HourWeatherEvent( Info Info ) {
			Global.Store.WSBalanceBYWeather.super( Info );
			info = Info;
		}

		@Override
		protected String GetEventCaptionVirtual( boolean bOneLine, boolean bWidget, boolean bExpand ) {
			// A parse failure in Info becomes the caption itself, so broken entries stay visible.
			if ( info.ErrorText != null ) return info.ErrorText;
			String txt = "";
			// The one-line form shows the start time for a future slot and "- end" for a slot
			// already begun, e.g. a 15:00 to 18:00 slot seen at 16:00 gives "- 18:00". Other forms
			// show the full range.
			if ( bOneLine )
				if ( info.Begins > DateTime.SavedNowLong )
					txt += DateTime.TimeToStringMin( info.Begins );
				else
					txt += "- " + DateTime.TimeToStringMin( info.Ends );
			else
				txt += DateTime.TimeToStringMin( info.Begins ) + " - " +
						DateTime.TimeToStringMin( info.Ends );
			// With the hourly filter shown, temperature and summary follow. Otherwise a warning
			// keeps only the text after the first comma, so "Облачно, дождь" gives " - дождь", and
			// any other slot gets "-" plus the whole description.
			if ( Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown )
				txt += " " + GetTemperatureText( info.Temperature ) + ", " + info.GetCaption( bOneLine, bWidget );
			else if ( IsWarning() && info.Description.contains(",") )
				txt += " -" + info.Description.substring( info.Description.indexOf(",") + 1 );
			else
				txt += "-" + info.Description;
			return bWidget ? Global.Context.getString( R.string.weatherHourly ) + " " + txt : txt;
		}

		@Override
		protected void SetupRemoteViewsBackgroundColor(RemoteViews rv ) {
			// Temperature colouring needs both the "colorTemperature" preference (default on) and
			// the hourly filter shown; otherwise the base colour applies.
			if ( Global.GetPref( "colorTemperature", true ) &&
					Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown )
				Widget.SetBackGroundColor(rv, R.id.eventLayout, BalanceBYWeather.GetColorByTemp( info.Temperature ) );
			else
				super.SetupRemoteViewsBackgroundColor( rv );
		}


		@Override
		public boolean IsVisibleInWidget() {
			// Hidden whenever the city's filter is off. With the hourly filter off, a slot still
			// shows if it is a warning and falls on today or on a detail day.
			return info.City.Filter.IsShown &&
					super.IsVisibleInWidget() &&
					(Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown || IsWarning() && (DateTime.IsTodayDate(EventDate) || IsDetailDay()));
		}

		@Override
		boolean IsWarning() {
			// Returns false when the "balanceBYWeatherShowRainWarning" preference is off (default
			// on). Otherwise it matches, ignoring case, descriptions that mention rain but not
			// light rain, a thunderstorm, or a downpour. So "Облачно, небольшой дождь" is no
			// warning, while "Облачно, небольшой дождь, гроза" is one.
			if ( ! Global.GetPref( "balanceBYWeatherShowRainWarning", true ))
				return false;
			return info.Description.toLowerCase().contains("дождь") && !info.Description.toLowerCase().contains("небольшой дождь") ||
					info.Description.toLowerCase().contains("гроз") ||
					info.Description.toLowerCase().contains("ливень");
		}

		@Override
		public int GetDaysBefore() {
			return 10;
		}

		@Override
		protected void AddImageViewToListView( LinearLayout Layout, Activity activity ) {
			// Without an Activity no icon is added, because the screen width comes from its window
			// manager. The icon is one tenth of the screen width, e.g. 108 px on a 1080 px
			// display.
			if ( activity != null ) {
				ImageView iv = new ImageView( Layout.getContext() );
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
				Layout.addView( iv, metrics.widthPixels / 10, LinearLayout.LayoutParams.WRAP_CONTENT );
				iv.setImageResource( info.GetDrawbleID() );
			}
		}
		@Override
		public void AddViewToContextMenu( LinearLayout layout, ContextMenu menu ) {
			AddSmallText( layout, null, Gravity.CENTER, null, info.City.Url + "\n" );
		}
	}


	/**
	 * Parsed values of one forecast entry. The sun and moon strings default to empty and
	 * WaterTemperature to null, so captions can compare the strings without null checks.
	 */
	class Info extends BalanceBYWeather.Info {
		private String Sunrize = "";
		private String Sundown = "";
		private String DayLen = "";
		private String MoonPhaze = "";
		private Integer WaterTemperature = null;

		/**
		 * Builds a whole-day entry directly from known values, spanning from date to the next day.
		 */
		public Info( BalanceBYWeather.City City, long date, final String description, int temperature ) {
			Global.Store.WSBalanceBYWeather.super( City );
			Begins = date;
			Ends = DateTime.NextDay( date );
			Description = description;
			Temperature = temperature;
		}

		/**
		 * Replaces the "${var.cur7}" placeholder with a space, splits Value on " - " and reads
		 * fields by position according to the parameter kind. Too few parts throws inside the try
		 * and is recorded in ErrorText, keeping the fields already set. Unparsable numbers become
		 * 0 through ToInt and ToIntPlus.
		 */
		Info( BalanceBYWeather.City City, long ID, final String Param, final String Value ) {
			Global.Store.WSBalanceBYWeather.super( City );
			this.ID = ID;
			SourceString = Param + " = " + Value;
			String strValue = Value.replace( "${var.cur7}", " " );
			String[] list = android.text.TextUtils.split( strValue, " - " );
			for ( int i = 0; i < list.length; i++ )
				list[ i ] = list[ i ].trim();
			try {
				if ( Gismeteo.IsDayWeather( Param ) ) {
					Begins = GetBegins( list[0] );
					Ends = DateTime.NextDay( Begins );
					Description = list[1];
					HighTemperature = ToIntPlus(list[2]);
					LowTemperature = ToIntPlus(list[3]);
					mPressure = ToInt(list[4]);
					Humidity = ToInt(list[5]);
					WindDirection = list[6];
					Wind = ToInt(list[7]);
					ComfortTemperature = ToIntPlus(list[8]);
				} else if ( Gismeteo.IsMonthWeather( Param ) ) {
					// Month entries carry the day in the parameter name, e.g. "month 7" passes
					// "7." to GetBegins. They list the low temperature before the high one.
					String[] listParam = android.text.TextUtils.split( Param, " " );
					Begins = GetBegins( listParam[1] + "." );
					Ends = DateTime.NextDay( Begins );
					Description = list[2];
					HighTemperature = ToIntPlus(list[1]);
					LowTemperature = ToIntPlus(list[0]);
				} else if ( Gismeteo.IsHourWeather( Param ) && !Gismeteo.IsCurrentWeather( Param ) ) {
					Begins = GetHourBegins( City, Param );
					// Each hourly slot spans three hours from its start.
					Ends = Begins + DateTime.MillsInHour * 3;
					Description = list[0];
					Temperature = ToIntPlus(list[1]);
					mPressure = ToInt(list[2]);
					WindDirection = list[3];
					Wind = ToInt(list[4]);
					Humidity = ToInt(list[5]);
					ComfortTemperature = ToIntPlus(list[6]);
					GeoMagnetic = ToInt(list[7]);
				} else if ( Gismeteo.IsCurrentWeather( Param ) ) {
					Temperature = ToIntPlus(list[0]);
					Wind = ToInt(list[1]);
					WindDirection = list[2];
					mPressure = ToInt(list[3]);
					Humidity = ToInt(list[4]);
					WaterTemperature = ToIntPlus(list[5]);
					Description = list[6];
					if ( list.length >= 12 ) {
						Sunrize = list[8];
						Sundown = list[9];
						DayLen = list[10];
						MoonPhaze = list[11];
					}
				}
			}
			catch (Exception e) {
				ErrorText = e + " (" + Param + "): " + strValue + "; " + e.getMessage();
			}
		}

		/**
		 * Accepts signs such as "+5", or "−3" written with the Unicode minus U+2212, giving 5 and
		 * -3. Anything unparsable, including an empty part, yields 0.
		 */
		int ToIntPlus(final String value) {
			try {
				return Integer.parseInt( value.replace( "+", "" ).replace( "\u2212", "-" ) );
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		int ToInt(final String value) {
			try {
				return Integer.parseInt( value );
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/**
		 * Reads "day.month" or a bare "day." relative to today. Without a readable month, a day
		 * before today's date counts as next month, e.g. "3." on May 20 gives month index 5, June
		 * in Calendar terms. A month index below the current one means next year, so "05.01" read
		 * in December gives January 5 of the following year. Only the first two characters after
		 * the dot are read as the month, and an unparsable day throws to the caller.
		 */
		long GetBegins(final String value) {
			String[] list = android.text.TextUtils.split( value.trim(), "\\." );
			int year = DateTime.Today().get( Calendar.YEAR );
			int day = Integer.parseInt( list[0] );
			int month = DateTime.Today().get( Calendar.MONTH );
			if ( day < DateTime.Today().get( Calendar.DATE ) )
				month++;
			try {
				month = Integer.parseInt(list[1].substring(0, 2)) - 1;
			}
			catch (Exception e) {}
			if ( month < DateTime.Today().get( Calendar.MONTH ) )
				year++;
			return DateTime.ToLong( DateTime.GetCalendar( year, month+1, day, 0, 0, 0 ) );
		}

		/**
		 * Reads names like "2_15:00": day number 2 means one day after DateTime.GetDate of the
		 * account's UpdateOKTime, plus 15 hours. Only the hour is read, and the minutes are
		 * ignored.
		 */
		long GetHourBegins(BalanceBYWeather.City City, final String value) {
			String[] list = android.text.TextUtils.split( value.trim(), "_" );
			int startDay = Integer.parseInt( list[0] ) - 1;
			list = android.text.TextUtils.split( list[1].trim(), ":" );
			int startHour = Integer.parseInt( list[0] );
			return DateTime.GetDate( City.getAccount().UpdateOKTime ) +
					startDay * DateTime.MillsInDay + startHour * DateTime.MillsInHour;
		}

		/**
		 * Appends the wind direction and comfort temperature to the base debug text.
		 */
		@Override
		public String GetDebug() {
			return super.GetDebug() +
					String.format("WindDirection=%s \n", WindDirection) +
					String.format("ComfortTemperature=%s \n", ComfortTemperature);
		}

		/**
		 * Picks an icon by exact match of the trimmed description, and the first matching branch
		 * wins. An empty description gets the "none" icon, and any phrase not listed falls back to
		 * ic_weather_unknown. A new phrase must match the provider text exactly, including its
		 * punctuation.
		 */
		@Override
		int GetDrawbleID(  ) {
			// Погода
			if ( Description.trim().equals("") )
				return R.drawable.gismeteo_weather_none;
			else if ( Description.trim().equals( "Ливень" ) )
				return R.drawable.gismeteo_weather_rain;
			else if ( Description.trim().equals( "Ливень" ) )
				return R.drawable.gismeteo_weather_minicloud;
			else if ( Description.trim().equals( "Малооблачно" ) )
				return R.drawable.gismeteo_weather_minicloud;
			else if ( Description.trim().equals( "Малооблачно, гроза" ) )
				return R.drawable.gismeteo_weather_minicloud_thunder;
			else if ( Description.trim().equals( "Малооблачно, дождь".trim() ) )
				return R.drawable.gismeteo_weather_minicloud_rain;
			else if ( Description.trim().equals( "Малооблачно, осадки" ) )
				return R.drawable.gismeteo_weather_minicloud_rain;
			else if ( Description.trim().equals( "Малооблачно, без осадков" ) )
				return R.drawable.gismeteo_weather_minicloud;
			else if ( Description.trim().equals( "Малооблачно, временами дождь" ) )
				return R.drawable.gismeteo_weather_minicloud_rain;
			else if ( Description.trim().equals( "Малооблачно, сильный дождь" ) )
				return R.drawable.gismeteo_weather_minicloud_maxrain;
			else if ( Description.trim().equals( "Малооблачно, сильные осадки" ) )
				return R.drawable.gismeteo_weather_minicloud_maxrain;
			else if ( Description.trim().equals( "Малооблачно, небольшой дождь" ) )
				return R.drawable.gismeteo_weather_minicloud_minirain;
			else if ( Description.trim().equals( "Малооблачно, возможен дождь" ) )
				return R.drawable.gismeteo_weather_minicloud_minirain;
			else if ( Description.trim().equals( "Малооблачно, небольшие осадки" ) )
				return R.drawable.gismeteo_weather_minicloud_minirain;
			else if ( Description.trim().equals( "Малооблачно, дождь, гроза" ) )
				return R.drawable.gismeteo_weather_minicloud_rain_thunder;
			else if ( Description.trim().equals( "Малооблачно, ливень" ) )
				return R.drawable.gismeteo_weather_minicloud_downpour;
			else if ( Description.trim().equals( "Малооблачно, сильный дождь, гроза" ) )
				return R.drawable.gismeteo_weather_minicloud_maxrain_thunder;
			else if ( Description.trim().equals( "Малооблачно, небольшой дождь, гроза" ) )
				return R.drawable.gismeteo_weather_minicloud_minirain_thunder;
			else if ( Description.trim().equals( "Малооблачно, снег" ) )
				return R.drawable.gismeteo_weather_minicloud_snow;
			else if ( Description.trim().equals( "Малооблачно, сильный снег" ) )
				return R.drawable.gismeteo_weather_minicloud_maxsnow;
			else if ( Description.trim().equals( "Малооблачно, небольшой снег" ) )
				return R.drawable.gismeteo_weather_minicloud_minisnow;
			else if ( Description.trim().equals( "Малооблачно, временами снег" ) )
				return R.drawable.gismeteo_weather_minicloud_minisnow;
			else if ( Description.trim().equals( "Облачно" ) )
				return R.drawable.gismeteo_weather_cloud;
			else if ( Description.trim().equals( "Облачно, без осадков" ) )
				return R.drawable.gismeteo_weather_cloud;
			else if ( Description.trim().equals( "Облачно, дождь" ) )
				return R.drawable.gismeteo_weather_cloud_rain;
			else if ( Description.trim().equals( "Облачно, дождь, гроза" ) )
				return R.drawable.gismeteo_weather_cloud_rain_thunder;
			else if ( Description.trim().equals( "Облачно, гроза" ) )
				return R.drawable.gismeteo_weather_cloud_thunder;
			else if ( Description.trim().equals( "Облачно, небольшой дождь" ) )
				return R.drawable.gismeteo_weather_cloud_minirain;
			else if ( Description.trim().equals( "Облачно, возможен дождь" ) )
				return R.drawable.gismeteo_weather_cloud_minirain;
			else if ( Description.trim().equals( "Облачно, временами дождь" ) )
				return R.drawable.gismeteo_weather_cloud_minirain;
			else if ( Description.trim().equals( "Облачно, небольшой дождь, гроза" ) )
				return R.drawable.gismeteo_weather_cloud_minirain_thunder;
			else if ( Description.trim().equals( "Облачно, сильный дождь, гроза" ) )
				return R.drawable.gismeteo_weather_cloud_maxrain_thunder;
			else if ( Description.trim().equals( "Облачно, сильный дождь" ) )
				return R.drawable.gismeteo_weather_cloud_maxrain;
			else if ( Description.trim().equals( "Облачно, небольшой снег" ) )
				return R.drawable.gismeteo_weather_cloud_minisnow;
			else if ( Description.trim().equals( "Облачно, снег" ) )
				return R.drawable.gismeteo_weather_cloud_snow;
			else if ( Description.trim().equals( "Пасмурно" ) )
				return R.drawable.gismeteo_weather_dull;
			else if ( Description.trim().equals( "Пасмурно, без осадков" ) )
				return R.drawable.gismeteo_weather_dull;
			else if ( Description.trim().equals( "Пасмурно, дымка" ) )
				return R.drawable.gismeteo_weather_dull;
			else if ( Description.trim().equals( "Пасмурно, дождь" ) )
				return R.drawable.gismeteo_weather_dull_rain;
			else if ( Description.trim().equals( "Пасмурно, временами дождь" ) )
				return R.drawable.gismeteo_weather_dull_rain;
			else if ( Description.trim().equals( "Пасмурно, возможны осадки" ) )
				return R.drawable.gismeteo_weather_dull_rain;
			else if ( Description.trim().equals( "Пасмурно, дождь, гроза" ) )
				return R.drawable.gismeteo_weather_dull_rain_thunder;
			else if ( Description.trim().equals( "Пасмурно, сильный дождь, гроза" ) )
				return R.drawable.gismeteo_weather_dull_maxrain_thunder;
			else if ( Description.trim().equals( "Пасмурно, сильные осадки" ) )
				return R.drawable.gismeteo_weather_dull_maxrain;
			else if ( Description.trim().equals( "Пасмурно, сильный дождь" ) )
				return R.drawable.gismeteo_weather_dull_maxrain;
			else if ( Description.trim().equals( "Сильный ливень" ) )
				return R.drawable.gismeteo_weather_dull_maxrain;
			else if ( Description.trim().equals( "Пасмурно, ливень" ) )
				return R.drawable.gismeteo_weather_dull_downpour;
			else if ( Description.trim().equals( "Пасмурно, небольшой дождь" ) )
				return R.drawable.gismeteo_weather_dull_minirain;
			else if ( Description.trim().equals( "Пасмурно, возможен дождь" ) )
				return R.drawable.gismeteo_weather_dull_minirain;
			else if ( Description.trim().equals( "Пасмурно, морось" ) )
				return R.drawable.gismeteo_weather_dull_minirain;
			else if ( Description.trim().equals( "Пасмурно, небольшая морось" ) )
				return R.drawable.gismeteo_weather_dull_minirain;
			else if ( Description.trim().equals( "Пасмурно, небольшой дождь, гроза" ) )
				return R.drawable.gismeteo_weather_dull_minirain_thunder;
			else if ( Description.trim().equals( "Пасмурно, гроза" ) )
				return R.drawable.gismeteo_weather_dull_thunder;
			else if ( Description.trim().equals( "Пасмурно, снег" ) )
				return R.drawable.gismeteo_weather_dull_snow;
			else if ( Description.trim().equals( "Пасмурно, небольшой снег" ) )
				return R.drawable.gismeteo_weather_dull_minisnow;
			else if ( Description.trim().equals( "Пасмурно, снежная крупа" ) )
				return R.drawable.gismeteo_weather_dull_snowkrupa;
			else if ( Description.trim().equals( "Пасмурно, сильный снег" ) )
				return R.drawable.gismeteo_weather_dull_maxsnow;
			else if ( Description.trim().equals( "Пасмурно, снегопад" ) )
				return R.drawable.gismeteo_weather_dull_extrasnow;
			else if ( Description.trim().equals( "Пасмурно, осадки" ) )
				return R.drawable.gismeteo_weather_dull_osadki;
			else if ( Description.trim().equals( "Переменная облачность, без осадков" ) )
				return R.drawable.gismeteo_weather_minicloud;
			else if ( Description.trim().equals( "Переменная облачность, временами дождь" ) )
				return R.drawable.gismeteo_weather_cloud_minirain;
			else if ( Description.trim().equals( "Переменная облачность, возможен дождь" ) )
				return R.drawable.gismeteo_weather_cloud_minirain;
			else if ( Description.trim().equals( "Переменная облачность, дождь" ) )
				return R.drawable.gismeteo_weather_cloud_minirain;
			else if ( Description.trim().equals( "Переменная облачность, сильный дождь" ) )
				return R.drawable.gismeteo_weather_cloud_maxrain;
			else if ( Description.trim().equals( "Ясно" ) )
				return R.drawable.gismeteo_weather_clear;
			else if ( Description.trim().equals( "Ясно, без осадков" ) )
				return R.drawable.gismeteo_weather_clear;

			return R.drawable.ic_weather_unknown;
		}

		/**
		 * Widgets get full labels and lists get short ones. Values are inserted as received, so an
		 * empty field shows a bare label.
		 */
		String GetSundownString( boolean bWidget ) {
			return bWidget ? String.format( "Заход солнца: %s", Sundown ) : String.format( "З:%s", Sundown );
		}
		String GetSunrizeString( boolean bWidget ) {
			return bWidget ? String.format( "Восход солнца: %s", Sunrize ) : String.format( "В:%s", Sunrize );
		}
		String GetDayLenString( boolean bWidget ) {
			return bWidget ? String.format( "Долгота: %s", DayLen ) : String.format( "Д:%s", DayLen );
		}
		String GetMoonPhazeString( boolean bWidget ) {
			return bWidget ? String.format( "Фаза луны: %s", MoonPhaze ) : String.format( "ФЛ:%s", MoonPhaze );
		}
	}

	/**
	 * Current-conditions event that adds the water temperature and the sun and moon line to the
	 * base caption.
	 */
	protected class CurrentEvent extends BalanceBYWeather.CurrentEvent {
		Info info;
		CurrentEvent( Info Info ) {
			Global.Store.WSBalanceBYWeather.super( Info );
			info = Info;
		}

		@Override
		protected String GetEventCaptionVirtual( boolean bOneLine, boolean bWidget, boolean bExpand ) {
			String txt = super.GetEventCaptionVirtual( bOneLine, bWidget, bExpand );
			String sep = info.GetSep( bWidget );
			// The extra details appear only while the city's status is OK and no update is
			// running.
			if ( City.IsStatusOK() && !City.IsStatusUpdating() ) {
				txt += sep + GetTemperatureText( info.WaterTemperature ) + " " + Global.String( R.string.waterTemperature );
				if ( ! info.Sunrize.equals( "" ) )
					txt += "\n" +
							info.GetSunrizeString( bWidget ) + sep +
							info.GetSundownString( bWidget ) + sep +
							info.GetDayLenString( bWidget ) + sep +
							info.GetMoonPhazeString( bWidget );
			}
			// A single replace pass, so three separators in a row become two, not one.
			txt = txt.replace( sep + sep, sep );
			return txt;
		}
	}
}
