/*
 * Loads TV schedule entries from a content provider into per-account Shedule objects, turns each
 * row into a TVEvent that joins the global event list, and draws those events in the widget, the
 * list and the context menu. UpdateSheduleList queries the accounts whose provider type matches
 * and creates or refreshes one Shedule per account, setting NeedsRead when the account's update
 * time or caption changes. Read then takes this schedule's events out of the global list and loads
 * fresh rows, from the database or from built-in test data. QuickUpdate runs this on a background
 * AsyncTask and refreshes the UI afterwards. SheduleIDList and each mList are shared between
 * threads, and their changes are guarded by synchronizing on the outer BalanceByTV instance.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BalanceByTV implements Serializable {
	
	/**
	 * Provider type values that mark an account as a TV schedule; both IsProviderType overloads
	 * and IsProviderTypeSQL match against exactly these two.
	 */
	private static final String PROVIDERTYPE_100017 = "100017";
	private static final String OTHER_RU_TVYANDEX = "other_ru_tvyandex";
    /**
     * Programme type labels as they appear in the value part of a row; SetData,
     * GetTypeShortCaption and TVTypeFilter compare Type against these with exact equals.
     */
    private static final String TYPE_SPORT = "спорт";
    private static final String TYPE_INFO = "инфо";
    private static final String TYPE_LEISURE = "досуг";
    private static final String TYPE_SERIAL = "сериалы";
    private static final String TYPE_CHILD = "детям";
    private static final String TYPE_ADULT = "для взрослых";
    private static final String TYPE_CURIOUS = "познавательное";
    private static final String TYPE_FILM = "фильмы";
    static final String TYPE_OTHER = "другое";
	/**
	 * MaxID is raised by each Shedule constructor and MaxEventID by each TVEvent constructor that
	 * takes an ID, so each holds the highest ID seen so far.
	 */
	private long MaxID, MaxEventID;
	/**
	 * One schedule per account row; mList keeps only the events that the global event list
	 * accepted from that account.
	 */
	class Shedule implements Serializable {
		long ID;
		/**
		 * Read copies LastUpdateTimeReal into LastUpdateTime, and UpdateSheduleList sets NeedsRead
		 * when LastUpdateTime is older than the real time. A schedule created with time 0 is
		 * therefore read on its first pass.
		 */
		private long LastUpdateTime;
		long LastUpdateTimeReal;
		private int UpdateStatus;
		private String ErrorMessage;
		boolean NeedsRead = true;
		String Caption ="";
		/**
		 * Read does nothing while this is false; only showing one of the schedule's filters sets
		 * it to true.
		 */
		boolean IsNeededByUser = false;
		private boolean IsDeleted = false;
		TVShowSelectedFilter ShowSelectedFilter = null;
		TVShowNowPlayingFilter ShowNowPlayingFilter = null;
		ArrayList<TVEvent> mList = new ArrayList();

        public Shedule(long id, String caption, long time, int status, String errorMessage) {
            ID = id;
            if ( MaxID < id )
                MaxID = id;
            Caption = caption;
            ShowSelectedFilter = new TVShowSelectedFilter();
            ShowNowPlayingFilter = new TVShowNowPlayingFilter();
            LastUpdateTime = time;
            UpdateStatus = status;
            ErrorMessage = errorMessage;
        }
		/**
		 * Returns true at once when this account is being updated or the status is 3. Otherwise
		 * the schedule must not be both wanted and empty, and the status must be 1, 2, or 100 with
		 * a message containing "CursorWindow". Example: status 1, IsNeededByUser true and mList
		 * empty gives false.
		 */
		boolean IsStatusOK() {
			return 
					Global.Store.WSBalanceByList.UpdatingAccountID == ID || 
					UpdateStatus == 3 ||
					!( mList.size() == 0 && IsNeededByUser ) && (
					UpdateStatus == 1 || 
					ErrorMessage != null && ErrorMessage.contains( "CursorWindow" ) && UpdateStatus == 100 ||
					UpdateStatus == 2 );
		}
		boolean IsStatusUpdating() {
			return BalanceByList.IsAccountStatusUpdating( UpdateStatus );
		}
		
		/**
		 * Does work only once per NeedsRead and only for a wanted schedule; NeedsRead is cleared
		 * before reading, so a failed read is not retried until UpdateSheduleList sets it again.
		 */
		void Read( EventList.UpdateAllEventList pUpdateAllEventList ){
			if ( NeedsRead && IsNeededByUser ) {
				long start = DateTime.NowLong();
				DateTime.SaveNow();
				NeedsRead = false;
				// Removal works by class and takes every schedule's TV events, so the loop below
				// adds the other schedules' events back before this one is reloaded.
				Global.EventList().RemoveAllEventWithClass( TVEvent.class );
				synchronized ( BalanceByTV.this ) {
					mList.clear();
					for ( Shedule other: SheduleIDList.values() )
						if ( other != this )
							for ( TVEvent e: other.mList )
								Global.EventList().AddEvent( e );
				}
				if ( Prefs.TestContentProviderData() )
					ReadFromTest();
				else
	    			ReadFromDB();
                // Marks the data as current, so the next UpdateSheduleList sets NeedsRead again
                // only if the account gets a newer update time.
                LastUpdateTime = LastUpdateTimeReal;
				// Update passes No to refresh the adapter once afterwards; the filter callbacks
				// pass Yes so the list shows the new events right away.
				if ( pUpdateAllEventList == EventList.UpdateAllEventList.Yes )
	    			Global.EventList().AllEventListAdapterObj.Update();
				EventLog.Write( "TV.Shedule.Read " + Caption + String.format( ", elapsed %d ms, ", DateTime.NowLong() - start )  );
			}
		} 
		/**
		 * Reads this account's rows in _id order. A null cursor leaves mList empty, because Read
		 * has already cleared it.
		 */
		void ReadFromDB() {
			Cursor cur = Global.Store.WSBalanceByList.GetCursor( 
					BalanceByList.GetBalancesUri(), 
					GetWhereSQL(), 
					"_id" );
			if ( cur == null )
    			return;

			while ( cur.moveToNext() ) {
                // Column indexes are refreshed on every row before the TVEvent constructor reads
                // them through the static BalanceByList fields.
                BalanceByList.InitColumnIndex(cur);
                // Rows whose name contains "empty" are placeholders and never become events.
                if (cur.getString( BalanceByList.mfiBalanceName ).contains( "empty" ))
                    continue;
                TVEvent event = new TVEvent( cur );
                // An event goes into mList only if the global list accepted it, so mList never
                // holds events that the global list refused.
                if ( Global.EventList().AddEvent( event ) )
                    synchronized (BalanceByTV.this) {
                        mList.add( event );
                    }
            }
			EventList.CloseCursor( cur );
		}
		/**
		 * Builds a line in the same "start - end.channel=title - type - desc" form that SetData
		 * parses, so the test data follows the real parse path.
		 */
		private String GetTestBalance( String start, String stop, String channel, String title, String type, String desc) {
			final String cSep = " - ";
            return GetTestDateTime(start) + cSep + GetTestDateTime(stop) + "." + channel + "=" + title + cSep + type + cSep + desc;
		}

		/**
		 * Prefixes a "hh:mm" time with today's date as "YYYY-MM-DDT". One is added to the month
		 * because Calendar months start at zero.
		 */
		private String GetTestDateTime(String start) {
			Calendar today = DateTime.Today();
            return String.format("%02d-%02d-%02dT%s", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), start);
		}

		/**
		 * The first entry runs from one hour before now to one hour after, so it is always playing
		 * now and exercises the widget's now-playing interval.
		 */
		void ReadFromTest() {
            ArrayList<String> Data = new ArrayList();
            Data.add(GetTestBalance(DateTime.TimeToStringMin(DateTime.NowLong() - 1 * DateTime.MillsInHour), DateTime.TimeToStringMin(DateTime.NowLong() + 1 * DateTime.MillsInHour), "Ch1", "Title11Long Long Long Long Long Long Long Long Long ", "фильмы", "2016 [\"Россия\"] 12+"));
            Data.add(GetTestBalance("15:00", "15:30", "Ch1", "Title11", "фильмы", "Desc11"));
            Data.add(GetTestBalance("16:00", "16:30", "Ch1", "Title12", "Type1", "Desc12"));
            Data.add(GetTestBalance("16:30", "17:30", "Ch2", "Title21", "детям", "Desc21 " +
                    "Desc21Desc21 " +
                    "Desc21Desc21Desc21 " +
                    "Desc21Desc21Desc21Desc21 " +
                    "Desc21 Desc21 Desc21 " +
                    "D esc21 Desc21Desc21Desc21Desc21Desc21Desc21 " +
                    "D esc21 D esc21 Desc21 Desc21 " +
                    "D esc21 Desc21 Desc21 Desc21 "));
			// Test event IDs start at the schedule ID times 1000 and count up; schedule 1 gets
			// 1000 to 1003.
			long ID = this.ID * 1000;
			String List[];
			synchronized ( BalanceByTV.this ) {
                for (String data : Data) {
                    // Splitting on "=" gives the name part at index 0 and the value part at index
                    // 1; these are the same two parts the cursor constructor joins back with "=".
                    List = TextUtils.split(data, "=");
                    TVEvent event = new TVEvent(this.ID, ID++, List[0], List[1]);
                    if ( Global.EventList().AddEvent( event ) )
                    mList.add( event );
                }
            }
		}

		/**
		 * Selects only this account's rows and leaves out rows with balance_status 2.
		 */
		String GetWhereSQL() {
			return "(balance_account_id=" + ID + ") and (balance_status <> 2)";
		}
	    /**
	     * One broadcast: a start and end time, a channel, a type, a title and a description, all
	     * parsed from a name/value pair.
	     */
	    public class TVEvent extends Event {
            public static final String ClassName = "TVEvent";
            String Channel, Type, Title, Desc;
            /**
             * When non-empty, GetEventCaptionVirtual shows this parse error instead of the normal
             * caption.
             */
            String ErrorText = "";
            protected String Url = "";
            public long SheduleID;

            public TVEvent() {
                super( null, ClassName, -1, false, "", new ColorTB(), true, 100, 13 );
            }

            public TVEvent(long accountID, long id, String name, String value) {
                super( null, ClassName, id, false, name + "=" + value, BalanceByTV.GetColor(), true, 100, 13 );
                if ( MaxEventID < id )
                    MaxEventID = id;
                SheduleID = accountID;
                SetData(name, value);
                SmallImageID = R.drawable.pref_tv_small;
            }

            /**
             * The column indexes must already be set by BalanceByList.InitColumnIndex, as
             * ReadFromDB does just before this call.
             */
            public TVEvent(Cursor cur ) {
                super( cur, ClassName, cur.getLong( BalanceByList.mfiBalance_ID ), false, cur.getString( BalanceByList.mfiBalanceName ) + "=" + cur.getString( BalanceByList.mfiBalanceValueString ), BalanceByTV.GetColor(), true, 100, 13 );
                if ( MaxEventID < ID )
                    MaxEventID = ID;
                SheduleID = cur.getLong( BalanceByList.mfiBalanceAccountID );
                SetData(cur.getString( BalanceByList.mfiBalanceName ), cur.getString( BalanceByList.mfiBalanceValueString ));
                SmallImageID = R.drawable.pref_tv_small;
            }
            
            @Override
            String GetIDForVisibility() {
                // The hide key is type plus title, so hiding one broadcast hides every broadcast
                // with the same title and type.
                return Type + Title;
            }

            @Override
            long GetHideVisibilityMills() {
                return Long.MAX_VALUE;
            }

            // name is "start - end.channel", value is "title - type - description"
            void SetData(String name, String value) {
                try {
                    String List[];
                    List = TextUtils.split(name, "\\.");
                    String NameList[] = TextUtils.split(List[0], " - ");

                    EventDate = GetDateTime(NameList[0]);
                    EndDate = GetDateTime(NameList[1]);
                    Channel = List[1];

                    List = TextUtils.split(value, " - ");

                    // The value is split first and the double hyphens are collapsed afterwards, so
                    // they cannot take part in the " - " split.
                    Title = List[0].trim().replace("--", "-");
                    Type = List[1].trim();
                    Desc = List[2].trim().replace("--", "-");
                    if (Type.equals(TYPE_ADULT))
                        DefaultColor = new ColorTB("tvSheduleTypeAdultEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground);
                    else if (Type.equals(TYPE_CHILD))
                        DefaultColor = new ColorTB("tvSheduleTypeChildEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground);
                    else if (Type.equals(TYPE_CURIOUS))
                        DefaultColor = new ColorTB("tvSheduleTypeCuriousEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground);
                    else if (Type.equals(TYPE_FILM))
                        DefaultColor = new ColorTB("tvSheduleTypeFilmEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground);
                    else if (Type.equals(TYPE_INFO))
                        DefaultColor = new ColorTB("tvSheduleTypeInfoEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground);
                    else if (Type.equals(TYPE_LEISURE))
                        DefaultColor = new ColorTB("tvSheduleTypeLeisureEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground);
                    else if (Type.equals(TYPE_OTHER))
                        DefaultColor = new ColorTB("tvSheduleTypeOtherEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground);
                    else if (Type.equals(TYPE_SERIAL))
                        DefaultColor = new ColorTB("tvSheduleTypeSerialEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground);
                    else if (Type.equals(TYPE_SPORT))
                        DefaultColor = new ColorTB("tvSheduleTypeSportEventColor", R.string.constDefaultTVSheduleColor, R.string.constDefaultTVSheduleColorBackground);
                } catch (Exception e) {
                    ErrorText = e.toString() + " (" + EventDateString + ")" + ": " + e.getMessage() + "\n" + GetStackTrace(e);
                }
            }

            /**
             * Parses "YYYY-MM-DDThh:mm" into milliseconds with seconds set to zero; the Calendar
             * work is left to DateTime.GetCalendar.
             */
            private long GetDateTime(String text) {
                final String List[] = TextUtils.split(text, "T");
                final String DateList[] = TextUtils.split(List[0], "-");
                final String TimeList[] = TextUtils.split(List[1], ":");
                return DateTime.CalendarToLong(
                        DateTime.GetCalendar(DateList[0], DateList[1], DateList[2], TimeList[0], TimeList[1], "0"));
            }

            @Override
            public String GetCaptionForID() {
                // Channel plus start time identify a broadcast, since one channel shows one
                // programme at a time.
                return "TVEvent" + Channel + EventDate;
            }

            /**
             * Always passes false for colorBackground and forces a single line, so long titles
             * stay on one widget row.
             */
            public void SetRemoteViewText(String text, RemoteViews views, int id, float fSize, boolean colorBackground) {
                super.SetRemoteViewText(text, views, id, fSize, false);
                views.setBoolean( id, "setSingleLine", true );
            }

            @Override
            protected String GetEventCaptionVirtual(boolean inWidget, boolean bLong, boolean isAmPm) {
                final String selected = IsSelected() ? "(*) " : "";
                final String interval = GetInterval( inWidget, bLong );
                if (ErrorText != null && ErrorText.length() > 0) {
                    return ErrorText;
                } else if (inWidget) {
                    return String.format( "%s%s%s[%s] %s%s %s",
                            selected,
                            interval,
                            DateTime.NowLong() > EventDate ? "" : DateTime.TimeToStringMin(EventDate) + " ",
                            GetChannelShortCaption(),
                            GetTypeShortCaption(),
                            Title, "" );
                } else
                    return String.format( "%s%s - %s %s", selected, DateTime.TimeToStringMin(EventDate), DateTime.TimeToStringMin(EndDate), Title );
            }

            /**
             * Spaces are removed first, then at most three characters are kept: "Ch 1" gives "Ch1"
             * and "Channel" gives "Cha".
             */
            String GetChannelShortCaption() {
                final String channel = Channel.replace( " ", "" );
                return channel.substring( 0, channel.length() < 3 ? channel.length() : 3 );
            }

            /**
             * Left empty when the filter allows only one type, since every visible event would
             * show the same label. Otherwise the type gets an abbreviation plus a dot, for example
             * a film gives "х/ф."; an unknown type gives "??.".
             */
            String GetTypeShortCaption() {
                String res = "";
                if ( !Global.EventListFilter().IsSingleTypeInFilter() ) {
                    if (Type.equals(TYPE_FILM))
                        res = "х/ф";
                    else if (Type.equals(TYPE_CURIOUS))
                        res = "пз";
                    else if (Type.equals(TYPE_CHILD))
                        res = "де";
                    else if (Type.equals(TYPE_SERIAL))
                        res = "ср";
                    else if (Type.equals(TYPE_LEISURE))
                        res = "дс";
                    else if (Type.equals(TYPE_INFO))
                        res = "и";
                    else if (Type.equals(TYPE_SPORT))
                        res = "сп";
                    else if (Type.equals(TYPE_ADULT))
                        res = "вз";
                    else if (Type.equals(TYPE_OTHER))
                        res = "др";
                    else
                        res = "??";
                    res += ".";
                }
                return res;
            }

            /**
             * While the broadcast plays in the widget, this shows elapsed..remaining measured from
             * the saved now. For a broadcast later today it shows the time until the start, long
             * or in brackets. Any other event gets an empty string.
             */
            String GetInterval(boolean inWidget, boolean bLong) {
                if ( inWidget && DateTime.NowBetween( EventDate, EndDate ) ) {
                    return String.format("%s..%s ", DateTime.IntervalToStringShortCaption(DateTime.SavedNowLong - EventDate), DateTime.IntervalToStringShortCaption(EndDate - DateTime.SavedNowLong));
                } else if ( DateTime.IsTodayDate( EventDate ) ) {
                    return bLong ? String.format("через %s ", DateTime.IntervalFromNowToString(EventDate, true)) : String.format("(%s) ", DateTime.IntervalFromNowToString(EventDate, true));
                }
                else
                    return "";
            }

            @Override
            public String toString() {
                return String.format( "TVEvent( ID = %d, Title='%s', EventDate = %s, EndDate = %s, DaysTo = %d, Channel='%s', Type='%s' )",
                        ID, Title, DateTime.ToString( EventDate ), DateTime.ToString( EndDate ), GetDaysTo(), Channel, Type);
            }

            @Override
            public String GetDebug() {
                return super.GetDebug() + String.format( "Title=%s, \n", Title ) +
                        String.format( "Channel=%s, \n", Channel ) +
                        String.format( "Type=%s, \n", Type ) +
                        String.format( "Desc=%s, \n", Desc ) +
                        String.format( "ErrorText=%s, \n", ErrorText ) +
                        String.format( "EndDate=%s, \n", DateTime.ToString( EndDate ) ) +
                        String.format( "SavedNowLong=%s, \n", DateTime.ToString( DateTime.SavedNowLong ) ) +
                        String.format( "GetDaysBefore()=%d \n", GetDaysBefore() )
                ;
            }

            /**
             * Left empty, so EventDate comes only from SetData.
             */
            @Override
            void SetEventDate() {
            }

            @Override
            void SetVisibleEndDate() {
                // The event stays visible until the broadcast ends.
                VisibleEndDate = EndDate;
            }

            @Override
            int GetDaysBefore() {
                // Always 7, whatever the event.
                return 7;
            }

            /**
             * Records only the line number and method name of each frame, one per line, which
             * keeps ErrorText short enough to show as a caption.
             */
            String GetStackTrace(Exception e) {
		    	String res = "";		    	
		    	for ( StackTraceElement el : e.getStackTrace() ) 
		    		res += el.getLineNumber() + ": " + el.getMethodName() + "\n";
		    	return res;
		    }

            @Override
            public void SetupTextView( TextView tv ) {
            	super.SetupTextView( tv );
			}

			@Override
			public void SetupCreatedEventView(LinearLayout vLayout, ColorTB color) {
				super.SetupCreatedEventView( vLayout, color );
				Event.AddSmallText( vLayout, null, 3, color, "Канал: " + Channel + ", Тип: " + Type );				
			}
			/**
			 * HTML for the context menu WebView; the description is justified below the channel
			 * and the type.
			 */
			protected String GetDescriptionString() {
		    	return "<p>Канал: " + Channel + "</p><p>Тип: " + Type + "</p><p align=\"justify\" >" + Desc + "</p>";
			}

			@Override
			protected void AddImageViewToListView( final LinearLayout hLayout, Activity activity ) {
				ImageView im = new ImageView( hLayout.getContext() );
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				params.gravity = Gravity.TOP;
				hLayout.addView( im, params );
				im.setImageResource( R.drawable.pref_tv );
			}
			@Override
			void AddViewToContextMenu( LinearLayout vLayout, final ContextMenu contextMenuActivity ) {				
				LinearLayout hLayout = new LinearLayout( Global.Context );
				hLayout.setOrientation( LinearLayout.HORIZONTAL );
				hLayout.setGravity( Gravity.CENTER );
				vLayout.addView( hLayout );

				WebView wv = new WebView( vLayout.getContext() );

				wv.loadData("<html><body><font color=\"white\"><p >" + GetDescriptionString() + "</p><color></body></html>", "text/html; charset=utf-8", "utf-8");
				wv.setBackgroundColor( Color.TRANSPARENT );
		    	vLayout.addView( wv );

		    	if ( !Url.equals( "" ) )
		    		AddSmallText( vLayout, null, Gravity.CENTER, null, Url ).setLines( 2 );
				
				CreateCBSelected( vLayout, contextMenuActivity );
			}

			/**
			 * Saving the choice, flagging both the list and the scroll view for rebuild, and
			 * clearing the cache of every event in the same schedule make the new mark show
			 * everywhere. The schedule is looked up by SheduleID, so it must still be in
			 * SheduleIDList when the box is toggled.
			 */
			void CreateCBSelected(LinearLayout vLayout, final ContextMenu contextMenuActivity ) {
                CheckBox cbSelected = AddCheckBox( vLayout, null, R.string.select );
                cbSelected.setChecked( IsSelected() );
                cbSelected.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SetSelected( isChecked );
                        Global.EventListView.SetNeedsUpdate( true );
                        Global.ScrollRemoteFactorySetNeedUpdate();
                        synchronized ( BalanceByTV.this ) {
                            for ( Event e: SheduleIDList.get( SheduleID ).mList )
                                e.InvalidateCache();
                        }
                        Global.EventList().NotifyToDraw("TV event Selected", false);
                        contextMenuActivity.finish();
                    }
                } );
            }
            @Override
            public boolean IsVisibleInWidget() {
                return !EventVisibility.IsHidden( this )
						&& ( DateTime.NowBetween( EventDate, EndDate ) && ShowNowPlayingFilter.IsShown
						|| IsSelected() && ShowSelectedFilter.IsShown
						|| super.IsVisibleInWidget() )
                ;
            }

            /**
             * A selection stops counting once the saved now passes EndDate, even though the
             * preference value stays stored.
             */
            boolean IsSelected() {
                return
                        Global.GetPref( GetSelectedKey(), false ) &&
                        DateTime.SavedNowLong <= EndDate;
            }

            @SuppressLint("CommitPrefEdits")
            private void SetSelected(boolean isChecked) {
                final SharedPreferences.Editor editor = Global.Prefs_2.edit();
                editor.putBoolean( GetSelectedKey(), isChecked );
                Global.PrefsCommitAsync( editor );
            }

            private String GetSelectedKey() {
                // The key uses the remainder of EventDate divided by MillsInDay, not the full
                // date. So broadcasts with the same type and title at the same time of day on
                // different days share one selection.
                return "TVEventSeleted_" + Type + Title + EventDate % DateTime.MillsInDay;
            }
        }

		/**
		 * Filters by one programme type. With mOther set it also takes types that are not in
		 * TypeList; the shown state and default state are kept in preferences under keys built
		 * from "TVType_" plus the caption.
		 */
		class TVTypeFilter extends EventListFilter.BaseFilter {
			boolean mOther;
            public TVTypeFilter( EventListFilter.Group group, String caption, boolean other ) {
                Global.EventListFilter().super( group, caption, "TVType_" + caption, 13 );
				mOther = other;
                SetIsShown( Global.GetPref( GetKeyIsShown(), true ) );
                IsDefault = Global.GetPref( GetKeyIsDefault(), false );
            }

			@Override
			boolean IsForEvent( Event event ) {
				boolean res = super.IsForEvent( event );
				if ( res )
				{
					final TVEvent tv_event = (TVEvent)event;
					if ( mOther && !TypeList.contains( tv_event.Type ) )
						res = true;
                    else if ( tv_event.Type != null )
						res = tv_event.Type.equals( Caption );
				}
				return res;
			}

			@Override
            void SetIsShown( boolean value ) {
                super.SetIsShown( value );
                if ( value ) {
                    IsNeededByUser = true;
                    Read( EventList.UpdateAllEventList.Yes );
                }
            }
		}
		class TVShowSelectedFilter extends EventListFilter.BaseFilter {
			public TVShowSelectedFilter() {
				Global.EventListFilter().super( null, "Выбранные", "TVSeletced_", 13 );
				SetIsShown( Global.GetPref( GetKeyIsShown(), true ) );
				IsDefault = Global.GetPref( GetKeyIsDefault(), false );
			}

			/**
			 * Always returns false; the filter acts only through IsShown, which IsVisibleInWidget
			 * checks for selected events.
			 */
			@Override
			boolean IsForEvent( Event event ) {
				return false;
			}

			@Override
			void SetIsShown( boolean value ) {
				super.SetIsShown( value );
				if ( value ) {
					IsNeededByUser = true;
					Read( EventList.UpdateAllEventList.Yes );
				}
			}
		}

		class TVShowNowPlayingFilter extends EventListFilter.BaseFilter {
			public TVShowNowPlayingFilter() {
				Global.EventListFilter().super( null, "Сейчас", "TVPlayingNow_", 13 );
				SetIsShown( Global.GetPref( GetKeyIsShown(), true ) );
				IsDefault = Global.GetPref( GetKeyIsDefault(), false );
			}

			@Override
			boolean IsForEvent( Event event ) {
				return false;
			}

			@Override
			void SetIsShown( boolean value ) {
				super.SetIsShown( value );
				if ( value ) {
					IsNeededByUser = true;
					Read( EventList.UpdateAllEventList.Yes );
				}
			}
		}
	}
	/**
	 * Keyed by the account's _id from the accounts query; entries are added under the lock by
	 * UpdateSheduleList and AddSheduleTest.
	 */
	HashMap<Long, Shedule> SheduleIDList = new HashMap<>();

	/**
	 * A fresh default colour on each call; SetData replaces it per event when the type is known.
	 */
	static ColorTB GetColor() {
		return new ColorTB(
			"tvSheduleEventDefaultColor", 
			R.string.constDefaultTVSheduleColor,
			R.string.constDefaultTVSheduleColorBackground );
	}

    /**
     * Called from QuickUpdate's background thread with false, after the list has already been
     * refreshed on the caller's side. Read then skips any schedule that is not wanted or needs no
     * reading.
     */
    void Update( boolean bRereadNeeded ) {
		EventLog.Write( String.format( "TV.Update(%s)", bRereadNeeded ) );
		if ( bRereadNeeded )
			UpdateSheduleList();
    	for ( Shedule item: SheduleIDList.values() ) 
    		item.Read( EventList.UpdateAllEventList.No );
	}



    /**
     * Reads the provider type column by name, so the cursor must include account_provider_type.
     */
    static boolean IsProviderType( Cursor cur ) {
		final String s = cur.getString( cur.getColumnIndex( "account_provider_type" ) );
		return IsProviderType( s );
	}

	static boolean IsProviderType( String s ) {
		return s != null && ( s.equals( PROVIDERTYPE_100017 ) || s.equals( OTHER_RU_TVYANDEX ) );
	}

	/**
	 * Produces the account_provider_type IN ('...', '...') clause from the same two constants that
	 * IsProviderType checks.
	 */
	static String IsProviderTypeSQL() {
		return String.format( "%s IN ( '%s', '%s' )", "account_provider_type", PROVIDERTYPE_100017,
				OTHER_RU_TVYANDEX );
	}

	protected static final String cLocationSep = "—";
	ArrayList<String> TypeList = new ArrayList<>();
    /**
     * TypeList decides what counts as "other" in TVTypeFilter: any type that is not one of these
     * labels.
     */
    public BalanceByTV() {
        TypeList.clear();
        TypeList.add( TYPE_FILM );
        TypeList.add( TYPE_CURIOUS );
        TypeList.add( TYPE_CHILD );
        TypeList.add( TYPE_SERIAL );
        TypeList.add( TYPE_LEISURE );
        TypeList.add( TYPE_INFO );
        TypeList.add( TYPE_SPORT );
        TypeList.add( TYPE_ADULT );
		TypeList.add( TYPE_OTHER );
    }

	/**
	 * Defaults to false when the preference has never been set.
	 */
	static boolean ShowEventType() {
		return Global.GetPref( "showBalanceBYTVShedule", false );
	}

    /**
     * Stops unless a changed account is already a schedule or has the TV provider type, and also
     * stops while the event list is updating. Otherwise it refreshes the schedule list and
     * rebuilds the filters. The background read starts only if a wanted schedule needs reading; if
     * not, a changed list just rebuilds the filters and flags the view.
     */
    void QuickUpdate( ArrayList <AbsBalanceList.BaseAccount> aAccountIDList ) {
	boolean bNeedsRequestAccounts = false;
	for ( AbsBalanceList.BaseAccount account: aAccountIDList )
		if ( SheduleIDList.containsKey( account.ID ) ||
				IsProviderType( ((BalanceByList.Account)account).ProviderType ) ) {
			bNeedsRequestAccounts = true;
			break;
		}

        if ( !bNeedsRequestAccounts || Global.EventList().IsUpdating )
    		return;

        boolean bEventsNeedsReread = UpdateSheduleList();
        Global.EventListFilter().Create();
        boolean bNeedUpdateEventsOnRead = false;
        for ( Shedule s: SheduleIDList.values() )
        	if ( s.NeedsRead && s.IsNeededByUser ) {
        		bNeedUpdateEventsOnRead = true;
        		break;
        	}

    	if ( bNeedUpdateEventsOnRead )
            new AsyncTask<Boolean, Void, Void>() {
    			@Override
    			protected void onPreExecute() {
    	    		Global.WSStatusMessage.SetUpdating( R.string.preferenceScreenTVShedule );
    	    		Global.EventList().NotifyToDraw("QuickUpdateTV.onPreExecute", Widget.When.EvenIfScreenOff, false );
    			}
    		    @Override
    		    protected Void doInBackground( Boolean ... arg0 ) {
    		       	final long start = DateTime.NowLong();
    				DateTime.SaveNow();
    		    	Update( false ); 
    	    		EventLog.Write( "TV.QuickUpdate" + String.format( ", elapsed %d ms, ", DateTime.NowLong() - start ) + Global.EventList().GetInfo() );
    		    	return null;
    		    }
    		    
    		    @Override
    		    protected void onPostExecute( Void arg0) {
	    		    Global.EventListFilter().Create();
	    		    Global.WSStatusMessage.Set( "" );
	    		    Global.EventList().AllEventListAdapterObj.Update();
	    		    Global.EventListView.SetNeedsUpdate( true );
	    		    Global.ScrollRemoteFactorySetNeedUpdate();
	    		    Global.EventList().NotifyToDraw( "QuickUpdateTV.onPostExecute", false );
    		    }
    		}.execute( false );
    	else if ( bEventsNeedsReread ) {
    		Global.EventListFilter().Create();
    		Global.EventListView.SetNeedsUpdate( true );
    	}
	}


	/**
	 * Returns true when a schedule was added, or when its status, caption or error message
	 * changed, which tells callers to rebuild filters and views. The test path replaces all of
	 * this with one fixed schedule.
	 */
	boolean UpdateSheduleList() {
		boolean bEventsNeedsReread = false;
		if ( Prefs.TestContentProviderData() )
			bEventsNeedsReread = UpdateSheduleListTest();
		else {
			String newIDList = "";
			Cursor cur = Global.Store.WSBalanceByList.GetCursor( BalanceByList.GetAccountsUri(),
					BalanceByTV.IsProviderTypeSQL(), null );
			if ( cur != null ) {
				while ( cur.moveToNext() ) {
					final long ID = cur.getLong( cur.getColumnIndex( "_id" ) );
					final String caption = cur.getString( cur.getColumnIndex( "account_name" ) );
					final String statusMessage = cur.getString( cur.getColumnIndex( "account_error_message" ) );
					final int status = cur.getInt( cur.getColumnIndex( "account_status" ) );

					final long updateTime = DateTime.UTCToLong( cur.getLong( cur.getColumnIndex( "account_update_time" ) ) ); 
					// Keeps only accounts updated no earlier than yesterday: an update yesterday
					// gives its date plus one day equal to today and passes, while one from two
					// days ago fails.
					if ( DateTime.GetDate( updateTime ) + DateTime.MillsInDay  >= DateTime.SavedTodayLong ) {
						if ( !SheduleIDList.containsKey( ID ) )
							synchronized ( BalanceByTV.this ) {
								SheduleIDList.put( ID, new Shedule(ID, caption, 0, status, statusMessage) );
								bEventsNeedsReread = true;
							}
						SheduleIDList.get( ID ).IsDeleted = false;
						SheduleIDList.get( ID ).LastUpdateTimeReal = updateTime;
						// A newer update time or a renamed account makes the next Read reload the
						// rows.
						if ( SheduleIDList.get( ID ).LastUpdateTime < SheduleIDList.get( ID ).LastUpdateTimeReal ||
			    				!SheduleIDList.get( ID ).Caption.equals( caption ) )
							SheduleIDList.get( ID ).NeedsRead = true;
						if ( SheduleIDList.get( ID ).UpdateStatus != status || 
			    				!SheduleIDList.get( ID ).Caption.equals( caption ) ||
			    				SheduleIDList.get( ID ).ErrorMessage != null && 
			    				!SheduleIDList.get( ID ).ErrorMessage.equals( statusMessage ) ) {
							bEventsNeedsReread = true;
							SheduleIDList.get( ID ).UpdateStatus = status;
							SheduleIDList.get( ID ).ErrorMessage = statusMessage;
							SheduleIDList.get( ID ).Caption = caption;
						}
						newIDList += String.valueOf( status ) + ",";
					}
				}
				EventList.CloseCursor( cur );
			}
			
			// Takes every TV event out of the global list; after this, events come back only
			// through Read for each schedule.
			Global.EventList().RemoveAllEventWithClass( Shedule.TVEvent.class );
			EventList.CloseCursor( cur );
		}
	    return bEventsNeedsReread;
	}

	/**
	 * Always returns false, so the caller's check for a changed list never fires in test mode.
	 */
	private boolean UpdateSheduleListTest() {
		boolean bEventsNeedsReread = false;
		Clear();
    	AddSheduleTest( 1, "Shedule1" );
	    EventLog.Write( "TV.UpdateSheduleListTest" );
		return bEventsNeedsReread;
	}
	void AddSheduleTest( long ID, String caption ) {
		// The test schedule's update time is noon today, and the real time is copied from it, so
		// NeedsRead comes only from the flag set below. It stays unwanted until one of its filters
		// is shown.
		Shedule shedule = new Shedule(ID, caption, DateTime.SavedTodayLong +  DateTime.MillsInHour * 12, 1, "" );
		synchronized ( BalanceByTV.this ) {
			SheduleIDList.put(shedule.ID, shedule);
		}
		shedule.IsDeleted = false;
		shedule.IsNeededByUser = false;
		shedule.LastUpdateTimeReal = shedule.LastUpdateTime;
		shedule.NeedsRead = true;
	}
	/**
	 * Events and schedules are removed under one lock so that no reader sees one without the
	 * other; the nearest event is reset afterwards because it may have been a TV event.
	 */
	void Clear() {
    	synchronized ( BalanceByTV.this ) {
    		Global.EventList().RemoveAllEventWithClass( Shedule.TVEvent.class );
    		SheduleIDList.clear();
    	}
    	Global.EventList().SetNearest( null );
	}
}
