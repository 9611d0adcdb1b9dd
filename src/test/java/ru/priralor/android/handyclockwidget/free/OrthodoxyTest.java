package ru.priralor.android.handyclockwidget.free;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OrthodoxyTest {
	/** "days caption" of the held feasts whose caption starts with one of the given texts. */
	static List<String> Feasts( String... captions ) {
		List<String> result = new ArrayList<>();
		for ( Orthodoxy.FeastEvent e : Steps.Events( Orthodoxy.FeastEvent.class ) )
			for ( String caption : captions )
				if ( e.mCaption.startsWith( caption ) )
					result.add( e.GetDaysTo() + " " + e.mCaption );
		return result;
	}

	/** Which of the days from the pinned today (0, 1, ...) are fasts. */
	static List<Integer> FastDays( int days ) {
		List<Integer> result = new ArrayList<>();
		for ( int i = 0; i < days; i++ )
			if ( Orthodoxy.IsFast( DateTime.SavedTodayLong + i * DateTime.MillsInDay ) )
				result.add( i );
		return result;
	}

	/** The orthodox calendar from @xml/orthodoxy: a fixed feast with its forefeast days, and the fasts around it. */
	@Test
	public void fixedFeasts() throws Exception {
		Steps.Prefs( "eventListWidgetShowOrthodoxyEvents", true );
		DateTime.SetCurrentDateTime( 2027, 1, 4, 10, 0, 0 );
		Steps.StartService();
		assertEquals( Arrays.asList( "0 Forefeast of the Nativity", "1 Forefeast of the Nativity", "2 Forefeast of the Nativity",
				"3 Nativity of Christ", "4 Afterfeast of the Nativity" ), Feasts( "Forefeast of the Nativity", "Nativity", "Afterfeast of the Nativity" ).subList( 0, 5 ) );
		// 4-6 January: the Nativity fast; 7-17 January: no fast, even on Wednesday and Friday
		assertEquals( Arrays.asList( 0, 1, 2 ), FastDays( 14 ) );
	}

	/** Feasts counted from Pascha (2027: 2 May) and the fasts of the spring: Great Lent, Bright Week, Wednesdays and Fridays, the Apostles' fast. */
	@Test
	public void paschaAndFasts() throws Exception {
		Steps.Prefs( "eventListWidgetShowOrthodoxyEvents", true );
		DateTime.SetCurrentDateTime( 2027, 3, 30, 10, 0, 0 );
		Steps.StartService();
		// the event window lies inside Great Lent: each day is a fast
		assertEquals( Arrays.asList( 0, 1, 2, 3, 4, 5, 6 ), FastDays( 7 ) );
		DateTime.SetCurrentDateTime( 2027, 4, 28, 10, 0, 0 );
		Steps.Update();
		assertEquals( Arrays.asList( "2 Great Friday", "4 Pascha" ), Feasts( "Great Friday", "Pascha" ) );
		// 28 April - 1 May: Holy Week; 2-9 May: Pascha and Bright Week; then Wednesday 12 and Friday 14 May
		assertEquals( Arrays.asList( 0, 1, 2, 3, 14, 16 ), FastDays( 18 ) );
		DateTime.SetCurrentDateTime( 2027, 6, 27, 10, 0, 0 );
		Steps.Update();
		// 21-27 June: Trinity week without fast; from 28 June the Apostles' fast
		assertEquals( Arrays.asList( 1, 2, 3 ), FastDays( 4 ) );
	}
}
