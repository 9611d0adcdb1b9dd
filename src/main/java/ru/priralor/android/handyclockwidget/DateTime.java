/*
 * Formats, parses and compares dates for the widget in two forms: Calendar objects, and "long"
 * dates, which are local wall-clock milliseconds (UTC millis plus the default zone offset) where
 * zero stands for no date. CalendarToLong, LongToCalendar, LongToUTC and UTCToLong convert between
 * the forms. Now() reads either the system clock or a clock fixed by SetCurrentDateTime. SaveNow()
 * snapshots that clock into static fields, which the long-based NowBetween, IsTodayDate and
 * IntervalFromNowToString read, so SaveNow must run before them. Text output mixes
 * DateFormatSymbols with app resource strings, picked by the length of the system name and by the
 * default locale's language.
 */
package ru.priralor.android.handyclockwidget;

import android.text.format.DateFormat;

import java.sql.Date;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stateless apart from the static clock override and the saved "now" snapshot, which every caller
 * in the process shares.
 */
public final class DateTime {

	/**
	 * One of the format keys that ToDate recognises.
	 */
	public final static String cDefaultDateFormat = "D MMMMMM";
	/**
	 * When null, Now() uses the system clock; once set by SetCurrentDateTime, Now() returns copies
	 * of this fixed instant, which does not advance.
	 */
	private static Calendar CurrentDateTime = null;
	/**
	 * Holds the system time at class load until SaveNow replaces it with the current Now().
	 */
	static Calendar SavedNowVar = Calendar.getInstance();
	/**
	 * Local midnight of the saved day in long form; zero until SaveNow runs, so IsTodayDate and
	 * SavedTomorrowLong assume SaveNow has been called.
	 */
	public static long SavedTodayLong = 0;
	/**
	 * Saved "now" in long form, compared against by NowBetween(long) and the long interval
	 * methods.
	 */
	public static long SavedNowLong = 0;
	/**
	 * Year of the last SaveNow snapshot.
	 */
	public static int CurrentYear = 0;
	
	/**
	 * A zero date becomes a null Calendar, which the overload below turns into an empty string.
	 */
	public static String TimeToStringMin( long date ) {
		return TimeToStringMin( LongToCalendar( date ) );
	}
	
	/**
	 * Hour style follows the device's 24-hour setting read through Global.Context.
	 */
	public static String TimeToStringMin( Calendar date ) {
		
		String Result="";
		if ( date != null ) {
			boolean timeformat24H = DateFormat.is24HourFormat( Global.Context );
			if ( timeformat24H )
				Result = String.format( "%02d:%02d", date.get( Calendar.HOUR_OF_DAY ), date.get( Calendar.MINUTE ) );
			else {
				// Calendar.HOUR runs 0..11, so midnight and noon read as 0 and are shown as 12,
				// e.g. 00:05 gives "12:05" plus the AM string.
				int Hour = date.get( Calendar.HOUR );
				if ( Hour == 0 )
					Hour = 12;
				Result = String.format( "%02d:%02d %s", Hour, date.get( Calendar.MINUTE ), GetAMPM( date ) );
			}
		}
		return Result;
	}
	
	/**
	 * AM_PM is 0 or 1 and indexes the default locale's two AM/PM strings.
	 */
	public static String GetAMPM( Calendar date ) {
		String AMPM = new DateFormatSymbols().getAmPmStrings()[date.get( Calendar.AM_PM )];
		return AMPM;
	}
	
	public static String ToWeekDay( long date ) {
		return ToWeekDay( LongToCalendar( date ) );
	}
	
	/**
	 * The date must be non-null; a zero long from the overload above would fail here.
	 */
	public static String ToWeekDay( Calendar date ) {
		return ToWeekDay( date.get( Calendar.DAY_OF_WEEK ), true );
	}
		
	/**
	 * DateFormatSymbols.getWeekdays() is indexed by the Calendar constants 1..7, so weekDay must
	 * be one of them.
	 */
	static String ToWeekDay( int weekDay, boolean trySystem )		
	{
		String Result = new DateFormatSymbols().getWeekdays()[weekDay];
		// Resource names are used when asked for, or when the system name is shorter than two
		// characters; any weekDay outside the seven constants keeps the system value.
		if ( !trySystem || Result.length() < 2 ) {
			if ( weekDay == Calendar.MONDAY )
				Result = Global.Context.getString( R.string.monday );
			else if ( weekDay == Calendar.TUESDAY )
				Result = Global.Context.getString( R.string.tuesday );
			else if ( weekDay == Calendar.WEDNESDAY )
				Result = Global.Context.getString( R.string.wednesday );
			else if ( weekDay == Calendar.THURSDAY )
				Result = Global.Context.getString( R.string.thursday );
			else if ( weekDay == Calendar.FRIDAY )
				Result = Global.Context.getString( R.string.friday );
			else if ( weekDay == Calendar.SATURDAY )
				Result = Global.Context.getString( R.string.saturday );
			else if ( weekDay == Calendar.SUNDAY )
				Result = Global.Context.getString( R.string.sunday );
		}
		return Result; 
	}
	public static String ToWeekDayShort( Calendar date ) {
		return date != null ? ToWeekDayShort( date.get( Calendar.DAY_OF_WEEK ) ) : "";
	}
		 		
	public static String ToWeekDayShort( long date ) {
		return ToWeekDayShort( LongToCalendar( date ) );
	}

