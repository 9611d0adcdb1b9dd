/*
 * Queries the calendar provider and adds one ItemColor per returned calendar row to the given
 * list, so that each calendar can get its own colour. It first probes for a "selected" column and
 * then a "visible" column, then runs the full query whose rows fill the list.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The colours of all calendars, see BaseColorPreference.
 */
public class CalendarColorPreference extends BaseColorPreference {

	public CalendarColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
	void PopulateList( final LinearLayout vListHolder, ArrayList<ItemColor> CalendarColorList ) {
		String fnSelected = "selected";
        // A null cursor leads to a second probe with "visible". A non-null one is closed at once,
        // since no rows are read from it.
        Cursor cur = EventList.GetCursor( CalendarEvent.GetCalendarURI(), new String[] { fnSelected }, null, null, null, false );
        if ( cur != null ) {
			EventList.CloseCursor( cur );
				
        }
        else {
			fnSelected = "visible";
	        cur = EventList.GetCursor( CalendarEvent.GetCalendarURI(), new String[] { fnSelected }, null, null, null, false );
	        if ( cur != null ) {
				EventList.CloseCursor( cur );
				
	        }
        }
		final String fnCaption = CalendarEvent.GetCalendarCaptionFieldName();


        // The null projection returns every column, which covers both "_id" and the caption field
        // read below.
        cur = EventList.GetCursor( CalendarEvent.GetCalendarURI(), null, null, null, null, true );

        if ( cur != null ) {
	        if ( cur.getCount() > 0 ) {
	    	    while ( cur.moveToNext() ) {
	    	    	// Every row receives the full persisted string, and the constructor picks out
	    	    	// its own ID. When nothing is stored, "" gives every calendar the default.
	    	    	CalendarColorList.add( new ItemColor( vListHolder, 
	    	    											  cur.getLong( cur.getColumnIndex( "_id" ) ), 
	    	    											  cur.getString( cur.getColumnIndex( fnCaption ) ), 
	    	    											  getPersistedString( "" ) ) );

	    	    }
	        }

	        // Closed only on the non-null path, because a null cursor has nothing to close.
	        EventList.CloseCursor( cur );
        }
	        
	}
}
