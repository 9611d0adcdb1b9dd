/*
 * Loads TickTick tasks into the shared event list and wires the actions that open or add a task in
 * the TickTick app. Update first rebuilds the static TaskListList from the provider's project
 * table, keeping the lists the user selected. It then queries the task table once for all lists,
 * or once per selected list id. Each row is wrapped in a TickTaskEvent, and rows that pass
 * TaskToAdd go to Global.EventList(). LastUpdateSuccess records whether those task queries
 * returned cursors.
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

public class TickTaskEvent extends TaskEvent
{
    public static final String ClassName = "TickTickEvent";
    static ContentProviderClient TaskClient = null;
    static ContentProviderClient ListClient = null;
    static ArrayList< TaskList > TaskListList = new ArrayList<>();
    static boolean LastUpdateSuccess = true;

    /**
     * Maps the provider's column names onto the TaskEvent fields: id, due date, title, no column
     * for the fourth slot, and list id. The last constant is passed to TaskEvent unchanged.
     */
    public TickTaskEvent(Cursor cur) {
        super(ProviderIDType.TickTick,
                "ID",
                "DUEDATE",
                "TITLE",
                null,
                "LIST_ID",
                cur,
                0x60 );
    }

    static public void Update()
    {
        // Cleared up front, so a run that stops part-way leaves the flag false rather than the
        // previous run's value.
        LastUpdateSuccess = false;

        TaskListList.clear();
        Cursor cur = EventList.GetCursor( TickTickProvider.PROJECT_URI, null, null, null, null, true );
        if ( cur != null ) {
            while ( cur.moveToNext() ){
                long listID = cur.getLong( cur.getColumnIndex( "ID" ) );
                // A list is kept only when all lists are selected or its id is among the stored
                // selection.
                if ( TickTaskListSelectPreference.GetIsAll() || TickTaskListSelectPreference.IsIDInList( listID ) ) {
                    TaskListList.add( new TaskList( ProviderIDType.TickTick, listID, cur.getString( cur.getColumnIndex( "NAME" ) ) ) );
                }
            }
            EventList.CloseCursor( cur );
        }

        int daysInAdvance = EventGlobalPeriod.DaysInAdvance();
        Calendar dateMax = DateTime.Today();
        dateMax.add(Calendar.DAY_OF_MONTH, daysInAdvance + 1);

        // With all lists selected, a single query is made with the list id "-1"; otherwise each
        // stored id is queried in turn.
        if ( TickTaskListSelectPreference.GetIsAll() )
            LastUpdateSuccess = UpdateTaskList( "-1" );
        else {
            // The flag is true only if every list queried succeeded. If no list ids are stored,
            // it stays false.
            boolean allSucceeded = true;
            for ( String s: TickTaskListSelectPreference.GetSplitter() ) {
                // allSucceeded comes second in the &&, so UpdateTaskList still runs for every
                // remaining list after one fails.
                LastUpdateSuccess = allSucceeded = UpdateTaskList( s ) && allSucceeded;
            }
        }
    }

    /**
     * Queries the task table with selection args {id, "0"} and sort order "DEFAULT". Returns true
     * when the provider gave a cursor, even one with no rows, and false when GetCursor returned
     * null.
     */
    private static boolean UpdateTaskList(String id) {
        boolean result = false;
        Cursor cur = EventList.GetCursor( TickTickProvider.TASK_URI,
                null, null, new String[]{ id, "0" }, "DEFAULT", true );
        if ( cur != null ) {
            result = true;
            if (cur.moveToFirst()) {
                do {
                    TickTaskEvent item = new TickTaskEvent( cur );
                    if ( item.TaskToAdd() )
                        Global.EventList().AddEvent(item);
                } while (cur.moveToNext());
            }
            EventList.CloseCursor( cur );
        }
        return result;
    }

    @Override
    void SetEventDate() {
        // Reset first, so an empty, missing or unparsable due date leaves 0. NumberFormatException
        // from parseLong is a subclass of IllegalArgumentException, so it is swallowed by the
        // catch below.
        EventDate = 0;
        try {
            if (EventDateString != null && EventDateString.length() > 0)
                EventDate = DateTime.UTCToLong(Long.parseLong(EventDateString));
        } catch ( IllegalArgumentException e ) {}
    }

    @Override
    void OpenTask(Activity contextMenuActivity) {
        // Opens the task's item URI (TASK_URI with ID appended), passes the list id as an extra,
        // then finishes the calling activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        intent.putExtra("tasklist_id", ListID);

        final Uri taskUri = ContentUris.withAppendedId(
                TickTickProvider.TASK_URI, ID);
        intent.setDataAndType(taskUri, "vnd.android.cursor.item/ticktick.task.task");

        contextMenuActivity.startActivity(intent);
        contextMenuActivity.finish();
    }

    static public String GetFullDBData()
    {
        // Concatenates the dumps of the project table and the task table, in that order.
        return EventList.GetCursorData( ClassName, TickTickProvider.PROJECT_URI, null ) +
                EventList.GetCursorData( ClassName, TickTickProvider.TASK_URI, null );
    }
    static public String GetProviderInfo()
    {
        // Same pairing as GetFullDBData: project table info first, then task table info.
        return EventList.GetProviderInfo( ClassName, TickTickProvider.PROJECT_URI ) +
                EventList.GetProviderInfo( ClassName, TickTickProvider.TASK_URI );
    }

    static void AddBtnAdd(LinearLayout layout, final ContextMenu contextMenuActivity, LinearLayout.LayoutParams lp) {
        Button btn = MainActivity.CreateButton();
        layout.addView( btn, lp );
        btn.setText( R.string.addTickTask );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app handles the intent, startActivity throws and the user sees a toast
                // naming TickTick. In that case finish is skipped and the context menu stays open.
                Intent intent = TickTaskEvent.GetAddTickTaskIntent();
                try {
                    contextMenuActivity.startActivity(intent);
                    contextMenuActivity.finish();
                } catch ( Exception e ) {
                    Toast.makeText(contextMenuActivity, String.format( contextMenuActivity.getString( R.string.appStartFailed ), "TickTick" ), Toast.LENGTH_LONG ).show();
                }
            }
        } );
    }

    /**
     * With "showTasksWithoutDate" turned off, a row whose raw due-date string is "0" is dropped;
     * otherwise every row is kept.
     */
    private boolean TaskToAdd() {
        boolean result = true;
        if ( ! Global.GetPref( "showTasksWithoutDate", true ) )
            result = !EventDateString.equals("0");
        return result;
    }
    /**
     * Off unless the user has enabled "eventListWidgetShowTickTasks".
     */
    static boolean ShowEventType(){ return Global.GetPref( "eventListWidgetShowTickTasks", false ); }

    /**
     * Builds an ACTION_INSERT intent on TASK_URI with the path segment "1" appended and the
     * TickTick task item type; the caller starts it.
     */
    static Intent GetAddTickTaskIntent() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        {
            final Uri uri = TickTickProvider.TASK_URI
                    .buildUpon().
                            appendEncodedPath("1").
                            build();
            intent.setDataAndType(uri, "vnd.android.cursor.item/ticktick.task.task");
        }
        return intent;
    }

}