	/**
	 * Like ToWeekDay, but with short names and no option to skip the system names.
	 */
	static String ToWeekDayShort( int weekDay ) {
		String Result = new DateFormatSymbols().getShortWeekdays()[weekDay];
		
		if( Result.length() < 2 ) {
			if ( weekDay == Calendar.MONDAY )
				Result = Global.Context.getString( R.string.monday_short );
			else if ( weekDay == Calendar.TUESDAY )
				Result = Global.Context.getString( R.string.tuesday_short );
			else if ( weekDay == Calendar.WEDNESDAY )
				Result = Global.Context.getString( R.string.wednesday_short );
			else if ( weekDay == Calendar.THURSDAY )
				Result = Global.Context.getString( R.string.thursday_short );
			else if ( weekDay == Calendar.FRIDAY )
				Result = Global.Context.getString( R.string.friday_short );
			else if ( weekDay == Calendar.SATURDAY )
				Result = Global.Context.getString( R.string.saturday_short );
			else if ( weekDay == Calendar.SUNDAY )
				Result = Global.Context.getString( R.string.sunday_short );
		}
		// Lowercases only when the default language is Russian; other locales keep the system or
		// resource casing.
		if ( Locale.getDefault().getLanguage().equals( "ru" ) )
			Result = Result.toLowerCase();
		return Result;
	}
	
	public static String ToDate( long date, String format, boolean withYear ) {
		return ToDate( LongToCalendar( date ), format, withYear );
	}
	
	/**
	 * The date must be non-null. The month name is always looked up, even for the purely numeric
	 * formats.
	 */
	public static String ToDate( Calendar date, String format, boolean withYear ) {	
		String Result;
		String year = String.valueOf( String.valueOf( date.get( Calendar.YEAR ) ) ) ;
		int day = date.get( Calendar.DAY_OF_MONTH );
		int month = date.get( Calendar.MONTH )+1;
		String monthText = ToMonthRP( date );
		
		// Day and month are 1-based here; day 5 with Calendar month 2 gives "05.03" for "DD.MM"
		// and "5.3" for "D.M".
		if ( format.equals( "DD.MM" ) )
			Result = String.format( "%02d.%02d", day, month );
		else if ( format.equals( "D.M" ) )	
			Result = String.format( "%d.%d", day, month );
		else if ( format.equals( "DD MMMMMM" ) ) {
			Result = String.format( "%02d %s", day, monthText );
			// For Czech the day is followed by a dot with no space.
			if ( Locale.getDefault().getLanguage().equals( "cs" ) )
				Result = String.format( "%02d.%s", day, monthText );
		}				
		else if ( format.equals( "D MMMMMM" ) ) {
			Result = String.format( "%d %s", day, monthText );
			if ( Locale.getDefault().getLanguage().equals( "cs" ) )
				Result = String.format( "%d.%s", day, monthText );
		}
		else if ( format.equals( "MMMMMM DD" ) )	
			Result = String.format( "%s %02d", monthText, day );
		else if ( format.equals( "MMMMMM D" ) )	
			Result = String.format( "%s %d", monthText, day );
		else
			Result = String.format( "%d %s", day, monthText );
			
		// The year separator depends on the format text, not on which branch ran: " MMMMMM" (day
		// first) adds a space, "MMMMMM " (month first) adds a comma and space, and anything else,
		// including the numeric keys, adds a dot. An unknown format gets the "%d %s" layout but
		// the dot separator.
		if ( withYear ) {
			if ( format.contains( " MMMMMM" ) ) 
				Result += " " + year;
			else if ( format.contains( "MMMMMM " ) )
				Result += ", " + year;
			else
				Result += "." + year;
		}
		return Result;
	}
	
	/**
	 * Reads the system full month name for the Calendar month index 0..11.
	 */
	public static String ToMonthRP( Calendar date ) {
		String Result=new DateFormatSymbols().getMonths()[date.get( Calendar.MONTH )]; //MMMM
		// A system name shorter than three characters is replaced by the matching resource string.
		if ( Result.length() < 3 ) {
			int month = date.get( Calendar.MONTH );
			if ( month == Calendar.JANUARY )
				Result = Global.Context.getString( R.string.janRP );
			else if ( month == Calendar.FEBRUARY )
				Result = Global.Context.getString( R.string.febRP );
			else if ( month == Calendar.MARCH )
				Result = Global.Context.getString( R.string.marRP );
			else if ( month == Calendar.APRIL )
				Result = Global.Context.getString( R.string.aprRP );
			else if ( month == Calendar.MAY )
				Result = Global.Context.getString( R.string.mayRP );
			else if ( month == Calendar.JUNE )
				Result = Global.Context.getString( R.string.junRP );
			else if ( month == Calendar.JULY )
				Result = Global.Context.getString( R.string.julRP );
			else if ( month == Calendar.AUGUST )
				Result = Global.Context.getString( R.string.augRP );
			else if ( month == Calendar.SEPTEMBER )
				Result = Global.Context.getString( R.string.sepRP );
			else if ( month == Calendar.OCTOBER )
				Result = Global.Context.getString( R.string.octRP );
			else if ( month == Calendar.NOVEMBER )
				Result = Global.Context.getString( R.string.novRP );
			else if ( month == Calendar.DECEMBER )
				Result = Global.Context.getString( R.string.decRP );
		}
		return Result;
	}
	
