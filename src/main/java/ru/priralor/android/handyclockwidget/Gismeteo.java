/*
 * Turns one weather account's key/value data into forecast events for the clock widget: current
 * conditions, sunrise and sunset, day, month and hourly forecasts. Data arrives one key at a time
 * through ProcessBalance. The key prefix picks the kind, and Info splits the value on " - " into
 * fields by position. Each event that Global.EventList accepts is kept in CurrentEvent, DayList or
 * HourList. After all keys are processed, AfterUpdate copies hourly geomagnetic maxima and today's
 * sun data into the day events. The nested event classes then build captions, icons and
 * context-menu text from their Info.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;

/**
 * City subclass for this provider. ProcessBalance fills its inherited CurrentEvent, Sunrize,
 * Sundown, DayList, HourList and Url, and AfterUpdate reads them back.
 */
public class Gismeteo extends BalanceBYWeather.City implements Serializable {
    /**
     * Builds the city from the current row of an accounts cursor. The cursor must already point at
     * a row. The stored update time is converted with DateTime.UTCToLong before it is kept.
     */
    public Gismeteo(Cursor cursor) {
        // City is an inner class of BalanceBYWeather, so the outer instance is given explicitly
        Global.Store.WSBalanceBYWeather.super(cursor.getString(cursor.getColumnIndex("account_name")),
                cursor.getString(cursor.getColumnIndex("account_tarif_plan")),
                cursor.getLong(cursor.getColumnIndex("_id")),
                DateTime.UTCToLong(cursor.getLong(cursor.getColumnIndex("account_update_time"))),
                cursor.getInt(cursor.getColumnIndex("account_status")),
                cursor.getString(cursor.getColumnIndex("account_error_message")));
    }

    public Gismeteo(String key, long id, String val) {
        // Builds a stand-alone city with name key+"Test", location key+"TestLocation", status 1
        // and update time DateTime.SavedTodayLong.
        Global.Store.WSBalanceBYWeather.super(key + "Test", key + "TestLocation", id, DateTime.SavedTodayLong, 1, "");
        // Parses val as a "current" value with id 100, so val must follow the current-weather
        // field layout that Info expects.
        Info info = new Info(this, 100L, "current", val);
        // Unlike ProcessBalance, this sets CurrentEvent directly and never passes the event to
        // Global.EventList.
        CurrentEvent = new CurrentEvent(info);
    }

    static boolean IsProviderType(Cursor cursor) {
        return IsProviderType(cursor.getString(cursor.getColumnIndex("account_provider_type")));
    }

    static boolean IsProviderType(String lastProvider) {
        // A null type gives false. Either of the two identifiers counts as this provider, the same
        // pair that IsProviderTypeSQL lists.
        return lastProvider != null && (lastProvider.equals("100010") ||
                                        lastProvider.equals("weather_ru_gismeteo"));
    }

    static String IsProviderTypeSQL() {
        // Yields "account_provider_type IN ( '100010', 'weather_ru_gismeteo' )". Keep it in step
        // with IsProviderType so SQL filtering and in-memory checks agree.
        return String.format("%s IN ( '%s', '%s' )", "account_provider_type", "100010", "weather_ru_gismeteo");
    }

    static boolean IsWeatherBalance( String Key) {
            // Month keys are not part of this test, although ProcessBalance handles them.
            return (IsHourWeather( Key) || IsDayWeather( Key ) || IsCurrentWeather( Key ));
    }
    static boolean IsHourWeather( String Key ) {
            // Any key with a colon counts as hourly, e.g. "2_15:00". A current key containing a
            // colon also matches, which is why ProcessBalance and Info test for current first.
            return ( Key.contains( ":" ) );
    }
    static boolean IsDayWeather( String Key ) {
            return ( Key.startsWith( "day" ) );
    }
    static boolean IsCurrentWeather( String Key ) {
            return ( Key.startsWith( "current" ) );
    }
    static boolean IsMonthWeather(String Key) {
        return ( Key.startsWith( "month" ) );
    }

