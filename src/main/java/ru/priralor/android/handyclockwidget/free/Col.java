/*
 * Looks up, once per cursor, the column indexes of calendar event and instance fields by name, so
 * rows can then be read by index. getColumnIndex returns -1 for any column the cursor lacks, which
 * callers can test for. The sync ID column name is supplied by the caller.
 */
package ru.priralor.android.handyclockwidget.free;

import android.database.Cursor;

class Col {
	final int RRULE_COL;
	final int ALLDAY_COL;
	final int ID_COL;
	final int TITLE_COL;
	final int SYNCID_COL;
	final int DTEND_COL;
	final int DTSTART_COL;
	int DESCRIPTION_COL = -1;
	int EVENTLOCATION_COL = -1;
	int OWNERACCOUNT_COL = -1;
	int CALENDARID_COL = -1;
	int DURATION_COL = -1;
    int ORIGINAL_INSTANCE_TIME = -1;
    int EVENTID_COL = -1;

    int BEGIN_COL = -1;
    int END_COL = -1;

    /**
     * Every field is assigned here, so the -1 initializers only matter if a lookup is removed from
     * this constructor.
     */
    Col(final Cursor cursor, final String SyncIDName ) {
		RRULE_COL  = cursor.getColumnIndex( "rrule" );
		ALLDAY_COL = cursor.getColumnIndex( "allDay" );
		ID_COL = cursor.getColumnIndex( "_ID" );
		TITLE_COL = cursor.getColumnIndex( "title" );
		SYNCID_COL = cursor.getColumnIndex( SyncIDName );
		DTEND_COL = cursor.getColumnIndex( "dtend" );
		DTSTART_COL = cursor.getColumnIndex( "dtstart" );
		DESCRIPTION_COL = cursor.getColumnIndex( "description" );
		EVENTLOCATION_COL = cursor.getColumnIndex( "eventLocation" );
		OWNERACCOUNT_COL = cursor.getColumnIndex( "ownerAccount" );
		CALENDARID_COL = cursor.getColumnIndex( "calendar_id" );
		DURATION_COL = cursor.getColumnIndex( "duration" );
		ORIGINAL_INSTANCE_TIME = cursor.getColumnIndex( "originalInstanceTime" );
		EVENTID_COL = cursor.getColumnIndex( "event_id" );
        BEGIN_COL = cursor.getColumnIndex( "begin" );
        END_COL = cursor.getColumnIndex( "end" );
    }
	
}