	/**
	 * Reverse of the resource lookup in ToMonthRP. Matching is exact and case-sensitive against
	 * each resource, and returns -1 when nothing matches.
	 */
	public static int RPToMonth( String str ) {
		
		if ( str.equals( Global.Context.getString( R.string.janRP ) ) )	
			return Calendar.JANUARY;
		else if ( str.equals( Global.Context.getString( R.string.febRP ) ) )	
			return Calendar.FEBRUARY;
		else if ( str.equals( Global.Context.getString( R.string.marRP ) ) )	
			return Calendar.MARCH;
		else if ( str.equals( Global.Context.getString( R.string.aprRP ) ) )	
			return Calendar.APRIL;
		else if ( str.equals( Global.Context.getString( R.string.mayRP ) ) )	
			return Calendar.MAY;
		else if ( str.equals( Global.Context.getString( R.string.junRP ) ) )	
			return Calendar.JUNE;
		else if ( str.equals( Global.Context.getString( R.string.julRP ) ) )	
			return Calendar.JULY;
		else if ( str.equals( Global.Context.getString( R.string.augRP ) ) )	
			return Calendar.AUGUST;
		else if ( str.equals( Global.Context.getString( R.string.sepRP ) ) )	
			return Calendar.SEPTEMBER;
		else if ( str.equals( Global.Context.getString( R.string.octRP ) ) )	
			return Calendar.OCTOBER;
		else if ( str.equals( Global.Context.getString( R.string.novRP ) ) )	
			return Calendar.NOVEMBER;
		else if ( str.equals( Global.Context.getString( R.string.decRP ) ) )	
			return Calendar.DECEMBER;
	 	else
	 		return -1;
	}

	/**
	 * Month is 0-based and the name is always English, e.g. 2 gives "Mar", whatever the device
	 * locale.
	 */
	static String GetShortMonth(int month) {
		SimpleDateFormat df1 = new SimpleDateFormat("MMM", new Locale("EN")); 
		return df1.format(new Date( 2010, month, 1 ));
	}

	/**
	 * Months 0..11 map to resource short names; any other value goes to a default-locale formatter
	 * instead.
	 */
	static String GetShortMonthConst(int month) {
		if ( month == 0 )
			return Global.Text( R.string.janShort );
		if ( month == 1 )
			return Global.Text( R.string.febShort );
		if ( month == 2 )
			return Global.Text( R.string.marShort );
		if ( month == 3 )
			return Global.Text( R.string.aprShort );
		if ( month == 4 )
			return Global.Text( R.string.mayShort );
		if ( month == 5 )
			return Global.Text( R.string.junShort );
		if ( month == 6 )
			return Global.Text( R.string.julShort );
		if ( month == 7 )
			return Global.Text( R.string.augShort );
		if ( month == 8 )
			return Global.Text( R.string.sepShort );
		if ( month == 9 )
			return Global.Text( R.string.octShort );
		if ( month == 10 )
			return Global.Text( R.string.novShort );
		if ( month == 11 )
			return Global.Text( R.string.decShort );
		else {
			SimpleDateFormat df1 = new SimpleDateFormat("MMM"); 
			return df1.format(new Date( 2010, month, 1 ));
		}
	}
	
	/**
	 * Input is lowercased and stripped of dots, then checked as a prefix, January first, so the
	 * first month whose name starts with it wins. For example "Ma." becomes "ma", which the
	 * English "Mar" matches, so March is returned before May is tried. Returns -1 when no month
	 * matches.
	 */
	public static int IPToMonth( String str ) {
		      		
		  String s = str.toLowerCase().replace(".", "");
	      if ( IsMonthIPEqualsTo( s, R.string.jan, Calendar.JANUARY ) )
	    	  return Calendar.JANUARY;
	      else if ( IsMonthIPEqualsTo( s, R.string.feb, Calendar.FEBRUARY ) )
	    	  return Calendar.FEBRUARY;
	      else if ( IsMonthIPEqualsTo( s, R.string.mar, Calendar.MARCH ) )
	    	  return Calendar.MARCH;
	      else if ( IsMonthIPEqualsTo( s, R.string.apr, Calendar.APRIL ) )
	    	  return Calendar.APRIL;
	      else if ( IsMonthIPEqualsTo( s, R.string.may, Calendar.MAY ) ||
	    		  s.equals( "мая" )	)
	    	  return Calendar.MAY;
	      else if ( IsMonthIPEqualsTo( s, R.string.jun, Calendar.JUNE ) )
	    	  return Calendar.JUNE;
	      else if ( IsMonthIPEqualsTo( s, R.string.jul, Calendar.JULY ) )
	    	  return Calendar.JULY;
	      else if ( IsMonthIPEqualsTo( s, R.string.aug, Calendar.AUGUST ) )
	    	  return Calendar.AUGUST;
	      else if ( IsMonthIPEqualsTo( s, R.string.sep, Calendar.SEPTEMBER ) )
	    	  return Calendar.SEPTEMBER;
	      else if ( IsMonthIPEqualsTo( s, R.string.oct, Calendar.OCTOBER ) )
	    	  return Calendar.OCTOBER;
	      else if ( IsMonthIPEqualsTo( s, R.string.nov, Calendar.NOVEMBER ) )
	    	  return Calendar.NOVEMBER;
	      else if ( IsMonthIPEqualsTo( s, R.string.dec, Calendar.DECEMBER ) )
	    	  return Calendar.DECEMBER;
	 	else
	 		return -1;
	}
		
		/**
		 * True when s is a prefix of any of three names for the month: the full resource name, the
		 * English short name, or the resource short name, all compared in lowercase.
		 */
		private static boolean IsMonthIPEqualsTo( String s, int monthTextID, int month ) {
			s = s.toLowerCase();
			return Global.Text( monthTextID ).toLowerCase().startsWith( s ) ||
			GetShortMonth( month ).toLowerCase().startsWith( s ) ||
			GetShortMonthConst( month ).toLowerCase().startsWith( s );
		}
	
