/*
 * Activity that shows every event in a ListView backed by the shared adapter held by
 * Global.EventList(), with a hint bar for moving a calendar event and a bottom bar of shortcut
 * buttons. It registers as an observer of the event list and, on each Update notification,
 * refreshes its controls and redraws rows while keeping the scroll position saved when scrolling
 * last stopped. Row views are pre-built into per-event caches in onCreate and dropped again in
 * onStop, both while holding the event list's lock. The static AllEventListAdapter.Activity points
 * at this activity between onCreate or onResume and onStop.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

public class AllEventList extends Activity implements Observer {
	ListView ListView = null;
	TextView LabelHint = null;
	LinearLayout HintLayout = null;
	Button BtnBack = null;
	private TextView LabelStatus = null;
	/**
	 * True while the list is flung or dragged by touch, false once scrolling goes idle.
	 */
	static boolean Busy = false; 
	/**
	 * First visible row at the last idle scroll, or -1 when none is known yet.
	 */
	private int LastPosition = -1;
	/**
	 * Pixel offset of that row's top from the list's top padding; it is negative when the row is
	 * partly scrolled off.
	 */
	protected int LastScrollDY = 0;
    private ImageView BtnSetEventFilterByDefault;

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		Global.Init( this );
		EventLog.Write( "AllEventList.create" );
		AllEventListAdapter.Activity = this;

		LinearLayout outerLayout = new LinearLayout( this );
		outerLayout.setOrientation( LinearLayout.VERTICAL );

		FrameLayout frame = new FrameLayout( this );	
		outerLayout.addView( frame, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		
		ListView = new ListView( this );
		ListView.setAdapter( Global.EventList().AllEventListAdapterObj );
		// -1 means the adapter found no row for today, so the list is left at its start.
		if ( Global.EventList().AllEventListAdapterObj.TodayItemPosition != -1 ) {
			ListView.setSelection( Global.EventList().AllEventListAdapterObj.TodayItemPosition );
			LastPosition = Global.EventList().AllEventListAdapterObj.TodayItemPosition;
		}
		
		ListView.setFastScrollEnabled( false );
		ListView.setDividerHeight( 0 );
		frame.addView( ListView );

		LabelStatus = new TextView( this );
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.LEFT);
		param.setMargins( 10, 10, 10, 10 );
		frame.addView( LabelStatus, param );
		LabelStatus.setText( "Status" );
		LabelStatus.setBackgroundColor( Theme.GetMenuBackgroundColor() );
		LabelStatus.setTextColor( Theme.GetMenuFontColor() );
		
		HintLayout = new LinearLayout( this );
		outerLayout.addView( HintLayout );
		HintLayout.setOrientation( LinearLayout.HORIZONTAL );
		HintLayout.setPadding( 10, 0, 10, 0 );
		LabelHint = Event.AddText( HintLayout, null, "" );
		Button btnCancelHint = MainActivity.CreateButton();
		HintLayout.addView( btnCancelHint );
		btnCancelHint.setGravity( Gravity.RIGHT );
		btnCancelHint.setText( R.string.cancel );
		btnCancelHint.setSingleLine();
		btnCancelHint.setOnClickListener( new View.OnClickListener() {
			
			@Override 
			public void onClick(View arg0) {
				// -1 marks that no calendar event is being moved, which also hides the hint bar in
				// ShowControls.
				EventList.MovedCalendarEventID = -1; 
				ListView.invalidateViews();
            	finish();
				ContextMenu.GoHome( null );
            	
			}
		} );
		
		ListView.setOnItemClickListener( new OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long ID ) {
				// Открыть контекстное меню
				Intent intent = new Intent( getApplicationContext(), ContextMenu.class );
				// The activity is started from the application context rather than an Activity,
				// which Android only allows with FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				intent.putExtra( "FromWidget", false );
				intent.putExtra( "ShowShopperListVisibility", false );
				getApplicationContext().startActivity( intent );
			}
		} );

		ListView.setOnScrollListener( new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged( AbsListView view, int scrollState ) {
				switch ( scrollState ) {
					case OnScrollListener.SCROLL_STATE_FLING: Busy = true; break;
					case OnScrollListener.SCROLL_STATE_IDLE: Busy = false;
                        ListView.invalidateViews();
						LastPosition = ListView.getFirstVisiblePosition();
						View v = ListView.getChildAt(0);
						// For example a first child with top -35 and no padding saves -35, so
						// setSelectionFromTop later restores the half-hidden row exactly.
						LastScrollDY = (v == null) ? 0 : (v.getTop() - ListView.getPaddingTop());
						break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: Busy = true;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		// Locking the event list keeps other holders of the same lock from changing List while it
		// is iterated and each event's cache is rebuilt.
		synchronized ( Global.EventList() ) {
			for ( Event event : Global.EventList().List ) {
				event.InvalidateCache();
				if ( event.CacheListView )
					event.SetListViewCache( Global.EventList().AllEventListAdapterObj.CreateEventView( event, 5) );
			}
		}	
		LinearLayout bottomLayout = new LinearLayout( this );
		bottomLayout.setOrientation( LinearLayout.HORIZONTAL );
		bottomLayout.setBackgroundColor( Theme.GetMenuBackgroundColor() );
		frame.addView( bottomLayout, new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM ) );
		
		BtnBack = MainActivity.CreateButton();
		BtnBack.setText( R.string.back );
		BtnBack.setTypeface( Typeface.DEFAULT_BOLD );
		bottomLayout.addView( BtnBack );
		BtnBack.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		} );
		
		int size = MainActivity.DpToPx( 40 );

		Global.EventListFilter();
		BtnSetEventFilterByDefault = AppSelectPreference.AddImageView( bottomLayout, android.R.drawable.btn_star_big_on, size );
		BtnSetEventFilterByDefault.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				Global.EventListFilter().SetFilterByDefault();
			}
		} );

		ContextMenu.AddAppShortcut( this, bottomLayout, "notExists", "addCalendarEventDialog", null, null, size );
		ContextMenu.AddAppShortcut( this, bottomLayout, "notExists", "eventFilter",	null, null, size );
		ContextMenu.AddAppShortcut( this, bottomLayout, "notExists", "openSetup", null, null, size );
		ContextMenu.AddAppShortcut( this, bottomLayout, "notExists", "updateEvents", null, null, size );
		ContextMenu.AddAppShortcut( this, bottomLayout, "notExists", "additionalActions", null, null, size );

		// Android requires window features to be requested before setContentView, so this must
		// stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		outerLayout.setBackgroundColor( Theme.GetMenuBackgroundColor() );
		setContentView( outerLayout );
		ShowControls();
		Global.EventList().Observable.addObserver( this );
		// Passing null data skips the Update branch, leaving only the jump-to-today check.
		update(  Global.EventList().Observable, null );
		EventLog.Write( "AllEventList.cache finished" );
	}

	/**
	 * Chooses between the move-event hint and the Back button, shows the status label only when a
	 * progress message is non-empty, and hides the star button when the filter is already the
	 * default one.
	 */
	void ShowControls() {
		if ( EventList.MovedCalendarEventID != -1 ) {
			HintLayout.setVisibility( View.VISIBLE );
			LabelHint.setText( R.string.tapOnDayToPasteCalendarEvent );
			BtnBack.setVisibility( View.GONE );
		}
		else {
			HintLayout.setVisibility( View.GONE );
			BtnBack.setVisibility( View.VISIBLE );
		}
		if ( Global.WSStatusMessage.GetProgressMessage().length() > 0 ) {
			LabelStatus.setVisibility( View.VISIBLE );
			LabelStatus.setText( Global.WSStatusMessage.GetProgressMessage() );
		}
		else
			LabelStatus.setVisibility( View.GONE );

        if ( Global.EventListFilter().IsSetByDefault() )
            BtnSetEventFilterByDefault.setVisibility( View.GONE );
        else
            BtnSetEventFilterByDefault.setVisibility( View.VISIBLE );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AllEventListAdapter.Activity = this;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Clearing the static reference and the image and row caches releases views built for this
		// activity while it is not visible; onResume sets the reference again.
		AllEventListAdapter.Activity = null;
		EventImage.ClearImageCache();
		synchronized ( Global.EventList() ) {
			for( Event event: Global.EventList().List )
				event.InvalidateListViewCache();
		}
		EventLog.Write( "AllEventList.stop");
	}

	@Override
	public void onDestroy() {
		// Observable keeps a reference to each observer, so removing it here stops notifications
		// reaching a destroyed activity.
		Global.EventList().Observable.deleteObserver( this );
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data ) {
		// Notifications from any other observable are ignored.
		if ( observable == Global.EventList().Observable ) {
			if ( data == EventList.ObservableAction.Update ) {
				ShowControls();
				ListView.invalidateViews();
				// The position is restored only while it is still inside the adapter's count,
				// because the list may have shrunk. With no saved offset the row is just selected;
				// otherwise it is placed at the saved offset from the top.
				if ( LastPosition != -1 && LastPosition < ListView.getAdapter().getCount() ) {
					if( LastScrollDY == 0 )
			    		 ListView.setSelection( LastPosition );
					else
						ListView.setSelectionFromTop( LastPosition, LastScrollDY );
				}
			}
			// Runs for any action: it jumps to today's row when no position was ever saved or when
			// MoveToToday is sent, but only if the adapter knows today's row.
			if ( ( LastPosition == -1 || data == EventList.ObservableAction.MoveToToday ) && ((AllEventListAdapter)ListView.getAdapter()).TodayItemPosition != -1 ) {
				ListView.setSelection( ((AllEventListAdapter)ListView.getAdapter()).TodayItemPosition );
			}
		}
	}


}
