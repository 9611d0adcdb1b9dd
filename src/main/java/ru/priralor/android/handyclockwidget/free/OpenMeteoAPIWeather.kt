/*
 * Turns weather forecast records, delivered one key/value string pair at a time, into weather Info
 * objects and events in the global event list, and builds their captions for the widget, the list
 * and the context menu. For each pair, ProcessBalance builds an Info by splitting the value on " -
 * " and then makes a current, daily or hourly event from it. Once a batch is processed,
 * AfterUpdate links the daily and hourly lists: hours get their day's sun times, and days get
 * averages of their hours' pressure, clouds and humidity. Today's high, low and comfort
 * temperatures are then replaced with values from today's remaining hours. Shared companion maps
 * from WMO weather codes to drawables and strings are filled the first time init() is called.
 */
package ru.priralor.android.handyclockwidget.free

import android.app.Activity
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import java.io.Serializable
import kotlin.math.roundToInt
import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList

class OpenMeteoAPIWeather : BalanceBYWeather() {

    /**
     * Converts hectopascals to millimetres of mercury: 1013 hPa * 0.750063755 = 759.81, which
     * roundToInt makes 760.
     */
    val COEFF_HPA_TO_MMRTST =  0.750063755419211

    /**
     * City tied to one web-load account by its ID; it receives the parsed pairs through
     * ProcessBalance and keeps the resulting events in DayList, HourList and mCurrentEvent.
     */
    inner class OpenMeteoAPI(account: WebLoadAccountList.WebLoadAccount) : BalanceBYWeather.City(Global.GetWebLoadAccountList(), account.ID), Serializable {

        /**
         * One forecast record (current, one day or one hour). Which fields are filled depends on
         * the key kind the constructor detects.
         */
        inner class Info : BalanceBYWeather.Info {
            /**
             * Kept so GetDrawbleID can tell hourly records apart; it stays empty for records made
             * by the second constructor.
             */
            var mKey = ""
            var mPrecipitation = 0.0
            /**
             * -1 matches no entry in the code maps, so an unparsed record shows the unknown
             * description and icon.
             */
            var mWMO = -1
            var mRainSumMM = 0.0
            var mShowersSumMM = 0.0
            var mSnowfallSumMM = 0.0
            var Radiation = 0.0
            /**
             * Milliseconds from sunrise to sundown; set from daily records and copied to the
             * current and first daily record.
             */
            var DayLen: Long = 0
            var mDewPoint = 0.0

            // value_ is a " - " separated list of fields, its layout depends on the key kind
            constructor(city: BalanceBYWeather.City, id: Long, key: String, value_: String) : super(city) {
                mKey = key;
                ID = id
                SourceString = "$key = $value_"
                // The literal placeholder text is turned into a space before splitting, so it does
                // not end up inside a field.
                val pText = value_.replace("\${var.cur7}", " ")
                // A value with too few parts throws an index exception at the first missing
                // position; the catch below turns it into ErrorText.
                val arr = TextUtils.split(pText, " - ")
                try {
                    when {
                        // Daily layout: the key carries the date after "daily_", arr[0] is skipped
                        // and positions 1 to 15 hold the day's values.
                        IsDayWeather(key ) -> {
                            Begins = GetDate(key.replace("daily_", ""))
                            // A daily record covers the whole day, from its midnight to the next
                            // one.
                            Ends = DateTime.NextDay(Begins)
                            HighTemperature = ToIntPlus(arr[1])
                            LowTemperature = ToIntPlus(arr[2])
                            ComfortTemperature = ToIntPlus(arr[3])
                            Wind = ToFloat(arr[4])
                            WindDirection = degToCompass(ToInt(arr[5]))
                            mPOP = ToFloat(arr[6])
                            // The code is parsed with toInt rather than the lenient helpers, so a
                            // non-integer code aborts parsing through the catch instead of
                            // becoming 0.
                            mWMO = arr[7].toInt()
                            mUVI = ToFloat(arr[8])
                            Sunrize = GetDateTime(arr[9])
                            Sundown = GetDateTime(arr[10])
                            mRainSumMM = ToFloat(arr[11])
                            mShowersSumMM = ToFloat(arr[12])
                            mSnowfallSumMM = ToFloat(arr[13])
                            Radiation = ToFloat(arr[14])
                            mWindGust = ToFloat(arr[15])
                            // Both times come from the same record, so this is the day length in
                            // milliseconds.
                            DayLen = Sundown - Sunrize
                        }

                        // Hourly layout: the key holds "YYYY-MM-DDTHH:MM" after "hourly_", and
                        // each record lasts one hour from that time.
                        IsHourWeather(key ) -> {
                            Begins = GetDateTime(key.replace("hourly_", ""))
                            Ends = Begins + DateTime.MillsInHour
                            Temperature = ToIntPlus(arr[1])
                            Humidity = ToInt(arr[2])
                            mDewPoint = ToFloat(arr[3])
                            ComfortTemperature = ToIntPlus(arr[4])
                            mPOP = ToFloat(arr[5])
                            mPrecipitation = ToFloat(arr[6])
                            mWMO = arr[7].toInt()
                            mClouds = ToInt(arr[8])
                            Wind = ToFloat(arr[9])
                            WindDirection = degToCompass(ToInt(arr[10]) )
                            mUVI = ToFloat(arr[11])
                            // Pressure arrives in hPa and is stored in mmHg, rounded to the
                            // nearest whole number.
                            mPressure = (ToInt(arr[12]) * COEFF_HPA_TO_MMRTST).roundToInt()
                            mWindGust = ToFloat(arr[13])
                            mRainSumMM = ToFloat(arr[14])
                            mShowersSumMM = ToFloat(arr[15])
                            mSnowfallSumMM = ToFloat(arr[16])
                        }

                        // The current-weather value has no date part, so the fields start at
                        // arr[0] and Begins is left as set by the base class.
                        IsCurrentWeather(key ) -> {
                            Temperature = ToIntPlus(arr[0])
                            Wind = ToFloat(arr[1])
                            WindDirection = degToCompass(ToInt(arr[2]) )
                            mPressure = (ToInt(arr[3]) * COEFF_HPA_TO_MMRTST).roundToInt()
                            Humidity = ToInt(arr[4])
                            ComfortTemperature = ToIntPlus(arr[5])
                            mClouds = ToInt(arr[6])
                            // Unlike the daily and hourly branches, this uses ToInt, so an
                            // unparsable code becomes 0 instead of an error.
                            mWMO = ToInt(arr[7])
                        }
                    }
                    // Reached only when parsing did not throw, so a failed record keeps the base
                    // description and gets ErrorText instead.
                    Description = getDescription()
                } catch(e: Exception) {
                    e.printStackTrace();
                    // The events show ErrorText in place of a caption, so the key and the cleaned
                    // value are kept here for diagnosis.
                    ErrorText = "" + e + " ($key): $pText; " + e.message
                }
            }

            /**
             * Builds a day-long record straight from a given description and temperature; iconUrl
             * is not used, and the empty key means it never takes night icons.
             */
            constructor(city: BalanceBYWeather.City?,
                        begins: Long, description: String, iconUrl: String?, temp: Int)
                : super(city) {
                mKey = ""
                Begins = begins
                Ends = DateTime.NextDay(begins)
                Description = description
                Temperature = temp
            }

            fun  degToCompass( num: Int ) : String{
                val cardinalDirections = arrayOf(
                    "C", "ССВ", "СВ", "ВСВ", "В", "ВЮВ", "ЮВ", "ЮЮВ", "Ю", "ЮЮЗ", "ЮЗ", "ЗЮЗ", "З", "ЗСЗ", "СЗ", "ССЗ"
                )
                // Splits the circle into 16 sectors of 22.5 degrees, and adding 0.5 before floor
                // rounds to the nearest one. 100 degrees gives 4.44 + 0.5 = 4.94, floor 4, the
                // east label; 350 gives 16.06, floor 16, and % 16 wraps it to index 0, north.
                val value = Math.floor(num / 22.5 + 0.5);
                return cardinalDirections[(value % 16).toInt()]
            }

            fun ToIntPlus(text: String): Int {
                try {
                    return text.replace("+", "").replace("\u2212", "-").toFloat().toInt()
                } catch(e: NumberFormatException)
                {
                    return 0
                }
            }

            fun ToInt(text: String): Int {
                try {
                    // Truncates fractional input, so "54.6" gives 54; unparsable text gives 0.
                    return text.toFloat().toInt()
                } catch(e: NumberFormatException)
                {
                    return 0
                }
            }

            /**
             * Unparsable text gives 0.0, so a bad field reads as zero and does not fail the
             * record.
             */
            fun ToFloat(text: String): Double {
                try {
                    return text.toDouble()
                } catch(e: NumberFormatException)
                {
                    return 0.0
                }
            }

            /**
             * Expects "year-month-day"; fewer than three parts throws, and the constructor's catch
             * handles it.
             */
            fun GetDate(text: String) : Long {
                val arr = TextUtils.split(text, "-")
                return DateTime.GetCalendarLong(arr[0], arr[1], arr[2])
            }
            /**
             * Expects "date T hours:minutes"; seconds are always set to zero.
             */
            fun GetDateTime(text: String) : Long {
                val arr = TextUtils.split(text, "T")
                val arrDate = TextUtils.split(arr[0], "-")
                val arrTime = TextUtils.split(arr[1], ":")
                return DateTime.GetCalendarLong(arrDate[0], arrDate[1], arrDate[2],  arrTime[0], arrTime[1], "0")
            }

            override fun GetDebug(): String {
                var res = super.GetDebug();
                res += String.format("WindDirection=%s \n", WindDirection)
                res += String.format("ComfortTemperature=%s \n", ComfortTemperature)
                return res
            }

            /**
             * Cloud cover in percent picks one of three images: under 30 the light one, 30 to 59
             * the middle one, 60 and above the heavy one. For example, 45 returns cloudID.
             */
            fun  getCloudDrawableID(miniCloudID: Int, cloudID: Int, maxCloudID: Int): Int
                    { return if ( mClouds < 30 ) miniCloudID else if ( mClouds < 60 ) cloudID else maxCloudID }


            fun isRain(): Boolean {
                // Covers the drizzle, freezing drizzle, rain, freezing rain and rain shower codes;
                // thunderstorm codes 95 to 99 are not in the set.
                return setOf(51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82).contains(mWMO)
            }

            fun isSnow(): Boolean {
                return setOf(71, 73, 75, 77, 85, 86).contains(mWMO)
            }

            fun getDescription(): String {
                // Fills the shared maps on first use, so this works no matter which record is made
                // first.
                init()
                var descrId = mDescrVoc.get(mWMO)
                var res: String? = if (descrId != null) Global.String(descrId) else null
                if (res == null)
                    res = Global.String(R.string.weather_unknown)
                return res
            }

            public override fun GetDrawbleID(): Int {
                init()
                // Night icons are used only for hourly records once AfterUpdate has given them
                // both sun times, and only when the hour starts before sunrise or ends after
                // sundown. An hour from 20:00 to 21:00 with sundown at 20:30 gets the night icon.
                var voc = if (IsHourWeather(mKey) && Sunrize != 0L && Sundown != 0L && (Begins < Sunrize || Ends > Sundown))
                    mImageNightVoc
                else
                    mImageDayVoc
                val id = voc.get(mWMO)
                return id ?: R.drawable.ic_weather_unknown
            }
            /**
             * The context menu gets a full caption; the widget gets a one-letter prefix.
             */
            fun GetSundownString(contextMenu: Boolean): String {
                val res = DateTime.TimeToStringMin(Sundown)
                return if (contextMenu) "Заход солнца: $res" else "З:$res"
            }
            fun GetSunrizeString(contextMenu: Boolean): String {
                val res = DateTime.TimeToStringMin(Sunrize)
                return if (contextMenu) "Восход солнца: $res" else "В:$res"
            }
            fun GetDayLenString(contextMenu: Boolean): String {
                val res = DateTime.IntervalToStringShortCaption(DayLen)
                return if (contextMenu) "Долгота: $res" else "Д:$res"
            }

            /**
             * Puts the detail parts in a fixed order and joins them with the caption separator.
             * How long ago the data was updated is shown only outside the widget, and only in the
             * context menu or for today's records.
             */
            public override fun GetCaption(widget: Boolean, contextMenu: Boolean): String {
                val sep = GetSep(contextMenu)
                var list = arrayOf<String>()
                if (!widget && (contextMenu || DateTime.IsTodayDate(Begins)))
                    list += DateTime.IntervalFromNowToString(City.getAccount().UpdateOKTime, !contextMenu, false)
                list += GetPressureString(contextMenu)
                list += GetComfortString(contextMenu)
                list += GetWindString(contextMenu, false)
                list += GetHumidityString(contextMenu)
                // The UV index is shown only above 4, unless the context menu wants every field.
                if ( contextMenu || mUVI > 4 )
                    list += getUVIString( contextMenu )
                list += getCloudsString(contextMenu)
                list += Description
                // Precipitation is shown when its probability is over 50 % or any rain, shower or
                // snow total is above zero.
                if ( contextMenu || mPOP > 50 || mRainSumMM > 0 || mShowersSumMM > 0 || mSnowfallSumMM > 0 )
                    list += getPOPString(contextMenu);
                // Parts that come back empty leave doubled separators after the join, and the
                // replace collapses each such pair.
                return (TextUtils.join(sep, list) + "").replace(sep + sep, sep);
            }

            fun getUVIString(contextMenu: Boolean): String {
                return (if (contextMenu) Global.String(R.string.WeatherUFI) + ": " else "\uD83C\uDF1E:") + mUVI
            }

            fun getPOPString(contextMenu: Boolean): String {
                // The probability is truncated to a whole number, and each non-zero total is added
                // with its own unit mark. POP 65.4 with 2.5 mm of rain gives "65 % 2.5 мм" outside
                // the context menu.
                var res = (if (contextMenu) Global.String(R.string.WeatherPOP) + ": " else "") + mPOP.toInt() + " %"
                if (mRainSumMM > 0)
                    res += " " + mRainSumMM + " мм"
                if (mShowersSumMM > 0)
                    res += " " + mShowersSumMM + " мм\uD83D\uDCA7"
                if (mSnowfallSumMM > 0)
                    res += " " + mSnowfallSumMM + " мм\u2744"
                return res
            }

        }

        /**
         * Wraps the current-weather record; captions read it through Info_2, which this event
         * sets.
         */
        protected inner class CurrentEvent(info: Info) : BalanceBYWeather.CurrentEvent(info) {
            var info: Info? = null
            init {
                Info_2 = info
            }
            /**
             * Adds sun times and day length only when the city updated fine, is not updating now
             * and a sunrise is known. Those times arrive from today's daily record in
             * ProcessBalance.
             */
            override fun GetEventCaptionVirtual(pInWidget: Boolean, pContextMenu: Boolean, pShowTimeLeft: Boolean): String {
                var res = super.GetEventCaptionVirtual(pInWidget, pContextMenu, pShowTimeLeft);
                val pSep = Info_2.GetSep(pContextMenu)
                val info = Info_2 as Info
                if (info.City.IsStatusOK() && !info.City.IsStatusUpdating() && info.Sunrize != 0L)
                    res += (", " + info.GetSunrizeString(pContextMenu) + pSep + info.GetSundownString(pContextMenu) + pSep +
                        info.GetDayLenString(pContextMenu) + pSep).trimIndent()
                // The appended part ends with a separator, and empty parts can double it, so
                // doubled pairs are collapsed here.
                return res.replace(pSep + pSep, pSep)
            }
        }

        /**
         * Wraps one daily record; its Info is stored both in mInfo and in the base Info_3 that the
         * other code reads.
         */
        protected inner class WeatherEvent(info: Info) : BalanceBYWeather.DayEvent(info) {
            var mInfo: Info

            init {
                mInfo = info
                Info_3 = info
            }

            override fun GetEventCaptionVirtual(pInWidget: Boolean, pContextMenu: Boolean, pShowTimeLeft: Boolean): String {
                // A record that failed to parse shows only its error text.
                if ( mInfo.ErrorText != null)
                    return mInfo.ErrorText!!
                val sep = Info_3.GetSep(pContextMenu)
                val details = (Info_3 as Info).GetCaption(pInWidget, pContextMenu)
                var text = GetTemperatureString() + sep + details
                if (pContextMenu)
                    text += sep + Info_3.City.Location
                val info = Info_3 as Info
                // Sun times are appended only after a successful update and when the record has a
                // sunrise.
                if (info.City.IsStatusOK() && info.Sunrize != 0L)
                    text += (sep + info.GetSunrizeString(pContextMenu) + sep
                            + info.GetSundownString(pContextMenu) + sep
                            + info.GetDayLenString(pContextMenu) + sep).trimIndent()
                if (pContextMenu)
                    return Global.Context.getString(R.string.weatherDay) + " " + text
                return text
            }
            /**
             * When today's panel is set not to show the image, the wind speed goes in front of the
             * high temperature.
             */
            fun GetTemperatureStringForPanel(): String {
               var res = GetTemperatureText(Info_3.HighTemperature)
                if ( DateTime.IsTodayDate( EventDate ) && ! Global.GetPref("weatherWidgetPanelShowImage", true) )
                   res = (Info_3 as Info).Wind.toString() + " " + res
                return res
            }
            fun GetLowTemperatureStringForPanel(): String { return GetTemperatureText(Info_3.LowTemperature) }
            /**
             * The context menu for a day shows the city's source URL, set from the "url" key.
             */
            override fun AddViewToContextMenu(vLayout: LinearLayout, contextMenuActivity: ContextMenu) {
                AddSmallText( vLayout, null, Gravity.CENTER, null, "${Info_3.City.Url}".trimIndent())
            }
        }

        /**
         * Called once per key/value pair of an update. The key kind decides which event is made
         * and which list it goes into.
         */
        override fun ProcessBalance(id: Long,
                                    key_: String,
                                    value: String) {
            // Strips the "h__" prefix so prefixed keys are classified and parsed like plain ones.
            val key = if ( key_.startsWith("h__") ) key_.replace( "h__", "" ) else key_
            // The Info is built before the key kind is checked, so even a "url" pair goes through
            // the parsing constructor.
            val info = Info(this, id, key, value)
            if (IsCurrentWeather(key)) {
                val event = CurrentEvent(info)
                // Only an event the global list accepts becomes the current event.
                if (Global.EventList().AddEvent(event))
                    mCurrentEvent = event
            } else if (IsDayWeather(key)) {
                val event = WeatherEvent(info)
                if (Global.EventList().AddEvent(event)) {
                    // DayList is changed while holding the event list's monitor, the same lock
                    // used for HourList below.
                    synchronized(Global.EventList()) { DayList.add(event) }
                }
                // Only today's daily record makes sunrise and sundown events, with times formatted
                // by %tR as 24-hour HH:MM.
                if ( DateTime.IsTodayDate( event.EventDate ) ) {
                    if (info.Sunrize != 0L) {
                        Sunrize = Global.Store.WSBalanceBYWeather
                            .SunEvent(info, String.format("%tR", info.Sunrize), "Восход солнца")
                        Global.EventList().AddEvent(Sunrize)
                        // The current event gets today's sun times here only if the current record
                        // was processed before the daily one.
                        if (mCurrentEvent != null)
                            (mCurrentEvent!!.Info_2 as Info).Sunrize = info.Sunrize
                    }
                    if (info.Sundown != 0L) {
                        Sundown = Global.Store.WSBalanceBYWeather
                            .SunEvent(info, String.format("%tR", info.Sundown), "Заход солнца")
                        Global.EventList().AddEvent(Sundown)
                        if (mCurrentEvent != null) {
                            (mCurrentEvent!!.Info_2 as Info).Sundown = info.Sundown
                            (mCurrentEvent!!.Info_2 as Info).DayLen = info.DayLen
                        }
                    }
                }
            } else if (IsHourWeather(key)) {
                val event = HourWeatherEvent(info)
                if (Global.EventList().AddEvent(event)) {
                    // Hourly events are kept in HourList so AfterUpdate can group them by day.
                    synchronized(Global.EventList(), { HourList.add(event) })
                }
            } else if ( key == "url" )
                // Kept for the context menus of daily and hourly events.
                Url = value
        }

        /**
         * Sums as Double and divides by the count. AfterUpdate only passes lists that already have
         * at least one value.
         */
        fun average(numbers: ArrayList<Int>): Double =
            numbers.fold(0.0) { r, i -> r + i } / numbers.size

        /**
         * Runs after all pairs of an update have been processed, since it needs both DayList and
         * HourList. Any exception, such as a null temperature hit by !!, stops the pass and is
         * logged.
         */
        override fun AfterUpdate() {
            try {
                val hashPressureToDay = HashMap<Long, ArrayList<Int>>()
                val hashCloudToDay = HashMap<Long, ArrayList<Int>>()
                val hashHumidityToDay = HashMap<Long, ArrayList<Int>>()
                // Maps each date to its daily Info, so hourly records can look up their day's sun
                // times.
                val hashDayInfoToDay = HashMap<Long, Info>()
                for (event in DayList) {
                    val key = DateTime.GetDate(event.EventDate)
                    hashDayInfoToDay.put(key, event.Info_3 as Info)
                }
                // 999 means "no value yet"
                var highTemp = 999
                var lowTemp = 999
                var comfTemp = 999
                for (event in HourList) {
                    val key = DateTime.GetDate(event.EventDate)
                    if (!hashPressureToDay.containsKey(key))
                        hashPressureToDay.put(key, ArrayList())
                    // Each hour's pressure, clouds and humidity go into lists for its date, which
                    // are averaged into that day below.
                    hashPressureToDay.get(key)?.add((event.Info_2 as Info).mPressure)
                    if (!hashCloudToDay.containsKey(key))
                        hashCloudToDay.put(key, ArrayList())
                    hashCloudToDay.get(key)?.add((event.Info_2 as Info).mClouds)
                    if (!hashHumidityToDay.containsKey(key))
                        hashHumidityToDay.put(key, ArrayList())
                    hashHumidityToDay.get(key)?.add(event.Info_2.Humidity)
                    // Hours with no matching daily record get 0, so GetDrawbleID uses day icons
                    // for them.
                    event.Info_2.Sunrize = hashDayInfoToDay.get(DateTime.GetDate(event.EventDate))?.Sunrize ?: 0L
                    event.Info_2.Sundown = hashDayInfoToDay.get(DateTime.GetDate(event.EventDate))?.Sundown ?: 0L
                    // Only hours ending strictly between the saved now and the start of tomorrow
                    // count, so today's figures reflect only the hours still ahead.
                    if (DateTime.BetweenNotIncluding(DateTime.SavedNowLong, event.Info_2.Ends, DateTime.SavedTomorrowLong())) {
                        // High is the largest temperature of those hours, low the smallest, and
                        // comfort the largest comfort temperature.
                        if (highTemp != 999) {
                            if (highTemp < event.Info_2.Temperature!!)
                                highTemp = event.Info_2.Temperature!!
                        } else
                            highTemp = event.Info_2.Temperature!!
                        if (lowTemp != 999) {
                            if (lowTemp > event.Info_2.Temperature!!)
                                lowTemp = event.Info_2.Temperature!!
                        } else
                            lowTemp = event.Info_2.Temperature!!
                        if (comfTemp != 999) {
                            if (comfTemp < event.Info_2.ComfortTemperature!!)
                                comfTemp = event.Info_2.ComfortTemperature!!
                        } else
                            comfTemp = event.Info_2.ComfortTemperature!!
                    }
                }
                // Today's values are overridden only if a daily record for today exists and at
                // least one remaining hour was seen.
                if ( hashDayInfoToDay.containsKey(DateTime.SavedTodayLong) ) {
                    hashDayInfoToDay.get(DateTime.SavedTodayLong)!!.apply {
                        if (highTemp != 999)
                            HighTemperature = highTemp
                        if (lowTemp != 999)
                            LowTemperature = lowTemp
                        if (comfTemp != 999)
                            ComfortTemperature = comfTemp
                    }
                }
                for (event in DayList) {
                    val key = DateTime.GetDate(event.EventDate)
                    // Averages are truncated: hourly pressures 758, 760 and 761 average 759.67,
                    // which is stored as 759.
                    if ( hashPressureToDay.containsKey(key) ) {
                        event.Info_3.mPressure = average( hashPressureToDay.get(key)!! ).toInt()
                        (event.Info_3 as Info).mClouds   = average( hashCloudToDay.get(key)!! ).toInt()
                        event.Info_3.Humidity  = average( hashHumidityToDay.get(key)!! ).toInt()
                    }
                    // The first daily record takes its sun times and day length from the current
                    // event, whatever they hold there.
                    if ( event === DayList[0] && mCurrentEvent != null ) {
                        (event.Info_3 as Info).Sunrize = (mCurrentEvent!!.Info_2 as Info).Sunrize
                        (event.Info_3 as Info).Sundown = (mCurrentEvent!!.Info_2 as Info).Sundown
                        (event.Info_3 as Info).DayLen  = (mCurrentEvent!!.Info_2 as Info).DayLen
                    }
                }

            } catch (e: Exception) { EventLog.Write("OpenWeahterAPI.AfterUpdate() $e"); }
        }

        /**
         * Wraps one hourly record; its caption and visibility depend on whether the hourly filter
         * is shown.
         */
        inner class HourWeatherEvent(info: Info) : Weather.HourWeatherEvent(info)
        {
            var mInfo: Info;
            init {
                mInfo = info
            }

            override fun GetEventCaptionVirtual(pInWidget: Boolean, pContextMenu: Boolean, pShowTimeLeft: Boolean): String {
                if ( mInfo.ErrorText != null)
                    return mInfo.ErrorText!!
                // In the widget with the hourly filter shown, a compact line is built with no time
                // or temperature, following the same UV and precipitation rules as GetCaption.
                if ( pInWidget && Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown ) {
                    val sep = mInfo.GetSep(pContextMenu)
                    var list = arrayOf<String>()
                    list += mInfo.GetHumidityString(pContextMenu)
                    if ( pContextMenu || mInfo.mUVI > 4 )
                        list += mInfo.getUVIString( pContextMenu )
                    list += mInfo.getCloudsString(pContextMenu)
                    list += mInfo.Description
                    if ( pContextMenu || mInfo.mPOP > 50 || mInfo.mRainSumMM > 0 || mInfo.mShowersSumMM > 0 || mInfo.mSnowfallSumMM > 0 )
                        list += mInfo.getPOPString(pContextMenu);
                    return (TextUtils.join(sep, list) + "").replace(sep+sep, sep);
                } else {
                    var text = ""
                    text += if (pInWidget) {
                        // In the widget, an hour not yet started shows its start time; one already
                        // running shows "- end time".
                        if (mInfo.Begins > DateTime.SavedNowLong)
                            DateTime.TimeToStringMin(mInfo.Begins)
                        else
                            "- " + DateTime.TimeToStringMin(mInfo.Ends)
                    } else {
                        DateTime.TimeToStringMin(mInfo.Begins) + " - " + DateTime.TimeToStringMin(mInfo.Ends)
                    }
                    // With the hourly filter hidden and outside the context menu, an hour adds
                    // only its warning text; otherwise it gets the temperature and full caption.
                    if ( !Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown && !pContextMenu) {
                        if (IsWarning()) {
                            text += " - "
                            if (IsWarningDescr())
                                text += "" + mInfo.Description + " " + mInfo.getPOPString(pContextMenu) + " "
                            if (IsWarningWind())
                                text += mInfo.GetWindString(pContextMenu, false)
                        }
                    } else
                       text += " " + GetTemperatureText( mInfo.Temperature ) + ", " + mInfo.GetCaption(pInWidget, pContextMenu)
                    if (pContextMenu)
                        return Global.Context.getString(R.string.weatherHourly) + " " + text
                    return text
                }
            }
            override fun SetupRemoteViewsBackgroundColor(eventViews: RemoteViews) {
                // The temperature-based background is used only when the colorTemperature setting
                // is on and hourly rows are shown.
                if ( Global.GetPref("colorTemperature", true) && Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown )
                    Widget.SetBackGroundColor(eventViews, R.id.eventLayout, GetColorByTemp(mInfo.Temperature))
                else
                    super.SetupRemoteViewsBackgroundColor(eventViews)
            }
            override fun IsVisibleInWidget(): Boolean
            {
                // Since && binds tighter than ||, the warning condition counts only for today's
                // hours. The city filter and the base visibility must both pass in every case.
                return  mInfo.City.Filter.IsShown && super.IsVisibleInWidget() &&
                        (Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown || IsDetailDay() || IsWarning() && DateTime.IsTodayDate(EventDate) )
            }
            /**
             * Lets hourly events start up to 10 days ahead.
             */
            override fun GetDaysBefore(): Int { return 10 }
            /**
             * Gusts of 10 or more, in the units the feed gives, count as a warning.
             */
            private fun IsWarningWind(): Boolean  { return mInfo.mWindGust >= 10  }
            private fun IsWarningDescr(): Boolean {
                val d = mInfo.Description.lowercase()
                // Looks for Russian words in the description: rain or snow other than the light
                // forms, thunder, downpours, or light rain with a probability over 50 %.
                return d.contains("дождь") && !d.contains("небольшой дождь") ||
                       d.contains("снег")  && !d.contains("небольшой снег") ||
                       d.contains("гроз") ||
                       d.contains("ливень") ||
                       d.contains("небольшой дождь") && mInfo.mPOP > 50
            }
            override fun IsWarning(): Boolean {
                // The rain-warning setting turns off both kinds of warning.
                if ( ! Global.GetPref("balanceBYWeatherShowRainWarning", true) )
                    return false
                return IsWarningDescr() ||
                        IsWarningWind()
            }
            override fun AddImageViewToListView(hLayout: LinearLayout, activity: Activity) {
                val imageView = ImageView(hLayout.context)
                val displayMetrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                // The icon is given one tenth of the screen width, with its height wrapping the
                // content.
                val width = displayMetrics.widthPixels / 10
                hLayout.addView( imageView, width , ViewGroup.LayoutParams.WRAP_CONTENT)
                imageView.setImageResource(mInfo.GetDrawbleID())
            }
            override fun AddViewToContextMenu(vLayout: LinearLayout, contextMenuActivity: ContextMenu) {
                // Shows the city's source URL with a trailing line break.
                AddSmallText( vLayout, null, Gravity.CENTER, null, mInfo.City.Url + "\n")
            }
        }

    }

