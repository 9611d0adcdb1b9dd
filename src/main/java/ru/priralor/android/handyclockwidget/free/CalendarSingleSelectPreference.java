/*
 * List preference for picking one calendar, rebuilt each time its view is created. Entries come
 * from the calendar cursor, plus a final "empty" entry with value -1. The preference is disabled
 * when the cursor is null or has no rows.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CalendarSingleSelectPreference extends AutoSummaryListPreference {

	public CalendarSingleSelectPreference(Context context, AttributeSet attrs) {
		super( context, attrs );										
	}

	static final int cEmptyID = -1;
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		final Cursor cursor = EventList.GetCursor( CalendarEvent.GetCalendarURI(), null, null, null, null, true );
		if ( cursor != null ) {
			if ( cursor.getCount() > 0 ) {
				// There is one extra slot for the trailing empty entry, so three calendars give
				// four entries.
				CharSequence[] entryTitles = new CharSequence[cursor.getCount() + 1];
			    CharSequence[] entryValues = new CharSequence[cursor.getCount() + 1];
			    int i = 0;
			    {
					String nameKey = CalendarEvent.GetCalendarCaptionFieldName();
					while ( cursor.moveToNext() ) {
	                	entryValues[i] = String.valueOf( cursor.getLong( cursor.getColumnIndex( "_id" ) ) ); 
	                	// Each title is the ID followed by the calendar's caption, for example "5:
	                	// " plus the name.
	                	entryTitles[i] = entryValues[i] + ": " +
	                					 cursor.getString( cursor.getColumnIndex( nameKey ) );                                
	                	i++;
	                }
					entryValues[i] = String.valueOf( cEmptyID );
					entryTitles[i] = getContext().getString( R.string.empty );					
			    } 
			    // The first calendar in cursor order becomes the default.
			    this.setDefaultValue( entryValues[0] );
	            this.setEntries( entryTitles );
	            this.setEntryValues(entryValues);
			} else
				this.setEnabled( false );
			EventList.CloseCursor( cursor );
		} else 
				this.setEnabled( false );							

		return super.onCreateView( parent );
	}
}
