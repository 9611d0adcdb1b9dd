/*
 * Robolectric tests that feed weather answers from a local test server into the app's provider
 * scripts and check what the app builds from them: the current event, day and hour lists, sunrise
 * and sunset, and the scroll widget's text. The two API tests rewrite a bundled script so its
 * provider URL points at the server, then add the account through the accounts screen's dialog.
 * The third test writes provider scripts whose balances already hold parsed fields and refreshes
 * seeded accounts by id. Every expected date comes from Steps.Time, so the fake answers always
 * fall on the day the test runs.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	Steps.Server mServer;
	String mToday, mTomorrow;

	/**
	 * A new server before each test, closed after it, keeps one test's pages and recorded queries
	 * from reaching the next.
	 */
	@Before
	public void setUp() throws Exception {
		mServer = new Steps.Server();
		// Locale.US keeps ASCII digits in the ISO dates that the fake answers carry, whatever the
		// default locale is.
		mToday = new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( Steps.Time( "@day" ) );
		mTomorrow = new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( Steps.Time( "@day+1" ) );
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	/**
	 * The bundled provider script, copied into the app's webload folder with its <provider url> at the server (the app's own
	 * override of a bundled script), and an account of it added on the accounts screen with these texts, then refreshed.
	 */
	WebLoadAccountList.WebLoadAccount AddAccount( String provider, String url, String... texts ) throws Exception {
		// The script shipped in assets is read whole, and replaceFirst rewrites only the first
		// provider url attribute to the server's address followed by url. The server's pages for
		// this provider are keyed under that url path, for example "/v1/forecast" under "/v1".
		String script = new String( Steps.App().getAssets().open( "webload/" + provider ).readAllBytes(), StandardCharsets.UTF_8 );
		Steps.Write( "webload/" + provider, script.replaceFirst( "<provider url=\"[^\"]*\"", "<provider url=\"" + mServer.Url() + url + "\"" ) );
		// The app has to be running before the accounts screen and its add menu item exist.
		Steps.StartApp();
		shadowOf( (Activity) Steps.AccountsScreen().getContext() ).clickMenuItem( R.id.menu_add );
		Steps.AccountDialog( provider, texts );
		// The new account is read back as the first in the ordered list, so this relies on no
		// other account being present.
		return Global.GetWebLoadAccountList().getOrderedList().get( 0 );
	}

	/**
	 * Splices a list of values into the fake answers as a JSON array literal. For example,
	 * Array("a", "b") gives ["a","b"], with the strings quoted by JSONArray.
	 */
	static String Array( Object... values ) {
		return new JSONArray( Arrays.asList( values ) ).toString();
	}

	/** An Open-Meteo account added with the bundled script: the API's answer gives the current, day, hour and sun events and the widget's weather panel. */
	@Test
	public void openMeteoAccountGivesWeather() throws Exception {
		// One current entry, two days, one hourly entry for tomorrow at 09:00, and sun times for
		// both days. The values are chosen so that rounding and conversion show: -3.4 becomes -3°,
		// -7.1 becomes -7°к, 4.2 becomes 4м/с, and 1013.2 hPa becomes 760 mm.
		mServer.Pages.put( "/v1/forecast", "{\"latitude\":55.7,\"longitude\":37.6,\"timezone\":\"Europe/Moscow\",\"current\":{\"time\":\"" + mToday + "T10:00\",\"interval\":900,"
				+ "\"temperature_2m\":-3.4,\"wind_speed_10m\":4.2,\"wind_direction_10m\":270,\"pressure_msl\":1013.2,\"relative_humidity_2m\":80,\"apparent_temperature\":-7.1,"
				+ "\"cloud_cover\":90,\"weather_code\":71},\"daily\":{\"time\":" + Array( mToday, mTomorrow ) + ",\"temperature_2m_max\":[1.2,4.1],\"temperature_2m_min\":[-5.3,-2.4],"
				+ "\"apparent_temperature_max\":[-6,-3],\"wind_speed_10m_max\":[5,6],\"wind_direction_10m_dominant\":[270,250],\"precipitation_probability_max\":[60,40],"
				+ "\"weather_code\":[71,3],\"uv_index_max\":[1,1.5],\"sunrise\":" + Array( mToday + "T08:05", mTomorrow + "T08:06" ) + ",\"sunset\":" + Array( mToday + "T16:23", mTomorrow + "T16:22" )
				+ ",\"rain_sum\":[0,0],\"showers_sum\":[0,0],\"snowfall_sum\":[0.25,0],\"shortwave_radiation_sum\":[3,4],\"wind_gusts_10m_max\":[12,10]},"
				+ "\"hourly\":{\"time\":" + Array( mTomorrow + "T09:00" ) + ",\"temperature_2m\":[-2],\"relative_humidity_2m\":[85],\"dew_point_2m\":[-4],\"apparent_temperature\":[-6],"
				+ "\"precipitation_probability\":[70],\"precipitation\":[1.2],\"weather_code\":[73],\"cloud_cover\":[100],\"wind_speed_10m\":[6],\"wind_direction_10m\":[180],"
				+ "\"uv_index\":[0],\"pressure_msl\":[1000],\"wind_gusts_10m\":[14],\"rain\":[0],\"showers\":[0],\"snowfall\":[0.12]}}" );
		// The last two texts go into the dialog's coordinate fields, and the next line checks that
		// they open the request's query as latitude and longitude.
		WebLoadAccountList.WebLoadAccount account = AddAccount( "weather_openmeteoapi.xml", "/v1", "Weather", null, null, null, "55.7", "37.6" );
		assertTrue( mServer.Queries.get( "/v1/forecast" ), mServer.Queries.get( "/v1/forecast" ).startsWith( "latitude=55.7&longitude=37.6&current=" ) );
		OpenMeteoAPIWeather.OpenMeteoAPI city = (OpenMeteoAPIWeather.OpenMeteoAPI) Global.Store.WSBalanceBYWeather.GetCityByID( account.ID );
		// A wind from 270° is shown as З, and humidity 80 as Вл:80%.
		assertTrue( city.mCurrentEvent.GetEventCaption( true, false, false ), city.mCurrentEvent.GetEventCaption( true, false, false ).startsWith( "-3°760 мм, -7°к, 4м/с З, Вл:80%" ) );
		assertEquals( 2, city.DayList.size() );
		assertEquals( Steps.Time( "@day+1" ), city.DayList.get( 1 ).EventDate );
		// The daily block carries no pressure. The 750 mm matches tomorrow's only hourly entry of
		// 1000 hPa, and -2.4 and 4.1 round to -2° and +4°.
		assertTrue( city.DayList.get( 1 ).GetEventCaption( true, false, false ).startsWith( "-2°…+4°, 750 мм" ) );
		assertEquals( Steps.Time( "@day+1 09:00" ), city.HourList.get( 0 ).EventDate );
		// With the hour flag set, the hour caption shows a snowfall of 0.12 with both decimals and
		// a snow sign.
		assertTrue( city.HourList.get( 0 ).GetEventCaption( false, true, false ), city.HourList.get( 0 ).GetEventCaption( false, true, false ).contains( "0.12 мм❄" ) );
		// Sun events take today's entries (08:05 and 16:23), not tomorrow's.
		assertEquals( Steps.Time( "@day 08:05" ), city.Sunrize.EventDate );
		assertEquals( Steps.Time( "@day 16:23" ), city.Sundown.EventDate );
		String widget = Steps.ScrollWidgetText();
		// The widget must show the converted figures; the raw hPa value 1013 must not reach it.
		assertTrue( widget, widget.contains( "-3°" ) && widget.contains( "+4°" ) && !widget.contains( "1013" ) );
	}

	/** An OpenWeather account added with the bundled script and the user's API key: the One Call answer gives the current, day, hour and sun events, pressure in mm. */
	@Test
	public void openWeatherAccountGivesWeather() throws Exception {
		// One weather object is reused in the current entry and the hourly entry.
		String weather = "\"weather\":[{\"id\":500,\"main\":\"Rain\",\"description\":\"light rain\",\"icon\":\"10d\"}]";
		// All times go out as epoch seconds through Seconds. The current values 5.3°, 2.1°
		// feels-like, 1000 hPa and 3.1 m/s from 90° are expected as +5°, +2°к, 750 мм and 3м/с В.
		mServer.Pages.put( "/data/3.0/onecall", "{\"lat\":55.7,\"lon\":37.6,\"timezone\":\"Europe/Moscow\",\"timezone_offset\":10800,"
				+ "\"current\":{\"dt\":" + Seconds( "@now" ) + ",\"sunrise\":" + Seconds( "@day 08:05" ) + ",\"sunset\":" + Seconds( "@day 16:23" ) + ",\"temp\":5.3,\"feels_like\":2.1,"
				+ "\"pressure\":1000,\"humidity\":70,\"dew_point\":0.5,\"uvi\":1,\"clouds\":40,\"visibility\":10000,\"wind_speed\":3.1,\"wind_deg\":90," + weather + "},"
				+ "\"hourly\":[{\"dt\":" + Seconds( "@day+1 09:00" ) + ",\"temp\":3,\"feels_like\":1,\"pressure\":998,\"humidity\":80,\"dew_point\":0,\"uvi\":0,\"clouds\":90,"
				+ "\"visibility\":10000,\"wind_speed\":5,\"wind_deg\":200,\"wind_gust\":9," + weather + ",\"pop\":0.8}],\"daily\":[" + OneCallDay( "@day", "08:05", "16:23" ) + ","
				+ OneCallDay( "@day+1", "08:06", "16:22" ) + "]}" );
		WebLoadAccountList.WebLoadAccount account = AddAccount( "weather_openweatherapi.xml", "/data/3.0", "Weather", null, null, null, "KEY1", "55.7", "37.6" );
		String query = mServer.Queries.get( "/data/3.0/onecall" );
		// The entered key must be the query's last parameter, appid=KEY1, and metric units must be
		// requested.
		assertTrue( query, query.startsWith( "lat=55.7&lon=37.6&" ) && query.contains( "units=metric" ) && query.endsWith( "appid=KEY1" ) );
		BalanceBYWeather.City city = Global.Store.WSBalanceBYWeather.GetCityByID( account.ID );
		assertTrue( city.mCurrentEvent.GetEventCaption( true, false, false ), city.mCurrentEvent.GetEventCaption( true, false, false ).startsWith( "+5°750 мм, +2°к, 3м/с В, Вл:70%" ) );
		assertEquals( 2, city.DayList.size() );
		// A daily entry's time is its dt, which OneCallDay sets to 12:00. So tomorrow's day event
		// lands at noon, unlike the midnight dates in the Open-Meteo test.
		assertEquals( Steps.Time( "@day+1 12:00" ), city.DayList.get( 1 ).EventDate );
		// A min of 1.2 and a max of 7.4 round to +1° and +7°, and the daily 1003 hPa gives 752 mm.
		assertTrue( city.DayList.get( 1 ).GetEventCaption( true, false, false ), city.DayList.get( 1 ).GetEventCaption( true, false, false ).startsWith( "+1°…+7°, 752 мм" ) );
		assertEquals( Steps.Time( "@day+1 09:00" ), city.HourList.get( 0 ).EventDate );
		assertEquals( Steps.Time( "@day 08:05" ), city.Sunrize.EventDate );
		assertEquals( Steps.Time( "@day 16:23" ), city.Sundown.EventDate );
		String widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "+5°" ) && widget.contains( "+7°" ) );
	}

	/**
	 * Only the dates vary between calls; all other fields are fixed. So both days share min 1.2,
	 * max 7.4 and 1003 hPa, and moonrise and moonset are 0.
	 */
	static String OneCallDay( String day, String sunrise, String sunset ) {
		return "{\"dt\":" + Seconds( day + " 12:00" ) + ",\"sunrise\":" + Seconds( day + " " + sunrise ) + ",\"sunset\":" + Seconds( day + " " + sunset ) + ",\"moonrise\":0,\"moonset\":0,"
				+ "\"moon_phase\":0.5,\"summary\":\"Rain\",\"temp\":{\"day\":5,\"min\":1.2,\"max\":7.4,\"night\":2,\"eve\":4,\"morn\":1},\"feels_like\":{\"day\":5,\"night\":0,\"eve\":2,\"morn\":-1},"
				+ "\"pressure\":1003,\"humidity\":60,\"dew_point\":0,\"wind_speed\":4,\"wind_deg\":180,\"wind_gust\":8,\"weather\":[{\"id\":500,\"main\":\"Rain\",\"description\":\"light rain\",\"icon\":\"10d\"}],"
				+ "\"clouds\":40,\"pop\":0.3,\"uvi\":2}";
	}

	/**
	 * The id is the key with an "h__" prefix, and the name is the key itself. The value is
	 * inserted between single quotes as it is, so it must not contain one.
	 */
	static String Balance( String key, String value ) {
		return "<balance id='h__" + key + "' name='" + key + "' type='text' value='" + value + "'/>";
	}

	/** Seconds as the OpenWeather entries carry them (the app adds the zone's offset). */
	static long Seconds( String time ) {
		// Steps.Time gives epoch milliseconds for a local time. Subtracting the default zone's
		// offset at that instant moves the result back by that offset: with a zone three hours
		// ahead, local 12:00 yields the seconds of local 09:00. The app's added offset then brings
		// it back to 12:00.
		long local = Steps.Time( time );
		return ( local - java.util.TimeZone.getDefault().getOffset( local ) ) / 1000;
	}

	/** Gismeteo and OpenWeather entries: day dates from "DD.MM" and seconds, month entries only for days without a day entry, 3-hour Gismeteo blocks
	 * counted from the update day, sun times, the day's geomagnetic maximum, a malformed entry shown as its error, and a failed account. */
	@Test
	public void gismeteoAndOpenWeatherEntries() throws Exception {
		// Gismeteo day entries begin with a "dd.MM" date, so today and tomorrow are formatted that
		// way.
		String today = new SimpleDateFormat( "dd.MM", Locale.US ).format( Steps.Time( "@day" ) ), tomorrow = new SimpleDateFormat( "dd.MM", Locale.US ).format( Steps.Time( "@day+1" ) );
		// Each balance holds already-parsed fields joined by " - ". day1 and day2 cover today and
		// tomorrow. The month entry for tomorrow has to be ignored because day2 exists, while the
		// month entry for the day after supplies a third day. The hour keys are "block_time".
		Steps.Write( "webload/weather_ru_gismeteo.xml", "<provider>" + Balance( "current", "-2 - 3 - С - 744 - 84 - +4 - Пасмурно - x - 08:05 - 16:23 - 08:18 - 22%" )
				+ Balance( "day1", today + "СР - Ясно - +8 - +0 - 764 - 66 - З - 5 - +21" ) + Balance( "day2", tomorrow + "ЧТ - Облачно - +9 - +5 - 744 - 86 - СЗ - 3 - +7" )
				+ Balance( "month " + tomorrow.substring( 0, 2 ), "-9 - -1 - Снег" ) + Balance( "month " + new SimpleDateFormat( "dd", Locale.US ).format( Steps.Time( "@day+2" ) ), "-1 - +3 - Облачно" )
				+ Balance( "2_15:00", "Пасмурно, дождь - +16 - 750 - СЗ - 2 - 61 - +16 - 3" ) + Balance( "1_21:00", "Ясно" ) + "<plan value='Omsk'/></provider>" );
		// Seeds the OpenWeather script and both accounts, with ids 1 and 2. The daily and hourly
		// ids end in the entry's epoch seconds, from which the event dates are taken.
		Steps.WebLoad( mServer, "weather_openweatherapi.xml", Balance( "current", "+5 - 3 - 90 - 750 - 70 - +2 - ясно - x - 01d - x - 1" )
				+ Balance( "daily_" + Seconds( "@day+1 12:00" ), "+7 - +1 - +5 - 60 - 4 - 180 - 752 - 40 - 30 - облачно - x - 02d - x - " + Seconds( "@day+1 07:50" ) + " - " + Seconds( "@day+1 17:10" ) + " - 0.5 - 2" )
				+ Balance( "hourly_" + Seconds( "@day+1 09:00" ), "+3 - +1 - 80 - 5 - 200 - 748 - 90 - 80 - дождь - x - 10d - x - 0" ),
				"<account name='Gismeteo' provider='weather_ru_gismeteo.xml' id='1'/><account name='OpenWeather' provider='weather_openweatherapi.xml' id='2'/>" );
		// Each account is refreshed on its own, so both scripts have run before anything is
		// checked.
		Steps.Refresh( 1 );
		Steps.Refresh( 2 );
		Gismeteo gismeteo = (Gismeteo) Global.Store.WSBalanceBYWeather.GetCityByID( 1 );
		// The three days are today, tomorrow and the day after; the last comes from its month
		// entry.
		assertEquals( 3, gismeteo.DayList.size() );
		assertEquals( Steps.Time( "@day+2" ), gismeteo.DayList.get( 2 ).EventDate );
		assertEquals( Steps.Time( "@day 08:05" ), gismeteo.Sunrize.EventDate );
		String current = gismeteo.mCurrentEvent.GetEventCaption( true, false, false );
		// The current caption joins the +4 field, the sunrise after В: and the plan value Omsk.
		assertTrue( current, current.contains( "+4°" ) && current.contains( "В:08:05" ) && current.contains( "Omsk" ) );
		// Tomorrow's caption carries "3 б", the 3 that ends the "2_15:00" block.
		assertTrue( gismeteo.DayList.get( 1 ).GetEventCaption( true, false, false ).contains( "3 б" ) );
		// Blocks count from the update day, so block 2 is tomorrow. Its 15:00 start runs three
		// hours, to 18:00.
		assertEquals( Steps.Time( "@day+1 15:00" ), gismeteo.HourList.get( 0 ).EventDate );
		assertEquals( Steps.Time( "@day+1 18:00" ), gismeteo.HourList.get( 0 ).Info_2.Ends );
		// "1_21:00" holds a single field, so its caption shows an error that names the entry's
		// key.
		assertTrue( gismeteo.HourList.get( 1 ).GetEventCaption( true, false, false ).contains( "(1_21:00)" ) );
		BalanceBYWeather.City openWeather = Global.Store.WSBalanceBYWeather.GetCityByID( 2 );
		// The only daily entry is tomorrow at noon, read from the seconds in its id.
		assertEquals( Steps.Time( "@day+1 12:00" ), openWeather.DayList.get( 0 ).EventDate );
		assertTrue( openWeather.DayList.get( 0 ).GetEventCaption( true, false, false ).startsWith( "+1°…+7°" ) );
		assertEquals( Steps.Time( "@day+1 09:00" ), openWeather.HourList.get( 0 ).EventDate );
		assertTrue( openWeather.mCurrentEvent.GetEventCaption( true, false, false ).startsWith( "+5°750 мм" ) );
		// A script that only raises an exception makes account 1's next refresh fail.
		Steps.Write( "webload/weather_ru_gismeteo.xml", "<provider><exception value='Site down'/></provider>" );
		Steps.Refresh( 1 );
		gismeteo = (Gismeteo) Global.Store.WSBalanceBYWeather.GetCityByID( 1 );
		// The failure turns the current caption into the account's name and message, while the
		// three days from the last good run are kept.
		assertEquals( "Account update failed: Gismeteo Site down", gismeteo.mCurrentEvent.GetEventCaption( true, false, false ) );
		assertEquals( 3, gismeteo.DayList.size() );
	}
}
