/*
 * Base type for the entries shown in the event list, the scroll widget and the context-menu
 * activity. A subclass's Create runs SetDate and then SetColor. SetDate asks the subclass for
 * EventDate and derives the visible window from the event's interval. SetColor picks a stored
 * color or the default. IsVisibleInWidget combines the global filter, the hidden state and that
 * window, while GetDateString and DaysToToString turn dates into captions. The context menu
 * builders add navigation, image, interval, color and notification controls, and their callbacks
 * update the global lists, drop this event's cached views and request a redraw.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;

/**
 * Serializable so events can be written out; the two cached view fields are transient, so a
 * deserialized event starts with null caches.
 */
public abstract class Event implements Serializable
	{
		/**
		 * Colors used for drawing. SetColor replaces this with either the stored color for this
		 * class and caption or a clone of DefaultColor.
		 */
		public ColorTB mColorTB = new ColorTB();
	    /**
	     * Fallback color. The constructor overwrites this initial instance with the color it is
	     * given.
	     */
	    ColorTB DefaultColor = new ColorTB();
		static final String cWidgetID_EXTRA = "WidgetID";
		/**
		 * Counter shared by all events for WidgetID. ResetWidgetID sets it back to 0, so the next
		 * SetWidgetID hands out 1.
		 */
		private static int MaxWidgetID=0;
		/**
		 * Integer, so it stays null until SetWidgetID runs. SetupIntent passes it to intents.
		 */
		Integer WidgetID;
		/**
		 * Request code passed with the web search intent started from the context menu.
		 */
		static final int cSelectImageResultCode = 4;
		/**
		 * Printed by GetDebug.
		 */
		Calendar NotificationUpdate = null;
		/**
		 * Intent extra keys written by SetupIntent; cWidgetID_EXTRA and EXTRA_WIDGET_ID hold the
		 * same key text.
		 */
		static final String EXTRA_CLASS_NAME = "ClassName";
		static final String EXTRA_EVENT_ID = "ID";
		static final String EXTRA_SYNC_ID = "SyncID";
		static final String EXTRA_EVENT_DATE = "EventDate";
		static final String EXTRA_EVENT_CAPTION = "EventCaption";
		static final String EXTRA_WIDGET_ID = "WidgetID";
    	/**
    	 * Static switch that adds the title lines to GetDebug. GetDebugWithTitle turns it on for
    	 * one call and then restores it.
    	 */
    	static boolean DebugEventTitle = false;
		/**
		 * Built up by AddDebugString, with each piece preceded by a newline. GetDebug prints it
		 * only when it is not empty.
		 */
		private String DebugString = "";
		boolean Removed = false;
		boolean CacheListView = false;
		private transient ViewGroup mCachedListView = null;
		private transient RemoteViews mCachedScrollRemoteViews = null;
		int SmallImageID = 0;
		/**
		 * Filter category codes; one of them is passed to the constructor and kept in FilterCode.
		 */
		final static int EventFiterCode = (1);
		final static int TransportFiterCode = (2);
		final static int WeatherFiterCode = (3);
		final static int OrthodoxyFiterCode = (4);
		final static int BalanceFiterCode = (5);
		final static int ContactFiterCode = (6);
		final static int NameDayFiterCode = (7);
		final static int CalendarFiterCode = (8);
		public final static int WebLoadFiterCode = (14);
		final static int TaskFiterCode = (9);
		final static int WeatherHourlyFiterCode = (10);
		final static int SchoolDiaryFiterCode = (10);
		final static int DocFiterCode = (11);
		final static int DocOrderFiterCode = (12);
		final static int TVSheduleFiterCode = (13);
    	/**
    	 * Set by SetVisibleStartDate when the event's interval equals EventIntervalArray.Always;
    	 * it lets IsVisibleInWidget skip the date window check.
    	 */
    	boolean IsAlwaysVisible = false;

		/**
		 * Two events are equal when EventList.CompareEvents returns 0; the cast throws
		 * ClassCastException for an argument that is not an Event.
		 */
		public boolean equals( final Object object ) 
			{
				return EventList.CompareEvents( this, (Event)object ) == 0;
            }
		static void ResetWidgetID()
			{
				MaxWidgetID = 0;
			}
		/**
		 * Pre-increments the shared counter, so after ResetWidgetID the first event gets 1, the
		 * second gets 2, and so on.
		 */
		void SetWidgetID()
			{
				MaxWidgetID++;
				WidgetID = MaxWidgetID;
			}
		public int GetDaysTo()
			{
				return GetDaysTo( this.EventDate );
			}
		/**
		 * Day difference between the day of ADate and the saved today, as DateTime.GetDaysBetween
		 * computes it. DaysToToString reads positive values as future and negative ones as past. A
		 * 0 date means undated and gives 0.
		 */
		static int GetDaysTo(long ADate)
			{
				if ( ADate != 0 )
					return DateTime.GetDaysBetween( DateTime.GetDate( ADate ), DateTime.SavedTodayLong );
				else
					return 0;
			}
		/**
		 * Subclasses fill EventDate here; SetDate calls it before it derives the visible window.
		 */
		public abstract void SetEventDate();
		/**
		 * Lead days, used by SetVisibleStartDate only when the interval is -1.
		 */
		public abstract int GetDaysBefore();
		/**
		 * Derives VisibleStartDate from the day of EventDate and this event's interval. Example:
		 * interval 3 on day D gives D minus three days in millis. Interval 0.25 on a timed event
		 * at T gives T minus a quarter day. For an all-day event the fraction counts back from
		 * EventDate plus one day, the end of its day.
		 */
		public void SetVisibleStartDate()
    	{
			long VisibleStartDate = DateTime.GetDate( this.EventDate );
			if ( EventDate != 0 )
			{
				int days = GetDaysBefore();
				// The interval is read per event from the global IntervalArray. The branches are
				// checked in order, so a negative value other than -1 also takes the fractional
				// branch, where it moves the start after the event.
				float Interval = Global.EventList().IntervalArray.GetEventInterval( this );
				IsAlwaysVisible = Interval == EventIntervalArray.Always;
				// -1: the event's own lead days; 0 or >= 1: whole days before; a fraction: part of a day before the event
				if ( Interval == -1 )
					VisibleStartDate -= DateTime.MillsInDay * days;
				else if (Interval == 0
						|| Interval >= 1 )
					VisibleStartDate -= DateTime.MillsInDay * (int)Interval;
				else
					VisibleStartDate = (AllDay ? this.EventDate + DateTime.MillsInDay : this.EventDate) + (int)(DateTime.MillsInDay * -Interval);
			}
			// Assigned even for an undated event, where the value is just DateTime.GetDate of 0,
			// with no adjustment.
			this.VisibleStartDate = VisibleStartDate;
		}
		/**
		 * Subclasses set VisibleEndDate here; SetDate calls it after SetVisibleStartDate, and only
		 * for dated events.
		 */
		public abstract void SetVisibleEndDate();
		/**
		 * Reads a boolean preference that defaults to true.
		 */
		private boolean GetPref(final String AKey)
    	{
			return Global.GetPref( AKey, true );
    	}
		/**
		 * Adds the extra action buttons to the context menu: send debug info, a debug dump in
		 * debug mode, set or remove the event image, web search of the caption, and copy caption.
		 * Each listener acts on this event and the given activity.
		 */
		void AddViewToContextMenuAdditional( final ContextMenu activity, final LinearLayout mAVTLayout )
		{
			{
				Button button = MainActivity.CreateButton();
                mAVTLayout.addView(button);
                button.setText( R.string.sendDebugInfoEvent );
                button.setOnClickListener( (v) -> DebugApp.SendDebugInfo( activity, Event.this ) );
            }
            // Shown only in DebugApp.DebugMode; it shows GetDebug in a message box and closes the
            // menu.
            if (DebugApp.DebugMode)
        	{
        		Button button = MainActivity.CreateButton();
                mAVTLayout.addView(button);
                button.setText( "ShowEventDebugInfo" );
            	button.setOnClickListener(new View.OnClickListener() 
    	            {
    	            	public void onClick(View v) 
    	            		{
    	            			MessageBox.Show(GetDebug(), true );
        	            		activity.finish();
    	            		}
    	            });
        	}
            {
	            Button button = MainActivity.CreateButton();
                mAVTLayout.addView(button, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				button.setText( Global.String(R.string.setEventImage) ); 
    			// The file picker is started with this event so the chosen image can be tied to
    			// it.
    			button.setOnClickListener( (v) -> ContextMenu.mSetImageFileSelectDialog.startFilePickerIntent(activity, Event.this) );
				// Looks for the image file under the name GetDrawableFileName gives with false,
				// then with true. The remove button appears only when one of them exists.
				File imageFile = new File(EventImage.GetDrawableFileName(this, false));
				if ( !imageFile.exists() )
					imageFile =  new File(EventImage.GetDrawableFileName(this, true));
				if ( imageFile.exists() )
				{
					final File fileForAnonimClass = imageFile;
					button = MainActivity.CreateButton();
	                mAVTLayout.addView(button, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					button.setText( Global.String(R.string.removeEventImage) ); 
	            	button.setOnClickListener(new View.OnClickListener() 
	    	            {
	    	            	public void onClick(View v) 
	    	            	{
	    	            		// Deletes both the file and the EventImage record and leaves the
	    	            		// menu. It then marks the list view stale, drops both cached views
	    	            		// and requests a redraw so the old image is not drawn from cache.
	    	            		fileForAnonimClass.delete();
	    	            	    EventImage.Remove( Event.this );
								if ( activity instanceof ContextMenu ) {
									activity.finish();
									ContextMenu.GoHome( activity );
								}
								Global.EventListView.SetNeedsUpdate();
								InvalidateCache();
	    	            	    mCachedScrollRemoteViews = null;
								Global.EventList().NotifyToDraw("RemoveEventImage", false, false );
	    	            	}
	    	            });
				}
				{
                    Button searchButton = MainActivity.CreateButton();
                    mAVTLayout.addView(searchButton, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    searchButton.setText(Global.Context.getString(R.string.searchTitleInWeb));
                    searchButton.setOnClickListener(v -> {
						// The short caption is URL-encoded with the platform default charset and
						// placed in a search URL. The same caption also goes in the
						// SearchManager.QUERY extra.
						String googleUrl = "";
						try {
							googleUrl = String.format(
									"http://www.google.ru/search?q=%s", URLEncoder.encode(
											GetEventCaption(true,false,false),
											Charset.defaultCharset().name()
									)
							);
						}
						catch (UnsupportedEncodingException ignored) {}

						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleUrl));
						intent.putExtra(SearchManager.QUERY, GetEventCaption(true,false,false));
						// Started for a result with cSelectImageResultCode, so the activity's
						// result handler sees the return from the search.
						activity.startActivityForResult(intent, cSelectImageResultCode);
                    });
				}
				{
	            	Button clipboardCopyButton = MainActivity.CreateButton();
	                String copyString = Global.String(R.string.copyEventCaption);
	                clipboardCopyButton.setText(copyString);
	                // Copies the caption built with the long date and weekday flag, using the
	                // older android.text ClipboardManager, then closes the menu.
	                clipboardCopyButton.setOnClickListener(v -> {
						ClipboardManager clipboard = (ClipboardManager)Global.Context.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(GetEventCaption(false,true,false));
						activity.finish();
					});
					// Added after its listener is set, but it still lands below the search button
					// because views are appended in call order.
					mAVTLayout.addView(clipboardCopyButton);
				}
			}
		}

        /**
         * Builds the main context menu body from top to bottom. It adds a title row with previous
         * and next buttons, the event image, subclass views from AddViewToContextMenu, and a row
         * of visibility, interval and color controls. Then come the notification view and, if
         * enabled, the month calendar view. The callbacks save their setting, mark the lists for
         * redraw, set RESULT_OK and close the activity.
         */
        void AddContectMenuView( final LinearLayout mAVTLayout, final ContextMenu activity )
    	{
    		{
				LinearLayout GoToLayout = new LinearLayout(mAVTLayout.getContext());
				GoToLayout.setOrientation( LinearLayout.HORIZONTAL );
				GoToLayout.setPadding( 10, 0, 0, 5 );
				GoToLayout.setGravity( Gravity.CENTER );
				mAVTLayout.addView( GoToLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
                // Each view has width 0 and a weight, so the row is shared by weight: 0.1 for each
                // arrow and 0.7 for the title. The arrows are added only for iterable events.
                if (IsIterable())
        	        AddGoToPreviousEventButton(activity, Event.this, GoToLayout, new LinearLayout.LayoutParams(
        	        		0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f ) );
    			AddLabelTitleToContextMenu( GoToLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.7f) );
                if (IsIterable())
        	        AddGoToNextEventButton(activity, Event.this, GoToLayout, new LinearLayout.LayoutParams(
        	        		0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f ));
    		}
    		// The image is shown only when the showEventImages preference is on and a bitmap
    		// exists for this event.
    		if ( Global.GetPref( "showEventImages", true ) ) {
				Bitmap bitmap = EventImage.GetBitmapByEvent(this, true);
				if (bitmap != null) {
					ImageView imageView = new ImageView(activity);
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageView.setImageBitmap(bitmap);
					imageView.setAdjustViewBounds(true);
					imageView.setPadding(10, 10, 10, 10);
					mAVTLayout.addView(imageView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
			}
    		AddViewToContextMenu( mAVTLayout, activity );
    		LinearLayout visibilityCalendarIntervalLayout = new LinearLayout( activity );
    		visibilityCalendarIntervalLayout.setOrientation( LinearLayout.HORIZONTAL );
	        visibilityCalendarIntervalLayout.setGravity( Gravity.CENTER );
	        visibilityCalendarIntervalLayout.setPadding( 10, 0, 0, 0 );
        	mAVTLayout.addView( visibilityCalendarIntervalLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
    		if ( GetPref( "contextMenuShowEventVisibility" ) )
        		EventVisibility.CreateContextMenuView( visibilityCalendarIntervalLayout, activity, this );
    		if ( GetPref( "contextMenuShowEventInterval" ) )
    			Global.EventList().IntervalArray.new IntervalView( activity, visibilityCalendarIntervalLayout, Global.EventList().IntervalArray.GetEventInterval( this ), ( newInterval ) -> {
    	    		EventIntervalArray array = Global.EventList().IntervalArray;
    	    		array.SetEventInterval( Event.this, newInterval );
                    array.RecreateAllEventWith( GetCaptionForID() );
                    Global.EventListView.SetNeedsUpdate();
    	    		Global.ScrollRemoteFactorySetNeedUpdate();
                    Global.EventList().NotifyToDraw("EventIntervalArray.OnIntervalSelect", false, true );
                    activity.setResult(Activity.RESULT_OK);
    	    		activity.finish();
    	    	}, true, this );
			EventColor.CreateEventColorView( visibilityCalendarIntervalLayout, activity, this );

    		// The notification callback saves this event's notification setting and closes the
    		// menu with RESULT_OK.
    		Global.EventList().NotifyArray.new NotifyView( mAVTLayout, this, () -> {
    			Global.EventList().NotifyArray.SetNotification( this );
                Global.EventListView.SetNeedsUpdate();
                Global.EventList().NotifyToDraw("mEvent notify from ContextMenu", false, true );
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
        	});
    		// The month calendar controls appear only when showMonthCalendarEventsSelected is on;
    		// it defaults to off.
    		if (Global.GetPref("showMonthCalendarEventsSelected", false))
    			Global.EventList().MonthCalendarArray.new OnView( mAVTLayout, this, activity);
    		}
        /**
         * Previous and next navigation is offered only for events visible in the widget. Entries
         * whose ClassName is TodayEvent or AlarmEvent are excluded.
         */
        boolean IsIterable()
        {
        	return  !this.ClassName.equals("TodayEvent") && 
        			!this.ClassName.equals("AlarmEvent") &&
                    IsVisibleInWidget();
        }
		/**
		 * Button that opens the context menu for the event EventList.GetDayNextEvent returns,
		 * passing that event's date as mDate plus its id extras. The current activity is not
		 * finished, so it stays beneath the new one. With no next event it just closes the menu.
		 */
		private static void AddGoToNextEventButton(
				final ContextMenu activity,
				final Event aCurrentEvent,
				LinearLayout aLayout,
				LinearLayout.LayoutParams aLayoutParams )
		{
			Button button = MainActivity.CreateButton();
			button.setText( ">" );
			button.setOnClickListener( (v) -> {
						final Event nextEvent = Global.EventList().GetDayNextEvent(aCurrentEvent);
					if (nextEvent != null)
					{
						Intent intent = new Intent( Global.Context, ContextMenu.class);
						intent.putExtra( "mDate", DateTime.GetStringFromDate( nextEvent.EventDate ) );
						nextEvent.SetupIntent(intent);
						activity.startActivity(intent);
					}
					else
						activity.finish();
				}
			);
			aLayout.addView(button, aLayoutParams);
		}
		/**
		 * Mirror of the next button, using GetDayPreviousEvent.
		 */
		private static void AddGoToPreviousEventButton(
				final ContextMenu activity,
				final Event aCurrentEvent, 
				LinearLayout aLayout,
				LinearLayout.LayoutParams aLayoutParams)
		{
			Button button = MainActivity.CreateButton();
			button.setText( "<" );
			button.setOnClickListener( (v) -> {
				final Event prevEvent = Global.EventList().GetDayPreviousEvent( aCurrentEvent );
					if ( prevEvent != null )
					{
						Intent intent = new Intent( Global.Context, ContextMenu.class);
						intent.putExtra( "mDate", DateTime.GetStringFromDate(prevEvent.EventDate ) );
						prevEvent.SetupIntent( intent );
						activity.startActivity(intent);
					}
					else
						activity.finish();
				}
			);
			aLayout.addView(button, aLayoutParams);
		}
		/**
		 * Centered, selectable caption with the long date and weekday flag. setTextIsSelectable
		 * also changes the focus flags, so the two focus calls after it decide the final state.
		 */
		private void AddLabelTitleToContextMenu(LinearLayout aLayout, LinearLayout.LayoutParams layoutParams) 
		{
			TextView textView = new TextView( Global.Context );
			textView.setText( this.GetEventCaption(false,true,false) );
			textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
			textView.setTextColor( Theme.GetMenuFontColor());
			textView.setGravity( Gravity.CENTER );
			textView.setPadding( 10, 0, 10, 0 );
            textView.setTextIsSelectable(true);
			textView.setFocusable(false);
    		textView.setFocusableInTouchMode(true);
			aLayout.addView(textView, layoutParams);
		}
		/**
		 * Concatenating with an empty string turns a null caption from a subclass into the text
		 * null instead of passing null on.
		 */
		public String GetEventCaption(boolean aShortCaption, boolean aLongDateWeekDay, boolean aInWebSearch)
	    {
	        return "" + GetEventCaptionVirtual(aShortCaption, aLongDateWeekDay, aInWebSearch);
	    }

	    protected abstract String GetEventCaptionVirtual(boolean aShortCaption, boolean aLongDateWeekDay, boolean aInWebSearch);
	    /**
	     * Color lookups use the caption id unless a subclass overrides this.
	     */
	    public String GetCaptionForColor() { return GetCaptionForID(); }
	    public abstract String GetCaptionForID();
	    /**
	     * Hooks with empty defaults; CreateRemoteViews returns null unless a subclass overrides
	     * it.
	     */
	    public void AddViewToContextMenu(LinearLayout aLayout, ContextMenu aContext) {}
	    public RemoteViews CreateRemoteViews() { return null; }
	    /**
	     * Finishes building an event: dates first, then colors. AfterCreate does nothing.
	     */
	    void Create()
	    {
	    	SetDate();
            SetColor();
            AfterCreate();
	    }
	    private void AfterCreate() {}
		void SetupCreatedEventView( LinearLayout aLayout, ColorTB aColor ) {}
		/**
		 * The end date is computed only after the start date, and only for dated events. An
		 * undated event keeps the constructor's 0 for both visible dates.
		 */
		void SetDate()
		{
			SetEventDate();
    		if ( EventDate != 0 )
    			SetVisibleStartDate();
    		if ( EventDate != 0 )
    			SetVisibleEndDate();
		}
		/**
		 * Now plus EventVisibility.cHideIntervalDays whole days, in millis.
		 */
		long GetHideVisibilityMills() { return DateTime.NowLong() + DateTime.MillsInDay * EventVisibility.cHideIntervalDays; }
		/**
		 * An empty stored color means none was chosen, so a clone of DefaultColor is used and
		 * later edits never reach the default. Otherwise the stored color object is used. The text
		 * color is then rebuilt with Color.rgb, which forces full alpha: 0x80112233 becomes
		 * 0xFF112233.
		 */
		void SetColor()
		{
			ColorTB color = Global.EventList().ColorArray.GetEventColor(ClassName, GetCaptionForColor());
			if ( color.IsEmpty() )
				mColorTB = DefaultColor.clone();
			else
				mColorTB = color;
			mColorTB.Text = Color.rgb( Color.red( mColorTB.Text ), Color.green( mColorTB.Text ), Color.blue( mColorTB.Text ) );
		}
		/**
		 * Text is set up first. Colors are applied only when eventListViewColorEventText is on
		 * (default true), and the background only if setBackground is also true.
		 */
		void SetRemoteViewText( String text, RemoteViews views, int viewID, float fontSize, boolean setBackground )
		{
            Widget.SetupTextView(  text, views, viewID, fontSize, Global.EventListView.IsSingleLine( this ) );
			if ( Global.GetPref( "eventListViewColorEventText", true ) ) {
				views.setTextColor( viewID, mColorTB.Text );
				if ( setBackground )
					Widget.SetBackGroundColor( views, viewID, mColorTB.Background );
			}
		}

		/**
		 * A newly added event gets the highlight background, plus a gray name if it is also
		 * hidden. Otherwise the event's own background is used, but only when colored text is on.
		 */
		protected void SetupRemoteViewsBackgroundColor( RemoteViews eventView )
		{
			if ( Global.EventList().IsNewlyAdded(this) ) {
				Widget.SetBackGroundColor( eventView, R.id.eventLayout, EventListView.GetNewlyAddedEventColor() );
				if ( EventVisibility.IsHidden(this) )
					eventView.setTextColor( R.id.eventName, 0xFF888888 );
			} else if ( Global.GetPref( "eventListViewColorEventText", true ) )
				Widget.SetBackGroundColor( eventView, R.id.eventLayout, mColorTB.Background );
		}
		/**
		 * With a scroll item and fillInIntent, the click uses a pending intent built from the
		 * fill-in intent. Otherwise Widget.SetOnClick gets the context menu intent and the
		 * possibly null scroll item.
		 */
		void SetupPendingIntent( RemoteViews remoteView, int viewID, ScrollRemoteViewsFactory.ScrollItem scrollItem, boolean fillInIntent )
		{
			if ( scrollItem != null && fillInIntent )
				remoteView.setOnClickPendingIntent(viewID, Widget.CreatePIntent(
						Widget.GetFillInIntent(EventListView.CreateContextMenuIntent( EventDate, this ), scrollItem ) ));
			else
				Widget.SetOnClick( remoteView, viewID, EventListView.CreateContextMenuIntent(EventDate, this), scrollItem );

		}
		/**
		 * Turns the day difference into a relative caption. Two or more days back gives the count
		 * with the past word, which goes first when the locale language contains bg. -1, 0 and 1
		 * give yesterday, today and tomorrow. Two or more days ahead gives the count, prefixed by
		 * the future word unless short captions are on. Example: 5 ahead with short captions off
		 * gives the future word, a space, then DateTime.DaysToString(5, false).
		 */
		static String DaysToToString(long firstDate)
		{
			if ( firstDate == 0 )
				return "";
			boolean shortCaption = Global.GetPref( "shortDaysIntervalCaption", false );
			if (GetDaysTo( firstDate ) < -1)
				if (Locale.getDefault().getLanguage().contains( "bg" ))
					return Global.Context.getString(R.string.timeIntervalInPast)+ " " +  DateTime.DaysToString(Math.abs( GetDaysTo( firstDate )), shortCaption);
				else
					return DateTime.DaysToString(Math.abs( GetDaysTo( firstDate )), shortCaption) + " " + Global.Context.getString(R.string.timeIntervalInPast);
			else if (GetDaysTo( firstDate ) == -1)
				return Global.Context.getString(R.string.yesterday);
			else if (GetDaysTo( firstDate ) == 0)
				return Global.Context.getString(R.string.today);
			else if (GetDaysTo( firstDate ) == 1)
				return Global.Context.getString(R.string.tomorrow);
			else if (GetDaysTo( firstDate ) > 1)
				if (!shortCaption)
					return Global.Context.getString(R.string.timeIntervalInFuture) + " " + DateTime.DaysToString(Math.abs( GetDaysTo( firstDate )), shortCaption);
				else
					return DateTime.DaysToString(Math.abs( GetDaysTo( firstDate )), shortCaption);
			return "";
		}
		/**
		 * Checks in order. A newly added event is always shown. An event passing the filter is
		 * shown if its date's hidden section is expanded, hidden if marked hidden, and shown if
		 * always visible. Otherwise a dated event also needs now to lie between VisibleStartDate
		 * and VisibleEndDate. An undated event keeps the filter result.
		 */
		public boolean IsVisibleInWidget() 
		{
			if (Global.EventList().IsNewlyAdded(this))
				return true;
			boolean resultVisibleInWidget = Global.EventListFilter().IsVisible(this);
			if ( resultVisibleInWidget && EventListView.IsHiddenExpanded(this.EventDate) )
				return true;
			if ( resultVisibleInWidget && EventVisibility.IsHidden(this) ) 
				return false;
			if ( resultVisibleInWidget && IsAlwaysVisible )
				return true;
			else if ( EventDate != 0 && !IsAlwaysVisible )
				resultVisibleInWidget = DateTime.NowBetween( VisibleStartDate, VisibleEndDate ) && resultVisibleInWidget;

			return resultVisibleInWidget;
		}
		/**
		 * Forces DebugEventTitle on so the title lines are included, then restores the previous
		 * value; a ClassName header is put in front.
		 */
		String GetDebugWithTitle()
		{
			boolean save = DebugEventTitle;
			DebugEventTitle = true;
			String result = String.format( "mEvent: ClassName=%s \n", ClassName );
			result += GetDebug() + System.getProperty("line.separator");
			DebugEventTitle = save;
			return result;
		}
		/**
		 * Multi-line dump of the ids, dates, captions, hidden state, period, visibility and
		 * interval. It calls IsVisibleInWidget and the global event list, so those must be
		 * available.
		 */
		public String GetDebug()
		{
			String result = "";
			result += String.format( "ClassName=%s, \n", ClassName );
			result += String.format( "ID=%d, \n", ID );
			result += String.format( "UniqueID=%d, \n", UniqueID );
			result += String.format( "WidgetID=%d, \n", WidgetID );
			result += String.format( "GetDaysTo=%d, \n", GetDaysTo() );
			result += String.format( "EventDateString=%s, \n", EventDateString );
			result += String.format( "EventDate=%s, \n", DateTime.ToString(EventDate) );
			result += String.format( "EndDate=%s, \n", DateTime.ToString(EndDate) );
			if ( DebugEventTitle )
				result += String.format( "Title=%s, \n", GetEventCaption(true,false,false) );
			if ( DebugEventTitle )
				result += String.format( "GetCaptionForID()=%s, \n", GetCaptionForID() );
			result += String.format( "GetCaptionForColor()=%s, \n", GetCaptionForColor() );
			result += String.format( "IsHidden=%b, \n", EventVisibility.IsHidden(this) );
			result += String.format( "VisibleStartDate=%s, \n", DateTime.ToString(VisibleStartDate) );
			result += String.format( "VisibleEndDate=%s, \n", DateTime.ToString(VisibleEndDate) );
			result += String.format( "NotificationUpdate=%s, \n", DateTime.ToString(NotificationUpdate) );
			result += String.format( "IsInPeriod()=%s, \n", IsInPeriod() );
			result += String.format( "IsVisibleInWidget()=%b, \n", IsVisibleInWidget() );
			result += String.format( "SortOrder=%d, \n", SortOrder );
			result += String.format( "Interval=%.2f, \n", Global.EventList().IntervalArray.GetEventInterval( this ) );
			result += String.format( "GetCaptionForID=%s, \n", GetCaptionForID() );
			result += String.format( "GetIDForVisibility=%s, \n",GetIDForVisibility() );
			result += String.format( "UniqueID=%d, \n",UniqueID );
			if ( DebugString.length() > 0 )
				result += String.format( "DebugString=%s, \n",DebugString  );
			return result;
		}
		/**
		 * Hides the inner image, paints the four borders with the background color and fills
		 * innerText's background with the text color.
		 */
		public void ApplyHiddenDayRemoteViews(RemoteViews widgetView)
		{
			widgetView.setViewVisibility(R.id.innerImage, View.GONE);
			SetupHiddenEventBorderColor(widgetView, mColorTB.Background);
			Widget.SetBackGroundColor(widgetView, R.id.innerText, mColorTB.Text);
		}

		protected void SetupHiddenEventBorderColor( RemoteViews widgetView, int aColor )
		{
			Widget.SetBackGroundColor( widgetView, R.id.leftBorder, aColor );
			Widget.SetBackGroundColor( widgetView, R.id.rightBorder, aColor );
			Widget.SetBackGroundColor( widgetView, R.id.topBorder, aColor );
			Widget.SetBackGroundColor( widgetView, R.id.bottomBorder, aColor );
		}

		/**
		 * A zero date gives the without-date string. When the yesterday/today/tomorrow preference
		 * is on and the date is within one day, only that word is used. Otherwise a brief caption
		 * stays empty, and a full one joins the days-to text, weekday and formatted date as the
		 * preferences allow. Example: 3 days ahead with defaults gives the days-to text, the short
		 * weekday and the date in the D MMMMMM format; trim drops a leading space when days-to is
		 * off.
		 */
		static String GetDateString(long Date, boolean ABriefCaptionOnly)
		{
			if (Date == 0)
				return Global.String( R.string.withoutDate );
			boolean ADaysTo = Global.GetPref( "eventListWidgetShowDaysTo", true );
			boolean ADate = Global.GetPref( "eventListWidgetShowDate", true );
			boolean AYear = Global.GetPref( "eventListWidgetShowYear", false );
			boolean AWeekDay = Global.GetPref( "eventListWidgetShowWeekDay", true );
			boolean AFullWeekDay = Global.GetPref( "eventListWidgetFullWeekDay", false );
			boolean ATodayTomorow = Global.GetPref( "eventListWidgetYesterdayTodayTomorrow", true );
			String AFormat = Global.Prefs_2.getString( "eventListWidgetDateFormat", "D MMMMMM" );
			StringBuilder date = new StringBuilder();
			if (Date != 0)
			{
				int daysTo = Event.GetDaysTo( Date );
				if (ATodayTomorow && (daysTo == 0 || daysTo == 1 || daysTo == -1))
					date.append( Event.DaysToToString(Date) );
				else if ( !ABriefCaptionOnly )
				{
					if (ADaysTo)
						date.append( Event.DaysToToString(Date) );
					if (AWeekDay)
						if (AFullWeekDay)
							date.append(" " + DateTime.ToWeekDay(Date));
						else
							date.append(" " + DateTime.ToWeekDayShort(Date));
					if (ADate)
						date.append(" " + DateTime.ToDate(Date, AFormat, AYear));
				}
			}
			return date.toString().trim();
		}
		/**
		 * Hidden events are drawn in gray; other events keep the text view's current color.
		 */
		public void SetupTextView( TextView textView )
		{
			if ( EventVisibility.IsHidden(this) )
				textView.setTextColor( 0xFF888888 );
		}
		/**
		 * Undated events are always in the period. Otherwise the day difference must lie in
		 * [-DaysAgo, DaysInAdvance]; with 7 and 30 that is from 7 days ago to 30 days ahead.
		 */
		public boolean IsInPeriod() 
		{
			if ( EventDate == 0 )
				return true;
			return -EventGlobalPeriod.DaysAgo() <= GetDaysTo() && GetDaysTo() <= EventGlobalPeriod.DaysInAdvance();
		}
		/**
		 * Visibility is keyed by the numeric ID as a string unless a subclass overrides this.
		 */
		public String GetIDForVisibility() 
		{
			return String.valueOf( ID );
		}
		/**
		 * Uses no layout params, left gravity and the menu font color.
		 */
		static TextView AddSmallText(LinearLayout aLayout, int aStringID) {
			return AddSmallText(aLayout, null, Gravity.LEFT, null, Global.String(aStringID) );
		}

		/**
		 * Small, auto-linked, selectable text appended to aLayout. A null color falls back to the
		 * theme menu color; otherwise the ColorTB's text color is used.
		 */
		public static TextView AddSmallText(LinearLayout aLayout, LinearLayout.LayoutParams aLayoutParams, int aGravity, ColorTB color, String aText) {
			TextView textView = new TextView(aLayout.getContext());
			if ( aLayoutParams != null )
				aLayout.addView(textView, aLayoutParams);
			else
				aLayout.addView(textView);
			textView.setAutoLinkMask( Linkify.ALL );
			textView.setLinkTextColor( 0xFFCCCCCC);
			textView.setText(aText );
			textView.setTextIsSelectable(true);
			textView.setFocusable(false);
			textView.setFocusableInTouchMode(true);
			textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize() );
			textView.setGravity( aGravity );
			textView.setPadding( 10, 0, 10, 0 );
			textView.setTextColor( color != null ? color.Text : Theme.GetMenuFontColor());
			return textView;
		}

		/**
		 * Centered text at the main font size. Unlike AddSmallText, it has no link detection and
		 * is not focusable in touch mode.
		 */
		static TextView AddText(LinearLayout aLayout, LinearLayout.LayoutParams aLayoutParams, String aText) {
            TextView textView = new TextView(aLayout.getContext());
            if ( aLayoutParams != null )
                aLayout.addView(textView, aLayoutParams);
            else
                aLayout.addView(textView);
            textView.setText(aText );
            textView.setTextIsSelectable(true);
            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);
            textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
            textView.setTextColor( Theme.GetMenuFontColor());
            textView.setGravity( Gravity.CENTER );
            textView.setPadding( 10, 10, 10, 0 );
            return textView;
		}
		/**
		 * Overload that resolves a string resource id to text.
		 */
		public static CheckBox AddCheckBox(LinearLayout aLayout, LinearLayout.LayoutParams layoutParams, int textID ) {
			return AddCheckBox(aLayout, layoutParams,  Global.String(textID) );
		}
		public static CheckBox AddCheckBox(ViewGroup aLayout, LinearLayout.LayoutParams aLayoutParams, String aText) {
			CheckBox checkBox = new CheckBox( aLayout.getContext() );
			checkBox.setText( aText );
			checkBox.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
			checkBox.setTextColor( Theme.GetMenuFontColor());
			if ( aLayoutParams != null )
				aLayout.addView(checkBox, aLayoutParams);
			else
				aLayout.addView(checkBox);
			return checkBox;
		}

		/**
		 * The image is added only when an activity is given.
		 */
		void AddImageViewToListView(LinearLayout aLayout, Activity aActivity ) {
			if (aActivity != null ) 
				EventImage.AddImageViewToListView(this, aLayout, aActivity );
		}
		/**
		 * True for a CalendarEvent dated today that is not all-day and whose visible end is before
		 * the saved now time. ClassName is checked before the cast, so the cast to
		 * GoogleCalendarEvent runs only for CalendarEvent entries.
		 */
		static boolean IsOccuredTodayEvent( Event aEvent )
		{
			return aEvent != null &&
					aEvent.ClassName.equals("CalendarEvent") &&
					aEvent.GetDaysTo() == 0 &&
					!((CalendarEvent.GoogleCalendarEvent)aEvent).AllDay &&
					aEvent.VisibleEndDate < DateTime.SavedNowLong;
		}
		/**
		 * Writes the id, sync id, class name and widget id extras that the previous and next
		 * buttons send to ContextMenu.
		 */
		void SetupIntent(Intent intent) {
			intent.putExtra( Event.EXTRA_EVENT_ID, this.ID );
			intent.putExtra( Event.EXTRA_SYNC_ID, this.SyncID );
			intent.putExtra( Event.EXTRA_CLASS_NAME, this.ClassName );
			intent.putExtra( Event.cWidgetID_EXTRA, this.WidgetID );
		}
		/**
		 * Variant for callers without an Event object. Here the widget id is written as a String,
		 * unlike the Integer the instance method writes, so readers must match the type used.
		 */
		static void SetupIntent( Intent intent, long ID, String SyncID, String ClassName, String WidgetId ) {
			intent.putExtra( Event.EXTRA_EVENT_ID, ID );
			intent.putExtra( Event.EXTRA_SYNC_ID, SyncID );
			intent.putExtra( Event.EXTRA_CLASS_NAME, ClassName );
			intent.putExtra( Event.cWidgetID_EXTRA, WidgetId );
		}
		/**
		 * Square image whose side is the screen width divided by aScreenPart: 1080 px and 10 give
		 * 108 px. It is skipped without an activity, because the metrics come from that activity's
		 * window manager.
		 */
		static void AddSmallImage(LinearLayout aLayout, Activity aActivity, int aImageID, int aScreenPart)
		{
			if ( aActivity != null ) {
				ImageView imageView = new ImageView(aLayout.getContext());
				DisplayMetrics metrics = new DisplayMetrics();
				aActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// square image sized as a part of the screen width
				int size = metrics.widthPixels / aScreenPart;
				aLayout.addView(imageView, size, size);
				imageView.setImageResource(aImageID);
				imageView.setPadding(0, 0, 10, 0);
			}
		}

		/**
		 * Sort order constants for each event kind, passed to the constructor as aSortOrder.
		 */
		final static int TodayEventSortOrder = 97;
		final static int CurrentWeatherEventSortOrder = 20;
		final static int HourWeatherEventSortOrder = 50;
		final static int WeatherErrorEventSortOrder = 60;
		public final static int WebLoadBalanceEventSortOrder = 81;
		final static int WeatherEventSortOrder = 40;
		final static int TVEventSortOrder = 101;
		final static int AnyBalanceEventSortOrder = 9;
		final static int BalanceByEventSortOrder = 8;
		final static int ContactEventSortOrder = 91;
		final static int CalendarEventSortOrder = 93;
		final static int CalenGooEventSortOrder = 94;
		final static int GTasksEventSortOrder = 95;
		final static int TickTaskEventSortOrder = 96;
		final static int NameDayEventSortOrder = 92;
		final static int DocEventRangeSortOrder= 99;
		final static int DocEventSortOrder= 100;
		final static int DocOrderEventSortOrder= 90;
		final static int AlarmEventSortOrder = 10;
		final static int SchoolDiaryEventSortOrder = 98;
		final static int SubUrbanTitleEventSortOrder = 13;
		final static int SubUrbanEventSortOrder = 15;
		final static int FixedOrthodoxyFeastEventSortOrder = 80;
		final static int TransientOrthodoxyFeastEventSortOrder = 70;
		int FilterCode;
		long SortOrder;
		public Long ID;
		public boolean AllDay;
		public long EventDate;
		long EndDate;
		long VisibleStartDate;
		String SyncID;
		public long VisibleEndDate;
		public String EventDateString;
		public String ClassName;
		boolean WithColorRect;
		int UniqueID;
		/**
		 * Each constructed event takes the next UniqueID from this static counter, starting at 1;
		 * nothing here resets it.
		 */
		private static int MaxUniqueID = 0;
		/**
		 * The source cursor's row data, or empty when no cursor is given.
		 */
		String FullDBData;
		/**
		 * Sets all dates to 0, so the event counts as undated until SetDate runs. The given color
		 * becomes DefaultColor, while mColorTB keeps its freshly created instance until SetColor.
		 */
		public Event( Cursor aDataSet, String AClassName, long AID, boolean aAllDay, String aDateString, ColorTB aColor, boolean withColorRect, long aSortOrder, int AFilterCode )
		{
			super();
			ClassName = AClassName; ID = AID; SyncID = null; 
			AllDay = aAllDay; EventDate = 0; EndDate = 0; 
			VisibleStartDate = 0; VisibleEndDate = 0; EventDateString = aDateString;
			WithColorRect = withColorRect; SortOrder = aSortOrder;
			FilterCode = AFilterCode;
			UniqueID = ++MaxUniqueID;
			DefaultColor = aColor;
			FullDBData = "";
            if ( aDataSet != null )
                FullDBData = EventList.GetCursorRowData(aDataSet);
		}
		/**
		 * Appends a newline and the text; GetDebug prints the collected text.
		 */
		void AddDebugString( String AString )
		{
			DebugString += "\n" + AString;
		}

		/**
		 * Remote views are cacheable for all-day events and for events not dated today; a timed
		 * event today is not cached.
		 */
		public boolean IsCacheRemoteViews() {
			return AllDay || !DateTime.IsTodayDate(EventDate);
		}

		/**
		 * Time at minute precision, prefixed by a short day count when the date is not today. An
		 * event 2 days away gives DaysToString(2, true), a space and the time, and past dates use
		 * the absolute count.
		 */
		static String TimeWithDateToString(long mEventTime) {
			String result = DateTime.TimeToStringMin( mEventTime );
			if ( !DateTime.IsTodayDate( mEventTime ) )
				result = DateTime.DaysToString( Math.abs( GetDaysTo( mEventTime ) ), true ) + " " + result;
			return result;
		}
		/**
		 * Default widget info is empty unless a subclass overrides it.
		 */
		String GetWidgetInfo() {
			return "";
		}

		/**
		 * Both caches are filled by callers through the setters and cleared by InvalidateCache;
		 * InvalidateListViewCache clears only the list view.
		 */
		ViewGroup CachedListView() { return mCachedListView; }
		RemoteViews CachedScrollRemoteViews() { return mCachedScrollRemoteViews; }
		void SetRemoteViewsCache(RemoteViews scrollRemoteViews) {
			mCachedScrollRemoteViews = scrollRemoteViews;
		}
		void SetListViewCache(ViewGroup cacheListView) {
			mCachedListView = cacheListView;
		}
		public void InvalidateListViewCache() {
	        mCachedListView = null;
		}
		void InvalidateCache() {
			mCachedListView = null;
			mCachedScrollRemoteViews = null;
		}

		/**
		 * Sets the plain caption, with all three caption flags off.
		 */
		void SetEventCaptionText(TextView aWidget) {
			aWidget.setText( GetEventCaption(false, false, false) );
		}
	}
