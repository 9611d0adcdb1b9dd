/*
 * Builds, shows and stores the on/off filters that decide which events the event list draws,
 * grouped under captioned headers by event source. Create rebuilds GroupList and List from the
 * sources that are currently shown, and each filter carries the ID of its group. IsVisible checks
 * events against List. CreateView renders the groups as checkbox tables, either for the OpenDialog
 * editor or inline in a context menu. Each filter reads its shown state, default state and last
 * change time from preferences under keys built from its code and ID, and Save writes them all
 * back in one commit. State changes are followed by FilterWSNeedUpdate and NotifyToDraw so that
 * views and stores redraw.
 */
package ru.priralor.android.handyclockwidget.free;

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
import java.util.Map;

public class EventListFilter implements Serializable {
	/**
	 * Static counter that hands out Group IDs. Create never resets it, so every rebuild gives its
	 * groups new, higher IDs, and filters are matched to groups only through the IDs assigned in
	 * the same Create pass.
	 */
	private static long MaxID = 0;
	/**
	 * All filters for the current configuration, in group order. Every method except Create
	 * iterates a clone of this list, not the list itself.
	 */
	ArrayList<BaseFilter> List = new ArrayList<>();
    /**
     * Set by Create when hourly weather is shown. IsVisible does not consult it directly.
     */
    WeatherBalanceByHourlyFilter WeatherBalanceByHourlyFilter = null;
    BalanceBySchoolDiaryMarkFilter BalanceBySchoolDiaryMarkFilter = null;
	/**
	 * IsVisible uses this filter to decide doc order events on its own, bypassing the other
	 * filters.
	 */
	private BalanceByDocOrderFilter BalanceByDocOrderFilter = null;
	private static final String Key = "eventListFilter";
	/**
	 * Time of the latest user toggle of any filter. It is not loaded from preferences, so it
	 * starts at 0 in each process and ResetOldItems sees the whole interval as already elapsed.
	 */
	private static long LastAnyUserChangedDate = 0;
    /**
     * Groups in display order. CreateView draws one header and table per entry.
     */
    private ArrayList<Group> GroupList = new ArrayList<>();

