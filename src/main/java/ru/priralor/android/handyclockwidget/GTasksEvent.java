/*
 * Loads tasks and task lists from the GTasks content provider into the shared event list, and
 * gives the actions that open or add a task in that app. Update first clears the static
 * TaskListList and fills it with the lists the preference allows. It then queries tasks once for
 * all lists, or once per selected list id, and wraps each row in a GTasksEvent that is added
 * through Global.EventList(). LastUpdateSuccess starts false and ends true only when the needed
 * task queries returned cursors, or in test-data mode, where UpdateTest adds three fixed tasks
 * instead.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class GTasksEvent extends TaskEvent
{
	public final static String ClassName = "GTasksEvent";
	public final static Uri cListUri = Uri.parse( "content://org.dayup.gtask.data/tasklist" );
	public final static Uri cTaskUri = Uri.parse( "content://org.dayup.gtask.data/tasks" );
	/**
	 * Read after Update to tell whether the last refresh reached the provider; it stays false
	 * while Update is running.
	 */
	static boolean LastUpdateSuccess = true;
	static ArrayList<TaskList> TaskListList = new ArrayList<TaskList>();
	static ContentProviderClient ListClient = null;
	static ContentProviderClient TaskClient = null;

	public GTasksEvent( Cursor aCursor ) {
		super( ProviderIDType.GTasks, "ID", "DUEDATE", "TITLE", "NOTES", "LIST_ID", aCursor, 95 );
	}

	public GTasksEvent( long aID, long aListID, long aEventDate, String aEventTitle, String aEventInfo ) {
		super( ProviderIDType.GTasks, aID, aListID, aEventDate, aEventTitle, aEventInfo );
	}

	public static void Update()
	{
		LastUpdateSuccess = false;
		TaskListList.clear();
		if( Prefs.TestContentProviderData() ) {
			UpdateTest();
			LastUpdateSuccess = true;
		} else {
			// The list query filters nothing; the selection check below decides which lists are
			// kept, so TaskListList holds every list when all lists are selected.
			Cursor aListCursor = EventList.GetCursor( cListUri, null, null, null, null, true );
			if( aListCursor != null ) {
				while (aListCursor.moveToNext()) {
					long aID = aListCursor.getLong( aListCursor.getColumnIndex( "ID" ) );
					if( GTasksListSelectPreference.GetIsAll() || GTasksListSelectPreference.IsIDInList(aID) ) {
						TaskListList.add( new TaskList( ProviderIDType.GTasks,
										  	aID,
										  	aListCursor.getString( aListCursor.getColumnIndex( "Name" ) ) ) );
					}
				}
				EventList.CloseCursor( aListCursor );
			}
			int aDaysInAdvance = EventGlobalPeriod.DaysInAdvance();
			Calendar aPeriodEnd = DateTime.Today();
			aPeriodEnd.add( Calendar.DATE, aDaysInAdvance + 1 );
			if( GTasksListSelectPreference.GetIsAll() ) 
				LastUpdateSuccess = UpdateTaskList( "-1" );
			else {
				boolean allSucceeded = true;
				// UpdateTaskList is on the left of && so it runs for each selected list even after
				// a failure; the result is true only if every call got a cursor, e.g. true, false,
				// true gives false.
				for ( String aListID: GTasksListSelectPreference.GetSplitter() )
					LastUpdateSuccess = allSucceeded = UpdateTaskList( aListID ) && allSucceeded;
			}
		}
	}	

	private static void UpdateTest() {
		TaskListList.add( new TaskList( ProviderIDType.GTasks, 1, "TaskList1" ) );
		Global.EventList().AddEvent( new GTasksEvent( 1, 1, DateTime.LongToUTC( DateTime.NowLong() + 2* DateTime.MillsInHour ), "GTask1", "GTask1Info" ) );
		Global.EventList().AddEvent( new GTasksEvent( 2, 1, DateTime.LongToUTC( DateTime.NowLong() - 2* DateTime.MillsInHour ), "GTask2", "GTask2Info" ) );
		// Date 0 gives a test task with no due date.
		Global.EventList().AddEvent( new GTasksEvent( 3, 1, 0, "GTask3", "GTask3Info" ) );
	}

    private static boolean UpdateTaskList( String aTaskListID ) {
		boolean aResult = false;
        // The selection arguments are the list id and "0"; Update passes "-1" as the id when all
        // lists are selected. A null cursor returns false, while an empty one still counts as
        // success.
        Cursor aCursor = EventList.GetCursor( cTaskUri, null, null, new String[]{ aTaskListID, "0" }, "DEFAULT", true );
        if( aCursor != null ) {
			aResult = true;
            if (aCursor.moveToFirst()) {
                do {  
                    GTasksEvent aEvent = new GTasksEvent( aCursor );
                   	if ( aEvent.TaskToAdd() )
                   		Global.EventList().AddEvent( aEvent );
               } while (aCursor.moveToNext());
            }
        	EventList.CloseCursor( aCursor );
        }
		return aResult;
    }
    
	@Override void SetEventDate() { 
		// EventDate falls back to 0 for a null or empty string, and for unparsable text because
		// NumberFormatException is an IllegalArgumentException; otherwise the stored value is
		// converted with DateTime.UTCToLong.
		EventDate = 0;
		try {
			if( EventDateString != null && EventDateString.length() > 0 )
				EventDate = DateTime.UTCToLong( Long.parseLong( EventDateString ) );
		} catch( IllegalArgumentException e ) {
		}
	}

	@Override void OpenTask( Activity aContextMenuActivity ) {
		Intent aIntent = new Intent( Intent.ACTION_VIEW );
		aIntent.setDataAndType( ContentUris.withAppendedId(cTaskUri, ID), "vnd.android.cursor.item/dayup.gtask.task" );
		aContextMenuActivity.startActivityForResult( aIntent, 2 );
	}

	public static String GetFullDBData() {
		return EventList.GetCursorData( "GTasksEvent", cListUri,null )
		+ EventList.GetCursorData( "GTasksEvent", cTaskUri, null );
	}
	
	public static String GetProviderInfo() {
		return EventList.GetProviderInfo( "GTasksEvent", cListUri )
		+ EventList.GetProviderInfo( "GTasksEvent", cTaskUri );
	}

	static void AddBtnAdd( LinearLayout aLayout, final ContextMenu aContextMenuActivity, LinearLayout.LayoutParams aLayoutPar ) {
		Button aBtn = MainActivity.CreateButton();
		aLayout.addView( aBtn, aLayoutPar );
		aBtn.setText( R.string.addGTasksTask );
		aBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// If no activity handles the insert intent, startActivityForResult throws and a
				// toast naming GTasks is shown instead.
				Intent aIntent = GetAddGTaskTaskIntent();
				try {
					aContextMenuActivity.startActivityForResult( aIntent, 2 );
				}
				catch ( Exception e ) {
					Toast.makeText( aContextMenuActivity, String.format( aContextMenuActivity.getString( R.string.appStartFailed ), "GTasks" ), Toast.LENGTH_LONG ).show();
				}
			}
		});
	}
	
	private boolean TaskToAdd() {
		// With showTasksWithoutDate off, only rows whose raw due date string is not "0" are added.
		return Global.GetPref( "showTasksWithoutDate", true ) || EventDateString.compareTo( "0" ) != 0;
	}

	static boolean ShowEventType()
	{
		return Global.GetPref( "eventListWidgetShowGTasks", false );
	}

	static Intent GetAddGTaskTaskIntent()
	{
		Intent aIntent = new Intent( Intent.ACTION_INSERT  );
		// The insert intent targets item id -1 on the tasks URI with the same MIME type OpenTask
		// uses.
		aIntent.setDataAndType( ContentUris.withAppendedId( cTaskUri, -1 ), "vnd.android.cursor.item/dayup.gtask.task" );
		return aIntent;
	}

}
