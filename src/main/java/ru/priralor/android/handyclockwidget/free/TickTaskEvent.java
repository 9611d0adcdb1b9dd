/*
 * Loads TickTick tasks from TickTickProvider into the global event list. Update first rebuilds
 * TaskListList from the project URI, keeping only the selected projects unless all are selected.
 * It then queries tasks once per selected list ID, or once with "-1" when all are selected, and
 * adds the rows as TickTaskEvents. LastUpdateSuccess records whether every query returned a
 * cursor. The colour comes from the row's PRIORITY, dates are converted from UTC, and OpenTask and
 * AddBtnAdd start TickTick through intents with the task item MIME type.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

class TickTaskEvent extends TaskEvent
{
    private static final String ClassName = "TickTickEvent";

    static ArrayList<TaskList> TaskListList = new ArrayList<TaskList>();
    static ContentProviderClient TaskClient = null;
    static ContentProviderClient ListClient = null;
    static boolean LastUpdateSuccess = true;

    private TickTaskEvent( Cursor c )
    {
        // Reads the ID, DUEDATE, TITLE and LIST_ID columns. No description column is passed, so
        // TickTick tasks have an empty description.
        super( TaskEvent.ProviderIDType.TickTick, "ID", "DUEDATE", "TITLE", null,
                "LIST_ID", c.getInt( c.getColumnIndex( "PRIORITY" ) ),  GetTickTickPriorityColor( c ), c, TickTaskEventSortOrder );
    }

    private static ColorTB GetTickTickPriorityColor( Cursor c )
    {
        // Priority 5 maps to the high colour, 3 to medium and 1 to low. Any other value, including
        // 0, gets the default task colour.
        final int priority = c.getInt(c.getColumnIndex("PRIORITY"));
        ColorTB color;
        if ( priority == 5 )
            color = ColorTB.CreateFromPref("taskHighPriorityColor", R.string.constDefaultTaskHighPriorityColor, R.string.constDefaultBackGroundColor);
        else if ( priority == 3 )
            color = ColorTB.CreateFromPref("taskMediumPriorityColor", R.string.constDefaultTaskMediumPriorityColor, R.string.constDefaultBackGroundColor);
        else if ( priority == 1 )
            color = ColorTB.CreateFromPref("taskLowPriorityColor", R.string.constDefaultTaskLowPriorityColor, R.string.constDefaultBackGroundColor);
        else
            color = GetDefaultColorFromPref();
        return color;
    }

    public static void Update()
    {
        // Cleared first, so an exception before the end leaves it false.
        LastUpdateSuccess = false;
        TaskListList.clear();

        {
            Cursor c = EventList.GetCursor( TickTickProvider.PROJECT_URI, null, null, null, null, true );
            if ( c != null )
            {
                while ( c.moveToNext() )
                {
                    final long theID = c.getLong( c.getColumnIndex( "ID" ) );
                    // Unless "all" is selected, projects whose ID is not in the selected list are
                    // skipped.
                    if ( !TickTaskListSelectPreference.GetIsAll() && !TickTaskListSelectPreference.IsIDInList( theID ) )
                        continue;
                    TaskListList.add( new TaskList( TaskEvent.ProviderIDType.TickTick, theID,
                            c.getString( c.getColumnIndex( "NAME" ) ) ) );
                }
                EventList.CloseCursor( c );
            }
        }

        int Days = EventGlobalPeriod.DaysInAdvance();
        DateTime.Today().add( Calendar.DAY_OF_MONTH, Days + 1 );

        if ( TickTaskListSelectPreference.GetIsAll() )
        {
            LastUpdateSuccess = UpdateTaskList( "-1" );
        }
        else
        {
            TextUtils.SimpleStringSplitter splitter = TickTaskListSelectPreference.GetSplitter();
            boolean AllSucceeded = true;
            for ( String ID : splitter )
                LastUpdateSuccess = AllSucceeded = UpdateTaskList( ID ) && AllSucceeded;
        }
    }
    private static boolean UpdateTaskList( String ID )
    {
        // Passes the list ID and "0" as selection arguments and "DEFAULT" as the sort order.
        Cursor c = EventList.GetCursor( TickTickProvider.TASK_URI, null, null, new String[] {ID, "0"}, "DEFAULT", true );
        if ( c != null )
        {
            // An empty cursor adds nothing but still counts as success; only a null cursor returns
            // false.
            if ( c.moveToFirst() )
                do
                {
                    TickTaskEvent e = new TickTaskEvent( c );
                    if ( e.TaskToAdd() )
                        Global.EventList().AddEvent( e );
                } while ( c.moveToNext() );
            EventList.CloseCursor( c );
            return true;
        }
        return false;
    }

    private boolean TaskToAdd()
    {
        // A DUEDATE of "0" marks an undated task, which is added only when showTasksWithoutDate is
        // on (default on).
        return Global.GetPref( "showTasksWithoutDate", true ) || !EventDateString.equals( "0" );
    }

    static boolean ShowEventType()
    {
        return Global.GetPref( "eventListWidgetShowTickTasks", false );
    }

    public void SetEventDate()
    {
        try
        {
            EventDate = 0;
            if ( EventDateString != null && EventDateString.length() > 0 )
                EventDate = ( DateTime.UTCToLong( Long.parseLong( EventDateString ) ) );
        }
        catch ( IllegalArgumentException e )
        {
            EventDate = 0;
        }
    }
    void OpenTask( Activity contextMenuActivity )
    {
        {
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            // Sends the list ID as an extra and the task ID in the URI. The context menu is then
            // closed.
            intent.putExtra( "tasklist_id" , ListID );
            intent.setDataAndType( ContentUris.withAppendedId( TickTickProvider.TASK_URI, ID ), "vnd.android.cursor.item/ticktick.task.task" );
            contextMenuActivity.startActivity( intent );
            contextMenuActivity.finish();
        }
    }
    public static String GetFullDBData()
    {
        // Joins raw dumps of the project and task tables for debug output.
        return EventList.GetCursorData( ClassName, TickTickProvider.PROJECT_URI, null ) +
                EventList.GetCursorData( ClassName, TickTickProvider.TASK_URI, null );
    }
    public static String GetProviderInfo()
    {
        return EventList.GetProviderInfo( ClassName, TickTickProvider.PROJECT_URI ) +
                EventList.GetProviderInfo( ClassName, TickTickProvider.TASK_URI );
    }

    static void AddBtnAdd( LinearLayout linearLayout, final ContextMenu contextMenuActivity, LinearLayout.LayoutParams Lparam )
    {
        Button button = MainActivity.CreateButton();
        linearLayout.addView( button, Lparam );
        button.setText( R.string.addTickTask );
        button.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Intent intent = GetAddTickTaskIntent();
                // If starting the activity throws, for example ActivityNotFoundException when no
                // app handles the intent, a toast shows instead and the menu stays open.
                try
                {
                    contextMenuActivity.startActivity( intent );
                    contextMenuActivity.finish();
                }
                catch ( Exception e )
                {
                    Toast.makeText( contextMenuActivity, String.format( contextMenuActivity.getString( R.string.appStartFailed ), "TickTick" ), Toast.LENGTH_LONG ).show();
                }
            }
        } );

    }

    private static Intent GetAddTickTaskIntent()
    {
        Intent intent = new Intent( Intent.ACTION_INSERT );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.setDataAndType(
                TickTickProvider.TASK_URI.buildUpon().appendEncodedPath( "1" ).build(), "vnd.android.cursor.item/ticktick.task.task" );
        return intent;
    }

}