	/**
	 * Fixed order: general, weather, suburban, bus, doc, school diary, calendars, tasks, TV.
	 * Filters owned by source objects (cities, routes, docs, diaries, task lists, schedules) are
	 * reused and only moved into the new group by resetting GroupID. The others are constructed
	 * here and read their state from preferences.
	 */
	void Create() {
		final long start = DateTime.NowLong();

        GroupList.clear();
		List.clear();

		// Caption and image resource 0 mean the general group's header has an empty title and no
		// icon.
		final Group generalGroup = new Group( 0, 0 );
		GroupList.add( generalGroup );

		if ( ContactEvent.ShowEventType() )
            List.add( new BaseFilter( generalGroup, Global.Context.getString( R.string.contactEvents ), "Contact", Event.ContactFiterCode ) );

		if ( Orthodoxy.ShowEventType() )
            List.add( new BaseFilter( generalGroup, Global.Context.getString( R.string.orthodoxyEvents ), "Orthodoxy", Event.OrthodoxyFiterCode ) );

		if ( NameDayEvent.ShowEventType() )
            List.add( new BaseFilter( generalGroup, Global.Context.getString( R.string.nameDay ), "NameDay", Event.NameDayFiterCode ) );

        // One shared Balance filter is added when either of the two balance preferences is on.
        if ( Global.GetPref( ( "eventListWidgetShowBalanceBY" ), false ) || Global.GetPref( ( "eventListWidgetShowAnyBalance" ), false ) )
            List.add( new BaseFilter( generalGroup, Global.Context.getString( R.string.balance ), "Balance", Event.BalanceFiterCode ) );

		{
			if ( BalanceBYWeather.ShowEventType() ) {
				final Group weatherGroup = new Group(R.string.weather, R.drawable.gismeteo_weather_minicloud );
				GroupList.add( weatherGroup );

				if ( BalanceBYWeather.ShowEventType() ) {
					WeatherBalanceByHourlyFilter = new WeatherBalanceByHourlyFilter( weatherGroup );
					List.add( WeatherBalanceByHourlyFilter );

					// City filters already exist on the city objects. Reassigning GroupID is what
					// places them in this pass's weather group, because the previous group's ID no
					// longer exists.
					for ( BalanceBYWeather.City city : Global.Store.WSBalanceBYWeather.CityList.values() ) {
						List.add( city.Filter );
						city.Filter.GroupID = weatherGroup.ID;
					}
				}
			}
		}
        {
            if ( Transport.ShowEventType() ) {

                final Group trainGroup = new Group( R.string.suburban, R.drawable.pref_train_green );
                GroupList.add( trainGroup );

                // The route map is read under the Transport store lock. Two passes split the
                // routes: Suburban routes go to the train group and every other type goes to the
                // bus group. The bus group exists only when Transport is shown.
                synchronized ( Global.Store.Transport ) {
                    for ( Map.Entry<Long, Transport.Route> pair : Global.Store.Transport.RouteIDList.entrySet() ) {
                        if (pair.getValue().RouteType_2 == Transport.RouteType.Suburban) {
                            List.add(pair.getValue().Filter);
                            pair.getValue().Filter.GroupID = trainGroup.ID;
                        }
                    }

                    final Group busGroup = new Group( R.string.bus, R.drawable.small_bus_1 );
                    GroupList.add( busGroup );
                    for ( Map.Entry<Long, Transport.Route> pair : Global.Store.Transport.RouteIDList.entrySet() ) {
                        if (pair.getValue().RouteType_2 != Transport.RouteType.Suburban) {
                            List.add(pair.getValue().Filter);
                            pair.getValue().Filter.GroupID = busGroup.ID;
                        }
                    }
                }
            }
        }
		{

			if ( BalanceByDoc.ShowEventType() ) {
                final Group docGroup = new Group( R.string.doc, R.drawable.pref_help_white );
                GroupList.add( docGroup );
                BalanceByDocOrderFilter = new BalanceByDocOrderFilter ( docGroup );
				List.add( BalanceByDocOrderFilter );

				// Docs are read under the doc store lock, so the list is not rebuilt while they
				// are being added.
				synchronized ( Global.BalanceByDoc() ) {
					for ( BalanceByDoc.Doc doc : Global.BalanceByDoc().List.values() ) {
						List.add( doc.Filter );
                        doc.Filter.GroupID = docGroup.ID;
                    }
				}


			}
		}
		{
		    if ( BalanceByDiary.ShowEventType() ) {
                final Group schoolGroup = new Group( R.string.schoolDiary, R.drawable.pref_school );
                GroupList.add( schoolGroup );
				BalanceBySchoolDiaryMarkFilter = new BalanceBySchoolDiaryMarkFilter( schoolGroup );
				List.add( BalanceBySchoolDiaryMarkFilter );

				synchronized ( Global.BalanceByDiary() ) {
					for ( BalanceByDiary.Diary diary : Global.BalanceByDiary().List.values() ) {
						List.add( diary.Filter );
                        diary.Filter.GroupID = schoolGroup.ID;
                    }
				}
			}
		}
		{
			if ( CalendarEvent.ShowEventType() ) {

                final Group calendarsGroup = new Group( R.string.calendarEvents, R.drawable.pref_calendar );
                GroupList.add( calendarsGroup );

				// Only calendars selected through the selectedCalendars/allCalendars preferences
				// get a CalendarFilter. A null cursor leaves the calendar group empty, and a
				// cursor with no rows is still closed.
				Cursor cursor = CalendarEvent.GetCalendarListCursor();
				String caption = CalendarEvent.GetCalendarCaptionFieldName();
				if ( cursor != null ) {
					if ( cursor.getCount() > 0 ) {
						while ( cursor.moveToNext() ) {
							// The calendar ID is read from the "_ID" column of each row. It
							// becomes both CalendarFilter.CalendarID and part of the filter's
							// preference key.
							final long calendarID = cursor.getLong( cursor.getColumnIndex( "_ID" ) );
							if ( CalendarSelectPreference.IsIDInList( calendarID, "selectedCalendars", "allCalendars" ) )
								List.add( new CalendarFilter( calendarsGroup, calendarID, cursor.getString( cursor.getColumnIndex( caption ) ) ) );
						}
					}
                    EventList.CloseCursor(cursor);
				}
            }
		}
        {
            if ( TaskEvent.ShowEventType() ) {

                final Group taskEventGroup = new Group( R.string.taskEvents, R.drawable.pref_task );
                GroupList.add( taskEventGroup );

                // GTasks and TickTask lists share the task group. CalenGoo adds one generic filter
                // that matches on TaskFiterCode.
                if ( GTasksEvent.ShowEventType() ) {
                    for ( TaskList list : GTasksEvent.TaskListList ) {
                        List.add( list.Filter );
                        list.Filter.GroupID = taskEventGroup.ID;
                    }
                }
                if ( TickTaskEvent.ShowEventType() ) {
                    for ( final TaskList list : TickTaskEvent.TaskListList ) {
                        List.add( list.Filter );
                        list.Filter.GroupID = taskEventGroup.ID;
                    }
                }
                if (CalenGooEvent.ShowEventType() )
                    List.add( new BaseFilter( taskEventGroup, Global.Context.getString( R.string.taskEvents ), "Task", Event.TaskFiterCode ) );
            }
        }
        {
            if ( BalanceByTV.ShowEventType() ) {
                final Group TVGroup = new Group( R.string.tvShedule, R.drawable.pref_tv_small );
                GroupList.add( TVGroup );

                // Each schedule contributes its two own filters plus a new TVTypeFilter for every
                // type. With 2 schedules and 5 types that is 2 × (2 + 5) = 14 filters. The last
                // constructor argument is true only for TYPE_OTHER.
                for ( BalanceByTV.Shedule shedule : Global.BalanceByTV().SheduleIDList.values() ) {
                    List.add( shedule.ShowSelectedFilter );
                    shedule.ShowSelectedFilter.GroupID = TVGroup.ID;
                    List.add( shedule.ShowNowPlayingFilter );
                    shedule.ShowNowPlayingFilter.GroupID = TVGroup.ID;

                    for ( String type : Global.BalanceByTV().TypeList )
                        List.add( shedule.new TVTypeFilter( TVGroup, type, type.equals( BalanceByTV.TYPE_OTHER ) ) );
                }
            }
        }

		// Runs after every filter has loaded its stored state, so a rebuild can already return
		// filters to their defaults. Nothing is saved here.
		ResetOldItems();

		EventLog.Write( "EventListFilter.CreateList()" + String.format( ", %d ms, ", DateTime.NowLong() - start));
	}