	/**
	 * Returns the full resource month name, and an empty string only if the month is outside the
	 * twelve constants.
	 */
	public static String ToMonthIP( Calendar date ) {
		
		String Result="";
		int month = date.get( Calendar.MONTH );
		if ( month == Calendar.JANUARY )
			Result = Global.Context.getString( R.string.jan );
		else if ( month == Calendar.FEBRUARY )
			Result = Global.Context.getString( R.string.feb );
		else if ( month == Calendar.MARCH )
			Result = Global.Context.getString( R.string.mar );
		else if ( month == Calendar.APRIL )
			Result = Global.Context.getString( R.string.apr );
		else if ( month == Calendar.MAY )
			Result = Global.Context.getString( R.string.may );
		else if ( month == Calendar.JUNE )
			Result = Global.Context.getString( R.string.jun );
		else if ( month == Calendar.JULY )
			Result = Global.Context.getString( R.string.jul );
		else if ( month == Calendar.AUGUST )
			Result = Global.Context.getString( R.string.aug );
		else if ( month == Calendar.SEPTEMBER )
			Result = Global.Context.getString( R.string.sep );
		else if ( month == Calendar.OCTOBER )
			Result = Global.Context.getString( R.string.oct );
		else if ( month == Calendar.NOVEMBER )
			Result = Global.Context.getString( R.string.nov );
		else if ( month == Calendar.DECEMBER )
			Result = Global.Context.getString( R.string.dec );
		return Result;
	}
	
	/**
	 * Short captions join the number and caption with a space, unlike the other *ToString helpers,
	 * which append their short unit directly.
	 */
	public static String DaysToString( int days, boolean shortCaption ) {
		
		String caption;
		if ( shortCaption )
			caption = Global.Context.getString( R.string.daysShort );
		else {			
			// English has two forms: the singular one for 1 or less, and the plural for anything
			// above 1.
			if ( Locale.getDefault().getLanguage().equals( "en" ) ) {
				caption = Global.Context.getString( R.string.oneDay );
				if ( days > 1 )
					caption = Global.Context.getString( R.string.fiveDay );
			}
			else {
				// Other languages choose among three forms by the last digit, and the teens 5..20
				// always take the many form. For example 21 has mod 1 and is above 20, so it takes
				// the one form; 3 takes the two-to-four form; 12 is in 5..20 and takes the many
				// form; 10 has mod 0 and takes the many form.
				int mod = days % 10;
				if ( mod != 0 && ( days < 5 || days > 20 ) )
				{
					if ( mod == 1 )
						caption = Global.Context.getString( R.string.oneDay );
					else if ( mod > 1 && mod <= 4 )
						caption = Global.Context.getString( R.string.twoFourDay );
					else
						caption = Global.Context.getString( R.string.fiveDay );
				}
				else
					caption = Global.Context.getString( R.string.fiveDay );
			}
		}
		return String.format( "%d %s", days, caption );
	}
		
	/**
	 * Same rules as DaysToString, except the short form is the number directly followed by the
	 * short unit, e.g. 5 plus the minutesShort text.
	 */
	static String MinutesToString( int MinutesCount, boolean shortCaption )	{
		String caption;
		if ( shortCaption )
			caption = Integer.toString( MinutesCount ) + Global.Context.getString( R.string.minutesShort );
		else {
			if ( Locale.getDefault().getLanguage().equals( "en" ) ) {
				caption = Global.Context.getString( R.string.oneMinute );
				if ( MinutesCount > 1 )
					caption = Global.Context.getString( R.string.fiveMinute );
			}
			else {
				int mod = MinutesCount % 10;
				if ( mod != 0 && ( MinutesCount < 5 || MinutesCount > 20 ) )
				{
					if ( mod == 1 )
						caption = Global.Context.getString( R.string.oneMinute );
					else if ( mod > 1 && mod <= 4 )
						caption = Global.Context.getString( R.string.twoFourMinute );
					else
						caption = Global.Context.getString( R.string.fiveMinute );
				}
				else
					caption = Global.Context.getString( R.string.fiveMinute );
			}
			caption = String.format( "%d %s", MinutesCount, caption );
		}
		return caption;
	}       
	
	/**
	 * Hours version of the caption rules in MinutesToString.
	 */
	private static String HoursToString( int HoursCount, boolean shortCaption )		{
		String caption;
		if ( shortCaption )
			caption = Integer.toString( HoursCount ) + Global.Context.getString( R.string.hoursShort );
		else {
			if ( Locale.getDefault().getLanguage().equals( "en" ) ) {
				caption = Global.Context.getString( R.string.oneHour );
				if ( HoursCount > 1 )
					caption = Global.Context.getString( R.string.fiveHour );
			}
			else {
				int mod = HoursCount % 10;
				if ( mod != 0 && ( HoursCount < 5 || HoursCount > 20 ) ) {
					if ( mod == 1 )
						caption = Global.Context.getString( R.string.oneHour );
					else if ( mod > 1 && mod <= 4 )
						caption = Global.Context.getString( R.string.twoFourHour);
					else
						caption = Global.Context.getString( R.string.fiveHour );
				}
				else
					caption = Global.Context.getString( R.string.fiveHour );
			}
			caption = String.format( "%d %s", HoursCount, caption );
		}
		return caption;
	}
		
	/**
	 * Months version of the caption rules in MinutesToString.
	 */
	static String MonthsToString( int MonthsCount, boolean shortCaption )
	{
		String caption;
		if ( shortCaption )
			caption = Integer.toString( MonthsCount ) + Global.Context.getString( R.string.monthsShort );
		else {
			if ( Locale.getDefault().getLanguage().equals( "en" ) ) {
				caption = Global.Context.getString( R.string.oneMonth );
				if ( MonthsCount > 1 )
					caption = Global.Context.getString( R.string.fiveMonth );
			}
			else {
				int mod = MonthsCount % 10;
				if ( mod != 0 && ( MonthsCount < 5 || MonthsCount > 20 ) ) {
					if ( mod == 1 )
						caption = Global.Context.getString( R.string.oneMonth );
					else if ( mod > 1 && mod <= 4 )
						caption = Global.Context.getString( R.string.twoFourMonth );
					else
						caption = Global.Context.getString( R.string.fiveMonth );
				}
				else
					caption = Global.Context.getString( R.string.fiveMonth );
			}
			caption = String.format( "%d %s", MonthsCount, caption );
		}
		return caption;
	}

