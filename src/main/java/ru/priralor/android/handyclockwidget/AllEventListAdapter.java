/*
 * Builds the all-events list as a flat sequence of rows: month and week captions, one row per
 * dated day, filler rows for empty days between events, a row for today's already-finished events,
 * a row for undated events, and two closing captions. Update rebuilds the sequence from the global
 * event list in its own order and calls AddEvent for each event. AddEvent and RemoveEvent later
 * find a day's row through DateToDay. Each row keeps its events in a sorted set and builds its
 * view on demand in GetView, using CreateEventView for each event; views of near-dated events are
 * cached on the event. Changes to the rows and to the special rows' sets lock the adapter
 * instance.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeSet;

public class AllEventListAdapter extends BaseAdapter implements Serializable  {
	/**
	 * Days ahead, counting today as 0, for which IsCacheListView allows caching; with 7 that is
	 * days 0 through 6.
	 */
	private static final int cCacheEventViewDayCount = 7;
	private static final float cMonthCaptionTextSize = 40;
	private static final float cWeekCaptionTextSize = 20;
	
	/**
	 * Base of every row. The instance initializer gives each item a new ID from the static
	 * counter, which getItemId returns. List orders events with EventList's comparator, and as a
	 * set it rejects an event that is already in it (add returns false).
	 */
	abstract class EventListItem implements Serializable {
		public TreeSet<Event> List = new TreeSet<Event>( EventList.GetComparator() );
		long ID = 0;
		{
			// The counter is static and never reset, so IDs keep rising across Clear and Update; a
			// rebuilt day row gets a new ID.
			ID = MaxDayID++;
		}
		abstract View GetView(ViewGroup vg);
	}
	private static long MaxDayID = 0;
	/**
	 * A text-only row: bold text at a fixed dip size, holding no events.
	 */
	class Caption extends EventListItem {
		private String Caption;
		private float FontSize;
		Caption( String aCaption, float aFontSize ) {
			Caption = aCaption;
			FontSize = aFontSize;
		}
		@Override
		View GetView( ViewGroup vg ) {
			TextView label = new TextView( Global.Context );
			label.setText( Caption );
			label.setPadding( 10, 10, 10, 0 );
			label.setTypeface(Typeface.DEFAULT_BOLD);
			label.setTextSize( TypedValue.COMPLEX_UNIT_DIP, FontSize);
			label.setTextColor(Theme.GetMenuFontColor());
			return label;
		}
	}
	class Day extends EventListItem {
		long Date;
		/**
		 * A zero date means undated: Date stays 0 and the row is not put in DateToDay. Otherwise
		 * the date is normalized by DateTime.GetDate so every event of that day finds this row
		 * under the same key; a later Day for the same date replaces the map entry.
		 */
		Day( long aDate ) {
			if ( aDate != 0 ) {
				Date = DateTime.GetDate(aDate);
				DateToDay.put( Date, this );
			}
		}
		@Override
		public boolean equals( Object obj ) {
			return this == obj || ( obj instanceof Day
					&& ((Day)obj).Date == Date
					&& getClass().equals( obj.getClass() ) ); 
		}
		@Override
		View GetView( ViewGroup vg ) {
			LinearLayout result = new LinearLayout( Global.Context );
			result.setOrientation( LinearLayout.VERTICAL );

			LinearLayout borderView = CreateBorderView( Date );
			
			ArrayList<Event> visibleList = new ArrayList<Event>(); 
			// Locks this Day, not the adapter, while copying the visible events; views are built
			// after the lock is released.
			synchronized( Day.this ) {
				// An event shows here only if it is still in the global list, passes the filter
				// and has not already finished today; finished ones appear in the OccuredToday row
				// instead.
				for ( Event e: List )
					if ( Global.EventList().IsInList( e ) && Global.EventListFilter().IsVisible(e) && !IsOccuredToday( e ) )
						visibleList.add( e );
			}	
			// Empty day: only the fast marker, if any, and the date in the small font, with the
			// whole bordered block clickable.
			if ( visibleList.isEmpty() ) {
				LinearLayout view2 = new LinearLayout( Global.Context );
				view2.setOrientation( LinearLayout.VERTICAL );
				borderView.addView( view2 );
				LinearLayout hLayout = new LinearLayout( Global.Context );
				hLayout.setOrientation( LinearLayout.HORIZONTAL );
				view2.addView( hLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
				if ( Orthodoxy.IsFast( Date ) )
					AddFastView(hLayout);
				TextView labelEmptyDateCaption = new TextView( Global.Context );
				labelEmptyDateCaption.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize() );
				labelEmptyDateCaption.setTextColor( Theme.GetMenuFontColor() );
				labelEmptyDateCaption.setPadding( 10, 0, 0, 0 );
				hLayout.addView( labelEmptyDateCaption, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
				// An undated empty row keeps an empty label and gets no colour or click handler.
				if ( Date != 0 ) {
					labelEmptyDateCaption.setText( GetDateText( Date ) );
					ApplyDateViewColor(Date, view2);
					borderView.setOnClickListener(new DateViewClickListener( Date ));
				}
			}
			else {
				// Non-empty day: fast marker at the left, then one vertical column holding the
				// date line followed by the event views.
				LinearLayout hLayout = new LinearLayout( Global.Context );
				hLayout.setOrientation( LinearLayout.HORIZONTAL );
				borderView.addView( hLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
				if ( Orthodoxy.IsFast( Date ) )
					AddFastView(hLayout);
				LinearLayout dateAndList = new LinearLayout( Global.Context );
				dateAndList.setOrientation( LinearLayout.VERTICAL );
				hLayout.addView( dateAndList, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
				if ( Date != 0 ) {
					ApplyDateViewColor(Date, dateAndList);
					dateAndList.setOnClickListener(new DateViewClickListener( Date ));

					LinearLayout dateLine = new LinearLayout( Global.Context );
					dateLine.setOrientation( LinearLayout.HORIZONTAL );
					dateAndList.addView(dateLine);

					// The add button appears only when all three preferences are on; each defaults
					// to true.
					if ( Global.GetPref("eventListWidgetShowCalendarEvents", true) &&
							Global.GetPref( "contextMenuShowAddCalendarEventDialog", true ) &&
							Global.GetPref( "showAddEventCalendarButtonWithDate", true) ) {
						ImageView btnAddEvent = new ImageView( Global.Context );
						btnAddEvent.setImageResource(android.R.drawable.ic_menu_add);
						btnAddEvent.setAdjustViewBounds(true);
						btnAddEvent.setOnClickListener( new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Global.Context, CalendarEventDialog.class);
								intent.putExtra("Date", DateTime.GetStringFromDate(Date));
								// Starting an activity from a context outside an activity requires
								// FLAG_ACTIVITY_NEW_TASK.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Global.Context.startActivity(intent);
							}
						});
						dateLine.addView(btnAddEvent, MainActivity.DpToPx(30), MainActivity.DpToPx(30) );
					}

					TextView labelDate = new TextView( Global.Context );
					labelDate.setPadding( 10, 0, 10, 0 );
					labelDate.setText( GetDateText( Date ) );
					int color = Theme.GetMenuFontColor();
					// When MovedCalendarEventID is set (not -1), the date is drawn at alpha 100 of
					// 255, about 39% opacity.
					if ( EventList.MovedCalendarEventID != -1 )
						color = Color.argb( 100, Color.red(color), Color.green(color), Color.blue(color) );
					labelDate.setTextColor( color );
					labelDate.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
					labelDate.setTypeface(Typeface.DEFAULT_BOLD);
					LinearLayout.LayoutParams hParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT );
					hParams.gravity = Gravity.CENTER;
					dateLine.addView( labelDate, hParams );
				}
				LinearLayout view2 = new LinearLayout( Global.Context );
				dateAndList.addView( view2 );
				view2.setOrientation( LinearLayout.VERTICAL );
				view2.setPadding( 10, 0, 10, 10 );
				// Events follow the order of the day's sorted set; each gets padding 5 in
				// CreateEventView.
				for ( Event e: visibleList ) {
					View v2 = CreateEventView(e, 5);
					view2.addView( v2, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
				}
			}	
	        result.addView( borderView );
			return result;
		}

		/**
		 * Adds a 10 dp strip with the fast drawable, then a 2 dp gap painted in the menu
		 * background colour.
		 */
		private void AddFastView(LinearLayout hLayout) {
			LinearLayout fastLayout = new LinearLayout( Global.Context );
			hLayout.addView(fastLayout, MainActivity.DpToPx(10), LayoutParams.MATCH_PARENT);
			fastLayout.setBackgroundResource(R.drawable.day_fast);
			LinearLayout fastLayoutSpace = new LinearLayout( Global.Context );
			hLayout.addView(fastLayoutSpace, MainActivity.DpToPx(2), LayoutParams.MATCH_PARENT);
			fastLayoutSpace.setBackgroundColor(Theme.GetMenuBackgroundColor());
		}

		/**
		 * For today, returns a new wrapper in the today border colour that already holds the inner
		 * layout as its first child, so callers' content is added to the wrapper after it. For
		 * other dates the inner layout itself is returned.
		 */
		private LinearLayout CreateBorderView(long  aDate) {
			LinearLayout result = new LinearLayout( Global.Context );
			LinearLayout vLayoutBorder = result;
			result.setOrientation( LinearLayout.VERTICAL );
			result.setPadding( 10, 10, 10, 10 );
	        if ( DateTime.IsTodayDate(aDate) ) {
	        	LinearLayout vLayoutTodayBorder = new LinearLayout(Global.Context);
	        	result = vLayoutTodayBorder;
	        	vLayoutTodayBorder.setOrientation(LinearLayout.VERTICAL);
	        	vLayoutTodayBorder.setPadding(10, 10, 10, 10);
	    		vLayoutTodayBorder.setBackgroundColor(Global.GetPrefColorDefID("todayBorderColor", 
	    				R.string.constDefaultTodayBorderColor));
	        	vLayoutTodayBorder.addView(vLayoutBorder);
	        }
			// An undated row gets no background here; getView still paints the whole row.
			if ( aDate != 0 ) {
				vLayoutBorder.setBackgroundColor(Theme.GetMenuBackgroundColor());
	        	if ( DateTime.IsTodayDate(aDate) )
	        		vLayoutBorder.setPadding( 0, 0, 0, 0 );
			}
			return result;
		}
	}
	/**
	 * Activity used to start context menus for results. While it is null, clicks do nothing, event
	 * images are not added and AddEvent does not prebuild views.
	 */
	static AllEventList Activity = null;
	/**
	 * Rows in display order; an adapter position is an index into this list.
	 */
	ArrayList<EventListItem> DayList =  new ArrayList<EventListItem>();
	/**
	 * Normalized date to its Day row, so AddEvent and RemoveEvent find a day without scanning
	 * DayList.
	 */
	HashMap<Long, Day> DateToDay = new HashMap<Long, Day>(); 
	/**
	 * The two special rows are single objects reused across rebuilds; Clear empties their sets but
	 * keeps the objects and their IDs.
	 */
	public OccuredToday OccuredToday = new OccuredToday();  
	public WithoutDate WithoutDate = new WithoutDate();  
	/**
	 * Index in DayList of today's Day row, or -1 when there is none.
	 */
	int TodayItemPosition = -1;
	
	AllEventListAdapter( ) {
	}
	
	public void Update() {
		long startTime = DateTime.NowLong();
		Clear();

		Event prevEvent = null;
		TodayItemPosition = -1;
		
		Day lastDay = null;
		// Holds the global list's lock for the whole walk, so the list cannot change under the
		// loop.
		synchronized ( Global.EventList() ) {
			for ( Event event: Global.EventList().List )
				if ( IsForListView( event ) ) {
					// A new group starts on the first listed event and on any dated event whose
					// day differs from the previous group's event. Example: events on Mar 3, Mar 3
					// and Mar 5 give Day(Mar 3) with two events, a filler Day(Mar 4), then Day(Mar
					// 5). Undated events after the first go to WithoutDate through AddEvent.
					if ( ( lastDay == null ) || ( !( DatesFromTheSameGroup( event, prevEvent ) ) &&
							( event.EventDate != 0 ) )
							) {
						// Order matters: gap fillers first, then any month or week caption, then
						// the special rows when the day is today, then the day row. AddEvent below
						// then finds the new day through DateToDay.
						if ( prevEvent != null )
							AddEmptyDayList( DateTime.GetDate( prevEvent.EventDate ), DateTime.GetDate( event.EventDate )
									);
						
						AddMonthAndWeekCaptionIfNessessary( event.EventDate );
						
						if ( DateTime.IsTodayDate( event.EventDate ) ) {
							// The finished-today and undated rows are added only when some event
							// is dated today, just above today's row.
							AddDay( OccuredToday );
							AddDay( WithoutDate );
						}
						
						prevEvent = event;
						
						lastDay = new Day( DateTime.GetDate( event.EventDate ) );
						AddDay( lastDay );
					}
					AddEvent( event );
				}
		}
		// The two closing captions are appended on every Update, even when no event was listed.
		AddDay( new Caption( "...", Global.GetMainFontSize("mainFontSizeEventListView") ) );
		AddDay( new Caption( Global.Context.getString(R.string.eventListViewEndOfPeriod),
				Global.GetMainFontSize("mainFontSizeEventListView") ) );
		EventLog.Write("AELA.Update()"  + 
				String.format(", elapsed %d ms, ", DateTime.NowLong() - startTime ) );
	}
	/**
	 * TodayItemPosition is set outside the lock and ends up pointing at the last today Day added.
	 */
	void AddDay( EventListItem aDay ) {
		synchronized ( this ) {
			DayList.add( aDay );
		}
		if ( aDay instanceof Day && DateTime.IsTodayDate( ((Day)aDay).Date ) )
			TodayItemPosition = DayList.size() - 1;
	}

	
	/**
	 * Compares normalized days, so two events at different times on the same day share a group.
	 * prev is never null here, because the caller only reaches this call once lastDay, and with it
	 * prevEvent, is set.
	 */
	boolean DatesFromTheSameGroup( Event current, Event prev ) {
		boolean result = false;
		long currentDate = DateTime.GetDate( current.EventDate ); 
		long prevDate = DateTime.GetDate( prev.EventDate ); 
		result = DateTime.DatesAreEqual(currentDate, prevDate);;
        return result;
	}
	/**
	 * True for a non-all-day event dated today whose visible end has passed. Example: a 9:00–10:00
	 * event checked at 11:00 returns true and moves to the OccuredToday row.
	 */
	static boolean IsOccuredToday( Event event ) {
		boolean result = false;
		if ( event.GetDaysTo() == 0 && !event.AllDay && event.VisibleEndDate < DateTime.NowLong() )
			result = true;
		return result;
	}
	boolean IsEmptyDays() {
		boolean result = true;
		return result;
	}
	/**
	 * Leaves out the today-summary and current-weather events.
	 */
	static boolean IsForListView( Event event ) {
		return !( event instanceof EventList.TodayEvent ) &&
    			!( event instanceof Weather.CurrentEvent ) &&
    			!(event instanceof Weather.CurrentEvent);
	}
	
	/**
	 * Undated events get no caption. The 1st of a month gets the month name at size 40; otherwise
	 * a Monday gets a blank size-20 caption as a week gap. A Monday that is also the 1st gets only
	 * the month caption.
	 */
	private void AddMonthAndWeekCaptionIfNessessary( long aCurrentDate ) {
		if ( ( aCurrentDate != 0 ) && IsEmptyDays() ) {
			Calendar currentCalendar = DateTime.LongToCalendar(aCurrentDate);
			if ( currentCalendar.get( Calendar.DAY_OF_MONTH ) == 1 )
				AddDay( new Caption( DateTime.FirstCharToUpper(DateTime.ToMonthIP(currentCalendar)), cMonthCaptionTextSize )  );
			else if ( currentCalendar.get( Calendar.DAY_OF_WEEK ) == Calendar.MONDAY )
				AddDay( new Caption( " ", cWeekCaptionTextSize ) );
		}
	}

	// Gaps of 60 days or more are shown as the first empty day, "..." and the last empty day
	private void AddEmptyDayList( long prevDate, long currentDate ) {
		if ( ( prevDate != 0 ) && ( currentDate != 0 ) ) {
			// Dates step forward from prevDate. Example: Mar 3 to Mar 6 gives daysBetween 3 and
			// two fillers, Mar 4 and Mar 5. With daysBetween 70, i=0 adds prev+1, i=1 adds "..."
			// and i=68 adds prev+69, the day before currentDate.
			int daysBetween = Math.abs( DateTime.GetDaysBetween( currentDate, prevDate) );
			if ( daysBetween > 1 ) {
				long curDate = DateTime.GetDate( prevDate );
				if ( daysBetween < 60 ) {
					for ( int i = 0; i < daysBetween - 1; i++ ) {
						curDate = DateTime.AddDays(curDate, 1);
						AddEmptyDay( curDate, false );
					}
				} else {
					for ( int i = 0; i < daysBetween - 1; i++ ) {
						curDate = DateTime.AddDays(curDate, 1);
						if ( i == 0 )
							AddEmptyDay( curDate, false );
						else if ( i == 1 )
							AddEmptyDay( curDate, true );
						else if ( i == daysBetween - 2 )
							AddEmptyDay( curDate, false );
					}
				}
			}
		}
	}
	
	/**
	 * The "..." caption skips the month and week captions, so none are shown for the skipped
	 * dates.
	 */
	private void AddEmptyDay( long aDate, boolean aManyDays ) {
		if ( aDate != 0 ) {
			if ( !aManyDays )
				AddMonthAndWeekCaptionIfNessessary( aDate );
			if ( aManyDays )
				AddDay( new Caption( "...", Global.GetMainFontSize("mainFontSizeEventListView") )  );
			else
				AddDay( new Day( aDate ) );
		}
	}
	
	/**
	 * The day background comes from EventListView for that date.
	 */
	private void ApplyDateViewColor( long aDate, View dateView ) {
		dateView.setBackgroundResource(EventListView.GetDayDrawableID(aDate));
	}


	/**
	 * Opens the date context menu with request code 0; event views use request code 1.
	 */
	class DateViewClickListener implements OnClickListener {
		long Date;
		public DateViewClickListener( long aDate ) {
			Date = aDate;
		}
		@Override
		public void onClick(View v) {
			if ( Activity != null ) {
				Intent intent = new Intent(v.getContext(), ContextMenu.class);
				intent.setAction("dateContextMenu");
				intent.putExtra("FromWidget", false);
				intent.putExtra("ShowShopperListVisibility", false);
				intent.putExtra("Date", DateTime.GetStringFromDate(Date));
				Activity.startActivityForResult(intent, 0);
			}
		}
	};
	
	

	/**
	 * Returns "" for date 0. The format comes from preferences with default "D MMMMMM"; the year
	 * is shown only when it differs from the current year, and the weekday is appended.
	 */
	private String GetDateText( long aDate ) {
		String result = "";
		if ( aDate != 0 ) {
		    String dateFormat = Global.Prefs_2.getString("eventListWidgetDateFormat", "D MMMMMM");
		    boolean aYearIsNeeded = DateTime.LongToCalendar( aDate ).get( Calendar.YEAR ) != DateTime.CurrentYear;
		    result = DateTime.ToDate( aDate, dateFormat, aYearIsNeeded ) + 
					" " + DateTime.ToWeekDay( aDate );
		}
		return result;
	}

	ViewGroup CreateEventView( final Event event, int padding ) {
		ViewGroup result = null; 
		// A cached view may still sit in an earlier list row. Android does not let a view have two
		// parents, so it is detached first.
		if ( event.CachedListView() != null ) {
			if ( event.CachedListView().getParent() != null )
				( (ViewGroup)event.CachedListView().getParent() ).removeView( event.CachedListView() );
			result = event.CachedListView();
		}
		else {
			// Uses the menu font colour by default; with the preference on, it uses a clone of the
			// event's colours so SetTransparency below leaves the event's own ColorTB unchanged.
			ColorTB color = ColorTB.Create( Theme.GetMenuFontColor(), 0 );
			if (Global.GetPref("eventListViewColorEventText", true) )
				color = (ColorTB) event.ColorTB.clone();
			if ( EventList.MovedCalendarEventID != -1 ) {
				if ( event.ID != EventList.MovedCalendarEventID )
					color.SetTransparency( 100 );
			}
			
			FrameLayout hFrameLayout = new FrameLayout( Global.Context );
			result = hFrameLayout;
			LinearLayout hLayout = new LinearLayout( Global.Context );
		    hLayout.setOrientation( LinearLayout.HORIZONTAL );
		    hLayout.setPadding( 0, 0, 10, 10 );
		    hLayout.setGravity( Gravity.CENTER_VERTICAL );
		    hFrameLayout.addView( hLayout );

		    // The colour bar is padding*2 dp wide with margins of padding pixels: with padding 5
		    // that is 10 dp wide, 5 px margins and a 1 px frame around the colour.
		    if ( Global.GetPref("eventListShowColorRect", false) ) {
		    	LinearLayout viewColorBorder = new LinearLayout( Global.Context );
		    	LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams( MainActivity.DpToPx(padding * 2),
		    			LinearLayout.LayoutParams.MATCH_PARENT );
		    	lpB.setMargins( padding, padding, padding, padding );
		    	hLayout.addView( viewColorBorder, lpB );
		    	viewColorBorder.setBackgroundColor( Theme.GetMenuBackgroundColor() );
			    TextView viewColor = new TextView( Global.Context );
		    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		    	lp.setMargins( 1, 1, 1, 1 );
		    	viewColorBorder.addView( viewColor, lp );
		    	viewColor.setBackgroundColor( event.ColorTB.Text );
		    }
		    
		    if ( Global.GetPref("showEventImages", true) )
		    	if ( Activity != null )
		    		event.AddImageViewToListView( hLayout, Activity );
	
		    LinearLayout vLayout = new LinearLayout( Global.Context );
	
		    // With a background colour, vLayout is framed by a 1 px border in the menu background
		    // colour and filled with color.Background.
		    if ( event.ColorTB.HasBackground() ) {
		    	LinearLayout vLayoutBorder = new LinearLayout( Global.Context );
		    	hLayout.addView( vLayoutBorder, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		    	
		    	vLayoutBorder.addView( vLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT  );
		    	vLayoutBorder.setPadding( 1, 1, 1, 1);
		    	vLayoutBorder.setBackgroundColor( Theme.GetMenuBackgroundColor() );
		    	vLayout.setBackgroundColor( color.Background );
		    } 
		    else 
		    	hLayout.addView( vLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT  );
			
			vLayout.setOrientation( LinearLayout.VERTICAL );
			vLayout.setPadding( 5, 0, 5, 0 );
		    
		    TextView labelCaption = new TextView( Global.Context );
		    vLayout.addView( labelCaption, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			labelCaption.setText( event.GetEventCaption( false, false, false ) );
			labelCaption.setTextColor( color.Text);
			labelCaption.setBackgroundColor( Color.TRANSPARENT );
			labelCaption.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
			event.SetupTextView( labelCaption );
			
			// Opens the event's context menu with request code 1.
			vLayout.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( Activity != null ) {
						Intent intent = new Intent(Global.Context, ContextMenu.class);
						event.SetupIntent( intent );
						intent.putExtra( "FromWidget", false );
		    	        intent.putExtra("ShowShopperListVisibility", false);
						intent.putExtra("Date", DateTime.GetStringFromDate(event.EventDate));
						Activity.startActivityForResult( intent, 1 );
					}
				}
			});
			
			// The reminder line is shown only for events that are not hidden and have a notify
			// time; -1 means none.
			if ( !EventVisibility.IsHidden( event ) ) {
		    	long notifyDate = Global.EventList().NotifyArray.GetEventNotify( event );
				if ( notifyDate != -1 ) {
			    	LinearLayout viewNotify = new LinearLayout( Global.Context );
			    	viewNotify.setPadding( 1, 1, 1, 1 );
				    vLayout.addView( viewNotify,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				    
					ImageView imageNotify = new ImageView( viewNotify.getContext() );
					LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
							MainActivity.DpToPx( Global.GetViewSmallFontSize()), 
							MainActivity.DpToPx( Global.GetViewSmallFontSize() ) );
					imageLayoutParams.gravity = Gravity.CENTER;
					viewNotify.addView( imageNotify, imageLayoutParams );
					imageNotify.setImageResource( android.R.drawable.ic_popup_reminder );
					event.SetupTextView( Event.AddSmallText( viewNotify, null, Gravity.CENTER, color, DateTime.TimeToStringMin( notifyDate ) ) );
				}
		    }
		    
			// The calendar icon is laid over the top-right corner of the frame rather than added
			// to the row.
			if ( Global.EventList().MonthCalendarArray.GetEventOn( event ) ) {
		        ImageView image = new ImageView( Global.Context );
		        image.setImageResource(R.drawable.pref_calendar_2);
		        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MainActivity.DpToPx(Global.GetViewSmallFontSize() ), 
		        		MainActivity.DpToPx(Global.GetViewSmallFontSize()));
		        lp.gravity = Gravity.RIGHT|Gravity.TOP;
			    hFrameLayout.addView(image, lp);
	        }
			
		    float interval = Global.EventList().IntervalArray.GetEventInterval(event);
			// -1 means the event has no interval.
			if ( interval != -1 ) 
				event.SetupTextView( Event.AddSmallText( vLayout, null, Gravity.LEFT, color, 
						EventIntervalArray.IntervalToString( interval, false, event ) ) );

			event.SetupCreatedEventView( vLayout, color );
			
	        // The newly-added colour replaces any background set above.
	        if ( Global.EventList().IsNewlyAdded(event) )
				vLayout.setBackgroundColor( Global.EventListView.GetNewlyAddedEventColor() );
			
			// A view that needs an image is cached only once that image is in ImageCache, so a
			// view built before its image loaded is not kept.
			if ( !EventImage.IsEventWithImage( event ) || EventImage.ImageCache.get( event.WidgetID ) != null ) 
				event.SetListViewCache( result );
		}
		return result;
	}

	@Override
	public int getCount() {
		synchronized ( this ) {
			return DayList.size();
		}
	}
	@Override
	public EventListItem getItem(int position) {
		synchronized ( this ) {
			return DayList.get(position);
		}
	}
	@Override
	public long getItemId(int position) {
		synchronized ( this ) {
			return DayList.get(position).ID;
		}
	}
	@Override
	public int getItemViewType(int position) {
		// -1 is the adapter's ignore view type, so the list does not recycle these row views.
		return -1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; each row view is built fresh while holding the adapter lock, and
		// Day.GetView also takes the Day's own lock inside it.
		synchronized ( this ) {
			View result = DayList.get(position).GetView(parent);
			result.setBackgroundColor(Theme.GetMenuBackgroundColor());
			return result;
		}
	}
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	@Override
	public boolean hasStableIds() {
		// Row IDs come from the static counter and are not reused.
		return true;
	}
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public void RemoveEvent(Event event) {
		if ( IsForListView( event ) ) 
			synchronized ( this ) {
				boolean removed = false;
				// Undated events live only in WithoutDate.
				if ( event.EventDate == 0 )
					removed = WithoutDate.List.remove( event );
				else {
					Day ev = DateToDay.get( DateTime.GetDate( event.EventDate ) );
					if ( ev != null ) {
						removed = ev.List.remove( event );
						// For today's events, removal counts as successful only if the event left
						// both the day row and the OccuredToday set.
						if ( DateTime.IsTodayDate( event.EventDate ) )
							if ( removed && OccuredToday.List.remove( event ) )
								removed = true;
							else
								removed = false;
					} else
						EventLog.Write( "AELA.RemoveEvent day == null: " + event.GetEventCaption(true, false, false) );
				}
				if ( !removed )
					EventLog.Write( "AELA.RemoveEvent failed: " + event.GetEventCaption(true, false, false) );
			}
	}
	public void AddEvent(Event event) {
		if ( IsForListView( event ) )
			synchronized ( this ) {
				boolean result = false;
				if ( event.EventDate == 0 )
					result = WithoutDate.List.add( event );
				else {
					Day ev = DateToDay.get( DateTime.GetDate( event.EventDate ) );
					// A Day created here is appended at the end of DayList, after the existing
					// rows, whatever its date.
					if ( ev == null ) {
						ev = new Day(event.EventDate);
						AddDay(ev);
					}
					result = ev.List.add( event );
					// Today's events also go into OccuredToday, whether finished or not; that row
					// and the day row split them at draw time with IsOccuredToday.
					if ( DateTime.IsTodayDate( event.EventDate ) )
						if ( result && OccuredToday.List.add( event ) )
							result = true;
						else
							result = false;
				}
				// The cache flag is recomputed on every add, so it follows the current date, and
				// any older cached view is dropped.
				event.CacheListView = IsCacheListView(event);
				event.InvalidateCache();

				if ( result ) {
					if ( Activity != null )
						if ( event.CacheListView ) 
							event.SetListViewCache( CreateEventView( event, 5 ) );
				} else
					EventLog.Write( "AELA.AddEvent failed: " + event.GetEventCaption(true, false, false) );
			}
	}
	// Views are cached for undated events and for events within the next cCacheEventViewDayCount days
    static boolean IsCacheListView( Event e ) {
    	// Example: an event 3 days ahead gives 3 < 7 and is cached; one 7 days ahead, or dated
    	// before SavedTodayLong, is not.
    	if ( e.EventDate == 0 )
    		return true;
    	if ( e.EventDate < DateTime.SavedTodayLong )
    		return false;
    	int daysTo = e.GetDaysTo();
    	return daysTo < cCacheEventViewDayCount && daysTo >= 0;
    }
    /**
     * TodayItemPosition is not reset here; Update resets it itself.
     */
    public void Clear() {
    	synchronized ( this ) {
			DayList.clear();
			DateToDay.clear();
			OccuredToday.List.clear();
			WithoutDate.List.clear();
		}
    }

	/**
	 * Row for today's events that have already ended, drawn without a date line or border; it
	 * locks the adapter, not a Day, while copying.
	 */
	public class OccuredToday extends EventListItem {
		OccuredToday() {
		}
		@Override
		View GetView( ViewGroup vg ) {
			LinearLayout result = new LinearLayout( Global.Context );
			result.setOrientation( LinearLayout.VERTICAL );
			ArrayList<Event> visibleList = new ArrayList<Event>();
			synchronized( AllEventListAdapter.this ) {
				for ( Event e: List )
					if ( Global.EventList().IsInList( e ) && Global.EventListFilter().IsVisible(e) && IsOccuredToday( e ) )
						visibleList.add( e );
			}
			for ( Event e: visibleList ) {
				View v2 = CreateEventView(e, 5);
				result.addView( v2, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			}
			return result;
		}
	}

	/**
	 * Row for undated events, listing each visible one that is still in the global list.
	 */
	public class WithoutDate extends EventListItem {
		WithoutDate() {
		}
		@Override
		View GetView( ViewGroup vg ) {
			LinearLayout result = new LinearLayout( Global.Context );
			result.setOrientation( LinearLayout.VERTICAL );
			ArrayList<Event> visibleList = new ArrayList<Event>();
			synchronized( AllEventListAdapter.this ) {
				for ( Event e: List )
					if ( Global.EventList().IsInList( e ) && Global.EventListFilter().IsVisible(e) )
						visibleList.add( e );
			}
			for ( Event e: visibleList ) {
				View v2 = CreateEventView(e, 5);
				result.addView( v2, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			}
			return result;
		}
	}
	
}