	/**
	 * Clears cached data of diary and weather events under the event list lock, then flags the
	 * list view, the weather and balance stores and the scroll factory for an update. Called after
	 * filter state changes so the next draw reflects it.
	 */
	private static void FilterWSNeedUpdate() {
		synchronized ( Global.EventList() ) {
			for ( Event event : Global.EventList().List )
				if ( ( event instanceof BalanceByDiary.Diary.DiaryEvent )
                     || ( event instanceof Weather.BaseEvent ) )
					event.InvalidateCache();
		}

		Global.EventListView.SetNeedsUpdate();
		Global.Store.WSBalanceBYWeather.SetNeedsUpdate();
		Global.Store.WSAnyBalanceList.SetNeedsUpdate();
		Global.Store.WSBalanceByList.SetNeedsUpdate();
		Global.ScrollRemoteFactorySetNeedUpdate();
	}

	/**
	 * Positive overrides run first: selected suburban events, diary events that have a mark or are
	 * always visible while the marks filter is shown, doc orders, and selected TV events while any
	 * schedule's ShowSelectedFilter is shown. After that, any unchecked filter that claims the
	 * event hides it. An event that no filter claims stays visible. Example: a marked diary event
	 * is visible even when its diary's filter is unchecked.
	 */
	boolean IsVisible( Event event ) {
		if ( List != null ) {

			if ( ( event instanceof Transport.SuburbanEvent) && ( (Transport.SuburbanEvent) event ).IsSelected() )
				return true;

			if ( ( BalanceBySchoolDiaryMarkFilter != null ) && BalanceBySchoolDiaryMarkFilter.IsShown
					&& ( event instanceof BalanceByDiary.Diary.DiaryEvent ) ) {
				if ( ( (BalanceByDiary.Diary.DiaryEvent) event ).HasMark() || event.IsAlwaysVisible )
					return true;
			}

			// Doc order events are answered from the order filter alone, so per-doc filters never
			// hide them.
			if ( ( event instanceof BalanceByDoc.DocOrderEvent ) && ( BalanceByDocOrderFilter != null ) )
				return BalanceByDocOrderFilter.IsShown;

			if ( event instanceof BalanceByTV.Shedule.TVEvent ) {
				// The schedule map is cloned so the check does not iterate the live map.
				HashMap<Long, BalanceByTV.Shedule> clone = (HashMap<Long, BalanceByTV.Shedule>) Global.BalanceByTV().SheduleIDList.clone();
                for ( BalanceByTV.Shedule shedule : clone.values() )
                    if ( shedule.ShowSelectedFilter.IsShown && ( (BalanceByTV.Shedule.TVEvent)event ).IsSelected() )
                        return true;
            }

			// An event is hidden only if an unchecked filter claims it. Null entries are skipped.
			ArrayList<BaseFilter> clone = (ArrayList<BaseFilter>) List.clone();
			for ( BaseFilter filter : clone )
				if ( ( filter != null ) && !filter.IsShown && filter.IsForEvent( event ) )
					return false;
		}
		return true;
	}

	/**
	 * True when every filter's shown state equals its default. This includes an empty list.
	 */
	boolean IsSetByDefault() {
		if ( List != null ) {
			ArrayList<BaseFilter> clone = (ArrayList<BaseFilter>) List.clone();
			for ( BaseFilter filter : clone )
                if ( filter.IsShown != filter.IsDefault )
					return false;
		}
		return true;
	}

	/**
	 * Lists only filters turned on beyond their defaults. Filters hidden against a default of
	 * shown are not named. Captions are joined with ", ".
	 */
	String GetNonDefaultFilterCaptionList() {
		ArrayList<String> caption = new ArrayList<>();
		if ( List != null ) {
			ArrayList<BaseFilter> clone = (ArrayList<BaseFilter>) List.clone();
			for ( BaseFilter filter : clone )
				if ( filter.IsShown && !filter.IsDefault ) {
                    caption.add( filter.Caption );
				}
		}
		return TextUtils.join(", ", caption);
	}

	/**
	 * Matches events whose FilterCode equals EventFilterCode, and subclasses narrow or replace
	 * that test. State is stored under "EventListFilter_<code>_<ID>" plus a suffix, e.g. calendar
	 * 7 uses "EventListFilter_<CalendarFiterCode>_Calendar_7_IsShown".
	 */
	class BaseFilter implements Serializable {
        /**
         * Stays -1 until a group is assigned. Group IDs start at 0, so such a filter matches no
         * group and CreateView does not show it.
         */
        long GroupID = -1;
		String Caption = "";
		private String ID = "";
		long EventFilterCode = -1;
		boolean IsDefault = true;
		boolean IsShown = true;
        private long LastUserChangedDate = 0;

