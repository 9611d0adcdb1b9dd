/*
 * Base type for the dated and undated items the event list and its widgets show, with a
 * context-menu screen for each item. Create fills the dates in three steps: the subclass sets
 * EventDate, the visible start comes from the stored interval or from GetDaysBefore, and the
 * subclass then sets the visible end. After the dates, Create sets the colour and runs the
 * AfterCreate hook. IsVisibleInWidget and IsInPeriod turn those dates, the hidden state and the
 * global filter into show/hide decisions. The context-menu builders read and write shared global
 * arrays (interval, colour, notify, image) and then ask the list to redraw. List and remote views
 * are cached per instance until InvalidateCache clears them.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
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
 * Serializable, but both view caches are transient and so are not written out. Subclasses supply
 * the event date, the visible end, the days-before default and both caption methods.
 */
public abstract class Event implements Serializable {

	/**
	 * Empty hook for subclass-specific rows. AddContectMenuView calls it after the caption row and
	 * image, and before the row holding the visibility, interval and colour controls.
	 */
	void AddViewToContextMenu(final LinearLayout vLayout, final ContextMenu activity) {
	}

	void SetupCreatedEventView(final LinearLayout vLayout, final ColorTB color) {
	}
	
	/**
	 * A missing preference counts as true. Subclasses can override this to change which optional
	 * context-menu controls appear.
	 */
	protected boolean GetPref( String pref ) {
		return Global.GetPref( pref, true);
	}
	