	/**
	 * Weeks version of the caption rules in MinutesToString.
	 */
	static String WeeksToString( int WeeksCount, boolean shortCaption )	{
		String caption;
		if ( shortCaption )
			caption = Integer.toString( WeeksCount ) + Global.Context.getString( R.string.weeksShort );
		else {
			if ( Locale.getDefault().getLanguage().equals( "en" ) ) {
				caption = Global.Context.getString( R.string.oneWeek );
				if ( WeeksCount > 1 )
					caption = Global.Context.getString( R.string.fiveWeek );
			}
			else {
				int mod = WeeksCount % 10;
				if ( mod != 0 && ( WeeksCount < 5 || WeeksCount > 20 ) ) {
					if ( mod == 1 )
						caption = Global.Context.getString( R.string.oneWeek );
					else if ( mod > 1 && mod <= 4 )
						caption = Global.Context.getString( R.string.twoFourWeek );
					else
						caption = Global.Context.getString( R.string.fiveWeek );
				}
				else
					caption = Global.Context.getString( R.string.fiveWeek );
			}
			caption = String.format( "%d %s", WeeksCount, caption );
		}
		return caption;
	} 
		
	/**
	 * Gives ISO-style "yyyy-MM-dd HH:mm:ss" text, or the literal "null" for a null Calendar.
	 */
	public static String ToString( Calendar date ) {
		
		String Result="null";
		if ( date != null )
			Result = String.format( "%tF %tT", date, date );
		return Result;
	}
	
	public static String ToString( long date ) {
		return ToString( LongToCalendar( date ) );
	}
	
	/**
	 * Both ends are inclusive. This overload reads the live Now(), not the saved snapshot, and
	 * returns false if either end is null.
	 */
	public static Boolean NowBetween( Calendar start, Calendar end ) {
		
		Boolean Result=false;
		Calendar now = Now();
		if ( start != null && end != null )
			Result = !start.after( now ) && !now.after( end );
		return Result;
	}

	/**
	 * Compares against SavedNowLong with both ends inclusive. A zero start or end counts as no
	 * date and gives false.
	 */
	public static boolean NowBetween( long start, long end ) {
		boolean Result = false;
		
		if ( start != 0 && end != 0 ) {
			if ( start <= SavedNowLong && SavedNowLong  <= end )
				Result = true;
			else
				Result = false;
		}
		
		return Result;
	}
	
	/**
	 * Half-open range: from saved local midnight up to, but not including, the next midnight. A
	 * zero date is never today.
	 */
	public static boolean IsTodayDate( long date ) {
		Boolean Result = false;
		if ( date != 0 )
			Result = SavedTodayLong <= date && date <  (SavedTodayLong + MillsInDay);
		return Result;		
	}
	
	/**
	 * Calendar.equals also compares settings such as the time zone, so both sides come from the
	 * same Now()-based clock.
	 */
	static boolean IsTodayDate( Calendar date ) {
		Boolean Result=false;
		if ( date!=null ) {
			Result = GetDate( date ).equals( Today() );
		}
		return Result;		
	}
	/**
	 * Inclusive on both ends; any null argument gives false.
	 */
	public static boolean Between( Calendar start, Calendar date, Calendar end ) {
		
		boolean Result = false;
		if ( start != null && date != null && end != null ) {
			if ( !date.before( start ) && !date.after( end ) )
				Result = true;
			else
				Result = false;
		}
		
		return Result;
	}
	
	/**
	 * Exclusive on both ends, so a date equal to start or end gives false.
	 */
	public static boolean BetweenNotIncluding( Calendar start, Calendar date, Calendar end ) {
		
		boolean Result = false;
		if ( start != null && date != null && end != null ) {
			if ( date.after( start ) && date.before( end ) )
				Result = true;
			else
				Result = false;
		}
		
		return Result;
	}
	
	/**
	 * Zero in any argument counts as no date and gives false.
	 */
	public static boolean BetweenNotIncluding( long start, long date, long end ) {
		
		boolean Result = false;
		if ( start != 0 && date != 0 && end != 0 ) {
			if ( date > start && date < end )
				Result = true;
			else
				Result = false;
		}
		
		return Result;
	}
	/**
	 * Inclusive long version; zero in any argument gives false.
	 */
	public static boolean Between( long start, long date, long end ) {
		
		boolean Result = false;
		if ( start != 0 && date != 0 && end != 0 ) {
			if ( date >= start && date <= end )
				Result = true;
			else
				Result = false;
		}
		
		return Result;
	}
	
	/**
	 * Month is 1-based here. SaveNow is called so the saved fields follow the new fixed clock at
	 * once.
	 */
	public static void SetCurrentDateTime( int year, int month, int day, int hour, int minute, int second )	{
		CurrentDateTime = Calendar.getInstance();
		CurrentDateTime.set( year, month-1, day, hour, minute, second );
		SaveNow();
	}

	
	/**
	 * Expects the "yyyy-MM-dd HH:mm" layout of GetDateTime; a null string sets the override back
	 * to null, so Now() returns to the system clock.
	 */
	public static void SetCurrentDateTime( String datetime ) {
		CurrentDateTime = GetDateTime( datetime );
		SaveNow();
	}
	