        /**
         * A filter the user never changed has LastUserChangedDate 0, so it counts as old. With the
         * default of 5 days, a filter toggled 6 days ago is old and one toggled 4 days ago is not.
         */
        boolean IsOld() {
            return DateTime.NowLong() - LastUserChangedDate >
                    Global.GetPrefStringAsInt( "eventFilterOldDelayInDays", 5 ) * DateTime.MillsInDay;
        }
		/**
		 * Caption, ID and EventFilterCode must be set before the preference reads, because the
		 * keys are built from ID and EventFilterCode. Both flags default to true here. Subclasses
		 * that want false re-read them after super returns.
		 */
		BaseFilter( Group group, String aCaption, String anID, long aEventCode ) {
            if ( group != null )
                GroupID = group.ID;
			Caption = aCaption;
			ID = anID;
			EventFilterCode = aEventCode;
			IsDefault = Global.GetPref( GetKeyIsDefault(), true );
			IsShown = Global.GetPref( GetKeyIsShown(), true );
            LastUserChangedDate = Global.Prefs_2.getLong( GetKeyLastChangedDate(), 0 );
        }
		private String GetKey() {
			return "EventListFilter_" + EventFilterCode + "_" + ID;
		}

		String GetKeyIsShown() {
			return GetKey() + "_IsShown";
		}

		String GetKeyIsDefault() {
			return GetKey() + "_IsDefault";
		}
        private String GetKeyLastChangedDate() { return GetKey() + "_LastChangedDate1"; }
		/**
		 * Writes into the caller's editor without committing. EventListFilter.Save commits once
		 * for all filters.
		 */
		private void Save( SharedPreferences.Editor e ) {
			e.putBoolean( GetKeyIsShown(), IsShown );
			e.putBoolean( GetKeyIsDefault(), IsDefault );
            e.putLong( GetKeyLastChangedDate(), LastUserChangedDate );
		}
		boolean IsForEvent( Event event ) {
			return event.FilterCode == EventFilterCode;
		}

		/**
		 * "weather" becomes "Weather". Null or an empty string gives "".
		 */
		String FirstLetterToUpper( String str ) {
			if ( ( str == null ) || ( str.length() == 0 ) )
				return "";

			return str.substring( 0, 1 ).toUpperCase() + str.substring( 1 );
		}
		/**
		 * Outside the context menu, a filter not shown by default gets a "* " prefix, e.g. "* Bus
		 * 12". The context menu always shows the plain caption.
		 */
		void UpdateCB( CheckBox cb, boolean fromContextMenu ) {
			String text = "";
			if  ( IsDefault || fromContextMenu )
				text = FirstLetterToUpper( Caption );
			else
				text = "* " + FirstLetterToUpper( Caption );

			cb.setText( text );
			cb.setChecked( IsShown );
		}
        /**
         * Only user changes (saveLastChange true) stamp the filter's and the shared change time.
         * That keeps ResetOldItems' own restores from counting as activity. Nothing is persisted
         * here.
         */
        void SetIsShown( boolean value, boolean saveLastChange ) {
			IsShown = value;
            if ( saveLastChange )
                EventListFilter.LastAnyUserChangedDate =
                    LastUserChangedDate =DateTime.NowLong();
		}
        /**
         * Hook for extra controls placed next to the checkbox. The base filter adds none.
         */
        void CreateAdditionalView(LinearLayout l ) {}
	}
    /**
     * Caption and image resource IDs use 0 for none. mShowOld is set when the header's ">>>" is
     * clicked, so CreateView also lists old filters, and ResetShowOld clears it.
     */
    class Group implements Serializable {
		Group( int aCaptionRes, int anImageRes) {
			CaptionRes = aCaptionRes;
			ID = MaxID ;
			MaxID++;
			ImageRes = anImageRes;
		}

		private int CaptionRes = 0;
		private boolean mShowOld = false;
		private int ImageRes = 0;
		private long ID = 0;

	}

	/**
	 * Claims no events, so the final loop in IsVisible never hides anything through it. Its effect
	 * comes from the marks override in IsVisible and from event colors.
	 */
	class BalanceBySchoolDiaryMarkFilter extends BaseFilter {
		BalanceBySchoolDiaryMarkFilter( Group group ) {
            super( group, Global.Context.getString( R.string.marks ), "BalanceByDiaryMark", 0 );

			IsDefault = Global.GetPref( GetKeyIsDefault(), true );
			IsShown = Global.GetPref( GetKeyIsShown(), true );
		}
        @Override
        void SetIsShown( boolean value, boolean saveLastChange ) {
            super.SetIsShown( value, saveLastChange );
            // Diary events are recolored only on user changes. Resets from ResetOldItems leave
            // colors alone.
            if ( ! saveLastChange )
                return;
            synchronized ( Global.BalanceByDiary() ) {
                for ( BalanceByDiary.Diary diary : Global.BalanceByDiary().List.values() ) {
                    for ( Event event : diary.DiaryEventList ) {
                        event.SetColor();
                    }
                }
            }
        }

		@Override
		boolean IsForEvent( Event event ) {
			return false;
		}
	}