    @Override
    void ProcessBalance( long id, String key, String value ) {
        Info info = new Info( this, id, key, value );
        if ( IsCurrentWeather( key ) ) {
            CurrentEvent event = new CurrentEvent( info );
            // The new current event replaces the previous one only when the event list accepts it.
            if ( Global.EventList().AddEvent( event ) ) {
                CurrentEvent = event;
                // Sunrize stays empty unless the current value had at least 12 fields, so sun
                // events are created only for the full current format.
                if ( info.Sunrize.length() > 0 ) {
                    Sunrize = Global.Store.WSBalanceBYWeather.new SunEvent( info, info.Sunrize, "Восход солнца" );
                    Global.EventList().AddEvent( Sunrize );
                }
                if ( info.Sundown.length() > 0 ) {
                    Sundown = Global.Store.WSBalanceBYWeather.new SunEvent( info, info.Sundown, "Заход солнца" );
                    Global.EventList().AddEvent( Sundown );
                }
            }
        } else if ( IsDayWeather( key ) ) {
            WeatherEvent event = new WeatherEvent( info );
            if ( Global.EventList().AddEvent( event ) ) {
                // DayList is changed while holding the lock of the shared event list object.
                synchronized ( Global.EventList() ) {
                    DayList.add( event );
                }
            }
        } else if ( IsMonthWeather( key ) ) {
            WeatherEvent event = new WeatherEvent( info );
            // a month entry is only added for days without a day forecast
            boolean contains = false;
            // Dedup relies on day keys arriving before month keys. A month entry processed before
            // the matching day entry stays in DayList next to it.
            for ( Weather.DayEvent item : DayList ) {
                // Compares exact start times: both day and month entries get Begins from
                // GetBegins, so the same day of month gives the same value.
                if ( item.Info_2.Begins == info.Begins ) {
                    contains = true;
                    break;
                }
            }
            if ( !contains && Global.EventList().AddEvent( event ) )
                DayList.add( event );
        } else if ( IsHourWeather( key ) ) {
            // Hourly entries go to HourList under the same event-list lock as day entries.
            HourWeatherEvent event = new HourWeatherEvent( info );
            if ( Global.EventList().AddEvent( event ) ) {
                synchronized ( Global.EventList() ) {
                    HourList.add( event );
                }
            }
        } else if ( key.equals( "url" ) )
            Url = value;
    }

    @Override
    void AfterUpdate() {
        try {
            // the highest geomagnetic value of the hourly forecasts goes to the day forecast
            HashMap<Long, Integer> dateToGeo = new HashMap<>();
            // Example: three hourly events on one date with GeoMagnetic 2, 4 and 3 leave 4 in
            // dateToGeo for that date. Hours whose value is null are skipped.
            for ( Weather.HourWeatherEvent event : HourList ) {
                // Uses the DateTime.GetDate value of the event date as the key. The day events
                // below use the same key, so hourly and day entries meet only where these values
                // are equal.
                long date = DateTime.GetDate( event.EventDate );
                if ( event.Info_2.GeoMagnetic != null &&
                     ( dateToGeo.get( date ) == null || dateToGeo.get( date ).intValue() < event.Info_2.GeoMagnetic.intValue() ) )
                    dateToGeo.put( date, event.Info_2.GeoMagnetic );
            }
            for ( Weather.DayEvent event : DayList ) {
                long date = DateTime.GetDate( event.EventDate );
                if ( dateToGeo.containsKey( date ) )
                    event.Info_2.GeoMagnetic = dateToGeo.get( date );
                // Checks by identity for the first DayList entry only, since the current row
                // carries just one set of sun data. On an empty DayList the loop never runs, so
                // get(0) is not reached.
                if ( event == DayList.get( 0 ) && CurrentEvent != null ) {
                    ( (Info) event.Info_2 ).Sunrize = ( (Info) CurrentEvent.Info_2 ).Sunrize;
                    ( (Info) event.Info_2 ).Sundown = ( (Info) CurrentEvent.Info_2 ).Sundown;
                    ( (Info) event.Info_2 ).DayLen = ( (Info) CurrentEvent.Info_2 ).DayLen;
                }
            }
        } catch ( Exception e ) {
            EventLog.Write( "GisMeteo.AfterUpdate() " + e.toString() );
        }
    }

