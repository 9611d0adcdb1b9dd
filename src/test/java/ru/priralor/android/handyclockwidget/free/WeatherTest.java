package ru.priralor.android.handyclockwidget.free;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	Steps.Server mServer;
	String mToday, mTomorrow;

	@Before
	public void setUp() throws Exception {
		mServer = new Steps.Server();
		mToday = new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( Steps.Time( "@day" ) );
		mTomorrow = new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( Steps.Time( "@day+1" ) );
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	static String Day( String date, int max, int min, String sunrise, String sunset ) {
		return "{\"time\":\"" + date + "\",\"max\":" + max + ",\"min\":" + min + ",\"feels\":-6,\"ws\":5,\"wd\":270,\"pop\":60,\"w\":71,\"uv\":1,"
				+ "\"sunrise\":\"" + date + "T" + sunrise + "\",\"sunset\":\"" + date + "T" + sunset + "\",\"rain\":0,\"showers\":0,\"snow\":2.5,\"rad\":3,\"gust\":12}";
	}

	/** An Open-Meteo account of the web-load list: its run against the server gives the current, day, hour and sun events and the widget's weather panel. */
	@Test
	public void openMeteoAccountGivesWeather() throws Exception {
		mServer.Pages.put( "/v1/forecast", "{\"current\":{\"t\":-3.4,\"ws\":4.2,\"wd\":270,\"p\":1013,\"h\":80,\"a\":-7,\"c\":90,\"w\":71},"
				+ "\"daily\":[" + Day( mToday, 1, -5, "08:05", "16:23" ) + "," + Day( mTomorrow, 4, -2, "08:06", "16:22" ) + "],"
				+ "\"hourly\":[{\"time\":\"" + mTomorrow + "T09:00\",\"t\":-2,\"h\":85,\"dew\":-4,\"a\":-6,\"pop\":70,\"prec\":1.2,\"w\":73,\"c\":100,\"ws\":6,\"wd\":180,\"uv\":0,\"p\":1000,\"gust\":14,\"rain\":0,\"showers\":0,\"snow\":1.2}]}" );
		Steps.WebLoad( mServer, "weather_openmeteoapi.xml", "<request url='${provider.url}/v1/forecast?latitude=${property.latitude}&amp;longitude=${property.longitude}'><json>"
				+ "<json name='current'><balance name='h__current' type='text' value='${json.t} - ${json.ws} - ${json.wd} - ${json.p} - ${json.h} - ${json.a} - ${json.c} - ${json.w}'/></json>"
				+ "<jsonarray name='daily'><foreach><balance name='h__daily_${json.time}' type='text' value='d - ${json.max} - ${json.min} - ${json.feels} - ${json.ws} - ${json.wd} - ${json.pop} - ${json.w} - ${json.uv}"
				+ " - ${json.sunrise} - ${json.sunset} - ${json.rain} - ${json.showers} - ${json.snow} - ${json.rad} - ${json.gust}'/></foreach></jsonarray>"
				+ "<jsonarray name='hourly'><foreach><balance name='h__hourly_${json.time}' type='text' value='h - ${json.t} - ${json.h} - ${json.dew} - ${json.a} - ${json.pop} - ${json.prec} - ${json.w} - ${json.c}"
				+ " - ${json.ws} - ${json.wd} - ${json.uv} - ${json.p} - ${json.gust} - ${json.rain} - ${json.showers} - ${json.snow}'/></foreach></jsonarray></json></request>"
				+ "<plan value='Moscow'/>",
				"<account name='Weather' provider='weather_openmeteoapi.xml' latitude='55.7' longitude='37.6' id='1'/>" );
		Steps.Refresh( 1 );
		assertEquals( "latitude=55.7&longitude=37.6", mServer.Queries.get( "/v1/forecast" ) );
		OpenMeteoAPIWeather.OpenMeteoAPI city = (OpenMeteoAPIWeather.OpenMeteoAPI) Global.Store.WSBalanceBYWeather.GetCityByID( 1 );
		assertTrue( city.mCurrentEvent.GetEventCaption( true, false, false ), city.mCurrentEvent.GetEventCaption( true, false, false ).startsWith( "-3°760 мм, -7°к, 4м/с З, Вл:80%" ) );
		assertTrue( city.mCurrentEvent.GetEventCaption( true, false, false ).contains( "Moscow" ) );
		assertEquals( 2, city.DayList.size() );
		assertEquals( Steps.Time( "@day+1" ), city.DayList.get( 1 ).EventDate );
		assertTrue( city.DayList.get( 1 ).GetEventCaption( true, false, false ).startsWith( "-2°…+4°, 750 мм" ) );
		assertEquals( Steps.Time( "@day+1 09:00" ), city.HourList.get( 0 ).EventDate );
		assertEquals( Steps.Time( "@day 08:05" ), city.Sunrize.EventDate );
		assertEquals( Steps.Time( "@day 16:23" ), city.Sundown.EventDate );
		String widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "-3°" ) && widget.contains( "+4°" ) && !widget.contains( "1013" ) );
	}

	static String Balance( String key, String value ) {
		return "<balance id='h__" + key + "' name='" + key + "' type='text' value='" + value + "'/>";
	}

	/** Seconds as the OpenWeather entries carry them (the app adds the zone's offset). */
	static long Seconds( String time ) {
		long local = Steps.Time( time );
		return ( local - java.util.TimeZone.getDefault().getOffset( local ) ) / 1000;
	}

	/** Gismeteo and OpenWeather entries: day dates from "DD.MM" and seconds, month entries only for days without a day entry, 3-hour Gismeteo blocks
	 * counted from the update day, sun times, the day's geomagnetic maximum, a malformed entry shown as its error, and a failed account. */
	@Test
	public void gismeteoAndOpenWeatherEntries() throws Exception {
		String today = new SimpleDateFormat( "dd.MM", Locale.US ).format( Steps.Time( "@day" ) ), tomorrow = new SimpleDateFormat( "dd.MM", Locale.US ).format( Steps.Time( "@day+1" ) );
		Steps.Write( "webload/weather_ru_gismeteo.xml", "<provider>" + Balance( "current", "-2 - 3 - С - 744 - 84 - +4 - Пасмурно - x - 08:05 - 16:23 - 08:18 - 22%" )
				+ Balance( "day1", today + "СР - Ясно - +8 - +0 - 764 - 66 - З - 5 - +21" ) + Balance( "day2", tomorrow + "ЧТ - Облачно - +9 - +5 - 744 - 86 - СЗ - 3 - +7" )
				+ Balance( "month " + tomorrow.substring( 0, 2 ), "-9 - -1 - Снег" ) + Balance( "month " + new SimpleDateFormat( "dd", Locale.US ).format( Steps.Time( "@day+2" ) ), "-1 - +3 - Облачно" )
				+ Balance( "2_15:00", "Пасмурно, дождь - +16 - 750 - СЗ - 2 - 61 - +16 - 3" ) + Balance( "1_21:00", "Ясно" ) + "<plan value='Omsk'/></provider>" );
		Steps.WebLoad( mServer, "weather_openweatherapi.xml", Balance( "current", "+5 - 3 - 90 - 750 - 70 - +2 - ясно - x - 01d - x - 1" )
				+ Balance( "daily_" + Seconds( "@day+1 12:00" ), "+7 - +1 - +5 - 60 - 4 - 180 - 752 - 40 - 30 - облачно - x - 02d - x - " + Seconds( "@day+1 07:50" ) + " - " + Seconds( "@day+1 17:10" ) + " - 0.5 - 2" )
				+ Balance( "hourly_" + Seconds( "@day+1 09:00" ), "+3 - +1 - 80 - 5 - 200 - 748 - 90 - 80 - дождь - x - 10d - x - 0" ),
				"<account name='Gismeteo' provider='weather_ru_gismeteo.xml' id='1'/><account name='OpenWeather' provider='weather_openweatherapi.xml' id='2'/>" );
		Steps.Refresh( 1 );
		Steps.Refresh( 2 );
		Gismeteo gismeteo = (Gismeteo) Global.Store.WSBalanceBYWeather.GetCityByID( 1 );
		assertEquals( 3, gismeteo.DayList.size() );
		assertEquals( Steps.Time( "@day+2" ), gismeteo.DayList.get( 2 ).EventDate );
		assertEquals( Steps.Time( "@day 08:05" ), gismeteo.Sunrize.EventDate );
		String current = gismeteo.mCurrentEvent.GetEventCaption( true, false, false );
		assertTrue( current, current.contains( "+4°" ) && current.contains( "В:08:05" ) && current.contains( "Omsk" ) );
		assertTrue( gismeteo.DayList.get( 1 ).GetEventCaption( true, false, false ).contains( "3 б" ) );
		assertEquals( Steps.Time( "@day+1 15:00" ), gismeteo.HourList.get( 0 ).EventDate );
		assertEquals( Steps.Time( "@day+1 18:00" ), gismeteo.HourList.get( 0 ).Info_2.Ends );
		assertTrue( gismeteo.HourList.get( 1 ).GetEventCaption( true, false, false ).contains( "(1_21:00)" ) );
		BalanceBYWeather.City openWeather = Global.Store.WSBalanceBYWeather.GetCityByID( 2 );
		assertEquals( Steps.Time( "@day+1 12:00" ), openWeather.DayList.get( 0 ).EventDate );
		assertTrue( openWeather.DayList.get( 0 ).GetEventCaption( true, false, false ).startsWith( "+1°…+7°" ) );
		assertEquals( Steps.Time( "@day+1 09:00" ), openWeather.HourList.get( 0 ).EventDate );
		assertTrue( openWeather.mCurrentEvent.GetEventCaption( true, false, false ).startsWith( "+5°750 мм" ) );
		Steps.Write( "webload/weather_ru_gismeteo.xml", "<provider><exception value='Site down'/></provider>" );
		Steps.Refresh( 1 );
		gismeteo = (Gismeteo) Global.Store.WSBalanceBYWeather.GetCityByID( 1 );
		assertEquals( "Account update failed: Gismeteo Site down", gismeteo.mCurrentEvent.GetEventCaption( true, false, false ) );
		assertEquals( 3, gismeteo.DayList.size() );
	}
}
