/*
 * Turns the key/value lines loaded for one weather account into widget events. ProcessBalance
 * sorts each line by its key into a current-weather, day or hourly event. Each event is backed by
 * an Info that reads the value's " - " separated fields by position. Accepted day and hour events
 * are also kept in DayList and HourList, and today's day line adds sunrise and sundown events.
 * AfterUpdate then runs over those lists: each day gets the highest geomagnetic value among its
 * hours, and the first day gets the current event's sun times.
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
import java.util.Locale

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList

/**
 * Adds only the nested city class and the companion key tests; every other weather member used
 * here is inherited from BalanceBYWeather.
 */
class OpenWeatherAPIWeather : BalanceBYWeather() {

    /**
     * Registered in the shared web-load account list under the account's ID, so one city object
     * stands for one account.
     */
    inner class OpenWeatherAPI(account: WebLoadAccountList.WebLoadAccount) : City(
        Global.GetWebLoadAccountList(), account.ID
    ), Serializable {

        /**
         * Current-conditions event; its caption is the parent's caption with today's sun and moon
         * data appended.
         */
        protected inner class CurrentEvent(info: Info) : BalanceBYWeather.CurrentEvent(info) {
            override fun GetEventCaptionVirtual(
                inWidget: Boolean,
                contextMenu: Boolean,
                showTimeLeft: Boolean
            ): String {
                // The parent caption is built first and the sun details are appended to it.
                val res = super.GetEventCaptionVirtual(inWidget, contextMenu, showTimeLeft)
                val Sep = Info_2.GetSep(contextMenu)
                val i = Info_2 as Info
                // Sun details are added only when the city status is OK and not updating, and a
                // sunrise is known (0 means none was parsed). An empty piece between two
                // separators leaves Sep+Sep, which the final replace turns into a single Sep.
                return (if (i.City.IsStatusOK() && !i.City.IsStatusUpdating() && i.Sunrize != 0L)
                    res + (", " + i.GetSunrizeString(contextMenu) + Sep +
                        i.GetSundownString(contextMenu) + Sep +
                        i.GetDayLenString(contextMenu) + Sep +
                        i.GetMoonPhazeString(contextMenu)).trimIndent()
                else res).replace(Sep + Sep, Sep)
            };

            var info: Info? = null
            init {
                Info_2 = info
            }
        }

        /**
         * Day forecast event, one per "daily" key.
         */
        protected inner class WeatherEvent(info: Info) : BalanceBYWeather.DayEvent(info) {
            override fun AddViewToContextMenu(vLayout: LinearLayout, contextMenuActivity: ContextMenu) {
                // The context menu for a day shows the city's Url as small centred text.
                AddSmallText( vLayout, null, Gravity.CENTER, null, "${Info_3.City.Url}".trimIndent() )
            }

            override fun GetEventCaptionVirtual(
                inWidget: Boolean,
                contextMenu: Boolean,
                showTimeLeft: Boolean
            ): String {
                // The caption is the temperature, then the Info caption, then the location
                // (context menu only). Rise, set and day length follow when the status is OK and a
                // sunrise is known. Unlike the current event, this skips the updating check and
                // the moon phase.
                val Sep = Info_3.GetSep(contextMenu)
                var res = GetTemperatureString() + Sep +
                          (Info_3 as Info).GetCaption(inWidget, contextMenu)
                if (contextMenu)
                    res += Sep + Info_3.City.Location
                val i = Info_3 as Info
                if (i.City.IsStatusOK() && i.Sunrize != 0L)
                    res += (Sep + i.GetSunrizeString(contextMenu) + Sep +
                        i.GetSundownString(contextMenu) + Sep +
                        i.GetDayLenString(contextMenu) + Sep).trimIndent()
                // Only in the context menu is the caption prefixed with the day label.
                return if (contextMenu) Global.Context.getString(R.string.weatherDay) + " " + res else res
            }

            /**
             * For today, and only when the panel image is turned off, the wind speed is put in
             * front of the high temperature. For example, wind 3.5 and a high of 12 give "3.5 "
             * followed by GetTemperatureText(12).
             */
            fun GetTemperatureStringForPanel(): String {
                var res = GetTemperatureText(Info_3.HighTemperature)
                if (DateTime.IsTodayDate(EventDate) &&
                    !Global.GetPref("weatherWidgetPanelShowImage", true)
                ) res = (Info_3 as Info).Wind.toString() + " " + res
                return res
            }

            /**
             * The low temperature has no wind prefix, whatever the date or preference.
             */
            fun GetLowTemperatureStringForPanel(): String {
                return GetTemperatureText(Info_3.LowTemperature)
            }

            init {
                Info_3 = info
            }
        }

        /**
         * Hourly forecast event, one per key containing "hourly".
         */
        inner class HourWeatherEvent(info: Info) : Weather.HourWeatherEvent(info) {
            /**
             * Typed copy of the Info, so that provider-specific fields such as mPOP and mIconID
             * need no cast.
             */
            var mInfo: Info
            /**
             * The icon width is a tenth of the display width, so a 1080 px screen gives a 108 px
             * icon; the height wraps the image.
             */
            override fun AddImageViewToListView(hLayout: LinearLayout, activity: Activity) {
                val imageView = ImageView(hLayout.context)
                val metrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(metrics)
                hLayout.addView(
                    imageView,
                    (metrics.widthPixels / 10),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                imageView.setImageResource(mInfo.GetDrawbleID())
            }

            override fun AddViewToContextMenu(vLayout: LinearLayout, contextMenuActivity: ContextMenu) {
                // The trailing newline keeps a blank line under the Url in the context menu.
                AddSmallText(vLayout, null, Gravity.CENTER, null, mInfo.City.Url + "\n")
            }

            /**
             * The value is 10 for every hourly event, whatever its data.
             */
            override fun GetDaysBefore(): Int {
                return 10
            }

            /**
             * When the rain-warning preference is off, no hour is a warning. Otherwise the
             * description is matched in lower case by substring, so "сильный снег" counts through
             * "снег".
             */
            override fun IsWarning(): Boolean {
                if (!Global.GetPref("balanceBYWeatherShowRainWarning", true)) return false
                val descr = mInfo.Description.lowercase(Locale.getDefault())
                // Rain or snow counts unless it is the light kind. Thunder (matched on the word
                // stem) and showers always count. Light rain counts only when mPOP is above 50 %.
                return (descr.contains("дождь") && !descr.contains("небольшой дождь") ||
                    descr.contains("снег") && !descr.contains("небольшой снег") ||
                    descr.contains("гроз") || descr.contains("ливень")
                    || descr.contains("небольшой дождь") && mInfo.mPOP * 100 > 50)
            }

            /**
             * The background is coloured by temperature only when the temperature-colour
             * preference is on and hourly weather is shown. Otherwise the base colouring is used.
             */
            override fun SetupRemoteViewsBackgroundColor(eventViews: RemoteViews) {
                if (Global.GetPref("colorTemperature", true) &&
                    Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown
                )
                    Widget.SetBackGroundColor(
                        eventViews,
                        R.id.eventLayout,
                        BalanceBYWeather.GetColorByTemp(mInfo.Temperature)
                    )
                else super.SetupRemoteViewsBackgroundColor(eventViews)
            }

            /**
             * The city filter and the base check must both pass. Beyond that, with the hourly
             * filter off, an hour shows only on a detail day or as a warning dated today.
             */
            override fun IsVisibleInWidget(): Boolean {
                return mInfo.City.Filter.IsShown && super.IsVisibleInWidget() && (
                    Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown ||
                    IsDetailDay() || IsWarning() && DateTime.IsTodayDate(EventDate) )
            }

            override fun GetEventCaptionVirtual(
                inWidget: Boolean,
                contextMenu: Boolean,
                showTimeLeft: Boolean
            ): String {
                // A parse error recorded by Info replaces the whole caption.
                if (mInfo.ErrorText != null)
                    return mInfo.ErrorText

                // In the widget, an hour that has not started shows its start time. One already
                // running shows "- " and its end time: at 14:20 the 14:00–15:00 hour reads "-
                // 15:00". Lists show both ends.
                var text: String = if (inWidget)
                    ((if (mInfo.Begins > DateTime.SavedNowLong) DateTime.TimeToStringMin(mInfo.Begins) else "- " + DateTime.TimeToStringMin(mInfo.Ends)))
                else
                    DateTime.TimeToStringMin(mInfo.Begins) + " - " + DateTime.TimeToStringMin(mInfo.Ends)
                // With hourly weather shown, the temperature and the full Info caption are added.
                // Otherwise only the description is added, followed by the precipitation chance.
                // For a warning whose description has a comma, only the text after the first comma
                // is kept: "облачно, дождь" becomes " - дождь".
                text += if (Global.EventListFilter().WeatherBalanceByHourlyFilter.IsShown)
                    " " + GetTemperatureText(mInfo.Temperature) + ", " +
                            mInfo.GetCaption(inWidget, contextMenu)
                else
                    (if (IsWarning() && mInfo.Description.contains(","))
                        " -" + mInfo.Description.substring(mInfo.Description.indexOf(",") + 1) else "-" + mInfo.Description) +
                            mInfo.GetSep(contextMenu) + mInfo.getPOPString(contextMenu)
                // Only in the context menu is the hourly label put in front.
                return if (contextMenu) Global.Context.getString(R.string.weatherHourly) + " " + text else text
            }

            init {
                mInfo = info
            }
        }

        /**
         * Called once per loaded key/value line; dispatch goes by key prefix, with current checked
         * before daily and daily before hourly.
         */
        public override fun ProcessBalance(id: Long, key_: String, value: String) {
            var key = key_
            // Every "h__" in the key is removed, not only a leading one.
            if (key.startsWith("h__")) key = key.replace("h__", "")
            // An Info is parsed for every key, even "url" and unknown keys. Keys that match no
            // branch leave their Info unused.
            val info = Info(this, id, key, value)
            if (IsCurrentWeather(key)) {
                val event = CurrentEvent(info)
                // The current event is remembered only if the event list accepted it.
                if (Global.EventList().AddEvent(event)) {
                    mCurrentEvent = event
                }
            } else if (IsDayWeather(key)) {
                val event: DayEvent = WeatherEvent(info)
                if (Global.EventList().AddEvent(event))
                    // DayList is changed while holding the event list's lock, the same lock used
                    // for HourList below.
                    synchronized(Global.EventList()) { DayList.add(event) }
                // Only today's day line creates sun events; "%tR" formats the millisecond value as
                // 24-hour HH:MM.
                if (DateTime.IsTodayDate(event.EventDate)) {
                    if (info.Sunrize != 0L) {
                        Sunrize = Global.Store.WSBalanceBYWeather.SunEvent(
                            info, String.format("%tR", info.Sunrize),
                            "Восход солнца"
                        )
                        Global.EventList().AddEvent(Sunrize)
                        // The sunrise reaches the current event only if its line was processed
                        // earlier. AfterUpdate copies the other way, from the current event to the
                        // first day.
                        if (mCurrentEvent != null)
                            (mCurrentEvent.Info_2 as Info).Sunrize = info.Sunrize
                    }
                    if (info.Sundown != 0L) {
                        Sundown = Global.Store.WSBalanceBYWeather.SunEvent(
                            info, String.format("%tR", info.Sundown),
                            "Заход солнца"
                        )
                        Global.EventList().AddEvent(Sundown)
                        // Day length and moon phase are copied to the current event only inside
                        // the sundown branch, so a missing sundown leaves them unset there.
                        if (mCurrentEvent != null) {
                            (mCurrentEvent.Info_2 as Info).Sundown = info.Sundown
                            (mCurrentEvent.Info_2 as Info).DayLen = info.DayLen
                            (mCurrentEvent.Info_2 as Info).MoonPhaze = info.MoonPhaze
                        }
                    }
                }
            } else if (IsHourWeather(key)) {
                val event = HourWeatherEvent(info)
                if (Global.EventList().AddEvent(event))
                    synchronized(Global.EventList()) { HourList.add(event) }
            } else if (key == "url")
                Url = value
        }

        /**
         * Runs after all lines are processed. Any exception is logged and the remaining steps are
         * skipped.
         */
        override fun AfterUpdate() {
            try {
                // Holds the highest geomagnetic value per calendar date. Hours on one date with 2,
                // 4 and 3 store 4.
                val dateMagnetic: MutableMap<Long, Int> = HashMap()
                for (event in HourList) {
                    val Date = DateTime.GetDate(event.EventDate)
                    if (event.Info_2.GeoMagnetic != null)
                        if (dateMagnetic[Date] == null || dateMagnetic[Date]!! < event.Info_2.GeoMagnetic!!) dateMagnetic[Date] =
                            event.Info_2.GeoMagnetic!!
                }
                for (event in DayList) {
                    val Date = DateTime.GetDate(event.EventDate)
                    // Days without hourly geomagnetic data keep their own value.
                    if (dateMagnetic.containsKey(Date))
                        event.Info_3.GeoMagnetic = dateMagnetic[Date]
                    // Identity check against the first entry, so only the first day takes the
                    // current event's sun times. An empty DayList simply skips the loop.
                    if (event === DayList[0])
                        if (mCurrentEvent != null) {
                            (event.Info_3 as Info).Sunrize =
                                (mCurrentEvent.Info_2 as Info).Sunrize
                            (event.Info_3 as Info).Sundown =
                                (mCurrentEvent.Info_2 as Info).Sundown
                            (event.Info_3 as Info).DayLen = (mCurrentEvent.Info_2 as Info).DayLen
                        }
                }
            } catch (e: Exception) {
                EventLog.Write("OpenWeahterAPI.AfterUpdate() $e")
            }
        }

        /**
         * Parsed data for one line; it backs every event type here.
         */
        inner class Info : BalanceBYWeather.Info {
            /**
             * Icon code from the value, used by GetDrawbleID when no description matches.
             */
            var mIconID: String = ""
            /**
             * Sundown minus sunrise, in the same units TimeUTC returns.
             */
            var DayLen = 0L
            var MoonPhaze: Double = 0.0
            /**
             * Builds an item covering one whole day from ready values, with no parsing.
             */
            constructor(cityObj: City?, date: Long, description: String, icon_url: String?, t: Int) : super(cityObj) {
                Begins = date;
                Ends = DateTime.NextDay(Begins)
                Description = description;
                Temperature = t
            };

            /**
             * Parses one key/value line; the key type decides how many fields are read and at
             * which positions.
             */
            constructor(cityObj: City, id: Long, key: String, value_: String) : super(
                cityObj
            ) {
                ID = id
                // The raw line is kept for debugging before the value is changed.
                SourceString = key + " = " + value_
                // A field that held only this placeholder becomes a single space, which
                // GetDrawbleID treats as no weather.
                val value = value_.replace("\${var.cur7}", " ")
                // fields of the value are separated by " - "
                val vars = TextUtils.split(value, " - ")
                try {
                    // Positions not listed, such as 10 and 12 for days, are never read. A value
                    // with too few fields throws; fields set before the failure keep their values.
                    if (IsDayWeather(key)) {
                        Begins = GetDateTime(key)
                        Ends = DateTime.NextDay(Begins)
                        HighTemperature = ToIntPlus(vars[0])
                        LowTemperature = ToIntPlus(vars[1])
                        ComfortTemperature = ToIntPlus(vars[2])
                        Humidity = ToInt(vars[3])
                        Wind = ToFloat(vars[4])
                        WindDirection = degToCompass(ToInt(vars[5]))
                        mPressure = ToInt(vars[6])
                        mClouds = ToInt(vars[7])
                        mPOP = ToFloat(vars[8])
                        Description = vars[9]
                        mIconID = vars[11]
                        // Sunrise and sundown are Unix seconds; TimeUTC throws on a fractional
                        // value, and the catch below handles it.
                        Sunrize = TimeUTC(vars[13])
                        Sundown = TimeUTC(vars[14])
                        DayLen = (Sundown - Sunrize)
                        MoonPhaze = ToFloat(vars[15])
                        mUVI = ToFloat(vars[16])
                    } else if (IsHourWeather(key)) {
                        Begins = GetDateTime(key)
                        // An hourly item spans exactly one hour from its start.
                        Ends = (Begins + DateTime.MillsInHour)
                        Temperature = ToIntPlus(vars[0])
                        ComfortTemperature = ToIntPlus(vars[1])
                        Humidity = ToInt(vars[2])
                        Wind = ToFloat(vars[3])
                        WindDirection = degToCompass(ToInt(vars[4]))
                        mPressure = ToInt(vars[5])
                        mClouds = ToInt(vars[6])
                        mPOP = ToFloat(vars[7])
                        Description = vars[8]
                        mIconID = vars[10]
                        mUVI = ToFloat(vars[12])
                    } else if (IsCurrentWeather(key)) {
                        Temperature = ToIntPlus(vars[0])
                        Wind = ToFloat(vars[1])
                        WindDirection = degToCompass(ToInt(vars[2]))
                        mPressure = ToInt(vars[3])
                        Humidity = ToInt(vars[4])
                        ComfortTemperature = ToIntPlus(vars[5])
                        mClouds = ToInt(vars[6])
                        Description = vars[7]
                        mIconID = vars[9]
                        mUVI = ToFloat(vars[11])
                    }
                } catch (e: java.lang.Exception) {
                    // Set on any failure. HourWeatherEvent then shows this text instead of its
                    // caption.
                    ErrorText = e.toString() + " (" + key + "): " + value + "; " + e.message
                }
            }

            /**
             * Maps degrees to one of 16 sectors of 22.5° each, rounding to the nearest. 100° gives
             * floor(4.44+0.5)=4, the fifth label. 350° gives 16, which wraps to the first label.
             * It expects angles of 0 or more.
             */
            fun degToCompass(num: Int): String {
                val sector: Double
                val arr = listOf(
                    "C",
                    "ССВ",
                    "СВ",
                    "ВСВ",
                    "В",
                    "ВЮВ",
                    "ЮВ",
                    "ЮЮВ",
                    "Ю",
                    "ЮЮЗ",
                    "ЮЗ",
                    "ЗЮЗ",
                    "З",
                    "ЗСЗ",
                    "СЗ",
                    "ССЗ"
                )
                sector = Math.floor((num / 22.5) + 0.5)
                return arr[(sector % 16).toInt()]
            }

            /**
             * Accepts a leading "+" and the Unicode minus sign. The value is read as a float and
             * truncated toward zero, so "−3.7" becomes -3. Unparseable text gives 0.
             */
            fun ToIntPlus(text: String): Int {
                return try {
                    text.replace("+", "").replace("\u2212", "-").toFloat().toInt()
                } catch (e: java.lang.NumberFormatException) {
                    0
                }
            }

            /**
             * Reads through float so that "12.9" gives 12 instead of failing; bad text gives 0.
             */
            fun ToInt(text: String): Int {
                return try {
                    text.toFloat().toInt()
                } catch (e: java.lang.NumberFormatException) {
                    0
                }
            }

            fun ToFloat(text: String): Double {
                return try {
                    text.toDouble()
                } catch (e: java.lang.NumberFormatException) {
                    0.0
                }
            }

            /**
             * The date is the second "_"-separated piece of the key. A key without "_" throws, and
             * the constructor's catch records it.
             */
            fun GetDateTime(text: String): Long {
                val dateTime = TextUtils.split(text, "_")[1]
                return TimeUTC(dateTime)
            }

            /**
             * Converts Unix seconds to milliseconds before the DateTime conversion.
             */
            private fun TimeUTC(dateTime: String): Long {
                return DateTime.UTCToLong(dateTime.toLong() * 1000)
            }

            override fun GetDebug(): String {
                return super.GetDebug() +
                        String.format("WindDirection=%s \n", WindDirection) +
                        String.format("ComfortTemperature=%s \n", ComfortTemperature)
            }

            /**
             * Picks a variant by cloud cover: 25 gives the light one, 45 the middle one, and 60 or
             * more the heavy one.
             */
            fun getCloudDrawableID(miniCloudID: Int, cloudID: Int, maxCloudID: Int): Int {
                return if (mClouds < 30) miniCloudID else if (mClouds < 60) cloudID else maxCloudID
            }

            /**
             * Exact trimmed descriptions are checked first, in this order. Where rain and snow
             * also depend on cloud cover, getCloudDrawableID picks the variant.
             */
            public override fun GetDrawbleID(): Int {
                if (Description == " ")
                    return R.drawable.gismeteo_weather_none
                if (Description.trim { it <= ' ' } == "ливень")
                    return getCloudDrawableID(
                        R.drawable.gismeteo_weather_minicloud_maxrain,
                        R.drawable.gismeteo_weather_cloud_maxrain,
                        R.drawable.gismeteo_weather_dull_maxrain
                    )
                if (Description.trim { it <= ' ' } == "небольшая облачность")
                    return R.drawable.gismeteo_weather_minicloud
                if (Description.trim { it <= ' ' } == "пасмурно")
                    return R.drawable.gismeteo_weather_dull
                if (Description.trim { it <= ' ' } == "переменная облачность")
                    return R.drawable.gismeteo_weather_minicloud
                if (Description.trim { it <= ' ' } == "облачно с прояснениями")
                    return R.drawable.gismeteo_weather_cloud
                if (Description.trim { it <= ' ' } == "ясно")
                    return R.drawable.gismeteo_weather_clear
                if (Description.trim { it <= ' ' } == "дождь")
                    return getCloudDrawableID(
                        R.drawable.gismeteo_weather_minicloud_rain,
                        R.drawable.gismeteo_weather_cloud_rain,
                        R.drawable.gismeteo_weather_dull_rain
                    )
                if (Description.trim { it <= ' ' } == "сильный дождь")
                    return R.drawable.gismeteo_weather_dull_maxrain
                if (Description.trim { it <= ' ' } == "небольшой дождь")
                    return getCloudDrawableID(
                        R.drawable.gismeteo_weather_minicloud_minirain,
                        R.drawable.gismeteo_weather_cloud_minirain,
                        R.drawable.gismeteo_weather_dull_minirain
                    )
                if (Description.trim { it <= ' ' } == "небольшой снег")
                    return getCloudDrawableID(
                        R.drawable.gismeteo_weather_minicloud_minisnow,
                        R.drawable.gismeteo_weather_cloud_minisnow,
                        R.drawable.gismeteo_weather_dull_minisnow
                    )
                if (Description.trim { it <= ' ' } == "снег")
                    return getCloudDrawableID(
                        R.drawable.gismeteo_weather_minicloud_snow,
                        R.drawable.gismeteo_weather_cloud_snow,
                        R.drawable.gismeteo_weather_dull_snow
                    )

                // fall back to the icon code, day and night icons alike
                return when (mIconID.replace("n", "").replace("d", "")) {
                    "01" -> R.drawable.gismeteo_weather_clear
                    "02" -> R.drawable.gismeteo_weather_minicloud
                    "03" -> R.drawable.gismeteo_weather_cloud
                    "04" -> R.drawable.gismeteo_weather_dull
                    "09" -> R.drawable.gismeteo_weather_cloud_maxrain
                    "10" -> R.drawable.gismeteo_weather_cloud_minirain
                    "11" -> R.drawable.gismeteo_weather_cloud_rain_thunder
                    "13" -> R.drawable.gismeteo_weather_dull
                    else -> R.drawable.ic_weather_unknown
                }
            }

            /**
             * The context menu gets a full label; other views get a one-letter prefix.
             */
            fun GetSundownString(contextMenu: Boolean): String {
                val res = DateTime.TimeToStringMin(Sundown)
                return if (contextMenu) "Заход солнца: $res" else "З:$res"
            }

            fun GetSunrizeString(contextMenu: Boolean): String {
                val res = DateTime.TimeToStringMin(Sunrize)
                return if (contextMenu) "Восход солнца: $res" else "В:$res"
            }

            /**
             * The day length is formatted by DateTime's short interval caption in both forms; only
             * the label differs.
             */
            fun GetDayLenString(contextMenu: Boolean): String {
                return if (contextMenu) "Долгота: " + DateTime.IntervalToStringShortCaption(DayLen) else "Д:" + DateTime.IntervalToStringShortCaption(
                    DayLen
                )
            }

            /**
             * The moon phase is printed as the raw parsed number, with no rounding.
             */
            fun GetMoonPhazeString(contextMenu: Boolean): String {
                return if (contextMenu) "Фаза луны: $MoonPhaze" else "ФЛ:$MoonPhaze"
            }

            /**
             * Joins the available pieces with the separator. The update age is included only
             * outside the widget, and then only in the context menu or for today's items. UV
             * appears only in the context menu or above 4, and the precipitation chance only in
             * the context menu or above 50 %. With mPOP 0.3, a list row omits it.
             */
            public override fun GetCaption(
                widget: Boolean,
                contextMenu: Boolean
            ): String {
                var res = ""
                val Sep = GetSep(contextMenu)
                var texts: Array<String> = arrayOf()
                if (!widget && (contextMenu || DateTime.IsTodayDate(Begins)))
                    texts =
                        texts + DateTime.IntervalFromNowToString(City.account.UpdateOKTime, !contextMenu, false)
                texts = texts + GetPressureString(contextMenu)
                texts = texts + GetComfortString(contextMenu)
                texts = texts + GetWindString(contextMenu, false)
                texts = texts + GetHumidityString(contextMenu)
                if ( contextMenu || mUVI > 4 )
                   texts = texts + getUVIString(contextMenu)
                texts = texts + getCloudsString(contextMenu)
                texts = texts + Description
                if (contextMenu || mPOP * 100 > 50)
                    texts = texts + getPOPString(contextMenu)
                res += TextUtils.join(Sep, texts)
                // Empty pieces leave Sep+Sep after the join, and this collapses them.
                res = res.replace(Sep + Sep, Sep)
                return res
            }

            private fun getUVIString(contextMenu: Boolean): String {
                return (if (contextMenu) Global.String( R.string.WeatherUFI ) + ": " else "🌞:") + mUVI.toString()
            }

            /**
             * A probability of 0.456 prints as "45 %", truncated, not rounded.
             */
            fun getPOPString(contextMenu: Boolean): String {
                return (if (contextMenu) Global.String( R.string.WeatherPOP ) + ": " else "") +
                        (mPOP * 100).toInt() + " %"
            }
        }
    }

    companion object {
        /**
         * A null type is rejected; otherwise any type string containing the marker matches.
         */
        fun IsProviderType(providerType: String?): Boolean {
            return providerType != null &&
                    providerType.contains("openweatherapi")
        }

        /**
         * Matches anywhere in the key, while the other two tests need a prefix. ProcessBalance
         * tests current and daily first, so they take precedence.
         */
        private fun IsHourWeather(key: String): Boolean {
            return key.contains("hourly")
        }

        private fun IsDayWeather(key: String): Boolean {
            return key.startsWith("daily")
        }

        private fun IsCurrentWeather(key: String): Boolean {
            return key.startsWith("current")
        }
    }

}
