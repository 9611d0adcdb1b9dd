/*
 * Looks up colours, resource IDs and flags by key for the current theme, which Prefs.mTheme names.
 * The table is built lazily on the first lookup and holds two themes, "Light" and "Dark". All
 * values are strings: colours in "#RRGGBB" form for Color.parseColor, resource IDs as decimal
 * numbers, and flags as "true"/"false". If a theme name is not in the table, colour and resource
 * lookups fall back to Dark, while boolean lookups return the caller's default.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

public class Theme
{
	/**
	 * Reads a separate preference store and does not consult the theme table.
	 */
	public static boolean IsCustom()
	{
		return Global.Prefs_2.getBoolean( "fontColorsNotFromTheme", false );
	}
	/**
	 * Null until CheckInit first runs; after that it maps a theme name to that theme's
	 * key-to-value table.
	 */
	private static HashMap<String, HashMap<String, String>> ThemeList = null;

	private static void CheckInit()
	{
		if ( ThemeList == null )
		{
			ThemeList = new HashMap<String, HashMap<String, String>>();
			{
				HashMap<String, String > theme = new HashMap<String, String>();
				theme.put( "fontColor", "#000000" );
				theme.put( "alarmColor", "#0000FF" );
				theme.put( "menuFontColor", "#000000" );
				theme.put( "menuBackgroundColor", "#FFFFFF" );
				theme.put( "eventFilterGroupColorBackground", "#AAAAAA" );
				// Resource IDs are stored as strings, and GetResID turns them back into ints with
				// Integer.parseInt.
				theme.put( BACKGROUND_RES_ID, String.valueOf( R.drawable.backgroud_solid_light ) );
				theme.put( BUTTON_BACKGROUND_RES_ID, String.valueOf( R.drawable.button_light ) );
				theme.put( "ButtonStyle", String.valueOf( R.style.styleButton_light ) );
				theme.put( "dayWorkday", String.valueOf( R.drawable.day_workday_light ) );
				theme.put( "dayDayoff", String.valueOf( R.drawable.day_dayoff_light ) );
				theme.put( "textWithShadow", String.valueOf( false ) );
				theme.put( "theme", String.valueOf( R.style.styleLight ) );
				theme.put( "themeDialog", String.valueOf( R.style.styleLightDialog ) );
				theme.put( "todayBorderColor", "#FF0000" );
				theme.put( "balanceValueWarningColor", "#FF0000" );
				theme.put( "balanceAccountColor", "#444444" );
				theme.put( "balanceValueColor", "#000000" );
				theme.put( "balancePerDayMinusColor", "#0000FF" );
				theme.put( "balancePerDayPlusColor", "#00FF00" );
				theme.put( "balanceLastChangePlusColor", "#0000FF" );
				theme.put( "balanceLastChangeMinusColor", "#00FF00" );
				theme.put( "orthodoxyColor", "#FFFFFF" );
				ThemeList.put( "Light", theme );
			}
			{
				// Dark has no alarmColor or balance colour keys, so under Dark GetColor returns
				// the caller's default for them.
				HashMap<String, String > theme = new HashMap<String, String>();
				theme.put( "fontColor", "#FFFFFF" );
				theme.put( "menuFontColor", "#FFFFFF" );
				theme.put( "menuBackgroundColor", "#000000" );
				theme.put( "eventFilterGroupColorBackground", "#4A4A4A" );
				theme.put( BACKGROUND_RES_ID, String.valueOf( R.drawable.backgroud_solid_dark ) );
				theme.put( BUTTON_BACKGROUND_RES_ID, String.valueOf( R.drawable.button_dark ) );
				theme.put( "ButtonStyle", String.valueOf( R.style.styleButton_dark ) );
				theme.put( "dayWorkday", String.valueOf( R.drawable.day_workday_dark ) );
				theme.put( "dayDayoff", String.valueOf( R.drawable.day_dayoff_dark ) );
				theme.put( "textWithShadow", String.valueOf( true ) );
				theme.put( "theme", String.valueOf( R.style.styleDark ) );
				theme.put( "themeDialog", String.valueOf( R.style.styleDarkDialog ) );
				theme.put( "notificationBackgroundColor", theme.get( "menuBackgroundColor" ) );
				theme.put( "todayBorderColor", "#FFFF00" );
				ThemeList.put( "Dark", theme );
			}
			// The shared keys take their values from each theme's own menu colours. For example,
			// timeColor becomes "#000000" in Light and "#FFFFFF" in Dark.
			for ( HashMap<String, String> theme: ThemeList.values() )
			{
				theme.put( "notificationBackgroundColor", theme.get( "menuBackgroundColor" ) );
				theme.put( "monthCalendarColor", theme.get( "menuFontColor" ) );
				theme.put( "monthCalendarTodayColor1", theme.get( "menuFontColor" ) );
				theme.put( "weatherGenieWidgetHourlyColor", theme.get( "menuFontColor" ) );
				theme.put( "weatherEventColor", theme.get( "menuFontColor" ) );
				theme.put( "dateColor", theme.get( "menuFontColor" ) );
				theme.put( "batteryColor", theme.get( "menuFontColor" ) );
				theme.put( "freeStorageInternalColor", theme.get( "menuFontColor" ) );
				theme.put( "freeStorageExternalColor", theme.get( "menuFontColor" ) );
				theme.put( "timeColor", theme.get( "menuFontColor" ) );
				theme.put( "calendarEventDefaultColor", theme.get( "menuFontColor" ) );
				theme.put( "contactColor", theme.get( "menuFontColor" ) );
				theme.put( "nameDayColor", theme.get( "menuFontColor" ) );
				theme.put( "dateColor", theme.get( "menuFontColor" ) );
				theme.put( "grayedColor", "#AAAAAA" );
				theme.put( "eventListViewColorEventText", String.valueOf( true ) );
				theme.put( "eventListShowColorRect", String.valueOf( false ) );
				theme.put( "highlightDayOffColor", String.valueOf( true ) );
				theme.put( "widgetBackGround", String.valueOf( true ) );
				theme.put( "widgetBackGroundCustom", String.valueOf( false ) );
				theme.put( "customTimeComponentsColor", String.valueOf( true ) );
				theme.put( "taskEventDefaultColor", theme.get( "menuFontColor" ) );
				theme.put( "schoolDiaryEventDefaultColor", theme.get( "menuFontColor" ) );
				theme.put( "taskOccuredEventDefaultColor", theme.get( "menuFontColor" ) );
			}
		}
	}

	public static int GetMenuFontColor()
	{
		return GetColor( MENU_FONT_COLOR, R.string.constDefaultFontColor );		
	}
	public static int GetMenuBackgroundColor()
	{
		return GetColor( MENU_BACKGROUND_COLOR, R.string.constDefaultBackGroundColor );		
	}
	static int GetTheme()
	{
		return GetResID( "theme" );
	}
	static int GetThemeDialog()
	{
		return GetResID( "themeDialog" );
	}
	/**
	 * An unknown theme name, such as the THEME_CUSTOM value, resolves to Dark here.
	 */
	public static int GetColor( String key, int DefaultID )
	{
		CheckInit();
		HashMap<String, String> theme = ThemeList.get( Prefs.mTheme );
		if ( theme == null )
			theme = ThemeList.get( "Dark" );
		// The default is parsed even when the key exists, so DefaultID must name a string that
		// Color.parseColor accepts, or it throws IllegalArgumentException.
		int DefaultColor = Color.parseColor( Global.Context.getString( DefaultID ) );
		if ( theme.containsKey( key ) )
			return Color.parseColor( theme.get( key ) );
		else
			return DefaultColor;
	}
	/**
	 * A theme name not in the table falls back to Dark. A missing key returns the dark solid
	 * background.
	 */
	public static int GetResID( String key )
	{
		CheckInit();
		HashMap<String, String> theme = ThemeList.get( Prefs.mTheme );
		if ( theme == null )
			theme = ThemeList.get( "Dark" );
		if ( theme.containsKey( key ) )
			return Integer.parseInt( theme.get( key ) );
		else
			return R.drawable.backgroud_solid_dark;
	}
	/**
	 * A theme name not in the table returns the default. Values written with String.valueOf(boolean) are
	 * parsed back here.
	 */
	public static boolean GetBoolean( String key, boolean Default )
	{
		CheckInit();
		HashMap<String, String> theme = ThemeList.get( Prefs.mTheme );
		if ( theme != null && theme.containsKey( key ) )
			return Boolean.parseBoolean( theme.get( key ) );
		else
			return Default;
	}
	/**
	 * The builder uses the current theme's themeDialog style, which both themes define.
	 */
	public static AlertDialog.Builder CreateDialog( Context context )
	{
		return  new AlertDialog.Builder( context, Theme.GetThemeDialog() );
	}
	private static final String MENU_BACKGROUND_COLOR = "menuBackgroundColor";
	private static final String MENU_FONT_COLOR = "menuFontColor";
	static final String THEME_CUSTOM = "Custom";
	static final String BACKGROUND_RES_ID = "BackgroundResID";
	static final String BUTTON_BACKGROUND_RES_ID = "ButtonBackgroundResID";
}
