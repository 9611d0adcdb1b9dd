/*
 * Loads tasks from an external task app's content provider at cListUri and cTaskUri and adds them
 * to the global event list as TaskEvent entries. Update clears TaskListList and records each
 * selected task list. It then queries tasks either once for all lists or once per selected list,
 * and sets LastUpdateSuccess from whether every task cursor opened. In test-data mode it adds
 * three fixed tasks instead. Static helpers build intents to open or add a task and return text
 * dumps of both provider tables.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

class GTasksEvent extends TaskEvent{
	private GTasksEvent( Cursor cursor ) { 
		// Column names are passed so TaskEvent reads each field from the cursor; the priority
		// column is also read here to choose the colour.
		super( ProviderIDType.GTasks, "ID", "DUEDATE", "TITLE", "NOTES", "LIST_ID", cursor.getInt( cursor.getColumnIndex( "PRIORITY" ) ), GetGTasksPriorityColor( cursor ), cursor, GTasksEventSortOrder ); 
	}
	private GTasksEvent( long aID, long aListID, long aDate, String aTitle, String aNotes  ) { 
		super( ProviderIDType.GTasks, aID, aListID, aDate, aTitle, aNotes );
	}
	private static ColorTB GetGTasksPriorityColor( Cursor cursor ) {
		final int priority = cursor.getInt( cursor.getColumnIndex( "PRIORITY" ) );
		// Priority 1 is shown in yellow, and every other value uses the colour from preferences.
		if ( priority == 1 )
			return ColorTB.Create( Color.YELLOW, 0 ); 
		else 
			return GetDefaultColorFromPref();
	}
	
	public static final Uri cListUri = Uri.parse( "content://org.dayup.gtask.data/tasklist" );
	public static final Uri cTaskUri = Uri.parse( "content://org.dayup.gtask.data/tasks" );
	static boolean LastUpdateSuccess = true;
	static ArrayList<TaskList> TaskListList = new ArrayList<TaskList>();
	static ContentProviderClient ListClient = null;
	static ContentProviderClient TaskClient = null;
	private static final String ClassName = "GTasksEvent"; 

	public static void Update() {
		// The flag is cleared first, so it reads false for the whole refresh and stays false if a
		// task query fails.
		LastUpdateSuccess = false;
		TaskListList.clear();
		if ( Prefs.TestContentProviderData() ) {
			UpdateTest();
			LastUpdateSuccess = true;
			return;
		}
		
		Cursor cursor = EventList.GetCursor( cListUri, null, null, null, null, true );
		if ( cursor != null ) {
			while ( cursor.moveToNext() ) {
				final long id = cursor.getLong( cursor.getColumnIndex( "ID" ) );
				// A list is kept only when all lists are selected or its ID is in the stored
				// selection.
				if ( GTasksListSelectPreference.GetIsAll() || ( GTasksListSelectPreference.IsIDInList( id ) ) )
					TaskListList.add( new TaskList( ProviderIDType.GTasks, id, cursor.getString( cursor.getColumnIndex( "Name" ) ) ) );
			}
			EventList.CloseCursor( cursor );
		}

		final int days = EventGlobalPeriod.DaysInAdvance();
		DateTime.Today().add( Calendar.DATE, days + 1 );
		// When all lists are selected, one task query is made with list ID "-1". Otherwise IDs
		// come from the stored selection, not from TaskListList.
		if ( GTasksListSelectPreference.GetIsAll() ) {
			LastUpdateSuccess = UpdateTaskList( "-1" );
		}
		else {
			// Every list is queried, and the update succeeds only if all of them succeed.
			boolean allSucceeded = true;
			for ( String listID: GTasksListSelectPreference.GetSplitter() )
				LastUpdateSuccess = allSucceeded = UpdateTaskList( listID ) && allSucceeded;
		}		
	}
	
	private static void UpdateTest() {
		TaskListList.add( new TaskList( ProviderIDType.GTasks, 1, "TaskList1" ) );
		// The test tasks are due two hours ahead, two hours ago, and with no date (0).
		Global.EventList().AddEvent( new GTasksEvent( 1, 1, DateTime.LongToUTC( DateTime.NowLong() + DateTime.MillsInHour * 2 ), "GTask1", "GTask1Info" ) );
		Global.EventList().AddEvent( new GTasksEvent( 2, 1, DateTime.LongToUTC( DateTime.NowLong() - DateTime.MillsInHour * 2 ), "GTask2", "GTask2Info" ) );
		Global.EventList().AddEvent( new GTasksEvent( 3, 1, 0, "GTask3", "GTask3Info" ) );
	}
	
	private static boolean UpdateTaskList( final String listID ) {
		// The method returns true whenever a cursor opens, even with no rows; only a null cursor
		// counts as failure.
		Cursor cursor = EventList.GetCursor( cTaskUri, null, null, new String[] { listID, "0" }, "DEFAULT", true );
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				do {
					GTasksEvent event = new GTasksEvent( cursor );
					if ( event.TaskToAdd() )
						Global.EventList().AddEvent( event );
				} while ( cursor.moveToNext() );
			}
			EventList.CloseCursor( cursor );
			return true;
		}
		else
			return false;
	}
	@Override
	public void SetEventDate()	{
		// An empty, null or non-numeric date string leaves EventDate at 0, since
		// NumberFormatException is an IllegalArgumentException. Otherwise the value is treated as
		// UTC and converted by DateTime.UTCToLong.
		EventDate = 0;
		try {
			if ( ( EventDateString != null ) && ( EventDateString.length() > 0 ) )
				EventDate = DateTime.UTCToLong( Long.parseLong( EventDateString ) );
		} catch ( IllegalArgumentException e ) {
		}
	}
	@Override
	void OpenTask( Activity activity ) {
		Intent intent = new Intent( Intent.ACTION_VIEW ); 
		// The task's ID is appended to the task URI so the viewer opens that one task.
		Uri uri = ContentUris.withAppendedId( cTaskUri, ID );
		intent.setDataAndType( uri, "vnd.android.cursor.item/dayup.gtask.task" );
		activity.startActivityForResult(intent, 2);	    		
	};
	public static String GetFullDBData() {
		return EventList.GetCursorData( "GTasksEvent", cListUri, null ) +
			EventList.GetCursorData( "GTasksEvent", cTaskUri, null );
	}
	public static String GetProviderInfo() {
		return EventList.GetProviderInfo( "GTasksEvent", cListUri ) +  
			   EventList.GetProviderInfo( "GTasksEvent", cTaskUri );
	}
	static void AddBtnAdd( LinearLayout parent, final ContextMenu contextMenuActivity, LinearLayout.LayoutParams layoutParams ) {
		Button button = MainActivity.CreateButton();
		parent.addView( button, layoutParams );
		button.setText( R.string.addGTasksTask );
		button.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					Intent intent = GetAddGTaskTaskIntent();
					try {
						// startActivityForResult throws ActivityNotFoundException when no app
						// handles the intent, and the toast then reports that the app could not
						// start.
						contextMenuActivity.startActivityForResult( intent, 2 );
				    } catch (Exception e) {
				    	Toast.makeText( contextMenuActivity, String.format( contextMenuActivity.getString( R.string.appStartFailed ), "GTasks" ), Toast.LENGTH_LONG ).show();
				    }
				}
			} );
	}	
	/**
	 * Tasks whose date string is "0" are dropped only when showTasksWithoutDate is off, and that
	 * setting defaults to on.
	 */
	private boolean TaskToAdd() { return Global.GetPref( "showTasksWithoutDate", true ) || ( !EventDateString.equals( "0" ) ); }
	static boolean ShowEventType() { return Global.GetPref( "eventListWidgetShowGTasks", false ); }

	static Intent GetAddGTaskTaskIntent() {
		Intent intent = new Intent( Intent.ACTION_INSERT ); 
		// ID -1 is appended to the task URI for the insert intent.
		Uri uri = ContentUris.withAppendedId( cTaskUri, -1 );
		intent.setDataAndType( uri, "vnd.android.cursor.item/dayup.gtask.task" );
		return intent;
	}
}
