/*
 * Holds the process-wide static state of the widget app and the helpers that read and write it.
 * Init does its setup only while the static context is still null: it captures the application
 * context, loads shared preferences, builds the Store and the widget source objects, starts the
 * database writer thread and creates the data folders. Later calls only save the current time
 * again. Other code reads settings through the GetPref helpers, which fall back to defaults when
 * preferences are missing or unparsable, and writes them through the SetPref helpers and Apply.
 * Serialize writes the Store into the cache folder and records that in preferences, and the file
 * helpers copy URIs or paths and report the outcome in a toast.
 */
package ru.priralor.android.handyclockwidget.free;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Objects;

import ru.priralor.android.handyclockwidget.free.webload.DatabaseHelper;
import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;

public class Global {
    static public Context Context; // сам контекст
    static public Store Store; // Текущие переменные - сериализуемый класс
    static private boolean Testing = false; // режим тестирования: настройки сохраняются синхронно через commit()
    static public EventListView EventListView; // текущий список событий
    static public String DirName; // папка где хранятся данные (резервное копирование и т.п.)
    static public String BACKUP_FOLDER = "backup"; // папка для хранения резервных копий
    static public String ImageDirName; // папка для хранения загруженных пользовательских изображений
    static public String TempImageDirName; // папка для хранения временных изображений
    static String FontsDirName; // папка для хранения пользовательских шрифтов
    static public Handler GUIHandler; // для выполнения кода в GUI-потоке
    /**
     * Reads through Store, so these accessors work only after Init has created it.
     */
    static public EventList EventList() { return Store.EventList; } // список событий
    static public EventListFilter EventListFilter() { return Store.EventListFilter; } // параметры отображения списка событий
    static public CalendarEventEditor.WriteToDBThread WriteToDBThread;
    static public DatabaseHelper mDB;
    static BalanceByDoc BalanceByDoc() { return Store.BalanceByDoc; }
    static BalanceByDiary BalanceByDiary() { return Store.BalanceByDiary; }
    static BalanceByTV BalanceByTV() { return Store.BalanceByTV; }
    /**
     * Separator between items of an event array kept as one string; GetEventArrayItemCaption
     * strips it from captions.
     */
    static final String EVENT_ARRAY_DELIMITER = ";";
    static final String EVENT_ARRAY_ITEM_SEP = "_";
    public static SharedPreferences Prefs_2;
    /**
     * Preference key set to true only after Serialize has written the Store file without an
     * exception.
     */
    private static final String keyStateSerialized = "stateSerialized";
    static ScrollRemoteViewsFactory ScrollRemoteViewsFactoryWithTime; // заполнение списка событий на виджете, с учетом времени
    static ScrollRemoteViewsFactory ScrollRemoteViewsFactory_2; // заполнение списка событий на виджете, без учета времени
    static TimeView WSTimeView;
    static public StatusMessage WSStatusMessage;
    static EventListView.NearestEvent WSNearestEvent; // ближайшее событие
    static MonthCalendarView WSMonthCalendarView; // календарь
    static LastCall WSLastCall;
    static MissedCall WSMissedCall;
    static WidgetSource WSSep;
    static SMSList WSSMSList;
    static AquaMail WSAquaMail;
    public static final String EVENT_NOTIFICATION_CHANNEL_ID = "event_channel";
    public static final int NOTIFICATION_ID_REFRESH_SERVICE = -3;
    public static final String OPERATION_NOTIFICATION_CHANNEL_ID = "operation_channel";
    public static final String SERVICE_NOTIFICATION_CHANNEL_ID = "service_channel";
    public static final String SMS_NOTIFICATION_CHANNEL_ID = "SMS_channel";
    public static final String CONTACT_NOTIFICATION_CHANNEL_ID = "contact_channel";
    public static final String PACKAGE_NAME = "ru.priralor.android.handyclockwidget.free";
    public static String SUB_FOLDER = "handy_clock";
    public static String IS_REFRESHING = "IS_REFRESHING";

    static final String dirLog = "log";
    static final String dirException = "exception";
    static final String dirEventEdit = "event_edit";
    static final String dirDebugInfo = "debug_info";
    static final String fileNameBackup = "handyclock.backup";

