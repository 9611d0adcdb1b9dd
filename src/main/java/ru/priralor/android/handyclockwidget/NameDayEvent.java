/*
 * Turns a list of name days from an app string array into at most one event for today per call.
 * CreateEvents parses the array once into a static map keyed by month and day in a fixed year. It
 * then looks up today's month and day in that map and, on a hit, adds a NameDayEvent to the global
 * event list. Each event keeps its parsed date as BaseDate. SetEventDate moves that date onto the
 * current year, and the caption shows the localized name-day label followed by the stored names.
 */
package ru.priralor.android.handyclockwidget;

import java.util.Calendar;
import java.util.TreeMap;

public class NameDayEvent extends Event {

    public static final String ClassName = "NameDayEvent";
    /**
     * Every parsed key and today's lookup key get this year, so that month and day decide a match;
     * 2000 is a leap year, so a 29 February entry keeps its day.
     */
    private static final int cNameDayYear = 2000;
    private String NameText = "";
    private Calendar BaseDate;

    /**
     * Built lazily by the first CreateEvents call and reused afterwards; null means not yet
     * parsed. Calendar keys compare as instants, so lookups must build their keys exactly the way
     * the parser does.
     */
    static TreeMap<Calendar,String> Map = null;
    public NameDayEvent(Calendar date, String name ){
        super( null, ClassName, date.get( Calendar.DAY_OF_YEAR ), true, DateTime.ToString( date ), new ColorTB( "nameDayColor", R.string.constDefaultNameDayColor, R.string.constDefaultNameDayColorBackground ), true,  92L, 7 );
        NameText = name;
        // Cloned so that later changes to the caller's Calendar leave the stored date unchanged.
        BaseDate = (Calendar)date.clone();
    }

    @Override
    public String GetCaptionForID() {
        // Appending the base date makes the caption differ when the same names appear on different
        // dates.
        return NameText + DateTime.ToString( BaseDate );
    }

    @Override
    protected String GetEventCaptionVirtual(boolean inWidget, boolean contextMenu, boolean showTimeLeft) {
        String result = Global.Context.getString( R.string.nameDay ) + ": " + NameText;
        return result;
    }

    @Override
    public String toString()
    {
        return String.format("NameDayEvent( ID = %d, EventDate = %s, BaseDate = %s, NameText = %s)", ID, DateTime.ToString( EventDate ), DateTime.ToString( BaseDate ), NameText );
    }


    @Override
    void SetVisibleEndDate() {
        VisibleEndDate = DateTime.SavedTomorrowLong();
    }
    @Override
    int GetDaysBefore() {
        return GetDaysBeforeStatic();
    }
    static int GetDaysBeforeStatic() {
        return 0;
    }
    static boolean ShowEventType() {
        return Global.GetPref( "eventListWidgetShowNameDayEvents", false );
    }

    @Override
    void SetEventDate() {

        // Works on a copy so BaseDate stays in the fixed year for captions and later
        // recalculation.
        Calendar nameDayDate = (Calendar)BaseDate.clone();
        nameDayDate.set( Calendar.YEAR, DateTime.CurrentYear );

        nameDayDate.set( Calendar.HOUR_OF_DAY, 1 );
        EventDate = DateTime.CalendarToLong( nameDayDate );
    }
    public static void CreateEvents() {
        if ( Map == null ) {
            Map = new TreeMap<Calendar, String>();
            Map.clear();
            String[] list = Global.Context.getResources().getStringArray(R.array.nameDaysList);
            for ( String name: list ) {
                try {
                    // Trace: an entry "3.15;X" splits on ';' into date "3.15" and names "X". The
                    // date splits on '.' into month 3 and day 15, and is stored as MONTH 2 because
                    // Calendar months start at 0.
                    String dateStr = MainActivity.Split(name, ';').get(0);

                    Calendar date = DateTime.Today();
                    date.set(Calendar.YEAR, cNameDayYear);
                    date.set(Calendar.MONTH, Integer.parseInt(MainActivity.Split(dateStr, '.').get(0)) - 1);
                    date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(MainActivity.Split(dateStr, '.').get(1)));
                    String names = MainActivity.Split(name, ';').get(1);
                    if ( names != null && names.length() > 0 )
                      Map.put( date, names );
                }
                catch ( Exception e ) {
                    // A malformed entry, such as a non-numeric month, throws here and is logged;
                    // the loop goes on with the next entry.
                    DebugApp.AddErrorToLog( null, e );
                }
            }
        }

        // Builds today's key the same way as the parsed keys, so a hit means today's month and day
        // have an entry.
        Calendar date = DateTime.Today();
        date.set(Calendar.YEAR, cNameDayYear);
        if ( Map.containsKey( date ) )
            Global.EventList().AddEvent( new NameDayEvent( date, Map.get( date ) ) );
    }
}
