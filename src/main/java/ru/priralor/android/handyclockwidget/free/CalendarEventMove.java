/*
 * Builds the controls for moving or copying a calendar event to another date from an event's
 * context menu. AddViewToContextMenu adds a button that opens ShowMoveDialog. For an all-day event
 * dated today, it also adds a one-tap move to the next day. The dialog holds a copy checkbox, a
 * "choose the day" button, optional today and tomorrow buttons, and four stepper rows built from
 * AbstractMove subclasses. Each direct move calls CalendarEvent.PasteEvent with its target date
 * and the checkbox state, then returns RESULT_OK, finishes the context menu activity and calls
 * ContextMenu.GoHome.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

class CalendarEventMove {
	/**
	 * The move button goes into l, while the quick next-day button goes into buttonLayout;
	 * showEventListView is only passed on to the dialog.
	 */
	static void AddViewToContextMenu( final Event event, final ContextMenu contextMenuActivity, final boolean showEventListView, LinearLayout l, LinearLayout buttonLayout  ) {
		Button btn = MainActivity.CreateButton();
		btn.setSingleLine();
		l.addView( btn, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		btn.setText( R.string.moveCalendarEvent );
		btn.setOnClickListener( new View.OnClickListener() {

		@Override
			public void onClick(View v) {
				ShowMoveDialog( event, contextMenuActivity, showEventListView );
			}
		} );
		// The quick button appears only when both conditions hold, so a timed event dated today
		// gets no shortcut.
		if ( ( DateTime.IsTodayDate( event.EventDate ) ) && event.AllDay ) {
			Button btnNextDay = MainActivity.CreateButton();
            btnNextDay.setText( R.string.moveToTomorrow );
            btnNextDay.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The false flag makes this a move, never a copy, whatever the dialog checkbox
					// would say.
					CalendarEvent.PasteEvent( DateTime.NextDay( event.EventDate ), event.ID, false );
					contextMenuActivity.setResult( Activity.RESULT_OK, new Intent() );		
					contextMenuActivity.finish();
					ContextMenu.GoHome( contextMenuActivity );
				}
			} );
			buttonLayout.addView( btnNextDay );
		}
	}

	/**
	 * Hides the tomorrow button when the event's day part already equals the saved tomorrow or the
	 * saved today value.
	 */
	private static boolean IsToTomorrowVisible( Event event ) {
		return DateTime.GetDate( event.EventDate ) != DateTime.SavedTomorrowLong() && DateTime.GetDate( event.EventDate ) != DateTime.SavedTodayLong;
	}

	/**
	 * Hides the today button when the event is dated today or yesterday.
	 */
	private static boolean IsToTodayVisible( Event event ) {
		return !DateTime.IsTodayDate( event.EventDate ) && ( DateTime.YesterdayLong() != DateTime.GetDate( event.EventDate ) );
	}

	private static void ShowMoveDialog( final Event event, final ContextMenu contextMenuActivity, final boolean showEventListView ) {
		LinearLayout l = new LinearLayout( contextMenuActivity );		
		ScrollView scrollView = new ScrollView( contextMenuActivity );
		l.setOrientation( LinearLayout.VERTICAL );
		scrollView.addView( l );
		
		LinearLayout optionLayout = new LinearLayout( contextMenuActivity );
		optionLayout.setOrientation( LinearLayout.HORIZONTAL );
		l.addView( optionLayout );
		// Every move button reads cbCopy when clicked, not when built, so ticking it after the
		// dialog opens still takes effect.
		final CheckBox cbCopy = Event.AddCheckBox( optionLayout, null, R.string.copy );
		{
			Button btnChooseByCalendar = MainActivity.CreateButton();
			optionLayout.addView( btnChooseByCalendar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			btnChooseByCalendar.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
			btnChooseByCalendar.setText( R.string.chooseTheDay );
			btnChooseByCalendar.setOnClickListener( new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					{
						// The pending move is handed over through static EventList fields, not
						// through the Intent; the result Intent carries only the
						// UpdateEventListView flag.
						EventList.MovedCalendarEventID = event.ID;
						EventList.IsMovedCalendarEventCopying = cbCopy.isChecked();						
						Intent data = new Intent();
						data.putExtra( "UpdateEventListView", true );
						contextMenuActivity.setResult( Activity.RESULT_OK, data );
						contextMenuActivity.finish();						
						// With showEventListView, AllEventList is started with
						// FLAG_ACTIVITY_NEW_TASK; otherwise control goes to ContextMenu.GoHome, as
						// with the direct moves.
						if ( showEventListView ) {
							Intent intent = new Intent( Global.Context, AllEventList.class );							
							intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							contextMenuActivity.startActivity( intent );
						}
						else
							ContextMenu.GoHome( contextMenuActivity );
					}
				}
			} );
		}
		
		{
			LinearLayout buttonLayout1 = new LinearLayout( contextMenuActivity );
			buttonLayout1.setOrientation( LinearLayout.HORIZONTAL );
			buttonLayout1.setGravity( Gravity.CENTER );
			l.addView( buttonLayout1 );
			
			// Both buttons share one LayoutParams: with weight 1 each they split the row equally,
			// and a lone button fills the width.
			LinearLayout.LayoutParams btnToDayParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			if ( IsToTomorrowVisible( event ) && IsToTodayVisible( event ) )
					btnToDayParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1 );

			// Each inner-class constructor adds its own views to the layout, so the created object
			// is not stored; the outer CalendarEventMove instance exists only because inner
			// classes need one.
			if ( IsToTodayVisible( event )  )
				new CalendarEventMove().new ToToday( event, contextMenuActivity, buttonLayout1, btnToDayParam, cbCopy );
			if ( IsToTomorrowVisible( event ) )
				new CalendarEventMove().new ToTomorrow( event, contextMenuActivity, buttonLayout1, btnToDayParam, cbCopy );
		}
		new CalendarEventMove().new ToNextDay( event, contextMenuActivity, l, cbCopy );
		new CalendarEventMove().new ToNextWeek( event, contextMenuActivity, l, cbCopy );
		new CalendarEventMove().new ToNextMonth( event, contextMenuActivity, l, cbCopy );
		new CalendarEventMove().new ToNextWorkDay( event, contextMenuActivity, l, cbCopy );
        AlertDialog.Builder builder = Theme.CreateDialog( contextMenuActivity );
		// The event caption is put into the localized title pattern through String.format.
		builder.setTitle( String.format( Global.Context.getString( R.string.moveCalendarEventTitle ), event.GetEventCaption( false, false, false ) ) );

		scrollView.setBackgroundColor( Theme.GetMenuBackgroundColor() );
		builder.setView( scrollView );
		builder.setNegativeButton( R.string.cancel, null );
		builder.create().show();
	}
	
	
	/**
	 * One row per move option: a 10 dp spacer, then an optional minus button, the main move
	 * button, an optional plus button and a date label below. PeriodCount is shared by the step
	 * listeners, UpdateView and the subclass's GetTargetDate, so the main button always pastes to
	 * the date currently shown.
	 */
	abstract class AbstractMove {
		Event MovedEvent;
		/**
		 * Starts at 1 and is kept away from 0 by the step buttons: from 1, minus gives -1, and
		 * from -1, plus gives 1.
		 */
		Integer PeriodCount = 1; 
		
		AbstractMove( final Event event, final ContextMenu contextMenuActivity, final LinearLayout buttonLayout, LinearLayout.LayoutParams lp, final CheckBox cbCopy, boolean showPeriodButtons ) {
			MovedEvent = event;
			if ( lp == null )
				lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			LinearLayout l = new LinearLayout( contextMenuActivity );
			l.setOrientation( LinearLayout.VERTICAL );
			buttonLayout.addView( l, lp );
			// An empty TextView of fixed 10 dp height serves as vertical spacing above the row.
			l.addView( new TextView( contextMenuActivity ), LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.DpToPx( 10 ) );
			LinearLayout l1 = new LinearLayout( contextMenuActivity );
			l1.setOrientation( LinearLayout.VERTICAL );
			l.addView( l1 );
			LinearLayout l2 = new LinearLayout( contextMenuActivity );
			l2.setOrientation( LinearLayout.HORIZONTAL );			
			l1.addView( l2, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			if ( showPeriodButtons )
				l2.setWeightSum( 12 );
			l2.setGravity( Gravity.CENTER_VERTICAL );
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1 );											
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10 );
			
			final Button btn = MainActivity.CreateButton();
			final TextView labelDate = new TextView( contextMenuActivity );
			if ( showPeriodButtons ) {
				Button btnMinus = MainActivity.CreateButton();
				btnMinus.setText( "-" );
				l2.addView( btnMinus, lp1 );
				btnMinus.setOnClickListener( new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
						PeriodCount--;
						if ( PeriodCount == 0 )
							PeriodCount = -1;
						UpdateView( btn, labelDate );
					}; 
				});
			}

			
			l2.addView( btn, lp2 );
			// This runs the subclass's GetTargetDate and GetMoveButtonText from the superclass
			// constructor. Those methods may rely only on MovedEvent and PeriodCount, which are
			// already set by this point.
			UpdateView( btn, labelDate );
			btn.setSingleLine();
			btn.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
			btn.setOnClickListener( new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					{
						// The target date is computed at click time, so it reflects any plus or
						// minus steps taken.
						CalendarEvent.PasteEvent( GetTargetDate(), MovedEvent.ID, cbCopy.isChecked() );
						contextMenuActivity.setResult( Activity.RESULT_OK, new Intent() );		
						contextMenuActivity.finish();
						ContextMenu.GoHome( contextMenuActivity );
					}
				}
			} );
			labelDate.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize() );
	        labelDate.setTextColor( Theme.GetMenuFontColor() );
	        labelDate.setGravity( Gravity.CENTER );
	        labelDate.setLineSpacing( 0, 0.8f );
	        // Only stepper rows show the label; ToToday and ToTomorrow still have it filled by
	        // UpdateView, but it is never attached.
	        if ( showPeriodButtons )
	        	l1.addView( labelDate );

			if ( showPeriodButtons ) {
				Button btnPlus = MainActivity.CreateButton();
				btnPlus.setText( "+" );
				l2.addView( btnPlus, lp1 );
				btnPlus.setOnClickListener( new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
						PeriodCount++;
						if ( PeriodCount == 0 )
							PeriodCount = 1;
						UpdateView( btn, labelDate );
					}; 
				});
			}

		}
		
		void UpdateView( Button btn, TextView labelDate ) {
	        // The date pattern comes from the eventListWidgetDateFormat preference, with "D
	        // MMMMMM" when it is unset.
	        final String mask = Global.Prefs_2.getString( "eventListWidgetDateFormat", "D MMMMMM" );
	        long date = GetTargetDate();
	        // The label shows weekday, formatted date and a relative-day text, for example the
	        // weekday, then the date, then how many days away.
	        labelDate.setText( String.format( "%s, %s, %s", DateTime.ToWeekDay( date ), DateTime.ToDate( date, mask, false ), Event.DaysToToString( date ) ) );			
	        btn.setText( GetMoveButtonText() );
		}
		
		abstract protected long GetTargetDate();
		abstract protected String GetMoveButtonText();
	}

	class ToToday extends AbstractMove {
			ToToday( final Event event, final ContextMenu contextMenuActivity, final LinearLayout buttonLayout, LinearLayout.LayoutParams lp, final CheckBox cbCopy ) {
				super( event, contextMenuActivity, buttonLayout, lp, cbCopy, false );
			}

			@Override
			protected long GetTargetDate() {
				return DateTime.SavedTodayLong;
			}

			@Override
			protected String GetMoveButtonText() {
				return Global.Context.getString( R.string.moveCalendarEventToToday );
			}
		}
	
	class ToTomorrow extends AbstractMove {
			ToTomorrow( final Event event, final ContextMenu contextMenuActivity, final LinearLayout buttonLayout, LinearLayout.LayoutParams lp,  final CheckBox cbCopy ) {
				super( event, contextMenuActivity, buttonLayout, lp, cbCopy, false );
			}

			@Override
			protected long GetTargetDate() {
				return DateTime.SavedTomorrowLong();
			}

			@Override
			protected String GetMoveButtonText() {
				return Global.Context.getString( R.string.moveCalendarEventToTomorrow );
			}
		}
	
	class ToNextDay extends AbstractMove {
		ToNextDay( final Event event, final ContextMenu contextMenuActivity, final LinearLayout buttonLayout, final CheckBox cbCopy ) {
			super( event, contextMenuActivity, buttonLayout, null, cbCopy, true );
		}

		@Override
		protected long GetTargetDate() {
			// Adds whole days in milliseconds; with PeriodCount -2 the target is EventDate minus 2
			// × MillsInDay.
			return MovedEvent.EventDate + DateTime.MillsInDay * PeriodCount;
		}
		
		@Override
		protected String GetMoveButtonText() {
			// Checked in order: today, then tomorrow, then "next day" for a count of 1, then past
			// counts, else the plain day count. For example, an event dated yesterday with
			// PeriodCount 1 targets today and shows the "today" text.
			String r = DateTime.DaysToString( PeriodCount, false );
			long dateTime = GetTargetDate();
			if ( dateTime == DateTime.SavedTodayLong )
				r = Global.Context.getString( R.string.today );
			else if ( dateTime == DateTime.SavedTomorrowLong() )
				r = Global.Context.getString( R.string.tomorrow );
			else if ( PeriodCount == 1 )
				r = Global.Context.getString( R.string.moveCalendarEventTheNextDay );
			else if ( PeriodCount < 0 )
				r = DateTime.DaysToString( -PeriodCount, false ) + " " + Global.Context.getString( R.string.timeIntervalInPast );
			return r;
		}		
	}
	
	class ToNextWeek extends AbstractMove {
		ToNextWeek( final Event event, final ContextMenu contextMenuActivity, final LinearLayout buttonLayout, final CheckBox cbCopy ) {
			super( event, contextMenuActivity, buttonLayout, null, cbCopy, true );
		}
		
		@Override
		protected long GetTargetDate() {
			// The 7L literal keeps the week product in long arithmetic.
			return  MovedEvent.EventDate + DateTime.MillsInDay * 7L * PeriodCount;
		}
		
		@Override
		protected String GetMoveButtonText() {
			// A count of 1 shows the "next week" text, and negative counts show the absolute
			// number of weeks followed by the past-interval word.
			String r = DateTime.WeeksToString( PeriodCount, false );
			if ( PeriodCount == 1 )
				r = Global.Context.getString( R.string.moveCalendarEventTheNextWeek );
			else if ( PeriodCount < 0 )
				r = DateTime.WeeksToString( -PeriodCount, false ) + " " + Global.Context.getString( R.string.timeIntervalInPast );
			return r;
		}
	}
	
	class ToNextWorkDay extends AbstractMove {
		ToNextWorkDay( final Event event, final ContextMenu contextMenuActivity, final LinearLayout buttonLayout, final CheckBox cbCopy ) {
			super( event, contextMenuActivity, buttonLayout, null, cbCopy, true );
		}
		
		@Override
		protected long GetTargetDate() {
			// Each of the PeriodCount steps advances day by day until it reaches a day DayOffArray
			// does not mark as off. For example, from Friday with Saturday and Sunday off, 1 step
			// gives Monday. For a negative PeriodCount the steps go backwards the same way.
			long nextDay = MovedEvent.EventDate;
			for ( int i = 1; i <= Math.abs( PeriodCount ); i++ ) {
				do 
					nextDay = DateTime.AddDays( nextDay, PeriodCount > 0 ? 1 : -1 );
				while ( Global.EventList().DayOffArray.GetDayDayOff( nextDay ) );
			}
			return nextDay;
		}
		
		@Override
		protected String GetMoveButtonText() {
			// The count is in work days, yet it is labelled through DaysToString, and the past
			// case uses the absolute value.
			String r = DateTime.DaysToString( PeriodCount, false );
			if ( PeriodCount == 1 )
				r = Global.Context.getString( R.string.moveCalendarEventTheNextWorkDay );
			else if ( PeriodCount < 0 )
				r = DateTime.DaysToString( -PeriodCount, false ) + " " + Global.Context.getString( R.string.timeIntervalInPast );
			return r;
		}
	}
	
	class ToNextMonth extends AbstractMove {
		ToNextMonth( final Event event, final ContextMenu contextMenuActivity, final LinearLayout buttonLayout, final CheckBox cbCopy ) {
			super( event, contextMenuActivity, buttonLayout, null, cbCopy, true );
		}

		@Override
		protected long GetTargetDate() {
			Calendar c = DateTime.ToCalendar( MovedEvent.EventDate );
			// Calendar.add clamps the day to the target month's length, so January 31 plus one
			// month gives the last day of February.
			c.add( Calendar.MONTH, PeriodCount );
			return DateTime.ToLong( c );
		}
		
		@Override
		protected String GetMoveButtonText() {
			// Labels follow the same pattern as the week stepper, using month counts.
			String r = DateTime.MonthsToString( PeriodCount, false );
			if ( PeriodCount == 1 )
				r = Global.Context.getString( R.string.moveCalendarEventTheNextMonth );
			else if ( PeriodCount < 0 )
				r = DateTime.MonthsToString( -PeriodCount, false ) + " " + Global.Context.getString( R.string.timeIntervalInPast );
			return r;
		}
	}
	
}
