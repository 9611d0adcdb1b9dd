/*
 * Builds the app's settings screen, choosing a full or simple layout from a stored flag and then
 * pruning sub-screens that only apply to certain device languages. Change listeners on many keys
 * only raise flags, and onPause acts on them. On every pause it refreshes the preference cache,
 * the notification and the widgets. It then either re-registers content observers and opens
 * MessageBox with the action "ReturnFromPreference", or just asks the event list to redraw. The
 * helper methods ignore any key that the loaded layout does not contain.
 */
package ru.priralor.android.handyclockwidget;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Locale;

@SuppressWarnings("deprecation")
public final class MainPreferenceActivity extends PreferenceActivity {

    /**
     * These flags are raised by the listeners below and read only in onPause, which clears them
     * once they are handled.
     */
    private boolean NeedUpdateEventList = false;
    private boolean NeedResetLastBalanceResetValue = false;
    /**
     * Returning true lets the framework store the new value. The flag only defers the heavier
     * event-list rebuild until onPause.
     */
    final Preference.OnPreferenceChangeListener NeedUpdateEventListListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
            NeedUpdateEventList = true;
            return true;
        }
    };

    /**
     * Like the listener above, but its flag makes onPause mark the current value of both balance
     * lists as reset.
     */
    final Preference.OnPreferenceChangeListener NeedResetLastBalanceResetValueListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference,
                                          Object newValue) {
            NeedResetLastBalanceResetValue = true;
            return true;
        }
    };

    // Saves the new value and kills the process so it is applied on the next start
    final Preference.OnPreferenceChangeListener NeedRestartListListener = new Preference.OnPreferenceChangeListener() {
        // Expects a String value, so it suits only text or list preferences. The value is handed
        // to Global.SetPrefAsync, and commit() on the default preferences then writes
        // synchronously before the process is killed in the next step.
        public boolean onPreferenceChange(Preference preference,
                                          Object newValue) {
            Global.SetPrefAsync(preference.getKey(), (String)newValue);
            PreferenceManager.getDefaultSharedPreferences(Global.Context).edit().commit();
            android.os.Process.killProcess(android.os.Process.myPid());

            return true;
        }
    };



	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised before the Global.GetPref lookup that follows.
		Global.Init(this);
        // Set up front, so a caller using startActivityForResult gets RESULT_OK however the screen
        // is left.
        setResult(RESULT_OK);

        // With "advancedSetttings" unset or false the simple layout loads. Later findPreference
        // calls then return null for keys that exist only in the full layout, and every helper
        // below tolerates that.
        addPreferencesFromResource(Global.GetPref("advancedSetttings", false) ? R.xml.preference : R.xml.preference_simple);


