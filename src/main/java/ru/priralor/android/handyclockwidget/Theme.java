/*
 * Holds two built-in look-and-feel tables, "Light" and "Dark", each mapping a setting key to a
 * string value. A value is a "#RRGGBB" colour, a resource id written as a decimal number, or
 * "true"/"false". CheckInit builds the tables lazily on the first lookup. GetColor, GetResID and
 * GetBoolean each pick the table named by Prefs.mTheme, use Dark for any other name, and parse the
 * stored string into the type they return. The menu-colour and style getters are thin wrappers
 * over these lookups.
 */
package ru.priralor.android.handyclockwidget;

import android.graphics.Color;

import java.util.HashMap;

public class Theme {
    private static final String MENU_FONT_COLOR = "menuFontColor";
    private static final String MENU_BACKGROUND_COLOR = "menuBackgroundColor";
    static final String THEME_CUSTOM = "Custom";
    static final String BACKGROUND_RES_ID = "BackgroundResID";
    static final String BUTTON_BACKGROUND_RES_ID = "ButtonBackgroundResID";
    /**
     * Null until the first lookup; after CheckInit it holds exactly the "Light" and "Dark" maps.
     * Values are kept as strings so one map type can carry colours, resource ids and flags, and
     * every reader must parse them back.
     */
    static HashMap< String, HashMap< String, String > > ThemeList = null;