    /**
     * Holds one parsed forecast entry. The extra fields (sun times, day length, moon phase, water
     * temperature) are set only from a current-weather value with enough fields. Otherwise they
     * keep their empty defaults.
     */
    class Info extends BalanceBYWeather.Info{
        private String Sunrize = "";
        private String Sundown = "";
        private String DayLen = "";
        private String MoonPhaze = "";
        private Integer WaterTemperature = null;
        /**
         * The command is the key and picks the field layout. lastUpdateTime is stored as ID, not
         * as a time. Any parse failure, such as too few fields or a bad date, is caught into
         * ErrorText, and fields set before the failure keep their values.
         */
        public Info( BalanceBYWeather.City city, long lastUpdateTime, String command, String val) {
            Global.Store.WSBalanceBYWeather.super( city);
            ID = lastUpdateTime;
            SourceString =  (command + " = " + val);
            // The placeholder token "${var.cur7}" is turned into a space before splitting, so an
            // empty field can appear as " ". GetDrawbleID maps that to the no-weather icon.
            val = val.replace( "${var.cur7}", " " );
            String[] lines = TextUtils.split( val, " - " );
            try {
                if ( IsDayWeather( command ) ) {
                    // Day layout: date, description, high, low, pressure, humidity, wind
                    // direction, wind, comfort. Example "15.06 - X - +25 - +14 - 745 - 60 - N - 3
                    // - +24" gives high 25, low 14, pressure 745, humidity 60, wind 3 and comfort
                    // 24.
                    Begins = GetBegins( lines[0] );
                    Ends = DateTime.NextDay( Begins );
                    Description = lines[1];
                    HighTemperature = ToIntPlus(lines[2]);
                    LowTemperature = ToIntPlus(lines[3]);
                    Pressure = ToInt(lines[4]);
                    Humidity = ToInt(lines[5]);
                    WindDirection = lines[6];
                    Wind = ToInt(lines[7]);
                    ComfortTemperature = ToIntPlus(lines[8]);
                } else if ( IsMonthWeather( command )) {
                    // A month key has its day number after a space, e.g. "month 17", giving
                    // GetBegins("17."). Its month part is empty, so the month inferred from
                    // today's date is used.
                    Begins = GetBegins( TextUtils.split( command, " " )[1] + "." );
                    Ends = DateTime.NextDay( Begins );
                    // Month layout is low temperature, high temperature, description. Note the
                    // reversed order compared with day values.
                    Description = lines[2];
                    HighTemperature = ToIntPlus(lines[1]);
                    LowTemperature = ToIntPlus(lines[0]);
                }  else if ( IsHourWeather( command ) && !IsCurrentWeather( command ) ) {
                    // Hour entries cover three hours from a start taken from the key, not from the
                    // value.
                    Begins = GetHourBegins( city, command );
                    // Hour layout: description, temperature, pressure, wind direction, wind,
                    // humidity, comfort, geomagnetic. That is eight fields, or ErrorText is set.
                    Ends = Begins + 3 * DateTime.MillsInHour;
                    Description = lines[0];
                    Temperature = ToIntPlus(lines[1]);
                    Pressure = ToInt(lines[2]);
                    WindDirection = lines[3];
                    Wind = ToInt(lines[4]);
                    Humidity = ToInt(lines[5]);
                    ComfortTemperature = ToIntPlus(lines[6]);
                    GeoMagnetic = ToInt(lines[7]);
                } else if ( IsCurrentWeather( command ) ) {
                    // Current values set no Begins or Ends here and need at least seven fields.
                    Temperature = ToIntPlus(lines[0]);
                    Wind =ToInt( lines[1]);
                    WindDirection = lines[2];
                    Pressure =ToInt( lines[3]);
                    Humidity =ToInt( lines[4]);
                    WaterTemperature = ToIntPlus(lines[5]);
                    Description = lines[6];
                    // Field 7 is skipped. Fields 8 to 11 are read only when all twelve are
                    // present.
                    if ( lines.length >= 12 ) {
                        Sunrize = lines[8];
                        Sundown = lines[9];
                        DayLen = lines[10];
                        MoonPhaze = lines[11];
                    }
                }
            } catch (Exception e) {
                ErrorText = e + " (" + command + "): " + val + "; " + e.getMessage();
            }

        }