	/**
	 * Claims no events, so it acts only through the DocOrderEvent branch of IsVisible.
	 */
	class BalanceByDocOrderFilter extends BaseFilter {
		BalanceByDocOrderFilter( Group group ) {

            super( group, "Записи на прием", "BalanceByDocOrder", Event.DocOrderFiterCode );

			IsDefault = Global.GetPref( GetKeyIsDefault(), true );
			IsShown = Global.GetPref( GetKeyIsShown(), true );
		}
        @Override
        boolean IsForEvent( Event event ) {
            return false;
        }
	}

    /**
     * Claims hourly weather events that are not warnings, so hiding it keeps warnings visible. A
     * city's hour event is hidden if either this filter or that city's filter is unchecked.
     */
    class WeatherBalanceByHourlyFilter extends BaseFilter {
		WeatherBalanceByHourlyFilter( Group group ) {

            super( group, Global.Context.getString( R.string.weatherHourly ), "WeatherBalanceByHourly", Event.WeatherHourlyFiterCode );

			// super read these keys with default true. Reading again with false makes the filter
			// start hidden when nothing is stored, while a stored value gives the same result as
			// before.
			IsDefault = Global.GetPref( GetKeyIsDefault(), false );
			IsShown = Global.GetPref( GetKeyIsShown(), false );
		}

		@Override
		boolean IsForEvent( Event event ) {
            if ( event instanceof Weather.HourWeatherEvent )
                return ! ( (Weather.HourWeatherEvent)event ).IsWarning();
            else
                return false;
		}
	}

	/**
	 * Claims a city's current, day, hour and sunrise/sunset events by identity or list membership.
	 * Filter code 0 means the base code test is not used.
	 */
	public class BalanceByWeatherFilter extends BaseFilter {

		BalanceByWeatherFilter( Group group, BalanceBYWeather.City city ) {

            super( group, city.getAccount().Caption, "BalanceByWeather_" + String.valueOf( city.AccountID ), 0 );
			mCity = city;
		}

		BalanceBYWeather.City mCity = null;

		@Override
		boolean IsForEvent( Event event ) {
			if ( event instanceof BalanceBYWeather.CurrentEvent )
				return ( mCity.mCurrentEvent == event );
			else if ( event instanceof BalanceBYWeather.DayEvent )
				return mCity.DayList.contains( event );
			else if ( event instanceof Weather.HourWeatherEvent )
				return mCity.HourList.contains( event );
			else if ( event instanceof BalanceBYWeather.SunEvent )
				return ( mCity.Sunrize == event ) || ( mCity.Sundown == event );
			return false;
		}

        @Override
        void CreateAdditionalView(LinearLayout l) {
            // Adds the account refresh button for this city next to the checkbox.
            Global.Store.WSBalanceByList.AddUpdateAccountImageButton( mCity.AccountID, l );
        }
	}

	class BalanceByDocFilter extends BaseFilter {
        BalanceByDoc.Doc Doc = null;
		BalanceByDocFilter( Group group, BalanceByDoc.Doc doc ) {

            // Doc filters start hidden when nothing is stored, because of the re-read with default
            // false below.
            super(group, doc.mCaption, "BalanceByDoc_" + String.valueOf( doc.AccountID ), Event.DocFiterCode );

			Doc = doc;

			IsDefault = Global.GetPref( GetKeyIsDefault(), false );
			IsShown = Global.GetPref( GetKeyIsShown(), false );

		}
		@Override
		boolean IsForEvent( Event event ) {
			// Matches doc events by looking up the event's ID in the doc's event map.
			if ( event instanceof BalanceByDoc.BaseDocEvent )
				return ( Doc.DocEventList.containsKey( event.ID ) );
			else
				return false;
		}

        @Override
        void CreateAdditionalView(LinearLayout l) {
            Global.Store.WSBalanceByList.AddUpdateAccountImageButton( Doc.AccountID, l );
        }
    }
	class BalanceBySchoolDiaryFilter extends BaseFilter {
        BalanceByDiary.Diary Diary = null;

		/**
		 * Starts hidden when nothing is stored. A marked diary event still shows through the marks
		 * override in IsVisible.
		 */
		BalanceBySchoolDiaryFilter( Group group, BalanceByDiary.Diary diary ) {
            super( group, diary.Caption, "BalanceByDiary_" + String.valueOf( diary.AccountID ), Event.SchoolDiaryFiterCode );
            Diary = diary;

			IsDefault = Global.GetPref( GetKeyIsDefault(), false );
			IsShown = Global.GetPref( GetKeyIsShown(), false );
		}
		@Override
		boolean IsForEvent( Event event ) {
			if ( event instanceof BalanceByDiary.Diary.DiaryEvent )
				return ( Diary.DiaryEventList.contains( event  ) );
			else
				return false;
		}

        @Override
        void CreateAdditionalView(LinearLayout l) {
            Global.Store.WSBalanceByList.AddUpdateAccountImageButton( Diary.AccountID, l );
        }
    }

