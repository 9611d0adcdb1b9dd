/*
 * Activity that builds, entirely in code, a form for adding a new calendar event or editing the
 * one tied to a widget ID, then writes the result back. onCreate makes a working copy of the
 * stored event (or a blank all-day event for the requested day, today otherwise), builds and fills
 * the widgets, and ShowControls keeps the date labels and picker visibility in step with that
 * copy. Saving copies the form into the copy with SetValuesFromViews, stores the app's own
 * per-event options with SetEventOptionsToIDFromUI, then updates the event or queues an insert. A
 * third button instead passes the event to an external calendar app, whose result closes this
 * dialog. An ID of -1 marks add mode throughout.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

public class CalendarEventDialog  extends Activity {
	private TextView LabelDate = null, LabelWeek;
	private CheckBox CheckBoxAllDay = null;
	private TimePicker TimePickerTime = null;
	/**
	 * Event is the working copy the form edits; OldEvent is the stored event found by widget ID,
	 * null in add mode, and is handed to UpdateEvent next to Event so both old and new values are
	 * available.
	 */
	private CalendarEvent.GoogleCalendarEvent Event = null, OldEvent = null;
	
	private EditText EditTitle, EditDescr, EditLocation;

	/**
	 * Static; holds the adapter of the latest instance of this dialog. Its cursor is closed when
	 * that instance is destroyed.
	 */
	private static CalendarSelectAdapter CalendarSelectAdapter;
	/**
	 * Calendar chooser; the adapter's item ID at the selected position is the calendar ID written
	 * into Event.
	 */
	private Spinner SpinCalendarSelect;
	private CheckBox CheckBoxEndDate;
	private TimePicker TimePickerEndTime;
	
	private CheckBox CBHide = null;

	private EventIntervalArray.IntervalView IntervalView;
	private RecurrentTypeSelectView RecurrentTypeSelect = null;

	private CheckBox CBInMonthCalendar;

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; each key must be
	 * written and read with the same type.
	 */
	private static final String 
		TITLE_STATE = "TITLE",
		DESCR_STATE = "DESCR",
		LOCATION_STATE = "LOCATION",
		CALENDAR_STATE = "CALENDAR",
		INTERVAL_STATE = "INTERVAL",
		ALLDAY_STATE = "ALLDAY",
		DTSTART_STATE = "DTSTART",
		ENDDATE_STATE= "ENDDATE";
	
	/**
	 * Set true at creation and whenever a text field is touched; set false after a save, a cancel
	 * or the hand-off to the external calendar app.
	 */
	private boolean NeedToSaveChanges = true;

    private EventNotifyArray.NotifyView NotifyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int widgetID;
		
		// The theme is set before super.onCreate so that it is in effect before any view is
		// created.
		setTheme(Theme.GetTheme());
		
		super.onCreate(savedInstanceState);
		Global.Init( getBaseContext() );

		NeedToSaveChanges = true;
		
		// Each instance makes its own adapter and puts it in the static field; onDestroy clears
		// the field only while it still holds this instance's adapter.
		CalendarSelectAdapter = new CalendarSelectAdapter();
		
		
		// A missing extra gives -1; when no event is found for the ID, the add-mode branch below
		// builds a new event.
		widgetID = getIntent().getIntExtra( "WidgetID", -1 );
		OldEvent = (CalendarEvent.GoogleCalendarEvent)Global.EventList().GetEventByWidgetID(widgetID);
		if (OldEvent != null) {
			// Fields are copied into a separate object so edits stay off OldEvent until
			// SaveChanges passes both to the editor.
			Event = new CalendarEvent().new GoogleCalendarEvent( OldEvent.ID, OldEvent.CalendarID, OldEvent.DTStart, OldEvent.EndDate, OldEvent.AllDay,
                 OldEvent.Title, OldEvent.Description, OldEvent.Location, OldEvent.RRuleText, OldEvent.DurationString );
			Event.Create();
		}
		else {
			long DTStart;
			// The day comes from the "mDate" string extra when present, otherwise from the saved
			// today value.
			if (getIntent().getStringExtra("mDate") != null)
				DTStart = DateTime.ToLong(DateTime.GetDateFromString( getIntent().getStringExtra("mDate") ));
			else
				DTStart = DateTime.SavedTodayLong;

            String descr = "";

            // Text shared to the app through ACTION_SEND becomes the new event's description.
            if ( ( getIntent().getAction() != null ) && ( getIntent().getAction().equals( Intent.ACTION_SEND ) ) && ( getIntent().hasExtra( Intent.EXTRA_TEXT ) ) ) {
                descr = getIntent().getStringExtra( Intent.EXTRA_TEXT );
            }
				
			// ID and calendar ID of -1 mark an unsaved event; start equals end, so the end
			// checkbox starts unchecked, and AllDay is true with no recurrence rule or duration.
			Event = new CalendarEvent().new GoogleCalendarEvent( -1, -1, DTStart, DTStart, true, "", descr, "", null, null );
		}           
        
	    LinearLayout rootLayout = new LinearLayout( this );
        rootLayout.setOrientation( LinearLayout.VERTICAL );
	  
        ScrollView scrollView = new ScrollView(this);
        // Height 0 with weight 0.9 makes the scroll view take the root's remaining height.
        rootLayout.addView( scrollView, new LinearLayout.LayoutParams(  ViewGroup.LayoutParams.FILL_PARENT, 0, 0.9f ));
        
        LinearLayout layout = new LinearLayout(this);
        scrollView.addView( layout );
        layout.setOrientation( LinearLayout.VERTICAL );

        // Recurring events and instances of a series show a warning, and the day arrows and time
        // row below are hidden for them, so their timing is not changed here.
        if ( !IsSipmleEvent() )
        	CalendarEvent.GoogleCalendarEvent.AddSmallText( layout, null, Gravity.CENTER, null,
        			getString( R.string.editingRecurrentEventWarning ) );

        SpinCalendarSelect = new Spinner( this );
        SpinCalendarSelect.setAdapter( CalendarSelectAdapter );
        layout.addView( SpinCalendarSelect, LinearLayout.LayoutParams.FILL_PARENT, MainActivity.DpToPx(40) );
        
        // New events start in the calendar from the "defaultCalendar" preference, 1 when it is
        // unset.
        if ( Event.ID == -1 )
        	Event.CalendarID = Global.GetPrefStringAsInt( "defaultCalendar", 1 ); 

        // Date navigation part
        final LinearLayout dateRecurrentLayout = new LinearLayout( this );
        layout.addView( dateRecurrentLayout );

        // Shared by both arrow buttons: weight 0.1 each beside the 0.7 date label.
        final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f );
    	Button button = MainActivity.CreateButton();
        button.setText( "<" );
        button.setOnClickListener( new OnClickListener(){
            @Override
            public void onClick(final View v) {
            	// Moves the start back one day and redraws the labels; the time of day is rebuilt
            	// from the picker only when saving.
            	Event.DTStart = DateTime.AddDays( Event.DTStart, -1 );
        	    ShowControls();
            }
        });
        dateRecurrentLayout.addView( button, buttonLayoutParams );
        if ( !IsSipmleEvent() )
        	button.setVisibility( View.GONE );

        LinearLayout.LayoutParams labelDateLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f);
        LinearLayout dateLayout = new LinearLayout( this );
        dateRecurrentLayout.addView( dateLayout, labelDateLayoutParams );
        dateLayout.setOrientation( LinearLayout.VERTICAL );

        LabelDate = CalendarEvent.GoogleCalendarEvent.AddText( dateLayout, null, "" );
    	LabelDate.setSingleLine();
    	LabelDate.setGravity( Gravity.LEFT );
        LabelWeek = CalendarEvent.GoogleCalendarEvent.AddSmallText( dateLayout, null, Gravity.CENTER, null, "" );
    	LabelWeek.setSingleLine();
    	LabelWeek.setGravity( Gravity.CENTER );
        
    	button = MainActivity.CreateButton();
        button.setText( ">" );
        button.setOnClickListener( new OnClickListener(){
            @Override
            public void onClick(final View v) {
            	Event.DTStart = DateTime.AddDays( Event.DTStart, 1 );
        	    ShowControls();
            }
        });
    	dateRecurrentLayout.addView( button, buttonLayoutParams );
        if ( !IsSipmleEvent() )
        	button.setVisibility( View.GONE );

        // Returns false so the touch still reaches the EditText's own handling after the flag is
        // set.
        View.OnTouchListener OnTouch = new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NeedToSaveChanges = true;
				return false;
			}
        	
        };
    	// Title
        EditTitle = new EditText(this);
        // Capitalizes the first letter of sentences; the second argument turns on auto-text
        // correction.
        EditTitle.setKeyListener( new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, true) );
        EditTitle.setHint( R.string.title );
        EditTitle.setSingleLine();
        EditTitle.setOnTouchListener( OnTouch );
        // Only in add mode does the keyboard's Done key act like the Add button: save, then close.
        if ( Event.ID == -1 ) {
        	EditTitle.setImeActionLabel(getText(R.string.add), EditorInfo.IME_ACTION_DONE);
        	EditTitle.setImeOptions( EditorInfo.IME_ACTION_DONE );
        	EditTitle.setOnEditorActionListener( new TextView.OnEditorActionListener() {
    			
    			@Override
    			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    				if ( actionId == EditorInfo.IME_ACTION_DONE ) {
    			        SaveChanges();
    			       	finish();
    					return true;
    				}
    				return false;
    			}
    		});
        }
        layout.addView(EditTitle, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
       	final LinearLayout allDayTimeLayout = new LinearLayout(this);
       	allDayTimeLayout.setOrientation( LinearLayout.HORIZONTAL );
       	layout.addView( allDayTimeLayout );

        if ( !IsSipmleEvent() )
        	allDayTimeLayout.setVisibility( View.GONE );

       	LinearLayout allDayLayout = new LinearLayout(this);
       	allDayLayout.setOrientation( LinearLayout.VERTICAL );
        allDayTimeLayout.addView( allDayLayout );

        CheckBoxAllDay = CalendarEvent.GoogleCalendarEvent.AddCheckBox( allDayLayout, null, R.string.allDay );
        allDayLayout.addView( TimePickerTime = new TimePicker(this, R.string.startTime, null) );
        // The initial state is set before the listener is attached, so loading the event does not
        // open the time dialog.
        CheckBoxAllDay.setChecked( Event.AllDay );
        CheckBoxAllDay.setOnCheckedChangeListener( new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Event.AllDay = isChecked;
				// Turning all-day off hides the keyboard and opens the start time dialog straight
				// away, since a timed event needs a time.
				if ( !Event.AllDay ) {
					InputMethodManager imm = (InputMethodManager) CalendarEventDialog.this.getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( buttonView.getWindowToken(),
		                      InputMethodManager.HIDE_NOT_ALWAYS);
					TimePickerTime.OpenDialog();
				}
				ShowControls();
			}
		});
       	LinearLayout endTimeLayout = new LinearLayout(this);
       	endTimeLayout.setOrientation( LinearLayout.VERTICAL );
       	allDayTimeLayout.addView( endTimeLayout );
        CheckBoxEndDate = CalendarEvent.GoogleCalendarEvent.AddCheckBox( endTimeLayout, null, R.string.end );
        endTimeLayout.addView( TimePickerEndTime = new TimePicker(this, R.string.endTime, null) );
        // Gives the end picker a default of one hour after the start picker's time, before the
        // event's own end is applied below.
        SetEndPickerFromStart();
        // Checked only when end differs from start; the listener is attached afterwards, so this
        // does not open the end dialog.
        CheckBoxEndDate.setChecked( Event.EndDate != Event.DTStart );
        CheckBoxEndDate.setOnCheckedChangeListener( new OnCheckedChangeListener() {
 			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ShowControls();
				if ( isChecked )
					TimePickerEndTime.OpenDialog();
			}
		});

        TimePickerTime.SetTime( Event.DTStart );
        // An EndDate of 0 (what recurring events get from GetEndDate) leaves the default end time
        // set above.
        if ( Event.EndDate != 0 )
        	TimePickerEndTime.SetTime( Event.EndDate );

        // Button bar holding the Add/Save, Cancel and external calendar buttons, placed at the
        // bottom of the scrolled layout.
        LinearLayout Spacer = new LinearLayout( this );
        Spacer.setWeightSum( 2 );
        layout.addView( Spacer, new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.FILL_PARENT, 
																0, 0.1f ));

        //Buttons part
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f );
        
        button = MainActivity.CreateButton();
        button.setTypeface( Typeface.DEFAULT_BOLD );
        Spacer.addView( button, layoutParams );
        if (Event.ID == -1)
        	button.setText( R.string.add );
        else
        	button.setText( R.string.save );
        // Saves then closes; SaveChanges runs synchronously for edits, while adds are only queued
        // for the write thread.
        button.setOnClickListener( new OnClickListener(){
    	public void onClick(final View v) {
	        SaveChanges();
        	finish();
	    }
        });

        Button cancelButton = MainActivity.CreateButton();
        Spacer.addView( cancelButton, layoutParams );
        cancelButton.setText( R.string.cancel );
        cancelButton.setOnClickListener( new OnClickListener(){
        	public void onClick(final View v) {
        		// Cancel closes without copying anything from the form into storage.
        		NeedToSaveChanges = false;
        		finish();
	    }
        });

       	button = MainActivity.CreateButton();
        Spacer.addView( button, layoutParams );
        button.setText( R.string.openStandardCalendarDialog );
        button.setOnClickListener( new OnClickListener(){
        	public void onClick(final View v) {
        		NeedToSaveChanges = false;
        		
    			// Form values are copied into Event first so the intent carries the user's unsaved
    			// edits.
    			SetValuesFromViews();

        		Intent intent;
        		if ( Event.ID == -1 ) {
        			// For a new event the intent gets begin and end times converted with LongToUTC
        			// plus title, all-day flag, location, description and calendar ID as extras;
        			// an existing event supplies its own edit intent.
        			intent = ContextMenu.GetAddCalendarEventIntent( DateTime.GetStringFromDate(Event.DTStart) );
        			intent.putExtra( "beginTime", DateTime.LongToUTC(Event.DTStart) );
        			intent.putExtra( "endTime", DateTime.LongToUTC( Event.EndDate ) );
        			intent.putExtra( "title", Event.Title );
        			intent.putExtra( "allDay", Event.AllDay );
        			intent.putExtra( "eventLocation", Event.Location );
        			intent.putExtra( "description", Event.Description );
        			intent.putExtra( "calendar_id", Event.CalendarID );
        		}
        		else
        			intent = Event.GetEditEventIntent();

        		// The external app starts only when some activity can handle the intent; otherwise
        		// the dialog stays open. Request code 2 is checked in onActivityResult, which closes it.
        		if ( getPackageManager().resolveActivity( intent, 0 ) != null ) {
        			startActivityForResult( intent, 2 );
        		}
	    }
        });
    
        float interval;
        // An existing event's stored interval is loaded; -1 is passed in add mode. The callback is
        // empty because the chosen value is read from IntervalView.Interval when saving.
        if ( !IsAdd() )
        	interval = Global.EventList().IntervalArray.GetEventInterval(Event);
        else
        	interval = -1;
        IntervalView = Global.EventList().IntervalArray.new IntervalView(this, layout, interval, new EventIntervalArray.OnIntervalSelect(){

			@Override
			public void Run(float Interval) {
			}}, false, Event);

        // The notify view is written back to storage only when SetEventOptionsToIDFromUI calls
        // SetNotify.
        NotifyView = Global.EventList().NotifyArray.new NotifyView( layout, Event, null );

        EditDescr = new EditText(this);
        EditDescr.setHint( R.string.descr );
        EditDescr.setOnTouchListener( OnTouch );
        layout.addView( EditDescr );

        EditLocation = new EditText(this);
        LinearLayout mapLayout = new LinearLayout(this);
        mapLayout.setOrientation( LinearLayout.HORIZONTAL );
        mapLayout.setGravity( Gravity.CENTER );
        layout.addView( mapLayout );

        // The icon opens a map for the current location text; when no activity can handle the map
        // intent, a toast is shown instead of failing.
        ImageView mapImage = AppSelectPreference.AddImageView( mapLayout, android.R.drawable.ic_menu_mylocation, MainActivity.DpToPx(40) );
	        mapImage.setOnClickListener( new ImageView.OnClickListener() {
	        	 	public void onClick(final View v) {
	        	 		try {
						    CalendarEventDialog.this.startActivity( CalendarEvent.CreateOpenMapIntent( CalendarEventDialog.this.EditLocation.getText().toString() ) );
	        	 		} catch ( ActivityNotFoundException e ) {
							Toast.makeText( Global.Context, R.string.mapApplicationNotFound, Toast.LENGTH_LONG ).show();
	        	 		}
	        	 	}
	        		
	        	 }
	        );
       
        EditLocation.setHint( R.string.location );
        EditLocation.setOnTouchListener( OnTouch );
        mapLayout.addView( EditLocation, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        
       	CBHide = CalendarEvent.GoogleCalendarEvent.AddCheckBox( layout, null, R.string.eventVisibilityHide );
        
        // Recurrence starts as Once and is hidden when editing, matching SetValuesFromViews, which
        // builds a rule and duration only in add mode.
        RecurrentTypeSelect = new RecurrentTypeSelectView( this, layout, RecurrentType.Once );
        if ( !IsAdd() )
        	RecurrentTypeSelect.Button.setVisibility( View.GONE );
        	
       	CBInMonthCalendar = CalendarEvent.GoogleCalendarEvent.AddCheckBox( layout, null, R.string.monthCalendarShowEvent );

        // In add mode, focusing the title forces the soft keyboard to stay visible.
        EditTitle.setOnFocusChangeListener( new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( ( IsAdd() ) && ( hasFocus ) )
					getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );				
			}});
        
        EditTitle.setText( Event.Title );
        EditLocation.setText( Event.Location );
        EditDescr.setText( Event.Description );
	   	// Unknown calendar IDs, including -1, fall back to the first spinner item through
	   	// GetPositionByID.
	   	SpinCalendarSelect.setSelection( ((CalendarSelectAdapter)SpinCalendarSelect.getAdapter()).GetPositionByID( Event.CalendarID ) );
	    
        // New events start visible and off the month calendar; edited events load both flags from
        // the stored arrays.
        if ( IsAdd() )
        	CBHide.setChecked(false);
        else
        	CBHide.setChecked( EventVisibility.IsHidden( Event ) );

       	if ( IsAdd() )
       		CBInMonthCalendar.setChecked( false );
       	else
       		CBInMonthCalendar.setChecked( Global.EventList().MonthCalendarArray.GetEventOn(Event) );


       	ShowControls();
        
       	// Add mode opens the keyboard for typing the title; edit mode hides it and moves focus to
       	// the spinner so the title field does not take it.
       	if ( IsAdd() )
       		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
       	else {
       		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
       		SpinCalendarSelect.requestFocus();
       	}  
       	
       	// Window features must be requested before setContentView, so this stays ahead of the next
       	// line.
       	requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.setContentView( rootLayout );
        
	}

	@Override
	protected void onPause() {
		super.onPause();    // Always call the superclass method first
	}

	@Override
	protected void onDestroy() {
		// Only the static reference that still points at this instance's adapter is cleared, since
		// a newer dialog may have replaced it. changeCursor(null) closes the old calendar cursor.
		CursorAdapter adapter = (CursorAdapter)SpinCalendarSelect.getAdapter();
		if ( adapter == CalendarSelectAdapter )
			CalendarSelectAdapter = null;
		adapter.changeCursor( null );
		super.onDestroy();
	}

	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the form fields and the start day; the chosen recurrence type and time pickers are
        // not stored here.
        savedInstanceState.putString(TITLE_STATE, EditTitle.getText().toString());
        savedInstanceState.putString(DESCR_STATE, EditDescr.getText().toString());
        savedInstanceState.putString(LOCATION_STATE, EditLocation.getText().toString());
        savedInstanceState.putInt(CALENDAR_STATE, SpinCalendarSelect.getSelectedItemPosition());
        savedInstanceState.putFloat(INTERVAL_STATE, IntervalView.Interval );
        savedInstanceState.putBoolean(ALLDAY_STATE, CheckBoxAllDay.isChecked() );
        savedInstanceState.putBoolean(ENDDATE_STATE, CheckBoxEndDate.isChecked() );
        savedInstanceState.putLong(DTSTART_STATE, Event.DTStart );
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the matching fields, refreshes the interval label, then ShowControls updates
        // labels and visibility to the restored checkboxes; the start falls back to the current
        // value when the key is absent.
        EditTitle.setText( savedInstanceState.getString(TITLE_STATE));
        EditDescr.setText( savedInstanceState.getString(DESCR_STATE));
        EditLocation.setText( savedInstanceState.getString(LOCATION_STATE));
        SpinCalendarSelect.setSelection( savedInstanceState.getInt(CALENDAR_STATE));
        IntervalView.Interval = savedInstanceState.getFloat( INTERVAL_STATE );
        IntervalView.UpdateLabel();
        CheckBoxAllDay.setChecked( savedInstanceState.getBoolean(ALLDAY_STATE) );
        CheckBoxEndDate.setChecked( savedInstanceState.getBoolean(ENDDATE_STATE) );
        Event.DTStart = savedInstanceState.getLong( DTSTART_STATE, Event.DTStart );
        ShowControls();
    }

    /**
     * Order matters: form values go into Event first, then per-event options keyed by Event, then
     * the calendar update or queued insert. The EventLog timer started here is finished at the
     * end.
     */
    private void SaveChanges() {
   	    EventLog.StartTimer();
   		Global.EventList().NotifyArray.NotifyEnabled = false;
   		SetValuesFromViews();
   		SetEventOptionsToIDFromUI();

   		if ( !IsAdd() ) {
   			// When the title changed and an image file exists under the old event's name, it is
   			// copied to the name computed for the edited event.
   			if ( OldEvent != null )
   				if ( !OldEvent.Title.equals( Event.Title ) )
   					if ( ( new File( EventImage.GetDrawableFileName(OldEvent, false) ) ).exists() )
   						Global.CopyFile( EventImage.GetDrawableFileName( OldEvent, false ),
   								EventImage.GetDrawableFileName( Event, false ) );
   			
   	   		// Edits go through UpdateEvent with both old and new copies; additions are handed to
   	   		// the write thread as an AddEventAction.
   	   		CalendarEventEditor.UpdateEvent( Event, OldEvent, false );
	   	}
   		else {
   			Global.WriteToDBThread.Add( new CalendarEventEditor().new AddEventAction(
   						   Event, true ) );
   		}
				   		
   	    // The message depends on whether a calendar provider URI is available.
   	    if ( CalendarEvent.GetEventURI() == null )
			Toast.makeText( Global.Context, Global.String( R.string.unableToEditCalendarEvent ), Toast.LENGTH_LONG ).show();
   	    else 
			Toast.makeText( this, Global.String( R.string.calendarEventSaved ) + ": " + Event.Title, Toast.LENGTH_LONG ).show();

   	    NeedToSaveChanges = false;
   	   	EventLog.Finish("CalendarEventDialog.OK");
    }

    private void SetEventOptionsToIDFromUI() {
    	// Colour comes from the calendar's preferences; the interval, notify, visibility and month
    	// calendar settings are stored in the app's own arrays, with the hide checkbox inverted
    	// into a visible flag.
    	Event.DefaultColor = CalendarEvent.GetDefaultColorFromPrefs( Event.CalendarID );
   		Global.EventList().IntervalArray.SetEventInterval(Event, IntervalView.Interval );

   		NotifyView.SetNotify();
   		
   		Global.EventList().VisibilityArray.SetEventVisibility( Event, EventVisibility.BooleanToVisibility( !CBHide.isChecked() ), true );
   		
   		Global.EventList().MonthCalendarArray.SetEventOn( Event, CBInMonthCalendar.isChecked() );
    }

    private void SetEndPickerFromStart() {
        // One hour after the start, wrapping past midnight: 23:30 gives 0:30.
        int Hour = TimePickerTime.GetHour() + 1;
        if ( Hour >= 24 )
        	Hour = 0;
        TimePickerEndTime.SetHour( Hour );
        TimePickerEndTime.SetMinute( TimePickerTime.GetMinute() );
    }
    
    private void SetValuesFromViews() {
    	Event.Title = EditTitle.getText().toString();
    	Event.Description = EditDescr.getText().toString();
    	Event.Location = EditLocation.getText().toString();

   	    Event.AllDay = CheckBoxAllDay.isChecked();
    	// The start is reduced to its date, then rebuilt: all-day events sit at 4:00, timed ones
    	// at the picker's time, so 14:30 becomes date + 14 h + 30 min.
    	Event.DTStart = DateTime.GetDate( Event.DTStart );
        if ( Event.AllDay )
    		Event.DTStart = DateTime.GetDate( Event.DTStart ) + DateTime.MillsInHour * 4;
        else {
	    	Event.DTStart = Event.DTStart + TimePickerTime.GetHour() * DateTime.MillsInHour;
            Event.DTStart = Event.DTStart + ( TimePickerTime.GetMinute() * DateTime.MillsInMinute );
        }

        // Must follow the start rebuild, since GetEndDate compares against the new DTStart.
        Event.EndDate = GetEndDate();
        // The adapter's item ID at the selected position is the calendar's _id.
        Event.CalendarID = SpinCalendarSelect.getAdapter().getItemId(SpinCalendarSelect.getSelectedItemPosition());
        
        // Only the hidden case is stored here; SetEventOptionsToIDFromUI later sets visibility
        // from the checkbox either way.
        if ( CBHide.isChecked() )
	        Global.EventList().VisibilityArray.SetEventVisibility( Event, 1, true );
	    
        // Recurrence rule and duration are built only for new events; edits keep the values copied
        // from OldEvent.
        if ( IsAdd() ) {
	        Event.RRuleText = GetRRuleText();
	        Event.DurationString = GetDurationString(); 
        }

    }

	private long GetEndDate() {
		// One-off events get a concrete end; recurring ones get 0 and rely on the duration string.
		return ( ( RecurrentTypeSelect.Type == RecurrentType.Once ) || ( RecurrentTypeSelect.Type == RecurrentType.Unknown ) ) ? GetEndDateInner() : 0;  
	}




	private long GetEndDateInner() {
		// With the end box unchecked, the end equals the start. When checked, the end time is
		// placed on the start's own day, or on the next day when it would fall before the start.
		long result = Event.DTStart;
		if ( CheckBoxEndDate.isChecked() ) {
			result = DateTime.GetDate(Event.DTStart);
			result += TimePickerEndTime.GetHour() * DateTime.MillsInHour;
			result += TimePickerEndTime.GetMinute() * DateTime.MillsInMinute;
			// Example: start 22:00, end picker 01:00 gives date + 1 h, which is before the start,
			// so the end moves to 01:00 the next day.
			if ( result < Event.DTStart )
				result = DateTime.AddDays( result, 1 );
		}
		return result;
	}

	/**
	 * Only for new recurring events: all-day ones last one day ("P1D"), timed ones last end minus
	 * start in seconds, so 9:00 to 10:30 gives "P5400S"; an unchecked end gives "P0S". One-off
	 * events get an empty string.
	 */
	private String GetDurationString() {
		String result = "";
		if ( ( IsAdd() ) && ( RecurrentTypeSelect.Type != RecurrentType.Once ) && ( RecurrentTypeSelect.Type != RecurrentType.Unknown ) ) {
			if ( Event.AllDay )
				result = "P1D";
			else {
				int durationSeconds = (int) ( GetEndDateInner() - Event.DTStart ) / DateTime.MillsInSecond;
				result = String.format( "P%dS", durationSeconds );
			}
		}
		return result;
	}


	
	/**
	 * Builds the FREQ part of an iCalendar recurrence rule for new events; Once and Unknown
	 * produce an empty string, which means no repetition.
	 */
	private String GetRRuleText() {
		
		String rruleText = "";
		if ( IsAdd() ) {
			switch ( RecurrentTypeSelect.Type ) {
	        case Once:
	        	break;
	        	
	        case Daily:
	        	rruleText = "FREQ=DAILY;";
	        	break;
	        	
	        case Monthly:
	        	rruleText = "FREQ=MONTHLY;";
	        	break;
	        	
	        case WorkDaily:
	        	rruleText = "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;";
	        	break;
	        	
	        case Weekly:
	        	rruleText = "FREQ=WEEKLY;";
	        	break;
	        	
	        case Yearly:
	        	rruleText = "FREQ=YEARLY;";
	        	break;    		        	
	       }	
		}
		
		return rruleText;
		
	}

    /**
     * ID -1 is the marker given to events built in onCreate's add branch.
     */
    private boolean IsAdd() { return Event.ID == -1; }
	
	/**
	 * Ordinals double as list positions: ToStringArray puts each label at its ordinal and IndexTo
	 * maps the chosen index back, so both stay consistent if constants are reordered.
	 */
	private enum RecurrentType	{
		Once,
		Daily,
		WorkDaily,
		Weekly,
		Monthly,
		Yearly,
		Unknown;

		/**
		 * Returns null for a value that matches no ordinal.
		 */
		static RecurrentType IndexTo( int aValue ) {
			for ( RecurrentType ep : RecurrentType.values() ) {
				if ( ep.ordinal() == aValue ) {
					return ep;
				}
			}	
			return null;
		}

		/**
		 * Labels come from string resources through Global.Context; Once and Unknown share the
		 * "repeat once" label.
		 */
		public String toString()
		{
		    String result = Global.Context.getString( R.string.repeatOnce );
		    switch ( this ) {
	        case Once : 
	            break;
	          case Daily : 
	        	  result = Global.Context.getString( R.string.repeatDaily );
	            break;
	          case WorkDaily : 
	        	  result = Global.Context.getString( R.string.repeatWorkDaily );
	            break;
	          case Weekly : 
	        	  result = Global.Context.getString( R.string.repeatWeekly );
	            break;
	          case Monthly : 
	        	  result = Global.Context.getString( R.string.repeatMonthly );
	            break;
	          case Yearly : 
	        	  result = Global.Context.getString( R.string.repeatYearly );
	            break;
	            
	        case Unknown :
	            break;
		    }	
			return result;
		}

		/**
		 * One label per constant, Unknown included, indexed by ordinal to line up with IndexTo.
		 */
		static String[] ToStringArray()
		{
			String[] result = new String[ RecurrentType.values().length ];
			for ( RecurrentType ep : RecurrentType.values() ) {
				result[ ep.ordinal() ] = ep.toString(); 
			}	
			return result;
		}

	};	

	/**
	 * Button that shows the chosen recurrence and opens a picker list; Type is read by GetEndDate,
	 * GetDurationString and GetRRuleText when saving.
	 */
	class RecurrentTypeSelectView implements View.OnClickListener
	{
        private TextView Button;
		RecurrentType Type;
        private Activity Activity;

		RecurrentTypeSelectView( Activity aActivity, LinearLayout aParent, RecurrentType aType )
		{
			Type = aType;
			this.Activity = aActivity;

			Button = MainActivity.CreateButton();
			Button.setTextSize( Global.GetViewSmallFontSize() );
			Button.setOnClickListener( this );
			aParent.addView( Button, LinearLayout.LayoutParams.FILL_PARENT, MainActivity.DpToPx(30) ); 
			UpdateLabel();
		}

		public void onClick( View aView )
		{
	       // The tapped list index is turned back into a type through IndexTo, and the button
	       // label is refreshed.
	       AlertDialog.Builder builder = Theme.CreateDialog(Activity);
		   builder.setItems( RecurrentType.ToStringArray(), new DialogInterface.OnClickListener() {
		    public void onClick( DialogInterface di, int index ) {	
		    	Type = RecurrentType.IndexTo( index );
		    	UpdateLabel();
		    	di.dismiss();	
		    }
		   } );
		   builder.setTitle( getString( R.string.repeat ) );
		      
		   builder.create();
		   builder.show();
		}
		
		void UpdateLabel()
		{
	       // Shows the repeat caption followed by the type's toString label.
	       Button.setText( getString( R.string.repeat ) + ": " + Type );
		}
	}
	
	
	/**
	 * Spinner adapter over the calendar list cursor, created without automatic requery; a map from
	 * calendar _id to cursor row is built once in the constructor.
	 */
	class CalendarSelectAdapter extends CursorAdapter 
	{
		private String fnCaption = "";
		HashMap<Long, Integer> MapIDToPosition = new HashMap<Long, Integer>();
		
		CalendarSelectAdapter( )
		{
			super( Global.Context, CalendarEvent.GetCalendarListCursor(), false );
			fnCaption = CalendarEvent.GetCalendarCaptionFieldName();
	        // Walks every row, recording each _id with its position; a null or empty cursor leaves
	        // the map empty, so every lookup returns 0.
	        if ( ( getCursor() != null ) && ( getCursor().moveToFirst() ) ) {
	        	int i = 0;
	        	do {
	        		MapIDToPosition.put( getCursor().getLong( getCursor().getColumnIndex( "_id" ) ), i );
	        		i++;
	        	}
	        	while ( getCursor().moveToNext() );
	        }
		}


		/**
		 * Handles both row kinds: drop-down rows are layouts whose text is child 1 after the icon,
		 * the closed spinner shows a bare TextView. Text and background colours come from the
		 * calendar's preferences.
		 */
		public void bindView( View view, Context aContext, Cursor cursor )
		{
			TextView Text = null;
			if ( view instanceof LinearLayout )
				Text = (TextView)((LinearLayout)view).getChildAt(1);
			else if ( view instanceof TextView )
				Text = (TextView)view; 

			if ( Text != null ) {
				Text.setText( cursor.getString( cursor.getColumnIndex( fnCaption ) ) );
				ColorTB colorPair = CalendarEvent.GetDefaultColorFromPrefs( cursor.getLong( cursor.getColumnIndex( "_ID" ) ) );
				Text.setTextColor( colorPair.Text );
				view.setBackgroundColor( colorPair.Background );
			}
		}

		/**
		 * Closed spinner view: centred single-line caption in the small font.
		 */
		public View newView( Context context, Cursor cursor, ViewGroup parent )
		{
	        TextView text = new TextView( context );
	        text.setText( cursor.getString( cursor.getColumnIndex( fnCaption ) ) );
	        text.setTextSize( TypedValue.COMPLEX_UNIT_SP, Global.GetViewSmallFontSize() );
	        text.setGravity( Gravity.CENTER );
	        text.setSingleLine();
	        return text;
		}
	
		/**
		 * Drop-down row: calendar icon first, then caption, which places the caption at child
		 * index 1 for bindView.
		 */
		public View newDropDownView( Context context, Cursor cursor, ViewGroup parent )
		{
	        LinearLayout layout = new LinearLayout( context );
	        layout.setOrientation( LinearLayout.HORIZONTAL );
	        layout.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );

            AppSelectPreference.AddImageView( layout, android.R.drawable.ic_menu_my_calendar, 0 );
	        
            
	        TextView text = new TextView( context );
	        text.setText( cursor.getString( cursor.getColumnIndex( fnCaption ) ) );
	        text.setTextSize( TypedValue.COMPLEX_UNIT_SP, Global.GetViewMainFontSize() );
	        text.setGravity( Gravity.CENTER );
	        text.setSingleLine();
	        layout.addView( text );
	        
	        return layout;
		}

		/**
		 * IDs not in the map give position 0, the first calendar.
		 */
		int GetPositionByID( long id ) {
			if ( MapIDToPosition.containsKey( id ) )
				return MapIDToPosition.get( id );
			else
				return 0;
		}
	
	    /**
	     * IDs are the calendar _id values from the cursor.
	     */
	    public boolean hasStableIds() {
	        return true;
	    }

		@Override
		protected void onContentChanged()
		{
		}
	}

	/**
	 * Simple means not recurring and not an instance with a parent start or end.
	 */
	private boolean IsSipmleEvent() {
		return !Event.IsReccurent() && ( Event.DTParentStart == 0 ) && ( Event.DTParentEnd == 0 );
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the external calendar app closes this dialog with the same result code;
		// request code 2 also tells the calendar observer that an update is coming.
		setResult(resultCode);
		finish();
		if ( requestCode == 2 && MainService.CalendarContentObserver != null )
			MainService.CalendarContentObserver.UpdateWillBeSoon();
	}

	/**
	 * Date label combines a formatted date with a relative day text; all-day hides the start
	 * picker and end checkbox, and the end picker shows only when the end box is checked on a
	 * timed event.
	 */
	private void ShowControls() {
	    LabelDate.setText( String.format( "%s, %s", 
                DateTime.ToDate(Event.DTStart, "D MMMMMM", false), 
                CalendarEvent.GoogleCalendarEvent.DaysToToString( Event.DTStart ) ) );
	    
	    LabelWeek.setText( String.format( "%s", 
                DateTime.ToWeekDay(Event.DTStart) ) );

	    if ( Event.AllDay ) {
	    	TimePickerTime.setVisibility( View.GONE );
	    	CheckBoxEndDate.setVisibility( View.GONE );
	    }
	    else {
	    	TimePickerTime.setVisibility( View.VISIBLE );
		    CheckBoxEndDate.setVisibility( View.VISIBLE );
	    }
	    if ( ( CheckBoxEndDate.isChecked() ) && ( !Event.AllDay ) )
	    	TimePickerEndTime.setVisibility( View.VISIBLE );
	    else
	    	TimePickerEndTime.setVisibility( View.GONE );
	}
}
