/*
 * Builds the app's settings screen and carries the effects of edits into the running app. onCreate
 * loads the simple or advanced layout, prunes entries by device language, Android version, SMS
 * permission and the kinds of configured accounts, then attaches change listeners that only raise
 * flags. onPause reads those flags to decide how much to refresh: a full event-list reload, an SMS
 * list reload, a balance baseline reset, or just a redraw. Static helpers write every shared
 * preference, plus one account file, to a plain-text backup of lines shaped "name|Type=value" and
 * read that format back, and onActivityResult forwards file picker results to the two file
 * dialogs.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("deprecation")
public final class MainPreferenceActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The base call must run before any preference lookup, and Global.Init must run before
		// Global.GetPref below, because the layout choice reads a stored setting.
		super.onCreate(savedInstanceState);
        Global.Init(this);
		
		// The result starts as OK; onActivityResult later replaces it with the result code of
		// whatever picker returned.
		setResult( RESULT_OK );

        // Only one layout is loaded, so keys from the other one are absent, and every later
        // findPreference call may return null; each helper below checks for that.
        addPreferencesFromResource(Global.GetPref("advancedSetttings",false) ? R.xml.preference : R.xml.preference_simple);

		// Defaults always come from the full layout with readAgain set to true, so keys shown only
		// in advanced mode still get stored values while the simple layout is in use.
		PreferenceManager.setDefaultValues(this, R.xml.preference, true);

        // A caller can open the calendar sub-screen directly by passing StartScreen=Calendar; its
        // dialog is shown over the root list rather than replacing it.
        if ( "Calendar".equals(getIntent().getStringExtra("StartScreen")) )
        {
        	PreferenceScreen s = (PreferenceScreen)findPreference("preferenceScreenEventsCalendar");
        	if ( s != null )
        		s.getDialog().show();
        }

        // Only the language code is compared, so "ru" matches any Russian locale whatever its
        // region. Each block below removes both the section and its related colour entries, so no
        // colour is offered for a source that cannot appear.
        String deviceLanguage = Locale.getDefault().getLanguage();
        if ( !deviceLanguage.equals("cs") ) {
            RemovePref(null, "preferenceScreenEventsNameDay" );
            RemovePref("preferenceScreenEventColor", "nameDayColor" );
        }
        if ( !(deviceLanguage.equals("ru") || deviceLanguage.equals("bg") || deviceLanguage.equals("uk")) ) {
            RemovePref(null, "preferenceScreenEventsOrthodoxy" );
            RemovePref("preferenceScreenEventColor", "orthodoxyColor" );
            RemovePref("preferenceScreenEventColor", "orthodoxyFastColor" );
            RemovePref("preferenceScreenEventColor", "orthodoxyGreateColor" );
            RemovePref("preferenceScreenEventColor", "orthodoxyServiceColor" );
            RemovePref("preferenceScreenEventColor", "orthodoxySmallColor" );
        }

        if ( !(deviceLanguage.equals("ru") || deviceLanguage.equals("uk")) ) {
            RemovePref(null, "preferenceScreenTransport");
            RemovePref(null, "preferenceScreenTVShedule");
        }

        if ( !deviceLanguage.equals("ru") ) {
            RemovePref(null, "preferenceScreenSchoolDiary");
            RemovePref(null, "preferenceScreenDoc");
        }

        // This entry is removed on every device, whatever the language or version.
        RemovePref("preferenceScreenAdditional", "notificantionIcon" );

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.P  )
            RemovePref("preferenceScreenAdditional", "widgetSourceRemeberLastRemoteViews" );

        // Without SMS permission the SMS and call entries are removed outright, while the two
        // parent screens stay visible but disabled, with a summary explaining why.
        if ( !Global.HasSMSPermissions() ) {
            RemovePref("preferenceScreenEventColor", "eventListWidgetSMSBorderColor" );
            RemovePref("preferenceScreenEventColor", "eventListWidgetLastCallBorderColor" );
            RemovePref(null, "eventListWidgetShowSMSEvents");
            RemovePref(null, "smsNotification");
            RemovePref(null, "eventListWidgetShowLastCallEvents");
            RemovePref(null, "eventListWidgetShowMissedCallEvents");

            DisablePref(null, "preferenceScreenEventsPhone", R.string.abandonedSMSCallLogPertissionExplain);
            DisablePref(null, "preferenceScreenSMS", R.string.abandonedSMSCallLogPertissionExplain);
        }


        RemovePref("preferenceScreenEventsWeather", "genieWidgetCategory" );

		// From here on, each key gets a listener that only sets a flag; the real work is delayed
		// until onPause. A Preference holds one change listener, so a key registered more than
		// once simply keeps the same listener.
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
		SetNeedUpdateEventList("orthodoxyServiceColor");
		SetNeedUpdateEventList("orthodoxySmallColor");

        SetNeedUpdateEventList("showOrthodoxyFromAzbyka");
        SetNeedUpdateEventList("nameDayColor");

        SetNeedUpdateEventList("suburbanEventDefaultColor");
		
		SetNeedUpdateEventList("calendarEventDefaultColorIsFixed");
		SetNeedUpdateEventList("calendarEventDefaultColor");
		SetNeedUpdateEventList("calendarColor");
		SetNeedUpdateEventList("calendarEventExcludeFilter");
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

        SetNeedUpdateEventList("eventListWidgetShowAquaMail");
        SetNeedUpdateEventList("useGoogleRFC2445Lib");
        SetNeedUpdateEventList("recurrentEventsMaxCount");
        SetNeedUpdateEventList("calendarRecurrentOptimize");

        SetNeedUpdateEventList("schoolDiaryEventMark2Color");
        SetNeedUpdateEventList("schoolDiaryEventMark3Color");
        SetNeedUpdateEventList("schoolDiaryEventMark4Color");
        SetNeedUpdateEventList("schoolDiaryEventMark5Color");
        SetNeedUpdateEventList("diaryColor");

        SetNeedUpdateEventList("customOrthodoxyXMLFileName");

        SetNeedUpdateEventList("eventListViewWithoutScroll");

        SetNeedUpdateEventList("monthCalendarDaysInAdvance");

        // These keys raise the lighter SMS-only flag, which onPause uses only when no full
        // event-list update is pending.
        SetNeedUpdateSMSList("sms_hide_text_rule_list");

        SetNeedUpdateSMSList("sms_price_cat1_show");
        SetNeedUpdateSMSList("sms_price_cat1_caption");
        SetNeedUpdateSMSList("sms_price_cat1_sender");
        SetNeedUpdateSMSList("sms_price_cat1_rule_list");
        SetNeedUpdateSMSList("sms_price_cat1_include_in_all");

        SetNeedUpdateSMSList("sms_price_cat2_show");
        SetNeedUpdateSMSList("sms_price_cat2_caption");
        SetNeedUpdateSMSList("sms_price_cat2_sender");
        SetNeedUpdateSMSList("sms_price_cat2_rule_list");
        SetNeedUpdateSMSList("sms_price_cat2_include_in_all");

        SetNeedUpdateSMSList("sms_price_cat3_show");
        SetNeedUpdateSMSList("sms_price_cat3_caption");
        SetNeedUpdateSMSList("sms_price_cat3_sender");
        SetNeedUpdateSMSList("sms_price_cat3_rule_list");
        SetNeedUpdateSMSList("sms_price_cat3_include_in_all");

        SetNeedUpdateSMSList("sms_price_cat4_show");
        SetNeedUpdateSMSList("sms_price_cat4_caption");
        SetNeedUpdateSMSList("sms_price_cat4_sender");
        SetNeedUpdateSMSList("sms_price_cat4_rule_list");
        SetNeedUpdateSMSList("sms_price_cat4_include_in_all");

        SetNeedUpdateSMSList("sms_price_cat_dimension");

        SetNeedUpdateSMSList("sms_price_exclude_list");

        // Changing a threshold or the hide-unchanged option marks the current balance values to be
        // stored as the new reset point in onPause.
        SetNeedResetLastBalanceResetValue("balanceHideWithoutChanges");

        SetNeedResetLastBalanceResetValue("balanceBYPerDayThresholdMoney");
        SetNeedResetLastBalanceResetValue("balanceBYPerDayThresholdTraffic");
        SetNeedResetLastBalanceResetValue("balanceBYPerDayThresholdMinute");
        SetNeedResetLastBalanceResetValue("balanceBYPerDayThresholdCount");

        AppSelectPreference.InitAndOpenSetup( this );

        // Both flags start true and are cleared when any configured account proves to be of that
        // kind, so a section survives if at least one matching account exists.
        boolean needRemoveSchoolDiaryPref = true,
                needRemoveDocPref = true;
        // The scan holds the account list's own lock, so the map is not walked while another
        // thread holding that lock changes it.
        synchronized (Global.GetWebLoadAccountList()) {
            for (AbsBalanceList.BaseAccount account : Global.GetWebLoadAccountList().AccountList.values()) {
                // The else-if means one account can clear only one flag; a list with one diary
                // account and one doc account clears both.
                if (BalanceByDiary.IsProviderType(account.ProviderType))
                    needRemoveSchoolDiaryPref = false;
                else if (BalanceByDoc.IsProviderType(account.ProviderType))
                    needRemoveDocPref = false;
            }
        }
        if ( needRemoveSchoolDiaryPref )
            RemovePref("preferenceScreenEventColor", "schoolDiaryColorCategory");
        if ( needRemoveDocPref )
            RemovePref("preferenceScreenEventColor", "docEventDefaultColor");
        // The shared sections are dropped only when neither kind of account was found.
        if ( needRemoveSchoolDiaryPref && needRemoveDocPref ) {
            RemovePref("preferenceScreenAdditional", "preferenceScreenOtherSourcesAdditional");
            RemovePref("preferenceScreenEventColor", "tvSheduleColorCategory");
        }


	}

    /**
     * Attaches the shared event-list listener; a key missing from the loaded layout is skipped
     * quietly.
     */
    private void SetNeedUpdateEventList(String key)
    {
    	Preference pref = findPreference(key);
        if ( pref != null )
        	pref.setOnPreferenceChangeListener( NeedUpdateEventListListener );
    }

    private void SetNeedUpdateSMSList(String key )
    {
        Preference pref = findPreference(key);
        if ( pref != null )
            pref.setOnPreferenceChangeListener( NeedUpdateSMSListListener );
    }

    /**
     * Same pattern as above, but with the listener that saves the value and ends the process.
     */
    private void SetNeedRestart(String key)
    {
        Preference pref = findPreference(key);
        if ( pref != null )
            pref.setOnPreferenceChangeListener( NeedRestartListListener );
    }

    private void SetNeedResetLastBalanceResetValue( String key )
    {
        Preference pref = findPreference(key);
        if ( pref != null )
            pref.setOnPreferenceChangeListener( NeedResetLastBalanceResetValueListener );
    }

    /**
     * With a null parent the root screen is used. The child is looked up across the whole
     * hierarchy, then removed from the named parent; when it is not a direct child of that parent,
     * the remove has no effect.
     */
    private void RemovePref(String parentPrefKey, String key)
    {
        PreferenceScreen parent = parentPrefKey == null
                ? getPreferenceScreen()
                : (PreferenceScreen)findPreference(parentPrefKey);
        if ( parent != null ) {
            Preference pref = findPreference(key);
            if (pref != null)
                parent.removePreference(pref);
        }
    }

    /**
     * Returns null when the named parent is missing, even if the key exists elsewhere; otherwise
     * it searches the whole hierarchy, not only the parent.
     */
    private Preference FindPref(String parentPrefKey, String key)
    {
        PreferenceScreen parent = parentPrefKey == null
                ? getPreferenceScreen()
                : (PreferenceScreen)findPreference(parentPrefKey);
        return parent != null ? findPreference(key) : null;
    }

    /**
     * The preference stays visible but cannot be tapped, and its summary is replaced by the given
     * string resource.
     */
    private void DisablePref(String parentPrefKey, String key, int summaryStringId)
    {
        Preference pref = FindPref( parentPrefKey, key );
        if ( pref != null ) {
            pref.setEnabled( false );
            pref.setSummary( getString( summaryStringId ) );
        }
    }

    /**
     * Dirty flags set by the listeners and read and cleared in onPause; they live per activity
     * instance and are not saved across recreation.
     */
    private boolean NeedUpdateEventList = false;
    private boolean mNeedUpdateSMSList = false;
    private boolean NeedResetLastBalanceResetValue = false;
    /**
     * Request codes handed to the two file dialogs, which let onActivityResult tell a font pick
     * (1) from a backup import (2).
     */
    final static int cAddFontFileResultCode = 1;
    final static int cRestoreSettingsRequestCode = 2;

    /**
     * Returning true lets the framework store the new value; the listener only records that an
     * event-list rebuild is due.
     */
    private final Preference.OnPreferenceChangeListener NeedUpdateEventListListener =
    	new Preference.OnPreferenceChangeListener()
    	{
            public boolean onPreferenceChange(Preference preference, Object newValue) 
            {
            	NeedUpdateEventList = true;
            	return true;
            }
    	};

    private final Preference.OnPreferenceChangeListener NeedUpdateSMSListListener =
            new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    mNeedUpdateSMSList = true;
                    return true;
                }
            };

    /**
     * Casts the new value to String, so it suits only string-valued preferences. The edit is
     * committed and the process is killed at once, so the returned true is never acted on, and the
     * next launch reads the saved value from scratch.
     */
    private final Preference.OnPreferenceChangeListener NeedRestartListListener =
            new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    Global.SetPrefAsync( preference.getKey(), (String)newValue);
                    PreferenceManager.getDefaultSharedPreferences(Global.Context).edit().commit();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return true;
                }
            };

    /**
     * Markers used in both directions of the backup; matching is by contains, so a full class name
     * such as java.lang.Integer matches "Integer".
     */
    private final static String PREF_CLASS_INTEGER = "Integer";
    private final static String PREF_CLASS_LONG = "Long";
    private final static String PREF_CLASS_FLOAT = "Float";
    private final static String PREF_CLASS_STRING = "String";
    private final static String PREF_CLASS_BOOLEAN = "Boolean";
    private final static String PREF_CLASS_FILE = "File";

    private final Preference.OnPreferenceChangeListener NeedResetLastBalanceResetValueListener =
            new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    NeedResetLastBalanceResetValue = true;
                    return true;
                }
            };

    @Override
    protected void onResume() {
        super.onResume();
        // Static handle to the visible instance, set only while the screen is in the foreground
        // and cleared in onPause.
        mActivity = this;
    }

	@Override
    protected void onPause() {
		super.onPause();

        mActivity = null;

		// The cache is refreshed before anything below reads preferences, so the notification,
		// widgets and lists all see the values just edited.
		Prefs.UpdateCache();
        
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE) ).cancelAll();
		
		if ( MainService.Instance != null )
			MainService.Instance.CreateNotification();
		
		DebugApp.DebugMode = Global.GetPref("debugMode", false);

		// срабатывает обновление фона
        Widget.ResetLastBackground();

        Global.EventListFilter().Create();

        // Both balance lists take their current values as the new baseline, and the flag is
        // cleared so a later pause does not repeat it.
        if ( NeedResetLastBalanceResetValue ) {
            Global.Store.WSBalanceByList.SetCurrentValueAsReseted();
            Global.Store.WSAnyBalanceList.SetCurrentValueAsReseted();
            NeedResetLastBalanceResetValue = false;
        }

        Global.ScrollRemoteViewsFactoryWithTime.SetupListView( this );
        Global.ScrollRemoteViewsFactory_2.SetupListView( this );
        Global.ScrollRemoteFactorySetNeedUpdate();

        // A full update re-registers the content observers, because source choices such as
        // calendars or contacts may have changed, then reloads the list. It also clears the SMS
        // flag, so at most one of the two reloads runs per pause. The other two branches only ask
        // for a redraw.
        if ( NeedUpdateEventList ) {
            MainService.UnRegisterContentObserver();
            MainService.RegisterContentObserver(this);

            EventList.Update(R.string.setup);
            NeedUpdateEventList = false;
            mNeedUpdateSMSList = false;
        }
        else if ( mNeedUpdateSMSList ) {
            Global.WSSMSList.Update( true );
            mNeedUpdateSMSList = false;
            Global.EventList().NotifyToDraw( "MainPreferenceActivity.onStop", true, false );
        }
        else {
            Global.EventList().NotifyToDraw( "MainPreferenceActivity.onStop", true, false );
        }

        Global.WSMonthCalendarView.ReturnFromPrefs();

	}

	/**
	 * Inner preference that closes the given activity when tapped; order 0 places it first among
	 * entries that are ordered.
	 */
	class BackMainPreference extends Preference 
	{
		PreferenceActivity ActivityToClose;
        public BackMainPreference(Context context, PreferenceActivity activityToClose) 
        {
            super(context);
        	ActivityToClose = activityToClose;
        	setTitle( R.string.back );
            setOrder( 0 ) ;
        }

        @Override
        public void onClick() 
        {
            ActivityToClose.finish();
        }
    }


    /**
     * Picker for restoring a backup; a chosen file or content URI is handed to
     * RestoreSettingsFromSDCard.
     */
    final static  FileSelectDialog mImportFileSelectDialog =
        new FileSelectDialog(MainPreferenceActivity::RestoreSettingsFromSDCard,
                "*/*",
                "backup",
                cRestoreSettingsRequestCode,
                R.string.error_backup_restore);

	static MainPreferenceActivity mActivity;

    /**
     * Reads a backup line by line into one editor, so nothing is applied until the whole file has
     * been read. An open or read error returns before commit, leaving the settings untouched.
     * After a successful commit the user confirms a dialog and the app restarts, so every
     * component reloads the restored values.
     */
    private static void RestoreSettingsFromSDCard(Activity activity, Event event, String fileName, boolean isUri) {
        SharedPreferences.Editor editor = Global.Prefs_2.edit();
        try {
            // isUri tells whether fileName is a content URI from the system picker or a plain
            // path.
            InputStream stream = isUri ? Global.Context.getContentResolver().openInputStream(Uri.parse(fileName)) : new FileInputStream(fileName);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(stream)));
                String str;
                while ((str = reader.readLine()) != null) {
                    // Lines without "=" or without exactly one "|" in the name part are skipped.
                    // The value is cut after the first "=" only, so "a|String=x=y" restores a as
                    // "x=y".
                    String[] param = TextUtils.split(str, "=");
                    if (param.length >= 2) {
                        String[] typeAndParam = TextUtils.split(param[0], "\\|");
                        if (typeAndParam.length == 2) {
                            String paramName = typeAndParam[0];
                            String paramType = typeAndParam[1];
                            String paramValue = str.substring(str.indexOf("=") + 1);
                            // The type tests run in the same order as in the save code. Strings
                            // get back the real newlines that were written as a backslash followed
                            // by n.
                            if (paramType.contains(PREF_CLASS_STRING))
                                editor.putString(paramName, paramValue.replace("\\n", "\n"));
                            else if (paramType.contains(PREF_CLASS_BOOLEAN))
                                editor.putBoolean(paramName, Boolean.parseBoolean(paramValue));
                            else if (paramType.contains(PREF_CLASS_INTEGER))
                                editor.putInt(paramName, Integer.parseInt(paramValue));
                            else if (paramType.contains(PREF_CLASS_LONG))
                                editor.putLong(paramName, Long.parseLong(paramValue));
                            else if (paramType.contains(PREF_CLASS_FLOAT))
                                editor.putFloat(paramName, Float.parseFloat(paramValue));
                            else if (paramType.contains(PREF_CLASS_FILE))
                                RestoreFile(paramName, paramValue);
                        }
                    }
                }
            } finally {
                if (stream != null)
                    stream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (editor.commit()) {
            Theme.CreateDialog(activity)
                .setMessage(R.string.prefsRestoreComlete)
                .setPositiveButton("OK", (final DialogInterface dialog, final int which) -> {
                    dialog.dismiss();
                    StartActivityPreference.RestartApp();
                })
                .create()
                .show();
        }
    }
	
    static File GetSettingsNewFile()
    {
    	// Fixed name inside the app's data directory; rotated copies take the suffixes .1 to .3.
    	return new File(Global.DirName, "handyclock.backup");
    }

	/**
	 * Rotates older copies, writes every preference and the account list file, then copies the
	 * result to the public backup folder; interactive mode also offers it through a mail intent.
	 * Any I/O error goes to SaveSettingsFailed.
	 */
	public static void SaveSettingsToSDCard(boolean interactive)
	{
		File settingsFile = GetSettingsNewFile();
		try 
		{
            // Rotation runs oldest first: .2 to .3, then .1 to .2, then the current file to .1, so
            // each copy is made before its source is overwritten. With files present up to .2, the
            // three oldest versions survive afterwards.
            moveBackupFileVersion(settingsFile.getPath(), 2);
            moveBackupFileVersion(settingsFile.getPath(), 1);
            moveBackupFileVersion(settingsFile.getPath(), 0);

			BufferedWriter writer = new BufferedWriter( new FileWriter( settingsFile ) );
			 try 
			 {
	                Map<String,?> keys = Global.Prefs_2.getAll();

	                for(Map.Entry<String,?> entry : keys.entrySet()) 
	                {
	                    // The runtime class name decides the type, e.g. java.lang.Long becomes
	                    // "Long". A value matching none of the five, such as a string set, is
	                    // written with an empty value and its full class name, which restore does
	                    // not turn back into a setting.
	                    String prefType = keys.get(entry.getKey()).getClass().getName();
	                    
	                	String value = "";
	                	if ( prefType.contains(PREF_CLASS_STRING) ) 
	                	{
	                		// Newlines are escaped to a backslash plus n, because each setting
	                		// must fit on one line of the file.
	                		value = ((String)entry.getValue()).replace("\n", "\\n");
	                		prefType = PREF_CLASS_STRING;
	                	}
	                	else if ( prefType.contains(PREF_CLASS_BOOLEAN) )
	                	{
	                		value = String.valueOf(entry.getValue());
	                		prefType = PREF_CLASS_BOOLEAN;
	                	}
	                	else if ( prefType.contains(PREF_CLASS_INTEGER) )
	                	{
	                		value = String.valueOf(entry.getValue());
	                		prefType = PREF_CLASS_INTEGER;
	                	}
	                	else if ( prefType.contains(PREF_CLASS_LONG) )
	                	{
	                		value = String.valueOf(entry.getValue());
	                		prefType = PREF_CLASS_LONG;
	                	}
	                	else if ( prefType.contains(PREF_CLASS_FLOAT) )
	                	{
	                		value = String.valueOf(entry.getValue());
	                		prefType = PREF_CLASS_FLOAT;
	                	}
	                    AddStorePrefValue(writer, entry.getKey(), prefType, value);
	                }

                    // The account list file is stored as a single Base64 line after the
                    // preferences; restore recognises it by its "File" type.
                    AddStorePrefFile(writer, Global.GetWebLoadAccountList().getMFile() );

			 } 
			 finally 
			 {
				// The writer is closed in finally, so a failed write still releases the file
				// before the error reaches the catch blocks.
				writer.close();
			 }
			FileSelectDialog.Companion.copyFileToDownload(settingsFile.getPath(), Global.BACKUP_FOLDER, true);
	        if ( interactive ) {
                ArrayList<File> fileList = new ArrayList<>();
                fileList.add( settingsFile );
                DebugApp.sendMailWithFiles(null, false, null, R.string.saveSettingsToSDCard, fileList);
            }
		} 
		catch (FileNotFoundException e) 
		{
			SaveSettingsFailed(e, interactive);
		}
		catch (IOException e) 
		{
			SaveSettingsFailed(e, interactive);
		}
	}

    /**
     * Copies version n to version n+1 and leaves the source in place. The caller's overwrite of
     * the current file then completes the rotation.
     */
    private static void moveBackupFileVersion(final String pathName, int version) throws IOException {
	    // version 0 - последняя версия файла настроечек, версия 1 - предыдущий файл, версия 2 - позапрошлый файл
        File v0File = new File( version == 0 ? pathName : String.format( "%s.%d", pathName, version ) );
        // Version 0 is the bare path; version n is the path with ".n" appended, so version 2
        // copies "x.2" to "x.3".
        File v1File = new File( String.format( "%s.%d", pathName, version + 1 ) );
        // A missing source ends the step quietly, so a first backup with no earlier files rotates
        // nothing.
        if ( !v0File.exists() )
            return;
        FileSelectDialog.Companion.copyFile(v0File, v1File);
        FileSelectDialog.Companion.copyFileToDownload(v1File.getPath(), false);
    }

    static void AddStorePrefFile(BufferedWriter writer, File prefFile) throws IOException {
        // The stored name is the absolute path with the data directory prefix removed, so it stays
        // relative and RestoreFile can rebuild it under whatever directory the restoring device
        // uses.
        AddStorePrefValue(writer, prefFile.getAbsolutePath().replace(Global.DirName, ""), PREF_CLASS_FILE, encodeFileToBase64Binary(prefFile));
    }

    /**
     * Reads the whole file in one call into a buffer sized from its length and encodes it with
     * NO_WRAP, so the Base64 text has no line breaks and fits the one-line format. A read error is
     * only logged.
     */
    private static String encodeFileToBase64Binary(File f)
    {
        int size = (int) f.length();
        byte[] bytes = new byte[size];
        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f))) {
            buf.read(bytes, 0, bytes.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Decodes the Base64 value and writes it under the data directory. The relative name usually
     * starts with a separator, so the joined path holds a double slash, which canonical path
     * resolution removes.
     */
    private static void RestoreFile(String paramName, String paramValue)
    {
        File baseDir = new File(Global.DirName + "/");
        File file = new File(Global.DirName + "/" + paramName );
        byte[] bytes = Base64.decode(paramValue, 0);
        try {
            // Writing goes ahead only when the canonical target lies inside the data directory;
            // any other target is skipped without a message.
            if (!isInsideFolder(baseDir, file))
                return;
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bos.write(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideFolder(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // A trailing separator is added so that a sibling directory whose name merely begins with
        // the same text does not pass the prefix test.
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    public static Long getAutoBackupPeriodInMSecs() {
        // Hours may be fractional: 1.5 hours gives 5400000 ms. An unset preference gives 0.
        return ((long) ( Global.GetPrefFloat("autoBackupPeriod", 0) * DateTime.MillsInHour ));
    }

    private static void AddStorePrefValue(BufferedWriter writer, String prefName, String prefType, String prefValue)
			throws IOException 
	{
		// One setting per line, as name|Type=value; the restore parser expects exactly this shape.
		writer.write( prefName + "|" + prefType + "=" + prefValue + "\n" );
	}

	/**
	 * Always logs the error; a dialog is used when the user started the save, otherwise a toast.
	 */
	private static void SaveSettingsFailed(Exception e, boolean interactive) 
	{
		e.printStackTrace();
		String messageText = Global.Context.getString(R.string.prefsSaveFailed) + ": " + e.getMessage();
        if ( interactive )
            MessageBox.Show( messageText );
        else
            Toast.makeText(Global.Context, messageText, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Picker for a custom font file; the chosen file goes to FontListSelectPreference.addCustom.
	 */
	final static FileSelectDialog mAddCustomFileSelectDialog =
            new FileSelectDialog(FontListSelectPreference::addCustom,
                    "*/*",
                    "ttf",
                    cAddFontFileResultCode,
                    R.string.error_add_customm_font);
   
	/**
	 * Both dialogs receive every result; each one was built with its own request code, 2 for
	 * backup import and 1 for fonts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		setResult( resultCode );
		
		if ( mImportFileSelectDialog != null )
		    mImportFileSelectDialog.onActivityResult( this, null, requestCode, resultCode, data );
		if ( mAddCustomFileSelectDialog != null )
			mAddCustomFileSelectDialog.onActivityResult( this, null, requestCode, resultCode, data );
	}


}