    /**
     * Joins every permission the package declares in its manifest into one space-separated string
     * and searches it for READ_SMS, so it reports the declaration, not whether the user granted
     * it.
     */
    static boolean HasSMSPermissions() {
        PackageInfo info = null;
        try {
            info = Context.getPackageManager().getPackageInfo(Context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String str = TextUtils.join(" ", info.requestedPermissions);
        return str.contains(Manifest.permission.READ_SMS);
    }

    private static WebLoadAccountList mWebLoadAccountList;
    private static Boolean mSyncWebLoadAccountList = Boolean.TRUE;
    /**
     * Creates the list lazily inside a synchronized block, so concurrent first callers all receive
     * the same instance.
     */
    public static WebLoadAccountList GetWebLoadAccountList() {
        synchronized (mSyncWebLoadAccountList) {
            if (Global.mWebLoadAccountList == null)
                Global.mWebLoadAccountList = new WebLoadAccountList();
            return Global.mWebLoadAccountList;
        }
    }

    public static void Init( Context context ) {
        // The null check makes the whole setup run once per process; DeSerialize relies on this
        // when it calls Init again.
        if ( Global.Context == null ) {
            // The application context is kept instead of the caller's, so the static field holds
            // no activity.
            Global.Context = context.getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) Global.Context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears every notification the app left posted before startup.
            notificationManager.cancelAll();
            Prefs_2 = PreferenceManager.getDefaultSharedPreferences(context);
            // Prefs_2 must be assigned before this and before GetPref below, because both read
            // from it.
            Prefs.UpdateCache();

            DebugApp.DebugMode = Global.GetPref( "debugMode", false );
            Store = new Store();
            // The handler binds to the calling thread, the GUI thread when called from
            // Application.onCreate; ToastOnGUI posts to it.
            GUIHandler = new Handler();
            PermissionCheck.CreatePermitionCheckList();
            EventListView = new EventListView();
            ScrollRemoteViewsFactoryWithTime = new ScrollRemoteViewsFactory(true);
            ScrollRemoteViewsFactory_2 = new ScrollRemoteViewsFactory(false);
            WSStatusMessage = new StatusMessage();
            // NearestEvent is an inner class of EventListView, so the list view has to exist
            // first.
            WSNearestEvent = EventListView.new NearestEvent();
            WSTimeView = new TimeView(-1);
            WSMonthCalendarView = new MonthCalendarView();
            WSLastCall = new LastCall();
            WSSMSList = new SMSList();
            WSAquaMail = new AquaMail();
            WSSep = new Sep();
            WSMissedCall = new MissedCall();
            // WriteToDBThread is an inner class, so a throwaway editor instance is created only to
            // own it; the thread starts at once.
            WriteToDBThread = new CalendarEventEditor().new WriteToDBThread();
            WriteToDBThread.start();

            // On API 28 and lower the root is external storage, otherwise the app's private files
            // folder; for example "/storage/emulated/0" becomes "/storage/emulated/0/handyclock/".
            DirName = ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? Environment.getExternalStorageDirectory().getAbsolutePath() : Global.Context.getFilesDir() )
                    + "/handyclock/";
            ImageDirName = DirName + "/images/";
            TempImageDirName = DirName + "/temp_images/";
            FontsDirName = DirName + "/fonts/";
            // CheckDir creates only one level, so the base folder must be made before its
            // subfolders.
            CheckDir(DirName);
            CheckDir(ImageDirName);
            CheckDir(TempImageDirName);
            CheckDir(FontsDirName);
            CheckDir(DirName + "/" + dirDebugInfo);
            CheckDir(DirName + "/" + dirEventEdit);
            CheckDir(DirName + "/" + dirException);
            CheckDir(DirName + "/" + dirEventEdit);
            CheckDir(DirName + "/" + dirLog);
            CheckDir(DirName + "/transport");
            // Default images and the filter are set up after the folders exist, since they may use
            // them.
            ImageBorderListSelectPreference.CreateImageList(); // список картинок по умолчанию
            EventImage.AddDefaultImages(); // добавление изображений по умолчанию
            EventListFilter().Create();
            WSMonthCalendarView.UpdateShiftSchedule();

            mDB = new DatabaseHelper(new Handler(), Context);
        }
        // Runs on every call, including repeat calls that skip the setup above.
        DateTime.SaveNow();
    }