        /**
         * Builds a one-day entry straight from given values, without parsing. Begins is the passed
         * time and Ends is DateTime.NextDay of it.
         */
        public Info( BalanceBYWeather.City city, long lastUpdateTime, String description, String iconURL, int temperature ) {
            Global.Store.WSBalanceBYWeather.super( city);
            Begins = lastUpdateTime;
            Ends = DateTime.NextDay( lastUpdateTime );
            Description = description;
            Temperature = temperature;
        }

        /**
         * Drops plus signs before parsing, so "+12" gives 12 and "-3" gives -3. Text that is still
         * not a number, including one with surrounding spaces, gives 0 instead of failing.
         */
        int ToIntPlus( String value ) {
            int result = 0;
            try {
                value = value.replace( "+", "" );
                result =  Integer.valueOf( value );
            } catch (NumberFormatException ignored) {

            }
            return result;
        }

        /**
         * Returns 0 for any text Integer.valueOf rejects, so a missing number reads as 0, not as
         * an error.
         */
        int ToInt( String value ) {
            int result = 0;
            try {
                result = Integer.valueOf( value );
            } catch (NumberFormatException ignored) {

            }
            return result;
        }

        /**
         * Parses "dd.mm", where the month is taken from the first two characters after the dot and
         * is 1-based. Integer.parseInt of the day can throw, which the Info constructor catches.
         */
        long GetBegins( String dateStr ) {
            String[] theDate = TextUtils.split( dateStr.trim(), "\\." );
            int year = DateTime.Today().get( Calendar.YEAR );
            int i = Integer.parseInt(theDate[0]);
            int month = DateTime.Today().get( Calendar.MONTH );
            // Without a usable month part, a day number below today's means next month. Example:
            // on 20 June, "03." gives July.
            if ( i < DateTime.Today().get( Calendar.DAY_OF_MONTH ) )
                month++;
            try {
                // An explicit month overrides the inferred one. A missing or short month part
                // throws here and is ignored.
                month = Integer.parseInt(theDate[1].substring(0, 2)) - 1;
            } catch (Exception ignored) {

            }
            // A month earlier than the current one is taken as next year. Example: on 28 December,
            // "05.01" gives month 0, which is below 11, so the year advances.
            if ( month < DateTime.Today().get( Calendar.MONTH ) )
                 year++;
            // DateTime.GetCalendar is passed month + 1 because the month is held 0-based up to
            // here.
            return DateTime.CalendarToLong( DateTime.GetCalendar( year, month + 1, i, 0, 0, 0 ) );
        }

        // the key holds a 1-based day number and the time: <day>_<hour>:<min>
        long GetHourBegins( BalanceBYWeather.City city, String dateStr ) {
            String[] theDate = TextUtils.split( dateStr.trim(), "_" );
            // Example "2_15:00": dayShift 1 and hour 15, so Begins is the date of city.UpdateTime
            // plus one day and 15 hours. Minutes are ignored.
            int dayShift = Integer.parseInt( theDate[0] ) - 1;
            String[] hourAndMin = TextUtils.split( theDate[1].trim(), ":" );
            int hour = Integer.parseInt( hourAndMin[0] );
            // The result depends on city.UpdateTime, which must already be set when the value is
            // parsed. The constructors do this.
            return DateTime.GetDate( city.UpdateTime ) + dayShift * DateTime.MillsInDay + hour * DateTime.MillsInHour;
        }

        @Override
        public String GetDebug() {
            // Adds wind direction and comfort temperature to the base debug text.
            return super.GetDebug() + String.format( "WindDirection=%s \n", WindDirection ) +
                    String.format( "ComfortTemperature=%s \n", ComfortTemperature
            );
        }