	/**
	 * Computed fresh from the system clock; it ignores both the override and the saved snapshot.
	 */
	public static long NowLong() {
		long ms = System.currentTimeMillis();
		return ms + TimeZone.getDefault().getOffset( ms );
	}
	
	/**
	 * Returns a clone of the override so callers can change the result without moving the shared
	 * fixed clock.
	 */
	public static Calendar Now() {
		
		Calendar Result;
    	if ( CurrentDateTime != null )
    		Result = (Calendar)CurrentDateTime.clone();
    	else
        	Result = Calendar.getInstance();

    	return Result;
	}
	
	/**
	 * Midnight of Now()'s day, with all time fields below the day cleared.
	 */
	public static Calendar Today() {
		Calendar result = Now();
		result.set( Calendar.HOUR_OF_DAY, 0 );
       	result.set( Calendar.MINUTE, 0 );
       	result.set( Calendar.SECOND, 0 );
       	result.set( Calendar.MILLISECOND, 0 );
		return result;
	}
	
	/**
	 * Truncates to local midnight first, so any time on a day maps to the next day's midnight.
	 */
	static long NextDay( long date ) {
		return GetDate( date ) + MillsInDay;
	}

	static Calendar NextDay( Calendar date ) {
		
		Calendar Result = (Calendar)date.clone();
		Result.add( Calendar.DAY_OF_MONTH, 1 );
		return Result;
	}
	
	/**
	 * Unlike NextDay(long), this keeps the time of day and just subtracts 24 hours.
	 */
	static long PreviousDay( long date ) {
		return date - MillsInDay;
	}

	/**
	 * Works on a clone, so the argument is not changed.
	 */
	static Calendar PreviousDay( Calendar date) {
		
		Calendar Result = (Calendar)date.clone();
		Result.add( Calendar.DAY_OF_MONTH, -1 );
		return Result;
	}
	
	/**
	 * MillsInDay is long, so days is widened before multiplying and large counts do not overflow
	 * int.
	 */
	static long AddDays( long date, int days ) {
		return date + days * MillsInDay;
	}
	
	/**
	 * Month is 1-based and the time is midnight.
	 */
	public static Calendar GetCalendar( int year, int month, int day ) {
		return GetCalendar( year, month, day, 0, 0, 0 );
	}
	
	/**
	 * Month is 1-based; milliseconds are cleared so equal inputs give equal instants.
	 */
	public static Calendar GetCalendar( int year, int month, int day, int hour, int minute, int second )	{
		Calendar Result = Calendar.getInstance();
		Result.set( year, month-1, day, hour, minute, second );
		Result.set( Calendar.MILLISECOND, 0 );
		return Result;
	}
	
	/**
	 * Returns the long form of that midnight, not a Calendar. Non-numeric text throws
	 * NumberFormatException.
	 */
	public static long  GetCalendar( String year, String month, String day ) {
        return CalendarToLong( GetCalendar ( year, month, day, "0", "0", "0" ) );
    }
	
	public static Calendar GetCalendar ( String year, String month, String day, String hour, String minute, String second ) {
        return GetCalendar(
		        Integer.parseInt( year ),
		        Integer.parseInt( month ),
		        Integer.parseInt( day ),
		        Integer.parseInt( hour ),
		        Integer.parseInt( minute ),
		        Integer.parseInt( second ) );
   }				
	// Parses "yyyy-MM-dd HH:mm"
	public static Calendar GetDateTime( String datetime ) {
		
		// Fixed character positions are read: year 0-3, month 5-6, day 8-9, hour 11-12, minute
		// 14-15. A string shorter than 16 characters throws StringIndexOutOfBoundsException, and
		// seconds and milliseconds are zero.
		Calendar Result = null;
		if ( datetime != null && datetime.length() >= 0 ) {	
			String s = datetime; 
			Result = Calendar.getInstance();
			Result.set( Integer.parseInt( s.substring( 0, 4 ) ),
	    			Integer.parseInt( s.substring( 5, 7 ) )-1,
	    			Integer.parseInt( s.substring( 8, 10 ) ),
	    			Integer.parseInt( s.substring( 11, 13 ) ),
	    			Integer.parseInt( s.substring( 14, 16 ) ),
	    			0 );
			Result.set( Calendar.MILLISECOND, 0 );
		}
		
		return Result;
	}
	
	/**
	 * Reads only the "yyyy-MM-dd" prefix and returns midnight; null or empty input returns null.
	 */
	public static Calendar GetDateFromString( String date ) {
		Calendar Result = null;
		if ( date != null && !date.equals( "" ) ) {
			String s = date; 
			Result = Calendar.getInstance();
			Result.set( Integer.parseInt( s.substring( 0, 4 ) ),
					Integer.parseInt( s.substring( 5, 7 ) )-1,
					Integer.parseInt( s.substring( 8, 10 ) ),
	    			0,
	    			0,
	    			0 );
			Result.set( Calendar.MILLISECOND, 0 );
			
		}
		return Result;
	}
	
	/**
	 * Writes the same "yyyy-MM-dd" layout that GetDateFromString reads, so the two round-trip.
	 */
	public static String DateToString( Calendar date ) {	  			
		String Result = null;
		if ( date != null )
			Result = String.format( "%04d-%02d-%02d", date.get( Calendar.YEAR ), date.get( Calendar.MONTH ) + 1, date.get( Calendar.DAY_OF_MONTH ) );			
		return Result;
	}
	
	public static String GetStringFromDate( long date ) {
		return DateToString( LongToCalendar( date ) );
	}
	
