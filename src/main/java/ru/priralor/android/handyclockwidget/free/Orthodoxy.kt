/*
 * Builds the Orthodox church calendar as events in the shared event list and answers fast-day
 * queries. Update clears the object's maps and loads web-loaded records first, which also sets
 * mMaxWebloadDate and the caption maps. It then parses the bundled XML once for each year of
 * interest, with CurrentYear pointing at that year, adds computed services, and finally rebuilds
 * the fast and no-fast spans. Every new event passes through isToAdd, which rejects captions
 * already recorded for the same day, and then through addToMaps, so the order of the calls decides
 * which of two similar records wins. Movable days come from GetPaskha plus a day offset; fixed
 * days combine CurrentYear with a month and day.
 */
package ru.priralor.android.handyclockwidget.free

import android.graphics.Color
import android.graphics.Typeface
import android.os.AsyncTask
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import org.jsoup.nodes.Element
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList

private const val NOT_FOUND = -1

object Orthodoxy: Serializable {
    /**
     * Provider file name that marks a web-load account as this calendar's source; IsProviderType
     * matches it as a substring of the account's provider type, and checkWebloadAccountExists
     * writes it into a new account.
     */
    private const val PROVIDERTYPE_ORTHODOXY = "other_ru_azbyka.xml"
    /**
     * Declaration order matters: SongTypeComparator and the context menu sort by ordinal, so
     * TROPAR songs come first and UNKNOWN last.
     */
    enum class SongType {
        TROPAR,
        KONDAK,
        VELICHANIE,
        AKATHIST,
        KANON,
        ZADOISOINIK,
        MOLITVA,
        UNKNOWN
    }
    /**
     * One chant attached to an event. A mGlas below 1 means no glas, mCaption is shown only for
     * UNKNOWN songs, and mID carries the record number from web-load data (-1 or 0 elsewhere).
     */
    data class Song (val mType: SongType, var mText: String, var mTextTr: String, var mGlas: Int, val mCaption: String, val mID: Int) {
        init {

            // Text may end in an underscore and a number, e.g. "text_5" gives mText "text" and
            // mGlas 5. Only the second underscore-separated part is read, and a non-numeric suffix
            // throws NumberFormatException from the constructor. AKATHIST, KANON, MOLITVA and
            // UNKNOWN keep their text as is.
            val parts = mText.split("_")
            if (parts.size > 1 && (mType == SongType.TROPAR
                        || mType == SongType.KONDAK
                        || mType == SongType.VELICHANIE
                        || mType == SongType.ZADOISOINIK)) {
                mText = parts[0].trim()
                mGlas = parts[1].trim { it <= ' ' }.toInt()
            }

            mTextTr = mTextTr.trim()
        }

        /**
         * Maps the type to a localized caption; only UNKNOWN falls to R.string.emptyText, and
         * caption never asks for it.
         */
        private val captionId: Int
            get() = when (mType) {
                SongType.TROPAR -> R.string.tropar
                SongType.KONDAK -> R.string.kondak
                SongType.AKATHIST -> R.string.akathist
                SongType.KANON -> R.string.canon
                SongType.VELICHANIE -> R.string.velichanie
                SongType.MOLITVA -> R.string.molitva
                SongType.ZADOISOINIK -> R.string.zadostoinik
                else -> R.string.emptyText
            }

        /**
         * Type caption plus the glas, e.g. a KONDAK with mGlas 4 reads as the kondak string
         * followed by ", глас 4"; songs created with glas -1 or 0 get no suffix.
         */
        val caption: String
            get() {
                return (if (mType == SongType.UNKNOWN) mCaption else Global.Context.getString(captionId)) +
                        (if (mGlas > 0) ", глас %d".format(mGlas) else "")
            }

    }
    /**
     * Keeps songs in insertion order, and also the latest song of each main type in its own field,
     * so callers can test for a tropar or kondak without scanning. MOLITVA and UNKNOWN songs go
     * only into the list.
     */
    class SongList: ArrayList<Song>() {
        var mTropar: Song? = null
        var mKondak: Song? = null
        var mZadostoinik: Song? = null
        var mVelichanie: Song? = null
        var mAkathist: Song? = null
        var mKanon: Song? = null

        /**
         * Null is ignored, which lets callers pass an inherited song that may be absent. A second
         * song of the same type stays in the list but replaces the field.
         */
        fun addSong(song: Song?) {
            if (song == null) return
            add(song)
            when (song.mType) {
                SongType.TROPAR -> mTropar = song
                SongType.KONDAK -> mKondak = song
                SongType.ZADOISOINIK -> mZadostoinik = song
                SongType.VELICHANIE -> mVelichanie = song
                SongType.AKATHIST -> mAkathist = song
                SongType.KANON -> mKanon = song
                else -> {}
            }
        }

        /**
         * Merges another list, copying only songs whose type is not yet present, so a tropar from
         * a second source is not shown twice. It uses add, so the typed fields keep their previous
         * values.
         */
        internal fun addList(songList: SongList) {
            for (song in songList) {
                var findSong = false
                for (songExisting in this)
                    if (songExisting.mType == song.mType) {
                        findSong = true
                        break
                    }
                if (!findSong)
                    add(song.copy())
            }
        }

    }
    /**
     * Day span used for fast lookup. End is moved one day later, so Include tests Start <= date <
     * End + 1 day and the given end day belongs to the span; e.g. Period(Aug 14, Aug 27) includes
     * Aug 27 but not Aug 28.
     */
    class Period(start: Calendar, end: Calendar) {
        private val Start: Calendar = DateTime.GetDate(start)!!
        private val End: Calendar = DateTime.GetDate(end)!!
        fun Include(date: Calendar) = !date.before(Start) && date.before(End)
        /**
         * Runs after Start and End are set, since property initializers and init blocks execute in
         * declaration order.
         */
        init {
            End.add(Calendar.DATE, 1)
        }
        override fun toString(): String {
            return "%s---%s".format(DateTime.ToString(Start), DateTime.ToString(End))
        }
    }

    /**
     * value is an explicit number kept apart from the ordinal. toString gives the localized prefix
     * used in small captions, and is empty for None.
     */
    enum class When(val value: Int) {
        Morning(0),
        None(1),
        Day(2),
        Evening(3);

        override fun toString(): String = when (this) {
            Morning -> Global.String(R.string.morning)
            Evening -> Global.String(R.string.evening)
            Day -> Global.String(R.string.day)
            else -> ""
        }
    }

    /**
     * Year that AddFixed and AddTransient give to new events. It is set by AddFromWebload and
     * AddYearFromXML, so helpers called inside Update's year loop act on that loop's year.
     */
    private var CurrentYear = 0
    private const val ClassName = "OrthodoxyEvent"
    /**
     * Running event counter: each FeastEvent receives the current value as its base ID and then
     * increments it.
     */
    private var MaxID: Long = 0
    /**
     * Both span lists are filled by FillFastList and read by IsFast, always inside a synchronized
     * block on the list itself.
     */
    private val FastList = ArrayList<Period>()
    private val NoFastList = ArrayList<Period>()
    /**
     * Maps a date to the concatenated full captions of events already added that day; isToAdd
     * searches it to reject repeats.
     */
    private val mMapDayToCaption = HashMap<Long, String>()
    /**
     * Maps a full caption to the web-loaded events with that caption; XML records with a matching
     * title hand their songs to these events through addSongListToTitle.
     */
    private val mMapCaptionToEvent = HashMap<String, ArrayList<FeastEvent>>() // string - caption
    /**
     * Every FeastEvent adds itself here in its init block, and Update clears the list before
     * rebuilding, so it holds references to all events of the current build.
     */
    var mEventListPreventGarbage = ArrayList<FeastEvent>()

    /**
     * Reacts to finished web-load updates. At the first updated account with this provider type it
     * starts a background rebuild, unless the event list is already updating. It returns in either
     * case, so later accounts in the list are not examined.
     */
    @JvmStatic
    fun QuickUpdate(updatedAccounts: List<AbsBalanceList.BaseAccount>) {
        for (account in updatedAccounts)
            if ( IsProviderType( account.ProviderType ) ) {
                if ( !Global.EventList().IsUpdating )
                    object : AsyncTask<Boolean?, Void?, Boolean?>() {
                        override fun onPreExecute() {
                            Global.WSStatusMessage.Set(R.string.orthodoxyUpdating)
                        }
                        // Removes every FeastEvent before Update re-adds them, so events from the
                        // previous build do not stay beside the new ones.
                        override fun doInBackground(vararg updateAllAccounts: Boolean?): Boolean? {
                            val startTimeMSec = DateTime.NowLong()
                            DateTime.SaveNow()
                            Global.EventList().RemoveAllEventWithClass(FeastEvent::class.java)
                            Update()
                            EventLog.Write("Orthodoxy.QuickUpdate" + String.format(", elapsed %d ms, ", DateTime.NowLong() - startTimeMSec) + Global.EventList().GetInfo())
                            return null
                        }
                        // Runs on the UI thread after the rebuild. The filter is recreated first,
                        // so the adapter, list view, scrolling widget factory and redraw all work
                        // from the new events.
                        override fun onPostExecute(isNotify: Boolean?) {
                            Global.EventListFilter().Create()
                            Global.WSStatusMessage.Set("")
                            Global.EventList().AllEventListAdapterObj.Update()
                            Global.EventListView.SetNeedsUpdate()
                            Global.ScrollRemoteFactorySetNeedUpdate()
                            Global.EventList().NotifyToDraw("Orthodoxy.QuickUpdate.onPostExecute", false, false)
                        }
                    }.execute(false)
                return
            }
    }