// Defaults always come from the full XML, whichever layout is shown, so keys hidden by the simple
// layout still get values. setDefaultValues only fills keys that have no stored value yet.
PreferenceManager.setDefaultValues(this, R.xml.preference, true);


        // Launching with the extra StartScreen="Calendar" opens the calendar sub-screen's dialog
        // directly. The null check covers a layout without that screen.
        if ("Calendar".equals(getIntent().getStringExtra("StartScreen"))) {
            PreferenceScreen screen = (PreferenceScreen)findPreference("preferenceScreenEventsCalendar");
            if ( screen != null )
                screen.getDialog().show();
        }


        // Two-letter language code. For example, "uk" keeps the orthodoxy, weather, transport and
        // TV screens but loses the school diary and doc screens, which only "ru" keeps. "cs" is
        // the only language that keeps name days.
        String lang = Locale.getDefault().getLanguage();

        if (!lang.equals("cs")) {
            RemovePref(null, "preferenceScreenEventsNameDay");
            RemovePref("preferenceScreenEventColor", "nameDayColor");
        }
        if (!lang.equals("ru") && !lang.equals("bg") && !lang.equals("uk")) {
            RemovePref(null, "preferenceScreenEventsOrthodoxy");
            RemovePref("preferenceScreenEventColor", "orthodoxyColor");
            RemovePref("preferenceScreenEventColor", "orthodoxyFastColor");
            RemovePref("preferenceScreenEventColor", "orthodoxyGreateColor");
        }
        if (!lang.equals("ru") && !lang.equals("uk")) {
            RemovePref("preferenceScreenEventsWeather", "weatherBalanceBY");
            RemovePref("preferenceScreenEventsWeather", "weatherWidgetPanelShowTodayDetails");
            RemovePref("preferenceScreenEventsWeather", "weatherWidgetPanelDayCount");
            RemovePref(null, "preferenceScreenEventsWeather");
            RemovePref(null, "preferenceScreenTransport");
            RemovePref(null, "preferenceScreenTVShedule");
        }
        if (!lang.equals("ru")) {
            RemovePref(null, "preferenceScreenSchoolDiary");
            RemovePref(null, "preferenceScreenDoc");
        }
        // Removed for every language.
        RemovePref("preferenceScreenEventsWeather", "genieWidgetCategory");



        // A change to any of these keys raises NeedUpdateEventList. A repeated key, such as
        // calendarColor or weatherGenieWidgetHourlyColor, just sets the same listener again.
        SetNeedUpdateEventList("eventListWidgetShowContactEvents");
        SetNeedUpdateEventList("eventListWidgetContactDaysAfter");
        SetNeedUpdateEventList("eventListWidgetContactDaysBefore");
        SetNeedUpdateEventList("eventListWidgetContactNotify");
        SetNeedUpdateEventList("eventListWidgetShowCalendarEvents");
        SetNeedUpdateEventList("eventListWidgetCalendarDaysAfter");
        SetNeedUpdateEventList("eventListWidgetCalendarDaysBefore");
        SetNeedUpdateEventList("eventListWidgetCalendarIgnoreYear");
        SetNeedUpdateEventList("selectedCalendars");
        SetNeedUpdateEventList("hideTodayOccuredEvents");
        SetNeedUpdateEventList("hideTodayOccuredEventsRecurrent");
        SetNeedUpdateEventList("useCalendarEventTimeZone");
        SetNeedUpdateEventList("recurrentOnlyOnce");
        SetNeedUpdateEventList("smartCalendarEndDateHide");
        SetNeedUpdateEventList("eventListWidgetShowGTasks");
        SetNeedUpdateEventList("selectedGTasksLists");
        SetNeedUpdateEventList("selectedTickLists");
        SetNeedUpdateEventList("eventListWidgetShowCalenGoo");
        SetNeedUpdateEventList("selectedCalenGooLists");
        SetNeedUpdateEventList("eventListWidgetTaskDaysBefore");
        SetNeedUpdateEventList("showTasksWithoutDate");
        SetNeedUpdateEventList("eventListWidgetShowWeatherGenieWidget");
        SetNeedUpdateEventList("eventListWidgetWeatherDaysBefore");
        SetNeedUpdateEventList("eventListWidgetWeatherLocation");
        SetNeedUpdateEventList("weatherGenieWidgetHourly");
        SetNeedUpdateEventList("chancePrecipitationThreshold");
        SetNeedUpdateEventList("eventListWidgetShowOrthodoxyEvents");
        SetNeedUpdateEventList("eventListWidgetOrthodoxyDaysBefore");
        SetNeedUpdateEventList("showOrthodoxyFasts");
        SetNeedUpdateEventList("eventListWidgetShowNameDayEvents");
        SetNeedUpdateEventList("contactColor");
        SetNeedUpdateEventList("taskEventDefaultColor");
        SetNeedUpdateEventList("orthodoxyColor");
        SetNeedUpdateEventList("orthodoxyGreateColor");
        SetNeedUpdateEventList("nameDayColor");
        SetNeedUpdateEventList("suburbanEventDefaultColor");
        SetNeedUpdateEventList("calendarEventDefaultColorIsFixed");
        SetNeedUpdateEventList("calendarEventDefaultColor");
        SetNeedUpdateEventList("calendarColor");
        SetNeedUpdateEventList("weatherEventColor");
        SetNeedUpdateEventList("weatherGenieWidgetHourlyColor");
        SetNeedUpdateEventList("weatherGenieWidgetHourlyColor");
        SetNeedUpdateEventList("orthodoxyDayStartTime");
        SetNeedUpdateEventList("orthodoxyCalendar");
        SetNeedUpdateEventList("showOrthodoxyService");

        SetNeedUpdateEventList("eventListWidgetShowBalanceBY");
        SetNeedUpdateEventList("eventListWidgetShowAnyBalance");

        SetNeedUpdateEventList("eventListPeriodDaysAgo");
        SetNeedUpdateEventList("eventListPeriodDaysInAdvance");
        SetNeedUpdateEventList("eventListWidgetTodayEvent");
        SetNeedUpdateEventList("selectedBalanceByValues");
        SetNeedUpdateEventList("selectedAnyBalanceValues");
        SetNeedUpdateEventList("eventListWidgetShowSuburban");
        SetNeedUpdateEventList("showBalanceBYWeather");
        SetNeedUpdateEventList("testContentProviderData");

        SetNeedUpdateEventList("calendarColor");
        SetNeedUpdateEventList("balanceConvertBalanceCaption");
        SetNeedUpdateEventList("showBalanceBYDairy");

        SetNeedUpdateEventList("calendarRecurrentOptimize");
        SetNeedUpdateEventList("recurrentEventsMaxCount");
        SetNeedUpdateEventList("sunEventWidgetVisibleInterval");
        SetNeedUpdateEventList("sunEventWidgetVisibleIntervalAfter");
        SetNeedUpdateEventList("showBalanceBYDoc");
        SetNeedUpdateEventList("showBalanceBYTVShedule");
        SetNeedUpdateEventList("tvSheduleTypeAdultEventColor");
        SetNeedUpdateEventList("tvSheduleTypeChildEventColor");
        SetNeedUpdateEventList("tvSheduleTypeCuriousEventColor");
        SetNeedUpdateEventList("tvSheduleTypeFilmEventColor");
        SetNeedUpdateEventList("tvSheduleTypeInfoEventColor");
        SetNeedUpdateEventList("tvSheduleTypeLeisureEventColor");
        SetNeedUpdateEventList("tvSheduleTypeOtherEventColor");
        SetNeedUpdateEventList("tvSheduleTypeSerialEventColor");
        SetNeedUpdateEventList("tvSheduleTypeSportEventColor");
        SetNeedUpdateEventList("balanceAtBottom");
        SetNeedUpdateEventList("balanceFolding");
        SetNeedUpdateEventList("showAlarmTimeInEventList");

        SetNeedUpdateEventList("theme");
        SetNeedUpdateEventList("fontColorsNotFromTheme");

        // These keys raise the balance reset flag instead. A preference holds only one change
        // listener, so a key registered here and above would keep whichever was set last.
        SetNeedResetLastBalanceResetValue("balanceHideWithoutChanges");
        SetNeedResetLastBalanceResetValue("balanceBYPerDayThresholdMoney");
        SetNeedResetLastBalanceResetValue("balanceBYPerDayThresholdTraffic");
        SetNeedResetLastBalanceResetValue("balanceBYPerDayThresholdMinute");
        SetNeedResetLastBalanceResetValue("balanceBYPerDayThresholdCount");


        AppSelectPreference.InitAndOpenSetup(this);



	}

	/**
	 * findPreference searches the whole hierarchy, nested screens included. Null means the key is
	 * absent from the loaded layout or was removed for the language.
	 */
	void SetNeedUpdateEventList(String key) {
		Preference pref = findPreference(key);
		if ( pref != null )
			pref.setOnPreferenceChangeListener(NeedUpdateEventListListener);
	}
    void SetNeedRestart(String key) {
        Preference pref = findPreference(key);
        if ( pref != null )
            pref.setOnPreferenceChangeListener(NeedRestartListListener);
    }
    void SetNeedResetLastBalanceResetValue(String key) {
        Preference pref = findPreference(key);
        if ( pref != null )
            pref.setOnPreferenceChangeListener(NeedResetLastBalanceResetValueListener);
    }

    /**
     * A null keyScreen means the root screen. keyPref is looked up across the whole hierarchy, but
     * removePreference only detaches it when it is a direct child of the given screen; otherwise
     * nothing changes. Example: ("preferenceScreenEventColor", "nameDayColor") removes that color
     * entry from the color sub-screen.
     */
    void RemovePref(String keyScreen, String keyPref) {
        PreferenceScreen screen;
        if ( keyScreen == null )
            screen = getPreferenceScreen();
        else
            screen = (PreferenceScreen)findPreference(keyScreen);
        if ( screen != null ) {
            Preference pref = findPreference(keyPref);
            if (pref != null)
                screen.removePreference(pref);
        }
    }

    static private boolean mListenerWasSetup = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		// Runs whenever the settings leave the foreground, not only on exit, so this whole refresh
		// repeats on each pause.
		super.onPause();
		// The cache is refreshed first so that the steps below read the new values.
		Prefs.UpdateCache();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		if ( MainService.Instance != null )
		    MainService.Instance.CreateNotification();
		// Debug mode is re-read here, so a change to "debugMode" takes effect on leaving the
		// screen.
		DebugApp.DebugMode = Global.GetPref("debugMode", false);
        Widget.ResetLastBackground();
        Global.EventListFilter().Create();
        // The flag is cleared before the reset, so a later pause without new changes skips it.
        if ( NeedResetLastBalanceResetValue ) {
            NeedResetLastBalanceResetValue = false;
            Global.Store.WSBalanceByList.SetCurrentValueAsReseted();
            Global.Store.WSAnyBalanceList.SetCurrentValueAsReseted();
        }
        // The list-view setup runs only on API 11 (Honeycomb) and above.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            Global.ScrollRemoteViewsFactoryWithTime.SetupListView(this);
            Global.ScrollRemoteViewsFactory_2.SetupListView(this);
            Global.ScrollRemoteViewsFactoryLocker.SetupListView(this);
            Global.ScrollRemoteFactorySetNeedUpdate();
        }
        // If an event-list key changed, the flag is cleared and the content observers are
        // unregistered and registered again. MessageBox is then started with the action
        // "ReturnFromPreference". Otherwise only a redraw of the event list is requested.
        if ( NeedUpdateEventList ) {
            NeedUpdateEventList = false;
                MainService.UnRegisterContentObserver();
                MainService.RegisterContentObserver(this);
            final Intent intent = new Intent(this, MessageBox.class);
            intent.putExtra("Action", "ReturnFromPreference");
            startActivity(intent);
        } else
			Global.EventList().NotifyToDraw("MainPreferenceActivity.onStop", true);
	}

	/**
	 * A preference row titled with R.string.back. Order 0 places it ahead of siblings with higher
	 * order values, and a click finishes the activity passed to the constructor. As an inner class
	 * it also holds a reference to the enclosing activity.
	 */
	class BackMainPreference extends Preference {
		PreferenceActivity ActivityToClose;
		public BackMainPreference(Context context, PreferenceActivity activityToClose) {
			super(context);
			ActivityToClose = activityToClose;
            setTitle(R.string.back);
            setOrder(0);
		}
		@Override 
		public void onClick() {
			ActivityToClose.finish();
		}
	}


}
