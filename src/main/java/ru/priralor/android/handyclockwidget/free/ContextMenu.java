/*
 * Builds a scrollable, vertical menu in code each time an intent arrives: onCreate and onNewIntent
 * both call SetupUI, which fills one LinearLayout and then sets it as the content. An intent
 * carrying "BalanceListName" gets only account and balance controls. Any other intent gets a date
 * header, the event's own view, preference-gated buttons, shopper lists, app shortcuts, paste,
 * filter and back controls. The static mDialog and EventList.MovedCalendarEventID are shared
 * across instances, and onPause clears the dialog. onActivityResult passes a child's result code
 * on as this activity's result and closes the menu, while GoHome may return to the launcher after
 * an action.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Map;

public class ContextMenu extends Activity {
	/**
	 * Event resolved from the intent by GetEventByIntent. It survives onNewIntent, so once set it
	 * suppresses the day-off view on later intents, and onActivityResult hands it to the image
	 * file dialog.
	 */
	private Event mEvent;
	/**
	 * Static, so it is shared by every instance and by other activities that use
	 * CreateAdditionalActionsDialog through AddAppShortcut; onPause dismisses whatever dialog it
	 * last held.
	 */
	static AlertDialog mDialog;
	private AbsBalanceList.BaseBalance mBalance = null;

	/**
	 * Request code used only by the direct add-calendar-event button; onActivityResult checks for
	 * it before notifying the calendar content observer.
	 */
	static final int cResultNeedUpdate = 2;
	/**
	 * Shared image picker set up for the image MIME type and the listed extensions, with
	 * EventImage::SetImageFromIntent as its callback; onActivityResult forwards every result to
	 * it, whatever the request code.
	 */
	final static FileSelectDialog mSetImageFileSelectDialog = new FileSelectDialog(
			EventImage::SetImageFromIntent,
			"image/*",
			"jpg png jpeg tiff",
			Event.cSelectImageResultCode,
			R.string.error_set_image);

    /**
     * Spacer height in dp, converted with DpToPx wherever a gap row is added.
     */
    static final int cPad = 10;

	@Override
	public void onCreate(Bundle savedInstanceState){
	 	// Global must be initialised before any preference is read, because the theme choice below
	 	// depends on one; the theme is set before super.onCreate and before any view exists.
	 	Global.Init(this);
	 	if ( Global.GetPref("contextMenuFullScreen", false) )
	 		setTheme( Theme.GetTheme() );
	 	else	
	 		setTheme( Theme.GetThemeDialog() );
		super.onCreate(savedInstanceState);
        // When the event list has not been updated yet and the service exited normally, an update
        // is started and the menu closes without building any UI.
        if ( ! Global.EventList().WasUpdated && MainService.NormalExit() ) {
            EventList.Update( R.string.initializing );
            finish();
            return;
        }
		// The no-title feature has to be requested before setContentView, which SetupUI calls only
		// at its very end.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SetupUI(getIntent());
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onNewIntent(Intent intent ) {
		// Storing the new intent matters because GoHome later reads "FromWidget" through
		// getIntent; the whole UI is then rebuilt from this intent.
		setIntent(intent);
		SetupUI(intent);
	}

	private void SetupUI(Intent intent){

		// A missing "FromWidget" extra defaults to true, so callers that do not set it are treated
		// as widget launches.
		final boolean fromWidget = intent.getBooleanExtra("FromWidget", true);
		final boolean showAppShortcuts = Global.GetPref("contextMenuShowAppShortcuts", true);
		// Cancelled is the default result; only the paste button sets RESULT_OK, and
		// onActivityResult overwrites it with the child's result code.
		setResult( RESULT_CANCELED );
		MainService.CheckStarted();

        String actionDate = intent.getStringExtra("mDate");
        // An empty date string is treated as no date, so no date header or day-off view is shown
        // and GetAddCalendarEventIntent falls back to today.
        if ( actionDate != null && actionDate.equals("") ) {
            actionDate = null;
        }

		final ScrollView scroll = new ScrollView(this);
		scroll.setPadding(5, 5, 5, 5);

		final LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		scroll.addView(linearLayout,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Balance mode builds only the balance controls; the date, event, shortcut, filter and
		// back sections are skipped entirely.
		if ( intent.hasExtra("BalanceListName") ) {
			AddBalanceViews(intent, linearLayout);
		}
		else {

			// Date
			Calendar date = DateTime.GetDateFromString(actionDate);
			// The header and the relative-days line are added only when the date string yields a
			// Calendar.
			if (date != null) {
				Event.AddText(linearLayout, null, String.format("%s, %s", DateTime.ToDate(date, "D MMMMMM", true), DateTime.ToWeekDay(date)));
				Event.AddSmallText(linearLayout, null, Gravity.CENTER, null, Event.DaysToToString(DateTime.ToLong(date)));
			}
			// The day-off view appears only when no event is held, no calendar event is waiting to
			// be pasted (-1), a date is present and "WidgetID" is absent or 0.
			if (mEvent == null && EventList.MovedCalendarEventID == -1) {
				if (actionDate != null && intent.getIntExtra("WidgetID", 0) == 0) {
					DayOff.CreateContextMenuView(linearLayout, this, DateTime.GetDateFromString(actionDate));
				}
			}

			boolean fromNotification = intent.getAction() != null && intent.getAction().equals("eventNotification");
			// The event section is built for notification or widget launches, or when no paste is
			// pending; a non-widget launch with a pending move therefore shows only the paste,
			// filter and back controls.
			if (fromNotification || fromWidget || EventList.MovedCalendarEventID == -1) {
				mEvent = EventList.GetEventByIntent(intent);

				if (mEvent != null) {
					((NotificationManager) Global.Context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(EventNotifyArray.NOTIF_TAG_NOTIFY_EVENT, mEvent.ID.intValue());

					mEvent.AddContectMenuView(linearLayout, this);
				}

				LinearLayout layoutSetupMain = new LinearLayout(this);
				linearLayout.addView(layoutSetupMain);
				layoutSetupMain.setOrientation(LinearLayout.HORIZONTAL);
				// Weight 1 lets the setup and event-list buttons share their row equally.
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, 1);

				if (GetPref("contextMenuShowSetup", true)) {
					AddBtnSetup(layoutSetupMain, layoutParams);
				}
				LinearLayout btnLayout = new LinearLayout(this);
				linearLayout.addView(btnLayout);

				// Each add button starts at its content width, and weight 1 splits the remaining
				// row width among all the add buttons shown.
				final LinearLayout.LayoutParams buttonLayoutParams =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.MATCH_PARENT, 1);

				// Add-calendar buttons appear only while calendar events are shown in the widget;
				// the direct edit-intent button is off by default and the dialog button is on by
				// default.
				if (GetPref("eventListWidgetShowCalendarEvents", true)) {
					if (GetPref("contextMenuShowAddCalendarEvent1", false))
						AddBtnAddCalendarEvent(actionDate, btnLayout, buttonLayoutParams);
					if (GetPref("contextMenuShowAddCalendarEventDialog", true))
						AddBtnAddCalendarEventDialog(actionDate, btnLayout, buttonLayoutParams);
				}
				// Each task provider's add button is shown only when that provider is enabled for
				// the event list widget.
				if (GetPref("contextMenuShowAddTask", true)) {
					if (Global.GetPref("eventListWidgetShowTickTasks", false))
						TickTaskEvent.AddBtnAdd(btnLayout, this, buttonLayoutParams);
					if (Global.GetPref("eventListWidgetShowGTasks", false))
						GTasksEvent.AddBtnAdd(btnLayout, this, buttonLayoutParams);
					if (Global.GetPref("eventListWidgetShowCalenGoo", false))
						CalenGooEvent.AddBtnAdd(btnLayout, this, buttonLayoutParams);
				}

				if (fromWidget && GetPref("contextMenuShowEventListView", true))
					AddBtnShowEventListView(layoutSetupMain, layoutParams);

				if (GetPref("contextMenuShowAdditional", true)) {
					// The dialog is built right away even if it is never opened, so it lands in
					// the static mDialog and onPause dismisses it.
					final AlertDialog dialog = CreateAdditionalActionsDialog(this, mEvent);
					final Button btnAdditional = MainActivity.CreateButton();
					btnAdditional.setText(R.string.additionalActions);
					btnAdditional.setOnClickListener(v -> dialog.show());
					linearLayout.addView(btnAdditional);
				}

				if (intent.getBooleanExtra("ShowShopperListVisibility", true)) {
					Shopper.GetDrShopper().AddViewToContextMenu(linearLayout, this);
					Shopper.GetLazyShopper().AddViewToContextMenu(linearLayout, this);
				}

				if (showAppShortcuts)
					AddAppShortCutList(linearLayout, actionDate, mEvent);
			}

			// Paste is offered only outside widget launches, with a date present and a calendar
			// event waiting to be moved or copied.
			if ( ! fromWidget && actionDate != null ) {
				if ( EventList.MovedCalendarEventID != -1 )
					AddBtnPasteCalendarEvent(actionDate, linearLayout);
			}

			if ( GetPref("contextMenuEventFilter", true) ) {
				Global.EventListFilter().CreateContextMenuView(linearLayout, this);
			}

			if ( GetPref("contextMenuShowBack", true) ) {
				AddBtnBack(linearLayout);
			}

			if (GetPref("contextMenuEventFilterInline", true)) {
				linearLayout.addView(new View(this), LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.DpToPx(cPad));
				// The filter's show-old state is reset before the inline view is created, so the
				// view is built from the reset state.
				Global.EventListFilter().ResetShowOld();
				linearLayout.addView(Global.EventListFilter().CreateView(this, true));
			}
		}

		// Content is set last, after every child is added; on onNewIntent this replaces the
		// previous menu.
		setContentView(scroll);
	}

	/**
	 * Looks up the balance list by name and always adds an "open account list" button. The account
	 * comes from "ACCOUNT_ID" (default 0) and may be null; if found, its caption and a refresh
	 * button follow. A balance found by "BALANCE_ID" then adds its text and the hide and mark-read
	 * buttons.
	 */
	private void AddBalanceViews(Intent intent, LinearLayout linearLayout) {
		final AbsBalanceList aList =
				AbsBalanceList.GetByName(intent.getStringExtra("BalanceListName"));
        Button button = MainActivity.CreateButton();
		linearLayout.addView(button);
        button.setText(R.string.openAccountList);
        // Opens the list's tap intent while this menu stays open.
        button.setOnClickListener( v -> startActivity(ScrollRemoteViewsFactory.GetBalanceTapActionFillInIntent(aList)));
        final AbsBalanceList.BaseAccount account = aList.AccountList.getOrDefault(intent.getLongExtra("ACCOUNT_ID", 0L), null);
        if (account != null) {
            Event.AddText(linearLayout, null, account.Caption);
            button = MainActivity.CreateButton();
            linearLayout.addView(button);
            button.setText(R.string.refresh_account);
            button.setOnClickListener(v -> {
                // Starts the update service for this one account, then closes the menu and, if
                // allowed, returns to the launcher.
                startService(aList.GetUpdateStartAccountServiceIntent(account.ID));
                finish();
                GoHome(ContextMenu.this);
            });
            final AbsBalanceList.BaseBalance balance = account.GetBalanceByID(intent.getStringExtra("BALANCE_ID"));
            if (balance != null) {
                Event.AddText(linearLayout, null, balance.Caption + ": " + balance.GetText(false));

                button = MainActivity.CreateButton();
                linearLayout.addView(button);
                button.setText(R.string.hideBalance);
                // Hiding asks for confirmation first; yes hides the balance and may go home, and
                // cancel also closes the menu.
                button.setOnClickListener(
                        v -> Theme.CreateDialog(ContextMenu.this).
                                setMessage(R.string.hideBalanceConfirm)
                                .setPositiveButton(
                                        android.R.string.yes,
                                        (dialog, which) -> {
                                            WidgetActionReciever.HideBalance(aList, balance);
                                            finish();
                                            GoHome(ContextMenu.this);
                                        }
                                )
                                .setNegativeButton(
                                        android.R.string.cancel,
                                        (dialog, which) -> finish()
                                )
                                .show()

                );

                button = MainActivity.CreateButton();
                linearLayout.addView(button);
                button.setText(R.string.setBalancesAsRead);
                button.setOnClickListener(
                        v -> {
                            WidgetActionReciever.ResetBalance();
                            finish();
                            // Inside this lambda, this is the ContextMenu itself, so it behaves
                            // the same as ContextMenu.this.
                            GoHome(this);
                        }
                );

            }
        }
    }

    @Override
	public void onPause() {
		super.onPause();
		// Dismissing before clearing keeps the dialog from outliving the paused activity; the
		// reference is cleared either way.
		if ( mDialog != null && mDialog.isShowing() )
			mDialog.dismiss();
		mDialog = null;
	}

    /**
     * Static so AddAppShortcut can build the dialog for any Activity. Event-specific extra views
     * are added only when an event exists and the parent is a ContextMenu, with a gap row after
     * them. The result is always stored in the static mDialog.
     */
    private static AlertDialog CreateAdditionalActionsDialog(Activity parent, Event event) {
		ScrollView scroll = new ScrollView( parent );
		final LinearLayout linearLayout = new LinearLayout(parent);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(linearLayout,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if ( event != null && parent instanceof ContextMenu ) {
            event.AddViewToContextMenuAdditional((ContextMenu) parent, linearLayout);
            linearLayout.addView(new View(parent), LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.DpToPx(cPad));
        }

        Button button = MainActivity.CreateButton();
		linearLayout.addView(button);
		button.setText(R.string.updateData);
		// Starts a data update and closes the parent, because the update refreshes the event data
		// this menu was built from.
		button.setOnClickListener(v -> {
			EventList.Update(R.string.userCommand);
			parent.finish();
		});

		button = MainActivity.CreateButton();
		linearLayout.addView(button);
		button.setText(R.string.restartApp);
		button.setOnClickListener(v -> StartActivityPreference.RestartApp());

		// Every button below exists only in debug mode; most of them close the parent after
		// acting.
		if ( DebugApp.DebugMode ) {
			button = MainActivity.CreateButton();
			linearLayout.addView(button);
			button.setText( R.string.showEventLog );
			button.setOnClickListener(v -> {
				MessageBox.Show( EventLog.GetText(), true );
				parent.finish();
			});

			button = MainActivity.CreateButton();
			linearLayout.addView(button);
			button.setText( "Show AnyBalance debug info" );
			button.setOnClickListener(v -> {
				DebugApp.ShowSendErrorActivity(Global.Store.WSAnyBalanceList.toString());
				parent.finish();
			});

			button = MainActivity.CreateButton();
			linearLayout.addView(button);
			button.setText( "BalanceByWeather Update" );
			button.setOnClickListener(v -> {
				Global.Store.WSBalanceBYWeather.Update();
				parent.finish();
			});

			button = MainActivity.CreateButton();
			linearLayout.addView(button, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			button.setText( "CheckNotMutuallyComparable" );
			button.setOnClickListener(v -> {
				// Looks up today's Day in the adapter map and lists each event's date and caption;
				// unlike its neighbours, this button leaves the parent open.
				final AllEventListAdapter.Day day = Global.EventList().AllEventListAdapterObj.DateToDay.get(DateTime.GetDate(DateTime.SavedTodayLong));

				StringBuilder sb = new StringBuilder();
				for (Event event1: day.List )
					sb.append(String.format("%s - %s \n", DateTime.ToString(event1.EventDate), event1.GetEventCaption(true, false, false)));
				MessageBox.Show( sb.toString() );
			});

			button = MainActivity.CreateButton();
			linearLayout.addView(button);
			button.setText( "Test" );
			button.setOnClickListener(v -> {
				DebugApp.CreateTestPhoneItems();
				parent.finish();
			});

			button = MainActivity.CreateButton();
			linearLayout.addView(button);
			button.setText( "Serialize" );
			button.setOnClickListener(v -> {
				Global.Serialize();
				parent.finish();
			});

			button = MainActivity.CreateButton();
			linearLayout.addView(button);
			button.setText( "DeSerialize" );
			button.setOnClickListener(v -> {
				Global.DeSerialize();
				parent.finish();
			});

			button = MainActivity.CreateButton();
			linearLayout.addView(button);
			button.setText( "DeleteBalanceReset prefs" );
			button.setOnClickListener(v -> {
				// Removes every preference whose key starts with the balance-reset prefix, and
				// commit writes the change synchronously before the parent closes.
				SharedPreferences.Editor editor = Global.Prefs_2.edit();
				for (Map.Entry<String, ?> entry : Global.Prefs_2.getAll().entrySet())
					if ( entry.getKey().startsWith("BalanceResetedPerDay") )
						editor.remove(entry.getKey());
				editor.commit();
				parent.finish();
			});


			button = MainActivity.CreateButton();
			linearLayout.addView(button);
			button.setText( "Show BalanceBy Info" );
			button.setOnClickListener(v -> {
				MessageBox.Show(Global.Store.WSBalanceByList.GetDegubInfo(), true);
				parent.finish();
			});

			button = MainActivity.CreateButton();
			linearLayout.addView(button);
			button.setText( "Send Google Analytic" );
			button.setOnClickListener(v -> {
				Prefs.SendGoogleAnalyticPreferenceReport();
				parent.finish();
			});
		}

		// A null listener on the back button simply dismisses the dialog.
		mDialog = Theme.CreateDialog( parent )
			.setView(scroll)
			.setNegativeButton(R.string.back, null)
			.create();
		return mDialog;
	}

	private boolean GetPref(String name, boolean defaultValue) {
		return Global.GetPref(name, defaultValue);
	}

	/**
	 * The first row always tries six shortcut slots, each with its own default action; the second
	 * row of six is built only when its preference is on. A slot's stored preference overrides its
	 * default.
	 */
	private void AddAppShortCutList(LinearLayout linearLayout, String dateStr, Event event){

		//top
		LinearLayout layoutApp1 = new LinearLayout( this );
		layoutApp1.setGravity( Gravity.CENTER );
        AddAppShortcut(this, layoutApp1, "contextMenuAppShortcut1", AppSelectPreference.cAddCalendarEventDialog, dateStr, event, 0);
        AddAppShortcut(this, layoutApp1, "contextMenuAppShortcut2", AppSelectPreference.cOpenSetup, dateStr, event, 0);
		AddAppShortcut(this, layoutApp1, "contextMenuAppShortcut3", AppSelectPreference.cWebLoad, dateStr, event, 0);
		AddAppShortcut(this, layoutApp1, "contextMenuAppShortcut4", AppSelectPreference.cOpenAlarmApp, dateStr, event, 0);
		AddAppShortcut(this, layoutApp1, "contextMenuAppShortcut5", AppSelectPreference.cEventFilter, dateStr, event, 0);
		AddAppShortcut(this, layoutApp1, "contextMenuAppShortcut6", AppSelectPreference.cUpdateEvents, dateStr, event, 0);
		linearLayout.addView(layoutApp1);

		if ( Global.GetPref("contextMenuShowAppShortcutsSecondRow", false) ) {
			LinearLayout layoutApp2 = new LinearLayout(this);
			layoutApp2.setGravity(Gravity.CENTER);
			AddAppShortcut(this, layoutApp2, "contextMenuAppShortcut7", AppSelectPreference.cAllEventList, dateStr, event, 0);
			AddAppShortcut(this, layoutApp2, "contextMenuAppShortcut8", AppSelectPreference.cAdditionalActions, dateStr, event, 0);
			AddAppShortcut(this, layoutApp2, "contextMenuAppShortcut9", AppSelectPreference.cAllEventList, dateStr, event, 0);
			AddAppShortcut(this, layoutApp2, "contextMenuAppShortcut10", AppSelectPreference.cOpenAlarmApp, dateStr, event, 0);
			AddAppShortcut(this, layoutApp2, "contextMenuAppShortcut11", AppSelectPreference.cEventFilter, dateStr, event, 0);
			AddAppShortcut(this, layoutApp2, "contextMenuAppShortcut12", AppSelectPreference.cUpdateEvents, dateStr, event, 0);
			linearLayout.addView(layoutApp2);
		}
	}
	/**
	 * Reads the slot's stored name, falling back to pkgNameDefault; cNoApp hides the slot.
	 * Built-in pseudo-names (filter, update, debug info, additional actions) are handled inline,
	 * and any other name becomes an intent from GetActionIntent. The transparency value is passed
	 * through to the image view.
	 */
	static void AddAppShortcut(Activity parent, LinearLayout layout, String pref, String pkgNameDefault, String dateStr, Event event, int transparency) {
		String pkgName = Global.Prefs_2.getString(pref, pkgNameDefault );
        if ( ! pkgName.equals(AppSelectPreference.cNoApp) ) {
            AppSelectPreference.AddImageView(layout, AppSelectPreference.GetDrawableByName(pkgName), transparency).setOnClickListener(
                    (View v) -> {
                        if (pkgName.equals(AppSelectPreference.cEventFilter)) {
                            Global.EventListFilter().OpenDialog(parent);
                        } else if (pkgName.equals(AppSelectPreference.cUpdateEvents)) {
                            EventList.Update(R.string.userCommand);
                            if (parent instanceof ContextMenu)
                                parent.finish();
                        } else if (pkgName.equals(AppSelectPreference.cDebugInfo)) {
                            // Debug info needs an event; without one the tap does nothing.
                            if (event != null)
                                ShowDebugInfo(parent, event);
                        } else if (pkgName.equals(AppSelectPreference.cAdditionalActions)) {
							// Each tap builds a fresh dialog, which also replaces the static
							// mDialog.
							CreateAdditionalActionsDialog( parent, event ).show();
                        } else {
                            // The intent is built from the slot preference and its default rather
                            // than from pkgName, with 0L as the last argument.
                            Intent intent = AppSelectPreference.GetActionIntent(pref, pkgNameDefault, dateStr, event, 0L);
                            if (intent != null) {
                                try {
                                    // A launch failure is caught and shown as a long toast with
                                    // the shortcut's caption, so a missing target app does not
                                    // crash the menu.
                                    Global.Context.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(Global.Context, Global.String(R.string.appShortcutLaunchFailed) + " " + AppSelectPreference.GetCaptionByName(pkgName), Toast.LENGTH_LONG).show();
                                }
                            }
                            // The menu closes after any launch attempt, whether the intent was
                            // null, failed or succeeded.
                            if (parent instanceof ContextMenu)
                                parent.finish();
                        }
                    }
            );
        }
	}

	private static void ShowDebugInfo(Activity parent, Event event) {
		DebugApp.SendDebugInfo(parent, event );
	}

	private void AddBtnAddCalendarEvent(final String dateStr, LinearLayout linearLayout, LinearLayout.LayoutParams LayoutParams) {
		Button button = MainActivity.CreateButton();
		linearLayout.addView(button, LayoutParams);
		button.setText(R.string.addCalendarEvent);
		// Using cResultNeedUpdate makes onActivityResult tell the calendar observer that an update
		// is coming.
		button.setOnClickListener( v -> startActivityForResult(GetAddCalendarEventIntent(dateStr), cResultNeedUpdate) );
	}

	private void AddBtnAddCalendarEventDialog(final String dateStr, LinearLayout linearLayout, LinearLayout.LayoutParams LayoutParams) {
		Button button = MainActivity.CreateButton();
		linearLayout.addView(button, LayoutParams);
		button.setText(R.string.addCalendarEventDialog);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setOnClickListener( v -> {
				Intent intent = new Intent( Global.Context, CalendarEventDialog.class );
				intent.putExtra("mDate", dateStr);
				// Request code RESULT_CANCELED (0) has no special handling, but onActivityResult
				// still closes the menu when the dialog returns.
				startActivityForResult(intent, RESULT_CANCELED );
			} );
	}
	
	private void AddBtnShowEventListView(LinearLayout linearLayout, LinearLayout.LayoutParams LayoutParams) {
		Button button = MainActivity.CreateButton();
		linearLayout.addView(button, LayoutParams );
		button.setGravity(Gravity.CENTER);
		button.setText(R.string.eventListView);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setOnClickListener(v -> {
			// The menu closes before the event list opens in a new task.
			finish();
			Intent intent = new Intent(Global.Context, AllEventList.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
			startActivity(intent);
		});
	}

	private void AddBtnSetup(LinearLayout linearLayout, LinearLayout.LayoutParams LayoutParams) {
		Button button = MainActivity.CreateButton();
		linearLayout.addView(button, LayoutParams );
		button.setGravity(Gravity.CENTER);
		button.setText(R.string.setup);
		button.setOnClickListener( v -> {
			Intent intent = new Intent( Global.Context, MainPreferenceActivity.class );
			startActivityForResult(intent, RESULT_CANCELED );
		} );
	}

	private void AddBtnPasteCalendarEvent(final String dateStr, LinearLayout linearLayout) {
		Button button = MainActivity.CreateButton();
		final Activity parent = this;
		linearLayout.addView(button);
		button.setText(R.string.paste);
		button.setOnClickListener(v -> {
				// Pastes the pending event onto the chosen date, either copying or moving it
				// according to IsMovedCalendarEventCopying; resetting the ID to -1 ends paste mode
				// for every later menu.
				CalendarEvent.PasteEvent(DateTime.ToLong( DateTime.GetDateFromString(dateStr) ), EventList.MovedCalendarEventID, EventList.IsMovedCalendarEventCopying);
				EventList.MovedCalendarEventID = -1;
				// RESULT_OK with an empty intent tells the caller that a paste happened.
				parent.setResult(RESULT_OK, new Intent());
				finish();
			} );
	}
	
	private void AddBtnBack(LinearLayout linearLayout) {
		Button button = MainActivity.CreateButton();
		linearLayout.addView(button);
		button.setText(R.string.back);
		button.setOnClickListener(v -> {
			// Back closes the menu and goes home only under GoHome's conditions.
			finish();
			GoHome(ContextMenu.this );
		} );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The child's result code becomes this activity's result. The file dialog then sees every
		// result, the calendar observer is notified only for the add-event request, and the menu
		// closes in all cases.
		setResult( resultCode );
		mSetImageFileSelectDialog.onActivityResult(ContextMenu.this, mEvent, requestCode, resultCode, data);
		if ( requestCode == cResultNeedUpdate && MainService.CalendarContentObserver != null )
			MainService.CalendarContentObserver.UpdateWillBeSoon();
		finish();
	}

	/**
	 * Builds a calendar edit intent for an all-day event with no alarm. Without a date it uses
	 * today; with one, a debug preference can move it a day later. The start is the date plus 4
	 * hours and the end is 1 hour after that, so a midnight start gives beginTime 04:00 and
	 * endTime 05:00.
	 */
	static Intent GetAddCalendarEventIntent(String dateStr) {
		final Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		Calendar date = DateTime.Today();
		if ( dateStr != null ) {
			date = DateTime.GetDateFromString(dateStr);
			if ( Global.GetPref("calendarIntentDebug1", false) )
				date.add(Calendar.DATE, 1);
		}
		date.add( Calendar.HOUR_OF_DAY, 4 );

		// Clone so that adding an hour to the end leaves the start unchanged.
		Calendar endDate = (Calendar)date.clone();
		endDate.add( Calendar.HOUR_OF_DAY, 1 );
		intent.putExtra("beginTime", DateTime.ToLong( date ) );
		intent.putExtra("endTime", DateTime.ToLong( endDate ));
		intent.putExtra("allDay", true);
		intent.putExtra("hasAlarm", false);
		intent.putExtra("reminderType", 0);
		// A "defaultCalendar" of -1 means none is set, and the calendar_id extra is then left out.
		long calendarID = Global.GetPrefStringAsInt("defaultCalendar", -1);
		if ( calendarID != -1 )
			intent.putExtra( "calendar_id", calendarID );

		return intent;
	}

	/**
	 * Counter shared by every caller through GetPendingIntentRequestCode.
	 */
	private static int PendingIntentRequestCode = 1;
	/**
	 * Increments and then wraps: the first call returns 2, and a call that would reach 10001
	 * returns 1, so results stay within 1 to 10000.
	 */
	public static int GetPendingIntentRequestCode() {
		PendingIntentRequestCode++;
		if ( PendingIntentRequestCode > 10000 )
			PendingIntentRequestCode = 1;
		return PendingIntentRequestCode;
	}

	/**
	 * A null menu counts as a widget launch, and a missing "FromWidget" extra defaults to true.
	 * With "goHomeAfterAction" on (the default), the launcher home screen is started from the
	 * application context, which needs FLAG_ACTIVITY_NEW_TASK.
	 */
	static void GoHome( ContextMenu contextMenu ) {
		if ( (contextMenu == null || contextMenu.getIntent().getBooleanExtra("FromWidget", true)) &&
			 Global.GetPref( "goHomeAfterAction", true) ) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Global.Context.startActivity(i);
		}
	}

}