	/**
	 * Returns a clone at midnight of the same day, or null for null input.
	 */
	public static Calendar GetDate( Calendar cal ) {
		Calendar Result = null;
		if ( cal != null ) {
			Result = (Calendar)cal.clone();
			Result.set( Calendar.HOUR_OF_DAY, 0 );
	       	Result.set( Calendar.MINUTE, 0 );
	       	Result.set( Calendar.SECOND, 0 );
	       	Result.set( Calendar.MILLISECOND, 0 );
		}
		return Result;
	}
	
	/**
	 * Long dates are local millis, so dropping the remainder of a day lands on local midnight;
	 * e.g. one day plus 5 hours in millis becomes exactly one day.
	 */
	public static long GetDate( long cal ) {
		return cal - cal % MillsInDay;
	}
	
	/**
	 * Divides by 86,400,000 and truncates toward zero, so 36 hours gives 1; the result is negative
	 * when date1 is earlier.
	 */
	public static int GetDaysBetween( long date1, long date2 ) {
		long result = (date1-date2) / (24 * 3600000); 
		return (int)result; 
	}
	
	/**
	 * Calendar.add moves by calendar days, unlike SavedTomorrowLong, which adds a fixed 24 hours
	 * to the saved midnight.
	 */
	public static Calendar Tomorrow() {
		Calendar Result = Today();
		Result.add( Calendar.DATE, 1 );
		return Result;
	}	
	
	public static long SavedTomorrowLong() {
		return SavedTodayLong + MillsInDay;
	}	
	
	public static Calendar Yesterday() {
		Calendar Result = Today();
		Result.add( Calendar.DATE, -1 );
		return Result;
	}	
	
	public static long YesterdayLong() {
		return SavedTodayLong - MillsInDay;
	}	

	
	/**
	 * Reverses CalendarToLong by subtracting the zone offset; zero returns null, so callers that
	 * dereference the result need a nonzero input.
	 */
	public static Calendar LongToCalendar( long mills ) {
		Calendar Result= null;
		if ( mills != 0 ) {
			Result = Calendar.getInstance();
			Result.setTimeInMillis( mills - TimeZone.getDefault().getOffset( mills ) );
		}
		return Result;
	}
	
	/**
	 * Treats mills as plain UTC millis, with no offset removal, unlike LongToCalendar.
	 */
	static Calendar Get( long mills ) {
		Calendar Result = Today();
		Result.setTimeInMillis( mills );
		return Result;
	}
	
	/**
	 * Month is 0-based here, unlike GetCalendar. If the zone makes midnight land on a nonzero
	 * hour, the time is moved forward to the next hour zero. If that leaves a different day of
	 * month, the neighbouring day before, then after, is tried and kept only if its day matches.
	 */
	static Calendar GetCalendarWithShift( int year, int month, int day ) {
		Calendar Result = Calendar.getInstance();
		Result.set( year, month, day, 0,0,0 );
		Result.set( Calendar.MILLISECOND, 0 );
		
		int hour = Result.get( Calendar.HOUR_OF_DAY );
		if ( hour!=0 )
			Result.add( Calendar.HOUR_OF_DAY, 24 - hour );
		
		if ( Result.get( Calendar.DAY_OF_MONTH ) != day ) {
			Calendar cal1 = (Calendar)Result.clone();
			cal1.add( Calendar.DAY_OF_MONTH, -1 );
			if ( cal1.get( Calendar.DAY_OF_MONTH ) != day ) {
				cal1 = (Calendar)Result.clone();
				cal1.add( Calendar.DAY_OF_MONTH, 1 );				
			}
			if ( cal1.get( Calendar.DAY_OF_MONTH ) == day )
				Result = cal1;
		}
		
		return Result;
	}
	
	
	/**
	 * The string must be non-empty; substring(0, 1) throws on an empty one.
	 */
	static String FirstCharToUpper( String s ) {
		return s.substring( 0, 1 ).toUpperCase() + s.substring( 1, s.length() );
	}

	/**
	 * Both are cloned and set to the default zone, so the inputs are not changed; Calendar.equals
	 * then compares the instant and the remaining settings. Two nulls are equal, and one null is
	 * not.
	 */
	static boolean DatesAreEqual( Calendar a, Calendar b ) {
		boolean Result = false;
		if ( a == null && b == null )
			Result = true;
		else if ( a != null && b != null ) {
			
			Calendar a_ = (Calendar)a.clone();
			Calendar b_ = (Calendar)b.clone();
			a_.setTimeZone( TimeZone.getDefault() );
			b_.setTimeZone( TimeZone.getDefault() );
			
			Result = a_.equals( b_ );
		}
		return Result;
	}
	
	/**
	 * Zero stands for no date: two zeros are equal, and zero against a nonzero value is not.
	 */
	static boolean DatesAreEqual( long a, long b ) {
		boolean Result = false;
		if ( a == 0 && b == 0 )
			Result = true;
		else if ( a != 0 && b != 0 ) {
			if ( a == b )
				Result = true;
			else
				Result = false;
		}
		return Result;
	}
	
	/**
	 * Defaults to dropping minutes from large intervals, unlike the Calendar overload, which keeps
	 * them.
	 */
	public static String IntervalFromNowToString(long date, boolean shortCaption) {
		return IntervalFromNowToString(date, shortCaption, true);
	}

	/**
	 * A positive difference means the date is after the saved now; SaveNow must have run first.
	 */
	public static String IntervalFromNowToString(long date, boolean shortCaption, boolean trimMinutesInBigHours) {
		long ms = date - SavedNowLong;
		return IntervalFromNowToStringInner(ms, shortCaption, trimMinutesInBigHours);
	}

	public static String IntervalFromNowToString( Calendar date, boolean shortCaption, boolean trimMinutesInBigHours ) {
        long ms = CalendarToLong( date ) - SavedNowLong;
		return IntervalFromNowToStringInner(ms, shortCaption, trimMinutesInBigHours);
	}