    /**
     * Reads the "fontColorsNotFromTheme" flag from Global.Prefs_2, false when unset; none of the
     * lookups in this class consult it.
     */
    public static boolean IsCustom()
    {
        return Global.Prefs_2.getBoolean( "fontColorsNotFromTheme", false );
    }
    private static void CheckInit()
    {
        // The body runs only while ThemeList is null, so the tables are built on the first call.
        // Each lookup calls this first, so none of them reads a null table.
        if ( ThemeList == null ) {
            ThemeList = new HashMap<>();
            {
                // Light table. Resource ids from R are stored through String.valueOf so GetResID
                // can turn them back with Integer.parseInt.
                HashMap<String, String> theme = new HashMap<>();

                // Цвета
                theme.put("fontColor", "#000000");
                theme.put("alarmColor", "#0000FF");
                theme.put("menuFontColor", "#000000");
                theme.put("menuBackgroundColor", "#FFFFFF");
                theme.put("eventFilterGroupColorBackground", "#AAAAAA");

                // Ресурсы
                theme.put(Theme.BACKGROUND_RES_ID, String.valueOf(R.drawable.backgroud_solid_light));
                theme.put(Theme.BUTTON_BACKGROUND_RES_ID, String.valueOf(R.drawable.button_light));
                theme.put("ButtonStyle", String.valueOf(R.style.styleButton_light));
                theme.put("dayWorkday", String.valueOf(R.drawable.day_workday_light));
                theme.put("dayDayoff", String.valueOf(R.drawable.day_dayoff_light));

                theme.put("textWithShadow", String.valueOf(false));

                theme.put("theme", String.valueOf(R.style.styleLight));
                theme.put("themeDialog", String.valueOf(R.style.styleLightDialog));

                theme.put("todayBorderColor", "#FF0000");
                theme.put("balanceValueWarningColor", "#FF0000");
                theme.put("balanceAccountColor", "#444444");
                theme.put("balanceValueColor", "#000000");
                theme.put("balancePerDayMinusColor", "#0000FF");
                theme.put("balancePerDayPlusColor", "#00FF00");
                theme.put("balanceLastChangePlusColor", "#0000FF");
                theme.put("balanceLastChangeMinusColor", "#00FF00");

                theme.put("orthodoxyColor", "#FFFFFF");
                ThemeList.put("Light", theme);
            }
            {
                // Dark table. It has no "alarmColor" or balance colour keys, so GetColor returns
                // the caller's default resource colour for those keys under this theme, while
                // Light supplies its own.
                HashMap<String, String> theme = new HashMap<>();

                // Цвета
                theme.put("fontColor", "#FFFFFF");
                theme.put(Theme.MENU_FONT_COLOR, "#FFFFFF");
                theme.put(Theme.MENU_BACKGROUND_COLOR, "#000000");
                theme.put("eventFilterGroupColorBackground", "#4A4A4A");

                // Ресурсы
                theme.put(Theme.BACKGROUND_RES_ID, String.valueOf(R.drawable.backgroud_solid_dark));
                theme.put(Theme.BUTTON_BACKGROUND_RES_ID, String.valueOf(R.drawable.button_dark));
                theme.put("ButtonStyle", String.valueOf(R.style.styleButton_dark));
                theme.put("dayWorkday", String.valueOf(R.drawable.day_workday_dark));
                theme.put("dayDayoff", String.valueOf(R.drawable.day_dayoff_dark));

                theme.put("textWithShadow", String.valueOf(true));

                theme.put("theme", String.valueOf(R.style.styleDark));
                theme.put("themeDialog", String.valueOf(R.style.styleDarkDialog));

                // Set here from the Dark menu background, and set again to the same value by the
                // loop below.
                theme.put("notificationBackgroundColor", theme.get(Theme.MENU_BACKGROUND_COLOR));

                theme.put("todayBorderColor", "#FFFF00");

                ThemeList.put("Dark", theme );
            }
            // Runs over both tables after they are filled, so each derived key takes that table's
            // own menu colours. For example, every key below that copies MENU_FONT_COLOR becomes
            // "#000000" in Light and "#FFFFFF" in Dark. Puts here overwrite any same key set
            // above, so a per-theme value for one of these keys must be set after the loop.
            for( HashMap<String, String> theme: ThemeList.values() ) {
                theme.put("notificationBackgroundColor", theme.get(Theme.MENU_BACKGROUND_COLOR));
                theme.put("monthCalendarColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("monthCalendarTodayColor1", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("weatherGenieWidgetHourlyColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("weatherEventColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("dateColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("batteryColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("freeStorageInternalColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("freeStorageExternalColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("timeColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("calendarEventDefaultColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("contactColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("nameDayColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("dateColor", theme.get(Theme.MENU_FONT_COLOR));
                // These flags are stored as "true"/"false" strings, read back through GetBoolean,
                // and are identical in both themes.
                theme.put("eventListViewColorEventText", String.valueOf(true));
                theme.put("eventListShowColorRect", String.valueOf(false));
                theme.put("highlightDayOffColor", String.valueOf(true));
                theme.put("widgetBackGround", String.valueOf(true));
                theme.put("widgetBackGroundCustom", String.valueOf(false));
                theme.put("customTimeComponentsColor", String.valueOf(true));
                theme.put("taskEventDefaultColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("schoolDiaryEventDefaultColor", theme.get(Theme.MENU_FONT_COLOR));
                theme.put("taskOccuredEventDefaultColor", theme.get(Theme.MENU_FONT_COLOR));

            }
        }
    }
    /**
     * Each falls back to a string resource when the active table lacks the key. Both tables define
     * both menu keys, so the resource only matters if a key is removed.
     */
    public static int GetMenuFontColor() { return GetColor( MENU_FONT_COLOR, R.string.constDefaultFontColor ); }
    public static int GetMenuBackgroundColor() { return GetColor( MENU_BACKGROUND_COLOR, R.string.constDefaultBackGroundColor ); }
    /**
     * Return style resource ids for the active theme; both tables define "theme" and
     * "themeDialog".
     */
    static int GetTheme() { return GetResID("theme" ); }
    static int GetThemeDialog() { return GetResID("themeDialog" ); }

    /**
     * Looks up key in the table for Prefs.mTheme, or in Dark when the name is unknown. The default
     * colour string from resource defID is parsed first and replaced only if the table has the
     * key. That resource must therefore hold a colour Color.parseColor accepts even when it goes
     * unused; a badly formed string throws IllegalArgumentException. Example: with theme "Dark",
     * key "alarmColor" is absent, so the result is the colour from defID.
     */
    public static int GetColor( String key, int defID )
    {
        CheckInit();
        HashMap< String, String > theme = ThemeList.get( Prefs.mTheme );
        if ( theme == null )
            theme = ThemeList.get( "Dark" );
        int result = Color.parseColor( Global.Context.getString( defID ) );
        if ( theme.containsKey( key ) )
            result = Color.parseColor( theme.get( key ) );
        return result;
    }
    public static int GetResID( String key )
    {
        CheckInit();
        HashMap< String, String > theme = ThemeList.get( Prefs.mTheme );
        if ( theme == null )
            theme = ThemeList.get( "Dark" );
        // Like GetColor, any theme name other than "Light" or "Dark" falls back to the Dark map.
        // A missing key yields the dark solid background drawable, whatever key was asked
        // for. Stored values must be decimal ints.
        return theme.containsKey( key ) ? Integer.parseInt(theme.get( key )) : R.drawable.backgroud_solid_dark;
    }
    public static boolean GetBoolean( String key, boolean def )
    {
        CheckInit();
        HashMap< String, String > theme = ThemeList.get( Prefs.mTheme );
        if ( theme == null )
            theme = ThemeList.get( "Dark" );
        // Same Dark fallback as GetResID. A missing key yields def.
        return theme.containsKey( key ) ? Boolean.parseBoolean(theme.get( key )) : def;
    }
}
