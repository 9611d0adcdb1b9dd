/*
 * An activity that lists every event by day, built entirely in code: a shared adapter list
 * overlaid with a status label and a bottom toolbar, plus a hint row with a Cancel button below.
 * It observes the global event list's Observable, and each notification refreshes the controls and
 * restores the scroll position to a remembered day and pixel offset. While it is resumed it
 * switches the global period to the full interval and reloads events; destroying it switches back.
 * Stopping it drops the adapter's activity reference and per-event list-view caches, which
 * onCreate rebuilds.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
    private TextView LabelHint = null;
    private LinearLayout HintLayout = null;
    private Button BtnBack = null;
    private TextView LabelStatus = null;
    /**
     * Date of the day row shown first, or -1 until known; update scrolls back to it unless told to
     * move to today.
     */
    private long LastDate = -1;
    /**
     * Pixel offset of the first visible row's top from the list's top padding, taken when
     * scrolling stops; negative when that row is partly scrolled off, e.g. top 30px above padding
     * gives -30.
     */
    private int LastScrollDY = 0;
    /**
     * Static, so it can be read without an instance: true while the user drags or flings, false
     * once scrolling is idle.
     */
    static boolean Busy = false;
    private ImageView BtnSetEventFilterByDefault;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.Init(this);
        
        EventLog.Write("AllEventList.create");

        // Static link from the adapter to this activity; cleared in onStop and set again in
        // onResume.
        AllEventListAdapter.Activity = this;

        LinearLayout layoutTotal = new LinearLayout(this);
        layoutTotal.setOrientation(LinearLayout.VERTICAL);

        FrameLayout layout = new FrameLayout(this);
        layoutTotal.addView(layout, -1, -1);
       
        ListView  = new ListView(this);
        // The adapter belongs to the global event list and is reused across instances of this
        // activity, not created here.
        ListView.setAdapter(Global.EventList().AllEventListAdapterObj);

        // Opens on today's row when the adapter knows it, and records today as LastDate so the
        // first update keeps that position.
        if (Global.EventList().AllEventListAdapterObj.TodayItemPosition != -1) {
            ListView.setSelection(Global.EventList().AllEventListAdapterObj.TodayItemPosition);
            LastDate = DateTime.SavedTodayLong;
        }
        
        ListView.setFastScrollEnabled(false);
        ListView.setDividerHeight(0);
        
        layout.addView(ListView);
        
        LabelStatus = new TextView(this);
        // The status label floats over the list in the top-left corner of the frame, with a 10px
        // margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        params.setMargins(10,10,10,10);
        layout.addView(LabelStatus, params);
        LabelStatus.setText("Status");
        LabelStatus.setBackgroundColor(Theme.GetMenuBackgroundColor());
        LabelStatus.setTextColor(Theme.GetMenuFontColor());

        HintLayout = new LinearLayout(this);
        layoutTotal.addView(HintLayout);
        HintLayout.setOrientation(LinearLayout.HORIZONTAL);
        HintLayout.setPadding(10, 0, 10, 0);

        // This hint row with Cancel is visible only while a calendar event is being moved;
        // ShowControls toggles it.
        LabelHint = Event.AddText(HintLayout, null, "");
        Button BtnCancel = MainActivity.CreateButton();
        HintLayout.addView(BtnCancel);
        BtnCancel.setGravity(Gravity.RIGHT);
        BtnCancel.setText(R.string.cancel);
        BtnCancel.setSingleLine();
        // Cancel leaves move mode by resetting the moved event id to -1, redraws rows so any mark
        // on the moved event goes, then closes and goes home.
        BtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                EventList.MovedCalendarEventID = -1;
                ListView.invalidateViews();
                AllEventList.this.finish();
                ContextMenu.GoHome(null);
            }
        });

        ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Started from the application context rather than the activity, which Android
                // only allows with FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(getApplicationContext(), ContextMenu.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("FromWidget", false);
                intent.putExtra("ShowShopperListVisibility", false);
                getApplicationContext().startActivity(intent);
            }
        });
        ListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState){
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        Busy = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        Busy = false;
                        view.invalidateViews();
                        // On idle, remember which day is at the top and how far its row is
                        // shifted, so later updates can put the list back exactly.
                        LastDate = Global.EventList().AllEventListAdapterObj.DayList.get(ListView.getFirstVisiblePosition()).Date;
                        View v = ListView.getChildAt(0);
                        // getChildAt(0) is null when no rows are laid out, so the offset falls
                        // back to 0.
                        LastScrollDY = (v == null) ? 0 : v.getTop() - ListView.getPaddingTop();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        Busy = true;
                        break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Locked on the event list while iterating it; each event's cache is cleared, and flagged
        // events get their list row built ahead of time.
        synchronized(Global.EventList()) {
            for(Event event: Global.EventList().List) {
                event.InvalidateCache();
                if ( event.CacheListView )
                    event.SetListViewCache( Global.EventList().AllEventListAdapterObj.CreateEventView( event, 5 ) );
            }
        }

        LinearLayout layoutButtons = new LinearLayout(this);
        layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
        layoutButtons.setBackgroundColor(Theme.GetMenuBackgroundColor());
        // The toolbar sits on the bottom edge of the frame, drawn over the end of the list.
        layout.addView(layoutButtons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        BtnBack = MainActivity.CreateButton();
        BtnBack.setText(R.string.back);
        BtnBack.setTypeface(Typeface.DEFAULT_BOLD);
        layoutButtons.addView(BtnBack);
        BtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        int size = MainActivity.DpToPx(40);

        Global.EventListFilter();
        BtnSetEventFilterByDefault = AppSelectPreference.AddImageView(layoutButtons, android.R.drawable.btn_star_big_on, size);
        BtnSetEventFilterByDefault.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Global.EventListFilter().SetFilterByDefault();
            }
        });

        ContextMenu.AddAppShortcut(this, layoutButtons, "notExists", AppSelectPreference.cAddCalendarEventDialog, null, null, size);
        ContextMenu.AddAppShortcut(this, layoutButtons, "notExists", AppSelectPreference.cEventFilter, null, null, size);
        ContextMenu.AddAppShortcut(this, layoutButtons, "notExists", AppSelectPreference.cOpenSetup, null, null, size);
        ContextMenu.AddAppShortcut(this, layoutButtons, "notExists", AppSelectPreference.cWebLoad, null, null, size);
        ContextMenu.AddAppShortcut(this, layoutButtons, "notExists", AppSelectPreference.cUpdateEvents, null, null, size);
        ContextMenu.AddAppShortcut(this, layoutButtons, "notExists", AppSelectPreference.cAdditionalActions, null, null, size);

        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        layoutTotal.setBackgroundColor(Theme.GetMenuBackgroundColor());
        setContentView(layoutTotal);
        ShowControls();

        // Registers first, then calls update once by hand so controls and position are applied
        // without waiting for a change.
        Global.EventList().Observable.addObserver(this);
        update(Global.EventList().Observable, null);
        
        EventLog.Write("AllEventList.cache finished");

    }

    private void ShowControls() {
        // Move mode: MovedCalendarEventID other than -1 shows the paste hint and hides Back, so
        // leaving goes through Cancel.
        if (EventList.MovedCalendarEventID != -1)  {
            HintLayout.setVisibility(View.VISIBLE);
            LabelHint.setText(R.string.tapOnDayToPasteCalendarEvent);
            BtnBack.setVisibility(View.GONE);
        } else {
            HintLayout.setVisibility(View.GONE);
            BtnBack.setVisibility(View.VISIBLE);
        }
        // The status label appears only while a progress message is non-empty.
        if (Global.WSStatusMessage.GetProgressMessage().length() > 0) {
            LabelStatus.setVisibility(View.VISIBLE);
            LabelStatus.setText(Global.WSStatusMessage.GetProgressMessage());
        } else
            LabelStatus.setVisibility(View.GONE);
        // The star, which makes the current filter the default, is hidden when the filter already
        // is the default.
        if ( Global.EventListFilter().IsSetByDefault() )
            BtnSetEventFilterByDefault.setVisibility(View.GONE);
        else
            BtnSetEventFilterByDefault.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {

        // Undoes the full-interval mode set in onResume and unregisters, so the event list stops
        // notifying a destroyed activity.
        EventGlobalPeriod.SetFullInterval( false );
        Global.EventList().Observable.deleteObserver(this);

        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        AllEventListAdapter.Activity = this;

        // Reloads only when the full interval was not already on, so returning from another screen
        // does not reload events again.
        boolean isFullInterval = EventGlobalPeriod.IsFullInterval();
        if ( ! isFullInterval ) {
            EventGlobalPeriod.SetFullInterval( true );
            EventList.Update( R.string.allEventList );
        }
    }
    @Override
    public void onStop() {
    	super.onStop();
        // Besides the adapter link, frees images and every event's cached row; onCreate rebuilds
        // these caches, and onResume sets the link again.
        AllEventListAdapter.Activity = null;
        EventImage.ClearImageCache();
        
        synchronized(Global.EventList()) {
        	for ( Event event : Global.EventList().List ) 
        		event.InvalidateListViewCache();
        		
        }
        EventLog.Write("AllEventList.stop");
    }
	@Override
	public void update(Observable observable, Object data) {
		// Notifications from any other Observable are ignored.
		if ( observable == Global.EventList().Observable ) {

            // A MoveToToday action jumps to today's row; anything else, including the null from
            // onCreate, returns to LastDate.
            final long date = data == EventList.ObservableAction.MoveToToday ? DateTime.SavedTodayLong : LastDate;
		        ShowControls();

                ListView.invalidateViews();
                // Обновляем позицию списка
                final int pos = Global.EventList().AllEventListAdapterObj.GetItemIndexByDate( date );

                if ( pos != -1 ) {
                    // A fresh row view is built and measured off-screen only to learn its height;
                    // before layout the list width is 0, so width is left unspecified.
                    final View itemView =
                            ListView.getAdapter().getView(
                                    pos,
                                    null,
                                    ListView );
                    final int listWidth = ListView.getWidth();
                    itemView.measure(
                            View.MeasureSpec.makeMeasureSpec(listWidth, listWidth > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    final int itemHeight = itemView.getMeasuredHeight();
                    // If the stored offset would push the whole row above the top it is selected
                    // flush to the top. Otherwise it is placed LastScrollDY pixels down.
                    if ( itemHeight <= -LastScrollDY )
                        ListView.setSelection(pos);
                    else
                        ListView.setSelectionFromTop(pos, LastScrollDY);

                }

		}
	}


}
