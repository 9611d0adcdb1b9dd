/*
 * Preference listing device calendars as checkboxes, filled from the calendar cursor each time
 * PopulateList runs. Its static helpers work on the stored value, a string of calendar IDs
 * separated by '_'.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CalendarSelectPreference extends ListSelectPreference {
	public static final String cKeyAllLists = "allCalendars";
	public static final String cKeySelectedLists = "selectedCalendars";
	
	public CalendarSelectPreference(Context context, AttributeSet attrs) {
		super(context, "", "", '_', true, attrs );
		// KeyAll is read from the keyAll attribute in this class's attribute namespace.
		KeyAll = attrs.getAttributeValue( "ru.priralor.android.handyclockwidget.free.CalendarSelectPreference" , "keyAll" );
	}

	@Override
	protected void PopulateList( ViewGroup layoutList ) {
		final Cursor cursor = CalendarEvent.GetCalendarListCursor();
		final String nameField = CalendarEvent.GetCalendarCaptionFieldName();
		if ( cursor != null ) {
			if ( cursor.getCount() > 0 )
				while ( cursor.moveToNext() )
					AddListCheckBox( "_ID", nameField, layoutList, cursor, getKey() );
			EventList.CloseCursor( cursor );
		}
	}		
		
	public static String GetIDList( final String list )
	{
		StringBuilder r = new StringBuilder();
		for ( String id: GetSplitter( list, '_' ) ) 
			r.append( id ).append( ", " );
		// Drops the trailing ", ", so a list that splits into 3 and 7 becomes "3, 7"; an empty
		// list stays "".
		if ( r.length() > 0 )
			r = new StringBuilder( r.substring( 0, r.length() - 2 ) );
		return r.toString();
	}
	
	public static boolean IsIDInList( final long id, final String list, final String keyAll ) {
		String sID = String.valueOf( id );
		// When the all-calendars setting is on, every ID matches and the stored list is not
		// examined.
		if ( GetIsAll( keyAll ) )
			return true;
		for ( String s : GetSplitter( list, '_' ) )
			if ( s.equals( sID ) )
				return true;
		return false;
	}		
}
