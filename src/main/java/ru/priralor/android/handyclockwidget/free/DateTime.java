/*
 * Formats, parses and compares dates and times for a clock widget in two forms: Calendar objects,
 * and long values holding local wall-clock milliseconds (the UTC instant plus the default time
 * zone's offset). ToLong and ToCalendar convert between the two forms, and 0 or null stands for
 * "no value" throughout. Weekday and month names come from the default locale's DateFormatSymbols
 * and fall back to app string resources when the system name is too short. "Now" is either a fixed
 * override set by SetCurrentDateTime or the system clock. SaveNow copies it into static snapshot
 * fields, which the long-based checks and the interval texts read, so SaveNow must run first for
 * those to reflect the present.
 */
package ru.priralor.android.handyclockwidget.free;

import android.text.format.DateFormat;

import java.sql.Date;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTime {

	/**
	 * When non-null, Now() returns a clone of this instead of the system clock; it is assigned
	 * only by the SetCurrentDateTime overloads.
	 */
	private static Calendar CurrentDateTime;

	/**
	 * One of the pattern keys ToDate recognises: day number followed by the month name.
	 */
	public static final String cDefaultDateFormat = "D MMMMMM";

		/**
		 * Snapshot taken by SaveNow; it starts as the class-load time, and SavedNow hands out
		 * clones of it.
		 */
		private static Calendar SavedNowVar = Calendar.getInstance();
		/**
		 * Local-millis midnight of the snapshot day, written by SetTodayLong; it stays 0 until
		 * SaveNow or SetTodayLong runs, so the long-based "today" checks depend on that call.
		 */
		public static long SavedTodayLong = 0;
		/**
		 * Snapshot instant in local millis; the long NowBetween and the long interval texts
		 * measure against it.
		 */
		public static long SavedNowLong = 0;
	public static int CurrentYear = 0;

	/**
	 * The Integer constants unbox in arithmetic: a minute is 60,000 ms and an hour is 3,600,000
	 * ms, which still fits in int before it is widened to long.
	 */
	public static final Integer MillsInSecond = 1000;
	public static final Integer MillsInMinute = MillsInSecond * 60;
	public static final long MillsInHour = MillsInMinute * 60;
	/**
	 * 86,400,000 ms; GetDate(long) and the day arithmetic assume every day has this fixed length
	 * in local millis.
	 */
	public static final long MillsInDay = MillsInHour * 24;

	/**
	 * A zero time gives a null Calendar from ToCalendar, which the Calendar overload turns into an
	 * empty string.
	 */
	public static String TimeToStringMin( long time ) {
		return TimeToStringMin( ToCalendar( time ) );
	}

	/**
	 * Chooses between 24-hour and 12-hour output using the device setting read through
	 * Global.Context.
	 */
	public static String TimeToStringMin( Calendar time ) {
		if( time != null ) {
			if( DateFormat.is24HourFormat( Global.Context ) )
				return String.format( "%02d:%02d", time.get( Calendar.HOUR_OF_DAY ), time.get( Calendar.MINUTE ) );
			else {
				// Calendar.HOUR runs from 0 to 11, so 0 is shown as 12; 00:05 becomes "12:05"
				// followed by the AM marker.
				final int hour = time.get( Calendar.HOUR );
				return String.format("%02d:%02d %s", (hour == 0 ? 12 : hour), time.get(Calendar.MINUTE), GetAMPM(time));
			}
		}
		else
			return "";
	}

	public static String GetAMPM( Calendar time ) {
		// AM_PM is 0 or 1 and indexes the two-element marker array of the default locale.
		return new DateFormatSymbols().getAmPmStrings()[ time.get( Calendar.AM_PM ) ];
	}

	public static String ToWeekDay( long time ) {
		return ToWeekDay( ToCalendar( time ));
	}

	/**
	 * Always tries the system name first, and uses the resources only when that name is too short.
	 */
	public static String ToWeekDay( Calendar date ) {
		return ToWeekDay(date.get(Calendar.DAY_OF_WEEK), true);
	}

	/**
	 * weekDay is a Calendar.DAY_OF_WEEK value (SUNDAY = 1 … SATURDAY = 7), and it indexes the
	 * array directly because slot 0 of getWeekdays is empty. An index of 0 therefore enters the
	 * fallback, matches no branch and returns an empty string, while an index of 8 or more throws.
	 */
	static String ToWeekDay( int weekDay, boolean trySystem ) {
		String day = new DateFormatSymbols().getWeekdays()[ weekDay ];
		// The fallback runs when the caller forbids system names or when the locale yields fewer
		// than 2 characters.
		if( ! trySystem || day.length() < 2 ) {
			if( weekDay == Calendar.MONDAY )
				day = Global.Context.getString( R.string.monday );
			else if( weekDay == Calendar.TUESDAY )
				day = Global.Context.getString( R.string.tuesday );
			else if( weekDay == Calendar.WEDNESDAY )
				day = Global.Context.getString( R.string.wednesday );
			else if( weekDay == Calendar.THURSDAY )
				day = Global.Context.getString( R.string.thursday );
			else if( weekDay == Calendar.FRIDAY )
				day = Global.Context.getString( R.string.friday );
			else if( weekDay == Calendar.SATURDAY )
				day = Global.Context.getString( R.string.saturday );
			else if( weekDay == Calendar.SUNDAY )
				day = Global.Context.getString( R.string.sunday );
		}
		return day;
	}

	/**
	 * A null date gives an empty string; otherwise the Calendar's DAY_OF_WEEK is passed to the int
	 * overload.
	 */
	public static String ToWeekDayShort( Calendar date ) {
		if( date != null )
			return ToWeekDayShort( date.get( Calendar.DAY_OF_WEEK ) );
		else
			return "";
	}

	public static String ToWeekDayShort( long date ) {
		return ToWeekDayShort( ToCalendar( date ) );
	}

	/**
	 * Same lookup as ToWeekDay with short names, but there is no flag to skip the system name.
	 */
	static String ToWeekDayShort( int weekDay ) {
		String day = new DateFormatSymbols().getShortWeekdays()[ weekDay ];

		if( day.length() < 2 ) {
			if ( weekDay == Calendar.MONDAY )
				day = Global.Context.getString( R.string.monday_short );
			else if ( weekDay == Calendar.TUESDAY )
				day = Global.Context.getString( R.string.tuesday_short );
			else if ( weekDay == Calendar.WEDNESDAY )
				day = Global.Context.getString( R.string.wednesday_short );
			else if ( weekDay == Calendar.THURSDAY )
				day = Global.Context.getString( R.string.thursday_short );
			else if ( weekDay == Calendar.FRIDAY )
				day = Global.Context.getString( R.string.friday_short );
			else if ( weekDay == Calendar.SATURDAY )
				day = Global.Context.getString( R.string.saturday_short );
			else if ( weekDay == Calendar.SUNDAY )
				day = Global.Context.getString( R.string.sunday_short );
		}

		// The lowercasing applies to both system and resource names, so Russian and Ukrainian
		// captions are always lower case.
		String language = Locale.getDefault().getLanguage();
		if( language.equals("ru") || language.equals("uk") ) {
			day = day.toLowerCase();
		}
		return day;
	}

	public static String ToDate( long time, String DateFormat, boolean bShowDate ) {
		return ToDate( ToCalendar( time ), DateFormat, bShowDate );
	}

	/**
	 * The month name is always computed, even for the numeric patterns. An unknown pattern keeps
	 * the default "day name" text. For example, day 5 in March with "DD.MM" gives "05.03", and
	 * with bShowDate "." and the year are appended.
	 */
	public static String ToDate( Calendar date, String dateFormat, boolean bShowDate ) {
		String year = String.valueOf( date.get( Calendar.YEAR ) );
		int day = date.get( Calendar.DAY_OF_MONTH );
		// Calendar.MONTH is zero-based, so March (2) is shown as 3.
		int month = date.get( Calendar.MONTH ) + 1;
		String monthName = ToMonthRP(date);

		String basicDate = String.format( "%d %s", day, monthName );
		if (dateFormat.equals("DD.MM")) {
			basicDate = String.format("%02d.%02d", day, month);
		} else if (dateFormat.equals("D.M")) {
			basicDate = String.format("%d.%d", day, month);
		} else if (dateFormat.equals("D MMMMMM")) {
			basicDate = String.format("%d %s", day, monthName);
			// For Czech the day and the month name are joined by a dot instead of a space.
			if (Locale.getDefault().getLanguage().equals("cs")) {
				basicDate = String.format("%d.%s", day, monthName);
			}
		} else if (dateFormat.equals("DD MMMMMM")) {
			basicDate = String.format("%02d %s", day, monthName);
			if (Locale.getDefault().getLanguage().equals("cs")) {
				basicDate = String.format("%02d.%s", day, monthName);
			}
		} else if (dateFormat.equals("MMMMMM DD")) {
			basicDate = String.format("%s %02d", monthName, day);
		} else if (dateFormat.equals("MMMMMM D")) {
			basicDate = String.format("%s %d", monthName, day);
		}
		if( ! bShowDate )
			return basicDate;
		else {
			// The year's separator follows the pattern: a space for the day-first word patterns,
			// ", " for the month-first ones, and "." for the numeric patterns or an unrecognised
			// key.
			if( dateFormat.contains(" MMMMMM") )
				return basicDate + " " + year;
			else if( dateFormat.contains("MMMMMM ") )
				return basicDate + ", " + year;
			else
				return basicDate + "." + year;
		}
	}

	/**
	 * Full month name from the default locale, with resource strings as the fallback when the
	 * system gives fewer than 3 characters.
	 */
	private static String ToMonthRP(Calendar date) {
		String monthName = new DateFormatSymbols().getMonths()[ date.get( Calendar.MONTH ) ];
		if ( monthName.length() < 3 ) {
			final int month = date.get(Calendar.MONTH);
			if ( month == Calendar.JANUARY )
				monthName = Global.Context.getString( R.string.janRP );
			else if ( month == Calendar.FEBRUARY )
				monthName = Global.Context.getString( R.string.febRP );
			else if ( month == Calendar.MARCH )
				monthName = Global.Context.getString( R.string.marRP );
			else if ( month == Calendar.APRIL )
				monthName = Global.Context.getString( R.string.aprRP );
			else if ( month == Calendar.MAY )
				monthName = Global.Context.getString( R.string.mayRP );
			else if ( month == Calendar.JUNE )
				monthName = Global.Context.getString( R.string.junRP );
			else if ( month == Calendar.JULY )
				monthName = Global.Context.getString( R.string.julRP );
			else if ( month == Calendar.AUGUST )
				monthName = Global.Context.getString( R.string.augRP );
			else if ( month == Calendar.SEPTEMBER )
				monthName = Global.Context.getString( R.string.sepRP );
			else if ( month == Calendar.OCTOBER )
				monthName = Global.Context.getString( R.string.octRP );
			else if ( month == Calendar.NOVEMBER )
				monthName = Global.Context.getString( R.string.novRP );
			else if ( month == Calendar.DECEMBER )
				monthName = Global.Context.getString( R.string.decRP );
		}
		return monthName;
	}

	/**
	 * Inverse of the resource names only. It needs an exact, case-sensitive match against each
	 * resource string and returns the zero-based Calendar month, or -1 if nothing matches.
	 */
	public static int RPToMonth( String month ) {
		if ( month.equals( Global.Context.getString( R.string.janRP ) ) )
			return Calendar.JANUARY;
		else if ( month.equals( Global.Context.getString( R.string.febRP ) ) )
			return Calendar.FEBRUARY;
		else if ( month.equals( Global.Context.getString( R.string.marRP ) ) )
			return Calendar.MARCH;
		else if ( month.equals( Global.Context.getString( R.string.aprRP ) ) )
			return Calendar.APRIL;
		else if ( month.equals( Global.Context.getString( R.string.mayRP ) ) )
			return Calendar.MAY;
		else if ( month.equals( Global.Context.getString( R.string.junRP ) ) )
			return Calendar.JUNE;
		else if ( month.equals( Global.Context.getString( R.string.julRP ) ) )
			return Calendar.JULY;
		else if ( month.equals( Global.Context.getString( R.string.augRP ) ) )
			return Calendar.AUGUST;
		else if ( month.equals( Global.Context.getString( R.string.sepRP ) ) )
			return Calendar.SEPTEMBER;
		else if ( month.equals( Global.Context.getString( R.string.octRP ) ) )
			return Calendar.OCTOBER;
		else if ( month.equals( Global.Context.getString( R.string.novRP ) ) )
			return Calendar.NOVEMBER;
		else if ( month.equals( Global.Context.getString( R.string.decRP ) ) )
			return Calendar.DECEMBER;
		else
			return -1;
	}

	/**
	 * Gives the English three-letter abbreviation for a zero-based month index; day 1 is used
	 * because every month has it.
	 */
	private static String GetShortMonth( int month ) {
		SimpleDateFormat month_date = new SimpleDateFormat("MMM", new Locale("EN"));
		return month_date.format( new Date( 2010, month, 1 ) );
	}
	/**
	 * Gives the resource abbreviation for indices 0–11; any other index goes to the default-locale
	 * "MMM" formatter.
	 */
	private static String GetShortMonthConst( int month ) {
		if ( month == Calendar.JANUARY )
			return Global.Text( R.string.janShort );
		else if ( month == Calendar.FEBRUARY )
			return Global.Text( R.string.febShort );
		else if ( month == Calendar.MARCH )
			return Global.Text( R.string.marShort );
		else if ( month == Calendar.APRIL )
			return Global.Text( R.string.aprShort );
		else if ( month == Calendar.MAY )
			return Global.Text( R.string.mayShort );
		else if ( month == Calendar.JUNE )
			return Global.Text( R.string.junShort );
		else if ( month == Calendar.JULY )
			return Global.Text( R.string.julShort );
		else if ( month == Calendar.AUGUST )
			return Global.Text( R.string.augShort );
		else if ( month == Calendar.SEPTEMBER )
			return Global.Text( R.string.sepShort );
		else if ( month == Calendar.OCTOBER )
			return Global.Text( R.string.octShort );
		else if ( month == Calendar.NOVEMBER )
			return Global.Text( R.string.novShort );
		else if ( month == Calendar.DECEMBER )
			return Global.Text( R.string.decShort );
		else {
			SimpleDateFormat month_date = new SimpleDateFormat( "MMM" );
			return month_date.format( new Date( 2010, month, 1 ) );
		}
	}

	/**
	 * Lowercases the input and removes dots, so "Jan." is compared as "jan". Months are tried in
	 * calendar order and the first prefix match wins, so "Ma" resolves to March through the
	 * English "Mar" before May is tried. Returns -1 when no month matches.
	 */
	public static int IPToMonth( String month ) {
		final String mon = month.toLowerCase().replace( ".", "" );

		if ( IsMonthIPEqualsTo(mon, R.string.jan, Calendar.JANUARY) )
			return Calendar.JANUARY;
		else if ( IsMonthIPEqualsTo( mon, R.string.feb, Calendar.FEBRUARY) )
			return Calendar.FEBRUARY;
		else if ( IsMonthIPEqualsTo(mon, R.string.mar, Calendar.MARCH) )
			return Calendar.MARCH;
		else if ( IsMonthIPEqualsTo(mon, R.string.apr, Calendar.APRIL) )
			return Calendar.APRIL;
		else if ( IsMonthIPEqualsTo(mon, R.string.may, Calendar.MAY) || mon.equals("\ufffd\ufffd\ufffd") )
			return Calendar.MAY;
		else if ( IsMonthIPEqualsTo(mon, R.string.jun, Calendar.JUNE) )
			return Calendar.JUNE;
		else if ( IsMonthIPEqualsTo(mon, R.string.jul, Calendar.JULY) )
			return Calendar.JULY;
		else if (IsMonthIPEqualsTo(mon, R.string.aug, Calendar.AUGUST) )
			return Calendar.AUGUST;
		else if (IsMonthIPEqualsTo(mon, R.string.sep, Calendar.SEPTEMBER) )
			return Calendar.SEPTEMBER;
		else if ( IsMonthIPEqualsTo(mon, R.string.oct, Calendar.OCTOBER) )
			return Calendar.OCTOBER;
		else if ( IsMonthIPEqualsTo(mon, R.string.nov, Calendar.NOVEMBER) )
			return Calendar.NOVEMBER;
		else if ( IsMonthIPEqualsTo(mon, R.string.dec, Calendar.DECEMBER ) )
			return Calendar.DECEMBER;
		else
			return -1;
	}

	/**
	 * True when the lowercased text is a prefix of any of three names for the month: the full
	 * resource name, the English abbreviation or the resource abbreviation.
	 */
	private static boolean IsMonthIPEqualsTo( String month, int caption_id, int id)
	{
		month = month.toLowerCase();
		return Global.Text( caption_id ).toLowerCase().startsWith( month )
			|| GetShortMonth( id ).toLowerCase().startsWith( month )
			|| GetShortMonthConst( id ).toLowerCase().startsWith( month );
	}

	/**
	 * Uses only the resource names, never the system locale. A MONTH value outside the twelve
	 * constants gives an empty string.
	 */
	public static String ToMonthIP( Calendar date ) {
		final int month = date.get(Calendar.MONTH);
		if ( month == Calendar.JANUARY )
			return Global.Context.getString( R.string.jan  );
		else if ( month == Calendar.FEBRUARY )
			return Global.Context.getString( R.string.feb );
		else if ( month == Calendar.MARCH )
			return Global.Context.getString( R.string.mar );
		else if ( month == Calendar.APRIL )
			return Global.Context.getString( R.string.apr );
		else if ( month == Calendar.MAY )
			return Global.Context.getString( R.string.may );
		else if ( month == Calendar.JUNE )
			return Global.Context.getString( R.string.jun );
		else if ( month == Calendar.JULY )
			return Global.Context.getString( R.string.jul );
		else if ( month == Calendar.AUGUST )
			return Global.Context.getString( R.string.aug );
		else if ( month == Calendar.SEPTEMBER )
			return Global.Context.getString( R.string.sep );
		else if ( month == Calendar.OCTOBER )
			return Global.Context.getString( R.string.oct );
		else if ( month == Calendar.NOVEMBER )
			return Global.Context.getString( R.string.nov );
		else if ( month == Calendar.DECEMBER )
			return Global.Context.getString( R.string.dec );
		else
			return "";
	}

	/**
	 * The short form always uses one abbreviation with a space. English picks the singular only
	 * when days is 1 or less. Other languages use last-digit rules: 21 ends in 1 and takes the
	 * singular word, 12 falls in 5–20 and takes the "five" form, and 23 ends in 3 and takes the
	 * "two–four" form.
	 */
	public static String DaysToString( int days, boolean in_short ) {
		final String str;
		if( in_short )
			str = Global.Context.getString( R.string.daysShort );
		else
		{
			String Language = Locale.getDefault().getLanguage();
			if( Language.equals( "en" ) ) {
				str = Global.Context.getString( days > 1 ? R.string.fiveDay : R.string.oneDay );
			} else {
				if ( days % 10 == 0 || (days >= 5 && days <= 20) )
					str = Global.Context.getString(R.string.fiveDay);
				else if (days % 10 == 1)
					str = Global.Context.getString(R.string.oneDay);
				else if (days % 10 > 1 && days % 10 <= 4)
					str = Global.Context.getString(R.string.twoFourDay);
				else
					str = Global.Context.getString(R.string.fiveDay);
			}
		}
		return String.format( "%d %s", days, str );
	}
	
	/**
	 * Same plural rules as DaysToString, but the short form joins the number and the suffix with
	 * no space, for example "5" plus the minutes suffix.
	 */
	private static String MinutesToString( int minutes, boolean in_short ) {
		final String str;
		if( in_short )
			return Integer.toString( minutes ) + Global.Context.getString( R.string.minutesShort );
		else
		{
			String Language = Locale.getDefault().getLanguage();
			if( Language.equals( "en" ) ) {
				str = Global.Context.getString( minutes > 1 ? R.string.fiveMinute : R.string.oneMinute );
			} else {
				if ( minutes % 10 == 0 || ( minutes >= 5 && minutes <= 20 ) )
					str = Global.Context.getString( R.string.fiveMinute );
				else if ( minutes % 10 == 1 )
					str = Global.Context.getString( R.string.oneMinute );
				else if( minutes % 10 > 1 && minutes % 10 <= 4 )
					str = Global.Context.getString( R.string.twoFourMinute );
				else
					str = Global.Context.getString( R.string.fiveMinute );
			}
		}
		return String.format( "%d %s", minutes, str );
	}
	
	/**
	 * Same rules for hours; bVerySort selects the suffix form with no space.
	 */
	private static String HoursToString( int Hours, boolean bVerySort  ) {
		final String str;
		if( bVerySort )
			return Integer.toString( Hours ) + Global.Context.getString( R.string.hoursShort );
		else
		{
			String Language = Locale.getDefault().getLanguage();
			if( Language.equals( "en" ) ) {
				str = Global.Context.getString( Hours > 1 ? R.string.fiveHour : R.string.oneHour );
			} else {
				if ( Hours % 10 == 0 || ( Hours >= 5 && Hours <= 20 ) )
					str = Global.Context.getString( R.string.fiveHour );
				else if ( Hours % 10 == 1 )
					str = Global.Context.getString( R.string.oneHour );
				else if( Hours % 10 > 1 && Hours % 10 <= 4 )
					str = Global.Context.getString( R.string.twoFourHour );
				else
					str = Global.Context.getString( R.string.fiveHour );
			}
		}
		return String.format( "%d %s", Hours, str );
	}

	/**
	 * Same rules for months, with the same suffix form with no space when in_short is set.
	 */
	static String MonthsToString( int months, boolean in_short ) {
		final String str;
		if( in_short )
			return Integer.toString( months ) + Global.Context.getString( R.string.monthsShort );
		else
		{
			String Language = Locale.getDefault().getLanguage();
			if( Language.equals( "en" ) ) {
				str = Global.Context.getString( months > 1 ? R.string.fiveMonth : R.string.oneMonth );
			} else {
				if ( months % 10 == 0 || ( months >= 5 && months <= 20 ) )
					str = Global.Context.getString( R.string.fiveMonth );
				else if ( months % 10 == 1 )
					str = Global.Context.getString( R.string.oneMonth );
				else if( months % 10 > 1 && months % 10 <= 4 )
					str = Global.Context.getString( R.string.twoFourMonth );
				else
					str = Global.Context.getString( R.string.fiveMonth );
			}
		}
		return String.format( "%d %s", months, str );
	}
	
	/**
	 * Same rules for weeks, with the same suffix form with no space when in_short is set.
	 */
	static String WeeksToString( int weeks, boolean in_short ) {
		final String str;
		if( in_short )
			return Integer.toString( weeks ) + Global.Context.getString( R.string.weeksShort );
		else
		{
			String Language = Locale.getDefault().getLanguage();
			if( Language.equals( "en" ) ) {
				str = Global.Context.getString( weeks > 1 ? R.string.fiveWeek : R.string.oneWeek );
			} else {
				if ( weeks % 10 == 0 || ( weeks >= 5 && weeks <= 20 ) )
					str = Global.Context.getString( R.string.fiveWeek );
				else if ( weeks % 10 == 1 )
					str = Global.Context.getString( R.string.oneWeek );
				else if( weeks % 10 > 1 && weeks % 10 <= 4 )
					str = Global.Context.getString( R.string.twoFourWeek );
				else
					str = Global.Context.getString( R.string.fiveWeek );
			}
		}
		return String.format( "%d %s", weeks, str );
	}

	/**
	 * "%tF %tT" gives year-month-day and hours:minutes:seconds; a null Calendar gives the literal
	 * text "null".
	 */
	public static String ToString( Calendar d ) {
		if( d != null )
			return String.format( "%tF %tT", d, d );
		else
			return "null";
	}

	/**
	 * A zero value converts to a null Calendar, so it prints "null".
	 */
	public static String ToString( long d ) {
		return ToString( ToCalendar( d ) ) ;
	}

	/**
	 * Reads the live Now() rather than the snapshot; both ends count as inside the range.
	 */
	public static Boolean NowBetween( Calendar begin, Calendar end ) {
		Calendar Now = Now();
		if( begin == null || end == null )
			return false;
		else
			return ! begin.after( Now ) && ! Now.after( end );
	}

	/**
	 * Compares against the SavedNowLong snapshot and treats 0 at either end as unset, which gives
	 * false.
	 */
	public static boolean NowBetween( long begin, long end ) {
		if( begin == 0 || end == 0 )
			return false;
		else
			return begin <= SavedNowLong && SavedNowLong <= end;
	}

	/**
	 * Half-open range: from the snapshot midnight up to, but not including, the next midnight.
	 */
	public static boolean IsTodayDate( long date ) {
		if( date == 0 )
			return false;

		return SavedTodayLong <= date && date < SavedTodayLong + MillsInDay;
	}

	/**
	 * Calendar.equals also requires matching calendar parameters such as the time zone, not just
	 * the same midnight.
	 */
	static boolean IsTodayDate( Calendar date ) {
		if( date != null )
			return GetDate( date ).equals( DateTime.Today() );
		else
			return false;
	}

	/**
	 * Both ends count as inside, and any null gives false.
	 */
	public static boolean Between( Calendar Begin, Calendar Value, Calendar End ) {
		return ! ( Begin == null || Value == null || End == null ) &&
				! ( Value.before( Begin ) || Value.after( End ) );
	}

	/**
	 * Both ends count as outside, and any null gives false.
	 */
	public static boolean BetweenNotIncluding( Calendar Begin, Calendar Value, Calendar End )
	{
		return ! ( Begin == null || Value == null || End == null ) &&
				Value.after( Begin ) &&
				Value.before( End );
	}


	/**
	 * month is one-based here. The milliseconds are not reset, so they keep the value from
	 * getInstance. The snapshots are refreshed at once so that the long-based checks see the
	 * override.
	 */
	public static void SetCurrentDateTime( int year, int month, int day, int hour, int minute, int second ) {
		CurrentDateTime = Calendar.getInstance();
		CurrentDateTime.set( year, month - 1, day, hour, minute, second );
		SaveNow();
	}

	/**
	 * Expects the fixed-position "yyyy-MM-dd HH:mm" layout that GetDateTime parses.
	 */
	public static void SetCurrentDateTime( String time ) {
		CurrentDateTime = GetDateTime( time );
		SaveNow();
	}

	/**
	 * Always based on the system clock, even when an override is set, and converted to local
	 * millis like ToLong.
	 */
	public static long NowLong() {
		long value = System.currentTimeMillis();
		return value + TimeZone.getDefault().getOffset( value );
	}

	/**
	 * Returns a clone so that callers cannot change the stored override.
	 */
	public static Calendar Now() {
		if( CurrentDateTime != null )
			return (Calendar) CurrentDateTime.clone();
		else
			return Calendar.getInstance();
	}

	/**
	 * Midnight of the current day, taken from Now(), so it follows the override when one is set.
	 */
	public static Calendar Today() {
		Calendar Date = Now();
		Date.set( Calendar.HOUR_OF_DAY, 0 );
		Date.set( Calendar.MINUTE, 0 );
		Date.set( Calendar.SECOND, 0 );
		Date.set( Calendar.MILLISECOND, 0 );
		return Date;
	}

	/**
	 * Truncates to midnight before adding a day, unlike PreviousDay and AddDays, which shift the
	 * value as it is.
	 */
	static long NextDay( long date ) {
		return GetDate( date ) + MillsInDay;
	}

	static Calendar NextDay( Calendar date ) {
		Calendar result = (Calendar)date.clone();
		result.add( Calendar.DATE, 1 );
		return result;
	}

	static long PreviousDay( long date ) {
		return date - MillsInDay;
	}

	static Calendar PreviousDay( Calendar date ) {
		Calendar result = (Calendar)date.clone();
		result.add( Calendar.DATE, -1 );
		return result;
	}

	/**
	 * value * MillsInDay is done in long, so large day counts do not overflow int.
	 */
	static long AddDays( long date, int value ) {
		return date + value * MillsInDay;
	}

	/**
	 * Month is one-based; the call delegates with the time fields at zero.
	 */
	public static Calendar GetCalendar( int Year, int Month, int Day )
	{
		return  GetCalendar( Year, Month, Day, 0, 0, 0 );
	}

	/**
	 * Month is one-based, and milliseconds are zeroed so that two results for the same fields
	 * compare equal.
	 */
	public static Calendar GetCalendar( int Year, int Month, int Day, int Hour, int Minute, int Second ) {
		Calendar result = Calendar.getInstance();
		result.set( Year, Month - 1, Day, Hour, Minute, Second );
		result.set(Calendar.MILLISECOND, 0);
		return  result;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on text that is not a number.
	 */
	public static long GetCalendarLong(String Year, String Month, String Day) {
		return ToLong( GetCalendar( Year, Month, Day, "0", "0", "0" ) );
	}

	public static long GetCalendarLong(String Year, String Month, String Day, String Hour, String Minute, String Second) {
		return ToLong( GetCalendar( Year, Month, Day, Hour, Minute, Second ));
	}

	public static Calendar GetCalendar(String Year, String Month, String Day, String Hour, String Minute, String Second) {
		return GetCalendar( Integer.parseInt( Year ), Integer.parseInt( Month ), Integer.parseInt( Day ), Integer.parseInt( Hour ), Integer.parseInt( Minute ), Integer.parseInt( Second ) );
	}

	/**
	 * Reads fixed offsets: year 0–4, month 5–7, day 8–10, hour 11–13 and minute 14–16; seconds and
	 * milliseconds are zero. A null string gives null, and a string shorter than 16 characters
	 * throws.
	 */
	private static Calendar GetDateTime( String s )
	{
		if( s != null && s.length() >= 0 ) {
			Calendar result = Calendar.getInstance();
			result.set( Integer.parseInt( s.substring( 0, 4 ) ), Integer.parseInt( s.substring( 5, 7 ) ) - 1, Integer.parseInt( s.substring( 8, 10 ) ), Integer.parseInt( s.substring( 11, 13 ) ), Integer.parseInt( s.substring( 14, 16 ) ), 0 );
			result.set(Calendar.MILLISECOND, 0);
			return result;
		}
		else
			return null;
	}

	/**
	 * Parses "yyyy-MM-dd" by position; null or empty text gives null, and the time is set to
	 * midnight.
	 */
	public static Calendar GetDateFromString(String s)
	{
		if( s != null && ! s.equals("") )
		{
			Calendar result = Calendar.getInstance();
			result.set( Integer.parseInt( s.substring( 0, 4 ) ), Integer.parseInt( s.substring( 5, 7 ) ) - 1, Integer.parseInt( s.substring( 8, 10 ) ) , 0, 0, 0 );
			result.set(Calendar.MILLISECOND, 0);
			return result;
		}
		else
			return null;
	}

	/**
	 * Produces the same "yyyy-MM-dd" layout that GetDateFromString reads back, with the month
	 * converted to one-based.
	 */
	public static String DateToString(Calendar date)
	{
		if( date != null )
			return String.format( "%04d-%02d-%02d", date.get( Calendar.YEAR), date.get( Calendar.MONTH) + 1, date.get( Calendar.DATE) );
		else
			return null;
	}

	public static String GetStringFromDate( long date )
	{
		return DateToString( ToCalendar( date ) );
	}

	/**
	 * Works on a clone, so the caller's Calendar keeps its time of day.
	 */
	public static Calendar GetDate( Calendar time )
	{
		if( time != null )
		{
			Calendar date = (Calendar)time.clone();
			date.set( Calendar.HOUR_OF_DAY, 0 );
			date.set( Calendar.MINUTE, 0 );
			date.set( Calendar.SECOND, 0 );
			date.set( Calendar.MILLISECOND, 0 );
			return date;
		}
		else
			return null;
	}

	/**
	 * Because the value is already local millis, subtracting the remainder of a day lands on local
	 * midnight; for example, 129,600,000 (1.5 days) becomes 86,400,000.
	 */
	public static long GetDate( long time ) {
		return time - time % MillsInDay;
	}

	/**
	 * Integer division truncates toward zero, so 36 hours gives 1. The result is positive when
	 * first is later than second.
	 */
	public static int GetDaysBetween( long first, long second ) {
		return (int) ((first-second) / MillsInDay);
	}

	public static Calendar Tomorrow() {
		Calendar tomorrow = Today();
		tomorrow.add( Calendar.DATE, 1 );
		return tomorrow;
	}

	/**
	 * Derived from the snapshot midnight, so it is only current after SaveNow.
	 */
	public static long SavedTomorrowLong() {
		return SavedTodayLong + MillsInDay;
	}

	public static Calendar Yesterday() {
		Calendar Yesterday = Today();
		Yesterday.add( Calendar.DATE, -1 );
		return Yesterday;
	}


	/**
	 * Also derived from the snapshot midnight rather than the live clock.
	 */
	public static long YesterdayLong() {
		return SavedTodayLong - MillsInDay;
	}

	// long values hold local time in milliseconds; convert back to UTC for the Calendar
	public static Calendar ToCalendar( long time ) {
		// 0 is the "no value" marker, so it maps to null instead of to the epoch.
		if( time != 0 ) {
			final Calendar result = Calendar.getInstance();
			result.setTimeInMillis( time - TimeZone.getDefault().getOffset( time ) );
			return result;
		}
		else
			return null;
	}

	/**
	 * The value is set as a raw UTC instant with no offset conversion; Today() only supplies the
	 * instance, and every field is then replaced.
	 */
	static Calendar Get( long time ) {
		Calendar result = Today();
		result.setTimeInMillis( time );
		return result;
	}

	/**
	 * Month is zero-based here, unlike GetCalendar. It tries to return a Calendar whose DATE
	 * equals Day when setting midnight lands on a different hour.
	 */
	static Calendar GetCalendarWithShift(int Year, int Month, int Day) {
		Calendar result = Calendar.getInstance();
		result.set( Year, Month, Day, 0, 0, 0 );
		result.set( Calendar.MILLISECOND, 0 );
		// If midnight came out as 01:00, 23 hours are added to reach the next midnight. DATE is
		// then Day + 1, so the block below steps one day back and returns that result when its
		// DATE matches.
		int Hour = result.get( Calendar.HOUR_OF_DAY );
		if( Hour != 0 )
			result.add( Calendar.HOUR_OF_DAY, 24 - Hour );
		// Tries the previous day first and then the next day. If neither has DATE equal to Day,
		// the shifted result is returned as it is.
		if( result.get( Calendar.DATE ) != Day )
		{
			Calendar temp = (Calendar)result.clone();
			temp.add( Calendar.DATE, -1 );
			if( temp.get( Calendar.DATE ) != Day )
			{
				temp = (Calendar)result.clone();
				temp.add( Calendar.DATE, 1 );
			}
			if( temp.get( Calendar.DATE ) == Day )
				return temp;
		}
		return result;
	}

	/**
	 * substring(0, 1) throws on an empty string, so callers must pass at least one character.
	 */
	static String FirstCharToUpper( String str ) {
		return str.substring( 0, 1 ).toUpperCase() + str.substring( 1, str.length() );
	}

	/**
	 * Two nulls count as equal and one null as unequal. Otherwise clones are moved to the default
	 * zone so that the caller's objects are untouched, and then Calendar.equals compares instant
	 * and settings.
	 */
	static boolean DatesAreEqual( Calendar date1, Calendar date2 ) {
		if( date1 == null && date2 == null )
			return true;
		else if( date1 == null || date2 == null )
			return false;
		else
		{
			date1 = (Calendar)date1.clone();
			date2 = (Calendar)date2.clone();
			date1.setTimeZone( TimeZone.getDefault() );
			date2.setTimeZone( TimeZone.getDefault() );
			return  date1.equals( date2 );
		}
	}

	/**
	 * Passes true as the Hours flag, and IntervalShort goes to the caption flag.
	 */
	public static String IntervalFromNowToString( long Value, boolean Absolute, boolean IntervalShort ) {
		return IntervalFromNowToString( Value, Absolute, true, IntervalShort );
	}

	/**
	 * Measures the distance from the SavedNowLong snapshot, so the result is only current after
	 * SaveNow.
	 */
	private static String IntervalFromNowToString( long Value, boolean Absolute, boolean Hours, boolean ForCaption ) {
		return IntervalFromNowToStringInner( Value - SavedNowLong, Absolute, Hours, ForCaption );
	}

	/**
	 * The caller's ForCaption goes into the Hours slot, and the caption flag passed on is always
	 * false.
	 */
	public static String IntervalFromNowToString( Calendar Value, boolean Absolute, boolean ForCaption ) {
		return IntervalFromNowToStringInner( ToLong( Value ) - SavedNowLong, Absolute, ForCaption, false);
	}

	/**
	 * IntervalShort becomes the Absolute flag, so it drops the sign and also selects the short
	 * unit forms.
	 */
	public static String IntervalFromNowToString( Calendar Value, boolean IntervalShort ) {
		return IntervalFromNowToString( Value, IntervalShort, false );
	}

	/**
	 * Absolute does double duty here: it discards the direction and is passed on as the
	 * short-units flag.
	 */
	private static String IntervalFromNowToStringInner( long Value, boolean Absolute, boolean Hours, boolean ForCaption )
	{
		if( Absolute )
			Value = Math.abs( Value );
		final String Interval = MilliSecIntervalToString( Value, Absolute, Hours, ForCaption );
		// The text is empty when the distance is under a minute, or under a day in caption mode.
		// The absolute form then shows "0" with the minutes suffix, and the signed form shows the
		// "right now" resource.
		if( Interval.length() == 0 ) {
			if( Absolute )
				return MinutesToString( 0, Absolute );
			else
				return Global.Context.getString( R.string.rightNow );
		}
		else
		{
			// MilliSecIntervalToString drops the sign, so the direction word is chosen here from
			// the signed value: a prefix for a minute or more ahead, and a suffix for a minute or
			// more behind.
			if( ! Absolute )
			{
				if( Value >= MillsInMinute )
					return Global.Context.getString( R.string.timeIntervalInFuture ) + " " + Interval.trim();
				else if( Value <= -MillsInMinute )
					return Interval.trim() + " " + Global.Context.getString( R.string.timeIntervalInPast );
				else
					return Interval;
			}
			else
				return Interval;
		}
	}

	/**
	 * Local midnight of the date plus the given time; for example, 7 and 30 add 25,200,000 and
	 * 1,800,000 ms.
	 */
	public static long GetDateWithTime( long date, int hours, int minutes ) {
		return DateTime.GetDate(date) + hours * DateTime.MillsInHour + minutes * DateTime.MillsInMinute;
	}

	/**
	 * Uses the short units with the hour limits on; an interval under a minute becomes "0" with
	 * the minutes suffix.
	 */
	static String IntervalToStringShortCaption( long value ) {
		final String interval = MilliSecIntervalToString( Math.abs(value), true, true, false );
		return interval.length() == 0 ? DateTime.MinutesToString(0, true) : interval;
	}

	/**
	 * The value is split into whole days, hours and minutes of its absolute value. For example,
	 * 5,400,000 ms gives 0 days, 1 hour and 30 minutes.
	 */
	public static String MilliSecIntervalToString( long value, boolean in_short, boolean bHour, boolean bShortCaption ) {
		value = Math.abs( value );
		long days = value / MillsInDay;
		final long hours = (value % MillsInDay) / MillsInHour;
		final long minutes = (value % MillsInHour) / MillsInMinute;
		String result = "";
		// The days text already contains a space between the number and the word, even in short
		// mode.
		if( days > 0 )
			result = result.trim() + DateTime.DaysToString((int)days, in_short);
		if( ! bShortCaption )
		{
			// With bHour set, hours are dropped once there are 5 or more days; without it they
			// always appear when non-zero.
			if( hours > 0 && ( days < 5 || ! bHour ) )
				result = result.trim() + " " + HoursToString( (int)hours, in_short );
			// Minutes appear only when there are no whole days, and with bHour also only when
			// hours are under 12; so 2 days 3 hours 15 minutes shows no minutes.
			if( minutes > 0 && ( hours < 12 || ! bHour ) && days == 0 )
				result = result.trim() + " " + MinutesToString( (int)minutes, in_short );
		}
		return result.trim();
	}


	/**
	 * Takes the snapshot first and then derives the long time, the year and the midnight from it.
	 * Run this before the long-based checks and interval texts.
	 */
	public static void SaveNow() {
		SavedNowVar = Now();
		SavedNowLong = ToLong( SavedNow() );
		CurrentYear = SavedNowVar.get( Calendar.YEAR );
		// SetTodayLong reads Now() again rather than the snapshot; with an override both give the
		// same day.
		SetTodayLong();
	}

	public static Calendar SavedNow() {
		return (Calendar)SavedNowVar.clone();
	}

	/**
	 * Adds the zone offset at that instant; in a UTC+3 zone 10,800,000 ms are added. A null
	 * Calendar maps to the 0 marker.
	 */
	public static long ToLong( Calendar calendar ) {
		if( calendar != null ) {
			return calendar.getTimeInMillis() + TimeZone.getDefault().getOffset( calendar.getTimeInMillis() );
		}
		else
			return 0;
	}

	/**
	 * Strips the zone offset from a local-millis value and keeps 0 as the "no value" marker.
	 */
	public static long LongToUTC( long date ) {
		if( date == 0 )
			return 0;
		else
			return date - TimeZone.getDefault().getOffset( date );
	}

	/**
	 * Adds the zone offset to a UTC value, the same conversion as ToLong, and keeps 0 as the "no
	 * value" marker.
	 */
	public static long UTCToLong( long date ) {
		if( date == 0 )
			return 0;
		else
			return date + TimeZone.getDefault().getOffset( date );
	}

	/**
	 * Renumbers the week to start on Monday: MONDAY (2) becomes 1 and SUNDAY (1) becomes 7.
	 */
	public static int GetWeekDay( Calendar Time ) {
		final int Result = Time.get( Calendar.DAY_OF_WEEK );
		if( Result == 1 )
			return 7;
		else
			return Result - 1;
	}


	/**
	 * Stores the local-millis midnight of the current Now(), so the override is honoured.
	 */
	public static void SetTodayLong()
	{
		SavedTodayLong = GetDate( ToLong( Now() ) );
	}

	/**
	 * Both ends are included; 0 in any argument counts as unset and gives false.
	 */
	public static boolean Between( long Begin, long Value, long End )
	{
		return ! ( Begin == 0 || Value == 0 || End == 0 ) &&
			! ( Value < Begin || Value > End );
	}

	/**
	 * Both ends are excluded; 0 in any argument counts as unset and gives false.
	 */
	public static boolean BetweenNotIncluding( long Begin, long Value, long End ) {
		return ! ( Begin == 0 || Value == 0 || End == 0 ) &&
				Value > Begin &&
				Value < End;
	}
	/**
	 * Two 0 markers count as equal; if only one is 0, the values are unequal.
	 */
	static boolean DatesAreEqual( long date1, long date2 ) {
		if( date1 == 0 && date2 == 0 )
			return true;
		else if( date1 == 0 || date2 == 0 )
			return false;
		else
			return  date1 == date2;
	}
}
