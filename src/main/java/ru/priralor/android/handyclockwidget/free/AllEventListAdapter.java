/*
 * Builds the rows of an Android list that shows events grouped by day. Update walks the global
 * event list and fills DayList in display order with month and week captions, filler days for
 * gaps, the undated group just before today, one Day per date, and two closing captions, while
 * AddEvent files each event into the sorted set of its row through DateToDay. getView has each row
 * build a fresh view, and event rows come from CreateEventView, which hands back a view cached on
 * the event when one exists. DayList, DateToDay and the row sets are read and changed under the
 * adapter's lock, and clicks open dialogs only while the static Activity is set.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

public class AllEventListAdapter extends BaseAdapter implements Serializable {
	
	/**
	 * Shared by every adapter; while null, event and date clicks do nothing, event images are
	 * skipped and AddEvent builds no cached views.
	 */
	static AllEventList Activity;
	/**
	 * Index in DayList of the Day row dated today, or -1 when there is none; GetItemIndexByDate
	 * falls back to it.
	 */
	int TodayItemPosition = -1;
    /**
     * Static counter that hands each new row its ID. Clear never resets it, so IDs stay unique
     * across rebuilds, which hasStableIds relies on.
     */
    static private long MaxDayID = 0;

	ArrayList < EventListItem > DayList = new ArrayList<EventListItem>();
	/**
	 * Keyed by the normalised date from DateTime.GetDate; only Day rows with a nonzero date
	 * register here.
	 */
	HashMap <Long, Day > DateToDay = new HashMap<Long, Day>();
	/**
	 * One group for events whose EventDate is 0. Update places it in DayList just before today's
	 * Day, and only when some event falls on today.
	 */
	WithoutDate WithoutDate = new WithoutDate();
	
	private static final float cWeekCaptionTextSize = 20;
	private static final float cMonthCaptionTextSize = 40;
	/**
	 * With 0, IsCacheListView's last test needs DaysTo < 0 and DaysTo >= 0 at once, so of the
	 * dated events none pass it.
	 */
	private static final int cCacheEventViewDayCount = 0;

	AllEventListAdapter() {}

	/**
	 * Row for undated events, stacked vertically; with no visible events it yields an empty
	 * layout.
	 */
	class WithoutDate extends EventListItem {
		WithoutDate() {
			super( 0 );
		}

		@Override
		View GetView( ViewGroup convertView ) {
			LinearLayout Result = new LinearLayout( Global.Context );
			Result.setOrientation( LinearLayout.VERTICAL );

			ArrayList < Event > EventList = new ArrayList< Event >();
			// Visible events are copied under the adapter lock so the views are built after the
			// lock is released.
			synchronized ( AllEventListAdapter.this ) {
				for ( Event E: List  )
					if ( Global.EventList().IsInList( E ) && Global.EventListFilter().IsVisible( E ) )
						EventList.add( E );
			}

			if ( !EventList.isEmpty() ) {
				for ( Event E: EventList  ) {
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                    Result.addView( CreateEventView( E, 5 ), -1, -2 );
                }
			}

			return Result;
		}
	}

	/**
	 * Base row type. List is a TreeSet ordered by the EventList comparator, so an event that
	 * compares equal to one already present is rejected by add, and AddEvent logs that failure.
	 */
	abstract class EventListItem implements Serializable {
		long Date = 0;
		public TreeSet<Event> List = new TreeSet< Event >( EventList.GetComparator() );
        long ID = 0;
		EventListItem( long aDate ) {
			Date = aDate;
			ID = MaxDayID++;
		}
		abstract View GetView( ViewGroup convertView );

	}

	/**
	 * Plain bold text row; its Date is used only when GetItemIndexByDate matches rows by date.
	 */
	class Caption extends EventListItem {
		private String Caption;
		private float FontSize;

		Caption(long aDate, String aCaption, float aFontSize ) {
			super( aDate );
			Caption = aCaption;
			FontSize = aFontSize;
		}

        @Override
		View GetView( ViewGroup convertView ) {
			TextView Result = new TextView( Global.Context );
			Result.setText( Caption );
			Result.setPadding( 10, 10, 10, 0 );
			Result.setTypeface( Typeface.DEFAULT_BOLD );
			Result.setTextSize( TypedValue.COMPLEX_UNIT_DIP, FontSize );
			Result.setTextColor( Theme.GetMenuFontColor() );
			return Result;
		}

	}


	class Day extends EventListItem  {
		/**
		 * The date is normalised and the Day is registered in DateToDay, replacing any earlier Day
		 * for the same date; date 0 skips both steps.
		 */
		Day( final long aDate ) {
			super( aDate );
			if ( aDate != 0 ) {
				Date = DateTime.GetDate( aDate );
				DateToDay.put( Date, this );
			}
		}

		/**
		 * Two days are equal when their normalised dates match and their classes are exactly the
		 * same.
		 */
		public boolean equals( Object  o ) {
			if ( this == o )
				return true;
			if( !(o instanceof Day ) )
				return false;
			return (((Day)o).Date ==Date) && (getClass().equals( o.getClass() ));
		};



		/**
		 * Puts a 10dp strip with the fast-day drawable, then a 2dp separator in the menu
		 * background colour, at the start of the date line.
		 */
		private void AddFastView( android.widget.LinearLayout dateView ) {
			{
				LinearLayout Layout = new LinearLayout( Global.Context );
				dateView.addView( Layout,
		  	                      MainActivity.DpToPx( 10 ),
					              LinearLayout.LayoutParams.MATCH_PARENT );
				Layout.setBackgroundResource( R.drawable.day_fast );
			}
			{
				LinearLayout Layout = new LinearLayout( Global.Context );
				dateView.addView( Layout,
						          MainActivity.DpToPx( 2 ),
					              LinearLayout.LayoutParams.MATCH_PARENT );
				Layout.setBackgroundColor( Theme.GetMenuBackgroundColor() );
			}

		}

		/**
		 * With no visible events it builds one compact line with small date text, and the whole
		 * border is clickable. Otherwise it builds a bold date header, an optional add button and
		 * the event views, and only the inner layout is clickable.
		 */
		View GetView( ViewGroup parent ) {

			LinearLayout Result = new LinearLayout( Global.Context );
			Result.setOrientation( LinearLayout.VERTICAL );

			LinearLayout BorderView = CreateBorderView( Date );

			ArrayList< Event > Events = new ArrayList< Event >();
			synchronized ( this ) {
			    for ( Event E: List  )
					if ( Global.EventList().IsInList( E ) && Global.EventListFilter().IsVisible( E ) )
				    	Events.add( E );
			}

			if ( Events.isEmpty() ) {
				LinearLayout Layout = new LinearLayout( Global.Context );
				Layout.setOrientation( LinearLayout.VERTICAL );
				BorderView.addView( Layout );

				LinearLayout dateView = new LinearLayout( Global.Context );
				dateView.setOrientation( LinearLayout.HORIZONTAL );
				Layout.addView( dateView, -1, -2 );

	            if ( Orthodoxy.IsFast( Date ) )
	                AddFastView( dateView );

				TextView TV = new TextView( Global.Context );
				TV.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize() );
				TV.setTextColor( Theme.GetMenuFontColor() );
				TV.setPadding( 10, 0, 0, 0 );
				dateView.addView( TV, -1, -2 );

				// A Day with date 0 keeps blank text and gets neither a background nor a click
				// handler.
				if ( Date != 0 ) {
					TV.setText( GetDateText( Date ) );
		            ApplyDateViewColor( Date, Layout );
		            BorderView.setOnClickListener( new DateViewClickListener( Date ) );

				}
			}
			else {


				{
					LinearLayout dateView = new LinearLayout( Global.Context );
					dateView.setOrientation( LinearLayout.HORIZONTAL );
					BorderView.addView( dateView, -1, -2 );

					if ( Orthodoxy.IsFast( Date ) )
				        AddFastView( dateView );

					{
						LinearLayout Layout = new LinearLayout( Global.Context );
						Layout.setOrientation( LinearLayout.VERTICAL );
						dateView.addView( Layout, -1, -2 );

						if ( Date != 0 ) {
							ApplyDateViewColor( Date, Layout );
					        Layout.setOnClickListener( new DateViewClickListener( Date ) );
							LinearLayout DateLayout = new LinearLayout( Global.Context );
							DateLayout.setOrientation( LinearLayout.HORIZONTAL );
							Layout.addView( DateLayout );

							// The add button appears only when all three preferences are true;
							// each defaults to true.
							if ( Global.GetPref( "eventListWidgetShowCalendarEvents", true ) )
		                        if ( Global.GetPref( "contextMenuShowAddCalendarEventDialog", true ) )
                                    if ( Global.GetPref( "showAddEventCalendarButtonWithDate", true ) ) {
							            ImageView imageView = new ImageView( Global.Context );
							            imageView.setImageResource( android.R.drawable.ic_menu_add );
							            imageView.setAdjustViewBounds( true );
							            imageView.setOnClickListener( new OnClickListener(){
								            @Override
								            public void onClick( View v ) {
									            Intent i = new Intent( Global.Context, CalendarEventDialog.class );
									            // Passes this Day's date as a string so the dialog
									            // opens on it.
									            i.putExtra( "mDate", DateTime.GetStringFromDate( Date ) );
                                                i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
									            Global.Context.startActivity( i );
								            }
							            }) ;
							            DateLayout.addView( imageView, MainActivity.DpToPx( 30 ), MainActivity.DpToPx( 30 ) );
		                            }

							{
								TextView TV = new TextView( Global.Context );
								TV.setPadding( 10, 0, 10, 0 );
								TV.setText( GetDateText( Date ) );

								int TextColor = Theme.GetMenuFontColor();
								// While a calendar event is being moved (ID not -1), the header
								// text is drawn at alpha 100 of 255.
								if ( EventList.MovedCalendarEventID != -1 )
									TextColor = Color.argb( 100, Color.red( TextColor ), Color.green( TextColor ), Color.blue( TextColor ));

								TV.setTextColor( TextColor );
								TV.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
								TV.setTypeface( Typeface.DEFAULT_BOLD );
								LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
								LP.gravity = Gravity.CENTER;
								DateLayout.addView( TV, LP );
							}
						}

						// event list
						{
							LinearLayout Layout1 = new LinearLayout( Global.Context );
							Layout.addView( Layout1 );
							Layout1.setOrientation( LinearLayout.VERTICAL );
							Layout1.setPadding( 10, 0, 10, 10 );
							for ( Event E: Events  ) {
								Layout1.addView( CreateEventView( E, 5 ), -1, -2 );
							}
						}
					}
				}


			}
			Result.addView( BorderView );
			return Result;

		} // View GetView

		/**
		 * Today's inner padded layout is nested in a new layout coloured from the todayBorderColor
		 * preference, and that outer layout is the one returned, so callers add content to it.
		 */
		private LinearLayout CreateBorderView( long date ) {
			LinearLayout Result = new LinearLayout( Global.Context );
			Result.setOrientation( LinearLayout.VERTICAL );
			Result.setPadding( 10, 10, 10, 10 );

			// Today border
			if ( DateTime.IsTodayDate( date ) )  {
				LinearLayout Layout = new LinearLayout( Global.Context );
				Layout.setOrientation( LinearLayout.VERTICAL );
				Layout.setPadding( 10, 10, 10, 10 );
				Layout.setBackgroundColor( Global.GetPrefColorDefID( "todayBorderColor", R.string.constDefaultTodayBorderColor ) );
				Layout.addView( Result );
				Result = Layout;
			}


			// A dated row's returned layout gets the menu background colour; for today its padding
			// is also set to zero.
			if ( date != 0 ) {
		        Result.setBackgroundColor( Theme.GetMenuBackgroundColor() );
		        if ( DateTime.IsTodayDate( date ) )
		            Result.setPadding( 0, 0, 0, 0 );
		    }

			return Result;
		}

	}

	/**
	 * Decides whether an event keeps a prebuilt list view. Undated events return true, and events
	 * before SavedTodayLong return false. Any other event needs DaysTo between
	 * -cCacheEventViewDayCount and -1.
	 */
	private static boolean IsCacheListView( final Event aEvent ) {
		if ( aEvent.EventDate == 0 )
			return true;
		if ( aEvent.EventDate < DateTime.SavedTodayLong  )
			return false;
		int DaysTo = aEvent.GetDaysTo();
		return DaysTo < 0 && DaysTo >= -cCacheEventViewDayCount; 
	}
	/**
	 * Excludes the TodayEvent and Weather.CurrentEvent entries from the list.
	 */
	static boolean IsForListView( final Event aEvent ) {
		return !(aEvent instanceof EventList.TodayEvent) &&
               !(aEvent instanceof Weather.CurrentEvent);
	}

    /**
     * Builds a FrameLayout holding a horizontal row: an optional colour rectangle, an optional
     * image, and a text column with the caption, reminder time, interval and extras from
     * SetupCreatedEventView; a calendar icon may overlay it. A cached view is first detached from
     * its old parent, because Android refuses to add a view that already has a parent.
     */
    ViewGroup CreateEventView( final Event E, final int PaddingDp  ) {

        if ( E.CachedListView() != null ) {
            if ( E.CachedListView().getParent() != null )
                ((ViewGroup)E.CachedListView().getParent()).removeView( E.CachedListView() );
            return E.CachedListView();
        }

	    // The pref path clones the event's colours, so SetTransparency below leaves the event's
	    // own ColorTB unchanged.
	    ColorTB ColorTB = ru.priralor.android.handyclockwidget.free.ColorTB.Create( Theme.GetMenuFontColor(), 0 );
	    if ( Global.GetPref( "eventListViewColorEventText", true ) )
		   ColorTB = E.mColorTB.clone();

        // While an event is being moved, every other event is faded and the moved one keeps full
        // colour.
        if ( EventList.MovedCalendarEventID != -1 && E.ID != EventList.MovedCalendarEventID )
        	ColorTB.SetTransparency( 100 );

    	FrameLayout Result = new FrameLayout( Global.Context );
        LinearLayout LayoutOuter = new LinearLayout( Global.Context );
        Result.addView( LayoutOuter );
        LayoutOuter.setOrientation( LinearLayout.HORIZONTAL );
        LayoutOuter.setPadding( 0, 0, 10, 10 );
        LayoutOuter.setGravity( Gravity.CENTER_VERTICAL );

    	// The width is PaddingDp*2 converted to px, while the margins are raw px. With PaddingDp
    	// 5, the rectangle is 10dp wide with 5px margins.
    	if ( Global.GetPref( "eventListShowColorRect", false ) ) {
    		LinearLayout LayoutOuterColor = new LinearLayout( Global.Context );
            LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams( MainActivity.DpToPx( PaddingDp * 2 ), -1 );
            LP.setMargins( PaddingDp, PaddingDp, PaddingDp, PaddingDp );
            LayoutOuter.addView( LayoutOuterColor, LP );
    		LayoutOuterColor.setBackgroundColor( Theme.GetMenuBackgroundColor() );
    		TextView TV = new TextView( Global.Context );
    		LinearLayout.LayoutParams LP1 = new LinearLayout.LayoutParams( -1,-1 );
            LP1.setMargins( 1, 1, 1, 1 );
    		LayoutOuterColor.addView( TV, LP1 );
			// The 1px margins leave a thin menu-coloured frame around a fill in the event's text
			// colour.
			TV.setBackgroundColor( E.mColorTB.Text );
    	}

        if ( Global.GetPref( "showEventImages", true ) )
            if ( Activity != null ) {
                    E.AddImageViewToListView( LayoutOuter, Activity );
            }

        LinearLayout LayoutOuterText = new LinearLayout( Global.Context );

        // Whether to frame the text depends on the event's own colours, but the fill uses the
        // ColorTB chosen above, which is the default one when the colour pref is off.
        if ( E.mColorTB.HasBackground() ) {
            LinearLayout ViewSource = new LinearLayout( Global.Context );
            LayoutOuter.addView( ViewSource,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT  );
            ViewSource.addView( LayoutOuterText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT  );
            ViewSource.setPadding( 1, 1, 1, 1 );
            ViewSource.setBackgroundColor( Theme.GetMenuBackgroundColor() );
            LayoutOuterText.setBackgroundColor( ColorTB.Background );
        }
        else
            LayoutOuter.addView( LayoutOuterText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
    	LayoutOuterText.setOrientation( LinearLayout.VERTICAL );
		LayoutOuterText.setPadding( 5, 0, 5, 0 );

    	// Caption TextView
    	{
			TextView TV = new TextView( Global.Context );
			LayoutOuterText.addView( TV, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			String FormatedText = E.GetEventCaption( false, false, false );
			TV.setText( FormatedText );
			TV.setTextColor( ColorTB.Text );
			TV.setBackgroundColor( Color.TRANSPARENT );
			TV.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
			E.SetupTextView( TV );
        }

    	// Opens ContextMenu for this event with request code 1; date clicks use request code 0.
    	OnClickListener OnViewClick = new OnClickListener() {
            public void onClick( View v ) {
            	if ( Activity != null ) {
            		// Interesting event clicked please show what to do dialog
				    Intent i = new Intent( Global.Context, ContextMenu.class );
                    E.SetupIntent( i );
                    i.putExtra( "FromWidget", false );
                    i.putExtra( "ShowShopperListVisibility", false );
                    i.putExtra( "mDate", DateTime.GetStringFromDate( E.EventDate ) );
                    Activity.startActivityForResult( i, 1 );
		        }
            }
        };
        LayoutOuterText.setOnClickListener( OnViewClick );

	    // The reminder line is added only for events that are not hidden and have a notify time;
	    // -1 means none.
	    if ( !EventVisibility.IsHidden( E ) ) {
			long NotifyTime = Global.EventList().NotifyArray.GetEventNotify( E );
			if ( NotifyTime != -1 ) {
				LinearLayout Layout = new LinearLayout( Global.Context );
				Layout.setPadding(1, 1, 1, 1);
				LayoutOuterText.addView( Layout, -1, -2 );

				ImageView ImageView = new ImageView( Layout.getContext() );
				LinearLayout.LayoutParams LP1 = new LinearLayout.LayoutParams(
						MainActivity.DpToPx( Global.GetViewSmallFontSize() ),
						MainActivity.DpToPx( Global.GetViewSmallFontSize() ) );
	            LP1.gravity = Gravity.CENTER;
	            Layout.addView( ImageView, LP1 );
				ImageView.setImageResource( android.R.drawable.ic_popup_reminder );

				TextView TV = Event.AddSmallText( Layout, null, Gravity.CENTER, ColorTB, DateTime.TimeToStringMin( NotifyTime ) );
				E.SetupTextView( TV );
			}
	    }
    	if ( Global.EventList().MonthCalendarArray.GetEventOn( E ) ) {
    		ImageView iView = new ImageView( Global.Context );
    		iView.setImageResource( R.drawable.pref_calendar_2 );
    		FrameLayout.LayoutParams LP1 = new FrameLayout.LayoutParams(
					MainActivity.DpToPx( Global.GetViewSmallFontSize() ),
					MainActivity.DpToPx( Global.GetViewSmallFontSize() ) );
            // The icon sits over the top-end corner of the FrameLayout, sized to the small font
            // size in dp.
            LP1.gravity = Gravity.END | Gravity.TOP;
    		Result.addView( iView, LP1 );
    	}

        float Interval = Global.EventList().IntervalArray.GetEventInterval( E );
        // -1 from GetEventInterval means the event has no interval.
        if ( Interval != -1 )
        {
            TextView TV = Event.AddSmallText( LayoutOuterText, null, Gravity.START, ColorTB, EventIntervalArray.IntervalToString( Interval, false, E ) );
            E.SetupTextView( TV );
        }

        E.SetupCreatedEventView( LayoutOuterText, ColorTB );

        // The newly-added highlight replaces any background set earlier on the text column.
        if ( Global.EventList().IsNewlyAdded( E ) )
            LayoutOuterText.setBackgroundColor( EventListView.GetNewlyAddedEventColor() );

        // The view is cached unless the event has an image that is not yet in ImageCache, so a
        // later call builds it again once the image is present.
        if ( !(EventImage.IsEventWithImage( E ) && (EventImage.ImageCache.get( E.WidgetID ) == null)) )
 	        E.SetListViewCache( Result );
        return Result;
    }


    public int getCount() {
    	synchronized( this ) {
    		return DayList.size();
    	}
	}
	public EventListItem getItem(int position) {
    	synchronized( this ) {
    		return DayList.get( position );
    	}
	}
	public long getItemId(int position) {
    	synchronized( this ) {
    		return DayList.get( position ).ID;
    	}
	}
	/**
	 * -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE, so the list does not recycle these views; getView
	 * ignores convertView anyway.
	 */
	public int getItemViewType(int position) {
		return -1;
	}
	/**
	 * Each call builds a new view for the row and paints it with the menu background.
	 */
	public View getView(int position, View convertView,
			ViewGroup parent) {
    	synchronized( this ) {
    		View Result = DayList.get( position ).GetView( parent );
            Result.setBackgroundColor( Theme.GetMenuBackgroundColor() );
            return Result;
    	}
	}
	public int getViewTypeCount() {
		return 1;
	}
	public boolean hasStableIds() {
		return true;
	}
	public boolean areAllItemsEnabled() {
		return true;
	}
	public boolean isEnabled( int position ) {
		return true;
	}

	/**
	 * Finds the event's row by normalised date or in the undated group and removes it. Rows that
	 * become empty stay in DayList. notifyDataSetChanged runs after the lock is released.
	 */
	public void RemoveEvent( final Event aEvent ) {
		if ( IsForListView( aEvent ) ) {
	    	synchronized( this ) {

		    	boolean Res = false;

		    	if ( aEvent.EventDate == 0 )
		            Res = WithoutDate.List.remove( aEvent );
		        else {
		    		Day D = DateToDay.get( DateTime.GetDate( aEvent.EventDate ) );
			    	if ( D != null )
			            Res = D.List.remove( aEvent );
			    	else {
			    		EventLog.Write( "AELA.RemoveEvent day == null: " + aEvent.GetEventCaption( true,  false, false ) );
			    		Res = false;
			    	}
		    	}
		    	
		    	if ( !Res )
		    		EventLog.Write( "AELA.RemoveEvent failed: " + aEvent.GetEventCaption( true,  false, false ) );
	    	}
	    	
	    	notifyDataSetChanged();
		}
	}

    /**
     * Files an event into its Day, creating the Day and appending it to DayList when none exists
     * for the date. In Update, the Day is always created just before this call, so the lookup
     * finds it.
     */
    private void AddEvent( Event aEvent ) {
        if ( IsForListView( aEvent ) ) {
	    	synchronized( this ) {
	    		boolean Added = false;
		        if ( aEvent.EventDate == 0 )
		            Added = WithoutDate.List.add( aEvent );
		        else {
		            long Date = DateTime.GetDate( aEvent.EventDate );
		            Day Day = DateToDay.get( Date );
		            if ( Day == null )
		            {
		                Day = new Day( aEvent.EventDate );
                        AddDay( Day );
		            }
		            Added = Day.List.add( aEvent );
		        }
				// Whether to cache is recalculated and old cached data dropped before a new view
				// is possibly built.
				aEvent.CacheListView = IsCacheListView( aEvent ); 
				aEvent.InvalidateCache();
	            if ( Added ) {
	                if ( Activity != null && aEvent.CacheListView )
                        aEvent.SetListViewCache( CreateEventView( aEvent, 5 ) );
                }
	            else {
                    EventLog.Write( "AELA.AddEvent failed: " + aEvent.GetEventCaption( true,  false, false ) );
                }
	    	}
        }
    }

	/**
	 * Rebuilds every row from scratch; row IDs keep rising because MaxDayID is not reset.
	 */
	public void Update() {
        Log.d( "HandyClock", "AllEventListAdapter.Update started" );
		long StartLong = DateTime.NowLong();
		Clear();

		TodayItemPosition = -1;

		EventListItem PrevDay = null;
		Event PrevEvent = null;
		// The global list stays locked for the whole walk, so it cannot change mid-iteration.
		synchronized ( Global.EventList() ) {
			for ( Event E : Global.EventList().List ) {
				if ( IsForListView( E ) ) {
                    // && binds tighter than ||: the first listed event always opens a group, and
                    // later events open one only when their date differs and is nonzero. With
                    // events on the 3rd and then the 7th, the 4th, 5th and 6th are filled in
                    // first.
                    if ( PrevDay == null || !DatesFromTheSameGroup( E, PrevEvent ) && (E.EventDate != 0) ) {
                        if ( PrevEvent != null )
                            AddEmptyDayList( DateTime.GetDate(PrevEvent.EventDate), DateTime.GetDate( E.EventDate ) );

                        AddMonthAndWeekCaptionIfNessessary( E.EventDate );

                        if ( DateTime.IsTodayDate( E.EventDate ) )
                            AddDay( WithoutDate );

                        Day D = new Day( DateTime.GetDate( E.EventDate ) );
                        AddDay( D );
                        PrevDay = D;
                        PrevEvent = E;
                    }
                    AddEvent( E );
                }
			}
		}

		// The two closing captions carry the last Day's date, or 0 when no event was listed.
		long LastEventDate = ( PrevDay != null ) ? PrevDay.Date : 0;
		AddDay( new Caption( LastEventDate, "...", Global.GetMainFontSize( "mainFontSizeEventListView" ) ) );
        AddDay( new Caption( LastEventDate, Global.Context.getString( R.string.eventListViewEndOfPeriod ), Global.GetMainFontSize( "mainFontSizeEventListView" )) );


        notifyDataSetChanged();
        Log.d( "HandyClock", "AllEventListAdapter.Update finished" );
        EventLog.Write( "AELA.Update()" + String.format( ", elapsed %d ms, ", DateTime.NowLong() - StartLong ) );
    }

	/**
	 * Date 0 is ignored. A dots row gets no month or week caption; a full empty day gets one when
	 * due.
	 */
	private void AddEmptyDay( final long aDate, boolean ShowOnlyDotsDay ) {
		if ( aDate == 0 )
            return;
		
        if ( !ShowOnlyDotsDay )
            AddMonthAndWeekCaptionIfNessessary( aDate );
		
		if ( ShowOnlyDotsDay )
            AddDay( new Caption( aDate , "...", Global.GetMainFontSize( "mainFontSizeEventListView" ) ) );
		else
            AddDay( new Day( aDate ) );
	}

    private void ApplyDateViewColor( long date, View DateView ) {
		DateView.setBackgroundResource( EventListView.GetDayDrawableID( date ) );
    }

    private boolean DatesFromTheSameGroup( final Event A, final Event B ) {
        return DateTime.DatesAreEqual( DateTime.GetDate( A.EventDate ), DateTime.GetDate( B.EventDate ) );
    }
    /**
     * The format comes from the preference, defaulting to "D MMMMMM". The year is passed as shown
     * only when it differs from the current year, and the weekday is appended.
     */
    private String GetDateText( final long aDate ) {
	    	if ( aDate  == 0 )
			    return "";
            Calendar NextCalendar = DateTime.ToCalendar( aDate );
            return
                    DateTime.ToDate( aDate, Global.Prefs_2.getString( "eventListWidgetDateFormat", "D MMMMMM" ),
                                      (NextCalendar.get( Calendar.YEAR ) != DateTime.CurrentYear) )
                    + " " + DateTime.ToWeekDay( aDate );
	}

	/**
	 * Fills the days strictly between two dates. A short gap of 3, from the 3rd to the 6th, adds
	 * the 4th and 5th. A gap of at least cManyDays keeps only the first day, a dots row and the
	 * day before EndDate: with DaysBetween 10, steps 0, 1 and 8 add the 4th, a dots row for the
	 * 5th, and the 12th.
	 */
	private void AddEmptyDayList( final long BeginDate, final long EndDate ) {
		if ( BeginDate == 0 )
			return;
		if ( EndDate == 0 )
			return;

		int DaysBetween = Math.abs( DateTime.GetDaysBetween( EndDate, BeginDate ) );

        if ( DaysBetween <= 1 ) // нет разрывов - выходим
            return;

		long Date = DateTime.GetDate( BeginDate );
        if ( DaysBetween < EventList.cManyDays ) {
	        int DaysAdded = 0;
	        while ( DaysAdded < DaysBetween - 1 ) {
    			Date = DateTime.AddDays( Date, 1 );
	    		AddEmptyDay( Date, false );
		    	DaysAdded += 1;
	        }
		}
		else {
	        int DaysAdded = 0;
	        while ( DaysAdded < DaysBetween - 1 ) {
                Date = DateTime.AddDays( Date, 1 );
	    		if ( DaysAdded == 0 )
			    	AddEmptyDay( Date, false );
		    	else if ( DaysAdded == 1 )
		            AddEmptyDay( Date, true );
	    		else if ( DaysAdded == DaysBetween - 2 )
		    		AddEmptyDay( Date, false );
	    		DaysAdded += 1;
	        }
		}
    }
    /**
     * Always true, so the caption check depends only on the date.
     */
    private boolean IsEmptyDays() {
        return true;
    }

    /**
     * TodayItemPosition is set to the index of a Day dated today; captions and the undated group
     * are not counted.
     */
    private void AddDay( EventListItem aDay ) {
	    	synchronized( this ) {
	    		DayList.add( aDay );
	    	}
			if ( aDay instanceof Day ) {
				if ( DateTime.IsTodayDate( ((Day)aDay).Date ) )
					TodayItemPosition = DayList.size() - 1;
			}
    }

    /**
     * The 1st of a month gets the month-name caption, and any other Monday gets a blank week
     * spacer, so a Monday that falls on the 1st gets only the month caption.
     */
    private void AddMonthAndWeekCaptionIfNessessary( long aDate ) {
	        if ( aDate != 0 && IsEmptyDays() ) {
	        	Calendar C = DateTime.ToCalendar( aDate );
		        if ( C.get( Calendar.DAY_OF_MONTH ) == 1 )
		        {
		    		// Новый месяц - дадим новый заголовок
		            AddDay( new Caption( aDate, DateTime.FirstCharToUpper( DateTime.ToMonthIP( C ) ), cMonthCaptionTextSize ) );
		        }
		        else if ( C.get( Calendar.DAY_OF_WEEK ) == Calendar.MONDAY )
		        	AddDay( new Caption( aDate, " ", cWeekCaptionTextSize ) );
	    }
	}
	/**
	 * Empties the rows, the date index and the undated group under the lock; Update then rebuilds
	 * them.
	 */
	private void Clear() {
			synchronized( this ) {
				DayList.clear();
				DateToDay.clear();
				WithoutDate.List.clear();
			}
	}

	/**
	 * -1 asks for today. Otherwise the first row whose Date matches wins, so a month or week
	 * caption inserted before its Day is returned ahead of it. With no match it falls back to
	 * today's position, which may be -1.
	 */
	int GetItemIndexByDate( long aDate ) {
		if ( aDate == -1 )
			return TodayItemPosition;
		else {
			int Index = 0;
			for ( EventListItem DayItem: DayList ) {
				if ( DayItem.Date == aDate )
					return Index;
				Index += 1;
			}
		}
    	return TodayItemPosition;
	}

	/**
	 * Opens ContextMenu with the action "dateContextMenu" for one date, using request code 0.
	 */
	class DateViewClickListener implements OnClickListener {
		long Date = 0;
		DateViewClickListener( long aDate ) {
			Date = aDate;
		}
		@Override
		public void onClick( View v ) {


            if ( AllEventListAdapter.Activity != null ) {
                Intent i = new Intent( v.getContext(), ContextMenu.class );
                i.setAction( "dateContextMenu" );
                i.putExtra( "FromWidget", false );
                i.putExtra( "ShowShopperListVisibility", false );
                i.putExtra( "mDate", DateTime.GetStringFromDate( Date ) );
		        AllEventListAdapter.Activity.startActivityForResult( i, 0 );
            }
		}
	}
}
