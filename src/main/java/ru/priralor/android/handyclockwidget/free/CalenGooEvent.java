/*
 * Reads uncompleted tasks from the CalenGoo tasks content provider and adds them to the global
 * event list. Update queries the tasks URI and skips rows whose completed column is non-zero or
 * whose tasklist_id the list preference rejects. It builds a CalenGooEvent from each remaining row
 * and adds it when TaskToAdd allows. The constructor passes column names to TaskEvent and trims
 * the notes, while SetEventDate parses a yyyyMMdd string. Other statics open CalenGoo's task
 * editor, return lists and tasks provider data as one string, and read the show-this-type
 * preference.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;

public class CalenGooEvent extends TaskEvent {

	public final static String ClassName = "TaskEvent";
	
	public final static Uri cListUri = Uri.parse("content://com.calengoo.android.tasksprovider/tasklists");
	public final static Uri cTaskUri = Uri.parse("content://com.calengoo.android.tasksprovider/tasks");
	
	public final static String cIDFieldName = "_id";
	public final static String cCompletedFieldName = "completed";
	public final static String cDueDateFieldName = "dueDate";
	public final static String cTitleFieldName = "title";
	public final static String cNotesFieldName = "notes";
	public final static String cListIDFieldName = "tasklist_id";
	public final static String cListNameFieldName = "tasklist_name";
	
	/**
	 * Becomes true once the provider returns a cursor, even an empty one; stays false when the
	 * query yields null.
	 */
	static boolean LastUpdateSuccess = false;


	public CalenGooEvent(Cursor cur) {
		super(ProviderIDType.CalenGoo, cIDFieldName, cDueDateFieldName, cTitleFieldName, cNotesFieldName, cListIDFieldName, 0, GetDefaultColorFromPref(), cur, CalenGooEventSortOrder );

		// CalenGoo appends extra data after "\n[" to the notes; cut it off
		if ( Description != null && Description.contains( "\n[" ) )
			Description = Description.substring( 0, Description.indexOf("\n[") );
		
	}

    public static void Update() {
    	
    	// Reset first so a failed query leaves the flag false.
    	LastUpdateSuccess = false; 
    	
    	int DaysInAdvance = EventGlobalPeriod.DaysInAdvance();
    	
		Calendar cal = DateTime.Today();
		cal.add( Calendar.DATE, DaysInAdvance + 1 );
    	
        Cursor cur = EventList.GetCursor( cTaskUri, new String[] { cIDFieldName, cCompletedFieldName, cDueDateFieldName, cTitleFieldName, cNotesFieldName, cListIDFieldName, cListNameFieldName }, null, null, null, true );

        if ( cur != null ) {
			LastUpdateSuccess = true; 
            if ( cur.moveToFirst() ) {
                do {
					// Any non-zero completed value counts as done; continue inside the do-while
					// still evaluates moveToNext, so the loop advances.
					int completed = cur.getInt( cur.getColumnIndex( cCompletedFieldName ) ); 
					if ( completed != 0 )
						continue;
			    	
        	    	int listID = cur.getInt( cur.getColumnIndex( cListIDFieldName ) );
        	    	// Rows from unselected lists are dropped before an event object is built.
        	    	if ( !CalenGooListSelectPreference.IsIDInList( listID ) )
        	    		continue;

					final CalenGooEvent task = new CalenGooEvent( cur );

        			if ( task.TaskToAdd() )
        				Global.EventList().AddEvent( task );
                } 
                while (cur.moveToNext());
            }
            // Closed only when a cursor was obtained.
            EventList.CloseCursor( cur );
        }
    }

	@Override
	public void SetEventDate() {
		// Zero is the fallback kept when the string is null, too short or non-numeric, because the
		// catch swallows the exception.
		EventDate = 0;
		try {
			// date string is in yyyyMMdd form
			String str = EventDateString;
			// Characters 0-3 are the year, 4-5 the month and 6-7 the day; the month is reduced by
			// 1 because Calendar months start at 0, so "12" becomes 11.
			int day = Integer.parseInt(str.substring( 6, 8 ));
			int month = Integer.parseInt(str.substring( 4, 6 )) - 1;
			int year = Integer.parseInt(str.substring( 0, 4 ));
			EventDate = DateTime.ToLong( DateTime.GetCalendarWithShift( year, month, day ) );
		}
		catch (Exception e) {
		}
	}

	@Override
	void OpenTask( Activity context ) {
		String action = "com.calengoo.android.TASK_EDIT";
		Intent intent = new Intent(action);
		// The editor takes the task key as an int, so ID is narrowed with a cast.
		intent.putExtra( "taskPk", (int)(long)ID );
	      
		context.startActivityForResult( intent, 2 );
	}

	private boolean TaskToAdd() {
		// With showTasksWithoutDate on, which is the default, every task is kept; with it off,
		// only tasks with a non-empty date string are kept.
		return Global.GetPref( "showTasksWithoutDate", true ) || 
			( EventDateString != null && 
			  !EventDateString.isEmpty() );
	}

	public static String GetFullDBData() {
		// Lists data comes first, then tasks data, joined into one string.
		return EventList.GetCursorData( ClassName, cListUri, null ) + EventList.GetCursorData( ClassName, cTaskUri, null );
	}

	public static String GetProviderInfo() {
		return EventList.GetProviderInfo( ClassName, cListUri ) + EventList.GetProviderInfo( ClassName, cTaskUri );
	}

	static void AddBtnAdd(LinearLayout menu, final ContextMenu  context, LinearLayout.LayoutParams params) {
	    Button btnAdd = MainActivity.CreateButton();
	    menu.addView( btnAdd, params );
	    btnAdd.setText( R.string.addCalenGooTask );
	    btnAdd.setOnClickListener( new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	String action = "com.calengoo.android.TASK_EDIT";
		   		Intent intent = new Intent(action);
	        	// If no app handles the CalenGoo edit action, the start throws and a toast naming
	        	// CalenGoo is shown instead.
	        	try 
	            {
	            	context.startActivityForResult( intent, 2 );
	            } 
	            catch (Exception e) 
	            {
	                Toast.makeText( context, String.format( context.getString( R.string.appStartFailed ), "CalenGoo" ), Toast.LENGTH_LONG ).show();
	            }
	            
	        }
	    } );

	}

	/**
	 * Off unless the user has turned it on.
	 */
	static boolean ShowEventType() {
		return Global.GetPref( "eventListWidgetShowCalenGoo", false );
	}

}