	class CalendarFilter extends BaseFilter {
		long CalendarID = -1;
		CalendarFilter( Group group, long aCalendarID, String aCaption ) {
			super( group, aCaption, "Calendar_" + String.valueOf( aCalendarID ), Event.CalendarFiterCode );
			CalendarID = aCalendarID;
		}
		@Override
		boolean IsForEvent( Event event ) {
			// The base test on CalendarFiterCode runs first. The cast that follows relies on every
			// event with that code being a GoogleCalendarEvent.
			boolean result = super.IsForEvent( event );

			if ( result )
				result = ( ( CalendarEvent.GoogleCalendarEvent )event ).CalendarID == CalendarID;

			return result;
		}
	}

	class TaskListFilter extends BaseFilter {
        TaskList TaskList = null;
		TaskListFilter( Group group, TaskList list ) {
			// The provider ordinal is part of the key, so lists with equal IDs from different
			// providers are stored separately, e.g. "TaskList_1_42". Code 0 is not used for
			// matching.
			super( group, list.Caption, "TaskList_" + list.ProviderID.ordinal() + "_" + String.valueOf( list.ID ), 0 );
            TaskList = list;
		}
		@Override
		boolean IsForEvent( Event event ) {
			if ( event instanceof TaskEvent ) {
				final TaskEvent e = ( TaskEvent ) event;
				return ( (e.ListID == TaskList.ID) && ( e.ProviderID == TaskList.ProviderID ) );
            }
			else
				return false;
		}
    }
	/**
	 * Wraps CreateView(null, false), the full editing mode with All/None buttons and the hint, in
	 * a scrollable dialog.
	 */
	class FilterListDialog {
		Context Context = null;
		FilterListDialog( Context aContext ) {
			Context = aContext;
		}
		AlertDialog.Builder CreateBuilder( final Context Context ) {
			final ScrollView scrollView = new ScrollView(Context);
			LinearLayout ll = new LinearLayout( Context );
			ll.setOrientation( LinearLayout.VERTICAL );
			ll.addView( CreateView( null, false ) );
			scrollView.addView(ll);

			AlertDialog.Builder dialog = Theme.CreateDialog(Context );
			dialog.setView( scrollView );
			// OpenDialog sets its own negative button on the same builder, which replaces this
			// one.
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface d, int whichButton) {
					d.dismiss();
				}
			});
			return dialog;
		}

	}

	static final int SetFiterByDefaultImageID = android.R.drawable.btn_star_big_on;

	/**
	 * Adds a button to the context menu that opens the filter dialog for that activity.
	 */
	void CreateContextMenuView( LinearLayout l, final ContextMenu contextActivity ) {
		final Button btn = MainActivity.CreateButton();
		l.addView( btn );
		btn.setText( R.string.eventFilter );
		btn.setGravity( Gravity.CENTER );
		btn.setPadding(10, 0, 10, 10);
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                OpenDialog( contextActivity );
			}
		} );
	}
    static final private int cImageSizeDp = 20;

	/**
	 * With a null contextMenuActivity the view is the dialog editor: one column, All/None buttons
	 * and a hint, and changes are only saved. With an activity it is two-column and each change
	 * refreshes the list at once. fromContextMenu controls single-line captions, the "* " prefix
	 * and the extra per-filter controls.
	 */
	LinearLayout CreateView( final ContextMenu contextMenuActivity, final boolean fromContextMenu ) {
		final android.content.Context Context = Global.Context;
        final ArrayList<CheckBox> cbList = new ArrayList<>();
		final LinearLayout result = new LinearLayout( Context );
		result.setOrientation( LinearLayout.VERTICAL );
		{
			final LinearLayout buttonPanel = new LinearLayout( Context );
			buttonPanel.setOrientation( LinearLayout.HORIZONTAL );
			buttonPanel.setGravity( Gravity.CENTER );
			result.addView( buttonPanel );

            // All/None only change checkboxes. Each change fires the checkbox listener, which
            // updates the filter and saves.
            if ( contextMenuActivity == null ) {
				final Button btnAll = MainActivity.CreateButton();
				buttonPanel.addView( btnAll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT );
				btnAll.setText( R.string.all );
				btnAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for( CheckBox cb : cbList )
							cb.setChecked( true );
					}
				});
			}
    		if ( contextMenuActivity == null ) {
				final Button btnNone = MainActivity.CreateButton();
				buttonPanel.addView(btnNone, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
				btnNone.setText(R.string.none);
				btnNone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for( CheckBox cb : cbList )
							cb.setChecked( false );
					}
				});
			}
		}
		// The context menu packs two filters per row, and the dialog uses one.
		final int column = contextMenuActivity == null ? 1 : 2;
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		lp.gravity = Gravity.CENTER;

		@SuppressWarnings("unchecked")
		ArrayList<BaseFilter> List = (ArrayList<BaseFilter>) this.List.clone();


		// Filters are placed row by row, with a new row opened after each full one. With two
		// columns, 5 filters give rows of 2, 2 and 1, while 4 filters leave a trailing empty row.
		for ( final Group group : (ArrayList<Group>) GroupList.clone() ) {
			final LinearLayout groupPanel = new LinearLayout( Context );
			groupPanel.setOrientation( LinearLayout.HORIZONTAL );
            groupPanel.setBackgroundColor( Global.GetPrefColorDefID("eventFilterGroupColorBackground", R.string.constDefaultEventFilterGroupColorBackground) );
			result.addView( groupPanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            if ( group.ImageRes != 0 )
                AddImage( groupPanel, group.ImageRes );
			{
				final TextView title =  new TextView( Context );
				title.setText( ( group.CaptionRes != 0 ) ? Global.String( group.CaptionRes ) : "" );
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize());
				title.setTextColor(Theme.GetMenuFontColor());
                title.setPadding( MainActivity.DpToPx( 5 ), 0, 0, 0);
                groupPanel.addView( title );
			}

			final TableLayout table = new TableLayout( Context );
			for ( int i = 0; i < column; i++ )
				table.setColumnShrinkable( i, true );
			result.addView( table );

			TableRow row = AddRow( Context, table );
			boolean hasOld = false;
			// Locks on this filter set, the same lock ResetOldItems takes while it resets filters.
			synchronized( this ) {

				int col = 0;
				for ( final BaseFilter filter : List ) {
					if ( filter.GroupID == group.ID ) {
                        // long lists hide filters the user has not touched for a while
                        if ( ( List.size() > 10 ) && ( ! group.mShowOld ) && ( filter.IsOld() ) ) {
                            // The size test counts filters in all groups, not just this one. With
                            // 11 filters in total, an old filter in a one-filter group is still
                            // hidden. Skipped filters make the header offer ">>>".
                            hasOld = true;
                            continue;
                        }
                        final LinearLayout hz = new LinearLayout( Context );
                        hz.setOrientation( LinearLayout.HORIZONTAL );

						final CheckBox cb = Event.AddCheckBox( hz, null, "" );
						filter.UpdateCB( cb, contextMenuActivity != null );
						if ( fromContextMenu )
							cb.setSingleLine();
						if ( !fromContextMenu )
							filter.CreateAdditionalView( hz );

						row.addView( hz, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
						// This second call, with fromContextMenu, decides the final caption. The
						// earlier one used whether an activity was passed.
						filter.UpdateCB( cb, fromContextMenu );

						cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// Every toggle is stamped as a user change and saved. In the
								// context menu, turning a non-TV-type filter on also closes the
								// menu and returns home, while turning one off keeps the menu
								// open.
								filter.SetIsShown( isChecked, true );
								Save();
								if ( contextMenuActivity != null ) {
									FilterWSNeedUpdate( );
                                    Global.EventList().NotifyToDraw( "Global.EventListFilter().FilterListDialog.onClick", false, true );
									if ( ( ! ( filter instanceof BalanceByTV.Shedule.TVTypeFilter ) )
                                            && isChecked ) {
                                        contextMenuActivity.finish();
                                        ContextMenu.GoHome( contextMenuActivity );
                                    }
								}
							}
						} );
                        // long click toggles whether the filter is shown by default
                        cb.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // Flips the default and makes the shown state match it. If that
                                // changes the check state, UpdateCB's setChecked fires the change
                                // listener above, which stamps the change time and, in the context
                                // menu, refreshes the list.
                                filter.IsDefault = ( ! filter.IsDefault );
                                filter.IsShown = filter.IsDefault;
                                filter.UpdateCB( cb, fromContextMenu );
                                Save();
                                return true;
                            }
                        });

                        cbList.add( cb );
						col++;

						// Starts a new row once the current one holds column filters.
						if ( col >= column ) {
							row = AddRow( Context, table );
							col = 0;
						}
					}
				}
			}
			if ( hasOld ) {
				final View.OnClickListener onClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Shows this group's old filters by emptying result and adding a fresh
						// CreateView to result's parent. This requires result to sit inside a
						// LinearLayout.
						group.mShowOld = true;
						result.removeAllViews();
						( (LinearLayout)result.getParent() ).addView( CreateView( contextMenuActivity, fromContextMenu ) );
					}
				};
				groupPanel.setOnClickListener( onClick );
				final TextView text = Event.AddText( groupPanel, null, ">>>" );
				text.setOnClickListener( onClick );
			}
		}
		// The hint appears only in dialog mode.
		if ( contextMenuActivity == null ) {
            Event.AddSmallText( result, R.string.eventListFilterHint );
		}
		return result;
	}

	/**
	 * Groups hide their old filters again the next time CreateView runs.
	 */
	void ResetShowOld() {
        for (Group g : GroupList )
            g.mShowOld = false;
    }

	private static TableRow AddRow( Context context, TableLayout l ) {
		final TableRow row = new TableRow( context );
		row.setGravity( Gravity.CENTER_VERTICAL );
		l.addView( row );
		return row;
	}

	/**
	 * Adds a 20 dp square icon with a 5 dp left margin, aligned to the end and centered
	 * vertically.
	 */
	static ImageView AddImage( LinearLayout layout, int image ) {
		final ImageView view = new ImageView( layout.getContext() );
		view.setImageResource( image );

		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( MainActivity.DpToPx( cImageSizeDp ), MainActivity.DpToPx( cImageSizeDp ) );
		lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		lp.setMargins( MainActivity.DpToPx( 5 ), 0, 0, 0 );
		layout.addView( view, lp );
		return view;
	}

	/**
	 * All filters go into one editor, and commit writes them synchronously.
	 */
	private void Save()
	{
        final ArrayList<BaseFilter> list = (ArrayList<BaseFilter>) List.clone();
		final SharedPreferences.Editor ed = Global.Prefs_2.edit();
		for( BaseFilter filter : list )
			filter.Save( ed );
		ed.commit();
	}

	/**
	 * The interval is in minutes, and 0 turns it off. Example: with 30 minutes and the last toggle
	 * 45 minutes ago, every filter whose shown state differs from its default is restored without
	 * stamping change times. Returns whether any filter changed. It neither saves nor refreshes.
	 */
	boolean ResetOldItems() {
        DateTime.SaveNow();
        final long resetIntervalMs = Global.GetPrefStringAsInt( "eventFilterResetOldItemsInterval", 0 )
                *  DateTime.MillsInMinute;

        if ( ( resetIntervalMs > 0 )
			  && ( ( DateTime.SavedNowLong - LastAnyUserChangedDate ) >= resetIntervalMs ) ) {
            synchronized ( this ) {
                @SuppressWarnings("unchecked")
                ArrayList<BaseFilter> List = (ArrayList<BaseFilter>) this.List.clone();
                boolean anyReset = false;
                for ( BaseFilter filter : List )
                    if ( filter.IsDefault != filter.IsShown ) {
                        filter.SetIsShown( filter.IsDefault, false );
                        anyReset = true;
                    }
                return anyReset;
            }
		}
        return false;

	}

	/**
	 * Binds the view to a broadcast of the "SetEventFilterByDefault" widget action.
	 */
	static void SetupSetByDefaultPIntent( RemoteViews views, int viewID ) {
		final Intent intent = Widget.CreateWidgetActionIntent( "SetEventFilterByDefault" );
		final PendingIntent pIntent = PendingIntent.getBroadcast(Global.Context, ContextMenu.GetPendingIntentRequestCode(), intent, Widget.GetActionPIFlags());
		views.setOnClickPendingIntent( viewID, pIntent );
	}
	/**
	 * The dialog opens with every filter unchecked, because IsShown is cleared in memory before
	 * the view is built. Leaving it without OK or the default button restores the earlier state.
	 */
	void OpenDialog( Activity activity ) {
		// The snapshot and the applied flag are read in the dismiss listener. The flag is an array
		// so the inner listeners can set it.
		final HashMap<BaseFilter, Boolean> shownBefore = new HashMap<>();
		final boolean[] applied = { false };
		for ( BaseFilter filter : ( ArrayList<BaseFilter> ) List.clone() ) {
            shownBefore.put( filter, filter.IsShown );
            filter.IsShown = false;
        }

        EventListFilter.FilterListDialog filterList = Global.EventListFilter().new FilterListDialog( activity );
        AlertDialog.Builder dialog = filterList.CreateBuilder( activity );
        // Applies the choice: closes a ContextMenu caller with RESULT_OK, flags the views for
        // update, redraws and saves.
        dialog.setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface d, int whichButton ) {
                    applied[0] = true;
                    if ( activity instanceof ContextMenu ) {
                        activity.setResult(Activity.RESULT_OK, new Intent());
                        activity.finish();
                        ContextMenu.GoHome((ContextMenu) activity);
                    }
                    EventListFilter.FilterWSNeedUpdate();
                    Global.EventList().NotifyToDraw("Global.EventListFilter().FilterListDialog.onClick", false, true);
                    Save();
                }
            });
        // Replaces the builder's cancel button and returns every filter to its default, which also
        // saves and redraws.
        dialog.setNegativeButton(R.string.byDefault, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    applied[0] = true;
                    dialog.dismiss();
                    if ( activity instanceof ContextMenu ) {
                        activity.finish();
                    }
                    SetFilterByDefault();
                }
            });
        // The dismiss listener runs after either button or a back press. applied tells those cases
        // apart.
        dialog.show().setOnDismissListener( d -> {
            if ( !applied[0] )
                for ( Map.Entry<BaseFilter, Boolean> entry : shownBefore.entrySet() )
                    entry.getKey().IsShown = entry.getValue();
        } );
	}

	/**
	 * Sets shown states directly, so no change times are stamped, then saves, flags the views for
	 * update and redraws.
	 */
	void SetFilterByDefault() {
        for ( BaseFilter filter : ( ArrayList<BaseFilter> ) List.clone() ) {
            filter.IsShown = filter.IsDefault;
        }
        Save();
        EventListFilter.FilterWSNeedUpdate();
        Global.EventList().NotifyToDraw( "!Global.EventListFilter().IsSetByDefault", false, true );
    }

	/**
	 * Counts shown TV type filters and stops once past 2, so only exactly one gives true. For
	 * example, 0 gives false, 1 gives true, and 3 stops the loop and gives false.
	 */
	boolean IsSingleTypeInFilter() {
        int enableCount = 0;
		for( BaseFilter f : ( ArrayList<BaseFilter> ) List.clone() )
			if ( ( f instanceof BalanceByTV.Shedule.TVTypeFilter )
			  && f.IsShown ) {
                enableCount++;
                if ( enableCount > 2 )
                    break;
            }
		return enableCount == 1;
	}
}
