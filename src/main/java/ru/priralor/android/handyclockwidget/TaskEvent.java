/*
 * Represents a to-do task from one of three task providers as an entry in the app's event list,
 * and reloads all tasks on demand. A task is built either from a provider Cursor, with the column
 * names passed in, or from explicit values. Its due date is held as a string of milliseconds until
 * SetEventDate parses it into EventDate, where 0 means the task has no date. A dated task whose
 * EventDate lies before DateTime.SavedTodayLong counts as overdue: its caption gets a "- N days"
 * prefix and it takes a separate overdue color, both in the widget and in in-app views.
 * QuickUpdateTasks removes the task events from the global list, asks each enabled provider to
 * reload, then refreshes the adapter, list view, widget factory and redraw.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public class TaskEvent extends Event
{
    enum ProviderIDType { GTasks, CalenGoo, TickTick }
    ProviderIDType ProviderID;
    public String Title;
    public String Description;
    public long ListID;
    public static final String ClassName = "TaskEvent";

    /**
     * Column names differ between providers, so the caller passes them. A null descrFieldName
     * gives an empty Description. The date column is read as a string and parsed later by
     * SetEventDate.
     */
    public TaskEvent( ProviderIDType providerID, String IDFieldName, String dateFiledName, String titleFieldName, String descrFieldName, String listIDFieldName, Cursor cur, int sortOrder ) {
        super ( cur, ClassName,
                cur.getLong( cur.getColumnIndex( IDFieldName ) ),
                true,
                cur.getString( cur.getColumnIndex( dateFiledName ) ),
                new ColorTB( "taskEventDefaultColor", R.string.constDefaultTaskColor, R.string.constDefaultTaskColorBackground ),
                true,
                sortOrder,
                9 );
        ProviderID = providerID;
        Title = cur.getString( cur.getColumnIndex( titleFieldName ) );
        if ( descrFieldName != null )
            Description = cur.getString( cur.getColumnIndex( descrFieldName ) );
        else
            Description = "";
        ListID = cur.getLong( cur.getColumnIndex( listIDFieldName ) );
    }

    /**
     * Takes no cursor, a default color and sort order 0. The date in milliseconds is turned into a
     * string so that it goes through the same SetEventDate parsing as the cursor constructor.
     */
    public TaskEvent( ProviderIDType providerID, long id, long listID, long date, String title, String descr  ) {
        super ( null, ClassName,
                id,
                true,
                String.valueOf( date ),
                new ColorTB(),
                true,
                0L,
                9 );
        ProviderID = providerID;
        Title = title;
        Description = descr;
        ListID = listID;
    }

    /**
     * The ID caption joins the title and the formatted date, so two tasks with the same title but
     * different dates get different captions.
     */
    @Override public String GetCaptionForID() { return Title + DateTime.ToString( EventDate ); }

    void OpenTask( Activity contextMenuActivity ) {}

    @Override
    public void SetRemoteViewText( String viewIDName, RemoteViews remoteViews, int widgetID, float relOffset, boolean onlyBackground )
    {
        // The color is computed again on every widget render, so a task that has become overdue
        // since it was loaded switches to the overdue color.
        ColorTB = GetColor( ColorTB );
        super.SetRemoteViewText( viewIDName, remoteViews, widgetID, relOffset, onlyBackground );
    }
    @Override
    protected String GetEventCaptionVirtual( boolean isWidget, boolean inContextMenu, boolean onlyTime )
    {
        StringBuilder result = new StringBuilder();

        // Undated tasks (EventDate 0) never get the prefix. For example, a task due 3 days before
        // today gives GetDaysTo of magnitude 3, so the caption starts with "- " plus
        // DaysToString(3, true).
        if ( (EventDate != 0) && (EventDate < DateTime.SavedTodayLong) )
            result.append(  "- " + DateTime.DaysToString( Math.abs( GetDaysTo( EventDate ) ), true ) + " " );

        if ( (Title != null) && (Title.length() > 0) )
            result.append( Title );
        else
            result.append( Global.Context.getString( R.string.noName ) );

        if ( isWidget )
            result.append( GetWidgetInfo() );

        return result.toString();
    }

    @Override
    public String toString() {
        return String.format( "TaskEvent( ID = %d, Title='%s', EventDate = %s, DaysTo = %d, Description='%s' )", ID, Title, DateTime.ToString( EventDate ), GetDaysTo(), Description );
    }

    @Override
    public String GetDebug() {
        return super.GetDebug() + String.format( "GetDaysBefore()=%d \n", GetDaysBefore() ) + String.format( "GetDaysAfter()=%d \n", GetDaysAfter() ) + "\n" + FullDBData;
    }

    @Override
    void SetVisibleEndDate() {
        // Visible until the due date's day plus GetDaysAfter()+1 days. For example, if DaysAgo
        // returns 2, the task stays visible until 3 days after its due day. Only dated tasks have
        // AllDay cleared; undated ones keep their value.
        VisibleEndDate = DateTime.AddDays( DateTime.GetDate( EventDate ), GetDaysAfter() + 1 );
        if ( EventDate != 0l )
            AllDay = false;
    }

    @Override
    int GetDaysBefore() {
        // All tasks share one days-before setting, read from preferences with a resource default.
        return GetDaysBeforeStatic();
    }
    static int GetDaysBeforeStatic() {
        return Global.GetPrefIntDefID("eventListWidgetTaskDaysBefore", R.string.constDefaultDaysInAdvance );
    }


    @Override
    void SetEventDate() {
        // Reset to 0 first, so that a null, empty or unparsable string leaves the task undated.
        // NumberFormatException from parseLong is an IllegalArgumentException, so it is caught
        // here.
        EventDate = 0;
        try {
            if ( (EventDateString != null) && (EventDateString.length() > 0) )
                EventDate = Long.parseLong( EventDateString );
        } catch ( IllegalArgumentException ignored) {
        }
    }


    /**
     * Days after come from the global event period, not from a task-specific preference.
     */
    static int GetDaysAfter()
    {
        return EventGlobalPeriod.DaysAgo();
    }

    public ColorTB GetColor( ColorTB color )
    {

        // Same overdue test as in GetEventCaptionVirtual. A task that is not overdue keeps the
        // color passed in.
        if ( (EventDate != 0) && (EventDate < DateTime.SavedTodayLong) )
            return new ColorTB( "taskOccuredEventDefaultColor", R.string.constDefaultTaskOccuredColor, R.string.constDefaultTaskColorBackground );
        else
            return color;
    }

    @Override
    public void SetupCreatedEventView( LinearLayout vLayout, ColorTB color ) {
        super.SetupCreatedEventView( vLayout, GetColor( color ) );
        // When there is a description, a single-line, small-font text line is added below the base
        // view, in the same overdue-aware text color.
        if ( GetInfo().length() > 0 ) {
            TextView text = new TextView( Global.Context );
            vLayout.addView( text );
            text.setText( GetInfo() );
            text.setTextColor( GetColor( color ).Text );
            text.setSingleLine();
            text.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetSmallFontSize( null ) );
            SetupTextView(text);
        }
    }

    /**
     * Returns the Description, or "" when it is null or empty.
     */
    String GetInfo() {
        String result = "";
        if ( (Description != null) && (Description.length() > 0) ) {
            if (result.length() > 0)
                result += "\n";
            result = result + Description;
        }
        return result;
    }

    @Override
    String GetWidgetInfo()
    {
        String result = "";
        // The description is appended to the widget line only when the preference is on (default
        // off), and is prefixed by ", ".
        if ( Global.GetPref( "showInWidgetTaskEventDescr", false ) )
            if ( (Description != null) && (Description.length() > 0) )
                result += ", " + Description;
        return result;
    }

    /**
     * Adds a centered horizontal row for the Open button, then puts the description text below
     * that row in the vertical layout.
     */
    @Override  void AddViewToContextMenu( LinearLayout vLayout, final ContextMenu contextMenuActivity ) {
        LinearLayout hLayout = new LinearLayout( Global.Context );
        hLayout.setOrientation( LinearLayout.HORIZONTAL );
        hLayout.setGravity( Gravity.CENTER );
        vLayout.addView( hLayout );

        if ( GetInfo().length() > 0 )
            AddSmallText( vLayout, null, Gravity.CENTER, null, GetInfo() );

        // A weight of 1 lets the button share the row's width with any other views added to the
        // row.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        Button btnOpen = MainActivity.CreateButton();
        hLayout.addView( btnOpen, lp1 );
        btnOpen.setText( R.string.open );
        btnOpen.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick( View v ) {
                OpenTask( contextMenuActivity );
            }
        });
    }

    static boolean ShowEventType()
    {
        // True when at least one task provider is enabled. QuickUpdateTasks uses this as its
        // early-exit check.
        return TickTaskEvent.ShowEventType() || CalenGooEvent.ShowEventType() || GTasksEvent.ShowEventType();
    };

    static void QuickUpdateTasks()
    {
        // Does nothing while a full list update runs, or when no provider is enabled, so the
        // current list stays untouched in both cases.
        if ( Global.EventList().IsUpdating )
            return;
        if ( !ShowEventType() )
            return;
        EventLog.StartTimer();
        // Captures the current time and starts the log timer before any tasks are rebuilt.
        DateTime.SaveNow();
        // Old task entries are removed before the providers reload, so that a reload does not
        // leave stale copies beside the fresh ones.
        Global.EventList().RemoveAllEventWithClass( TaskEvent.class );

        if ( TickTaskEvent.ShowEventType() )
            TickTaskEvent.Update();
        if ( GTasksEvent.ShowEventType() )
            GTasksEvent.Update();
        if ( CalenGooEvent.ShowEventType() )
            CalenGooEvent.Update();

        // Resetting the content observer's updating flag is skipped in test runs.
        if ( !MainActivity.IsTest() )
            MainService.TasksContentObserver.SetUpdatingToFalse();

        // After reloading, the adapter, list view, scroll widget factory and redraw are notified
        // in that order.
        Global.EventList().AllEventListAdapterObj.Update();
        EventLog.Finish( "Tasks.QuickUpdate, " + Global.EventList().GetInfo() );
        Global.EventListView.SetNeedsUpdate( true );
        Global.ScrollRemoteFactorySetNeedUpdate();
        Global.EventList().NotifyToDraw( "QuickUpdateTasks_after", false );
    }
}
