/*
 * Builds an Orthodox church calendar into the app's global event list and keeps the fast and
 * non-fast periods that IsFast consults. Update walks the years of EventGlobalPeriod and calls
 * AddYear for each. AddYear sets CurrentYear, adds fixed-date feasts and Easter-relative feasts as
 * FeastEvent subclasses, adds service entries when the user allows them, and then rebuilds the
 * static fast lists through FillFastList. Easter comes from GetPaskha, and every transient date is
 * Easter of CurrentYear plus a day offset. The two static period lists are shared by all instances
 * and are only cleared, filled and read under their own monitors, while MapDayToServiceCaption is
 * per-year state that keeps transient services from repeating ones already added on the same day.
 */
package ru.priralor.android.handyclockwidget;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Orthodoxy implements Serializable {
    /**
     * Class name tag given to every FeastEvent built here; IsOrthodoxy compares an event's
     * ClassName against it to recognise these events.
     */
    public static final String ClassName = "OrthodoxyEvent";
    /**
     * Id handed to the next FeastEvent; Update resets it to 0 and each FeastEvent constructor
     * increments it after use, so ids count up from 0 within one rebuild.
     */
    private static long MaxID = 0;
    /**
     * Periods, end day included, that IsFast treats as fast days on weekdays other than Wednesday
     * and Friday; static so the static IsFast can read what the last FillFastList built.
     */
    private static ArrayList<Period> FastList = new ArrayList<Orthodoxy.Period>();
    /**
     * Periods that cancel the usual Wednesday and Friday fast; IsFast consults them only for those
     * two weekdays.
     */
    private static ArrayList<Period> NoFastList = new ArrayList<Orthodoxy.Period>();
    /**
     * Year the Add* helpers build dates for; AddYear must set it before any of them run.
     */
    private int CurrentYear = 0;
    /**
     * Maps an event date to the concatenation, with no separator, of the service captions already
     * added on that date in the current year; AddTransientService reads it to skip repeats.
     */
    private HashMap<Long, String> MapDayToServiceCaption = new HashMap<Long, String>();

    /**
     * Time of day of a service; its toString gives the localized prefix that FeastEvent puts
     * before a service caption.
     */
    enum When {
        Morning(0),
        Evening(1),
        Day(2);
        int mValue;

        When(int value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return this == Morning ? Global.String(R.string.morning): this == Evening ? Global.String(R.string.evening) :  Global.String(R.string.day);
        }
    }

    /**
     * Whether the user chose to show Orthodox events; false when the preference is unset.
     */
    static boolean ShowEventType(){
        return Global.GetPref( "eventListWidgetShowOrthodoxyEvents", false);
    }

    /**
     * Rebuilds the events for every year touched by the global period and always returns true.
     * Example: for a period from 10 March 2024 to 1 February 2025 the loop adds 2024, stops once
     * 10 March 2025 is no longer included, and the call after the loop adds 2025.
     */
    public boolean Update( ) {
        final boolean result = true;
        MaxID = 0;
        // CurrDate keeps the start's day and month while only its year moves forward.
        final Calendar CurrDate = EventGlobalPeriod.GetStart();
        while( EventGlobalPeriod.Include( CurrDate ) ) {
            AddYear( CurrDate.get(Calendar.YEAR) );
            CurrDate.add( Calendar.YEAR, 1 );
        }
        // One more year past the last included date, so a period that ends early in a year still
        // gets that year's events.
        AddYear( CurrDate.get(Calendar.YEAR) );
        return result;
    }

    /**
     * Adds all events of one year in a set order: fixed feasts and services, the Dimitrievskaya
     * Saturday, the Christmas and Theophany eve services, the Easter-relative feasts, and last the
     * fast lists. Fixed services must come before transient ones, because only AddTransientService
     * checks the per-day caption map.
     */
    void AddYear( int year ) {
        CurrentYear = year;
        // Duplicate checks therefore apply only within one year.
        MapDayToServiceCaption.clear();

        final int  darkRed = Color.parseColor("#960000");
        // Great-feast colours come from preferences; any Add* call given a null colour falls back
        // to the 'orthodoxyColor' preference through GetColor.
        ColorTB color2na10 = ColorTB.CreateFromPref( "orthodoxyGreateColor",
                                                     R.string.constDefaultOrthodoxyGreateColor,
                                                     R.string.constDefaultOrthodoxyGreateColorBackground );
        ColorTB colorRodSub = ColorTB.Create(Color.RED, Color.BLACK );
        ColorTB colorFast = ColorTB.Create(Color.YELLOW, Color.BLACK );
        ColorTB colorService = new ColorTB( "fontColor", R.string.constDefaultFontColor, R.string.constDefaultBackGroundColor);
        ColorTB colorSplSedm = ColorTB.Create(Color.YELLOW, darkRed);

        // Fixed feasts: month is 1-based
        AddFixed( R.string.RojdestvenskiiSochelnik, colorFast, R.string.RojdestvenskiiSochelnikDescr, 1, 6);
        // Service entries appear only when 'showOrthodoxyService' is on; the same holds for every
        // service call below.
        AddFixedService( R.string.VelikoePovecherie, colorService, 1, 6, When.Evening);
        AddFixed( R.string.Rojdestvo, color2na10,  R.string.RojdestvoDescr, 1, 7);
        AddFixed( R.string.ObrezanieGospodne, color2na10, R.string.ObrezanieGospodneDescr, 1, 14);
        AddFixedService( R.string.LiturgiaVasiliaVelikogo, colorService, 1, 14, When.Morning);
        AddFixedService( R.string.VelikoeOsvyachenieVody, colorService, 1, 18, When.Morning );
        AddFixed( R.string.KreschenskiiCochelnik, colorFast, R.string.KreschenskiiCochelnikDescr, 1, 18);
        AddFixedService( R.string.VelikoeOsvyachenieVody, colorService, 1, 19, When.Morning );
        AddFixed( R.string.Kreschenie, color2na10,     R.string.KreschenieDescr, 1, 19);
        AddFixed( R.string.Sretenie, color2na10,     R.string.SretenieDescr, 2, 15);
        AddFixedService(R.string.LiturgiaPrDarov, colorService, 3, 9, When.Morning);
        AddFixedService(R.string.LiturgiaPrDarov, colorService, 3, 22, When.Morning);
        AddFixed( R.string.Blagoveschenie, color2na10,    R.string.BlagoveschenieDescr, 4, 7);
        AddFixed( R.string.RojdestvoIoannaPredtechi, null, R.string.RojdestvoIoannaPredtechiDescr, 7, 7);
        AddFixed( R.string.ApostolovPetraIPavla, color2na10,  R.string.ApostolovPetraIPavlaDescr, 7, 12);
        AddFixed( R.string.ProrokaIlii, null,   R.string.ProrokaIliiDescr, 8, 2);
        AddFixedService( R.string.VsenoshnoeBdenieIsneseniemKresta,  colorService,
                8, 13, When.Evening );
        AddFixed( R.string.NachaloUspenskogoPosta,  colorFast, R.string.emptyText, 8, 14 );
        AddFixed( R.string.IsnesenieDrevKresta, null, R.string.IsnesenieDrevKrestaDescr, 8, 14);
        AddFixed( R.string.Preobrajenie, color2na10,  R.string.PreobrajenieDescr, 8, 19);
        AddFixed( R.string.Uspenie, color2na10,  R.string.UspenieDescr, 8, 28);
        AddFixed( R.string.PerenesenieUbrusaGospoda, null, R.string.PerenesenieUbrusaGospodaDescr, 8, 29);
        AddFixed( R.string.Useknovenie,  colorFast, R.string.UseknovenieDescr,  9, 11);
        AddFixed( R.string.CerkovnoeNovoletie, null, R.string.CerkovnoeNovoletieDescr, 9, 14);
        AddFixed( R.string.RojdestvoPresvyatoiBogorodicy, color2na10, R.string.RojdestvoPresvyatoiBogorodicyDescr, 9, 21);
        AddFixedService( R.string.VsenoshnoeBdenieIsneseniemKresta,  colorService,
                9, 26, When.Evening );
        AddFixed(R.string.Vozdvijenie, color2na10, R.string.VozdvijenieDescr, 9, 27);
        AddFixed( R.string.Pokrov, color2na10, R.string.PokrovDescr, 10, 14);
        AddFixed( R.string.NachaloRojdestvenskogoPosta,  colorFast, R.string.emptyText, 11, 28);
        AddFixed( R.string.VvedenieVoHramPresvyatoiBogorodicy,
                null, R.string.VvedenieVoHramPresvyatoiBogorodicyDescr, 12, 4 );
        // Dimitrievskaya parental Saturday: the Saturday on or before November 7
        Calendar satDmitr = DateTime.GetCalendar( year, 11, 7 );
        // Steps back one day at a time, at most six steps. Example: if November 7 is a Tuesday,
        // the loop stops on Saturday November 4.
        while( satDmitr.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
            satDmitr.add( Calendar.DAY_OF_MONTH, -1 );
        // The parastas goes on the evening before that Saturday, built from the same month and the
        // day of month minus one.
        AddFixedService( R.string.Parastas,  colorService,
                satDmitr.get(Calendar.MONTH)+1, satDmitr.get(Calendar.DAY_OF_MONTH)-1, When.Evening);
        AddFixed( R.string.DimitrievskayaRoditelskayaSubbota,  colorRodSub,
                R.string.DimitrievskayaRoditelskayaSubbotaDescr,
                satDmitr.get(Calendar.MONTH)+1, satDmitr.get(Calendar.DAY_OF_MONTH) );

        // The eves of Christmas and Theophany get their Royal Hours and Liturgy placement from the
        // weekday the eve falls on.
        AddNavecherieLiturgiaVasiliaVelikogo( colorService, 1, 6 );
        AddNavecherieLiturgiaVasiliaVelikogo( colorService, 1, 18 );

        // Transient feasts: offsets are in days from Easter
        {
            // Offsets count days from Easter of CurrentYear, so -70 is ten weeks before it and 49
            // is seven weeks after.
            AddTransient(R.string.NedelyaOMytareIFarisee, null, R.string.emptyText, -70);

            AddTransient(R.string.SedmicaSploshnaya, colorSplSedm, R.string.emptyText, -69);

            AddTransient(R.string.NedelyaOBludnomSyne, null, R.string.emptyText, -63);
            // Evening parastas on the day before the memorial Saturday at -57.
            AddTransientService(R.string.Parastas, colorRodSub, -58, When.Evening);

            AddTransient(R.string.VselenskayaRoditelskayaMyasopustnayaSubbota, colorRodSub,
                    R.string.VselenskayaRoditelskayaMyasopustnayaSubbotaDescr, -57);

            AddTransient(R.string.NedelyaMyasopustnayaOStrashnemSude, null, R.string.NedelyaMyasopustnayaOStrashnemSudeDescr, -56);
            AddTransient(R.string.SedmicaCyrnaya, colorSplSedm, R.string.emptyText, -55);

            AddTransient(R.string.VsehPrepodobnih, null, R.string.VsehPrepodobnihDescr, -50);
            AddTransient(R.string.NedelyaSyropustnaya, null, R.string.NedelyaSyropustnayaDescr, -49);

            AddTransient(R.string.NachaloVelikogoPosta, colorFast, R.string.emptyText, -48);
            // Several services can share one offset; each distinct caption is kept, and only a
            // caption already recorded on that date is skipped.
            AddTransientService(R.string.KanonKrit, colorFast, -48, When.Evening);
            AddTransientService(R.string.KanonKrit, colorFast, -47, When.Evening);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -46, When.Morning);
            AddTransientService(R.string.KanonKrit, colorFast, -46, When.Evening);
            AddTransientService(R.string.KanonKrit, colorFast, -45, When.Evening);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -44, When.Morning);
            AddTransientService(R.string.BlagoslovenieKoliva, colorService, -44, When.Morning);
            AddTransient(R.string.FeodorTiron, null, R.string.FeodorTironDescr, -43);
            AddTransient(R.string.Nedelya1YaVelikogoPosta, null, R.string.Nedelya1YaVelikogoPostaDescr, -42);
            AddTransientService(R.string.LiturgiaVasiliaVelikogo, colorService, -42, When.Morning);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -39, When.Morning);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -37, When.Morning);
            // Adds the Saturday at -36 together with its parastas on the evening of -37.
            AddRoditelskayaSubbota( colorRodSub,
                                    -36,
                                    R.string.RoditelskayaSubbota,
                                    R.string.RoditelskayaSubbotaDescr);
            AddTransient(R.string.Nedelya2YaVelikogoPosta, null, R.string.Nedelya2YaVelikogoPostaDescr, -35);
            AddTransientService(R.string.LiturgiaVasiliaVelikogo, colorService, -35, When.Morning);
            AddTransientService(R.string.Passia, colorService, -35, When.Evening);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -32, When.Morning);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -30, When.Morning);

            AddRoditelskayaSubbota( colorRodSub,
                                    -29,
                                    R.string.RoditelskayaSubbota,
                                    R.string.RoditelskayaSubbotaDescr);
            AddTransientService(R.string.VsenoshnoeBdenieIsneseniemKresta, colorService, -29, When.Evening);
            AddTransient(R.string.Nedelya3YaVelikogoPosta, null, R.string.Nedelya3YaVelikogoPostaDescr, -28);
            AddTransientService(R.string.LiturgiaVasiliaVelikogo, colorService, -28, When.Morning);
            AddTransientService(R.string.Passia, colorService, -28, When.Evening);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -25, When.Morning);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -23, When.Morning);
            AddRoditelskayaSubbota( colorRodSub,
                                    -22,
                                    R.string.RoditelskayaSubbota,
                                    R.string.RoditelskayaSubbotaDescr);
            AddTransient(R.string.Nedelya4YaVelikogoPosta, null, R.string.Nedelya4YaVelikogoPostaDescr, -21);

            AddTransientService(R.string.LiturgiaVasiliaVelikogo, colorService, -21, When.Morning);
            AddTransientService(R.string.Passia, colorService, -21, When.Evening);
            AddTransientService(R.string.MariinoStoyanie, colorService, -18, When.Evening);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -18, When.Morning);
            AddTransientService(R.string.KanonKrit, colorFast, -17, When.Morning);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -17, When.Morning);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -16,
                                When.Morning);

            AddTransient(R.string.PohvalaPresvyatoiBogorodicy, null, R.string.PohvalaPresvyatoiBogorodicyDescr, -15);
            AddTransient(R.string.Nedelya5YaVelikogoPosta, null, R.string.Nedelya5YaVelikogoPostaDescr, -14);

            AddTransientService(R.string.LiturgiaVasiliaVelikogo, colorService, -14, When.Morning);
            AddTransientService(R.string.Passia, colorService, -14, When.Evening);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -11,
                                When.Morning);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -9,
                                When.Morning);
            AddTransient(R.string.LazarevaSubbota, null, R.string.LazarevaSubbotaDescr, -8);
            AddTransient(R.string.Nedelya6YaVelikogoPosta, null, R.string.Nedelya6YaVelikogoPostaDescr, -7);
            AddTransient(R.string.VelikiiPonedelnik, colorFast, R.string.VelikiiPonedelnikDescr, -6);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -6,
                                When.Morning);
            AddTransient(R.string.VelikiiVrornik, colorFast, R.string.VelikiiVrornikDescr, -5);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -5,
                                When.Morning);
            AddTransient(R.string.VelikayaSreda, colorFast, R.string.VelikayaSredaDescr, -4);
            AddTransientService(R.string.LiturgiaPrDarov, colorService, -4,
                                When.Morning);
            AddTransient(R.string.VelikiiChetverg, colorFast, R.string.VelikiiChetvergDescr, -3);
            AddTransientService(R.string.LiturgiaVasiliaVelikogo, colorService, -3,
                                When.Morning);
            AddTransientService(R.string.Chtenie12Evangilii, colorFast, -3, When.Evening);
            // Great Friday gets its own white-on-black colour instead of the fast colour.
            AddTransient(R.string.VelikayaPyatnica, ColorTB.Create(Color.WHITE, Color.BLACK), R.string.VelikayaPyatnicaDescr, -2);

            AddTransientService(R.string.LiturgiaOtmena, colorService, -2,
                                When.Morning);

            AddTransientService(R.string.TcarckieChasy, colorFast, -2, When.Morning);
            AddTransientService(R.string.VinosPlashanicy, colorFast, -2, When.Day);
            AddTransientService(R.string.Pogrebenie, colorFast, -2,
                                When.Evening);

            AddTransient(R.string.VelikayaSubbota, colorFast, R.string.VelikayaSubbotaDescr, -1);

            AddTransientService(R.string.LiturgiaVasiliaVelikogo, colorService, -1,
                                When.Morning);

            AddTransientService(R.string.ChtenieDeyaniy, colorService, -1, When.Evening);
            AddTransientService(R.string.Polunochniza, color2na10, -1, When.Evening);
            AddTransientService(R.string.KrestniyHod, color2na10, -1, When.Evening);


            AddTransient(R.string.Pasha, color2na10, R.string.PashaDescr, 0);
            AddTransientService(R.string.PashalnayaUtrenya, color2na10, 0,
                                When.Morning);
            AddTransientService(R.string.KrestniyHod, color2na10, 0,
                                When.Morning);

            AddTransient(R.string.SvetlayaSedmicaSploshnaya, colorSplSedm, R.string.emptyText, 1);
            AddTransientService(R.string.KrestniyHod, color2na10, 1,
                                When.Morning);

            AddTransient(R.string.IverskoiIkonyBozhieiMateri, null, R.string.IverskoiIkonyBozhieiMateriDescr, 2);
            AddTransientService(R.string.KrestniyHod, color2na10, 2,
                                When.Morning);
            AddTransientService(R.string.KrestniyHod, color2na10, 3,
                                When.Morning);
            AddTransientService(R.string.KrestniyHod, color2na10, 4,
                                When.Morning);

            AddTransient(R.string.IkonyBojieiMateriZhivonosnyIstochnik, null, R.string.IkonyBojieiMateriZhivonosnyIstochnikDescr, 5);
            AddTransientService(R.string.KrestniyHod, color2na10, 5,
                                When.Morning);
            AddTransientService(R.string.KrestniyHod, color2na10, 6,
                                When.Morning);

            AddTransient(R.string.Nedelya2YaPoPashe, null, R.string.Nedelya2YaPoPasheDescr, 7);
            // With a null colour, both Radonitsa at +9 and its parastas at +8 fall back to the
            // default Orthodox colour.
            AddRoditelskayaSubbota( null, 9, R.string.Radonica, R.string.emptyText );
            AddTransient(R.string.Nedelya3YaPoPashe, null, R.string.Nedelya3YaPoPasheDescr, 14);
            AddTransient(R.string.IosifaINikodima, null, R.string.IosifaINikodimaDescr, 14);
            AddTransient(R.string.TamaryTCaritcyGruzinskoi, null, R.string.TamaryTCaritcyGruzinskoiDescr, 14);

            AddTransient(R.string.Nedelya4YaPoPashe, null, R.string.Nedelya4YaPoPasheDescr, 21);
            AddTransient(R.string.PrepoloveniePyatidesyatnicy, null, R.string.PrepoloveniePyatidesyatnicyDescr, 24);
            AddTransient(R.string.Nedelya5YaPoPashe, null, R.string.Nedelya5YaPoPasheDescr, 28);
            AddTransient(R.string.VospominanieYavleniaKresta, null, R.string.Nedelya6YaPoPasheDescr, 34);
            AddTransient(R.string.Nedelya6YaPoPashe, null, R.string.Nedelya6YaPoPasheDescr, 35);
            AddTransient(R.string.OtdaniePashi, null, R.string.PashaDescr, 38);
            AddTransient(R.string.VoznesenieGospodne, color2na10, R.string.VoznesenieGospodneDescr, 39);
            AddTransient(R.string.Nedelya7YaPoPashe, null, R.string.Nedelya7YaPoPasheDescr, 42);
            AddRoditelskayaSubbota( colorRodSub, 48, R.string.TroickayaRoditelskayaSubbota, R.string.TroickayaRoditelskayaSubbotaDescr );
            AddTransient(R.string.Pyatidesyatnica, color2na10, R.string.PyatidesyatnicaDescr, 49);
            AddTransientService(R.string.ChtenieKolenoPerklMolitv, colorService, 49, When.Morning);
            AddTransient(R.string.DenSvyatogoDuha, null, R.string.DenSvyatogoDuhaDescr, 50);
            AddTransient(R.string.Nedelya1YaPoPyatidesyatnice, null, R.string.Nedelya1YaPoPyatidesyatniceDescr, 56);
            AddTransient(R.string.NachaloPetrovaPosta, colorFast, R.string.emptyText, 57);
            AddTransient(R.string.IkonyBojieiMateriZnamenieKurskoiKorennoi, null, R.string.IkonyBojieiMateriZnamenieKurskoiKorennoiDescr, 61);
            AddTransient(R.string.Nedelya2YaPoPyatidesyatnice, null, R.string.Nedelya2YaPoPyatidesyatniceDescr, 63);


        }
        // Runs after every year, and each run rebuilds both static lists for the whole global
        // period regardless of CurrentYear.
        FillFastList();
    }

    /**
     * Adds a memorial Saturday at the given offset and a parastas service on the evening of the
     * day before.
     */
    private void AddRoditelskayaSubbota( ColorTB colorRodSub, int dayFromPasha, int captionID, int descrID ) {
        AddTransientService(R.string.Parastas,  colorRodSub, dayFromPasha - 1, When.Evening );
        AddTransient( captionID, colorRodSub, descrID, dayFromPasha );
    }

    // Moves the eve services when the eve falls on a Saturday or Sunday
    void AddNavecherieLiturgiaVasiliaVelikogo(ColorTB colorService, int month, int dayOfMonth) {
        // Eve date in CurrentYear; only its weekday decides where the services go.
        Calendar day = DateTime.GetCalendar(CurrentYear, month, dayOfMonth);
        // Saturday eve: the cancelled-liturgy note and Royal Hours move one day back to Friday. On
        // the Christmas eve (day 6) the Liturgy of Basil stays on the eve, in the evening;
        // otherwise it moves to the next morning. Example: if January 18 is a Saturday, Royal
        // Hours go on January 17 and the Liturgy on January 19.
        if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            AddFixedService(R.string.LiturgiaOtmena, colorService, month, day.get(Calendar.DAY_OF_MONTH) - 1, When.Morning);
            AddFixedService(R.string.TcarckieChasy, colorService, month, day.get(Calendar.DAY_OF_MONTH) - 1, When.Morning);
            if( dayOfMonth == 6 )
                AddFixedService(R.string.LiturgiaVasiliaVelikogo, colorService, month, day.get(Calendar.DAY_OF_MONTH), When.Evening);
            else
                AddFixedService(R.string.LiturgiaVasiliaVelikogo, colorService, month, day.get(Calendar.DAY_OF_MONTH) + 1, When.Morning);
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            // Sunday eve: the same notes move two days back, again landing on Friday.
            AddFixedService(R.string.LiturgiaOtmena, colorService, month, day.get(Calendar.DAY_OF_MONTH) - 2, When.Morning);
            AddFixedService(R.string.TcarckieChasy, colorService, month, day.get(Calendar.DAY_OF_MONTH) - 2, When.Morning);
            if( dayOfMonth == 6 )
                AddFixedService(R.string.LiturgiaVasiliaVelikogo, colorService, month, day.get(Calendar.DAY_OF_MONTH), When.Evening);
            else
                AddFixedService(R.string.LiturgiaVasiliaVelikogo, colorService, month, day.get(Calendar.DAY_OF_MONTH) + 1, When.Morning);
        } else {
            // Any other weekday: Royal Hours and the Liturgy both go in the morning of the eve
            // itself.
            AddFixedService(R.string.TcarckieChasy, colorService, month, day.get(Calendar.DAY_OF_MONTH), When.Morning);
            AddFixedService(R.string.LiturgiaVasiliaVelikogo, colorService, month, day.get(Calendar.DAY_OF_MONTH), When.Morning);
        }
    }

    /**
     * Creates a fixed-date event for CurrentYear and adds it to the global list; a service is also
     * recorded in the per-day caption map, so a later transient service with the same caption on
     * that date is skipped.
     */
    void AddFixed( String caption, ColorTB color, String descr, int month, int day, boolean isService, When when ) {
        FixedOrthodoxyFeastEvent event = new FixedOrthodoxyFeastEvent(caption, color, descr, month,
                                                                      day, CurrentYear, isService,
                                                                      when, GetID() );
        Global.EventList().AddEvent(event);
        if( isService )
            AddToMapDayToServiceCaption( caption, event );
    }
    /**
     * Non-service overload that resolves both string resources; the When value passed here does
     * not change a non-service caption.
     */
    void AddFixed(int captionID, ColorTB color, int descrID, int month,
                                 int day) {
        AddFixed( Global.Context.getString(captionID), color, Global.Context.getString(descrID), month, day, false, When.Morning );
    }

    /**
     * Services get an empty description, so their context menu shows no tropar.
     */
    void AddFixedService( String caption, ColorTB color, int month,
                          int day, When when ) {
        if( Global.GetPref( "showOrthodoxyService", false ) )
            AddFixed( caption, color, "", month, day, true, when );
    }
    void AddFixedService(int captionID, ColorTB color, int month, int day,
                                  When when) {
        AddFixedService( Global.Context.getString(captionID), color, month,day,when);
    }


    /**
     * Creates an Easter-relative event; any exception while building or adding it drops just that
     * event, and AddYear carries on with the rest.
     */
    void AddTransient( String caption, ColorTB color, String descr, int offsetInDays, boolean isService, When when  ) {
        try {
            TransientOrthodoxyFeastEvent event = new TransientOrthodoxyFeastEvent(caption, color, descr,
                                                                                  offsetInDays, CurrentYear, isService,
                                                                                  when, GetID());
            Global.EventList().AddEvent(event);
            if (isService)
                AddToMapDayToServiceCaption(caption, event);
        } catch( Exception ex ) {
            // the event is skipped silently
        }
    }

    /**
     * Appends the caption to any captions already stored for the event's date. Example: two
     * services on one day leave their two captions joined with no separator.
     */
    void AddToMapDayToServiceCaption(String caption, FeastEvent event) {
        if( MapDayToServiceCaption.containsKey( event.EventDate ) )
            MapDayToServiceCaption.put(
                    event.EventDate, MapDayToServiceCaption.get( event.EventDate ) + caption );
        else
            MapDayToServiceCaption.put( event.EventDate, caption );
    }

    void AddTransient( int captionID, ColorTB color, int descrID, int offsetInDays ) {
        AddTransient( Global.Context.getString(captionID), color, Global.Context.getString(descrID), offsetInDays, false, When.Morning );
    }

    /**
     * Adds the service only when no caption already recorded for that date contains this caption
     * as a substring; the date is found with the same Easter-plus-offset computation the event
     * itself uses. Example: a fixed Presanctified Liturgy on 22 March stops a transient one whose
     * offset also lands on 22 March.
     */
    void AddTransientService( String caption, ColorTB color, int offsetInDays, When when  ) {
        if( Global.GetPref( "showOrthodoxyService", false ) ) {
            final long date = GetTransientDate(CurrentYear, offsetInDays);
            if( !MapDayToServiceCaption.containsKey( date ) ||
                !MapDayToServiceCaption.get( date ).contains( caption ) )
                AddTransient(caption, color, "", offsetInDays, true, when);
        }
    }
    void AddTransientService( int captionID, ColorTB color, int offsetInDays, When when ) {
        AddTransientService( Global.Context.getString(captionID), color, offsetInDays, when );
    }

    /**
     * One more than the number of events currently in the global list.
     */
    private int GetID() {
        final int result = Global.EventList().List.size() + 1;
        return result;
    }

    /**
     * Rebuilds the fast and non-fast periods for every year from one year before the global start
     * up to its end. Starting a year early is what brings in the Nativity fast that begins on 28
     * November of the previous year and runs into January.
     */
    void FillFastList() {
        // Each list is cleared under its own monitor, the same one its add and read methods lock
        // on.
        synchronized (FastList) {
            FastList.clear();
        }
        synchronized (NoFastList) {
            NoFastList.clear();
        }

        Calendar CurrDate = EventGlobalPeriod.GetStart();
        CurrDate.add( CurrDate.YEAR, -1 );
        // Runs while the pass's date is not after the period end; each pass resets the date to 1
        // January of the next year.
        while( !CurrDate.after(EventGlobalPeriod.GetEnd()) ) {
            // One-day fasts: January 18, September 11 and September 27 each use the same date as
            // start and end.
            Calendar Start = DateTime.GetCalendar(CurrDate.get(Calendar.YEAR), 1, 18);
            Calendar End = Start;
            AddFast(Start, End);

            Start = DateTime.GetCalendar(CurrDate.get(Calendar.YEAR), 9, 11);
            End = Start;
            AddFast(Start, End);

            Start = DateTime.GetCalendar(CurrDate.get(Calendar.YEAR), 9, 27);
            End = Start;
            AddFast(Start, End);

            final Calendar calPaskha = GetPaskha(CurrDate);
            if( calPaskha != null ) {
                //Великий пост
                Start = DateTime.GetDate(calPaskha);
                // Great Lent runs from Easter-48 to Holy Saturday at Easter-1. Example for 2024:
                // Easter is 5 May, so Lent covers 18 March to 4 May.
                Start.add(Calendar.DAY_OF_MONTH, -48);
                End = DateTime.GetDate(calPaskha);
                End.add(Calendar.DAY_OF_MONTH, -1);
                AddFast(Start, End);
                //Петров пост
                Start = DateTime.GetDate(calPaskha);
                // The Apostles' fast runs from Easter+57 through 11 July of the same year.
                Start.add(Calendar.DAY_OF_MONTH, 57);
                End = DateTime.GetCalendar(CurrDate.get(Calendar.YEAR), 7, 11);
                AddFast(Start, End);
                //сплошная седмица
                Start = DateTime.GetDate(calPaskha);
                // Non-fast weeks: Easter-69 to -63, -55 to -49, +1 to +7 and +50 to +56; IsFast
                // returns false on Wednesdays and Fridays inside them.
                Start.add(Calendar.DAY_OF_MONTH, -69);
                End = DateTime.GetDate(calPaskha);
                End.add(Calendar.DAY_OF_MONTH, -63);
                AddNoFast(Start, End);
                //сыр
                Start = DateTime.GetDate(calPaskha);
                Start.add(Calendar.DAY_OF_MONTH, -55);
                End = DateTime.GetDate(calPaskha);
                End.add(Calendar.DAY_OF_MONTH, -49);
                AddNoFast(Start, End);
                //свет
                Start = DateTime.GetDate(calPaskha);
                Start.add(Calendar.DAY_OF_MONTH, 1);
                End = DateTime.GetDate(calPaskha);
                End.add(Calendar.DAY_OF_MONTH, 7);
                AddNoFast(Start, End);
                //Троицкая седмица
                Start = DateTime.GetDate(calPaskha);
                Start.add(Calendar.DAY_OF_MONTH, 50);
                End = DateTime.GetDate(calPaskha);
                End.add(Calendar.DAY_OF_MONTH, 56);
                AddNoFast(Start, End);
            }

            //Успенский пост
            Start = DateTime.GetCalendar( CurrDate.get(Calendar.YEAR), 8, 14 );
            End = DateTime.GetCalendar( CurrDate.get(Calendar.YEAR), 8, 27 );
            AddFast(Start, End);

            //Рождественский пост
            Start = DateTime.GetCalendar( CurrDate.get(Calendar.YEAR), 11, 28 );
            // The Nativity fast ends in the following year, on 6 January.
            End = DateTime.GetCalendar( CurrDate.get(Calendar.YEAR) + 1, 1, 6 );
            AddFast( Start, End );

            //Святки
            Start = DateTime.GetCalendar( CurrDate.get(Calendar.YEAR), 1, 7 );
            // Days 7 to 17 January are non-fast; January 18 itself is the one-day fast added
            // above.
            End = DateTime.GetCalendar( CurrDate.get(Calendar.YEAR), 1, 18 - 1 );
            AddNoFast( Start, End );

            End = DateTime.GetCalendar( CurrDate.get(Calendar.YEAR), 1, 18 + 1 );

            CurrDate.add(CurrDate.YEAR, 1);
            CurrDate.set( Calendar.MONTH, Calendar.JANUARY );
            CurrDate.set( Calendar.DAY_OF_MONTH, 1 );
        }
    }
    void AddFast(Calendar start, Calendar end) {
        // Keeps the period unless it both starts before the global start and ends after the global
        // end.
        if( !start.before( EventGlobalPeriod.GetStart() ) || !end.after( EventGlobalPeriod.GetEnd() )) {
            synchronized (FastList) {
                FastList.add(new Orthodoxy.Period(start, end));
            }
        }
    }
    void AddNoFast(Calendar start, Calendar end) {
        if( !start.before( EventGlobalPeriod.GetStart() ) || !end.after( EventGlobalPeriod.GetEnd() )) {
            synchronized (NoFastList) {
                NoFastList.add(new Orthodoxy.Period(start, end));
            }
        }
    }
    /**
     * Returns false when fasts are hidden or the date is null. Wednesday and Friday are fast days
     * unless a non-fast period covers them, and any other day is a fast day only when a fast
     * period covers it. Example: a Wednesday in Bright Week is not a fast day, while a Tuesday in
     * Great Lent is.
     */
    public static boolean IsFast(Calendar date) {
        boolean result = false;
        if( IsOrthodoxyFast() && date != null ) {
            int weekDay = date.get(Calendar.DAY_OF_WEEK);
            if (weekDay == Calendar.WEDNESDAY || weekDay == Calendar.FRIDAY)
                result = !IsNoFast(date);
            else
                synchronized( FastList ) {
                    for (Period fast: FastList)
                        if (fast.Include(date)) {
                            result = true;
                            break;
                        }
                }
        }
        return result;
    }
    /**
     * Converts the stored long date to a Calendar and applies the same rules.
     */
    public static boolean IsFast(long date) {
        return IsFast( DateTime.LongToCalendar( date ) );
    }
    /**
     * True only when fasts are shown and some non-fast period includes the date.
     */
    public static boolean IsNoFast(Calendar date) {
        boolean result = false;
        if( IsOrthodoxyFast() )
            synchronized( NoFastList ) {
                for (Period fast: NoFastList)
                    if( fast.Include( date ) ) {
                        result = true;
                        break;
                    }
            }
        return result;
    }
    /**
     * Computes Julian Easter for the year of the given date and returns it as a Gregorian calendar
     * date. Worked example for 2024: A=10, B=0, C=1, D=25, E=6, D+E=31 is above 9, so the Julian
     * date is 22 April; the calendar is built for 21 April and moved 14 days, giving 5 May.
     */
    private static Calendar GetPaskha(Calendar date) {
        final int year = date.get( Calendar.YEAR );
        int A = year % 19;
        int B = year % 4;
        int C = year % 7;
        int D = (19 * A + 15) % 30;
        int E = (2 * B + 4 * C + 6 * D + 6) % 7;
        //Easter calculated - (the date is in Julian calendar)
        int paskha_month, paskha_day;
        // A sum of 9 or less gives a March day from 22 to 31; larger sums give an April day
        // counted from 1.
        if( D+E <= 9 ) {
            paskha_month = 3;
            paskha_day = 22 + D + E;
        }
        else {
            paskha_month = 4;
            paskha_day = D + E - 9;
        }

        // special cases
        if( paskha_month == 4 && paskha_day == 26 ) {
            paskha_day = 19;
        }
        if( paskha_month == 4 && E == 6 && paskha_day == 28 ) {
            paskha_day = 18;
        }

        // One day is taken off here before the 14 are added, so the net shift is 13 days.
        Calendar result = DateTime.GetCalendar( year, paskha_month, paskha_day - 1 );
        result.add( Calendar.DATE, 14 ); // shift from the Julian to the Gregorian calendar
        return result;
    }
    /**
     * Fasts show only when both the fast option and Orthodox events are turned on.
     */
    static boolean IsOrthodoxyFast() {
        return Global.GetPref(  "showOrthodoxyFasts", true ) &&
               Global.GetPref(  "eventListWidgetShowOrthodoxyEvents", false  );
    }
    static int GetOrthodoxyFastColor() {
        return Global.GetPrefColorDefID( "orthodoxyFastColor", R.string.constDefaultOrthodoxyFastColor );
    }
    /**
     * Returns a clone of the given colour, so events do not hold the passed object; a null colour
     * gives the 'orthodoxyColor' preference pair.
     */
    static ColorTB GetColor(ColorTB color) {
        ColorTB result = ColorTB.CreateFromPref( "orthodoxyColor",
                                                 R.string.constDefaultOrthodoxyColor,
                                                 R.string.constDefaultOrthodoxyColorBackground );
        if( color != null )
            result = (ColorTB) color.clone();
        return result;
    }
    static int GetDaysBeforeStatic() {
        return Global.GetPrefIntDefID("eventListWidgetOrthodoxyDaysBefore", R.string.constDefaultDaysInAdvance);
    }
    /**
     * Shared base for fixed and transient feasts. It keeps the caption, the tropar text and the
     * service flag, and gives services a time-of-day prefix, the small font and one day of
     * look-ahead.
     */
    public abstract class FeastEvent extends Event {
        private String Caption = "";
        private String Descr = "";
        private boolean IsService = false;
        When mWhen = When.Morning; //Служба
        protected int Year;
        public FeastEvent( String caption, int year,
                           ColorTB color, String descr,
                           boolean isService, When when,
                           int widgetID, int sortOrder) {
            super( null, Orthodoxy.ClassName, Orthodoxy.MaxID, true, "",
                   Orthodoxy.GetColor(color), true, sortOrder, 4 );
            // Incremented after the super call, so the next feast receives the next id.
            Orthodoxy.MaxID++;
            IsService = isService;
            mWhen = when;
            Caption = caption;
            Descr = descr;
            Year = year;
        }
        public String GetCaptionForID() {
            return Caption;
        }
        /**
         * Services draw in the small font whatever size the caller asks for.
         */
        private float GetFontSize(float fontSize) {
            return IsService ? Global.GetSmallFontSize( null ) : fontSize;
        }
        public void SetRemoteViewText( String text, RemoteViews views, int id, float fontSize, boolean colorBackground) {
            super.SetRemoteViewText( text, views, id, GetFontSize(fontSize), colorBackground);
        }
        /**
         * A service reads as the localized When text, a colon and the caption; a feast shows its
         * caption alone.
         */
        protected String GetEventCaptionVirtual(boolean inWidget, boolean contextMenu, boolean showTimeLeft) {
            return (IsService ? mWhen.toString() + ": " : "") + Caption;
        }
        public String GetDebug(){
            return super.GetDebug() +
                   String.format( "GetDaysBefore()=%d \n", GetDaysBefore() ) +
                   String.format( "GetDaysAfter()=%d \n", Orthodoxy.GetDaysAfter() ) +
                   "\n" + FullDBData;
        }
        public String toString() {
            return GetDebug();
        };
        @Override
        void SetVisibleEndDate() {
            // Visible until 24 hours after the start of its day-before window, that is, the
            // configured time on the eve plus one day.
            VisibleEndDate = GetEventVisibleStartDateDayBefore( this ) + DateTime.MillsInDay;
        }
        @Override
        void SetVisibleStartDate() {
            // When the event is tomorrow and its normal visible start is still ahead, it becomes
            // visible from the configured time today instead.
            super.SetVisibleStartDate();
            if( NeedSetVisibleStartDateDayBefore(this) )
                VisibleStartDate = GetEventVisibleStartDateDayBefore( this );
        }
        @Override
        void AddViewToContextMenu(LinearLayout vLayout, ContextMenu contextMenuActivity) {
            // Shows the tropar only when the option is on, which is the default, and the
            // description is not blank.
            if( Global.GetPref( "showOrthodoxyTropar", true) && Descr.trim().length() > 0) {
                TextView label = AddSmallText(vLayout, null, Gravity.CENTER, null,
                        Global.Context.getString(R.string.tropar));
                label.setTypeface(label.getTypeface(), Typeface.ITALIC);
                AddSmallText(vLayout, null, Gravity.CENTER, null, Descr);
            }
        }
        @Override
        int GetDaysBefore() {
            // Services look one day ahead; feasts use the configured days-before preference.
            return IsService ? 1 : GetDaysBeforeStatic();
        }

        @Override
        public void SetupTextView(TextView textView) {
            super.SetupTextView(textView);
            if( IsService )
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize() );
        }
    }

    /**
     * Feast dated Easter of Year plus OffsetInDays, with sort order 70.
     */
    class TransientOrthodoxyFeastEvent extends FeastEvent {
        int OffsetInDays;
        public TransientOrthodoxyFeastEvent( String caption,
                                             ColorTB color,
                                             String descr,
                                             int offsetInDays,
                                             int year,
                                             boolean isService,
                                             When when,
                                             int widgetID) {
            super( caption, year, color, descr, isService, when, widgetID, 70 );
            OffsetInDays = offsetInDays;
        }
        @Override
        void SetEventDate()
        {
            final Calendar year = DateTime.GetCalendar( Year, 2, 1 );
            Calendar date = GetPaskha(year);
            if( date != null )
                date.add(Calendar.DATE, OffsetInDays);
            // EventDate comes from GetTransientDate, the same computation AddTransientService uses
            // for its duplicate check.
            EventDate =  GetTransientDate( Year, OffsetInDays );
        }
    }

    /**
     * Feast on a fixed month (1-based) and day of Year, with sort order 80.
     */
    class FixedOrthodoxyFeastEvent extends FeastEvent {
        int Month;
        int Day;

        public FixedOrthodoxyFeastEvent( String caption,
                                         ColorTB color,
                                         String descr,
                                         int month,
                                         int day,
                                         int year,
                                         boolean isService,
                                         When when,
                                         int widgetID) {
            super( caption, year, color, descr, isService, when, widgetID, 80 );
            Month = month;
            Day = day;
        }
        @Override
        void SetEventDate()
        {
            EventDate = DateTime.CalendarToLong( DateTime.GetCalendar( Year, Month, Day ) );
        }
    }

    /**
     * Easter of Year plus the offset, as a long date; only the year of the 1 February calendar
     * matters to GetPaskha. Example: 2024 with offset 49 gives 23 June.
     */
    long GetTransientDate(int Year, int OffsetInDays) {
        Calendar date = GetPaskha( DateTime.GetCalendar( Year, 2, 1 ) );
        if( date != null)
            date.add(Calendar.DATE, OffsetInDays);
        return DateTime.CalendarToLong( date );
    }
    /**
     * Range of whole days whose Include covers both the start day and the end day.
     */
    class Period{
        private Calendar Start, End;
        int OffsetInDays;
        public Period( Calendar start, Calendar end ){
            Start = DateTime.GetDate(start);
            End = DateTime.GetDate( end );
            // End moves one day forward because Include treats End as exclusive.
            End.add( Calendar.DAY_OF_MONTH, 1);
        }
        public boolean Include( Calendar date ) {
            return !date.before( Start ) && date.before( End );
        }
        @Override
        public String toString() {
            return String.format( "%s---%s", DateTime.ToString( Start ), DateTime.ToString( End ) );
        }
    }

    /**
     * An event counts as Orthodox when it was built here, or when it is a
     * CalendarEvent.GoogleCalendarEvent from the calendar chosen in 'orthodoxyCalendar', which
     * defaults to -1.
     */
    static boolean IsOrthodoxy( Event event ) {
        boolean result = event.ClassName.equals( ClassName );
        if( !result && event instanceof CalendarEvent.GoogleCalendarEvent) {
            CalendarEvent.GoogleCalendarEvent calEvent = (CalendarEvent.GoogleCalendarEvent)event;
            if( calEvent.CalendarID == Global.GetPrefStringAsInt("orthodoxyCalendar", -1) )
                result = true;
            else
                result = false;
        }
        return result;
    }
    static long GetEventVisibleStartDateDayBefore(Event event) {
        // The eve of the event at the 'orthodoxyDayStartTime' preference, with 16 passed to
        // TimePreference.Get as its default.
        Calendar cal = TimePreference.Get("orthodoxyDayStartTime",
                 DateTime.LongToCalendar( DateTime.PreviousDay(DateTime.GetDate(event.EventDate))), 16);
        return DateTime.CalendarToLong( cal );
    }
    static boolean NeedSetVisibleStartDateDayBefore(Event event) {
        // True when the event falls tomorrow and its visible start is later than today's saved
        // date. Example: on January 6 an event on January 7 qualifies.
        return event.VisibleStartDate > DateTime.SavedTodayLong &&
               DateTime.PreviousDay( DateTime.GetDate( event.EventDate ) ) == DateTime.SavedTodayLong;
    }

    static int GetDaysAfter() {
        // Days an event stays listed after its date; 0 when the preference is unset.
        return Global.GetPrefStringAsInt( "eventListWidgetOrthodoxyDaysAfter", 0 );
    }
}
