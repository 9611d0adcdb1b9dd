/*
 * Builds a date-to-name table once from a string-array resource, then adds an event for today when
 * today is listed. Every date is stored and looked up with the year pinned to cNameDayYear, so
 * only month and day decide a match. The event then moves its date into the current year and stays
 * visible until tomorrow.
 */
package ru.priralor.android.handyclockwidget.free;

import java.util.Calendar;
import java.util.TreeMap;

public class NameDayEvent extends Event
{
    /**
     * Built on the first CreateEvents call and reused after that. TreeMap matches Calendar keys by
     * their instant, so a lookup hits only when the time fields left by DateTime.Today() also
     * agree.
     */
    static private TreeMap<Calendar, String> Map = null;
    static private final String ClassName = "NameDayEvent";
    private Calendar BaseDate;
    private String NameText;

    static public void CreateEvents() 
    {
        if ( Map == null )
        {
            Map = new TreeMap<Calendar, String>();
            Map.clear();
            
            // Each entry is read as month.day;name, so "03.15;X" becomes 15 March of cNameDayYear
            // mapped to X. An entry that fails to split or parse is logged and skipped, and a
            // later entry for the same date replaces an earlier one.
            String[] a = Global.Context.getResources().getStringArray( R.array.nameDaysList );
            for ( String s : a )
                try 
                {
                    String sD = MainActivity.Split( s, ';' ).get( 0 );
                    Calendar c = DateTime.Today();
                    c.set( Calendar.YEAR, cNameDayYear );
                    c.set( Calendar.MONTH, Integer.parseInt( MainActivity.Split( sD, '.' ).get( 0 ) ) - 1 );
                    c.set( Calendar.DAY_OF_MONTH, Integer.parseInt( MainActivity.Split( sD, '.' ).get( 1 ) ) );
                    String Name = MainActivity.Split( s, ';' ).get( 1 );
                    if ( Name != null && Name.length() > 0 )
                        Map.put( c, Name );
                }
                catch ( Exception e )
                {
                    DebugApp.AddErrorToLog( null, e );
                }                
        }
        
        // Built the same way as the keys, so it equals a key exactly when today's month and day
        // were listed.
        Calendar nameDayDate = DateTime.Today();
        nameDayDate.set( Calendar.YEAR, cNameDayYear );
        if ( Map.containsKey( nameDayDate ) )
            Global.EventList().AddEvent( new NameDayEvent( nameDayDate, Map.get( nameDayDate ) ) );
    }

    static boolean ShowEventType()
    {
        return Global.GetPref( "eventListWidgetShowNameDayEvents", false );
    }

    /**
     * 2000 is a leap year, so a 29 February entry keeps its day when this year is set.
     */
    private final static int cNameDayYear = 2000;
    
    private NameDayEvent( Calendar aBaseDate, String aNameText )
    {
        super( null, ClassName, aBaseDate.get( Calendar.DAY_OF_YEAR ), true, DateTime.ToString( aBaseDate ),
               new ColorTB( "nameDayColor", R.string.constDefaultNameDayColor, R.string.constDefaultNameDayColorBackground), true, 0x5C, 7);
        NameText = aNameText;
        // Cloned so that later changes to the caller's Calendar do not move this event.
        BaseDate = (Calendar)aBaseDate.clone();
    }

    @Override
    public String GetCaptionForID()
    {
        // The date is appended so that the same name on two dates gives two different IDs.
        return NameText + DateTime.ToString( BaseDate );
    }

    @Override
    protected String GetEventCaptionVirtual( boolean inWidget, boolean contextMenu, boolean showTimeLeft )
    {
        return Global.Context.getString( R.string.nameDay ) + ": " + NameText;
    }

    @Override
    public String toString()
    {
        return String.format( "NameDayEvent( ID = %d, EventDate = %s, BaseDate = %s, NameText = %s)",
                              ID, DateTime.ToString( EventDate ), DateTime.ToString( BaseDate ), NameText );
    }

    @Override
    public void SetVisibleEndDate()
    {
        VisibleEndDate = DateTime.SavedTomorrowLong();
    }
    
    @Override
    public int GetDaysBefore()
    {
        return GetDaysBeforeStatic();
    }
    
    static int GetDaysBeforeStatic()
    {
        return 0;
    }
    
    @Override
    public void SetEventDate()
    {
        // Works on a copy so BaseDate keeps its pinned year. Calendar is lenient by default, so a
        // 29 February base in a non-leap year rolls to 1 March.
        Calendar c = (Calendar)BaseDate.clone();
        c.set( Calendar.YEAR, DateTime.CurrentYear );
        c.set( Calendar.HOUR_OF_DAY, 1 );
        EventDate = DateTime.ToLong( c );
    }
}
