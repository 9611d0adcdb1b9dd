/*
 * Keeps the per-category show/hide filters for the event list, builds the UI for toggling them,
 * and decides which events are visible. Create rebuilds a flat List of BaseFilter objects, each
 * tied by GroupID to a Group in GroupList. Some filters are created here and others are owned by
 * routes, cities, docs, diaries, task lists and TV schedules. Each filter keeps its IsShown,
 * IsDefault and LastChangedDate state in preferences under keys built from its filter code and ID.
 * IsVisible reads that state for every event drawn. The dialog or context-menu views change it,
 * and then Save persists it and FilterWSNeedUpdate marks the dependent views for refresh.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class EventListFilter  implements Serializable {

    public static final String Key = "eventListFilter";
    public static final String KeyDefault = "eventListFilterDefault";

    /**
     * A header for one block of filters in the UI; a CaptionRes or ImageRes of 0 means no caption
     * text or no icon.
     */
    class Group implements Serializable
    {
        private int CaptionRes = 0;
        private long ID;
        private int ImageRes;
        /**
         * When true the group lists its old filters too; otherwise CreateView may fold them away
         * behind a ">>>" marker.
         */
        private  boolean mShowOld = false;

        public Group( int captionRes, int imageRes  ) {
            CaptionRes = captionRes;
            // IDs come from the shared static counter, so every Group built in the process gets a
            // distinct ID, and the counter is never reset when Create rebuilds the groups.
            ID = MaxID;
            MaxID++;
            ImageRes = imageRes;
        }
    };

    /**
     * The common filter: it hides events whose FilterCode equals EventFilterCode, and subclasses
     * override IsForEvent to match narrower sets of events.
     */
    class BaseFilter implements  Serializable
    {
        boolean IsShown = true;
        boolean IsDefault = true;
        String Caption;
        /**
         * -1 when built without a group; Create overwrites it for filters owned by other objects
         * so they point at the group built in the current pass.
         */
        long GroupID = -1;
        private String ID;
        private long LastChangedDate;
        long EventFilterCode;


        /**
         * State is loaded from preferences right here, so two filters with the same
         * EventFilterCode and id share one stored state.
         */
        public BaseFilter(Group group, String caption, String id, long eventFilterCode ) {
            if ( group != null )
                GroupID = group.ID;
            Caption = caption;
            ID = id;
            EventFilterCode = eventFilterCode;
            // With no stored value a base filter is both default-shown and shown; several
            // subclasses re-read these keys with false as the fallback.
            IsDefault = Global.GetPref(GetKeyIsDefault(), true );
            IsShown = Global.GetPref( GetKeyIsShown(), true );
            // An absent value reads as 0, which IsOld then treats as very old.
            LastChangedDate = Global.Prefs_2.getLong( GetKeyLastChangedDate(), 0 );
        }

        /**
         * Old means the last change from the default happened longer ago than the configured
         * number of days (5 when the setting is absent). A filter never changed has
         * LastChangedDate 0, so the difference equals the current time and it always counts as
         * old.
         */
        public boolean IsOld()
        {
            return (DateTime.NowLong() - LastChangedDate) >
                    (DateTime.MillsInDay * Global.GetPrefStringAsInt("eventFilterOldDelayInDays", 5) );
        }

        /**
         * For example, filter code 6 with id "Contact" gives "EventListFilter_6_Contact", and
         * IsShown is then stored under "EventListFilter_6_Contact_IsShown".
         */
        private String GetKey() { return "EventListFilter_" + EventFilterCode + "_" + ID; }
        protected String GetKeyIsShown() { return GetKey() + "_IsShown"; }
        protected String GetKeyIsDefault() { return GetKey() + "_IsDefault"; }
        private String GetKeyLastChangedDate() { return GetKey() + "_LastChangedDate" + "1"; }

        /**
         * Only puts values into the caller's editor; the outer Save applies it once for all
         * filters.
         */
        @SuppressLint("CommitPrefEdits")
        private void Save( SharedPreferences.Editor ed )
        {
            ed.putBoolean( GetKeyIsShown(), IsShown );
            ed.putBoolean( GetKeyIsDefault(), IsDefault );
            ed.putLong( GetKeyLastChangedDate(), LastChangedDate );
        }

        boolean IsForEvent( Event event ) {
            return event.FilterCode == EventFilterCode;
        }

        String FirstLetterToUpper( String str )
        {
            if ( str == null || str.length() == 0 )
                return "";
            return str.substring( 0, 1 ).toUpperCase() + str.substring(1);
        }

        /**
         * Outside the context menu, a filter whose default is hidden gets a "* " prefix, so
         * "weather" shows as "* Weather".
         */
        void UpdateCB( CheckBox cb, boolean fromContextMenu ) {
            if ( IsDefault || fromContextMenu ) {
                cb.setText( FirstLetterToUpper(Caption) );
            } else {
                cb.setText( "* " + FirstLetterToUpper(Caption) );
            }
            cb.setChecked( IsShown );
        }

        /**
         * The change time is stamped only when the filter moves away from its default. Switching
         * back to the default keeps the old stamp, and ResetOldItems relies on that to ignore
         * filters that are already at their default.
         */
        void SetIsShown( boolean value ) {
            IsShown = value;
            if ( IsShown != IsDefault )
                LastChangedDate = DateTime.NowLong();
        }

        /**
         * Hook for subclasses to add extra controls beside the checkbox; the base filter adds
         * nothing.
         */
        void CreateAdditionalView( LinearLayout hButtonLayout ) {

        };
    }


    static final int SetFiterByDefaultImageID = android.R.drawable.btn_star_big_on;
    /**
     * Width and height in dp of the icon shown in each group header.
     */
    static final int  cImageSizeDp = 20;
    /**
     * Source of Group IDs; see the Group constructor.
     */
    static long MaxID = 0;

    /**
     * Flat list of every filter in every group, in display order. Readers iterate clones of it
     * because Create clears and refills it in place.
     */
    ArrayList<BaseFilter> List =new ArrayList<BaseFilter>();
    /**
     * Assigned when weather is enabled but not added to List, so the list-driven checks and Save
     * never see it.
     */
    BaseFilter GenieWeatherFilter = null;
    /**
     * The named filters are set by Create only when their event type is enabled. IsVisible reads
     * the mark and doc-order filters directly because their IsForEvent never matches an event.
     */
    WeatherBalanceByHourlyFilter WeatherBalanceByHourlyFilter = null;
    BalanceBySchoolDiaryMarkFilter BalanceBySchoolDiaryMarkFilter = null;
    BalanceByDocOrderFilter BalanceByDocOrderFilter = null;

    ArrayList<Group> GroupList =new ArrayList<Group>();

    /**
     * Rebuilds GroupList and List from scratch. Groups and their filters are added in the order
     * the UI shows them, and each block is added only when its event type is enabled. It ends by
     * reverting filters that have been off their default too long and by logging how long the pass
     * took.
     */
    void Create() {
        final long timerStart = DateTime.NowLong();
        Group group;
        Group group_local;
        {
            GroupList.clear();
            List.clear();
            // The first group has no caption or icon and holds the simple type-wide filters.
            GroupList.add( group = new Group( 0, 0) );

            if ( ContactEvent.ShowEventType() )
                List.add( new BaseFilter( group, Global.Context.getString( R.string.contactEvents ), "Contact", 6L ) );

            if ( Orthodoxy.ShowEventType() )
                List.add( new BaseFilter( group, Global.Context.getString( R.string.orthodoxyEvents ), "Orthodoxy", 4L ) );

            if ( NameDayEvent.ShowEventType() )
                List.add( new BaseFilter( group, Global.Context.getString( R.string.nameDay ), "NameDay", 7L ) );


            if ( Global.GetPref("eventListWidgetShowBalanceBY", false ) || Global.GetPref("eventListWidgetShowAnyBalance", false ) )
                List.add( new BaseFilter( group, Global.Context.getString( R.string.balance ), "Balance", 5L ) );

            if ( BalanceBYWeather.ShowEventType() ) {
                GroupList.add( group_local = new Group( R.string.weather, R.drawable.gismeteo_weather_minicloud ) );
                GenieWeatherFilter = new BaseFilter( group_local, Global.Context.getString( R.string.weather), "GenieWeather", 3L );
                if ( BalanceBYWeather.ShowEventType() ) {
                    WeatherBalanceByHourlyFilter = new WeatherBalanceByHourlyFilter( group_local );
                    List.add( WeatherBalanceByHourlyFilter );
                    // City filters belong to the city objects; only their GroupID is updated so
                    // they fall under this pass's weather group.
                    for ( BalanceBYWeather.City city : Global.Store.WSBalanceBYWeather.CityList.values() ) {
                        List.add( city.Filter );
                        city.Filter.GroupID = group_local.ID;
                    }
                }
            }



            if ( Transport.ShowEventType()  ) {
                GroupList.add( group_local = new Group( R.string.suburban, R.drawable.pref_train_green ) );
                // The route map is read under its own lock. The routes are split into two passes,
                // suburban routes first under their own header and then every other route type
                // under the bus header.
                synchronized (Global.Store.Transport) {
                    for ( Transport.Route item : Global.Store.Transport.RouteIDList.values() )
                        if ( item.RouteType_2 == Transport.RouteType.Suburban ) {
                            List.add(item.Filter);
                            item.Filter.GroupID = group_local.ID;
                        }
                    GroupList.add(group_local = new Group( R.string.bus, R.drawable.small_bus_1 ));
                    for ( Transport.Route item : Global.Store.Transport.RouteIDList.values() )
                        if ( item.RouteType_2 != Transport.RouteType.Suburban ) {
                            List.add(item.Filter);
                            item.Filter.GroupID = group_local.ID;
                        }
                }
            }

            if ( BalanceByDoc.ShowEventType() ) {
                GroupList.add( group_local = new Group( R.string.doc, R.drawable.pref_help_white  ) );

                List.add( BalanceByDocOrderFilter = new BalanceByDocOrderFilter( group_local ) );

                // The doc list is read while holding the lock on the BalanceByDoc object.
                synchronized ( Global.BalanceByDoc() ) {
                    for ( BalanceByDoc.Doc item : Global.BalanceByDoc().List.values() ) {
                        List.add( item.Filter );
                        item.Filter.GroupID = group_local.ID;
                    }
                }
            }


            if ( BalanceByDiary.ShowEventType() ) {
                GroupList.add( group_local = new Group( R.string.schoolDiary, R.drawable.pref_school  ) );

                List.add( BalanceBySchoolDiaryMarkFilter = new BalanceBySchoolDiaryMarkFilter( group_local ) );

                for ( BalanceByDiary.Diary item : Global.BalanceByDiary().List.values() ) {
                    List.add( item.Filter );
                    item.Filter.GroupID = group_local.ID;
                }
            }

            if ( CalendarEvent.ShowEventType() ) {
                GroupList.add(group_local = new Group( R.string.calendarEvents, R.drawable.pref_calendar ));
                // Only calendars ticked in CalendarSelectPreference get a filter. A null cursor
                // adds no filters, but the calendar group header is still added.
                Cursor cur = CalendarEvent.GetCalendarListCursor();
                String fnCaption = CalendarEvent.GetCalendarCaptionFieldName();
                if ( cur != null ) {
                    if ( cur.getCount() > 0 ) {
                        while ( cur.moveToNext() ) {
                            long ID = cur.getLong( cur.getColumnIndex( "_ID" ) );
                            if ( CalendarSelectPreference.IsIDInList( ID ) ) {
                                List.add( new CalendarFilter( group_local, ID, cur.getString( cur.getColumnIndex( fnCaption ) ) ) );
                            }
                        }
                    }
                    // The cursor is closed once the loop ends, including when it held no rows.
                    EventList.CloseCursor(cur);
                }
            }

            if ( TaskEvent.ShowEventType() ) {
                GroupList.add(group_local = new Group( R.string.taskEvents, R.drawable.pref_task ));
                if ( GTasksEvent.ShowEventType() )
                    for ( TaskList item : GTasksEvent.TaskListList ) {
                        List.add( item.Filter );
                        item.Filter.GroupID = group_local.ID;
                    }
                if ( TickTaskEvent.ShowEventType() )
                    for ( TaskList item : TickTaskEvent.TaskListList ) {
                        List.add( item.Filter );
                        item.Filter.GroupID = group_local.ID;
                    }
                if ( CalenGooEvent.ShowEventType() )
                    List.add( new BaseFilter( group_local, Global.Context.getString( R.string.taskEvents ), "Task", 9L ) );
            }

            if ( BalanceByTV.ShowEventType() ) {
                GroupList.add( group_local = new Group( R.string.tvShedule, R.drawable.pref_tv_small ) );
                // Each schedule contributes its two own filters, then one new type filter per
                // known TV type. The flag is true only for the single fixed type name given in the
                // literal.
                for ( BalanceByTV.Shedule item : Global.BalanceByTV().SheduleIDList.values() ) {
                    List.add( item.ShowSelectedFilter );
                    item.ShowSelectedFilter.GroupID = group_local.ID;
                    List.add( item.ShowNowPlayingFilter );
                    item.ShowNowPlayingFilter.GroupID = group_local.ID;
                    for (String type : Global.BalanceByTV().TypeList)
                        List.add( item.new TVTypeFilter( group_local, type, type.equals("другое") ) );
                }
            }


            // Runs after the list is complete so that the time-based reset covers every filter
            // just loaded.
            ResetOldItems();

            EventLog.Write( "EventListFilter.CreateList()" + String.format(", %d ms, ", DateTime.NowLong() - timerStart ) );
        }

    }

    /**
     * Checks run in a fixed order and the first match decides. Selected suburban events are always
     * shown. Diary events with a mark are shown while the mark filter is on. Doc-order events
     * follow their filter exactly. Selected TV events are shown if any schedule's show-selected
     * filter is on. Otherwise an event is hidden if any hidden filter claims it; for example, an
     * event with FilterCode 6 is hidden while the Contact filter is unchecked.
     */
    boolean IsVisible( Event aEvent ) {
        if ( List != null ) {
            if ( aEvent instanceof Transport.SuburbanEvent ) {
                Transport.SuburbanEvent event = (Transport.SuburbanEvent) aEvent;
                if (event.IsSelected() )
                    return true;
            }
            if ( BalanceBySchoolDiaryMarkFilter != null && BalanceBySchoolDiaryMarkFilter.IsShown )
                if ( (aEvent instanceof BalanceByDiary.Diary.DiaryEvent) && ((BalanceByDiary.Diary.DiaryEvent)aEvent).HasMark() )
                    return true;

            if ( ( (aEvent instanceof BalanceByDoc.DocOrderEvent) && BalanceByDocOrderFilter != null ) )
                return BalanceByDocOrderFilter.IsShown;

            if ( aEvent instanceof BalanceByTV.Shedule.TVEvent ) {
                // The schedule map is cloned before iterating so changes to it during the loop
                // don't affect this check.
                HashMap<Long, BalanceByTV.Shedule> list = (HashMap<Long, BalanceByTV.Shedule>) Global.BalanceByTV().SheduleIDList.clone();
                for ( BalanceByTV.Shedule shedule : list.values() )
                    if ( shedule.ShowSelectedFilter.IsShown ) {
                        BalanceByTV.Shedule.TVEvent event = (BalanceByTV.Shedule.TVEvent) aEvent;
                        if ( event.IsSelected() )
                            return true;
                    }
            }

            // A hidden filter always wins here: one unchecked match is enough to hide the event,
            // even if other matching filters are shown.
            ArrayList<BaseFilter> list = (ArrayList<BaseFilter>) List.clone();
            {
                for ( BaseFilter filter : list )
                    if ( filter != null && !filter.IsShown && filter.IsForEvent( aEvent )  )
                        return false;
            }
        }
        return true;
    }

    /**
     * True when every filter's shown state equals its default, and also for an empty list.
     */
    boolean IsSetByDefault() {
        if ( List != null ) {
            ArrayList<BaseFilter> list = (ArrayList<BaseFilter>) List.clone();
            for (BaseFilter filter : list) {
                if ( filter.IsShown != filter.IsDefault )
                    return false;
            }
        }
        return  true;
    }

    /**
     * Returns the captions of filters that are shown although their default is hidden, joined with
     * ", ". Two such filters captioned "A" and "B" give "A, B", and none gives an empty string.
     */
    String GetNonDefaultFilterCaptionList() {
        ArrayList<String> result = new ArrayList<String>();
        if ( List != null ) {
            ArrayList<BaseFilter> list = (ArrayList<BaseFilter>)List.clone();
            for (BaseFilter filter : list)
                if ( filter.IsShown && !filter.IsDefault )
                    result.add( filter.Caption );
        }
        return TextUtils.join(", ", result);
    }

    /**
     * Adds one button to the context menu layout that opens the full filter dialog over that
     * activity.
     */
    public void CreateContextMenuView( LinearLayout vLayout, final ContextMenu contextActivity ) {
            Button btn = MainActivity.CreateButton();
            vLayout.addView( btn );
            btn.setText( R.string.eventFilter );
            btn.setGravity(Gravity.CENTER);
            int cPadding = 10;
            btn.setPadding( cPadding, 0, cPadding, cPadding );
            btn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    OpenDialog ( contextActivity );
                }
            });
    }
    
    /**
     * Called after any filter change. Under the event list lock it drops the cached rendering of
     * weather and diary events, whose content depends on filters, and then flags the list view,
     * the weather service, the balance lists and the scrolling widget factory to rebuild.
     */
    static void FilterWSNeedUpdate()
    {
        synchronized ( Global.EventList() ) {
            for ( Event event : Global.EventList().List )
                if ( (event instanceof Weather.BaseEvent) || (event instanceof BalanceByDiary.Diary.DiaryEvent) )
                    event.InvalidateCache();
        }
        Global.EventListView.SetNeedsUpdate( true );
        Global.Store.WSBalanceBYWeather.SetNeedsUpdate( true );

        Global.Store.WSAnyBalanceList.SetNeedsUpdate( true );
        Global.Store.WSBalanceByList.SetNeedsUpdate( true );

        Global.ScrollRemoteFactorySetNeedUpdate();
    }

    void OpenDialog(  final Activity activity  )
    {
        // Holds the pre-dialog shown state of each filter so the dismiss listener can put it back.
        final HashMap<BaseFilter, Boolean> shownBefore = new HashMap<BaseFilter, Boolean>();
        // A one-element array so the anonymous button listeners can set the flag; once set, the
        // dismiss listener keeps the new state instead of restoring.
        final boolean[] applied = { false };
        {
            // Every filter is unchecked before the dialog is built, so its checkboxes start empty
            // and only the user's ticks count. This changes only memory; leaving without OK or the
            // default button restores the earlier state.
            ArrayList<BaseFilter> list = (ArrayList<BaseFilter>)List.clone();
            for ( BaseFilter i : list ) { shownBefore.put( i, i.IsShown ); i.IsShown = false; }
        }
        // The view is built after the unchecking above, so every checkbox starts unticked.
        final FilterListDialog dialog = Global.EventListFilter().new FilterListDialog( activity );
        AlertDialog.Builder builder = dialog.CreateBuilder( activity );

        builder.setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                applied[0] = true;
                // When opened from the context menu, OK also closes that menu and returns to the
                // home screen before the refresh.
                if ( activity instanceof ContextMenu ) {
                    activity.setResult( Activity.RESULT_OK, new Intent() );
                    activity.finish();
                    ContextMenu.GoHome( (ContextMenu)activity );
                }
                EventListFilter.FilterWSNeedUpdate();
                Global.EventList().NotifyToDraw( "Global.EventListFilter().FilterListDialog.onClick" , false );
                // Persisting comes last; until this point the new choices exist only in memory.
                EventListFilter.this.Save();
            }
        } );

        {

            // Marks the change as applied before SetFilterByDefault overwrites every IsShown, so
            // the dismiss listener does not restore the values the dialog started with.
            builder.setNeutralButton( R.string.byDefault, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    applied[0] = true;
                    dialog.dismiss();
                    if ( activity instanceof ContextMenu )
                        activity.finish();
                    EventListFilter.this.SetFilterByDefault();
                }
            } );
        }
        // The listener runs for OK, default, Cancel and back alike. The applied flag is what tells
        // a confirmed change from a discarded one.
        builder.show().setOnDismissListener( new DialogInterface.OnDismissListener() {
            public void onDismiss( DialogInterface d ) {
                if ( !applied[0] )
                    for ( BaseFilter i : shownBefore.keySet() ) i.IsShown = shownBefore.get( i );
            }
        } );
    }

    /**
     * Returns every filter to its default shown state and resets the detail mode date of each
     * weather city. It then persists the result, triggers the refresh and redraws the list.
     */
    void SetFilterByDefault() {
        ArrayList<BaseFilter> list = (ArrayList<BaseFilter>)List.clone();
        for ( BaseFilter item : list )
            item.IsShown = item.IsDefault;

        for ( BalanceBYWeather.City item : Global.Store.WSBalanceBYWeather.CityList.values() )
            item.ResetDetailModeDate();

        Save();
        FilterWSNeedUpdate();
        Global.EventList().NotifyToDraw( "!Global.EventListFilter().IsSetByDefault" , false );
    }

    /**
     * Writes all filters through a single editor and applies it once, so the list is stored as one
     * batch.
     */
    @SuppressLint("CommitPrefEdits")
    private void Save()    {
        ArrayList<BaseFilter> list = (ArrayList<BaseFilter>)List.clone();
        SharedPreferences.Editor ed = Global.Prefs_2.edit();
        for ( BaseFilter i : list ) i.Save( ed );
        Global.Apply( ed );
    }

    /**
     * Binds a widget view to a broadcast carrying the SetEventFilterByDefault extra, which a
     * receiver uses to reset the filters from the home screen. The request code comes from
     * ContextMenu so it does not clash with other pending intents.
     */
    static void SetupSetByDefaultPIntent(RemoteViews result, int viewID) {
        final String widgetAction = "ru.priralor.android.handyclockwidget.WIDGET_ACTION";
        Intent ia = new Intent(widgetAction);
        ia.putExtra("SetEventFilterByDefault", true);
        PendingIntent piSync = PendingIntent.getBroadcast(Global.Context, ContextMenu.GetPendingIntentRequestCode(), ia, 0);
        result.setOnClickPendingIntent( viewID, piSync );
    }

    /**
     * Builds the checkbox grid. Passing a null contextMenuActivity gives dialog mode: one column,
     * All/None buttons and a hint, with changes kept in memory until OK. A non-null activity gives
     * context-menu mode: two columns, and each tick is saved and applied at once.
     */
    LinearLayout CreateView( final ContextMenu contextMenuActivity, final boolean fromContextMenu ) {
        Context context = Global.Context;

        // Collects every checkbox so the All and None buttons can set them all. Each setChecked
        // call fires the checkbox listener, which updates the filter.
        final ArrayList<CheckBox> cbList = new ArrayList<CheckBox>();
        LinearLayout layout = new LinearLayout( context );
        layout.setOrientation( LinearLayout.VERTICAL );
        {
            LinearLayout hLayout =  new LinearLayout( context );
            hLayout.setOrientation( LinearLayout.HORIZONTAL );
            hLayout.setGravity( Gravity.CENTER );
            layout.addView(hLayout);

            if ( contextMenuActivity == null ) {
                Button btn = MainActivity.CreateButton();
                hLayout.addView( btn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT );
                btn.setText( R.string.all );
                btn.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View arg0 ) {
                        for ( CheckBox cb : cbList )
                            cb.setChecked( true );
                    }
                });
            }

            if ( contextMenuActivity == null ) {
                Button btn = MainActivity.CreateButton();
                hLayout.addView(btn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                btn.setText(R.string.none);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        for ( CheckBox cb : cbList )
                            cb.setChecked( false );
                    }
                });

            }
        }

        int colCount = (contextMenuActivity == null) ? 1 : 2;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        lp.gravity = Gravity.CENTER;


        ArrayList<BaseFilter> list = (ArrayList<BaseFilter>)List.clone();
        // Iterates clones of both lists; each group gets a colored header row followed by its own
        // table of checkboxes.
        for ( final Group group : (ArrayList<Group>)GroupList.clone() ) {
            final LinearLayout hGroupLayout = new LinearLayout( context );
            hGroupLayout.setOrientation( LinearLayout.HORIZONTAL );
            hGroupLayout.setBackgroundColor( Global.GetPrefColorDefID("eventFilterGroupColorBackground", R.string.constDefaultEventFilterGroupColorBackground) );
            layout.addView( hGroupLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            if ( group.ImageRes != 0 )
                AddImage( fromContextMenu, hGroupLayout, group.ImageRes );

            TextView groupView = new TextView(context);
            groupView.setText( group.CaptionRes != 0 ? Global.String( group.CaptionRes ) : "" );
            groupView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
            groupView.setTextColor( Theme.GetMenuFontColor() );
            groupView.setPadding( MainActivity.DpToPx(5), 0, 0, 0 );
            hGroupLayout.addView( groupView );

            final TableLayout tableLayout = new TableLayout( context );
            {
                for ( int i = 0; i < colCount; i++)
                    tableLayout.setColumnShrinkable( i, true);
            }
            layout.addView( tableLayout );
            int col = 0;
            boolean wasOldFilter = false;
            TableRow tableRow = AddRow( context, tableLayout );
            // Held on this object, the same lock ResetOldItems takes while it changes IsShown.
            synchronized ( this ) {
                for ( final BaseFilter filter : list ) {
                    if ( filter.GroupID != group.ID )
                        continue;

                    // with many filters, long-unchanged ones are hidden until the group is expanded
                    if ( list.size() > 10 && !group.mShowOld && filter.IsOld() ) {
                        wasOldFilter = true;
                        continue;
                    }

                    LinearLayout hButtonLayout = new LinearLayout( context );
                    hButtonLayout.setOrientation( LinearLayout.HORIZONTAL );

                    final CheckBox cb = Event.AddCheckBox( hButtonLayout, null, "" );
                    // Called twice; the second call with fromContextMenu sets the final label.
                    filter.UpdateCB(cb, contextMenuActivity != null);
                    if ( fromContextMenu ) {
                        cb.setSingleLine();
                    }
                    if (  !fromContextMenu )
                        filter.CreateAdditionalView( hButtonLayout );
                    tableRow.addView(hButtonLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    filter.UpdateCB(cb, fromContextMenu);

                    cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                            filter.SetIsShown(isChecked);

                            if ( contextMenuActivity != null)
                            {
                                FilterWSNeedUpdate();
                                Global.EventList().NotifyToDraw("Global.EventListFilter().FilterListDialog.onClick" , false );
                                Save();
                                if ( !(filter instanceof BalanceByTV.Shedule.TVTypeFilter) && isChecked ) {
                                    contextMenuActivity.finish();
                                    ContextMenu.GoHome(contextMenuActivity);
                                }
                            }
                        }
                    });

                    // A long press flips whether the filter is shown by default, makes it show or
                    // hide to match, and saves at once in either mode.
                    cb.setOnLongClickListener( new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            filter.IsDefault = !filter.IsDefault;
                            filter.IsShown = filter.IsDefault;
                            filter.UpdateCB( cb, fromContextMenu );
                            Save();
                            return true;
                        }
                    } );

                    cbList.add( cb );

                    col++;
                    // With two columns, the 1st and 2nd filters share a row and the 3rd starts a
                    // new row, which the next filter fills.
                    if ( col >= colCount ) {
                        col = 0;
                        tableRow = AddRow( context, tableLayout );
                    }
                }
            }
            if ( wasOldFilter ) {
                View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        group.mShowOld = true;
                        layout.removeAllViews();
                        ((LinearLayout)layout.getParent()).addView( CreateView( contextMenuActivity, fromContextMenu ) );
                    }
                };
                hGroupLayout.setOnClickListener( l );
                Event.AddText( hGroupLayout, null, ">>>").setOnClickListener( l );
            }
        }


        if ( contextMenuActivity == null ) {
            Event.AddSmallText(layout, R.string.eventListFilterHint);
        }

        return layout;
    }

    /**
     * Folds every group again, so the next CreateView hides old filters once more.
     */
    void ResetShowOld() {
        for ( Group group : GroupList ) {
            group.mShowOld = false;
        }
    }

    /**
     * Appends an empty row that centers its cells vertically and returns it for CreateView to
     * fill.
     */
    static TableRow AddRow(Context context, TableLayout tableLayout) {
        final TableRow tableRow = new TableRow(context);
        tableRow.setGravity(Gravity.CENTER_VERTICAL);
        tableLayout.addView(tableRow);
        return tableRow;
    }

    /**
     * Adds a square icon cImageSizeDp wide with a 5 dp left margin, aligned right and centered
     * vertically in the row.
     */
    static ImageView AddImage(boolean fromContextMenu, LinearLayout hButtonLayout, int imageID) {
        final ImageView image = new ImageView( hButtonLayout.getContext() );
        image.setImageResource( imageID );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( MainActivity.DpToPx(cImageSizeDp), MainActivity.DpToPx(cImageSizeDp) );
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp.setMargins( MainActivity.DpToPx(5), 0, 0, 0 );
        hButtonLayout.addView( image, lp );
        return image;
    }

    /**
     * The interval is a setting in minutes times DateTime.MillsInMinute; 0, the value used when it
     * is absent, turns the reset off. Each filter that has been off its default for at least that
     * long since its last change is switched back. The result is not saved here and stays in
     * memory until the next Save.
     */
    void ResetOldItems() {
        DateTime.SaveNow();
        final long interval = Global.GetPrefStringAsInt("eventFilterResetOldItemsInterval", 0) * DateTime.MillsInMinute;
        // A negative setting also gives an interval below zero and so disables the reset.
        if ( interval > 0 ) {
            synchronized ( this ) {
                ArrayList<BaseFilter> list = (ArrayList<BaseFilter>) List.clone();
                for ( BaseFilter item : list ) {
                    if ( item.IsDefault != item.IsShown )
                       if ( ( DateTime.SavedNowLong - item.LastChangedDate ) >= interval )
                           item.SetIsShown( item.IsDefault );
                }
            }
        }
    }

    /**
     * Counts shown TV type filters and stops counting after three. The result is true only for
     * exactly one: zero gives false, one gives true, and two or more give false.
     */
    boolean IsSingleTypeInFilter() {
        int count = 0;
        for ( BaseFilter filter : (ArrayList<BaseFilter>)List.clone() ) {
            if ( (filter instanceof BalanceByTV.Shedule.TVTypeFilter) && filter.IsShown ) {
                count++;
                if ( count > 2 )
                    break;
            }
        }
        return count == 1;
    }

    /**
     * Wraps the dialog content; the Context passed to the constructor is only stored.
     */
    class FilterListDialog {
        Context Context;

        public FilterListDialog( Context context ) {
            this.Context = context;
        }

        /**
         * Puts a dialog-mode CreateView inside a ScrollView. The Cancel button only dismisses,
         * which makes OpenDialog's dismiss listener restore the earlier state.
         */
        public AlertDialog.Builder CreateBuilder( Context context ) {
            ScrollView scrollView = new ScrollView( context );
            LinearLayout layout = new LinearLayout( context );
            layout.setOrientation( LinearLayout.VERTICAL );

            layout.addView( CreateView( null, false ) );
            scrollView.addView( layout );

            AlertDialog.Builder builder = new AlertDialog.Builder( context, Theme.GetThemeDialog() );
            builder.setView( scrollView );
            builder.setNegativeButton( R.string.cancel,  new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    dialog.dismiss();
                }
            } );
            return builder;
        }

    }

    /**
     * One filter per selected calendar; all of them share filter code 8 and differ by calendar ID.
     */
    class CalendarFilter extends BaseFilter
    {
        long CalendarID;
        public CalendarFilter(Group group, long calendarID, String caption ) {
            super( group, caption, "Calendar_" + String.valueOf(calendarID), 8L );
            CalendarID = calendarID;
        }
        /**
         * Matches only events with filter code 8 from this calendar. It relies on each such event
         * being a GoogleCalendarEvent for the cast to succeed.
         */
        @Override
        boolean IsForEvent( Event event ) {
            boolean result = super.IsForEvent(event);
            if ( result ) {
                CalendarEvent.GoogleCalendarEvent calEvent = (CalendarEvent.GoogleCalendarEvent) event;
                return calEvent.CalendarID == CalendarID;
            }
            return false;
        }
    };

    /**
     * Matches by list and provider instead of filter code, so the code passed to the base class is
     * 0.
     */
    class TaskListFilter extends BaseFilter
    {
        TaskList TaskList;

        TaskListFilter(Group group, TaskList taskList ) {
            // For provider ordinal 1 and list ID 42 the id is "TaskList_1_42", which keeps lists
            // with equal IDs from different providers apart.
            super( group, taskList.Caption, "TaskList_" + taskList.ProviderID.ordinal() + "_" + String.valueOf(taskList.ID), 0L );
            TaskList = taskList;
        }

        @Override
        boolean IsForEvent( Event event ) {
            if ( event instanceof TaskEvent ) {
                TaskEvent taskEvent = (TaskEvent) event;
                return (taskEvent.ListID == TaskList.ID) && (taskEvent.ProviderID == TaskList.ProviderID);
            }
            return false;
        }
    }

    /**
     * Hourly weather filter, hidden by default when nothing is stored.
     */
    class WeatherBalanceByHourlyFilter extends BaseFilter
    {
        public WeatherBalanceByHourlyFilter(Group group ) {
            super( group, Global.Context.getString(R.string.weatherHourly), "WeatherBalanceByHourly", 10L );
            IsDefault = Global.GetPref(GetKeyIsDefault(), false );
            IsShown = Global.GetPref( GetKeyIsShown(), false );
        }
        /**
         * Claims hourly weather events except warnings; the cast assumes each
         * Weather.HourWeatherEvent passed in is a Gismeteo.HourWeatherEvent.
         */
        @Override
        boolean IsForEvent( Event event ) {
            if ( event instanceof Weather.HourWeatherEvent ) {
                return !( (Gismeteo.HourWeatherEvent)event ).IsWarning();
            }
            return false;
        }
    }
    /**
     * Claims only events held in its own diary's event list. Its row also gets the account's
     * update button.
     */
    class BalanceBySchoolDiaryFilter extends BaseFilter
    {
        BalanceByDiary.Diary Diary;
        public BalanceBySchoolDiaryFilter(Group group, BalanceByDiary.Diary diary ) {
            super( group, diary.Caption, "BalanceByDiary_" + String.valueOf(diary.AccountID), 10L );
            Diary = diary;
            IsDefault = Global.GetPref(GetKeyIsDefault(), false );
            IsShown = Global.GetPref( GetKeyIsShown(), false );
        }
        @Override
        boolean IsForEvent( Event event ) {
            if ( event instanceof BalanceByDiary.Diary.DiaryEvent ) {
                return Diary.DiaryEventList.contains( event );
            }
            return false;
        }
        @Override
        void CreateAdditionalView( LinearLayout view ) {
            Global.Store.WSBalanceByList.AddUpdateAccountImageButton( Diary.AccountID, view );
        }
    }
    /**
     * Never claims an event through IsForEvent; IsVisible reads IsShown directly to let marked
     * diary events through.
     */
    class BalanceBySchoolDiaryMarkFilter extends BaseFilter
    {
        public BalanceBySchoolDiaryMarkFilter(Group group) {
            super( group, Global.Context.getString(R.string.marks), "BalanceByDiaryMark", 0L );
            IsDefault = Global.GetPref(GetKeyIsDefault(), true );
            IsShown = Global.GetPref( GetKeyIsShown(), true );
        }
        @Override
        boolean IsForEvent( Event event ) {
            return false;
        }
    }

    /**
     * Matches the city's current event and sun events by identity, and its day and hour events by
     * membership in the city's lists.
     */
    class BalanceByWeatherFilter extends BaseFilter
    {
        BalanceBYWeather.City City;
        public BalanceByWeatherFilter(Group group, BalanceBYWeather.City city ) {
            super( group, city.Caption, "BalanceByWeather_" + String.valueOf(city.AccountID), 0L );
            City = city;
        }
        @Override
        boolean IsForEvent( Event event ) {
            if ( event instanceof BalanceBYWeather.CurrentEvent ) {
                return City.CurrentEvent == event;
            } else if ( event instanceof BalanceBYWeather.DayEvent ) {
                return City.DayList.contains( event );
            } else if ( event instanceof Weather.HourWeatherEvent ) {
                return City.HourList.contains( event );
            } else if ( event instanceof BalanceBYWeather.SunEvent ) {
                return City.Sunrize == event || City.Sundown == event;
            }
            return false;
        }
        @Override
        void CreateAdditionalView( LinearLayout view ) {
            Global.Store.WSBalanceByList.AddUpdateAccountImageButton( City.AccountID, view );
        }
    }


    /**
     * One filter per doc account, hidden by default when nothing is stored; matches events in that
     * doc's own event list.
     */
    class BalanceByDocFilter extends BaseFilter
    {
       BalanceByDoc.Doc Doc;
        public BalanceByDocFilter(Group group, BalanceByDoc.Doc doc) {
            super( group, doc.mCaption, "BalanceByDoc_" + doc.AccountID, 11L );
            Doc = doc;
            IsDefault = Global.GetPref(GetKeyIsDefault(), false );
            IsShown = Global.GetPref( GetKeyIsShown(), false );
        }
        @Override
        boolean IsForEvent( Event event ) {
            if ( event instanceof BalanceByDoc.DocEvent ) {
                return Doc.DocEventList.contains( event );
            }
            return false;
        }
        @Override
        void CreateAdditionalView( LinearLayout view ) {
            Global.Store.WSBalanceByList.AddUpdateAccountImageButton( Doc.AccountID, view );
        }
    }

    /**
     * Like the mark filter, it never matches through IsForEvent; IsVisible makes every doc-order
     * event follow this filter's IsShown.
     */
    class BalanceByDocOrderFilter extends BaseFilter
    {
         public BalanceByDocOrderFilter(Group group) {
            super( group, "Записи на прием", "BalanceByDocOrder", 12L );
            IsDefault = Global.GetPref(GetKeyIsDefault(), true );
            IsShown = Global.GetPref( GetKeyIsShown(), true );
        }
        @Override
        boolean IsForEvent( Event event ) {
            return false;
        }
    }
}
