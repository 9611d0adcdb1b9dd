/*
 * Turns tasks from the GTasks, CalenGoo and TickTick providers into entries of the shared event
 * list. A task is built from explicit values or from the current row of a provider cursor, with
 * the caller naming the columns. The due date is kept as a string, and SetEventDate parses it to a
 * long, where 0 means no date. A task with a nonzero date before the saved today counts as
 * overdue: it gets a "- N days" caption prefix and the occurred-task colour. QuickUpdateTasks
 * removes every TaskEvent from the global list, refills it from each enabled provider, and then
 * asks the adapter, list view and remote factory to redraw.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public class TaskEvent extends Event
{
	private static final String ClassName = "TaskEvent";

	enum ProviderIDType
	{
		GTasks,
		CalenGoo,
		TickTick
	}
	ProviderIDType ProviderID;

    public int mPriority = 0;
	
	String Description;
	public long  ListID;

	private String Title = null;
	

	TaskEvent( ProviderIDType providerType, long theID, long theListID, long theDate, String theTitle, String theDescription )
	{
		// No cursor, a fresh ColorTB and sort order 0 go to the base event, and mPriority stays 0.
		super( null, ClassName, theID, true, String.valueOf( theDate ), new ColorTB(), true, 0, TaskFiterCode );
		ProviderID = providerType;
		Title = theTitle;
		Description = theDescription;
        ListID = theListID;
	}
	TaskEvent( ProviderIDType providerType, String theIDColunmName, String theDateColumnName, String TitleColumnName, String DescriptionColunmName, String theListIDColumnName, int thePriority, ColorTB theColor, Cursor c, int theSortOrder )
	{
		// Every value comes from the cursor's current row, so the caller must already have moved
		// the cursor onto a row.
		super( c, ClassName, c.getLong( c.getColumnIndex( theIDColunmName ) ), true, c.getString( c.getColumnIndex( theDateColumnName ) ), theColor, true, theSortOrder, TaskFiterCode );
		ProviderID = providerType;
		Title = c.getString( c.getColumnIndex( TitleColumnName ) );
		// A null column name is allowed; TickTaskEvent passes null, so its tasks always get an
		// empty description.
		if ( DescriptionColunmName != null )
			Description = c.getString( c.getColumnIndex( DescriptionColunmName ) );
		else
			Description = "";
		ListID = c.getLong( c.getColumnIndex( theListIDColumnName ) );
        mPriority =  thePriority;

	}
	public @Override String GetCaptionForID()
	{
		return Title + DateTime.ToString( EventDate );
	}
	public void SetRemoteViewText( String text, RemoteViews remoteViews, int viewID, float fontSize, boolean fillBackground )
	{
		// GetColor hands back its argument unless the task is overdue, so an overdue task
		// permanently swaps its stored colour for the occurred colour before drawing.
		mColorTB = GetColor( mColorTB );
		super.SetRemoteViewText( text, remoteViews, viewID, fontSize, fillBackground );
	}
	
	protected @Override String GetEventCaptionVirtual( boolean inWidget, boolean contextMenu, boolean showTimeLeft )
	{
		StringBuilder builder = new StringBuilder();
		// A date of 0 means an undated task, and it never gets the prefix. For a task due 3 days
		// ago the caption becomes "- " + DaysToString(3, true) + " " + Title; abs drops any sign
		// from the day count.
		if ( EventDate != 0 && EventDate < DateTime.SavedTodayLong )
			builder.append( "- " + DateTime.DaysToString( Math.abs( GetDaysTo( EventDate ) ), true ) + " " );
		if ( Title != null && Title.length() > 0 )
			builder.append( Title );
		else
			builder.append( Global.Context.getString( R.string.noName ) );
		// The description is added only in the context menu, and only when the
		// showInWidgetTaskEventDescr preference is on.
		if ( contextMenu )
			builder.append( GetWidgetInfo() );
		return builder.toString();

	}


	public String toString()
	{
		return String.format( "TaskEvent( ID = %d, Title='%s', EventDate = %s, DaysTo = %d, Description='%s' )" , ID, Title, DateTime.ToString( EventDate ), GetDaysTo(), Description );
	}
	public  String GetDebug()
	{
		return super.GetDebug() 
				+ String.format( "GetDaysBefore()=%d \n", GetDaysBefore() )
				+ String.format( "GetDaysAfter()=%d \n", GetDaysAfterStatic() ) 
				+ "\n" + FullDBData;
	}
	public void SetVisibleEndDate()
	{
		// The task stays visible from its date's day through the days-after preference plus one
		// day. Any dated task is shown as timed rather than all-day.
		VisibleEndDate = DateTime.AddDays( DateTime.GetDate( EventDate ), GetDaysAfterStatic() + 1 );
		if  ( EventDate != 0 )
			AllDay = false;
	}
	public int GetDaysBefore()
	{
		return GetDaysBeforeStatic();
	}
	static int GetDaysBeforeStatic()
	{
		// The days-before and days-after preferences share the same default resource.
		return Global.GetPrefIntDefID( "eventListWidgetTaskDaysBefore", R.string.constDefaultDaysInAdvance);
	}
	public void SetEventDate()
	{
		try
		{
			// Reset first so an empty string or a failed parse leaves 0. Long.parseLong throws
			// NumberFormatException, which is an IllegalArgumentException.
			EventDate = 0;
			if ( EventDateString != null && EventDateString.length() > 0 )
				EventDate = ( Long.parseLong( EventDateString ) );
		}
		catch ( IllegalArgumentException e )
		{		
			EventDate = 0;
		}
	}
	static int GetDaysAfterStatic()
	{
		return Global.GetPrefIntDefID( "eventListWidgetTaskDaysAfter", R.string.constDefaultDaysInAdvance );
	}
	static ColorTB GetDefaultColorFromPref()
	{
		return new ColorTB( "taskEventDefaultColor", R.string.constDefaultTaskColor, R.string.constDefaultTaskColorBackground );
	}
	private ColorTB GetColor( ColorTB ColorTB )
	{
		// Same overdue test as the caption prefix: a nonzero date strictly before the saved today.
		return EventDate != 0 && EventDate < DateTime.SavedTodayLong ? new ColorTB( "taskOccuredEventDefaultColor", R.string.constDefaultTaskOccuredColor, R.string.constDefaultTaskColorBackground ) : ColorTB;
	}
	public void SetupCreatedEventView( LinearLayout linearLayout, ColorTB bgColor )
	{
		super.SetupCreatedEventView( linearLayout, GetColor( bgColor ) );
		// The description, when present, goes under the event as one line of small text in the
		// same colour.
		if ( GetInfo().length() > 0 )
		{
			TextView InfoTextView = new TextView( Global.Context );
			linearLayout.addView( InfoTextView );
			InfoTextView.setText( GetInfo() );
			InfoTextView.setTextColor( GetColor( bgColor ).Text );
			InfoTextView.setSingleLine();
			InfoTextView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetSmallFontSize( null ) );
			SetupTextView( InfoTextView );
		}
	}
	private String GetInfo()
	{
		if ( Description != null )
			return Description;
		else
			return "";
	}
	String GetWidgetInfo()
	{
		if ( Global.GetPref( "showInWidgetTaskEventDescr", false ) && Description != null && Description.length() > 0 )
			return ", " + Description;
		else
			return"";
	}
	public void AddViewToContextMenu( LinearLayout layout, final ContextMenu contextMenuActivity )
	{
		// A centred horizontal row holds the Open button. The description text is added to the
		// outer layout after this row, so it appears below the button row.
		LinearLayout linearLayout = new LinearLayout( Global.Context );
		linearLayout.setOrientation( LinearLayout.HORIZONTAL );
		linearLayout.setGravity( Gravity.CENTER );
		layout.addView( linearLayout );
		
		if ( GetInfo().length() > 0 )
			AddSmallText( layout, null, Gravity.CENTER, null, GetInfo() );
		
		// Weight 1 lets the button share the row's width with any later buttons.
		LinearLayout.LayoutParams Lparam = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1 );
		Button button = MainActivity.CreateButton();
		linearLayout.addView( button, Lparam );
		button.setText( R.string.open );
		button.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				OpenTask( contextMenuActivity );
			} 
		} );
	}
	/**
	 * Does nothing for this class; TickTaskEvent supplies its own version that starts TickTick.
	 */
	void OpenTask( Activity contextMenuActivity )
    {    
    }
	static boolean ShowEventType()
	{
		// True when at least one task provider is enabled.
		return TickTaskEvent.ShowEventType() || CalenGooEvent.ShowEventType() || GTasksEvent.ShowEventType();
	}
	static void QuickUpdateTasks()
	{
		// Skipped while the event list is already updating, or when no provider is enabled.
		if ( !Global.EventList().IsUpdating && ShowEventType() )
		{
			EventLog.StartTimer();

            // Saves the current time before rebuilding events, because the dates and colours of
            // the new events are judged against the saved today.
            DateTime.SaveNow(); 
            // Every task event is dropped before the refill, so providers that are still enabled
            // do not leave duplicates behind.
            Global.EventList().RemoveAllEventWithClass( TaskEvent.class );

            if ( TickTaskEvent.ShowEventType() )
                TickTaskEvent.Update();
            if ( GTasksEvent.ShowEventType() )
                GTasksEvent.Update();
            if ( CalenGooEvent.ShowEventType() )
                CalenGooEvent.Update();

            // During tests the content observer is left untouched.
            if ( ! MainActivity.IsTest() )
                MainService.TasksContentObserver.SetUpdatingToFalse();

            Global.EventList().AllEventListAdapterObj.Update();

            EventLog.Finish( "Tasks.QuickUpdate, " + Global.EventList().GetInfo() );

            Global.EventListView.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();
			Global.EventList().NotifyToDraw( "QuickUpdateTasks_after", false, false );
		}
	}
}