    /**
     * Full rebuild; QuickUpdate calls it after removing the old FeastEvents. The year set holds
     * one to three distinct years, e.g. a period from December 2024 to February 2025 with today in
     * January 2025 gives {2024, 2025}.
     */
    @JvmStatic
    fun Update() {
        EventLog.StartTimer()
        DateTime.SaveNow()
        val colorService = GetServiceColor()
        val rodSubColor = GetColorRodSub()
        // Resets the ID counter and the lookup maps used for duplicate checks and song merging;
        // the web-load maps are reset inside AddFromWebload.
        fun clearAll() {
            MaxID = 0
            mMapDayToCaption.clear()
            mMapCaptionToEvent.clear()
            mEventListPreventGarbage.clear()
        }

        clearAll()
        val years = HashSet<Int>()
        years.add(EventGlobalPeriod.GetStart().get(Calendar.YEAR))
        years.add(DateTime.Today().get(Calendar.YEAR))
        years.add(EventGlobalPeriod.GetEnd().get(Calendar.YEAR))
        // Web-load data goes in first, so mMaxWebloadDate and the caption maps are ready when XML
        // records are checked by isToAdd and merged into web-loaded events.
        AddFromWebload()
        for (year in years) {
            // Sets CurrentYear to this year; the additions below depend on it.
            AddYearFromXML(year)
            // ОБЫЧНЫЕ
            //------------------------------------
            when (DateTime.GetCalendar( CurrentYear, Calendar.MARCH, 14)[Calendar.DAY_OF_WEEK]) {
                Calendar.WEDNESDAY -> AddFixedService(R.string.LiturgiaOtmena, colorService, Calendar.MARCH, 14, DateMode.Normal, When.Morning, 0, false)
                Calendar.FRIDAY -> AddFixedService(R.string.LiturgiaOtmena, colorService, Calendar.MARCH, 14, DateMode.Normal, When.Morning, 0, false)
                Calendar.TUESDAY, Calendar.SATURDAY -> { }// nop
            }
            // Димитриевская родительская суббота: суббота не позднее 7 ноября, парастас накануне вечером
            val dayDimitriy = DateTime.GetCalendar( year, Calendar.NOVEMBER + 1, 7)
            // GetCalendar gets a one-based month here (NOVEMBER + 1). The loop steps back from
            // November 7 to the nearest Saturday on or before it, e.g. a Tuesday November 7
            // becomes Saturday November 4, with the evening service on November 3.
            while (dayDimitriy[Calendar.DAY_OF_WEEK] != Calendar.SATURDAY)
                dayDimitriy.add(Calendar.DATE, -1)
            // Calendar.MONTH is zero-based, hence the + 1 when the month is passed on; the service
            // goes on the day before the Saturday.
            AddFixedService(R.string.Parastas, colorService, dayDimitriy[Calendar.MONTH] + 1, dayDimitriy[Calendar.DATE] - 1, DateMode.Normal, When.Evening, 0, false)

            AddFixed(R.string.DimitrievskayaRoditelskayaSubbota, rodSubColor,
                R.string.DimitrievskayaRoditelskayaSubbotaDescr,
                dayDimitriy[Calendar.MONTH] + 1, dayDimitriy[Calendar.DATE], DateMode.Normal, 0, true)

            // naveсherie
            //-------------------------------------------------------
            AddNavecherieLiturgiaVasiliaVelikogo(colorService, 1, 6)
            // Called for January 6 and January 18 of CurrentYear; the method places the services
            // according to the weekday.
            AddNavecherieLiturgiaVasiliaVelikogo(colorService, 1, 18)
        }
        // The fast spans are rebuilt after the year loop and depend only on the global period, not
        // on CurrentYear.
        FillFastList()
        EventLog.Finish("Orthodoxy.Update()")
    }

    /**
     * Creates this calendar's web-load account once. When the preference and permissions allow it
     * and no account with this provider type exists, it builds an account element with UpdateFreq
     * 24 and day_count 2, stores and saves it, and starts its first update through a service.
     */
    private fun checkWebloadAccountExists() {
        // Если нет вэбзагрузки создаем
        if (IsWebLoadFromAzbyka() && WebLoadAccountList.checkPermissions()) {
            val list = Global.GetWebLoadAccountList()
            synchronized(list) {
                for (account in list.AccountList.values)
                    if (IsProviderType(account.ProviderType))
                        return
            }
            val e = Element("account")
            e.attr("UpdateFreq", "24")
            e.attr("provider", PROVIDERTYPE_ORTHODOXY)
            e.attr("day_count", "2")
            e.attr("name", Global.String(R.string.orthodoxyCalendarWebLoadAccoutnName))
            val account = list.WebLoadAccount(e)
            list.AccountList[account.ID] = account
            list.saveXML()
            Global.Context.startService(list.GetUpdateStartAccountServiceIntent(account.ID))
        }

    }

    /**
     * Latest EventDate among web-loaded events. Zero means no web-load data, which turns off the
     * hideInWebLoad check in isToAdd.
     */
    private var mMaxWebloadDate = 0L
    /**
     * Maps a date to a group index to the event that collects the small entries of that group, so
     * later entries with the same index are appended to its caption instead of becoming new
     * events.
     */
    val mGroupDateIDToEvent = HashMap<Long, HashMap<Int, FeastEvent>>()
    /**
     * Maps a record ID to the events created from its name record; the later song records with the
     * same ID attach their songs to these events.
     */
    val mIDToEvent = HashMap<Long, ArrayList<FeastEvent>>()
    /**
     * Clears the web-load state, makes sure the account exists, then turns each hidden, non-empty
     * balance of the matching accounts into events or songs. CurrentYear is set to the real
     * current year, because AddFixed(balance) ignores the year part of web-load dates.
     */
    private fun AddFromWebload() {
        mMaxWebloadDate = 0L
        mGroupDateIDToEvent.clear()
        mIDToEvent.clear()
        checkWebloadAccountExists()
        if (IsWebLoadFromAzbyka()) {
            CurrentYear = Calendar.getInstance().get(Calendar.YEAR)
            for (account in Global.GetWebLoadAccountList().getListCopy().values)
                if (IsProviderType(account.ProviderType))
                    with(account as WebLoadAccountList.WebLoadAccount) {
                        // Сначала имена, потом остальные записи
                        for (balance in this)
                            // Name records come first: they create the events and fill mIDToEvent,
                            // which the song records of the second pass look up by ID.
                            if (balance.isHidden && balance.TextValue.isNotEmpty() && balance.Caption.startsWith("name"))
                                AddFixed(balance as WebLoadAccountList.Balance)
                        for (balance in this)
                            if (balance.isHidden && balance.TextValue.isNotEmpty() && !balance.Caption.startsWith("name"))
                                AddFixed(balance as WebLoadAccountList.Balance)
                        // Saves the visibility flags that AddFixed(balance) set for each new
                        // event.
                        Global.EventList().VisibilityArray.Save()
                    }
        }
    }

    private fun IsWebLoadFromAzbyka(): Boolean = Global.GetPref("showOrthodoxyFromAzbyka", false)

    /**
     * Field separator inside a web-load balance's TextValue.
     */
    private val SEP = "::::::"
    /**
     * Overload for computed movable days: the description text becomes the event's only song,
     * stored as a TROPAR, and the event is a large-text morning event.
     */
    private fun AddTransient(captionID: Int, color: ColorTB, descrID: Int, offsetInDays: Int, imageID: Int, hideInWebLoad: Boolean): FeastEvent? {
        val songList = SongList()
        songList.addSong(Song(SongType.TROPAR, Global.Context.getString(descrID), "", -1, "", -1))
        return AddTransient(Global.Context.getString(captionID), color, songList, offsetInDays, false, When.Morning, imageID, hideInWebLoad)
    }

    /**
     * Hands the songs to every web-loaded event whose full caption equals title. addList skips
     * types the event already has, so web-load songs keep precedence.
     */
    private fun addSongListToTitle(title: String, songList: SongList) {
        val eventList = mMapCaptionToEvent[title]
        if (eventList != null) {
            for (event in eventList) {
                event.mSongList.addList(songList)
            }
        }
    }