	/**
	 * Appends the shared action buttons in a fixed order: send debug info, the debug viewer (debug
	 * mode only), set image, remove image (only when an image file exists), web search and copy
	 * caption.
	 */
	void AddViewToContextMenuAdditional(final ContextMenu activity, LinearLayout layout) {
		{
			final Button btn = MainActivity.CreateButton(  );
			layout.addView( btn );
			btn.setText( R.string.sendDebugInfoEvent );
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					DebugApp.SendDebugInfo( activity, Event.this );
				}
			} );
		}
		if ( DebugApp.DebugMode ) {
			final Button btn = MainActivity.CreateButton(  );
			layout.addView( btn );
			btn.setText( "ShowEventDebugInfo" );
			btn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Shows the GetDebug text, not GetDebug2, so the title lines appear only if
					// DebugEventTitle is already set.
					MessageBox.Show( GetDebug(), true );
					activity.finish();
				}
			} );
		}
		{
			Button btn = MainActivity.CreateButton(  );
			layout.addView( btn, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			btn.setText( Global.String( R.string.setEventImage) );
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent; 
		            // Below API 19 a generic GET_CONTENT picker is used; from 19 on, the picker
		            // runs over external-storage images. Both are limited to the image MIME type,
		            // and the event's identity extras are attached to the request.
		            if (Build.VERSION.SDK_INT < 19)
		                intent = new Intent(Intent.ACTION_GET_CONTENT);
		            else
		            	intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		            intent.setType("image/*");
		            SetupIntent( intent );
					activity.startActivityForResult(intent, cSelectImageResultCode);
				}
			});
			// The check runs once, when the menu is built, so the remove button reflects whether
			// the file existed at that moment.
			final File file = new File( EventImage.GetDrawableFileName( this ) );
			if ( file.exists() ) {
				btn = MainActivity.CreateButton(  );
				layout.addView( btn, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				btn.setText( Global.String( R.string.removeEventImage) );
				btn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						// The file is deleted and the EventImage record removed before the caches
						// are cleared, so the redraw that NotifyToDraw triggers cannot reuse a
						// cached view that still holds the old bitmap.
						file.delete();
						EventImage.Remove( Event.this );
						if ( activity instanceof ContextMenu ) {
							activity.finish();
							ContextMenu.GoHome( activity );
						}
						Global.EventListView.SetNeedsUpdate( true );
						InvalidateCache();
						mCachedScrollRemoteViews = null;
						Global.EventList().NotifyToDraw( "RemoveEventImage", false );
					}
				} );
			}
			btn = MainActivity.CreateButton(  );
			layout.addView( btn, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			btn.setText( Global.Context.getString( R.string.searchTitleInWeb) );
			btn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					String Url = "";
					try {
						// The caption is built with shotTransport set and without the context-menu
						// form, then URL-encoded with the platform default charset. The same
						// caption also goes in the SearchManager.QUERY extra.
						Url = String.format( "http://www.google.ru/search?q=%s", URLEncoder.encode( GetEventCaption( true, false, false ), Charset.defaultCharset().name() ) );
					} catch ( UnsupportedEncodingException e ) {

					}
					Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( Url ) );
					i.putExtra( SearchManager.QUERY, GetEventCaption( true, false, false ) );
					activity.startActivityForResult( i, cSelectImageResultCode );
				}
			} );
			// This button is created and wired first and only added at the end, so it sits last in
			// the layout. It uses default layout params, unlike the full-width buttons above it.
			btn = MainActivity.CreateButton(  );
			btn.setText( Global.String( R.string.copyEventCaption) );
			btn.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					// Uses the older android.text ClipboardManager, hence the deprecation
					// suppression. It copies the context-menu form of the caption.
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) Global.Context.getSystemService(Context.CLIPBOARD_SERVICE); 
					clipboard.setText( GetEventCaption( false, true, false ) );
					activity.finish();
				}
			});
			layout.addView( btn );
		}
	}


	/**
	 * Request code 4, used for the image pick and also for the web search launch.
	 */
	protected static final int cSelectImageResultCode = 4;


	/**
	 * Builds the whole context menu from top to bottom: caption row, optional event image,
	 * subclass rows, a horizontal row of visibility, interval and colour controls, the
	 * notification view and, optionally, the month-calendar view.
	 */
	void AddContectMenuView( final LinearLayout layout, final ContextMenu activity ) {
		{
			LinearLayout hEventCaptionLayout = new LinearLayout( layout.getContext() );
			hEventCaptionLayout.setOrientation( LinearLayout.HORIZONTAL );
			hEventCaptionLayout.setPadding( 10, 0, 0, 5 );
			hEventCaptionLayout.setGravity( Gravity.CENTER );
			layout.addView( hEventCaptionLayout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

			// Every cell has width 0, so the row is split by weight. With arrows the caption gets
			// 0.7 of the width and each arrow 0.1. Without arrows the caption is the only weighted
			// child and takes the whole row.
			if (IsIterable())
				AddGoToPreviousEventButton( activity, this, hEventCaptionLayout, new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f ) );
			AddLabelTitleToContextMenu( hEventCaptionLayout, new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f ) );
			if ( IsIterable() )
				AddGoToNextEventButton( activity, this, hEventCaptionLayout, new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f ) );
		}
		// An image is shown only when the preference is on and a bitmap exists. CENTER_INSIDE
		// together with adjustViewBounds keeps its aspect ratio inside the full-width row.
		if ( Global.GetPref( "showEventImages", true ) ) {
			Bitmap b = EventImage.GetBitmapByEvent( this, true );
			if ( b != null ) {
				final ImageView image = new ImageView( activity );
				image.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
				image.setImageBitmap( b );
				image.setAdjustViewBounds( true );
				image.setPadding( 10, 10, 10, 10 );
				layout.addView( image, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			}
		}

		AddViewToContextMenu( layout, activity );

		final LinearLayout hLayout = new LinearLayout( activity );
		hLayout.setOrientation( LinearLayout.HORIZONTAL );
		hLayout.setGravity( Gravity.CENTER );
		hLayout.setPadding( 10, 0, 0, 0 );

		layout.addView( hLayout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

		if( GetPref( "contextMenuShowEventVisibility" ) )
			EventVisibility.CreateContextMenuView( hLayout, activity, this );
		if( GetPref( "contextMenuShowEventInterval" ) ) {
			// The picker starts at the stored interval. On selection it stores r, flags both the
			// list view and the scroll factory for update, requests a redraw, returns RESULT_OK
			// and closes the menu. VisibleStartDate itself only changes the next time
			// SetVisibleStartDate runs.
			Global.EventList().IntervalArray.new IntervalView( activity, hLayout, Global.EventList().IntervalArray.GetEventInterval( this ), new EventIntervalArray.OnIntervalSelect() {
				@Override
				public void Run( float r ) {
					Global.EventList().IntervalArray.SetEventInterval( Event.this, r );
					Global.EventListView.SetNeedsUpdate( true );
					Global.ScrollRemoteFactorySetNeedUpdate();
					Global.EventList().NotifyToDraw( "EventIntervalArray.OnIntervalSelect", false  );
					activity.setResult( Activity.RESULT_OK );
					activity.finish();
				}
			}, true, this );
		}


		EventColor.CreateEventColorView( hLayout, activity, this );
		// Added to the main vertical layout rather than the control row. Its callback follows the
		// same store, flag, redraw, RESULT_OK and finish pattern as the interval picker.
		Global.EventList().NotifyArray.new NotifyView( layout, this, new Runnable() {
			@Override
			public void run() {
				Global.EventList().NotifyArray.SetNotification( Event.this );
				Global.EventListView.SetNeedsUpdate( true );
				Global.EventList().NotifyToDraw( "Event notify from ContextMenu", false );
				activity.setResult( Activity.RESULT_OK );
				activity.finish();
			}
		} );
		// This preference defaults to false, whereas the GetPref calls above default to true.
		if ( Global.GetPref( "showMonthCalendarEventsSelected", false ) )
			Global.EventList().MonthCalendarArray.new OnView( layout, this, activity );
	}

	/**
	 * TodayEvent and AlarmEvent are excluded by class-name text. Every other event must also be
	 * visible in the widget right now for the arrows to appear.
	 */
	boolean IsIterable() {
		return ( ! ClassName.equals("TodayEvent") ) && ( ! ClassName.equals("AlarmEvent") ) && IsVisibleInWidget();
	}

	/**
	 * Asks the event list for the event after the current one and opens a new context menu for it,
	 * passing its date string and identity extras. The current menu closes even when no next event
	 * exists.
	 */
	static void AddGoToNextEventButton( final ContextMenu activity, final Event currentEvent, LinearLayout hEventCaptionLayout, LinearLayout.LayoutParams params ) {
		Button btn = MainActivity.CreateButton(  );
		btn.setText( ">" );
		btn.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick( View v ) {
				Event e = Global.EventList().GetDayNextEvent( currentEvent );
				if ( e != null ) {
					Intent i = new Intent(Global.Context, ContextMenu.class);
					i.putExtra( "Date", DateTime.GetStringFromDate(e.EventDate) );
					e.SetupIntent( i );
					activity.startActivity( i );
				}
				activity.finish();
			}
		} );
		hEventCaptionLayout.addView( btn, params );
	}

	/**
	 * Unlike the next button, this one finishes the activity only when a previous event is found.
	 * Tapping "<" with nothing before it leaves the menu open.
	 */
	static void AddGoToPreviousEventButton( final ContextMenu activity, final Event currentEvent, LinearLayout hEventCaptionLayout, LinearLayout.LayoutParams params ) {
		Button btn = MainActivity.CreateButton(  );
		btn.setText( "<" );
		btn.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick( View v ) {
				Event e = Global.EventList().GetDayPreviousEvent( currentEvent );
				if ( e != null ) {
					Intent i = new Intent(Global.Context, ContextMenu.class);
					i.putExtra( "Date", DateTime.GetStringFromDate(e.EventDate) );
					e.SetupIntent( i );
					activity.finish();
					activity.startActivity( i );
				}
			}
		} );
		hEventCaptionLayout.addView( btn, params );
	}

	/**
	 * The caption label is selectable on API 11 and later. It is not focusable by default but
	 * becomes focusable in touch mode, which keeps text selection working.
	 */
	protected void AddLabelTitleToContextMenu( LinearLayout layout, LinearLayout.LayoutParams params ) {
		TextView lbl = new TextView( Global.Context );
		lbl.setText( GetEventCaption( false, true, false ) );
		lbl.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
		lbl.setTextColor( Theme.GetMenuFontColor() );
		lbl.setGravity( Gravity.CENTER );
		lbl.setPadding( 10, 0, 10, 0 );

		if ( Build.VERSION.SDK_INT >= 11 )
			lbl.setTextIsSelectable( true );
		lbl.setFocusable( false );
		lbl.setFocusableInTouchMode( true );
		layout.addView( lbl, params );
	}


	/**
	 * Per-type keys that subclasses can pass as the constructor's sortOrder. The numeric value is
	 * what matters, not the order of declaration: SubUrbanTitle (13) is declared last yet ranks
	 * just below Bus (14).
	 */
	protected static final int BalanceByEventSortOrder = 8;
	protected static final int AnyBalanceEventSortOrder = 9;
	protected static final int AlarmEventSortOrder = 10;
	protected static final int BusEventSortOrder = 14;
	protected static final int SubUrbanEventSortOrder = 15;
	protected static final int CurrentWeatherEventSortOrder = 20;
	protected static final int UpdateInfoWeatherEventSortOrder = 30;
	protected static final int WeatherEventSortOrder = 40;
	protected static final int HourWeatherEventSortOrder = 50;
	protected static final int WeatherErrorEventSortOrder = 60;
	protected static final int TransientOrthodoxyFeastEventSortOrder = 70;
	protected static final int FixedOrthodoxyFeastEventSortOrder = 80;
	protected static final int DocOrderEventSortOrder = 90;
	protected static final int ContactEventSortOrder = 91;
	protected static final int NameDayEventSortOrder = 92;
	protected static final int CalendarEventSortOrder = 93;
	protected static final int CalenGooEventSortOrder = 94;
	protected static final int GTasksEventSortOrder = 95;
	protected static final int TickTaskEventSortOrder = 96;
	protected static final int TodayEventSortOrder = 97;
	protected static final int SchoolDiaryEventSortOrder = 98;
	protected static final int DocEventSortOrder = 99;
	protected static final int TVEventSortOrder = 100;
	protected static final int SubUrbanTitleEventSortOrder = 13;

	/**
	 * Filter category codes stored in FilterCode through the constructor's filterCode argument.
	 */
	protected static final int EventFiterCode = 1;
	protected static final int TransportFiterCode = 2;
	protected static final int WeatherFiterCode = 3;
	protected static final int WeatherHourlyFiterCode = 10;
	protected static final int OrthodoxyFiterCode = 4;
	protected static final int BalanceFiterCode = 5;
	protected static final int ContactFiterCode = 6;
	protected static final int NameDayFiterCode = 7;
	protected static final int CalendarFiterCode = 8;
	protected static final int TaskFiterCode = 9;
	protected static final int SchoolDiaryFiterCode = 10;
	protected static final int DocFiterCode = 11;
	protected static final int DocOrderFiterCode = 12;
	protected static final int TVSheduleFiterCode = 13;

	/**
	 * Returns null by default. Only subclasses that draw themselves into a widget row override it.
	 */
	public RemoteViews CreateRemoteViews() {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		// Two events are equal exactly when EventList.CompareEvents returns 0 for them.
		return EventList.CompareEvents( this, (Event)obj ) == 0;
	}


	/**
	 * The -1 initializer is always overwritten in the constructor, so constructed events get 1, 2,
	 * 3, ... in creation order.
	 */
	int UniqueID = -1;
	public String GetEventCaption(boolean shotTransport, boolean isCaptionForContextMenu, boolean ignoreShowDaysLeft) {
		String result = "";
		// The flags are passed through unchanged, and the empty prefix adds nothing to the
		// subclass caption.
		return result + GetEventCaptionVirtual( shotTransport, isCaptionForContextMenu, ignoreShowDaysLeft );
	}

	abstract protected String GetEventCaptionVirtual(boolean shotTransport, boolean isCaptionForContextMenu, boolean ignoreShowDaysLeft);

	/**
	 * The order matters. SetDate needs the subclass date before it can compute the visible window,
	 * and AfterCreate runs last so it sees the final dates and colour.
	 */
	void Create() {
		SetDate();
		SetColor();
		AfterCreate();
	}

	/**
	 * A zero EventDate means the event has no date. Both visible dates are then left as they were;
	 * after the constructor that is 0.
	 */
	void SetDate() {
		SetEventDate();
		if ( EventDate != 0 )
			SetVisibleStartDate();
		if (EventDate != 0)
			SetVisibleEndDate();
	}

	/**
	 * Worked examples. With interval 3 the start is the event's day start minus three days. With
	 * interval 0 it is the day start itself. With a fraction such as 0.5 the base is the exact
	 * EventDate (one day later when AllDay) minus 43200000 ms. With -1 the subclass default is
	 * used, for example 7 days before the day start. Whole intervals are truncated, so 2.5 behaves
	 * as 2.
	 */
	void SetVisibleStartDate() {
		long d = DateTime.GetDate( EventDate );
		if ( EventDate != 0 ) {
			final int DaysBefore = GetDaysBefore();
			float Interval = Global.EventList().IntervalArray.GetEventInterval( this );
			// This is the only place that sets the flag. IsVisibleInWidget uses it to skip both
			// the date window and the filter.
			IsAllwaysVisible = Interval == EventIntervalArray.Allways;
			// -1 means no custom interval is set for the event
			if (Interval != -1) {
				if (Interval == 0 || Interval >= 1)
					d = d - ((int)Interval) * DateTime.MillsInDay;
				else {
					d = EventDate;
					if (AllDay)
						d = d + DateTime.MillsInDay;
					d += - (int)(Interval * DateTime.MillsInDay);
				}
			}
			else 
				d = d - DaysBefore * DateTime.MillsInDay;
		}
		 VisibleStartDate = d;
	}
	
	private boolean IsAllwaysVisible = false;
	
	/**
	 * The current time plus 40 days, in milliseconds.
	 */
	long GetHideVisibilityMills() {
		long d = DateTime.NowLong();
		d += DateTime.MillsInDay * 40;
		return d;
	}

	abstract void SetEventDate();

	abstract void SetVisibleEndDate();

	/**
	 * A colour stored for this ClassName and ID wins. Otherwise the default is cloned, so later
	 * edits to ColorTB do not change the shared DefaultColor. Rebuilding the text colour from its
	 * RGB parts turns, for example, 0x80FF0000 into 0xFFFF0000.
	 */
	void SetColor() {
		ColorTB newColor = Global.EventList().ColorArray.GetEventColor( ClassName, ID );
		if (newColor.IsEmpty() )
			ColorTB = (ColorTB) DefaultColor.clone();
		else
			ColorTB = newColor;
		ColorTB.Text = Color.rgb( Color.red( ColorTB.Text ),Color.green( ColorTB.Text ), Color.blue( ColorTB.Text ));  //без прозрачности
	}
	protected void AfterCreate() {
	}


	public String EventDateString = "";
	
	public ColorTB ColorTB = new ColorTB();

	public ColorTB DefaultColor = new ColorTB();
	public long ID;
	/**
	 * The raw cursor row captured by the constructor. It stays empty when no cursor is given.
	 */
	String FullDBData = "";
	public boolean AllDay;
	public String ClassName;
	public String SyncID;
	/**
	 * Zero means the event has no date. The date and visibility methods treat it specially
	 * throughout.
	 */
	public long EventDate;
	public long EndDate;
	/**
	 * VisibleStartDate and VisibleEndDate bound the window that IsVisibleInWidget checks against
	 * the current time.
	 */
	public long VisibleStartDate;
	public long VisibleEndDate;
	int FilterCode;

	public int WidgetID;
	/**
	 * cWidgetID_EXTRA and EXTRA_WIDGET_ID hold the same key, so either one reads the same extra.
	 */
	static final String cWidgetID_EXTRA = "WidgetID";
	static final String EXTRA_WIDGET_ID = "WidgetID";
	static final String EXTRA_EVENT_ID = "ID";
	static final String EXTRA_SYNC_ID = "SyncID";
	static final String EXTRA_EVENT_DATE = "EventDate";
	static final String EXTRA_EVENT_CAPTION = "EventCaption";
	static final String EXTRA_CLASS_NAME = "ClassName";


	/**
	 * Leaves every date at 0. They only get values once Create runs on the finished object. Each
	 * call also advances the shared static MaxUniqueID counter.
	 */
	public Event( Cursor c, String className, long ID, boolean allDay, String eventDateString, ColorTB defaultColor, boolean withColorRect, long sortOrder, int filterCode) {
		this.ClassName = className;
		this.ID = ID;
		this.SyncID = null;
		this.AllDay = allDay;
		this.EventDate = 0;
		this.EndDate = 0;
		this.VisibleStartDate = 0;
		this.VisibleEndDate = 0;
		this.EventDateString = eventDateString;
		FilterCode = filterCode;
		WithColorRect = withColorRect;
		this.SortOrder = sortOrder;
		MaxUniqueID++;
		UniqueID = MaxUniqueID;
		this.DefaultColor = defaultColor;
		FullDBData = "";
		if ( c != null )
			FullDBData = EventList.GetCursorRowData(c);
	}
	public Calendar NotificationUpdate = null;
	
	private static int MaxUniqueID = 0;
	private static int MaxWidgetID = 0;

	/**
	 * Restarts widget numbering, so after a reset three SetWidgetID calls hand out 1, 2 and 3.
	 */
	static void ResetWidgetID() {
		MaxWidgetID = 0;
	}
	void SetWidgetID() {
		MaxWidgetID++;
		WidgetID = MaxWidgetID;
	}


	/**
	 * Forces DebugEventTitle on so the title lines are included, then restores the previous value,
	 * so the global flag is unchanged afterwards.
	 */
	String GetDebug2() {
		boolean b = DebugEventTitle;
		DebugEventTitle = true;

		String s = String.format( "Event: ClassName=%s \n", ClassName );
		s += GetDebug() + System.getProperty("line.separator");

		DebugEventTitle = b;
		return s;
	}

	static boolean DebugEventTitle = false;

	/**
	 * Reads global state (interval array, visibility, filter), so the event list must already
	 * exist. When DebugEventTitle is set, GetCaptionForID appears twice.
	 */
	public String GetDebug() {
		StringBuilder result = new StringBuilder();
		result.append( String.format("ClassName=%s, \n", ClassName ) );
		result.append( String.format( "ID=%d, \n", ID ) );
		result.append( String.format( "UniqueID=%d, \n", UniqueID ) );
		result.append( String.format( "WidgetID=%d, \n", WidgetID ) );
		result.append( String.format( "GetDaysTo=%d, \n", GetDaysTo() ) );
		result.append( String.format( "EventDateString=%s, \n", EventDateString ) );
		result.append( String.format( "EventDate=%s, \n", DateTime.ToString( EventDate ) ) );
		result.append( String.format( "EndDate=%s, \n", DateTime.ToString( EndDate ) ) );
		if ( DebugEventTitle )
			result.append( String.format( "Title=%s, \n", GetEventCaption( true, false, false ) ) );
		if ( DebugEventTitle )
			result.append( String.format( "GetCaptionForID()=%s, \n", GetCaptionForID() ) );
		result.append( String.format( "IsHidden=%b, \n", EventVisibility.IsHidden( this ) ) );
		result.append( String.format( "VisibleStartDate=%s, \n", DateTime.ToString( VisibleStartDate ) ) );
		result.append( String.format( "VisibleEndDate=%s, \n", DateTime.ToString( VisibleEndDate ) ) );
		result.append( String.format( "NotificationUpdate=%s, \n", DateTime.ToString( NotificationUpdate ) ) );
		result.append( String.format( "IsInPeriod()=%s, \n", IsInPeriod() ) );
		result.append( String.format( "IsVisibleInWidget()=%b, \n", IsVisibleInWidget() ) );
		result.append( String.format( "SortOrder=%d, \n", SortOrder ) );
		result.append( String.format( "Interval=%.2f, \n", Global.EventList().IntervalArray.GetEventInterval( this ) ) );
		result.append( String.format( "GetCaptionForID=%s, \n", GetCaptionForID() ) );
		result.append( String.format( "GetIDForVisibility=%s, \n", GetIDForVisibility() ) );
		if ( this.DebugString.length() > 0 )
			result.append( String.format( "DebugString=%s, \n", this.DebugString ) );
		return result.toString();
	}

	private String DebugString = "";

	public void AddDebugString( String s ) {
		// The leading newline puts each added entry on its own line. GetDebug prints DebugString
		// only once something has been added.
		DebugString += "\n" + s;
	}


	public abstract String GetCaptionForID();

	public void SetupTextView(TextView textView) {
		// Hidden events turn opaque grey. Otherwise the text view keeps whatever colour it already
		// had.
		if (EventVisibility.IsHidden( this ))
			textView.setTextColor( 0xFF888888 );
	}

	boolean WithColorRect = false;
	
	public int GetDaysTo() {
		return GetDaysTo( EventDate );
	}

	/**
	 * Counts days from the day start of Date to the saved today, giving 0 for an undated event.
	 * DaysToToString reads -1 as yesterday and 1 as tomorrow, so negative values are in the past.
	 */
	static int GetDaysTo( long Date ) {
		int Diff = 0;
		if ( Date != 0 ) {
			Diff = DateTime.GetDaysBetween( DateTime.GetDate( Date ), DateTime.SavedTodayLong );
		}
		return Diff;
	}
	
	/**
	 * Trace: with the split option on and Diff in -1, 0 or 1, only the yesterday/today/tomorrow
	 * word is produced. Otherwise, for events that have not yet occurred, the days-to text,
	 * weekday and date are each appended with a leading space and the result is trimmed. An
	 * occurred event outside the split range, or Date 0, gives an empty string.
	 */
	static String GetDateString( long Date, boolean isOccurred ) {
		final boolean showDaysTo = Global.GetPref( "eventListWidgetShowDaysTo", true );
		final boolean showDate = Global.GetPref( "eventListWidgetShowDate", true );
		final boolean showYear = Global.GetPref( "eventListWidgetShowYear", false );
		final boolean showWeekDay = Global.GetPref( "eventListWidgetShowWeekDay", true );
		final boolean showFullWeekDay = Global.GetPref( "eventListWidgetFullWeekDay", false );
		final boolean split = Global.GetPref( "eventListWidgetYesterdayTodayTomorrow", true );
		final String format = Global.Prefs_2.getString("eventListWidgetDateFormat", "D MMMMMM" );
		int Diff = 0;
		StringBuilder result = new StringBuilder();
		if ( Date != 0 ) {
			Diff = GetDaysTo( Date );

			if ( split && ( Diff == 0 || Diff == 1 ||  Diff == -1 ) )
				result.append( DaysToToString( Date ) );
			else
				if ( ! isOccurred ) {
				 if ( showDaysTo )
					 result.append( DaysToToString( Date ) );
				 if ( showWeekDay ) {
				 	if ( showFullWeekDay )
						result.append( " " + DateTime.ToWeekDay( Date ) );
					else
						result.append(" " + DateTime.ToWeekDayShort( Date ));
				 }
				 if ( showDate )
					result.append( " " + DateTime.ToDate( Date, format, showYear ) );
			}
		}
		return result.toString().trim();
	}

	static String DaysToToString( long Date ) {
		String result = "";
		boolean isShort = Global.GetPref( "shortDaysIntervalCaption", false );
		// For more than one day in the past, Bulgarian locales put the past word before the count.
		// Every other language puts it after, for example DaysToString(5) followed by the past
		// word when the event was 5 days ago.
		if ( GetDaysTo( Date ) < ( -1 ) ) {
			final String s = Locale.getDefault().getLanguage();
			if ( s.contains( "bg" ) )
				result = String.format( "%s %s", Global.Context.getString( R.string.timeIntervalInPast), DateTime.DaysToString( Math.abs(  GetDaysTo( Date ) ), isShort ) );
			else
				result = String.format( "%s %s", DateTime.DaysToString( Math.abs(  GetDaysTo( Date ) ), isShort ), Global.Context.getString( R.string.timeIntervalInPast) );
		} else if ( GetDaysTo( Date ) == ( -1 ) )
			result = Global.Context.getString( R.string.yesterday );
		else if ( GetDaysTo( Date ) == ( 0 ) )
			result = Global.Context.getString( R.string.today );
		else if ( GetDaysTo( Date ) == ( 1 ) )
			result = Global.Context.getString( R.string.tomorrow );
		else if ( GetDaysTo( Date ) > 1 ) {
			result = DateTime.DaysToString( Math.abs(  GetDaysTo( Date ) ), isShort );
			// Future intervals get the future word as a prefix, but only in long form. The short
			// form is the bare count.
			if ( !isShort )
				result = Global.Context.getString( R.string.timeIntervalInFuture ) + " " + result;
		}
		return result;
	}

	abstract int GetDaysBefore();

	/**
	 * Checks run in priority order. A newly added event is shown even if hidden. A hidden event is
	 * never shown otherwise. Always-visible events bypass the date window and the filter. Any
	 * other event must be inside its visible window (undated events skip this step) and pass the
	 * global filter.
	 */
	public boolean IsVisibleInWidget() {
		boolean result = true;
		if ( Global.EventList().IsNewlyAdded( this ) )
			result = true;
		else if (EventVisibility.IsHidden( this ) )
			result = false;
		else if ( IsAllwaysVisible )
			result = true;
		else {
			if ( EventDate != 0 )
				if ( result && DateTime.NowBetween( VisibleStartDate, VisibleEndDate ) )
					result = true;
				else
					result = false;
			if ( result )
				result = 
					Global.EventListFilter().IsVisible( this );
		}
		return result;
	}

	/**
	 * Undated events are always in the period. For example, with DaysAgo 2 and DaysInAdvance 30,
	 * GetDaysTo values from -2 to 30 inclusive pass.
	 */
	public boolean IsInPeriod() {
		boolean result = false;
		if ( EventDate == 0 )
			result = true;
		else if ( - EventGlobalPeriod.DaysAgo() <= GetDaysTo() && GetDaysTo() <= EventGlobalPeriod.DaysInAdvance() )
			result = true;
		return result;
	}

	/**
	 * True only for a non-all-day CalendarEvent dated today whose visible end is earlier than the
	 * saved current time.
	 */
	static boolean IsOccuredTodayEvent( Event e ) {
		boolean result = false;
		if ( e != null && e.ClassName.equals( "CalendarEvent" ) && e.GetDaysTo() == 0 && ! ((CalendarEvent.GoogleCalendarEvent)e).AllDay && e.VisibleEndDate < DateTime.SavedNowLong )
			result = true;
		return result;
	}

	static TextView AddSmallText(LinearLayout layout, int ResID) {
		return AddSmallText(layout, null, Gravity.LEFT, null, Global.String(ResID));
	}

	/**
	 * Every kind of link is auto-linked and shown light grey. The text colour comes from colorTB
	 * when one is given, otherwise from the theme menu colour.
	 */
	static TextView AddSmallText(LinearLayout layout, LinearLayout.LayoutParams params, int gravityFlag, ColorTB colorTB, String text ) {
		TextView result = new TextView( layout.getContext() );
		if ( params != null )
			layout.addView( result, params );
		else
			layout.addView( result );
		result.setAutoLinkMask( Linkify.ALL );
		result.setLinkTextColor( Color.LTGRAY );
		result.setText( text );

		if ( Build.VERSION.SDK_INT >= 11 )
			result.setTextIsSelectable( true );
		result.setFocusable( false );
		result.setFocusableInTouchMode( true );
		result.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewSmallFontSize() );
		result.setGravity( gravityFlag );
		result.setPadding( 10, 0, 10, 0 );

		result.setTextColor( colorTB != null ? colorTB.Text : Theme.GetMenuFontColor() );
		return result;
	}

	/**
	 * Unlike AddSmallText, this text never takes focus in touch mode. It is centred and uses the
	 * main font size.
	 */
	static TextView AddText(LinearLayout layout, LinearLayout.LayoutParams lp, String text ) {
		TextView result = new TextView( layout.getContext() );
		if ( lp != null )
			layout.addView( result, lp );
		else
			layout.addView( result );
		result.setText( text );
		if ( Build.VERSION.SDK_INT >= 11 )
			result.setTextIsSelectable( true );
		result.setFocusable( false );
		result.setFocusableInTouchMode( false );
		result.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
		result.setTextColor( Theme.GetMenuFontColor() );
		result.setGravity( Gravity.CENTER );
		result.setPadding( 10, 10, 10, 0 );
		return result;
	}

	static CheckBox AddCheckBox(LinearLayout layout, LinearLayout.LayoutParams lp, int ResID ) { 
		return AddCheckBox( layout, lp, Global.String(ResID) );
	}
	
	/**
	 * The check box is styled before it is added, and the layout params are optional.
	 */
	static CheckBox AddCheckBox(ViewGroup layout, LinearLayout.LayoutParams lp, String text ) {
		CheckBox result = new CheckBox( layout.getContext() );
		result.setText( text );
		result.setTextSize( TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
		result.setTextColor( Theme.GetMenuFontColor() );
		if ( lp != null )
			layout.addView( result, lp );
		else
			layout.addView( result );
		return result;
	}

	/**
	 * Does nothing without an activity.
	 */
	protected void AddImageViewToListView(LinearLayout layout, Activity activity) {
		if ( activity != null )
			EventImage.AddImageViewToListView( this, layout, activity );
	}

	void SetupIntent( Intent intent ) {
		intent.putExtra( EXTRA_EVENT_ID, ID );
		intent.putExtra( EXTRA_SYNC_ID, SyncID );
		intent.putExtra( EXTRA_CLASS_NAME, ClassName );
		intent.putExtra( EXTRA_WIDGET_ID, WidgetID );
	}

	/**
	 * Unlike the instance version, this puts the widget ID in as a String extra rather than an
	 * int.
	 */
	static void SetupIntent( Intent intent, long id, String syncID, String className, String widgetID ) {
		intent.putExtra( EXTRA_EVENT_ID, id );
		intent.putExtra( EXTRA_SYNC_ID, syncID );
		intent.putExtra( EXTRA_CLASS_NAME, className );
		intent.putExtra( EXTRA_WIDGET_ID, widgetID );
	}
	
	/**
	 * Draws a square icon sized to screen width divided by prn_width_height; for example, 1080 px
	 * wide and a divisor of 10 gives 108×108. Nothing is added when there is no activity.
	 */
	static void AddSmallImage( final LinearLayout layout, Activity activity, int resID, int prn_width_height ) {
		if ( activity == null )
			return;
		final ImageView image = new ImageView( layout.getContext() );
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	final int size = displaymetrics.widthPixels;
		layout.addView( image, size / prn_width_height, size / prn_width_height );
		image.setImageResource( resID  );
		image.setPadding( 0, 0, 10, 0 );
	}

	/**
	 * The default visibility key is the ID as text. Subclasses can override it to use a different
	 * key.
	 */
	String GetIDForVisibility() {
		return String.valueOf( ID );
	}

	long SortOrder = 0;

	boolean Removed = false;

	/**
	 * Clears both caches. InvalidateListViewCache clears only the list-view cache.
	 */
	void InvalidateCache() {
		this.mCachedListView = null;
		this.mCachedScrollRemoteViews = null;
	}

	boolean CacheListView = false;
	/**
	 * Transient, so a deserialized event starts with no cached view.
	 */
	private transient ViewGroup mCachedListView = null;
	ViewGroup CachedListView() {
		return mCachedListView;
	}

	private transient RemoteViews mCachedScrollRemoteViews = null;
	RemoteViews CachedScrollRemoteViews() {
		return mCachedScrollRemoteViews;
	}
	/**
	 * Without a scroll item, or outside the today border, the click is set through
	 * Widget.SetOnClick. Otherwise the fill-in intent is wrapped in its own PendingIntent. Both
	 * open the context menu for this event's date.
	 */
	void SetupPendingIntent( RemoteViews view, int id, ScrollRemoteViewsFactory.ScrollItem scrollItem, boolean scrollInTodayBorder ) {
		if ( scrollItem == null || ! scrollInTodayBorder )
			Widget.SetOnClick( view, id, EventListView.CreateContextMenuIntent(EventDate, this), scrollItem );
		else
			view.setOnClickPendingIntent( id, Widget.CreatePIntent(Widget.GetFillInIntent( EventListView.CreateContextMenuIntent(EventDate, this), scrollItem)) );
	}
	void SetRemoteViewText( String text, RemoteViews views, int id, float fontSize, boolean fillParent ) {
		Widget.SetupTextView( text, views, id, fontSize, Global.EventListView.IsSingleLine( this ) );
		// Event colours apply only while this preference is on (default true). The background is
		// filled only when fillParent is set.
		if ( Global.GetPref( "eventListViewColorEventText", true ) ) {
			views.setTextColor( id, this.ColorTB.Text );
			if ( fillParent )
				Widget.SetBackGroundColor( views, id, this.ColorTB.Background );
		}
	}

	void SetRemoteViewsCache(RemoteViews remoteViews) {
		mCachedScrollRemoteViews = remoteViews;
	}
	
	void SetListViewCache(ViewGroup layout) {
		mCachedListView = layout;
	}
	
	public void InvalidateListViewCache() {
		mCachedListView = null;
	}

	/**
	 * Only all-day events or events not dated today are cached. A timed event dated today is never
	 * cached.
	 */
	public boolean IsCacheRemoteViews() {
		return AllDay || ! DateTime.IsTodayDate( EventDate );
	}

	int SmallImageID = 0;
	
	boolean IsPI = true;

	String GetWidgetInfo() {
		// Returns an empty string by default.
		return "";
	}


}