        @Override
        int GetDrawbleID() {
            // Picks an icon by exact, case-sensitive match of the trimmed description, and the
            // first match wins. A description of exactly one space gives the no-weather icon. Any
            // unlisted text gives ic_weather_unknown, so new descriptions need a line here.
            return Description.equals( " " ) ? R.drawable.gismeteo_weather_none:
                    Description.trim().equals( "Ливень" ) ? R.drawable.gismeteo_weather_rain :
                    Description.trim().equals( "Ливень" ) ? R.drawable.gismeteo_weather_minicloud :
                    Description.trim().equals( "Малооблачно" ) ? R.drawable.gismeteo_weather_minicloud :
                    Description.trim().equals( "Малооблачно, гроза" ) ? R.drawable.gismeteo_weather_minicloud_thunder :
                    Description.trim().equals( "Малооблачно, дождь" ) ? R.drawable.gismeteo_weather_minicloud_rain :
                    Description.trim().equals( "Малооблачно, осадки" ) ? R.drawable.gismeteo_weather_minicloud_rain :
                    Description.trim().equals( "Малооблачно, временами дождь" ) ? R.drawable.gismeteo_weather_minicloud_rain :
                    Description.trim().equals( "Малооблачно, сильный дождь" ) ? R.drawable.gismeteo_weather_minicloud_maxrain :
                    Description.trim().equals( "Малооблачно, сильные осадки" ) ? R.drawable.gismeteo_weather_minicloud_maxrain :
                    Description.trim().equals( "Малооблачно, небольшой дождь" ) ? R.drawable.gismeteo_weather_minicloud_minirain :
                    Description.trim().equals( "Малооблачно, небольшие осадки" ) ? R.drawable.gismeteo_weather_minicloud_minirain :
                    Description.trim().equals( "Малооблачно, дождь, гроза" ) ? R.drawable.gismeteo_weather_minicloud_rain_thunder :
                    Description.trim().equals( "Малооблачно, ливень" ) ? R.drawable.gismeteo_weather_minicloud_downpour :
                    Description.trim().equals( "Малооблачно, сильный дождь, гроза" ) ? R.drawable.gismeteo_weather_minicloud_maxrain_thunder :
                    Description.trim().equals( "Малооблачно, небольшой дождь, гроза" ) ? R.drawable.gismeteo_weather_minicloud_minirain_thunder :
                    Description.trim().equals( "Малооблачно, снег" ) ? R.drawable.gismeteo_weather_minicloud_snow :
                    Description.trim().equals( "Малооблачно, сильный снег" ) ? R.drawable.gismeteo_weather_minicloud_maxsnow :
                    Description.trim().equals( "Малооблачно, небольшой снег" ) ? R.drawable.gismeteo_weather_minicloud_minisnow :
                    Description.trim().equals( "Малооблачно, временами снег" ) ? R.drawable.gismeteo_weather_minicloud_minisnow :

                    Description.trim().equals( "Облачно" ) ? R.drawable.gismeteo_weather_cloud :
                    Description.trim().equals( "Облачно, дождь" ) ? R.drawable.gismeteo_weather_cloud_rain :
                    Description.trim().equals( "Облачно, дождь, гроза" ) ? R.drawable.gismeteo_weather_cloud_rain_thunder :
                    Description.trim().equals( "Облачно, гроза" ) ? R.drawable.gismeteo_weather_cloud_thunder :
                    Description.trim().equals( "Облачно, небольшой дождь" ) ? R.drawable.gismeteo_weather_cloud_minirain :
                    Description.trim().equals( "Облачно, небольшой дождь, гроза" ) ? R.drawable.gismeteo_weather_cloud_minirain_thunder :
                    Description.trim().equals( "Облачно, сильный дождь, гроза" ) ? R.drawable.gismeteo_weather_cloud_maxrain_thunder :
                    Description.trim().equals( "Облачно, сильный дождь" ) ? R.drawable.gismeteo_weather_cloud_maxrain :
                    Description.trim().equals( "Облачно, небольшой снег" ) ? R.drawable.gismeteo_weather_cloud_minisnow :
                    Description.trim().equals( "Облачно, снег" ) ? R.drawable.gismeteo_weather_cloud_snow :

                    Description.trim().equals( "Пасмурно" ) ? R.drawable.gismeteo_weather_dull :
                    Description.trim().equals( "Пасмурно, без осадков" ) ? R.drawable.gismeteo_weather_dull :
                    Description.trim().equals( "Пасмурно, дымка" ) ? R.drawable.gismeteo_weather_dull :
                    Description.trim().equals( "Пасмурно, дождь" ) ? R.drawable.gismeteo_weather_dull_rain :
                    Description.trim().equals( "Пасмурно, дождь, гроза" ) ? R.drawable.gismeteo_weather_dull_rain_thunder :
                    Description.trim().equals( "Пасмурно, сильный дождь, гроза" ) ? R.drawable.gismeteo_weather_dull_maxrain_thunder :
                    Description.trim().equals( "Пасмурно, сильный дождь" ) ? R.drawable.gismeteo_weather_dull_maxrain :
                    Description.trim().equals( "Пасмурно, ливень" ) ? R.drawable.gismeteo_weather_dull_downpour :
                    Description.trim().equals( "Пасмурно, небольшой дождь" ) ? R.drawable.gismeteo_weather_dull_minirain :
                    Description.trim().equals( "Пасмурно, морось" ) ? R.drawable.gismeteo_weather_dull_minirain :
                    Description.trim().equals( "Пасмурно, небольшая морось" ) ? R.drawable.gismeteo_weather_dull_minirain :
                    Description.trim().equals( "Пасмурно, небольшой дождь, гроза" ) ? R.drawable.gismeteo_weather_dull_minirain_thunder :
                    Description.trim().equals( "Пасмурно, гроза" ) ? R.drawable.gismeteo_weather_dull_thunder :
                    Description.trim().equals( "Пасмурно, снег" ) ? R.drawable.gismeteo_weather_dull_snow :
                    Description.trim().equals( "Пасмурно, небольшой снег" ) ? R.drawable.gismeteo_weather_dull_minisnow :
                    Description.trim().equals( "Пасмурно, снежная крупа" ) ? R.drawable.gismeteo_weather_dull_snowkrupa :
                    Description.trim().equals( "Пасмурно, сильный снег" ) ? R.drawable.gismeteo_weather_dull_maxsnow :
                    Description.trim().equals( "Пасмурно, снегопад" ) ? R.drawable.gismeteo_weather_dull_extrasnow :
                    Description.trim().equals( "Пасмурно, осадки" ) ? R.drawable.gismeteo_weather_dull_osadki :

                    Description.trim().equals( "Переменная облачность, без осадков" ) ? R.drawable.gismeteo_weather_minicloud :
                    Description.trim().equals( "Переменная облачность, временами дождь" ) ? R.drawable.gismeteo_weather_cloud_minirain :
                    Description.trim().equals( "Переменная облачность, дождь" ) ? R.drawable.gismeteo_weather_cloud_minirain:

                    Description.trim().equals( "Ясно" ) ? R.drawable.gismeteo_weather_clear :
                    Description.trim().equals( "Ясно, без осадков" ) ? R.drawable.gismeteo_weather_clear :
                    R.drawable.ic_weather_unknown;
        }
        public String GetSundownString( boolean contextMenu) {
            // Each of these four getters returns a long labelled form for the context menu and a
            // short prefixed form for the widget. The value is empty unless the current value had
            // all twelve fields.
            return contextMenu ? String.format( "Заход солнца: %s", Sundown ) :
                                 String.format( "З:%s", Sundown );
        }