    /**
     * Maps shared by every instance: WMO code to day icon, to night icon and to description string
     * resource.
     */
    companion object {
        val mImageDayVoc = HashMap<Int, Int>()
        /**
         * A var, because init() replaces it with a copy of the day map.
         */
        var mImageNightVoc = HashMap<Int, Int>()
        val mDescrVoc = HashMap<Int, Int>()

        /**
         * Hourly keys may contain "hourly" anywhere, while daily and current keys must start with
         * their word.
         */
        private fun IsHourWeather(key: String) = key.contains("hourly")

        private fun IsDayWeather(key: String) = key.startsWith("daily")

        private fun IsCurrentWeather(key: String) = key.startsWith("current")

        /**
         * Picks this provider for any type string containing "openmeteoapi"; null never matches.
         */
        fun IsProviderType(providerType: String?): Boolean = providerType != null && providerType.contains("openmeteoapi")

        /**
         * An empty day map means nothing is filled yet, so the tables are built once and later
         * calls do nothing.
         */
        fun init() {
            if (mImageDayVoc.isEmpty()) {
                /*
WMO Weather interpretation codes (WW)
Code	Description
0	Clear sky
1, 2, 3	Mainly clear, partly cloudy, and overcast
45, 48	Fog and depositing rime fog
51, 53, 55	Drizzle: Light, moderate, and dense intensity
56, 57	Freezing Drizzle: Light and dense intensity
61, 63, 65	Rain: Slight, moderate and heavy intensity
66, 67	Freezing Rain: Light and heavy intensity
71, 73, 75	Snow fall: Slight, moderate, and heavy intensity
77	Snow grains
80, 81, 82	Rain showers: Slight, moderate, and violent
85, 86	Snow showers slight and heavy
95 *	Thunderstorm: Slight or moderate
96, 99 *	Thunderstorm with slight and heavy hail
                 */
                mImageDayVoc[0] = R.drawable.weather_clear
                mImageDayVoc[1] = R.drawable.weather_minicloud
                mImageDayVoc[2] = R.drawable.weather_cloud
                mImageDayVoc[3] = R.drawable.weather_maxcloud
                // Fog
                mImageDayVoc[45] = R.drawable.gismeteo_weather_none
                mImageDayVoc[48] = R.drawable.gismeteo_weather_none
                // Drizzle
                mImageDayVoc[51] = R.drawable.weather_maxcloud_light_drizzle
                mImageDayVoc[53] = R.drawable.weather_maxcloud_dense_drizzle
                mImageDayVoc[55] = R.drawable.weather_maxcloud_minirain
                // Freezing Drizzle
                mImageDayVoc[56] = R.drawable.weather_maxcloud_light_freezing_drizzle
                mImageDayVoc[57] = R.drawable.weather_maxcloud_dense_freezing_drizzle
                // Rain
                mImageDayVoc[61] = R.drawable.weather_maxcloud_minirain
                mImageDayVoc[63] = R.drawable.weather_maxcloud_rain
                mImageDayVoc[65] = R.drawable.weather_maxcloud_maxrain
                // Freezing Rain
                mImageDayVoc[66] = R.drawable.weather_maxcloud_light_freezing_rain
                mImageDayVoc[67] = R.drawable.weather_maxcloud_heavy_freezing_rain
                // Snow fall
                mImageDayVoc[71] = R.drawable.weather_cloud_minisnow
                mImageDayVoc[73] = R.drawable.weather_cloud_snow
                mImageDayVoc[75] = R.drawable.weather_maxcloud_maxsnow
                // Snow grains
                mImageDayVoc[77] = R.drawable.weather_cloud_snowkrupa
                // Rain showers
                mImageDayVoc[80] = R.drawable.weather_maxcloud_slight_rain_showers
                mImageDayVoc[81] = R.drawable.weather_maxcloud_moderate_rain_showers
                mImageDayVoc[82] = R.drawable.weather_maxcloud_violent_rain_showers
                // Snow showers
                mImageDayVoc[85] = R.drawable.weather_maxcloud_slight_snow_showers
                mImageDayVoc[86] = R.drawable.weather_maxcloud_heavy_snow_showers
                // Thunderstorm
                mImageDayVoc[95] = R.drawable.weather_maxcloud_slight_thunderstorm
                mImageDayVoc[96] = R.drawable.weather_maxcloud_thunderstorm_slight_hail
                mImageDayVoc[99] = R.drawable.weather_maxcloud_thunderstorm_heavy_hail
                // The night map starts as a copy of the day map, and only codes 0 to 2 get night
                // images; overcast and every precipitation code keep their day images.
                mImageNightVoc = mImageDayVoc.clone() as HashMap<Int, Int>
                mImageNightVoc[0] = R.drawable.weather_clear_night
                mImageNightVoc[1] = R.drawable.weather_minicloud_night
                mImageNightVoc[2] = R.drawable.weather_cloud_night
                // Descriptions are filled in the same first pass as the icons, so getDescription
                // finds them after its own init() call.
                if (mDescrVoc.isEmpty() ) {
                    mDescrVoc[0] = R.string.weather_clear
                    // Mainly clear, partly cloudy, and overcast
                    mDescrVoc[1] = R.string.weather_mainly_clear
                    mDescrVoc[2] = R.string.weather_partly_cloudy
                    mDescrVoc[3] = R.string.weather_overcast
                    // Fog and depositing rime fog
                    mDescrVoc[45] = R.string.weather_fog
                    mDescrVoc[48] = R.string.weather_depositing_rime_fog
                    mDescrVoc[51] = R.string.weather_light_drizzle
                    mDescrVoc[53] = R.string.weather_moderate_drizzle
                    mDescrVoc[55] = R.string.weather_dense_drizzle
                    mDescrVoc[56] = R.string.weather_light_freezing_drizzle
                    mDescrVoc[57] = R.string.weather_dense_freezing_drizzle
                    mDescrVoc[61] = R.string.weather_slight_rain
                    mDescrVoc[63] = R.string.weather_moderate_rain
                    mDescrVoc[65] = R.string.weather_heavy_rain
                    mDescrVoc[66] = R.string.weather_light_freezing_rain
                    mDescrVoc[67] = R.string.weather_heavy_freezing_rain
                    mDescrVoc[71] = R.string.weather_slight_snow_fall
                    mDescrVoc[73] = R.string.weather_moderate_snow_fall
                    // Snow fall: Slight, moderate, and heavy intensity
                    mDescrVoc[75] = R.string.weather_heavy_snow_fall
                    mDescrVoc[77] = R.string.weather_snow_grains
                    // Rain showers
                    mDescrVoc[80] = R.string.weather_slight_rain_showers
                    mDescrVoc[81] = R.string.weather_moderate_rain_showers
                    mDescrVoc[82] = R.string.weather_violent_rain_showers
                    // Snow showers slight and heavy
                    mDescrVoc[85] = R.string.weather_slight_snow_showers
                    mDescrVoc[86] = R.string.weather_heavy_snow_showers
                    mDescrVoc[95] = R.string.weather_slight_thunderstorm
                    mDescrVoc[96] = R.string.weather_thunderstorm_slight_hail
                    mDescrVoc[99] = R.string.weather_thunderstorm_heavy_hail
                }
            }
        }
    }
}
