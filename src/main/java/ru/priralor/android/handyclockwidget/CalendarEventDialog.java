/*
 * Edits one calendar event or adds a new one, with the whole form built in code inside a scroll
 * view. An existing event is found through the "WidgetID" intent extra and copied into a working
 * event. A new event uses the "Date" extra or today. The controls write into that working copy,
 * and SaveChanges moves view values into it, stores per-event options in the event list's arrays,
 * then either queues an add or runs an update. Saving happens on OK, on the keyboard's Done action
 * for new events, or in onPause while NeedToSaveChanges is set. ShowControls refreshes the date
 * labels and which time controls are visible after each change.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

public class CalendarEventDialog extends Activity
{

	private TextView LabelDate = null; 
	private TextView LabelWeek = null; 
	private CheckBox CheckBoxAllDay = null; 
	private CheckBox CheckBoxEndDate = null;
	TimePicker TimePickerTime = null;
	/**
	 * Working copy that all controls edit. For an existing event it is built field by field from
	 * OldEvent, so OldEvent still holds the values from before editing when SaveChanges compares
	 * titles and passes both to the update.
	 */
	CalendarEvent.GoogleCalendarEvent Event = null;
	CalendarEvent.GoogleCalendarEvent OldEvent = null;
	private EventIntervalArray.IntervalView IntervalView;
	private EventNotifyArray.NotifyView NotifyView;
	private EditText EditTitle, EditDescr, EditLocation;
	private CheckBox CBHide = null;
	private CheckBox CBInMonthCalendar;
	private Spinner SpinCalendarSelect;
	/**
	 * Static; holds the adapter of the latest instance of this dialog. Its cursor is closed when
	 * that instance is destroyed.
	 */
	private static CalendarSelectAdapter CalendarSelectAdapter = null;
	private RecurrentTypeSelectView recurrentTypeSelect = null;
	private TimePicker TimePickerEndTime;
	/**
	 * Autosave flag read in onPause. It is set on create and on every touch of a text field, and
	 * cleared by Cancel, by the standard-dialog button and at the end of SaveChanges, so a save by
	 * OK or Done is not repeated when the activity pauses.
	 */
	protected boolean NeedToSaveChanges = true;

	
	@Override public void onCreate( Bundle savedInstanceState ) 
	{
		setTheme( Theme.GetTheme() );
		super.onCreate( savedInstanceState );
		Global.Init( getBaseContext() );
		
		NeedToSaveChanges = true;
		
		// Each instance replaces the static adapter. onDestroy clears the static field only while
		// it still refers to this instance's adapter, so a newer dialog keeps its own.
		CalendarSelectAdapter = new CalendarSelectAdapter();
		
		// The default -1 is used when the extra is absent. The result of the lookup is cast, so an
		// event found here must be a GoogleCalendarEvent.
		int widgetID = getIntent().getIntExtra( "WidgetID", -1 ) ;
		OldEvent = (CalendarEvent.GoogleCalendarEvent)Global.EventList().GetEventByWidgetID( widgetID );
		if ( OldEvent != null ) {
			Event = new CalendarEvent().new GoogleCalendarEvent( OldEvent.ID,
			 														OldEvent.CalendarID,
																	OldEvent.DTStart,
																	OldEvent.EndDate,
																	OldEvent.AllDay,
																	OldEvent.Title,
																	OldEvent.Description,
																	OldEvent.Location,
																	OldEvent.RRuleText,
																	OldEvent.DurationString	);
			Event.Create();
		} else {
			final String strDate = getIntent().getStringExtra("Date");
			// Without a "Date" extra the new event falls on DateTime.SavedTodayLong. Start and end
			// are the same instant, and the event is all-day.
			final long date = strDate != null ? 
									DateTime.CalendarToLong (DateTime.GetDateFromString(strDate)) :
									DateTime.SavedTodayLong;
			// ID -1 marks a new event. IsAdd and every add-versus-save branch in this class test
			// for it.
			Event = new CalendarEvent().new GoogleCalendarEvent(
										-1L,
										-1L,
										date,
										date,
										true,
										"",
										"",
										"",
										null, 
										null );
		}

		LinearLayout vLayout = new LinearLayout(this);
		vLayout.setOrientation( LinearLayout.VERTICAL );
		ScrollView scrollView = new ScrollView(this);
		vLayout.addView( scrollView, new LayoutParams( LayoutParams.MATCH_PARENT, 0, 0.9f ) ); 

		LinearLayout layout = new LinearLayout(this);
		scrollView.addView( layout );
		layout.setOrientation( LinearLayout.VERTICAL );
		
		// Recurrent events and instances with a parent start or end get a warning. Further down,
		// the day buttons and the whole time row are hidden for them, so only simple events can
		// change date or time here.
		if ( !IsSipmleEvent() )
			CalendarEvent.GoogleCalendarEvent.AddSmallText( layout, null, Gravity.CENTER, null, getString( R.string.editingRecurrentEventWarning ) );

		SpinCalendarSelect = new Spinner( this );
		SpinCalendarSelect.setAdapter( CalendarSelectAdapter );
		layout.addView( SpinCalendarSelect, LayoutParams.MATCH_PARENT, MainActivity.DpToPx(40) );
		
		// New events take the calendar from the "defaultCalendar" preference, falling back to 1.
		// The spinner selection below is matched to this ID.
		if ( Event.ID == -1 )
			Event.CalendarID = (long)Global.GetPrefStringAsInt( "defaultCalendar", 1 );

		LinearLayout dateLayout = new LinearLayout(this);
		layout.addView( dateLayout );
		final LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams( 0, LayoutParams.WRAP_CONTENT, 0.1f );
		final Button btnDayBack = MainActivity.CreateButton();
		btnDayBack.setText( "<" );
		btnDayBack.setOnClickListener( new OnClickListener() 
		{
			@Override public void onClick( View arg0 ) 
			{
				// Moves only the date by one day; the time of day in DTStart is kept, and
				// SetValuesFromViews later rebuilds it from the picker anyway.
				Event.DTStart = DateTime.AddDays( Event.DTStart, -1 );
				ShowControls();
			}
		} );
		dateLayout.addView( btnDayBack, lpBtn );
		if ( !IsSipmleEvent() )
			btnDayBack.setVisibility( View.GONE );

		LinearLayout.LayoutParams lpDate = new LinearLayout.LayoutParams( 0, LayoutParams.WRAP_CONTENT, 0.7f );
		LinearLayout dateVLayout = new LinearLayout(this);
		dateLayout.addView( dateVLayout, lpDate );
		dateVLayout.setOrientation( LinearLayout.VERTICAL );
		LabelDate = CalendarEvent.GoogleCalendarEvent.AddText( dateVLayout, null, "" );
		LabelDate.setSingleLine();
		LabelDate.setGravity(Gravity.LEFT);
		LabelWeek = CalendarEvent.GoogleCalendarEvent.AddSmallText( dateVLayout, null, Gravity.CENTER, null, "" );
		LabelWeek.setSingleLine();
		LabelWeek.setGravity( Gravity.CENTER );

		Button btnDayNext = MainActivity.CreateButton();
		btnDayNext.setText( ">" );
		btnDayNext.setOnClickListener( new OnClickListener() 
		{
			@Override public void onClick( View arg0 ) 
			{
				Event.DTStart = DateTime.AddDays( Event.DTStart, 1 );
				ShowControls();
			}
		} );
		dateLayout.addView( btnDayNext, lpBtn );
		if ( !IsSipmleEvent() )
			btnDayNext.setVisibility( View.GONE );

		
		// Shared by the three text fields so that any touch re-arms autosave. It returns false, so
		// the EditText still gets the touch and handles focus and the cursor as usual.
		OnTouchListener onTouchListener = new OnTouchListener() 
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override public boolean onTouch(View v, MotionEvent event) 
			{
				NeedToSaveChanges = true;
				return false;
			}
		};
		EditTitle = new EditText( this );
		EditTitle.setKeyListener( new TextKeyListener( TextKeyListener.Capitalize.SENTENCES, true ) );
		EditTitle.setHint( R.string.title );
		EditTitle.setSingleLine();
		EditTitle.setOnTouchListener( onTouchListener );
		// Only new events get a Done key on the keyboard, and it saves and closes the dialog just
		// like OK.
		if ( Event.ID == -1 ) {
			EditTitle.setImeActionLabel(getText(R.string.add), EditorInfo.IME_ACTION_DONE);
			EditTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
			EditTitle.setOnEditorActionListener( new TextView.OnEditorActionListener() 
			{
			    @Override public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) 
			    {
			        boolean handled = false;
			        if ( actionId == EditorInfo.IME_ACTION_DONE ) {
			            handled = true;
			            SaveChanges();
		    	        finish();
			        }
			        return handled;
			    }
			} );
		}
		layout.addView( EditTitle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );

		LinearLayout timeHLayout = new LinearLayout(this);
		timeHLayout.setOrientation( LinearLayout.HORIZONTAL );
		layout.addView( timeHLayout );
		if ( !IsSipmleEvent() )
			timeHLayout.setVisibility( View.GONE );
		
			
		LinearLayout timeStartLayout = new LinearLayout(this);
		timeStartLayout.setOrientation( LinearLayout.VERTICAL );
		timeHLayout.addView( timeStartLayout );
		CheckBoxAllDay = CalendarEvent.GoogleCalendarEvent.AddCheckBox( timeStartLayout, null, R.string.allDay );
		TimePickerTime = new TimePicker( this, R.string.startTime, null );
		timeStartLayout.addView( TimePickerTime );
		// The state is set before the listener is attached, so loading an event that is not
		// all-day does not pop up the time dialog.
		CheckBoxAllDay.setChecked( Event.AllDay );
		CheckBoxAllDay.setOnCheckedChangeListener( new OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) 
			{
				Event.AllDay = isChecked;
				if ( !Event.AllDay ) {
					// Hides the keyboard first, so it does not cover the time dialog that opens
					// when all-day is turned off.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(buttonView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					TimePickerTime.OpenDialog();
				}
				ShowControls();
			}
	    });

		LinearLayout timeEndLayout = new LinearLayout(this);
		timeEndLayout.setOrientation( LinearLayout.VERTICAL );
		timeHLayout.addView( timeEndLayout );
		CheckBoxEndDate = CalendarEvent.GoogleCalendarEvent.AddCheckBox( timeEndLayout, null, R.string.end );
		TimePickerEndTime = new TimePicker( this, R.string.endTime, null );
		timeEndLayout.addView( TimePickerEndTime );
		// Presets the end one hour after the start picker's current time. The event's own times
		// are applied further down, and an existing EndDate then overrides this preset.
		SetEndPickerFromStart(); 
		// Checked before the listener is attached, so the initial state does not open the end-time
		// dialog.
		CheckBoxEndDate.setChecked( Event.IsShowEndDate() );
		CheckBoxEndDate.setOnCheckedChangeListener( new OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				ShowControls();
				if ( isChecked )
					TimePickerEndTime.OpenDialog();
			}
	    });
		
		
		TimePickerTime.SetTime( Event.DTStart );
		// An EndDate of 0 means no end is stored, so the end picker keeps its preset.
		if ( Event.EndDate != 0 )
			TimePickerEndTime.SetTime( Event.EndDate );

		LinearLayout hLayoutButtons = new LinearLayout(this);
		hLayoutButtons.setWeightSum( 2 );
		layout.addView( hLayoutButtons, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, 0, 0.1f ) );
    	final LayoutParams lp = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f );

    	final Button btnOK = MainActivity.CreateButton();
		btnOK.setTypeface( Typeface.DEFAULT_BOLD );
		hLayoutButtons.addView( btnOK, lp );
		if ( Event.ID == -1 )
			btnOK.setText( R.string.add );
		else
			btnOK.setText( R.string.save );
		btnOK.setOnClickListener( new OnClickListener() 
		{
			@Override public void onClick( View view ) 
			{ 
				SaveChanges(); 
    	        finish();
			}
		} );

		final Button btnCancel = MainActivity.CreateButton();
		hLayoutButtons.addView( btnCancel, lp );
		btnCancel.setText( R.string.cancel );
		btnCancel.setOnClickListener( new OnClickListener() 
		{
			@Override public void onClick( View view ) 
			{ 
				NeedToSaveChanges = false;
    	        finish();
			}
		} );

		final Button btnOpenStandard = MainActivity.CreateButton();
		hLayoutButtons.addView( btnOpenStandard, lp );
		btnOpenStandard.setText( R.string.openStandardCalendarDialog );
		btnOpenStandard.setOnClickListener( new OnClickListener() 
		{
			@Override public void onClick( View view ) 
			{ 
				// Starting another activity pauses this one, so autosave is turned off first.
				// Otherwise onPause would also save through this dialog.
				NeedToSaveChanges = false;
				// Copies the current field values into Event, so the intent carries what the user
				// has typed so far.
				SetValuesFromViews();
				Intent intent;
				if ( Event.ID == -1L ) {
					intent = ContextMenu.GetAddCalendarEventIntent( DateTime.GetStringFromDate( Event.DTStart ) );
					intent.putExtra( CalendarContract.EXTRA_EVENT_BEGIN_TIME, DateTime.LongToUTC( Event.DTStart ) );
					intent.putExtra( CalendarContract.EXTRA_EVENT_END_TIME, DateTime.LongToUTC( Event.EndDate ) );
					intent.putExtra(Events.TITLE, Event.Title);
					intent.putExtra(Events.ALL_DAY, Event.AllDay);
					intent.putExtra(Events.EVENT_LOCATION, Event.Location );
					intent.putExtra(Events.DESCRIPTION, Event.Description );
					intent.putExtra(Events.CALENDAR_ID, Event.CalendarID );
				} else
					intent = Event.GetEditEventIntent();

				// Launches only when some activity can handle the intent; onActivityResult then
				// finishes. Otherwise the dialog stays open, but autosave is already off.
				if ( getPackageManager().resolveActivity(intent, 0) != null ) {
					startActivityForResult(intent, 2);
				}
			}
		} );

    	// New events start with interval -1. Only the next assignment depends on IsAdd; the
    	// interval and notify views below are created for every event.
    	float interval = -1;
    	if (	!IsAdd() )
    		interval = Global.EventList().IntervalArray.GetEventInterval( Event );
			IntervalView = Global.EventList().IntervalArray.new IntervalView( this, layout ,  
				interval, new EventIntervalArray.OnIntervalSelect()
				{
					// Left empty because the chosen value is read later from IntervalView.Interval
					// in SetEventOptionsToIDFromUI.
					@Override public void Run( float interval ) { }
				}, false, Event );
			NotifyView = Global.EventList().NotifyArray.new NotifyView( layout, Event, null );
    	
		EditDescr = new EditText( this );
		EditDescr.setHint( R.string.descr );
		EditDescr.setOnTouchListener( onTouchListener );
		layout.addView( EditDescr );
		// Created here but added further down, next to the map button, whose click handler reads
		// its current text.
		EditLocation = new EditText( this );

		LinearLayout hLayout = new LinearLayout(this);
		hLayout.setOrientation( LinearLayout.HORIZONTAL );
		hLayout.setGravity( Gravity.CENTER );
		layout.addView( hLayout );

		ImageView btnOpenMap = AppSelectPreference.AddImageView( hLayout, android.R.drawable.ic_menu_mylocation, 0 );
		btnOpenMap.setOnClickListener( new OnClickListener()
		{
			@Override public void onClick(View v) 
			{
				try {
					// Opens a map for whatever the location field holds at the moment of the
					// click. If no app can handle it, a toast is shown instead of a crash.
					startActivity( CalendarEvent.CreateOpenMapIntent( EditLocation.getText().toString() ) );
				} catch ( ActivityNotFoundException e ) {
					Toast.makeText(Global.Context, R.string.mapApplicationNotFound, Toast.LENGTH_LONG).show();
				}
			}
	    });
		EditLocation.setHint( R.string.location );
		EditLocation.setOnTouchListener( onTouchListener );
		hLayout.addView( EditLocation, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		
		CBHide = CalendarEvent.GoogleCalendarEvent.AddCheckBox( layout, null, R.string.eventVisibilityHide );

		// Recurrence starts as Once. For existing events the selector is hidden, because rule and
		// duration text are only written for adds.
		recurrentTypeSelect = new RecurrentTypeSelectView( this, layout, RecurrentType.Once );

		if ( !IsAdd() ) 
			recurrentTypeSelect.Button.setVisibility( View.GONE );
		
		CBInMonthCalendar = CalendarEvent.GoogleCalendarEvent.AddCheckBox( layout, null, R.string.monthCalendarShowEvent );
		
		// For new events, focusing the title forces the soft keyboard to show.
		EditTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
				@Override public void onFocusChange(View v, boolean hasFocus) 
				{
					if ( IsAdd() && hasFocus )
						getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
				}
			}
		);
		
		
		EditTitle.setText( Event.Title );
		EditLocation.setText( Event.Location );
		EditDescr.setText( Event.Description );
		// GetPositionByID returns position 0 when the calendar ID is not in the list, so an
		// unknown calendar shows the first entry.
		SpinCalendarSelect.setSelection( ((CalendarSelectAdapter)SpinCalendarSelect.getAdapter()).GetPositionByID( Event.CalendarID ) );
		// New events start visible and not in the month calendar. Existing events read both flags
		// from the event list's arrays.
		if ( IsAdd() ) 
			CBHide.setChecked( false );
		else
			CBHide.setChecked( EventVisibility.IsHidden( Event ) );
		if ( IsAdd() ) 
			CBInMonthCalendar.setChecked( false );
		else
			CBInMonthCalendar.setChecked( Global.EventList().MonthCalendarArray.GetEventOn( Event ) );
		
		ShowControls();
		// New events open with the keyboard shown. Existing events hide it and move focus to the
		// spinner, so no text field takes focus on open.
		if ( IsAdd() )
			getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
		else {
			getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
			SpinCalendarSelect.requestFocus();
		}
		// Must come before setContentView, which the platform requires for window features.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( vLayout );
	}
	
	@Override protected void onPause() {
		super.onPause();
		// Saves only while autosave is on and at least one text field is non-empty. Leaving an
		// untouched new event creates nothing, and leaving after OK does not save twice.
		if ( NeedToSaveChanges && ( 
				EditTitle.getText().toString().length() > 0 || 
				EditDescr.getText().toString().length() > 0 || 
				EditLocation.getText().toString().length() > 0 ) )
				SaveChanges();
	}

	@Override protected void onDestroy() {
		// changeCursor(null) detaches the adapter's cursor and closes it. The static field is
		// cleared only if it still points to this instance's adapter.
		if ( SpinCalendarSelect != null && SpinCalendarSelect.getAdapter() != null ) {
			if ( CalendarSelectAdapter == SpinCalendarSelect.getAdapter() )
				CalendarSelectAdapter = null;
			((CursorAdapter)SpinCalendarSelect.getAdapter()).changeCursor( null );
		}
		super.onDestroy();
	}
	
	void SaveChanges() {
		EventLog.StartTimer();
		// Order matters here: view values go into Event first, then per-event options are stored,
		// and only then is the event written, on WriteToDBThread for an add or directly for an
		// update.
		Global.EventList().NotifyArray.NotifyEnabled = false;
		SetValuesFromViews();
		SetEventOptionsToIDFromUI();
		if ( this.IsAdd() )
			Global.WriteToDBThread.Add( new CalendarEventEditor().new AddEventAction( Event, true ) );
		else {
			// keep the event image when the title changes
			if ( OldEvent != null ) 
				if ( !OldEvent.Title.equals( Event.Title ) ) 
					if ( new File( EventImage.GetDrawableFileName( OldEvent ) ).exists() ) 
						EventImage.CopyFile(	EventImage.GetDrawableFileName( OldEvent ), 
												EventImage.GetDrawableFileName( Event ) );
			CalendarEventEditor.UpdateEvent( Event, OldEvent, false );
		}

		
		// The toast is chosen by whether CalendarEvent.GetEventURI() is null; only a non-null URI
		// reports the event title as saved.
		if ( CalendarEvent.GetEventURI() == null )
			Toast.makeText(Global.Context, Global.String( R.string.unableToEditCalendarEvent ) , Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, Global.String( R.string.calendarEventSaved ) + ": " + Event.Title, Toast.LENGTH_LONG).show();
		// Cleared last, so the onPause that follows finish() skips a second save.
		NeedToSaveChanges = false;
		EventLog.Finish( "CalendarEventDialog.OK" );
	}
	
	/**
	 * Stores the options kept outside the calendar, keyed by the event: default color for its
	 * calendar, interval, notification, visibility and the month-calendar flag. An unchecked hide
	 * box maps to visible.
	 */
	void SetEventOptionsToIDFromUI() {
		Event.DefaultColor = CalendarEvent.GetDefaultColorFromPrefs( Event.CalendarID ); 
		Global.EventList().IntervalArray.SetEventInterval( Event, IntervalView.Interval );
		NotifyView.SetNotify();
		Global.EventList().VisibilityArray.SetEventVisibility( Event, EventVisibility.BooleanToVisibility( !CBHide.isChecked() ) );
		Global.EventList().MonthCalendarArray.SetEventOn( Event, CBInMonthCalendar.isChecked() );

	}

	void SetEndPickerFromStart() {
		// Wraps past midnight, so a 23:15 start presets the end picker to 00:15. GetEndDateInner
		// then moves such an end to the next day.
		int hour = TimePickerTime.GetHour() + 1;
		if ( hour >= 24 )
			hour = 0;
		TimePickerEndTime.SetHour( hour );
		TimePickerEndTime.SetMinute( TimePickerTime.GetMinute() );
	}
	
	
	void SetValuesFromViews() {
		
		this.Event.Title = this.EditTitle.getText().toString();
		this.Event.Description = this.EditDescr.getText().toString();
		this.Event.Location = this.EditLocation.getText().toString();
		this.Event.AllDay = this.CheckBoxAllDay.isChecked(); 
		// Cuts DTStart down to its date before rebuilding the time. For example, a picker at 9:30
		// gives date + 9 × MillsInHour + 30 × MillsInMinute.
		this.Event.DTStart = DateTime.GetDate( this.Event.DTStart );
		if ( this.Event.AllDay ) 
			this.Event.DTStart = DateTime.GetDate( this.Event.DTStart ) + 4 * DateTime.MillsInHour;
		else {
			this.Event.DTStart = this.Event.DTStart + this.TimePickerTime.GetHour() * DateTime.MillsInHour; 
			this.Event.DTStart = this.Event.DTStart + this.TimePickerTime.GetMinute() * DateTime.MillsInMinute; 
		}
		// Recurring adds get EndDate 0; their length is carried by DurationString instead.
		Event.EndDate = GetEndDate();
		// Takes the row ID of the selected spinner item. A CursorAdapter returns the cursor's _id
		// column for it, which is the calendar ID.
		Event.CalendarID = SpinCalendarSelect.getAdapter().getItemId( SpinCalendarSelect.getSelectedItemPosition() );
		if ( this.CBHide.isChecked() ) 
			Global.EventList().VisibilityArray.SetEventVisibility( Event, 1 );
		// Rule and duration are only set for new events; existing events keep the text copied from
		// OldEvent.
		if ( IsAdd() ) {
			Event.RRuleText = GetRRuleText();
			Event.DurationString = GetDurationString();
		}
		
	}


	/**
	 * Only one-time events get an end instant; every other recurrence type returns 0.
	 */
	private long GetEndDate() {
		long result = 0;
		if ( recurrentTypeSelect.Type == RecurrentType.Once ) {
			result = GetEndDateInner();
		}
		return result;
	}

	/**
	 * Without the End checkbox the event has zero length (end equals start). With it, the end
	 * picker's time is placed on the start's date, or on the next day when it would fall before
	 * the start, so 23:00–00:30 ends on the next day.
	 */
	long GetEndDateInner()
	{
		long result = Event.DTStart; 
		if ( CheckBoxEndDate.isChecked() )  {
			result = DateTime.GetDate( Event.DTStart ) ;
			result += TimePickerEndTime.GetHour() * DateTime.MillsInHour;
			result += TimePickerEndTime.GetMinute() * DateTime.MillsInMinute;
			if ( result < Event.DTStart )
				result = DateTime.AddDays( result, 1 );
		}
		return result;
	}
	
	/**
	 * Duration for recurring adds: "P1D" for all-day events, otherwise whole seconds. For example,
	 * 10:00–11:30 gives 5,400,000 ms, then "P5400S". The millisecond difference is cast to int
	 * before dividing, which holds because the end is less than a day after the start.
	 */
	private String GetDurationString() 
	{
		String result = "";
		// Returns an empty string for one-time events and for anything but an add.
		if ( IsAdd() && recurrentTypeSelect.Type != RecurrentType.Once ) 
			if ( Event.AllDay )
				result = "P1D";
			else {
				final long endDate =  GetEndDateInner();
		        result = String.format( "P%dS", (int)(endDate - Event.DTStart)/1000 ); 
			}
	    return result;
	}

	private String GetRRuleText() 
	{
	    String result = "";
	    if ( IsAdd() ) {
			// Once and Unknown match no case and leave the rule empty. Each rule ends with a
			// semicolon.
			switch ( recurrentTypeSelect.Type ) {
			case Daily:
				result = "FREQ=DAILY;";
				break;
			case Weekly:
				result = "FREQ=WEEKLY;";
				break;
			case WorkDaily:
				result = "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;";
				break;
			case Monthly:
				result = "FREQ=MONTHLY;";
				break;
			case Yearly:
				result = "FREQ=YEARLY;";
				break;
			}
	    }
	    return result;
	}

	boolean IsAdd() {
		// The ID is -1 only for the event created in onCreate when no event matched the widget ID.
		return this.Event.ID == -1;
	}

	private void ShowControls() {
		// The first label shows the date and the text from DaysToToString for DTStart; the second
		// shows the weekday.
		LabelDate.setText( String.format( "%s, %s",
				DateTime.ToDate( Event.DTStart, "D MMMMMM", false ),
			    CalendarEvent.GoogleCalendarEvent.DaysToToString( Event.DTStart ) ) );
		LabelWeek.setText( String.format( "%s", DateTime.ToWeekDay( Event.DTStart ) ) );
		// All-day hides the start time and the End checkbox. The end picker shows only when End is
		// checked and the event is not all-day.
		if ( Event.AllDay ) {
			TimePickerTime.setVisibility( View.GONE );
			CheckBoxEndDate.setVisibility( View.GONE );
		} else {
			TimePickerTime.setVisibility( View.VISIBLE );
			CheckBoxEndDate.setVisibility( View.VISIBLE );
		}
		if ( CheckBoxEndDate.isChecked() && !Event.AllDay )
			TimePickerEndTime.setVisibility( View.VISIBLE );
		else
			TimePickerEndTime.setVisibility( View.GONE );
	}

	boolean IsSipmleEvent() {
		// An event counts as simple when it does not recur and both parent bounds are 0.
		return !Event.IsReccurent() &&
				Event.DTParentStart == 0 && Event.DTParentEnd == 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the external editor's result code on and closes this dialog. For request 2, the
		// standard-dialog launch, it tells the service's content observer, if there is one, that
		// an update is coming.
		setResult( resultCode );
		finish();
		if ( requestCode == 2 && MainService.CalendarContentObserver != null )
			MainService.CalendarContentObserver.UpdateWillBeSoon();
	}
	
	class CalendarSelectAdapter extends android.widget.CursorAdapter  {
		private String fnCaption = "";
		/**
		 * Walks the cursor once to map each calendar _id to its row index, so GetPositionByID can
		 * select by calendar ID. A null or empty cursor leaves the map empty, and every lookup
		 * then gives 0.
		 */
		public CalendarSelectAdapter() {
			super( Global.Context, CalendarEvent.GetCalendarListCursor(), false );
			fnCaption = CalendarEvent.GetCalendarCaptionFieldName();
			if ( getCursor() != null && getCursor().moveToFirst() )  {
				int index = 0;
				do {
					MapIDToPosition.put( getCursor().getLong( getCursor().getColumnIndex("_id") ), index );
					index++;
				} while ( getCursor().moveToNext() );
			}
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) { 
			// Drop-down rows are LinearLayouts whose text view is at child 1, after the icon.
			// Closed spinner rows are plain TextViews.
			if ( view instanceof LinearLayout )
				((TextView)(((LinearLayout)view).getChildAt(1))).setText( cursor.getString( cursor.getColumnIndex( fnCaption ) ) );
			else if ( view instanceof TextView ) 
				((TextView)view).setText( cursor.getString( cursor.getColumnIndex( fnCaption ) ) );
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final TextView view = new TextView( context );
			view.setText( cursor.getString( cursor.getColumnIndex( fnCaption ) ) );
			view.setTextSize( TypedValue.COMPLEX_UNIT_SP, Global.GetViewSmallFontSize() );
			view.setGravity( Gravity.CENTER );
			view.setSingleLine();
			return view;
		}
		
		@Override public View newDropDownView (Context context, Cursor cursor, ViewGroup parent) {
			final LinearLayout layout = new LinearLayout( context );
			layout.setOrientation( LinearLayout.HORIZONTAL );
			layout.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
			AppSelectPreference.AddImageView( layout, android.R.drawable.ic_menu_my_calendar, 0 );
			TextView view = new TextView( context );
			view.setText( cursor.getString( cursor.getColumnIndex( fnCaption ) ) );
			view.setTextSize( TypedValue.COMPLEX_UNIT_SP, Global.GetViewMainFontSize() );
			view.setGravity( Gravity.CENTER );
			view.setSingleLine();
			layout.addView( view );
			return layout;
		}
		
		
		@Override public boolean hasStableIds() { return true; }
		/**
		 * Overridden as empty, so changes to the calendar list are not requeried while the dialog
		 * is open.
		 */
		@Override protected void onContentChanged() { }

		int GetPositionByID( long ID ) {
			return MapIDToPosition.containsKey( Long.valueOf( ID ) ) ?
					MapIDToPosition.get( Long.valueOf( ID ) ) :
					0;
		}
		HashMap<Long /*CalendarID*/, Integer /*Position*/> MapIDToPosition = new HashMap<Long, Integer>();
	} 

	private enum RecurrentType {
		Once,
		Daily,
		WorkDaily,
		Weekly,
		Monthly,
		Yearly,
		Unknown;
		static RecurrentType IndexTo( int index ) 
		{
			// Returns null when no ordinal equals index.
			RecurrentType result = null;
			for (RecurrentType i : values() )
				if ( i.ordinal() == index ) {
					result = i;
					break;
				}
			return result; 
		}
		public String toString() 
		{
			String result = Global.Context.getString( R.string.repeatOnce );
			switch ( this ) {
			case Daily: result = Global.Context.getString( R.string.repeatDaily ); 	break;
			case Monthly: result = Global.Context.getString( R.string.repeatMonthly ); 	break;
			case WorkDaily: result = Global.Context.getString( R.string.repeatWorkDaily ); 	break;
			case Weekly: result = Global.Context.getString( R.string.repeatWeekly ); 	break;
			case Yearly: result = Global.Context.getString( R.string.repeatYearly ); 	break;
			}
			return result;
		}
		/**
		 * Items are indexed by ordinal, so the dialog's `which` maps back through IndexTo. Unknown,
		 * the last constant, is not listed.
		 */
		static String[] ToStringArray() 
		{
			String[] result = new String[ values().length - 1 ];
			for (RecurrentType i : values() )
				if ( i != Unknown )
					result[ i.ordinal() ] = i.toString();
			return result;
		}
		
	}

	/**
	 * Button that shows the current recurrence type. Clicking it opens a list dialog, and the
	 * choice is stored in Type, which GetEndDate, GetRRuleText and GetDurationString read when
	 * saving.
	 */
	class RecurrentTypeSelectView implements OnClickListener {

		RecurrentType Type;
		private Activity Activity;
		private TextView Button;
		RecurrentTypeSelectView( Activity activity, LinearLayout vLayout, RecurrentType type ) 
		{
			Type = type;
			Activity = activity;
			Button = MainActivity.CreateButton();
			Button.setTextSize( Global.GetViewSmallFontSize() );
			Button.setOnClickListener( this );
			vLayout.addView( Button, LayoutParams.MATCH_PARENT, MainActivity.DpToPx( 30 ) );
			UpdateLabel();
		}
		@Override public void onClick( View arg0 ) 
		{

		    AlertDialog.Builder builder = new AlertDialog.Builder( Activity, Theme.GetThemeDialog() );
		    builder.setItems( RecurrentType.ToStringArray(), new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	// which equals the ordinal, because ToStringArray fills the items in
		            	// ordinal order.
		            	Type = RecurrentType.IndexTo( which );
		            	UpdateLabel();
		                dialog.dismiss();
		            }
		    });
		    builder.setTitle( getString( R.string.repeat ) );
		    builder.create();
		    builder.show();
		}
		void UpdateLabel() {
			// Concatenation calls RecurrentType.toString, so the label shows the localized type
			// name.
			Button.setText( getString( R.string.repeat ) + ": " + Type );
		}
	}

}