        public String GetSunrizeString( boolean contextMenu) {
            return contextMenu ? String.format( "Восход солнца: %s", Sunrize ) :
                                String.format( "В:%s", Sunrize );
        }
        public String GetDayLenString( boolean contextMenu) {
            return contextMenu ? String.format( "Долгота: %s", DayLen ) :
                                String.format( "Д:%s", DayLen );
        }
        public String GetMoonPhazeString( boolean contextMenu) {
            return contextMenu ? String.format( "Фаза луны: %s", MoonPhaze ) :
                                 String.format( "ФЛ:%s", MoonPhaze );
        }
    }

    /**
     * Hourly event. It keeps a typed reference to its Info so the subclass fields and helpers can
     * be reached without casts.
     */
    class HourWeatherEvent extends Weather.HourWeatherEvent {
        Gismeteo.Info Info;
        public HourWeatherEvent( Info info) {
            Global.Store.WSBalanceBYWeather.super( info );
            Info = info;
        }
        @Override
        protected String GetEventCaptionVirtual( boolean isInWidget, boolean isForContextMenu, boolean showTimeLeft ) {
            // ErrorText replaces the whole caption. In the widget, an hour still ahead shows its
            // start time, and one already begun shows "- " and its end time. Elsewhere both ends
            // are shown.
            String caption;
            if ( Info.ErrorText != null )
                caption = Info.ErrorText;
            else {
                caption = "";
                if (isInWidget ) {
                    if ( Info.Begins > DateTime.SavedNowLong )
                        caption += DateTime.TimeToStringMin( Info.Begins );
                    else
                        caption = "- " + DateTime.TimeToStringMin( Info.Ends );
                } else
                    caption += DateTime.TimeToStringMin(Info.Begins) + " - " + DateTime.TimeToStringMin(Info.Ends);
                // With the hourly filter shown, temperature and full caption follow. Otherwise
                // only the description follows. For a warning, only the text after the first comma
                // is kept, so "A, B" becomes " - B".
                if ( Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown )
                    caption += " " + GetTemperatureText( Info.Temperature ) + ", " + Info.GetCaption( isInWidget, isForContextMenu );
                else
                    if (IsWarning() && Info.Description.contains(",") )
                        caption += " -" + Info.Description.substring(Info.Description.indexOf(",") + 1);
                    else
                        caption += "-" + Info.Description;
                if (isForContextMenu)
                    caption = Global.Context.getString( R.string.weatherHourly) + " " + caption;

                // Temperature colouring needs both the colorTemperature preference (default true)
                // and a shown hourly filter. Otherwise the default background is restored, so a
                // reused event drops an earlier colour.
                boolean isColor = Global.GetPref("colorTemperature", true ) &&
                                Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown;
                if (isColor)
                    ColorTB.Background = Gismeteo.this.GetColorByTemp(Info.Temperature);
                else
                    ColorTB.Background = DefaultColor.Background;
            }
            return caption;
        }