    /**
     * Parses the bundled R.xml.orthodoxy for one year. Each start tag except root is a record, and
     * its tag name picks the kind: FixedService and TransientService go through the service
     * preference, Fixed and Transient become curEvent, DayKondak goes on today or tomorrow, and
     * Before or After add days around curEvent. Month and day persist between records, so a record
     * without a two-part date reuses the previous one.
     */
    private fun AddYearFromXML(year: Int) {
        CurrentYear = year
        val colorOrthodoxy = ColorTB.CreateFromPref("orthodoxyColor", R.string.constDefaultOrthodoxyColor,
           R.string.constDefaultOrthodoxyColorBackground)
        val colorGreat = ColorTB.CreateFromPref("orthodoxyGreateColor", R.string.constDefaultOrthodoxyGreateColor,
            R.string.constDefaultOrthodoxyGreateColorBackground)
        val rodSubColor = GetColorRodSub()
        val fastColor = ColorTB.Create(Color.YELLOW, Color.BLACK)
        val serviceColor = GetServiceColor()
        val splSedmColor = ColorTB.Create(Color.YELLOW, Color.parseColor("#A00000"))
        // The current glas comes from today's date, not from year; DayKondak records for another
        // glas are skipped.
        val glas = GetCurrentGlas()
        val xml = Global.Context.resources.getXml(R.xml.orthodoxy)
        try {
            var curMonth = 0
            var curDay = 0
            var curEvent: FeastEvent? = null
            // Pull-parser loop: only START_TAG events are handled, and next() steps over end tags
            // and text.
            while (xml.eventType != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType == XmlPullParser.START_TAG) {
                    val cls = xml.name
                    // Before and After refer back to the last Fixed or Transient record, so only
                    // they keep curEvent and any other tag clears it. As a result, curEvent is
                    // non-null below only for Before and After.
                    if (cls != "Before" && cls != "After")
                        curEvent = null
                    if (cls == "root") {
                    } else {
                        val title0 = xml.ToString( "title")
                        val title2 = xml.ToString( "title2")
                        val title3 = xml.ToString( "titleLast")
                        // title2 replaces title only when web-load is on, so XML captions can
                        // match the wording of web-loaded events.
                        val useTitle2 = IsWebLoadFromAzbyka() && title2.isNotEmpty()
                        val title = if (useTitle2) title2 else title0
                        val subTitle = xml.ToString( "type")
                        // The date is "month.day" with a one-based month, e.g. "1.7";
                        // TextUtils.split takes a regex, hence the escaped dot.
                        val date = TextUtils.split(xml.ToString( "date"), "\\.")
                        val sign = xml.ToString( "sign")
                        val priority = xml.ToInt("priority")
                        val hideInWebload = xml.ToBool( "hideInWebLoad", false)
                        if (date.size == 2) {
                            curMonth = date[0].toInt()
                            curDay = date[1].toInt()
                        }
                        // The type attribute picks the color first. Otherwise tags ending in
                        // Service, and DayKondak, use the service color, and the rest use the
                        // general color.
                        val color = when (subTitle) {
                            "Fast" -> fastColor
                            "12" -> colorGreat
                            "great" -> colorOrthodoxy
                            "RodSub" -> rodSubColor
                            "SplSedm" -> splSedmColor
                            else -> if (cls.endsWith("Service")) serviceColor
                                    else if (cls == "DayKondak") serviceColor
                                    else colorOrthodoxy
                        }
                        var imageID = when (subTitle) {
                            "12" -> if (cls.contains("Service")) 0 else R.drawable.ic_ort_red_cross_full
                            "great" -> R.drawable.ic_ort_red_cross_full
                            else -> 0
                        }
                        // A sign attribute overrides the image chosen from the type; unknown or
                        // absent signs keep it.
                        imageID = when (sign) {
                            "red_cross_full" -> R.drawable.ic_ort_red_cross_full
                            "red_cross_half" -> R.drawable.ic_ort_red_cross_half
                            "red_cross" -> R.drawable.ic_ort_red_cross
                            "red_points" -> R.drawable.ic_ort_red_points
                            "black_points" -> R.drawable.ic_ort_points_black
                            else -> imageID
                        }
                        val whenStr = xml.ToString( "when")
                        val `when` = when (whenStr) {
                            "morning" -> When.Morning
                            "evening" -> When.Evening
                            "day" -> When.Day
                            else -> When.None
                        }
                        val offset = xml.ToInt("offset")
                        val days = xml.ToInt("days")
                        val weekDay = xml.ToInt("weekday")
                        val songGlas = xml.ToInt("glas")
                        // Songs come from fixed attribute names. The second tropar and kondak have
                        // no translation attribute, so ToString returns an empty string for them.
                        val songList = SongList()
                        val suffix = if (songGlas > 0) "_$songGlas" else ""
                        addSong(xml, "tropar", "troparTr", songList)
                        addSong(xml, "tropar2", "", songList)
                        addSong(xml, "kondak", "kondakTr", songList)
                        addSong(xml, "kondak2", "", songList)
                        addSong(xml, "velichanie", "", songList)
                        addSong(xml, "zadostoinik", "", songList)

                        // Inheritance from the parent feast: Before and After days get its tropar
                        // and kondak when they have none, and only After days get its zadostoinik.
                        if (curEvent != null) {
                            if (songList.mTropar == null)
                                songList.addSong(curEvent.mSongList.mTropar)
                            if (songList.mKondak == null)
                                songList.addSong(curEvent.mSongList.mKondak)
                            if (songList.mZadostoinik == null && cls != "Before")
                                songList.addSong(curEvent.mSongList.mZadostoinik)
                        }
                        var dateMode = when (xml.ToString( "date_mode")) {
                            "sat_before" -> DateMode.SATURDAY_BEFORE
                            "sun_before" -> DateMode.SUNDAY_BEFORE
                            "sun_after" -> DateMode.SUNDAY_AFTER
                            else -> DateMode.Normal
                        }
                        // Fixed and Transient results become curEvent for the following Before and
                        // After tags; services do not.
                        when (cls) {
                            "FixedService" -> { AddFixedService(title, color, songList, curMonth, curDay, dateMode, `when`, imageID, hideInWebload) }
                            "TransientService" -> AddTransientService(title, color, songList, offset, `when`, imageID, hideInWebload, priority)
                            "Fixed" -> curEvent = AddFixed(title, "", color, songList, curMonth, curDay, dateMode, false, `when`, imageID, hideInWebload)
                            "Transient" -> curEvent = AddTransient(title, color, songList, offset, false, `when`, imageID, hideInWebload)
                            else -> {
                                // The weekday kondak is added only for today or tomorrow, so a
                                // rebuild is needed for it to move. A songGlas of 0 means any
                                // glas.
                                if (cls == "DayKondak" && (songGlas == 0 || songGlas == glas) && Global.GetPref("showOrthodoxyTropar", true)) {
                                    // кондак дня недели добавляем на сегодня или на завтра
                                    val cal = DateTime.Today()
                                    val todayWeekDay = DateTime.GetWeekDay(cal)
                                    val calTomorrow = DateTime.Tomorrow()
                                    val tomoorowWeekDay = DateTime.GetWeekDay(calTomorrow)
                                    if ( todayWeekDay == weekDay)
                                        AddFixedService(title, color, songList, cal[Calendar.MONTH] + 1, cal[Calendar.DATE], dateMode, `when`, imageID, false)
                                    else if ( tomoorowWeekDay == weekDay)
                                        AddFixedService(title, color, songList, calTomorrow[Calendar.MONTH] + 1, calTomorrow[Calendar.DATE], dateMode, `when`, imageID, false)
                                } else if (cls == "Before") {
                                    if ( curEvent != null ) {
                                        val cal = DateTime.ToCalendar(curEvent.EventDate)
                                        // Walks back one day per step from the parent's date, e.g.
                                        // days 2 for a feast on January 7 adds small-text days on
                                        // January 6 and 5, all in the service color.
                                        for (i in 0 until days) {
                                            cal.add(Calendar.DATE, -1)
                                            AddFixed(title, "", serviceColor,
                                                songList, cal[Calendar.MONTH] + 1, cal[Calendar.DATE],
                                                DateMode.Normal, true, `when`, imageID, hideInWebload)
                                        }
                                    }
                                } else if (cls == "After") {
                                    if ( curEvent != null ) {
                                        val cal = DateTime.ToCalendar(curEvent.EventDate)
                                        // Walks forward one day per step. The last day uses
                                        // titleLast when it is set and is the only day with the
                                        // image, so no day has one when titleLast is empty; e.g.
                                        // days 3 gives two days titled title and a third titled
                                        // titleLast.
                                        for (i in 0 until days) {
                                            cal.add(Calendar.DATE, 1)
                                            val isLast = (i == days - 1) && !Global.IsEmpty(title3)
                                            AddFixed(if (isLast) title3 else title, "", serviceColor,
                                                songList, cal[Calendar.MONTH] + 1, cal[Calendar.DATE],
                                                DateMode.Normal, false, `when`, if (isLast) imageID else 0, hideInWebload)
                                        }
                                    }
                                }
                            }
                        }
                        // Whether the record was added or rejected, its songs go to web-loaded
                        // events with the same caption under either title.
                        if (title2.isNotEmpty())
                            addSongListToTitle(title2, songList)
                        addSongListToTitle(title, songList)
                    }
                }
                xml.next()
            }
        } catch (e: XmlPullParserException) { Global.ToastOnGUI(e.localizedMessage); DebugApp.AddErrorToLog(null,e) }
        catch (e: IOException) { Global.ToastOnGUI(e.localizedMessage); DebugApp.AddErrorToLog(null,e) }
        finally { xml.close() }
        // Adds the LiturgiaOtmena service when the day built by GetCalendar(CurrentYear,
        // Calendar.MARCH, 14) falls on a Wednesday or Friday.
        if (DateTime.GetCalendar( CurrentYear, Calendar.MARCH, 14)[Calendar.DAY_OF_WEEK] in listOf(Calendar.WEDNESDAY, Calendar.FRIDAY) )
            AddFixedService(R.string.LiturgiaOtmena, serviceColor, Calendar.MARCH, 14, DateMode.Normal, When.Morning, 0, false)
    }

    /**
     * Adds one song when the attribute has text. The type comes from the attribute name, and glas
     * starts at -1, so Song's init may take it from a "_N" suffix.
     */
    private fun addSong(parser: XmlPullParser, attrName: String, attrNameTr: String, songList: SongList) {
        val text = parser.ToString(attrName)
        val text_tr = parser.ToString(attrNameTr)
        if (text.isNotEmpty()) {
            songList.addSong(Song(
                fromAttrName(attrName),
                text, text_tr, -1, "", -1 ))
        }
    }
    /**
     * Counts week steps from calStart until it is no longer before calEnd, so a partial week
     * counts as a whole one: 8 days give 2, 7 days give 1, and an end not after the start gives 0.
     */
    private fun GetWeeksBetween(calStart: Calendar, calEnd: Calendar): Int {
        // copy the start date or the following code will step on the start date
        val start = calStart.clone() as Calendar
        var diffWeeks = 0
        while (start.before(calEnd)) {
            start.add(Calendar.WEEK_OF_YEAR, 1)
            diffWeeks++
        }
        return diffWeeks
    }
    /**
     * Glas in a cycle of eight, counted from seven days after the most recent Paskha on or before
     * today. Example: 10 days after that start, GetWeeksBetween returns 2, so the glas is 2 % 8 +
     * 1 = 3; on the start day itself and during the week before it, the glas is 1.
     */
    private fun GetCurrentGlas(): Int {
        val today = DateTime.Today()
        var pashka = GetPaskha(today)
        // Before this year's Paskha, the count starts from last year's, found by moving today back
        // one year.
        if (today.before(pashka)) {
            val paskhaLast = today.clone() as Calendar
            paskhaLast.add(Calendar.YEAR, -1)
            pashka = GetPaskha(paskhaLast)
        }
        pashka.add(Calendar.DAY_OF_YEAR, 7)
        val glas = GetWeeksBetween(pashka, today) % 8 + 1
        return if (glas == 0) 8 else glas
    }
    /**
     * A missing attribute or an empty name gives an empty string; every '#' is removed from the
     * value.
     */
    private fun XmlPullParser.ToString(attrName: String) = if (attrName.isEmpty()) "" else getAttributeValue(null, attrName).orEmpty().replace("#", "")
    /**
     * A missing attribute gives 0; an unparseable value is logged and also gives 0.
     */
    private fun XmlPullParser.ToInt(attrName: String) = getAttributeValue(null, attrName)?.let { try{ Integer.valueOf(it) } catch(e: Exception) { DebugApp.AddErrorToLog(null,e); 0 } } ?: 0
    /**
     * A missing attribute gives defaultValue; a present value is true only when it equals "true",
     * ignoring case.
     */
    private fun XmlPullParser.ToBool(attrName: String, defaultValue: Boolean) = getAttributeValue(null, attrName)?.let { try{ it.lowercase(Locale.getDefault()) == "true" } catch(e: Exception) { DebugApp.AddErrorToLog(null,e); defaultValue } } ?: defaultValue

    /**
     * Adds the Parastas on the evening before, then the Saturday itself with its description as a
     * song; dayFromPasha is an offset from Paskha.
     */
    private fun AddRoditelskayaSubbota(rodSubColor: ColorTB, dayFromPasha: Int, captionID: Int, descrID: Int) {
        AddTransientService(R.string.Parastas, rodSubColor, dayFromPasha - 1, When.Evening, 0, false)
        AddTransient(captionID, rodSubColor, descrID, dayFromPasha, 0, false)
    }

    /**
     * Places services around a January date according to its weekday. On a Saturday,
     * LiturgiaOtmena and TcarckieChasy move one day back to Friday; on a Sunday they move two days
     * back to Friday. On other days TcarckieChasy and LiturgiaVasiliaVelikogo stay on the date. In
     * the weekend cases, day 6 puts LiturgiaVasiliaVelikogo on the date in the evening, and other
     * days put it on the next morning.
     */
    private fun AddNavecherieLiturgiaVasiliaVelikogo(colorOne: ColorTB, month: Int, day: Int) {
        val cal = DateTime.GetCalendar( CurrentYear, month, day)
        if (cal[Calendar.DAY_OF_WEEK] == Calendar.SATURDAY) {
            AddFixedService(R.string.LiturgiaOtmena, colorOne, month, cal[Calendar.DATE] - 1, DateMode.Normal, When.Morning, 0, false)
            AddFixedService(R.string.TcarckieChasy, colorOne, month, cal[Calendar.DATE] - 1, DateMode.Normal, When.Morning, 0, false)
            if (day == 6)
                AddFixedService(R.string.LiturgiaVasiliaVelikogo, colorOne, month, cal[Calendar.DATE], DateMode.Normal, When.Evening, 0, false)
            else
                AddFixedService(R.string.LiturgiaVasiliaVelikogo, colorOne, month, cal[Calendar.DATE] + 1, DateMode.Normal, When.Morning, 0, false)
        }
        else if (cal[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) {
            AddFixedService(R.string.LiturgiaOtmena, colorOne, month, cal[Calendar.DATE] - 2, DateMode.Normal, When.Morning, 0, false)
            AddFixedService(R.string.TcarckieChasy, colorOne, month, cal[Calendar.DATE] - 2, DateMode.Normal, When.Morning, 0, false)
            if (day == 6)
                AddFixedService(R.string.LiturgiaVasiliaVelikogo, colorOne, month, cal[Calendar.DATE], DateMode.Normal, When.Evening, 0, false)
            else
                AddFixedService(R.string.LiturgiaVasiliaVelikogo, colorOne, month, cal[Calendar.DATE] + 1, DateMode.Normal, When.Morning, 0, false)
        }
        else {
            AddFixedService(R.string.TcarckieChasy, colorOne, month, cal[Calendar.DATE], DateMode.Normal, When.Morning, 0, false)
            AddFixedService(R.string.LiturgiaVasiliaVelikogo, colorOne, month, cal[Calendar.DATE], DateMode.Normal, When.Morning, 0, false)
        }
    }

    /**
     * How a fixed date is moved: Normal keeps it; the other modes step to the nearest Saturday or
     * Sunday on or before the month and day, or to the Sunday on or after it.
     */
    enum class DateMode {
        Normal,
        SATURDAY_BEFORE,
        SUNDAY_BEFORE,
        SUNDAY_AFTER
    }
    /**
     * Base of every calendar event built here. Event receives MaxID before the init block
     * increments it, so consecutive events get consecutive base IDs; AddFixed may replace the ID
     * later. mIsSmallText marks services and minor days, which use a smaller font, one day of
     * advance display and a When prefix.
     */
    abstract class FeastEvent(caption: String, descr: String, var mYear: Int, color: ColorTB?, songList: SongList, @JvmField val mIsSmallText: Boolean, @JvmField var mWhen: When, sortOrder: Int)
        : Event(null, Orthodoxy.ClassName, Orthodoxy.MaxID, true, "", Orthodoxy.GetColor(color), true, sortOrder.toLong(), Event.OrthodoxyFiterCode) {
        /**
         * Description appended to the ID caption, and shown without its parentheses as widget
         * info.
         */
        private val mDescr: String = descr.trim()
        internal var mSongList = songList
        init {
            Orthodoxy.MaxID += 1
        }
        @JvmField var mCaption = caption
        /**
         * Starts equal to the trimmed caption. Grouping in AddFixed(balance) appends further names
         * to it, and the context menu and the caption maps use it.
         */
        var mFullCaption = caption
        init {
            mCaption = mCaption.trim()
            mFullCaption = mCaption
            // Events captioned LiturgiaVasiliaVelikogo get a fixed zadostoinik text when their
            // songs lack one. mSongList is the SongList that was passed in, so the song is also
            // added to the caller's list.
            if ( mCaption == Global.String(R.string.LiturgiaVasiliaVelikogo) && mSongList.mZadostoinik == null)
                mSongList.addSong(Song(SongType.ZADOISOINIK,
                    "О Тебе\u0301 ра\u0301дуется, Благода\u0301тная, вся\u0301кая тварь, А\u0301нгельский собо\u0301р и челове\u0301ческий род, Освяще\u0301нный Хра\u0301ме и Раю\u0301 Слове\u0301сный, Де\u0301вственная похвало\u0301, из Нея\u0301же Бог воплоти\u0301ся и Младе\u0301нец бысть, пре\u0301жде век Сый Бог наш. Ложесна\u0301 бо Твоя\u0301 Престо\u0301л сотвори\u0301. И чре\u0301во Твое\u0301 простра\u0301ннее Небе\u0301с соде\u0301ла. О Тебе\u0301 ра\u0301дуется, Благода\u0301тная, вся\u0301кая тварь, сла\u0301ва Тебе\u0301.", "", -1, "", -1 ))
            mEventListPreventGarbage.add(this)
        }
        override fun GetCaptionForID(): String {
            return (mCaption + " " + mDescr).trim()
        }

        override fun GetIDForVisibility(): String {
            return mCaption.trim()
        }

        private fun GetFontSize(fontSize: Float): Float {
            return if (mIsSmallText)
                Global.GetSmallFontSize(null)
            else
                fontSize
        }

        /**
         * Small-text events are drawn at the global small font size instead of the requested one.
         */
        override fun SetRemoteViewText(text: String, views: RemoteViews, viewID: Int,  fontSize: Float, fillBackground: Boolean )
                = super.SetRemoteViewText(text, views, viewID, GetFontSize(fontSize), fillBackground )

        /**
         * Context menus show the full grouped caption. Small web-loaded events drop everything
         * from the first colon on, e.g. "Name: details" becomes "Name". Small events with a When
         * get its localized prefix, and in a widget's expanded hidden day the [А] and [К] marks
         * flag an akathist or a canon.
         */
        override fun GetEventCaptionVirtual(isWidget: Boolean, isContextMenu: Boolean, needTimeLeft: Boolean): String {
            val text =
                if ( isContextMenu )
                    mFullCaption
                else if (mIsSmallText && mIsFromWebLoad)
                    mCaption.replace("\\:.+".toRegex(), "")
                else
                    mCaption
            return (if (mIsSmallText && mWhen != When.None) "$mWhen: " else "") +
                    (if (isWidget && EventListView.IsHiddenExpanded(EventDate)) {
                        var songText = text
                        if (mSongList.mAkathist != null)
                            songText += " [А]"
                        if (mSongList.mKanon != null)
                            songText += " [К]"
                        songText
                    } else text)
        }

        override fun GetDebug(): String {
            val base = super.GetDebug()
            val s2 = String.format("GetDaysBefore()=%d \n", GetDaysBefore())
            val s3 = String.format("GetDaysAfter()=%d \n", Orthodoxy.GetDaysAfter())
            return """
                 $base$s2$s3
                 mFullCaption = $mFullCaption
                 $FullDBData
                 """.trimIndent()
        }
        override fun toString(): String = GetDebug()

        /**
         * Events with a full or half red cross show that image inside the hidden-day cell on
         * black, with a border in the event's background color.
         */
        override fun ApplyHiddenDayRemoteViews(views: RemoteViews) {
            super.ApplyHiddenDayRemoteViews(views)
            if (SmallImageID == R.drawable.ic_ort_red_cross_half || SmallImageID == R.drawable.ic_ort_red_cross_full) {
                views.setViewVisibility(R.id.innerImage, View.VISIBLE)
                views.setImageViewResource(R.id.innerImage, SmallImageID)
                Widget.SetBackGroundColor(views, R.id.innerText, Color.BLACK)
                SetupHiddenEventBorderColor(views, mColorTB.Background)
            }
        }

        /**
         * Visible until one day after the visible-start point: a non-evening event stays visible
         * until the same time of day on its own date, and an evening event until its date plus one
         * day.
         */
        override fun SetVisibleEndDate() {
            VisibleEndDate = Orthodoxy.GetEventVisibleStartDateDayBefore(this) + DateTime.MillsInDay
        }

        /**
         * Shows the event from the day before when it falls tomorrow and its normal visible start
         * is later than today.
         */
        override fun SetVisibleStartDate() {
            super.SetVisibleStartDate()
            if ( Orthodoxy.NeedSetVisibleStartDateDayBefore(this) )
                VisibleStartDate = Orthodoxy.GetEventVisibleStartDateDayBefore(this)
        }

        /**
         * Sorts the event's own song list in place by type order, then adds a view for each song
         * that has text. Nothing is shown when showOrthodoxyTropar is off.
         */
        override fun AddViewToContextMenu(vLayout: LinearLayout, contextMenuActivity: ContextMenu) {
            if (Global.GetPref("showOrthodoxyTropar", true)) {
                Collections.sort(mSongList) { song1, song2 -> song1.mType.compareTo(song2.mType) }
                for (song in mSongList)
                    addSong(vLayout, song)
            }
        }

        private fun addSong(vLayout: LinearLayout, song: Song) {
            fun isEmpty(text: String) = Global.IsEmpty( text )

            if (!isEmpty(song.mText))
                SongView(song, vLayout)
        }

        /**
         * Small events appear one day ahead; others use the days-before preference.
         */
        override fun GetDaysBefore(): Int = if (mIsSmallText) 1 else Orthodoxy.GetDaysBeforeStatic()

        override fun SetupTextView(textView: TextView) {
            super.SetupTextView(textView)
            if (mIsSmallText)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize())
        }
        /**
         * Large events always show their image; small ones show it only when it is a red cross
         * image.
         */
        fun isShowImageInEventList(): Boolean
        = !mIsSmallText || SmallImageID == R.drawable.ic_ort_red_cross
                || SmallImageID == R.drawable.ic_ort_red_cross_half
                || SmallImageID == R.drawable.ic_ort_red_cross_full
        /**
         * Set by AddFixed only when the event actually entered the event list.
         */
        var mIsAdded = false
        var mIsFromWebLoad = false
        /**
         * isToAdd drops non-web-load events flagged this way when their date falls within the
         * loaded web-load data.
         */
        var mHideInWebLoad = false
        /**
         * Set from the XML priority attribute, or from the balance's SortOrder for web-load
         * events.
         */
        @JvmField var mPriority = 0

        /**
         * Builds the view for one song inside a LinearLayout: an italic caption line, the text
         * label and, for long untranslated texts, a toggle button. The expansion and translation
         * states live only in this object.
         */
        class SongView(val mSong: Orthodoxy.Song, mLayout: LinearLayout) {
            private var mIsExpanded = false
            private var mIsTr = false
            /**
             * Only long texts without a translation collapse, e.g. 1200 characters with no
             * mTextTr; translated texts toggle to the translation instead.
             */
            private val isExpandable: Boolean
                get() = mSong.mTextTr.isEmpty() && mSong.mText.length > 1000

            private fun updateLabelExpand(label: TextView, btnExpanded: TextView) {
                // Collapsed shows 5 lines; expanded uses a limit high enough for any text.
                label.maxLines = if (mIsExpanded) 100000 else 5
                btnExpanded.text = if (mIsExpanded) "Свернуть..." else "Развернуть... "
            }

            private fun updateLabelTr(label: TextView) {
                label.setTextColor(if (mIsTr) Color.GRAY else Theme.GetMenuFontColor())
                // List tags are removed before Html.fromHtml, and a trailing <br> is added to
                // either text.
                val text = (if (mIsTr) "Перевод: " + mSong.mTextTr else mSong.mText)
                    .replace("<ul>","").replace("</ul>","").replace("<li>","").replace("</li>","") + "<br>"
                label.text = Html.fromHtml(text)
            }

            init {
                if (mSong.caption.isNotEmpty())
                    Event.AddSmallText(mLayout, null, Gravity.CENTER, null, mSong.caption).apply {
                        setTypeface(typeface, Typeface.ITALIC)
                        if (isExpandable)
                            setTextColor(Color.GRAY)
                    }
                val label = Event.AddSmallText(mLayout, null, Gravity.TOP or Gravity.CENTER_HORIZONTAL, null, "")
                label.apply {
                    setTextIsSelectable(false)
                    updateLabelTr(this)
                    // With a translation, tapping switches between text and translation, and no
                    // link handling is set. Without one, links are clickable and long text gets
                    // the expand button.
                    if (mSong.mTextTr.isNotEmpty()) {
                        setOnClickListener {
                            mIsTr = !mIsTr
                            updateLabelTr(label)
                        }
                    } else {
                        autoLinkMask = 0
                        movementMethod = LinkMovementMethod.getInstance()
                        if (isExpandable) {
                            ellipsize = TextUtils.TruncateAt.END
                            // The button is added right after the label, and updateLabelExpand is
                            // called once so the collapsed state applies from the start.
                            val btnExpand = Event.AddSmallText(mLayout, null, Gravity.CENTER, null, "Далее ...")
                            btnExpand.apply {
                                setTextIsSelectable(false)
                                setTextColor(Color.DKGRAY)
                                setPadding(0,0,0, MainActivity.DpToPx(10f))
                                setOnClickListener {
                                    mIsExpanded = !mIsExpanded
                                    updateLabelExpand(label, btnExpand)
                                }
                                updateLabelExpand(label, btnExpand)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Removes one leading '(' and one trailing ')', as left by the description regex in
         * AddFixed(balance).
         */
        override fun GetWidgetInfo(): String {
            return mDescr.removePrefix("(").removeSuffix(")")
        }
    }
    /**
     * Event on a month and day of mYear, with a one-based month, shifted according to DateMode.
     */
    class FixedOrthodoxyFeastEvent(caption: String, descr: String, color: ColorTB?, songList: SongList, var Month: Int,
                                   var Day: Int, year: Int, private var mDateTransientMode: DateMode, isSmallText: Boolean, whenValue: When)
        : FeastEvent(caption, descr, year, color, songList, isSmallText, whenValue, Event.FixedOrthodoxyFeastEventSortOrder ) {

        /**
         * Each mode walks one day at a time until the weekday matches, so a date already on that
         * weekday stays put; e.g. SUNDAY_BEFORE on a Wednesday goes back three days.
         */
        override fun SetEventDate() {
            EventDate = getFixedDate()
            if (mDateTransientMode == DateMode.SATURDAY_BEFORE) {
                val cal = DateTime.ToCalendar(EventDate)
                while (cal[Calendar.DAY_OF_WEEK] != Calendar.SATURDAY)
                    cal.add(Calendar.DATE, -1)
                EventDate = DateTime.ToLong(cal)
            } else if (mDateTransientMode == DateMode.SUNDAY_BEFORE) {
                val cal = DateTime.ToCalendar(EventDate)
                while (cal[Calendar.DAY_OF_WEEK] != Calendar.SUNDAY)
                    cal.add(Calendar.DATE, -1)
                EventDate = DateTime.ToLong(cal)
            } else if (mDateTransientMode == DateMode.SUNDAY_AFTER) {
                val cal = DateTime.ToCalendar(EventDate)
                while (cal[Calendar.DAY_OF_WEEK] != Calendar.SUNDAY)
                    cal.add(Calendar.DATE, 1)
                EventDate = DateTime.ToLong(cal)
            }
        }

        /**
         * In the current year, a date that saved today has passed by more than 10 is taken in the
         * next year instead, so passed fixed feasts show their next occurrence.
         */
        private fun getFixedDate(): Long {
            val date = DateTime.ToLong(DateTime.GetCalendar( mYear, Month, Day))
            return if (mYear == DateTime.CurrentYear && DateTime.SavedTodayLong - date > 10)
                DateTime.ToLong(DateTime.GetCalendar( mYear + 1, Month, Day))
            else
                date
        }
    }

    /**
     * Event at an offset in days from Paskha of mYear; isService is passed on as the small-text
     * flag.
     */
    class TransientOrthodoxyFeastEvent(caption: String, descr: String, color: ColorTB?, songList: SongList, var OffsetInDays: Int,
                                       year: Int, isService: Boolean, whenValue: When)
        : FeastEvent(caption, descr, year, color, songList, isService, whenValue, Event.TransientOrthodoxyFeastEventSortOrder ) {
        override fun SetEventDate() {
            EventDate = GetTransientDate(mYear, OffsetInDays)
        }
    }

    /**
     * Rebuilds the fast and no-fast spans for each year from one year before the global period's
     * start through its end; AddFast and AddNoFast drop spans outside the period. After the first
     * pass, the date moves to January 1 of the next year, so each year in range is visited once.
     */
    private fun FillFastList() {
        synchronized(FastList) { FastList.clear() }
        synchronized(NoFastList) { NoFastList.clear() }
        val date = EventGlobalPeriod.GetStart()
        date.add(Calendar.YEAR, -1)
        // посты и сплошные седмицы на каждый год периода
        while (!date.after(EventGlobalPeriod.GetEnd())) {
            // Single fast days. GetCalendar gets a one-based month here, as in the other calls of
            // this loop.
            DateTime.GetCalendar(date[Calendar.YEAR], Calendar.JANUARY + 1, 18).let { AddFast(it, it) }
            DateTime.GetCalendar(date[Calendar.YEAR], Calendar.SEPTEMBER + 1, 11).let { AddFast(it, it) }
            DateTime.GetCalendar(date[Calendar.YEAR], Calendar.SEPTEMBER + 1, 27).let { AddFast(it, it) }
            val calPaskha = GetPaskha(date)
            fun fromPaskha(days: Int): Calendar = DateTime.GetDate(calPaskha).apply { add(Calendar.DATE, days) }
            // Runs from 48 days to 1 day before Paskha, e.g. Paskha on May 5 gives March 18 to May
            // 4.
            AddFast(fromPaskha(-48), fromPaskha(-1))
            // From 57 days after Paskha to July 11 of the same year.
            AddFast(fromPaskha(57), DateTime.GetCalendar(date[Calendar.YEAR], Calendar.JULY + 1, 11))
            // No-fast spans, in which Wednesday and Friday lose their fast, e.g. days 1 to 7 after
            // Paskha.
            AddNoFast(fromPaskha(-69), fromPaskha(-63))
            AddNoFast(fromPaskha(-55), fromPaskha(-49))
            AddNoFast(fromPaskha(1), fromPaskha(7))
            AddNoFast(fromPaskha(50), fromPaskha(56))
            AddFast(DateTime.GetCalendar(date[Calendar.YEAR], Calendar.AUGUST + 1, 14),
                DateTime.GetCalendar(date[Calendar.YEAR], Calendar.AUGUST + 1, 27))
            // This span crosses into the next year and ends on January 6.
            AddFast(DateTime.GetCalendar(date[Calendar.YEAR], Calendar.NOVEMBER + 1, 28),
                DateTime.GetCalendar(date[Calendar.YEAR] + 1, Calendar.JANUARY + 1, 6))
            AddNoFast(DateTime.GetCalendar(date[Calendar.YEAR], Calendar.JANUARY + 1, 7),
                DateTime.GetCalendar(date[Calendar.YEAR], Calendar.JANUARY + 1, 17))
            date.add(Calendar.YEAR, 1)
            date.set(Calendar.MONTH, 0)
            date.set(Calendar.DATE, 1)
        }
    }

    private fun AddFast(start: Calendar, end: Calendar) {
        // Only spans that reach into the event period are kept.
        if (end.before(EventGlobalPeriod.GetStart()) || start.after(EventGlobalPeriod.GetEnd()))
            return
        synchronized(FastList) { FastList.add(Period(start, end)) }
    }

    private fun AddNoFast(start: Calendar, end: Calendar) {
        // Only spans that reach into the event period are kept.
        if (end.before(EventGlobalPeriod.GetStart()) || start.after(EventGlobalPeriod.GetEnd()))
            return
        synchronized(NoFastList) { NoFastList.add(Period(start, end)) }
    }

    /**
     * Maps XML attribute names to song types; numbered variants share the type of their base name.
     */
    fun fromAttrName(attrName: String) = when (attrName) {
            "tropar" -> SongType.TROPAR
            "tropar2" -> SongType.TROPAR
            "tropar3" -> SongType.TROPAR
            "kondak" -> SongType.KONDAK
            "kondak2" -> SongType.KONDAK
            "kondak3" -> SongType.KONDAK
            "velichanie" -> SongType.VELICHANIE
            "zadostoinik" -> SongType.ZADOISOINIK
            else -> SongType.UNKNOWN
        }

    /**
     * Maps web-load song captions, in Russian or English, to types. Any other caption gives
     * UNKNOWN, and the record's own caption text is then shown.
     */
    fun GetSongTypeByCaption(text: String) : SongType {
        return when ( text ) {
            "Тропарь" -> SongType.TROPAR
            "Ин тропарь" -> SongType.TROPAR
            "Кондак" -> SongType.KONDAK
            "Ин кондак" -> SongType.KONDAK
            "Величание" -> SongType.VELICHANIE
            "Акафист" -> SongType.AKATHIST
            "akathist" -> SongType.AKATHIST
            "Канон" -> SongType.KANON
            "canon" -> SongType.KANON
            else -> SongType.UNKNOWN
        }
    }

    /**
     * GetPaskha reads only the year of the built date; the offset may be negative.
     */
    private fun GetTransientDate(year: Int, offsetInDays: Int): Long {
        val cal = DateTime.GetCalendar( year, 2, 1 )
        val paskhaThis = GetPaskha(cal)
        paskhaThis.add(Calendar.DATE, offsetInDays)
        return DateTime.ToLong(paskhaThis)
    }

    @JvmStatic
    fun ShowEventType(): Boolean = Global.GetPref("eventListWidgetShowOrthodoxyEvents", false)

    /**
     * Also true for a CalendarEvent.GoogleCalendarEvent whose CalendarID equals the
     * orthodoxyCalendar preference.
     */
    @JvmStatic
    fun IsOrthodoxy(event: Event): Boolean {
        val res = event.ClassName == ClassName
        return if (res || event !is CalendarEvent.GoogleCalendarEvent) res else (event.CalendarID == Global.GetPrefStringAsInt("orthodoxyCalendar", -1).toLong())
    }

    /**
     * Non-evening feast events start on the previous day at the orthodoxyDayStartTime preference,
     * with 16 as the default argument; evening events and all other events start on their own
     * date.
     */
    @JvmStatic
    fun GetEventVisibleStartDateDayBefore(event: Event): Long {
        val date = DateTime.GetDate(event.EventDate)
        return if (event is FeastEvent && event.mWhen != When.Evening)
            DateTime.ToLong(TimePreference.Get("orthodoxyDayStartTime", DateTime.ToCalendar(DateTime.PreviousDay(date)), 16))
        else
            date
    }

    /**
     * True only when the event falls tomorrow and its normal visible start is still in the future.
     */
    @JvmStatic
    fun NeedSetVisibleStartDateDayBefore(event: Event): Boolean =
        event.VisibleStartDate > DateTime.SavedTodayLong && DateTime.PreviousDay(DateTime.GetDate(event.EventDate)) == DateTime.SavedTodayLong

    @JvmStatic
    fun GetDaysAfter(): Int = Global.GetPrefStringAsInt("eventListWidgetOrthodoxyDaysAfter", 0)

    /**
     * Substring test, so any provider type that contains the file name matches.
     */
    fun IsProviderType(providerType: String) = providerType.contains(PROVIDERTYPE_ORTHODOXY)

    private fun AddTransientService(captionID: Int, colorOne: ColorTB, offsetInDays: Int, whenValue: When, imageID: Int, hideInWebLoad: Boolean) =
        AddTransientService(Global.Context.getString(captionID), colorOne, SongList(), offsetInDays, whenValue, imageID, hideInWebLoad, 0)
    /**
     * Adds nothing unless showOrthodoxyService is on. The priority is set on the returned event
     * even when isToAdd rejected it.
     */
    private fun AddTransientService(caption: String, color: ColorTB, songList: SongList, offsetInDays: Int,
                                    whenValue: When, imageID: Int, hideInWebLoad: Boolean, priority: Int) {
        if (Global.GetPref("showOrthodoxyService", false)) {
            val event = AddTransient(caption, color, songList, offsetInDays, true, whenValue, imageID, hideInWebLoad)
            if (event != null)
                event.mPriority = priority
        }
    }
    private fun GetColorRodSub(): ColorTB = ColorTB.Create(Color.RED, Color.BLACK)
    private fun GetServiceColor(): ColorTB = ColorTB.CreateFromPref("orthodoxyServiceColor", R.string.constDefaultOrthodoxyColor, R.string.constDefaultBackGroundColor)
    private fun GetSmallColor(): ColorTB = ColorTB.CreateFromPref("orthodoxySmallColor", R.string.constDefaultOrthodoxySmallColor, R.string.constDefaultBackGroundColor)
    /**
     * Wednesdays and Fridays are fasts unless they fall inside a no-fast span; other days are
     * fasts only inside a fast span. Example: a Wednesday within days 1 to 7 after Paskha is not a
     * fast, while a Monday 10 days before Paskha is. A null date or disabled preferences give
     * false.
     */
    private fun IsFast(date: Calendar?) = IsOrthodoxyFast() && date != null &&
        when (date[Calendar.DAY_OF_WEEK]) {
            Calendar.WEDNESDAY, Calendar.FRIDAY -> !IsNoFast(date)
            else                                -> synchronized(FastList) { FastList.any { it.Include(date) } }
        }
    @JvmStatic
    fun IsFast(date: Long) = IsFast(DateTime.ToCalendar(date))
    private fun IsNoFast(date: Calendar) = IsOrthodoxyFast() && synchronized(NoFastList) { NoFastList.any { it.Include(date) } }
    private fun IsOrthodoxyFast(): Boolean =
        Global.GetPref("showOrthodoxyFasts", true) && Global.GetPref("eventListWidgetShowOrthodoxyEvents", false)

    @JvmStatic
    fun GetOrthodoxyFastColor(): Int = Global.GetPrefColorDefID("orthodoxyFastColor", R.string.constDefaultOrthodoxyFastColor)

    @JvmStatic
    fun GetFixedCustomFileName(): String = Global.DirName + "orthodoxy.xml"

    /**
     * A null color falls back to the orthodoxyColor preference.
     */
    @JvmStatic
    fun GetColor(color: ColorTB?): ColorTB {
        val colorFromPref = ColorTB.CreateFromPref("orthodoxyColor", R.string.constDefaultOrthodoxyColor, R.string.constDefaultOrthodoxyColorBackground)
        return (color?.clone() ?: colorFromPref)
    }

    @JvmStatic
    fun GetDaysBeforeStatic() = Global.GetPrefIntDefID("eventListWidgetOrthodoxyDaysBefore", R.string.constDefaultDaysInAdvance)

    /**
     * Computes the old-style date, then shifts it by 13 days (day - 1, then +14). Example for
     * 2024: a = 10, b = 0, c = 1, k = 25, d = 6; k + d = 31 > 9, so April 22, which the shift
     * turns into May 5. The month is one-based, as GetCalendar expects here.
     */
    private fun GetPaskha(date: Calendar): Calendar {
        // дата Пасхи по старому стилю, затем перевод на новый стиль
        val year = date[Calendar.YEAR]
        val a = year % 19
        val b = year % 4
        val c = year % 7
        val k = (a * 19 + 15) % 30
        val d = (b * 2 + c * 4 + k * 6 + 6) % 7
        val month: Int
        var day: Int
        if (k + d <= 9) {
            month = 3
            day = k + 22 + d
        } else {
            month = 4
            day = k + d - 9
        }
        if ( month == 4 && day == 26) day = 19
        if (month == 4 && d == 6 && day == 28) day = 18
        return DateTime.GetCalendar( year, month, day - 1).apply {
            add(Calendar.DATE, 14)
        }
    }

    /**
     * Services are added only when the showOrthodoxyService preference is on, and always as
     * small-text fixed events.
     */
    private fun AddFixedService(caption: String, color: ColorTB, songList: SongList,
        month: Int, day: Int, mode: DateMode, whenValue: When, imageID: Int, hideInWebLoad: Boolean) {
        if ( Global.GetPref("showOrthodoxyService", false))
            AddFixed(caption, "", color, songList, month, day, mode, true, whenValue, imageID, hideInWebLoad)
    }
    private fun AddFixedService(captionID: Int, color: ColorTB, month: Int, day: Int, mode: DateMode,
                                whenValue: When, imageID: Int, hideInWebLoad: Boolean) =
        AddFixedService(Global.Context.getString(captionID), color, SongList(), month, day, mode, whenValue, imageID, hideInWebLoad)
    /**
     * Turns one web-load balance into an event or into songs. The ID, without "h__", is split on
     * '_' into the record type, a numeric record ID and a "year-month-day" date whose year is
     * replaced by CurrentYear. For name records, TextValue holds SEP-separated caption, rating,
     * group index, category, ignore flag and priority. For song records it holds caption, text,
     * translation, a glas field and, at index 5, the song ID.
     */
    private fun AddFixed(balance: WebLoadAccountList.Balance) {
        // A missing or non-numeric field gives -1.
        fun getInt(ar: List<String>, index: Int) = try { if (ar.size > index) ar[index].toInt() else -1 } catch (e: NumberFormatException) { -1 }
        fun isBefore(name: String) = name.startsWith("Предпразднство")
        try {
            val args = balance.ID.replace("h__", "").split("_")
            if (args.size < 3) return
            val recordType = args[0]
            val parseId = args[1].toLong()
            val captionReplasementList = balance.TextValue.split(SEP)
            when (recordType) {
                "name" -> {
                    val date = args[2].split('-')
                    val webloadRatingType = getInt( captionReplasementList, 1)
                    val imageID: Int = when (webloadRatingType) {
                        1 -> R.drawable.ic_ort_red_cross_full
                        2 -> R.drawable.ic_ort_red_cross_half
                        3 -> R.drawable.ic_ort_red_cross
                        4 -> R.drawable.ic_ort_red_points
                        5 -> R.drawable.ic_ort_points_black
                        else -> -1
                    }
                    var descr = ""
                    val category = if (captionReplasementList.size > 3) captionReplasementList[3] else ""
                    val index = getInt(captionReplasementList, 2)
                    // Holiday names are large text unless they start with "Предпразднство"; every
                    // other category is small.
                    var isSmallText = if (category == "holidays") isBefore(captionReplasementList[0]) else true
                    val ignoreWebload = if (captionReplasementList.size > 4) captionReplasementList[4] else ""
                    // A missing priority gives 1; a non-numeric one throws and ends up in the
                    // diagnostic event of the outer catch.
                    val priority = if (captionReplasementList.size > 5) captionReplasementList[5].toInt() else 1
                    // A large entry whose ignore field is "0" is shown as small text instead.
                    if (!isSmallText && ignoreWebload == "0")
                        isSmallText = true
                    val dateLong = DateTime.GetCalendarLong(CurrentYear.toString(), date[1], date[2])

                    // Folds a grouped small entry into the event already holding that date and
                    // group index. Its name is appended to the full caption and the image
                    // registration is redone, e.g. names A and B with index 2 on one date give one
                    // event reading "A, B" in the context menu.
                    fun addToExisting(): Boolean {
                        if (index != 0 && isSmallText) {
                            val eventListGroup = mGroupDateIDToEvent[dateLong]
                            if (eventListGroup != null) {
                                val eventListGroupVal = eventListGroup[index]
                                if (eventListGroupVal != null) {
                                    eventListGroupVal.mFullCaption += ", " + captionReplasementList[0]
                                    EventImage.Remove(eventListGroupVal)
                                    EventImage.Add(eventListGroupVal)
                                    return true
                                }
                            }
                        }
                        return false
                    }

                    if (!addToExisting()) {
                        // Small color by default; ratings 1 to 3 and the holidays and fasting
                        // categories use the service color.
                        var colorEvent = GetSmallColor()
                        if (webloadRatingType in 1..3) colorEvent = GetServiceColor()
                        if (category == "holidays" || category == "fasting")
                            colorEvent = GetServiceColor()
                        var caption = captionReplasementList[0].replace("null ", "")
                        if (!isSmallText) {
                            // пояснение в скобках переносим в описание
                            val match = Regex("\\(.+?(.\\s)+?\\d\\d+(.|\\s)+?\\)").find(caption)
                            if (match != null) {
                                descr = match.value
                                caption = caption.removeRange(match.range)
                            }
                        }
                        // The record ID makes the event ID EventDate plus that ID. A rejected
                        // event ends the handling here.
                        val event = AddFixed(caption, descr, colorEvent, SongList(),
                            date[1].toInt(), date[2].toInt(), DateMode.Normal, isSmallText, When.None, imageID, false,
                            true, parseId, balance.SortOrder)
                        if (!event.mIsAdded)
                            return
                        // Hidden only when the event is small text, uses the small color and has a
                        // priority above 1.
                        val isShow = (colorEvent != GetSmallColor() || priority <= 1 || !isSmallText)
                        Global.EventList().VisibilityArray.SetEventVisibility( event, EventVisibility.BooleanToVisibility(isShow), false )
                        event.mIsFromWebLoad = true
                        if ( event.EventDate > mMaxWebloadDate)
                            mMaxWebloadDate = event.EventDate
                        if ( !mIDToEvent.containsKey( parseId ) )
                            mIDToEvent[ parseId ] = ArrayList()
                        mIDToEvent[parseId]!!.add(event)
                        // Добавляем в сгруппированное событие
                        if (isSmallText && index > 0) {
                            if (!mGroupDateIDToEvent.containsKey(dateLong))
                                 mGroupDateIDToEvent[dateLong] = HashMap()
                            mGroupDateIDToEvent[dateLong]!!.put(index, event)
                        }
                        // Events without an interval setting get 0.
                        if (Global.EventList().IntervalArray.GetEventInterval(event) == -1f)
                            Global.EventList().IntervalArray.SetEventInterval(event, 0f )
                    }
                }
                "sv", "caa", "tak" -> if ( captionReplasementList.size >= 4)
                    // Each song record is added to every event created from the name record with
                    // the same ID. The glas is the first digit in field 3, or 0. A record with
                    // fewer than six fields throws at field 5 and is caught below, which adds an
                    // UNKNOWN song carrying the error message instead.
                    mIDToEvent[ parseId ]?.forEach {
                        try {
                            val song = Song(GetSongTypeByCaption(captionReplasementList[0]),
                            captionReplasementList[1], captionReplasementList[2],
                            (Regex("\\d").find(captionReplasementList[3], 0)?.value)?.toIntOrNull() ?: 0,
                            captionReplasementList[0], captionReplasementList[5].toInt() )
                            it.mSongList.addSong( song )
                        } catch ( e:Exception ) {
                            DebugApp.AddErrorToLog(null, e)
                            it.mSongList.addSong( Song(SongType.UNKNOWN, e.localizedMessage!!, "", 0, e.message!!, 0 ))
                        }
                    }
            }
        } catch (e: Exception) {
            // Any other failure becomes a small event for today: its caption holds the balance's
            // ID, caption, text and error, and its only song is the stack trace. MaxID++ passes
            // the value from before the increment as its ID.
            DebugApp.AddErrorToLog("Orth.AddFixed( WebLoadBalance )",e)
            val songList = SongList()
            songList.add( Song( SongType.UNKNOWN, DebugApp.GetStackTrace( e ), "", 0, "", 0 ))
            AddFixed("${balance.ID}|${balance.Caption}|${balance.TextValue} ${e.message}", "", GetSmallColor(),
                songList,
                DateTime.Today()[Calendar.MONTH]+1, DateTime.Today()[Calendar.DATE], DateMode.Normal, true, When.None, -1, false,
                false, MaxID++, balance.SortOrder)
        }
    }
    /**
     * Adds a Paskha-relative event for CurrentYear when isToAdd allows it, except one captioned
     * LiturgiaPrDarov on the date built by GetCalendar(CurrentYear, Calendar.MAY, 7). The event is
     * returned even when it was not added; null comes back only when construction or adding
     * throws.
     */
    private fun AddTransient(caption: String, color: ColorTB, songList: SongList, offsetInDays: Int, isService: Boolean, whenValue: When, imageID: Int, hideInWebLoad: Boolean): FeastEvent? {
        try {
            val event = TransientOrthodoxyFeastEvent(caption, "", color, songList, offsetInDays, CurrentYear, isService, whenValue)
            event.SetEventDate()
            event.mHideInWebLoad = hideInWebLoad
            if (isToAdd( event, caption)) {
                if ( DateTime.GetDate(event.EventDate) != DateTime.ToLong(DateTime.GetCalendar(CurrentYear, Calendar.MAY, 7)) || caption != Global.String( R.string.LiturgiaPrDarov)) {
                    Global.EventList().AddEvent(event)
                    addToMaps(event)
                    event.SmallImageID = imageID
                }
            }
            return event
        } catch(e: Exception) { DebugApp.AddErrorToLog(null,e) }

        return null
    }
    /**
     * Captions for a date are joined without a separator, and isToAdd searches the joined text by
     * substring. Only web-loaded events are indexed by caption.
     */
    private fun addToMaps(event: FeastEvent) {
        val date = event.EventDate
        val calElement = mMapDayToCaption[date]
        if (calElement != null)
            mMapDayToCaption[date] = calElement + event.mFullCaption
        else
            mMapDayToCaption[date] = event.mFullCaption
        if (event.mIsFromWebLoad) {
            if ( ! mMapCaptionToEvent.containsKey(event.mFullCaption) )
                mMapCaptionToEvent[event.mFullCaption] = ArrayList()
            mMapCaptionToEvent[event.mFullCaption]!!.add(event)
        }
    }

    /**
     * Rejects, in order: web-loaded captions starting with "Неделя"; non-web-load events flagged
     * hideInWebLoad whose date lies between saved today and the last web-load date; and any
     * caption found, ignoring case, among the captions already added that day. The search is by
     * substring, so "Литургия" is rejected once a longer caption containing it has been added.
     */
    private fun isToAdd(event: FeastEvent, caption: String): Boolean {
        // убираем недели из вэбзагрузки
        if (event.mIsFromWebLoad && event.mCaption.startsWith("Неделя"))
            return false
        else {
            val date = event.EventDate
            if (mMaxWebloadDate != 0L  // есть данные вебзагрузки,
                && !event.mIsFromWebLoad // событие не из вебзагрузки,
                && event.mHideInWebLoad //  скрывается при вебзагрузке и попадает в диапазон вебзагрузки
                && DateTime.Between(DateTime.SavedTodayLong, date, mMaxWebloadDate))
                return false

            val calElement = mMapDayToCaption[date]
            // Если есть такая строка в event то не добавляем
            if (calElement != null && calElement.contains(caption, true))
                return false
            return true
        }
    }
    /**
     * Central fixed-date add. A nonzero ID makes the event ID EventDate plus ID. A rejected event
     * is not added, but its songs are merged into web-loaded events with the same caption. The
     * event is returned in both cases, and mIsAdded tells them apart.
     */
    private fun AddFixed(caption: String, descr: String, color: ColorTB, songList: SongList,
                         month: Int, day: Int, mode: DateMode, isSmallText: Boolean,
                         whenValue: When, imageID: Int, hideInWebLoad: Boolean,
                         isFromWebLoad: Boolean = false, ID: Long = 0, priority: Int = 0): FeastEvent {
        val event = FixedOrthodoxyFeastEvent(caption, descr, color, songList,
                month, day, CurrentYear, mode, isSmallText, whenValue).also {
            it.mHideInWebLoad = hideInWebLoad
            it.mIsFromWebLoad = isFromWebLoad
            it.SetEventDate()
        }
        
        if ( isToAdd( event, caption ) ) {
            if (ID != 0L) event.ID = event.EventDate + ID
            event.mPriority = priority
            Global.EventList().AddEvent(event)
            addToMaps(event)
            event.SmallImageID = imageID
            event.mIsAdded = true
        }
        else
            addSongListToTitle( caption, songList )
        return event
    }
    /**
     * Overload for computed fixed days: the description becomes a TROPAR song, and the event is a
     * large-text morning event.
     */
    private fun AddFixed(captionID: Int, color: ColorTB, descrID: Int,
                         month: Int, day: Int, mode: DateMode, imageID: Int, hideInWebLoad: Boolean): FeastEvent =
       SongList().apply { addSong( Song(SongType.TROPAR, Global.Context.getString(descrID), "", -1, "", -1)) }
           .let { AddFixed(Global.Context.getString(captionID), "", color, it, month, day, mode, false, When.Morning, imageID, hideInWebLoad) }

}