	public static String IntervalFromNowToString(Calendar date, boolean shortCaption) {
		return IntervalFromNowToString(date, shortCaption, false);
	}

	/**
	 * Short captions drop the sign. Long captions keep it, so future and past wording can be
	 * chosen, while MilliSecIntervalToString itself works on the absolute value.
	 */
	private static String IntervalFromNowToStringInner(long ms, boolean shortCaption, boolean trimMinutesInBigHours) {

		if (shortCaption)
			ms = Math.abs(ms);

		String Result = DateTime.MilliSecIntervalToString(ms, shortCaption, trimMinutesInBigHours);

		// Empty text means less than one minute: short form gives "0" with the short minute unit,
		// long form gives the right-now resource.
		if (Result.length() == 0) {
			if (shortCaption)
				Result = DateTime.MinutesToString(0, shortCaption);
			else
				Result = Global.Context.getString(R.string.rightNow);
		} else {
			// The one-minute thresholds match the empty-text case above, so a non-empty result
			// always has a magnitude of at least a minute and gets the future prefix or the past
			// suffix.
			if (!shortCaption) {
				if (ms >= (long) MillsInMinute)
					Result = Global.Context.getString(R.string.timeIntervalInFuture) + " " + Result.trim();
				else if (ms <= -(long) MillsInMinute)
					Result = Result.trim() + " " + Global.Context.getString(R.string.timeIntervalInPast);
			}
		}
		return Result;
	}
	
	/**
	 * Truncates to midnight, then adds the time; e.g. hour 9, minute 30 adds 32,400,000 plus
	 * 1,800,000 ms.
	 */
	public static long GetDateWithTime( long date, int hour, int minute ) {
		return DateTime.GetDate( date ) + (long)hour * MillsInHour + MillsInMinute * minute;
	}
	/**
	 * Short, unsigned interval text, with minutes trimmed from large intervals and "0" minutes
	 * when under a minute.
	 */
	static String IntervalToStringShortCaption(long ms) {
		String result =  MilliSecIntervalToString( Math.abs(ms), true, true);
		if (result.length() == 0)
			result = MinutesToString(0, true);
		return result;
	}

	/**
	 * These are read only at run time by the methods above, so their place after those methods
	 * does not affect them.
	 */
	public final static Integer MillsInSecond = 1000;
	public final static Integer MillsInMinute = MillsInSecond*60;
	/**
	 * Widened to long here so MillsInDay and the products with hour counts are computed in long
	 * arithmetic.
	 */
	public final static long MillsInHour = (long)MillsInMinute*60;
	public final static long MillsInDay = (long)MillsInHour*24;


	/**
	 * Returns an empty string for intervals under a minute, which callers treat as "now" or zero
	 * minutes.
	 */
	public static String MilliSecIntervalToString( long milliseconds, boolean shortCaption, boolean trimMinutesInBigHours ) {
		String Result="";
		milliseconds = Math.abs( milliseconds );
		
		// Splits into whole days, then hours and minutes within the remaining day; e.g. 2 days 3 h
		// 40 min gives days 2, hours 3, minutes 40.
		int days = (int)( milliseconds / (24 * 3600000) );
		milliseconds = (milliseconds % (24 * 3600000));
		int hours = (int)milliseconds / 3600000;
		int minutes =  (int)(milliseconds % 3600000) / 60000;

		if ( days > 0 ) 
			Result += DaysToString( days, shortCaption );
		
		// With trimming on, hours are dropped once there are 5 or more days.
		if ( hours > 0 && !( days >= 5 && trimMinutesInBigHours) ) {
			Result += " " + HoursToString( hours, shortCaption );
		}

		// Minutes appear only when there are no whole days, and with trimming on not at 12 or more
		// hours; so the example above prints only days and hours.
		if ( minutes > 0 && !( hours >= 12 && trimMinutesInBigHours) && days == 0 )
			Result += " " + MinutesToString( minutes, shortCaption );
		return Result.trim();
	}
	
	/**
	 * SavedNowVar is set before SavedNowLong and CurrentYear read it. SetTodayLong reads Now()
	 * again, not the snapshot.
	 */
	public static void SaveNow() {
		SavedNowVar = Now();
		SavedNowLong = CalendarToLong( SavedNow() );
    	CurrentYear = SavedNowVar.get( Calendar.YEAR );
    	SetTodayLong();
	}

	/**
	 * Returns a clone so callers cannot change the shared snapshot.
	 */
	public static Calendar SavedNow() {
		return (Calendar)SavedNowVar.clone();
	}

	// Long dates are local time: UTC millis shifted by the default zone offset
	public static long CalendarToLong( Calendar cal ) {
		// The offset is looked up for the instant itself, so daylight saving time is included;
		// null gives zero.
		long Result = 0;
		if ( cal != null )
			Result = cal.getTimeInMillis() + TimeZone.getDefault().getOffset( cal.getTimeInMillis() );
		return Result;
	}
	
	/**
	 * Zero passes through unchanged so it keeps meaning no date.
	 */
	public static long LongToUTC( long date ) {
		if ( date != 0 )
			return date - TimeZone.getDefault().getOffset( date ); 
		else
			return 0;
	}
	
	/**
	 * Reverse of LongToUTC, with zero kept as no date.
	 */
	public static long UTCToLong( long date ) {
		if ( date != 0 )
			return date + TimeZone.getDefault().getOffset( date ); 
		else
			return 0;
	}
	
	/**
	 * Truncates the current local time to midnight, which is the start of IsTodayDate's range.
	 */
	public static void SetTodayLong() {
		SavedTodayLong = GetDate( CalendarToLong( Now() ) );
	}

	
}