        @Override
        public boolean IsVisibleInWidget() {
            // The city filter and base visibility must both pass. Then the hour shows when hourly
            // forecasts are shown, or as a warning when it is today or a detail day.
            return Info.City.Filter.IsShown &&
                    super.IsVisibleInWidget() &&
                    (Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown ||
                        (IsWarning() && (DateTime.IsTodayDate( EventDate ) || IsDetailDay()))
                    );
        }

        boolean IsWarning() {
            // True only while the rain-warning preference is on (default true) and the lowercased
            // description names rain other than light rain, or thunderstorm, or downpour.
            boolean result = Global.GetPref("balanceBYWeatherShowRainWarning", true ) &&
                    ( ( Info.Description.toLowerCase().contains( "дождь") && !Info.Description.toLowerCase().contains( "небольшой дождь" ) ) ||
                            Info.Description.toLowerCase().contains( "гроз") ||
                            Info.Description.toLowerCase().contains( "ливень") );

            return result;
        }

        @Override
        protected void AddImageViewToListView( LinearLayout hLayout, Activity context) {
            // Without an Activity there is no window to measure, so no icon is added.
            if (context == null )
                return;
            ImageView imageView = new ImageView( hLayout.getContext());
            DisplayMetrics dm = new DisplayMetrics();
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            // The icon takes one tenth of the screen width, and its height wraps the image.
            hLayout.addView(imageView, width / 10, ViewGroup.LayoutParams.WRAP_CONTENT );
            imageView.setImageResource(Info.GetDrawbleID());
        }

