/*
 * Builds the popup menu activity opened from a widget, a notification or a date cell. onCreate
 * reads intent extras (Date, FromWidget, WidgetID, ShowShopperListVisibility and the action) and
 * many preferences. From these it stacks a date header, event details, action buttons, shopper
 * lists, app shortcut rows, filters and a back button into a vertical layout inside a ScrollView.
 * Button handlers start other activities, the calendar editor or the additional-actions dialog.
 * onActivityResult passes the child's result code back to the caller and closes the menu. The
 * event field is filled from the intent in onCreate and is read again by onActivityResult for
 * image results.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Map;

@SuppressLint("Registered")
public class ContextMenu extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Global is initialised ahead of the preference and theme reads below, and setTheme runs
		// before super.onCreate and setContentView so the chosen theme applies to the window.
		Global.Init( this );
		if ( Global.GetPref("contextMenuFullScreen", false ) )
			setTheme( Theme.GetTheme() );
		else
			setTheme( Theme.GetThemeDialog() );

		super.onCreate(savedInstanceState);

		// When the event list has not been filled yet and NormalExit() is true, an update is
		// requested and finish() is called. finish() only schedules the close, so the rest of
		// onCreate still runs and builds the views.
		if ( !Global.EventList().WasUpdated )
			if ( MainService.NormalExit() ) {
				EventList.Update(R.string.initializing);
				finish();
			}


		// FromWidget defaults to true, so an intent without this extra is treated as coming from a
		// widget.
		final boolean fromWidget = getIntent().getBooleanExtra( "FromWidget", true );

		final boolean showAppShortcuts = Global.GetPref( "contextMenuShowAppShortcuts", true );

		setResult( Activity.RESULT_CANCELED ); //если не обработали результат ничем, то выходим назад по результату

		MainService.CheckStarted();

		ScrollView scrollView = new ScrollView( this );
		scrollView.setPadding(5, 5, 5, 5);
		LinearLayout vLayout = new LinearLayout( this );
		vLayout.setOrientation( LinearLayout.VERTICAL);
		vLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		scrollView.addView( vLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		String strDate = getIntent().getStringExtra("Date");
		// An empty Date extra is turned into null so the later null checks cover both cases;
		// strDate2 is the final copy the anonymous listeners capture.
		if ( strDate != null && strDate.equals( "" ) )
			strDate = null;
		final String strDate2 = strDate;
		
		Calendar date = DateTime.GetDateFromString( strDate );
		// The header with the date, weekday and relative-days text appears only when the string
		// parses to a date.
		if ( date != null )
		{
			String fullDate = DateTime.ToDate( date, "D MMMMMM", true );
			String weekDay = DateTime.ToWeekDay( date );
			Event.AddText( vLayout, null, String.format("%s, %s", fullDate, weekDay));
			Event.AddSmallText( vLayout, null, Gravity.CENTER, null, Event.DaysToToString( DateTime.CalendarToLong( date ) ) );
		}

		// event is assigned further down, so here it still holds its initial value. The day-off
		// view is added only when no calendar event is held for moving, a date was given and the
		// intent carries no widget ID.
		if (event == null &&
			EventList.MovedCalendarEventID == -1 &&
			strDate2 != null &&
			getIntent().getIntExtra("WidgetID", AppWidgetManager.INVALID_APPWIDGET_ID) == AppWidgetManager.INVALID_APPWIDGET_ID)
				DayOff.CreateContextMenuView( vLayout, this, DateTime.GetDateFromString( strDate2 ) );

		boolean fromNotification = false;

		// The action is checked for null first because equals is called on it.
		if ( getIntent().getAction() != null )
			fromNotification = getIntent().getAction().equals("eventNotification");

		// The main block is skipped only when the menu is opened from outside a widget or
		// notification while a moved calendar event is held. In that case only the paste, filter
		// and back sections below are added.
		if ( fromNotification || fromWidget || EventList.MovedCalendarEventID == -1 )
		{
			event = EventList.GetEventByIntent( getIntent() );
			if ( event != null )
			{
				// The notification is cancelled by tag and id: the event's ClassName and its ID
				// cast to int. Both must match the values it was posted with.
				NotificationManager nfManager = (NotificationManager) Global.Context.getSystemService( Context.NOTIFICATION_SERVICE );
                nfManager.cancel( ((Event) event).ClassName, (int) event.ID );

				event.AddContectMenuView(vLayout, this);
			}

			LinearLayout hLayout = new LinearLayout( this );
            vLayout.addView( hLayout );
			hLayout.setOrientation( LinearLayout.HORIZONTAL );
            // The setup and event-list buttons share this row, each with weight 1, so when both
            // are shown they split the width equally.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f );
			if ( GetPref("contextMenuShowSetup", true))
				AddBtnSetup(hLayout, lp);

			LinearLayout hLayoutAdd = new LinearLayout( this );
			vLayout.addView( hLayoutAdd );
			// The add buttons go in a second row; WRAP_CONTENT with weight 1 shares the spare
			// space among however many add buttons are present.
			LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f );

			// Calendar add buttons appear only when calendar events are shown in the list. The
			// direct-editor button is off by default, the dialog button on.
			if ( GetPref("eventListWidgetShowCalendarEvents", true) )
			{
				if ( GetPref("contextMenuShowAddCalendarEvent1", false) )
					AddBtnAddCalendarEvent(strDate2, hLayoutAdd, lpWrap);
				if ( GetPref("contextMenuShowAddCalendarEventDialog", true) )
					AddBtnAddCalendarEventDialog(strDate2, hLayoutAdd, lpWrap);
			}
			// Each task source's add button also needs that source to be enabled in the event
			// list; all three source flags default to false.
			if ( GetPref("contextMenuShowAddTask", true ) )
			{
				if (Global.GetPref("eventListWidgetShowTickTasks", false))
					TickTaskEvent.AddBtnAdd(hLayoutAdd, this, lpWrap);
				if (Global.GetPref("eventListWidgetShowGTasks", false))
					GTasksEvent.AddBtnAdd(hLayoutAdd, this, lpWrap);
				if (Global.GetPref("eventListWidgetShowCalenGoo", false))
					CalenGooEvent.AddBtnAdd(hLayoutAdd, this, lpWrap);
			}
			if ( fromWidget && GetPref("contextMenuShowEventListView", true) )
				AddBtnShowEventListView( hLayout, lp );

			if ( GetPref("contextMenuShowAdditional", true))
			{
				// The dialog is built once here with the current event and reused on every click.
				final AlertDialog additionalDialog = CreateAdditionalActionsDialog(this, event);
				Button btnAdditional = MainActivity.CreateButton();
				vLayout.addView(btnAdditional);
				btnAdditional.setText(R.string.additionalActions);
				btnAdditional.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						additionalDialog.show();
					}
				});
			}

			if ( getIntent().getBooleanExtra("ShowShopperListVisibility", true) )
			{
				Shopper.GetDrShopper().AddViewToContextMenu(vLayout, this);
				Shopper.GetLazyShopper().AddViewToContextMenu(vLayout, this);
			}
			if ( showAppShortcuts )
				AddAppShortCutList( vLayout, strDate2, event );

		}
		// The paste button is offered only when the menu was not opened from a widget, a date was
		// given and a calendar event is held for moving.
		if ( !fromWidget )
			if ( strDate2 != null )
				if ( EventList.MovedCalendarEventID != -1 )
					AddBtnPasteCalendarEvent( strDate2, vLayout );

		if ( GetPref("contextMenuEventFilter", true))
			Global.EventListFilter().CreateContextMenuView(vLayout, this);

		if ( GetPref("contextMenuShowBack", true))
			AddBtnBack( vLayout );


		if ( GetPref("contextMenuEventFilterInline", true) )
		{
			// A spacer of cPad dp separates the inline filter from the controls above it;
			// ResetShowOld runs before the inline view is created.
			vLayout.addView( new View( this ), ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.DpToPx( cPad ) );
			Global.EventListFilter().ResetShowOld();
			vLayout.addView( Global.EventListFilter().CreateView( this, true));
		}


	    // requestWindowFeature must run before setContentView; Android rejects window features
	    // requested after content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( scrollView );
	}

	/**
	 * Builds the secondary-actions dialog without showing it. Event-specific items come first,
	 * added only when event is non-null and the host is a ContextMenu. The update and restart
	 * buttons follow, then debug-only buttons when DebugApp.DebugMode is set. Most handlers call
	 * finish on the given activity.
	 */
	static AlertDialog CreateAdditionalActionsDialog( final Activity activity, Event event )
	{
		ScrollView scrollView = new ScrollView( activity );
		LinearLayout vLayout = new LinearLayout( activity );
		vLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView( vLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );


		if ( event != null )
			if ( activity instanceof ContextMenu ) {
				event.AddViewToContextMenuAdditional((ContextMenu) activity, vLayout);
				// The spacer is added only after event items, keeping them apart from the general
				// buttons.
				vLayout.addView( new View( activity ), ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.DpToPx( cPad ) );
			}

		{
			Button btnUpdateData = MainActivity.CreateButton();
			vLayout.addView(btnUpdateData );
			btnUpdateData.setText(R.string.updateData);
			btnUpdateData.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The update is requested before the activity closes.
					EventList.Update( R.string.userCommand );
					activity.finish();
				}
			});
		}

		{
			Button btnRestart = MainActivity.CreateButton();
			vLayout.addView(btnRestart);
			btnRestart.setText(R.string.restartApp);
			btnRestart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StartActivityPreference.RestartApp();
				}
			});
		}
		{
			if ( DebugApp.DebugMode )
			{
				Button btn = MainActivity.CreateButton();
				vLayout.addView(btn);
				btn.setText(R.string.showEventLog);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MessageBox.Show( EventLog.GetText(), true );
						activity.finish();
					}
				});
			}
			if ( DebugApp.DebugMode )
			{
				Button btn = MainActivity.CreateButton();
				vLayout.addView(btn);
				btn.setText( "Show AnyBalance debug info" );
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DebugApp.ShowSendErrorActivity( Global.Store.WSAnyBalanceList.toString() );
						activity.finish();
					}
				});
			}
			if ( DebugApp.DebugMode )
			{
				Button btn = MainActivity.CreateButton();
				vLayout.addView(btn, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				btn.setText( "CheckNotMutuallyComparable" );
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String s = "";
						// Looks up today's day bucket by the saved today date, then lists each
						// event's date and caption one per line.
						AllEventListAdapter.Day day = Global.EventList().AllEventListAdapterObj.DateToDay.get(DateTime.GetDate(DateTime.SavedTodayLong));
						for( Event event: day.List )
							s += String.format("%s - %s \n", DateTime.ToString(event.EventDate), event.GetEventCaption(true, false, false));
						MessageBox.Show( s );
					}
				});
			}
			if ( DebugApp.DebugMode )
			{
				Button btn = MainActivity.CreateButton();
				vLayout.addView(btn);
				btn.setText( "Test" );
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DebugApp.CreateTestPhoneItems();
						activity.finish();
					}
				});
			}
			if ( DebugApp.DebugMode )
			{
				Button btn = MainActivity.CreateButton();
				vLayout.addView(btn);
				btn.setText( "Serialize" );
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Global.Serialize();
						activity.finish();
					}
				});
			}
			if ( DebugApp.DebugMode )
			{
				Button btn = MainActivity.CreateButton();
				vLayout.addView(btn);
				btn.setText( "DeSerialize" );
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Global.DeSerialize();
						activity.finish();
					}
				});
			}
			if ( DebugApp.DebugMode )
			{
				Button btn = MainActivity.CreateButton();
				vLayout.addView(btn);
				btn.setText( "DeleteBalanceReset prefs" );
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes every preference whose key starts with BalanceResetedPerDay.
						// commit writes synchronously, before the activity finishes.
						SharedPreferences.Editor editor = Global.prefs.edit();
						for ( Map.Entry<String,?> item : Global.prefs.getAll().entrySet() )
						{
							if ( item.getKey().startsWith( "BalanceResetedPerDay" ))
								editor.remove( item.getKey() );
						}
						editor.commit();
						activity.finish();
					}
				});
			}
			if ( DebugApp.DebugMode )
			{
				Button btn = MainActivity.CreateButton();
				vLayout.addView(btn);
				btn.setText( "Show BalanceBy Info" );
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MessageBox.Show( Global.Store.WSBalanceByList.GetDegubInfo(), true );
						activity.finish();
					}
				});
			}
			if ( DebugApp.DebugMode )
			{
				Button btn = MainActivity.CreateButton();
				vLayout.addView(btn);
				btn.setText( "Send Google Analytic" );
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Prefs.SendGoogleAnalyticPreferenceReport();
						activity.finish();
					}
				});
			}

		}

		// The negative button has a null listener, so it only dismisses the dialog.
		AlertDialog additionalDialog = new AlertDialog.Builder( activity, Theme.GetThemeDialog() )
		.setView( scrollView )
		.setNegativeButton(R.string.back, null )
		.create();

		return additionalDialog;

	}

	private boolean GetPref(String contextMenuShowSetup, boolean def )
	{
		return Global.GetPref(contextMenuShowSetup, def);
	}

	/**
	 * Set from the intent in onCreate and null when the intent names no event. Shortcuts, the
	 * additional-actions dialog and image results all read it.
	 */
	Event event;

	/**
	 * Adds one row of six configurable shortcut slots, plus a second row when that preference is
	 * on. Each slot's key defaults to a built-in action name; contextMenuAppShortcut7 defaults to
	 * addCalendarEventDialog, as slot 1 does.
	 */
	private void AddAppShortCutList(final LinearLayout vLayout, final String strDate2, final Event event)
	{
		{
			final LinearLayout hLayout = new LinearLayout( this );
			hLayout.setGravity( Gravity.CENTER );
			AddAppShortcut( this, hLayout, "contextMenuAppShortcut1", "addCalendarEventDialog", strDate2, event, 0 );
			AddAppShortcut( this, hLayout, "contextMenuAppShortcut2", "openSetup", strDate2, event, 0 );
			AddAppShortcut( this, hLayout, "contextMenuAppShortcut3", "allEventList", strDate2, event, 0 );
			AddAppShortcut( this, hLayout, "contextMenuAppShortcut4", "openAlarmApp", strDate2, event, 0 );
			AddAppShortcut( this, hLayout, "contextMenuAppShortcut5", "eventFilter", strDate2, event, 0 );
			AddAppShortcut( this, hLayout, "contextMenuAppShortcut6", "updateEvents", strDate2, event, 0 );
			vLayout.addView( hLayout );

		}
		if ( Global.GetPref( "contextMenuShowAppShortcutsSecondRow", false ) )
		{
			final LinearLayout hLayout1 = new LinearLayout( this );
			hLayout1.setGravity( Gravity.CENTER );
			AddAppShortcut( this, hLayout1, "contextMenuAppShortcut7", "addCalendarEventDialog", strDate2, event, 0 );
			AddAppShortcut( this, hLayout1, "contextMenuAppShortcut8", "openSetup", strDate2, event, 0 );
			AddAppShortcut( this, hLayout1, "contextMenuAppShortcut9", "allEventList", strDate2, event, 0 );
			AddAppShortcut( this, hLayout1, "contextMenuAppShortcut10", "openAlarmApp", strDate2, event, 0 );
			AddAppShortcut( this, hLayout1, "contextMenuAppShortcut11", "eventFilter", strDate2, event, 0 );
			AddAppShortcut( this, hLayout1, "contextMenuAppShortcut12", "updateEvents", strDate2, event, 0 );
			vLayout.addView( hLayout1 );
		}
	}

	/**
	 * Reads the action name stored under appKey, or defValue if none is stored; "noApp" leaves the
	 * slot out. eventFilter, updateEvents, debugInfo and additionalActions are handled in-process.
	 * Any other name is turned into an Intent by AppSelectPreference.GetActionIntent and started
	 * from the global context. Both shortcut rows here pass imageSize 0.
	 */
	static void AddAppShortcut(final Activity activity, final LinearLayout hLayout, final String appKey, final String defValue, final String strDate2, final Event event, int imageSize )
	{
		final String pref = Global.prefs.getString( appKey, defValue );
		if ( !pref.equals( "noApp" )  )
		{
			ImageView image = AppSelectPreference.AddImageView( hLayout, AppSelectPreference.GetDrawableByName( pref ), imageSize );
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if ( pref.equals( "eventFilter" ) )
						Global.EventListFilter().OpenDialog( activity );
					else if ( pref.equals( "updateEvents" )) {
						EventList.Update(R.string.userCommand);
						// Only a ContextMenu host is closed after an update, so any other activity
						// passed in stays open.
						if ( activity instanceof ContextMenu )
							activity.finish();
                    }
					else if ( pref.equals( "debugInfo" ))
					{
						// debugInfo does nothing when there is no event.
						if ( event != null )
							ShowDebugInfo(activity, event);
                    }
					else if ( pref.equals( "additionalActions" ))
					{
						CreateAdditionalActionsDialog( activity, event ).show();
					}
					else {
					    Intent intent = AppSelectPreference.GetActionIntent( appKey, defValue, strDate2, event, 0 );
						// A null intent starts nothing. A failed start shows a toast with the
						// shortcut's caption instead of letting the exception propagate.
						if (intent != null) {
							try {
								Global.Context.startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(Global.Context, Global.String(R.string.appShortcutLaunchFailed) + " " + AppSelectPreference.GetCaptionByName(pref), Toast.LENGTH_LONG).show();
							}
						}
						if (activity instanceof ContextMenu)
							activity.finish();
					}
				}
			});
		}

	}

	protected static void ShowDebugInfo( final Activity activity, Event event )
	{
		DebugApp.SendDebugInfo( activity, event );
	}

	/**
	 * Starts the system calendar editor with request code 2, which onActivityResult uses to tell
	 * the calendar observer that an update is coming.
	 */
	private void AddBtnAddCalendarEvent(final String strDate2, LinearLayout vLayout, LinearLayout.LayoutParams lp)
	{
		Button btn = MainActivity.CreateButton();
		vLayout.addView( btn, lp );
		btn.setText( R.string.addCalendarEvent );
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				Intent intent = GetAddCalendarEventIntent(strDate2);
				startActivityForResult(intent, 2);
			}
		});
	}

	private void AddBtnAddCalendarEventDialog(final String strDate2, LinearLayout vLayout, LinearLayout.LayoutParams lp)
	{
		Button btn = MainActivity.CreateButton();
		vLayout.addView( btn, lp );
		btn.setText( R.string.addCalendarEventDialog );
		btn.setTypeface( Typeface.DEFAULT_BOLD );
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				// The Date extra is passed on as is and may be null when the menu has no date.
				Intent intent = new Intent( Global.Context, CalendarEventDialog.class );
				intent.putExtra( "Date", strDate2 );
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * The menu finishes first, then the full event list is started in a new task.
	 */
	private void AddBtnShowEventListView( LinearLayout hLayout, LinearLayout.LayoutParams lp )
	{
		Button btnShowEventListView = MainActivity.CreateButton();
		hLayout.addView( btnShowEventListView, lp );
		btnShowEventListView.setGravity( Gravity.CENTER );
		btnShowEventListView.setText( R.string.eventListView );
		btnShowEventListView.setTypeface( Typeface.DEFAULT_BOLD );
		btnShowEventListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				finish();
				Intent intent = new Intent( Global.Context, AllEventList.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				startActivity( intent );
			}
		});
	}

	/**
	 * Spacer height in dp, converted with DpToPx wherever it is used.
	 */
	static final int cPad = 10;
	private void AddBtnSetup(LinearLayout hLayout, LinearLayout.LayoutParams lp)
	{
		Button btnSetup = MainActivity.CreateButton();
		hLayout.addView( btnSetup, lp );
		btnSetup.setGravity( Gravity.CENTER );
		btnSetup.setText( R.string.setup );
		btnSetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				// The result comes back through onActivityResult, which closes the menu once setup
				// returns.
				Intent intent = new Intent( Global.Context, MainPreferenceActivity.class );
				startActivityForResult(intent, 0 );
				return;
			}
		});
	}

	/**
	 * Pastes the held calendar event onto this menu's date, honouring the copy flag. The click
	 * then resets MovedCalendarEventID to -1 so no paste is offered again, and returns RESULT_OK
	 * in place of the default RESULT_CANCELED.
	 */
	private void AddBtnPasteCalendarEvent(final String strDate2, LinearLayout vLayout)
	{
		Button btnPasteCalendarEvent = MainActivity.CreateButton();
		vLayout.addView( btnPasteCalendarEvent );
		btnPasteCalendarEvent.setText( R.string.paste );
        final ContextMenu menu = this;
		btnPasteCalendarEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				CalendarEvent.PasteEvent( DateTime.CalendarToLong( DateTime.GetDateFromString( strDate2 ) ), EventList.MovedCalendarEventID, EventList.IsMovedCalendarEventCopiing );
				EventList.MovedCalendarEventID = -1;
                menu.setResult( Activity.RESULT_OK, new Intent() );
				finish();
			}
		});
	}

	private void AddBtnBack(LinearLayout vLayout)
	{
		Button btnBack = MainActivity.CreateButton();
		vLayout.addView( btnBack );
		btnBack.setText( R.string.back );
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				finish();
				// GoHome may then launch the home screen, depending on the intent and the
				// goHomeAfterAction preference.
				GoHome( ContextMenu.this );
			}
		});
	}

	static final int cResultNeedUpdate = 2;

	/**
	 * Any child result closes the menu and passes resultCode up. Request code 2 (calendar editor)
	 * notifies the calendar observer when one exists; request code 4 hands the returned data to
	 * EventImage for the current event.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data )
	{
		setResult( resultCode ); //передаем вызывающему процессу
		finish();
		if ( requestCode == 2 && MainService.CalendarContentObserver != null )
			MainService.CalendarContentObserver.UpdateWillBeSoon();
		else if ( requestCode == 4 )
			EventImage.SetImageFromIntent(data, event);
	}

	/**
	 * Builds an ACTION_EDIT intent for a new all-day event with no alarm. The begin time is the
	 * given date, or today when strDate2 is null, plus 4 hours; the end is begin plus 1 hour. For
	 * a date parsed as 00:00 this gives 04:00 and 05:00. The calendar id is added only when
	 * defaultCalendar is not -1.
	 */
	static Intent GetAddCalendarEventIntent(String strDate2) {
		Intent result = new Intent(Intent.ACTION_EDIT);
		result.setType("vnd.android.cursor.item/event");
		Calendar beginTime = DateTime.Today();
		if (strDate2 != null) {
			beginTime = DateTime.GetDateFromString( strDate2 );
			// When this debug preference is on, the begin date moves one day later.
			if ( Global.GetPref("\u0441alendarIntentDebug1", false ) )
                beginTime.add( Calendar.DATE, 1 );
        }
		beginTime.add( Calendar.HOUR_OF_DAY, 4 );
		// Cloned so that adding the hour to the end time leaves beginTime unchanged.
		Calendar endTime = (Calendar) beginTime.clone();
		endTime.add(Calendar.HOUR_OF_DAY, 1);
		result.putExtra( CalendarContract.EXTRA_EVENT_BEGIN_TIME, DateTime.CalendarToLong(beginTime) );
		result.putExtra( CalendarContract.EXTRA_EVENT_END_TIME, DateTime.CalendarToLong(endTime) );
		result.putExtra( CalendarContract.Events.ALL_DAY, true );
		result.putExtra( CalendarContract.Events.HAS_ALARM, false );
		result.putExtra( "reminderType", 0 );
        long calID = Global.GetPrefStringAsInt( "defaultCalendar", -1 );
        if ( calID != -1 )
            result.putExtra( CalendarContract.Events.CALENDAR_ID, calID );
		return result;
	}

	private static int PendingIntentRequestCode = 1;

	/**
	 * Increments before returning, so the first call gives 2. When it passes 10000 it wraps to 1,
	 * so results stay within 1..10000.
	 */
	static int GetPendingIntentRequestCode()
	{
		PendingIntentRequestCode++;
		if ( PendingIntentRequestCode > 10000 )
			PendingIntentRequestCode = 1;
		return PendingIntentRequestCode;
	}


	/**
	 * Opens the home screen when activity is null or its intent has FromWidget true (missing
	 * counts as true), provided goHomeAfterAction is on. The null test comes first so getIntent is
	 * never called on null.
	 */
	static void GoHome(ContextMenu activity)
	{
		if ( ((activity == null ) || activity.getIntent().getBooleanExtra("FromWidget", true)) )
			if ( Global.GetPref("goHomeAfterAction", true) )
			{
				Intent intent = new Intent( Intent.ACTION_MAIN );
				intent.addCategory( Intent.CATEGORY_HOME );
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				Global.Context.startActivity(intent);
			}
	}

}