    static void StartMainActivity() {
        Intent intent = new Intent( Global.Context, MainActivity.class );
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        Global.Context.startActivity( intent );

    }

    static File GetStoreStateFile() {
        return GetStateFile(  "store" );
    }

    /**
     * State files live in the app cache folder as name plus ".state", for example "store.state".
     */
    private static File GetStateFile( String fileName ) {
        return new File( Context.getCacheDir(), fileName + ".state" );
    }

    /**
     * Uses Java object serialization, so the object graph must be Serializable; the stream is
     * closed by try-with-resources, and errors reach the caller.
     */
    private static void Write( File fileName, Object state ) throws FileNotFoundException, IOException {
        try ( ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( fileName ) ) ) {
            out.writeObject( state );
        }
    }

    /**
     * Times the write with EventLog. On success it sets the serialized flag asynchronously and
     * shows a confirmation toast; on any exception it shows the exception's message instead.
     */
    static void Serialize() {
        EventLog.StartTimer();
        try {
            Write(GetStoreStateFile(), Store);
            SetPrefAsync(keyStateSerialized, true);
            ToastOnGUI(String(R.string.appNameFree) + ": " + String(R.string.dataStored));

            EventLog.Finish("Serialize ");
        }catch ( Exception e ) {
            e.printStackTrace();
            ToastOnGUI( e .getLocalizedMessage() );
        }

    }

    /**
     * Reloads preferences and their cache; because Init skips its setup once the context is set,
     * only the saved time is refreshed there.
     */
    static void DeSerialize() {
        Prefs_2 = PreferenceManager.getDefaultSharedPreferences( Context );
        Prefs.UpdateCache();
        Init( Context );
    }

    /**
     * Creates the folder only if it is missing; the parent folder must already exist.
     */
    public static void CheckDir( String aDirName ) {
        File dir = new File( aDirName );
        if ( !dir.exists() )
            dir.mkdir();
    }

    /**
     * The default comes from a string resource parsed as an int. The preference itself is stored
     * as a string, and when preferences are absent or the text does not parse, the default is
     * returned; with resource "12" and stored "abc" the result is 12.
     */
    public static int GetPrefIntDefID( String aKey, int aDefaultID ) {
        int defaultValue = Integer.parseInt(Global.Context.getString( aDefaultID ) );
        if ( Prefs_2 != null )
            try {
                return Integer.parseInt( Prefs_2.getString( aKey, String.valueOf( defaultValue ) ) );
            } catch (Exception e) { }
        return defaultValue;
    }

    /**
     * Same lookup as above, but the default is passed in directly.
     */
    public static int GetPrefStringAsInt(String aKey, int aDefault) {
        int defaultValue = aDefault;
        if ( Prefs_2 != null )
            try {
                return Integer.parseInt( Prefs_2.getString( aKey, String.valueOf( defaultValue ) ) );
            } catch (Exception e) { }
        return defaultValue;
    }

    /**
     * Long variant with an int default; a stored "5000000000" parses fully, while "x" yields the
     * default.
     */
    public static long GetPrefStringAsLong( String aKey, int aDefault ) {
        long defaultValue = aDefault;
        if ( Prefs_2 != null )
            try {
                return Long.parseLong( Prefs_2.getString( aKey, String.valueOf( defaultValue ) ) );
            } catch (Exception e) { }
        return defaultValue;
    }

    /**
     * The resource text is parsed as an integer, so it must hold a whole number such as "14",
     * which becomes 14.0; the stored string itself may contain a fraction.
     */
    public static float GetPrefFloatDefID( String aKey, int aDefaultID ) {
        float defaultValue = Integer.parseInt(Global.Context.getString( aDefaultID ) );
        if ( Prefs_2 != null )
            try {
                return Float.parseFloat( Prefs_2.getString( aKey, String.valueOf( defaultValue ) ) );
            } catch ( Exception e ) { }
        return defaultValue;
    }

    public static float GetPrefFloat( String aKey, float aDefault ) {
        float defaultValue = aDefault;
        if ( Prefs_2 != null )
            try {
                return Float.parseFloat( Prefs_2.getString( aKey, String.valueOf( defaultValue ) ) );
            } catch ( Exception e ) { }
        return defaultValue;
    }

    /**
     * Long variant whose value is stored as a string, unlike SetPrefAsync(long), which stores a
     * real long.
     */
    public static long GetPrefLong( String aKey, long aDefault ) {
        long defaultValue = aDefault;
        if ( Prefs_2 != null )
            try {
                return Long.parseLong( Prefs_2.getString( aKey, String.valueOf( defaultValue ) ) );
            } catch (Exception e) { }
        return defaultValue;
    }


    /**
     * Only a custom theme reads the user's colour, which is stored as an int, with the default
     * parsed from a resource such as "#FF0000". Any other theme supplies the colour itself.
     */
    public static int GetPrefColorDefID(String aKey, int aDefaultID) {
        if ( Theme.IsCustom() ) {
            int defaultValue = Color.parseColor( Global.Context.getString(aDefaultID) );
            if (Prefs_2 != null)
                try {
                    return Prefs_2.getInt(aKey, defaultValue);
                } catch (Exception e) {
                }
            return defaultValue;
        } else
            return Theme.GetColor( aKey, aDefaultID );
    }

    /**
     * Uses the per-view preference only when a key is given and custom font sizes are on;
     * otherwise it returns the cached global size.
     */
    static float GetMainFontSize( String aKey ) {
        if ( aKey != null && Prefs.mCustomFontSize )
            return GetPrefFloatDefID( aKey, R.string.constDefaultMainFontSize );
        else
            return Prefs.mMainFontSize;
    }
    static float GetSmallFontSize( String aKey ) {
        if ( aKey != null && Prefs.mCustomFontSize )
            return GetPrefFloatDefID( aKey, R.string.constDefaultSmallFontSize );
        else
            return Prefs.mSmallFontSize;
    }
    public static float GetViewSmallFontSize() { return Global.GetSmallFontSize( "smallFontSizeEventListView" ); }
    static float GetViewMainFontSize() { return GetMainFontSize( "mainFontSizeEventListView" );
    }

    /**
     * The stored value is read first and then, unless the theme is custom, passed to the theme as
     * its fallback, so a preset theme can override the user's setting.
     */
    public static boolean GetPref( String aKey, boolean defaultValue ) {
        if ( Prefs_2 != null )
            try {
                defaultValue = Prefs_2.getBoolean(aKey, defaultValue);
            } catch (Exception ignored) {
            }
        if ( Theme.IsCustom() )
            return defaultValue;
        else
            return Theme.GetBoolean( aKey, defaultValue );
    }

    /**
     * Returns an empty string when the key is unset, preferences are not loaded, or the stored
     * value is not a string.
     */
    public static String GetPrefString(String aKey) {
        if ( Prefs_2 != null )
            try {
                return Prefs_2.getString( aKey, "" );
            } catch ( Exception e ) { }
        return "";
    }
    /**
     * Unlike the overload above, this one requires Prefs_2 to be loaded.
     */
    static String GetPrefString( String aKey, String aDefaultValue ) {
        return Prefs_2.getString( aKey, aDefaultValue );
    }

    public static String String( int id ) {
        return Global.Context.getString( id );
    }


    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    public static void SetPrefCommit( String aKey, String aValue ) {
        Prefs_2.edit().putString( aKey, aValue ).commit();
    }

    public static void SetPrefAsync( String aKey, String aValue ) {
        Apply(Prefs_2.edit().putString(aKey, aValue));
    }
    public static void SetPrefAsync( String aKey, long value ) {
        Apply(Prefs_2.edit().putLong(aKey, value));
    }
    public static void SetPrefAsync( String aKey, float value ) {
        Apply( Prefs_2.edit().putFloat(aKey, value) );
    }
    public static void SetPrefAsync( String aKey, boolean value ) {
        Apply(Prefs_2.edit().putBoolean(aKey, value));
    }


    public static void PrefsCommitAsync( SharedPreferences.Editor aPrefs ) {
        Apply( aPrefs );
    }

    /**
     * apply writes in the background. In Testing mode commit is used instead, so the write has
     * finished before the caller continues.
     */
    static void Apply( SharedPreferences.Editor aPrefs ) {
        if ( !Testing )
            aPrefs.apply();
        else
            aPrefs.commit();
    }

    /**
     * Posting to GUIHandler lets worker threads show toasts; Init must have created the handler
     * first.
     */
    static void ToastOnGUI( final String text ) {
        Global.GUIHandler.post( new Runnable() {
            @Override
            public void run() {
                Toast.makeText( Global.Context, text, Toast.LENGTH_SHORT ).show();
            }
        } );
    }

    public static void ScrollRemoteFactorySetNeedUpdate( ) {
        ScrollRemoteViewsFactory.SetNeedsUpdate();
        ScrollRemoteViewsFactory.SetNeedsUpdate();
    }


    public static String Text( int aId ) {
        return Global.Context.getString( aId );
    }

    /**
     * Treats the argument as a permission group name and returns its label; for an unknown name
     * the exception message is returned as the label.
     */
    static String PermissionLabel( String permission ) {
        try {
            PermissionGroupInfo permissionGroupInfo = Context.getPackageManager().getPermissionGroupInfo(permission, 0);
            return (String) permissionGroupInfo.loadLabel(Context.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            return e.getLocalizedMessage();
        }
    }

    /**
     * Removes the array delimiter so a caption cannot split the stored event array; null becomes
     * an empty string.
     */
    static String GetEventArrayItemCaption( String aCaption ) {
        if ( aCaption == null )
            aCaption = "";
        return aCaption.replace( EVENT_ARRAY_DELIMITER, "" );
    }

    static Boolean IsEmpty( String aValue ) {
        return aValue == null || aValue.equals("");
    }

    /**
     * Copies the content behind a URI in 1024-byte chunks until read returns 0 or -1. An
     * IOException is logged and gives false. Either way a long toast naming the URI reports the
     * outcome.
     */
    public static boolean CopyFile( Uri aInFileName, String aOutFileName ) {
        boolean result = false;
        try (InputStream in = Context.getContentResolver().openInputStream( aInFileName )) {

            try ( BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(in)));
                  OutputStream out = new FileOutputStream( aOutFileName ) ) {


                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                result = true;
            }
        } catch ( IOException e) {
            DebugApp.AddErrorToLog( null, e );
        }
        Toast.makeText( Global.Context, String.format( Global.Context.getString( result ? R.string.fileCopied : R.string.unableToCopyFile ), aInFileName.toString() ), Toast.LENGTH_LONG ).show();
        return result;
    }


    /**
     * Asks the media provider for the file path column and returns the first row's value, or an
     * empty string when there is no cursor or no row.
     */
    static String GetPathFromUri( Uri pathUri ) {
        Cursor c = EventList.GetCursor( pathUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null, true );
        String path = "";
        if ( c != null ) {
            if ( c.moveToFirst() )
                path = c.getString(0);
            EventList.CloseCursor( c );
        }
        return path;
    }

    static String GetFileName( Uri aFileUri ) {
        String result = null;
        if ( aFileUri.getScheme().equals("content") ) {
            try (Cursor cursor = Global.Context.getContentResolver().query(aFileUri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = aFileUri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Copies only while the external storage root is writable, creating the target first when the
     * source exists. Success means transferTo moved exactly the source size in bytes, and the
     * target is then made readable by everyone.
     */
    static boolean CopyFile( String aInFileName, String aOutFileName ) {
        boolean result = false;
        final File externalStorageDirectory = Environment.getExternalStorageDirectory();
        boolean canWrite = externalStorageDirectory.canWrite();
        if ( canWrite ) {
            try {
                File fromFile = new File(aInFileName);
                File toFile = new File(aOutFileName);
                if ( !toFile.exists() && fromFile.exists() )
                    toFile.createNewFile();
                if ( fromFile.exists() )
                {
                    try ( FileChannel inputChannel = new FileInputStream(fromFile).getChannel();
                          FileChannel outputChannel = new FileOutputStream(toFile).getChannel() ) {
                        long size = inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                        result = size == inputChannel.size();
                    }
                }
                toFile.setReadable(true, false);
            } catch (IOException e) {
                DebugApp.AddErrorToLog(null, e);
            }
        }
        Toast.makeText(
                    Global.Context,
                    String.format(
                            Global.Context.getString( result
                                    ? R.string.fileCopied
                                    : R.string.unableToCopyFile ),
                            aInFileName),
                    Toast.LENGTH_LONG).show();
        return result;
    }
}