        @Override
        void AddViewToContextMenu( LinearLayout layout, ContextMenu contextMenuActivity ) {
            // The context menu shows the city's URL set by the "url" key in ProcessBalance.
            AddSmallText( layout, null, Gravity.CENTER, null, Info.City.Url + "\n" );
        }

        @Override
        int GetDaysBefore() {
            return 10;
        }
    }

    /**
     * Current-conditions event. It adds water temperature and a second line of sun data to the
     * base caption.
     */
    public class CurrentEvent extends BalanceBYWeather.CurrentEvent {
        Info info;
        public CurrentEvent( Info info ) {
            Global.Store.WSBalanceBYWeather.super(info);
            this.info = info;
        }

        @Override
        protected String GetEventCaptionVirtual( boolean isInWidget, boolean isForContextMenu, boolean showTimeLeft) {
            String caption = super.GetEventCaptionVirtual( isInWidget, isForContextMenu, showTimeLeft );
            String sep = info.GetSep( isForContextMenu );
            // The extras are added only while the city status is OK and not updating, so a failed
            // or in-progress update shows just the base caption.
            if ( City_2.IsStatusOK() &&
                 ! City_2.IsStatusUpdating() ) {
                caption += sep + GetTemperatureText(info.WaterTemperature) + " " + Global.String(R.string.waterTemperature);
                if (!info.Sunrize.equals(""))
                    caption += "\n" +
                            info.GetSunrizeString(isForContextMenu) + sep +
                            info.GetSundownString(isForContextMenu) + sep +
                            info.GetDayLenString(isForContextMenu) + sep +
                            info.GetMoonPhazeString(isForContextMenu);
            }
            // Collapses a doubled separator left by an empty part into a single one.
            caption = caption.replace(sep + sep, sep);
            return caption;
        }
    }

    /**
     * Day or month forecast event, as stored in DayList.
     */
    public class WeatherEvent  extends BalanceBYWeather.DayEvent {
        Info info;
        public WeatherEvent( Info info) {
            Global.Store.WSBalanceBYWeather.super( info);
            this.info = info;
        }

        @Override
        protected String GetEventCaptionVirtual( boolean isInWidget, boolean isForContextMenu, boolean showTimeLeft ) {
            String sep = info.GetSep(isForContextMenu);
            // Temperature comes first, then the Info caption. The context menu adds the city
            // location and a leading label.
            String caption = GetTemperatureString() + sep;
            caption += info.GetCaption(isInWidget, isForContextMenu);
            if (isForContextMenu )
                caption += sep + info.City.Location;
            // The sun line appears only when Sunrize is set. For day entries that happens only on
            // the first DayList entry, through AfterUpdate.
            if ( info.City.IsStatusOK() &&
                 !info.Sunrize.equals(""))
                caption += "\n" +
                        info.GetSunrizeString(isForContextMenu) + sep +
                        info.GetSundownString(isForContextMenu) + sep +
                        info.GetDayLenString(isForContextMenu) + sep;
            if (isForContextMenu)
                caption = Global.Context.getString( R.string.weatherDay) + " " +
                    caption;
            return caption;
        }
        String GetTemperatureStringForPanel() {
            String temperature = GetTemperatureText( info.HighTemperature );
            // For today, when the panel image is turned off, wind speed is put before the high
            // temperature. With wind 3, that gives "3 " and then the temperature text.
            if ( DateTime.IsTodayDate(EventDate) &&
                 !Global.GetPref("weatherWidgetPanelShowImage", true ) )
                temperature = String.valueOf( info.Wind ) + " " + temperature;
            return temperature;
        }
        String GetLowTemperatureStringForPanel() {
            // Low temperature text for the panel, shown next to GetTemperatureStringForPanel.
            return GetTemperatureText( info.LowTemperature );
        }
        @Override
        void AddViewToContextMenu( LinearLayout layout, ContextMenu contextMenuActivity ) {
            // Same URL line as the hourly event's context menu.
            AddSmallText( layout, null, Gravity.CENTER, null, info.City.Url + "\n" );
        }
    }
}
