/*
 * Collects diagnostics for the clock widget and passes them to a mail app, the clipboard or an
 * error screen. SendDebugInfo shows a dialog whose send button builds a report with GetGebugText
 * and attaches it as files written by CreateFileUri; the neutral button copies the same text to
 * the clipboard. The report combines device data from the Info inner class, sorted preferences,
 * the static ErrorLog, a logcat dump and optional event-provider data. AddErrorToLog feeds
 * ErrorLog, while ShowError and the UncaughtExceptionHandler inner class save crash text to an
 * exception file and then open SendErrorActivity or end the process. Info and
 * UncaughtExceptionHandler are inner classes, so they need an enclosing DebugApp instance, which
 * is why callers write new DebugApp().new Info().
 */
package ru.priralor.android.handyclockwidget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DebugApp {
    /**
     * Error text gathered across the process: AddErrorToLog appends to it and GetErrorLog copies
     * it into reports.
     */
    static StringBuilder ErrorLog = new StringBuilder();
    /**
     * When true, the send button accepts an empty description, and the crash handler also saves
     * the event log.
     */
    static boolean DebugMode = true;

    /**
     * With a null event the dialog builds a general report and shows an extra event-title
     * checkbox. With an event, only that event's debug text and database data are sent, as mail
     * text without attachments.
     */
    public static void SendDebugInfo(final Context context, final Event event) {
        // Created up front so the send listener can put the app version into the mail subject.
        final Info debugInfo = new DebugApp().new Info();

        final AlertDialog.Builder alert = new AlertDialog.Builder(
                context);
        if ( event != null ) {
            alert.setTitle(R.string.sendDebugInfoEvent);
        } else {
            alert.setTitle(R.string.sendDebugInfo);
        }

        // The ScrollView wraps the vertical layout, so a long message and the checkboxes stay
        // reachable on small screens.
        final ScrollView scrollView = new ScrollView( Global.Context );
        LinearLayout ll = new LinearLayout( Global.Context );
        ll.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView( ll );
        final TextView labelMessage = new TextView( Global.Context );

        labelMessage.setPadding( PADDING, PADDING, PADDING, PADDING );
        if ( event == null )
            labelMessage.setText( R.string.sendDebugInfoDialogMessage );
        else
            labelMessage.setText( R.string.sendDebugInfoDialogMessageForEvent );
        ll.addView(labelMessage);
        final EditText editText = new EditText( Global.Context );
        ll.addView( editText );
        final CheckBox cbTitle = new CheckBox( Global.Context );
        cbTitle.setText( R.string.eventTitle );
        cbTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
        // The title checkbox only matters for the general report, where GetGebugText uses it to
        // set Event.DebugEventTitle before dumping the event list.
        if ( event == null )
            ll.addView( cbTitle );
        final CheckBox cbEventList = new CheckBox( Global.Context );
        cbEventList.setText( R.string.eventListData );
        cbEventList.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Global.GetViewMainFontSize() );
        ll.addView( cbEventList );

        alert.setView(scrollView);

        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.sendEmail,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // The description is required only when DebugMode is false. The clipboard
                        // button below always requires one.
                        if ( !DebugMode && editText.getText().toString().trim().length() <= 0 )
                            MessageBox.Show( R.string.problemDescriptionRequired );
                        else {
                            Intent emailIntent = new Intent(
                                    android.content.Intent.ACTION_SEND_MULTIPLE);
                            // NEW_TASK is needed because the activity is started from
                            // Global.Context, which the code does not treat as an Activity.
                            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            emailIntent.setType("plain/text");
                            emailIntent.putExtra(
                                    android.content.Intent.EXTRA_EMAIL,
                                    new String[]{"developer@mail.example"});
                            emailIntent.putExtra(
                                    android.content.Intent.EXTRA_SUBJECT,
                                    "HandyClock debug info v"
                                            + debugInfo.VersionName);
                            if ( event == null ) {
                                emailIntent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        editText.getText());
                                // Three attachments are built: the generated report, the event-log
                                // text, and whatever EventLog.Save returns. All three go into
                                // EXTRA_STREAM for ACTION_SEND_MULTIPLE.
                                ArrayList<Uri> uris = new ArrayList<>();
                                // Both files go under the "debug_info" subdirectory of
                                // Global.DirName. GetFileName adds the version and a timestamp, so
                                // reports made at different moments do not overwrite each other.
                                uris.add(CreateFileUri("debug_info", GetFileName("DebugInfo"), GetGebugText(editText.getText(), cbTitle.isChecked(), cbEventList.isChecked())));
                                uris.add(CreateFileUri("debug_info", "HandyClockEventLog.txt", EventLog.GetText()));
                                uris.add(EventLog.Save());
                                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                            } else {
                                // This static flag is set while event.GetDebug() is built into
                                // the mail text, then the previous value is put back.
                                final boolean oldDebugEventTitle = Event.DebugEventTitle;
                                Event.DebugEventTitle = true;
                                emailIntent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        editText.getText() + "\n" + event.GetDebug() + "\n" + event.FullDBData );
                                Event.DebugEventTitle = oldDebugEventTitle;
                            }
                            Global.Context.startActivity(emailIntent);
                            dialog.dismiss();

                        }
                    }
                });
        // Copies the same content the send button would produce, but as a single string: the
        // general report followed by the event-log text, or the event's debug text.
        alert.setNeutralButton(R.string.copyToClipboard,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        if (editText.getText().toString().trim().length() > 0) {
                            String Str;
                            if ( event == null )
                                Str = GetGebugText( editText.getText(), cbTitle.isChecked(), cbEventList.isChecked() ) + "\n" + EventLog.GetText();
                            else
                                Str = editText.getText() + "\n" + event.GetDebug() + "\n" + event.FullDBData;
                            ClipboardManager clipboard = (ClipboardManager) Global.Context
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(Str);
                            Toast.makeText(
                                    Global.Context,
                                    R.string.emailTextWasCopiedToBuffer,
                                    Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        } else
                            MessageBox.Show( R.string.problemDescriptionRequired );
                    }
                });


        // The dialog is only displayed here. Both listeners run later, on the user's click, and
        // read the widget states at that moment.
        alert.create().show();
    }
    /**
     * Log tag used for Android log output. It is also one of the tags GetLogCat keeps when it
     * filters logcat.
     */
    static final String TAG = "HandyClock";
    /**
     * Joins the items, each followed by ", ", so {"a","b"} gives "a, b, " and an empty array gives
     * "".
     */
    private static String ToString( final String[] list ) {
        String ReturnVal = "";
        for( String i: list )
            ReturnVal += i + ", ";
        return ReturnVal;
    }

    /**
     * Builds the general report in a fixed order: the problem text, the clock and timezone, the
     * system next-alarm text and its parsed date, the weekday names, then device info,
     * preferences, the error log and logcat. Provider and event data follow only when
     * eventListData is true.
     */
    private static String GetGebugText( final CharSequence problemText, boolean eventTitle, boolean eventListData ) {
        Info debugInfo = new DebugApp().new Info();
        StringBuilder text;
        text = new StringBuilder();
        String NewLine = "\n";
        text.append(problemText + NewLine);

        text.append( String.format( "Current time is %s ", new Date().toString() ) + NewLine);
        text.append( String.format( "Current timezone is %s ", TimeZone.getDefault().getID() ) + NewLine);

        text.append( String.format( "Next alarm text '%s' ", TimeView.GetSystemText() ) + NewLine);
        // The same system alarm text is read a second time and parsed with
        // TimeView.AlarmTextToDate, so the report shows the raw string and the date the code
        // derives from it side by side.
        text.append( String.format( "Next alarm date %s ", DateTime.ToString(TimeView.AlarmTextToDate(TimeView.GetSystemText()))) + NewLine);
        text.append( String.format( "WeekDay list: %s ", ToString( new DateFormatSymbols().getWeekdays() ) ) + NewLine);
        text.append(String.format("ShortWeekDay list: %s ", ToString(new DateFormatSymbols().getShortWeekdays())) + NewLine);
        text.append(debugInfo.GetInformationString());
        text.append(GetPreferences());
        text.append(GetErrorLog());
        text.append(GetLogCat());
        // Each provider section is added only when that event type is shown, which keeps data from
        // disabled sources out of the report.
        if ( eventListData ) {
            if ( CalendarEvent.ShowEventType() ) {
                text.append(CalendarEvent.GetProviderInfo());
                text.append(CalendarEvent.GetFullDBDataCalendar());
            }
            if ( TickTaskEvent.ShowEventType() )
                text.append(TickTaskEvent.GetProviderInfo());
            if ( GTasksEvent.ShowEventType() )
                text.append(GTasksEvent.GetProviderInfo());
            if ( CalenGooEvent.ShowEventType() )
                text.append(CalenGooEvent.GetProviderInfo());
            if ( Global.Store.WSBalanceByList.ShowEventType() ) {
                text.append(EventList.GetCursorData("BalanceBy", BalanceByList.GetAccountsUri(), null));
                text.append(EventList.GetCursorData("BalanceBy", BalanceByList.GetBalancesUri(), null));
            }
            if ( Global.Store.WSAnyBalanceList.ShowEventType() ) {
                text.append(EventList.GetCursorData("AnyBalance", AnyBalanceList.GetAccountsUri(), null));
            }
            // eventTitle takes effect only inside this branch. Event.DebugEventTitle stays at this
            // value after the method returns.
            Event.DebugEventTitle = eventTitle;
            text.append(Global.EventList().GetDebug());
            // When the event list is empty, the raw calendar and contact data are dumped, so the
            // sources can still be checked.
            if ( Global.EventList().List.isEmpty() ) {
                text.append(CalendarEvent.GetFullDBDataEvent());
                text.append(ContactEvent.GetFullDBData());
            }
            text.append(GenieWeather.GetFullDBData());
            text.append(TickTaskEvent.GetFullDBData());
            text.append(GTasksEvent.GetFullDBData());
            text.append(CalenGooEvent.GetFullDBData());
        }

        return text.toString();
    }

    /**
     * Wraps the accumulated ErrorLog in a section header. The buffer itself is not cleared.
     */
    private static String GetErrorLog() {
        StringBuilder text = new StringBuilder();
        String NewLine = "\n";

        text.append("====================================" + NewLine);
        text.append("ERROR_LOG" + NewLine);
        text.append(ErrorLog);

        return text.toString();
    }

    /**
     * Dumps every Prefs_2 entry as "key=value" lines, sorted by string order. Keys starting with
     * "BalanceResetedPerDay" are left out.
     */
    private static String GetPreferences() {
        StringBuilder text = new StringBuilder();
        String NewLine = "\n";

        text.append("====================================" + NewLine);
        text.append("PREFERENCES" + NewLine);

        List<String> list = new ArrayList<String>();
        Map<String,?> keys = Global.Prefs_2.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            if ( !entry.getKey().startsWith("BalanceResetedPerDay") )
                list.add( String.format("%s=%s\n", entry.getKey(), entry.getValue().toString()));
        }

        // The sort compares whole lines, so "a=1" sorts before "b=0" whatever the values are. The
        // map's own iteration order is not used.
        Collections.sort( list, new Comparator<String>(){
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        for(String v: list){
            text.append(v);
        }
        text.append("------------------------------------" + NewLine);

        return text.toString();
    }


    /**
     * The header is written to the StringWriter before the PrintWriter is wrapped around it, so it
     * comes out ahead of the trace.
     */
    static String GetStackTrace( final Throwable e ) {
        StringWriter errors = new StringWriter();
        errors.append("Stacktrace:" + "\n");
        final PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);

        return errors.toString();
    }

    /**
     * Builds "HandyClock" + aName + "DebugInfo_" + version + "_" + timestamp + ".txt". In the
     * timestamp, spaces become "_" and colons and hyphens are dropped, so "a-b c:d" turns into
     * "ab_cd".
     */
    static String GetFileName( final String aName ) {
        Info debugInfo = new DebugApp().new Info();
        return "HandyClock" + aName + "DebugInfo_" + debugInfo.VersionName + "_" + DateTime.ToString( DateTime.Now() ).replace( " ", "_" ).replace(":", "").replace( "-", "" ) + ".txt";
    }

    static String GetLogCat() {
        StringBuilder text = new StringBuilder();
        String NewLine = "\n";
        text.append("====================================" + NewLine);
        text.append("LOGCAT" + NewLine);
        try {
            // "-d" dumps the current buffer and exits, so readLine reaches end of stream. The
            // filter keeps ActivityManager, AppWidgetHostView and HandyClock entries at Info level
            // or above and silences every other tag.
            Process process = Runtime.getRuntime().exec("logcat -d ActivityManager:I AppWidgetHostView:I HandyClock:I *:S");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));


            try {
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    text.append(line + NewLine);
                }
            } finally {
                bufferedReader.close();
                process.destroy();
            }

        } catch (IOException e) {

        }
        text.append("------------------------------------" + NewLine);
        return text.toString();
    }

    /**
     * Each call appends a separator line, then the optional text, then the optional stack trace. A
     * call with both arguments null still adds the separator.
     */
    static void AddErrorToLog( final String aText, final Exception e ) {
        {
            ErrorLog.append("----------------------" + "\n");
            if (aText != null)
                ErrorLog.append(aText + "\n");
            if (e != null) {
                ErrorLog.append(DebugApp.GetStackTrace(e) + "\n");
                // Only the message goes to the Android error log. The full trace is kept only in
                // ErrorLog.
                if (e.getMessage() != null)
                    Log.e(DebugApp.TAG, e.getMessage());
            }
        }
    }

    // Returns "CallerClass.callerMethod->currentName" for the method that called the invoker
    static String GetWithCaller( final String currentName ) {
        String ReturnVal = "";
        try {
            // stack[0] is this method and stack[1] is its caller, so stack[2] is the caller's
            // caller.
            StackTraceElement[] stack = new Exception().getStackTrace();
            // GetClassName strips the package, so a frame in "a.b.Foo.run" with currentName "x"
            // gives "Foo.run->x".
            ReturnVal = GetClassName( stack[2].getClassName() ) + "." + stack[2].getMethodName() + "->" + currentName;
        } catch ( Exception e ) {
            AddErrorToLog( null, e );
        }
        return ReturnVal;
    }

    /**
     * Snapshot of package and build data taken when the object is constructed. Later changes are
     * seen only if UpdateInformation is called again.
     */
    public class Info {
        String AndroidVersion;
        String Board;
        String Brand;
        String Device;
        String Display;
        String FingerPrint;
        String Host;
        String ID;
        String Manufacturer;
        String Model;
        String Product;
        String Tags;
        long Time;
        String Type;
        String User;
        String VersionName;
        Integer VersionCode;
        String PackageName;
        String FilePath;
        String PhoneModel;

        Info() {
            UpdateInformation();
        }

        void UpdateInformation() {
            PackageManager pm = Global.Context.getPackageManager();
            PackageInfo pi;

            // If a lookup throws, the fields not yet assigned stay null. That includes
            // VersionCode, which GetInformationString turns into text.
            try {
                pi = pm.getPackageInfo(Global.Context.getPackageName(), 0);
                VersionName = pi.versionName;
                VersionCode = pi.versionCode;
                PackageName = pi.packageName;
                FilePath = Global.Context.getFilesDir().getAbsolutePath();
                PhoneModel = android.os.Build.MODEL;
                AndroidVersion = android.os.Build.VERSION.RELEASE;
                Board = android.os.Build.BOARD;
                Brand = android.os.Build.BRAND;

                Device = android.os.Build.DEVICE;
                Display = android.os.Build.DISPLAY;
                FingerPrint = android.os.Build.FINGERPRINT;
                Host = android.os.Build.HOST;
                ID = android.os.Build.ID;
                Model = android.os.Build.MODEL;
                Product = android.os.Build.PRODUCT;
                Tags = android.os.Build.TAGS;
                Time = android.os.Build.TIME;
                Type = android.os.Build.TYPE;
                User = android.os.Build.USER;
            } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
            }
        }

        public String GetInformationString() {
            String ReturnVal = "";

            ReturnVal += "Version : " + VersionName;
            ReturnVal += "\n";
            ReturnVal += "Version Code: " + VersionCode.toString();
            ReturnVal += "\n";
            ReturnVal += "Package : " + PackageName;
            ReturnVal += "\n";
            ReturnVal += "FilePath : " + FilePath;
            ReturnVal += "\n";
            ReturnVal += "Phone Model: " + PhoneModel;
            ReturnVal += "\n";
            ReturnVal += "Android Version : " + AndroidVersion;
            ReturnVal += "\n";
            ReturnVal += "User : " + User;
            ReturnVal += "\n";
            // Both memory figures are in bytes. The available figure comes from the outer static
            // method, which returns 0 on failure.
            ReturnVal += "Total Internal memory : "
                    + getTotalInternalMemorySize();
            ReturnVal += "\n";
            ReturnVal += "Available Internal memory : "
                    + getAvailableInternalMemorySize();
            ReturnVal += "\n";

            return ReturnVal;
        }

        /**
         * Computed as block count × block size for the data partition. For example, 1,000,000
         * blocks of 4096 bytes gives 4,096,000,000 bytes.
         */
        long getTotalInternalMemorySize() {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        }

    }

    /**
     * Used as a divisor twice to turn bytes into megabytes.
     */
    private static final int KB_SIZE = 1024;

    static Uri CreateFileUri( final String aDirectory, String aFileName, final String aText ) {
        Uri ReturnVal;
        ReturnVal = null;
        // Commas and colons in the name become "_", so "a:b,c" is written as "a_b_c". This runs
        // before the absolute-path check, so it applies to full paths too.
        aFileName  = aFileName.replace( ",", "_" ).replace( ":", "_" );

        File file;
        // A name starting with "/" is used as a full path and aDirectory is ignored. Otherwise the
        // file goes under Global.DirName/aDirectory, and both folders are created first if they
        // are missing.
        if ( aFileName.startsWith( "/" ) ) {
            file = new File(aFileName);
        } else {
            file = new File(Global.DirName);
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
            file = new File( file, aDirectory );
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
            file = new File( file, aFileName );
        }
        try {
            ObjectOutputStream output;
            output = new ObjectOutputStream(
                    new FileOutputStream(
                            file.getAbsolutePath()));
            try {
                output.writeObject( aText );
            } finally {
                output.close();
            }
            ReturnVal = Uri.parse("file://" + file.getAbsolutePath());
        } catch ( Exception e ) {
            DebugApp.AddErrorToLog(null, e);
        }
        return ReturnVal;
    }

    static long getAvailableInternalMemorySizeMB() {
        // Integer division truncates: 3,670,016 bytes / 1024 / 1024 gives 3, not 3.5.
        return DebugApp.getAvailableInternalMemorySize() / KB_SIZE / KB_SIZE;
    }

    /**
     * Free bytes on the data partition, found as available blocks × block size. Any failure
     * returns 0.
     */
    static long getAvailableInternalMemorySize() {
        long ReturnVal = 0;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            ReturnVal = availableBlocks * blockSize;
        } catch ( Exception ignored ) {

        }
        return ReturnVal;
    }

    static long getAvailableExternalMemorySizeMB() {
        return DebugApp.getAvailableExternalMemorySize() / KB_SIZE / KB_SIZE;
    }

    /**
     * Same calculation as the internal version, but for the external storage directory. It also
     * returns 0 on any failure.
     */
    static long getAvailableExternalMemorySize() {
        long ReturnVal = 0;
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            ReturnVal = availableBlocks * blockSize;
        } catch ( Exception ignored ) {

        }
        return ReturnVal;
    }

    /**
     * lastIndexOf gives -1 when there is no dot, so the +1 keeps the whole name. "a.b.C" gives "C"
     * and "C" stays "C".
     */
    static String GetClassName( final String aClassName ) {
        return aClassName.substring( aClassName.lastIndexOf(".") + 1 );
    }

    /**
     * Builds the same block that AddErrorToLog writes, but logs the message at verbose level. It
     * then sends the text to the error screen instead of ErrorLog.
     */
    static void ShowError( final String aText, final Exception e ) {
        StringBuilder text;
        text = new StringBuilder();

        text.append("----------------------" + "\n");
        if ( aText != null )
            text.append(aText + "\n");
        if (e != null) {
            text.append(DebugApp.GetStackTrace(e) + "\n");
            if ( e.getMessage() != null )
                Log.v(DebugApp.TAG, e.getMessage());
        }

        ShowSendErrorActivity(text.toString());
    }

    /**
     * The crash text is saved to a file first. Then "crashText" is cleared with a synchronous
     * commit, and the error activity receives the message as the "ExceptionTextExtra" extra.
     */
    static void ShowSendErrorActivity( final String aCrashMessage ) {
        SaveExceptionToFile( aCrashMessage );

        SharedPreferences.Editor editor = Global.Prefs_2.edit();
        editor.putString("crashText", "");
        editor.commit();

        Intent intent  = new Intent( Global.Context, SendErrorActivity.class );
        intent.putExtra( "ExceptionTextExtra", aCrashMessage );
        // NEW_TASK is needed because Global.Context is used to start the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Global.Context.startActivity( intent );
    }

    private static void SaveExceptionToFile( final String aCrashText ) {
        // Writes into the "exception" subdirectory. Colons and spaces are removed from the
        // timestamp, and the name gets no extension.
        CreateFileUri( "exception", "HandyClockException_" + DateTime.ToString(DateTime.NowLong()).replace(":", "").replace(" ", ""), aCrashText );
    }

    @SuppressWarnings("UnusedDeclaration")
    static String GetMemoryUsedText() {
        final int cMB = 1024 * 1024;
        final int cPageSize = 4096;
        String text = "";
        int pid = android.os.Process.myPid();
        try {
            RandomAccessFile reader = new RandomAccessFile(String.format("/proc/%d/statm", pid), "r");
            String line;
            try {
                line = reader.readLine();
            } finally {
                reader.close();
            }

            // The fields are page counts, split on single whitespace characters.
            String[] parts = line.split("\\s");
            for (int i = 0; i < parts.length; i++) {
                int f = (Integer.parseInt(parts[i]) * cPageSize / cMB);
                if ( f > 0 && i > 0 ) {
                    text += String.format("%d ", f);
                }
            }

            // parts[1] and parts[2] are the second and third statm fields (resident and shared
            // pages in the Linux layout).
            final int size = Integer.parseInt(parts[1]);
            final int resident = Integer.parseInt(parts[2]);
            // The page difference is turned into megabytes with 4096-byte pages: 50,000 − 20,000 =
            // 30,000 pages × 4096 / 1,048,576 = 117.1875, shown as "117.2 MB".
            float RescSizeInMB = (float) (size - resident) * cPageSize / cMB;
            text = String.format( "%.1f MB [%s]", RescSizeInMB, DateTime.IntervalFromNowToString(MainService.FirstUpdateTime, true) );
            // Locales that use a decimal comma would print "117,2", so every comma becomes a dot.
            text = text.replace(",", ".");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return text;
    }

    /**
     * Fills the SMS list and the last-call widget with sample data so they can be checked on
     * screen. The negative ids -1 and -2 keep these items apart from real records.
     */
    static void CreateTestPhoneItems() {
        Global.WSSMSList.AddItem(Global.WSSMSList.new SMSItem(-1L, "Вася Пупкин", "\u0422\u0435\u043a\u0441\u0442 \u043f\u0440\u0438\u0448\u0435\u0434\u0448\u0435\u0439 \u0421\u041c\u0421 \u0434\u043b\u0438\u043d\u043d\u043d\u043d\u043d\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442 \u0434\u043b\u0438\u043d\u043d\u043d\u043d\u043d\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442 \u0434\u043b\u0438\u043d\u043d\u043d\u043d\u043d\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442 \u0434\u043b\u0438\u043d\u043d\u043d\u043d\u043d\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442 \u0434\u043b\u0438\u043d\u043d\u043d\u043d\u043d\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442 \u0434\u043b\u0438\u043d\u043d\u043d\u043d\u043d\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442", DateTime.Now() ) );
        Global.WSSMSList.AddItem(Global.WSSMSList.new SMSItem(-2L, "900", "Текст пришедшей СМС 2", DateTime.Now() ) );
        // Called after both items are added, so the change handler runs once for the batch.
        Global.WSSMSList.onChangeCO( null );

        Global.WSLastCall.LastDate = DateTime.NowLong();
        Global.WSLastCall.Contact = "Пупкин Василий Игнатьевич";
        Global.WSLastCall.HideTime = DateTime.Now();
        // HideTime is one minute after now, so the sample call stays visible for about a minute.
        Global.WSLastCall.HideTime.add( Calendar.MINUTE, 1 );
        Global.WSLastCall.Enabled = true;
        Global.WSLastCall.Duration = 59;
        // The last-call data is marked as changed, and then the scrolling views and the event list
        // are asked to redraw.
        Global.WSLastCall.SetNeedsUpdate( true );

        Global.ScrollRemoteFactorySetNeedUpdate();
        Global.EventList().NotifyToDraw( "MainActivity.Test", true );
    }

    private final static int PADDING = 10;

    /**
     * Records a crash report and then ends the process. ShowImmediately chooses between a dialog
     * and a mail chooser with a clipboard copy.
     */
    public class UncaughtExceptionHandler implements
            Thread.UncaughtExceptionHandler {
        Thread.UncaughtExceptionHandler mOldHandler = null;
        public boolean ShowImmediately = true;
        Context Context = null;

        public UncaughtExceptionHandler(Context aContext) {
            // The previous default handler is captured before this one replaces it.
            mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
            Context = aContext;
        }

        public void uncaughtException(Thread t, final Throwable e) {
            StringWriter errors = new StringWriter();
            errors.append("UNCAUGHT EXCEPTION" +"\n");
            errors.append("-------------------" + "\n");
            errors.append( GetStackTrace(e) + "\n");
            errors.append("-------------------" + "\n");
            errors.append(new Info().GetInformationString());
            errors.append("-------------------" + "\n");

            // commit writes synchronously, so the crash text reaches storage before System.exit
            // ends the process.
            SharedPreferences.Editor editor = Global.Prefs_2.edit();
            editor.putString("crashText", errors.toString());
            editor.commit();

            Log.e( DebugApp.TAG + "Log", errors.toString() );

            SaveExceptionToFile( errors.toString() );
            if ( DebugMode )
                EventLog.Save();

            if (ShowImmediately) {
                // A new thread with its own Looper is used to show the dialog, because the
                // crashing thread cannot be relied on to process UI messages.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        AlertDialog.Builder bld = new AlertDialog.Builder(
                                Global.Context);
                        bld.setMessage(e.getMessage() + "\n"
                                + e.getLocalizedMessage());
                        bld.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Ends the process once the user confirms the dialog.
                                        System.exit(1);
                                    }
                                });
                        bld.create().show();
                        Looper.loop();
                    }
                }.start();
            } else {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("plain/text");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "HandyClock error stacktrace");
                sendIntent.putExtra(Intent.EXTRA_TEXT, errors.toString());

                ClipboardManager clipboard = (ClipboardManager) Global.Context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard copy keeps the report available even if no mail app is chosen.
                clipboard.setText(errors.toString());
                Toast.makeText( Global.Context, R.string.toastAppCrashed, Toast.LENGTH_LONG).show();

                Global.Context.startActivity(Intent.createChooser(sendIntent,
                        Global.Context.getString(R.string.criticalErrorSending)));
            }
            {
                // Records the abnormal exit before exit status 1 ends the process, whichever
                // branch ran.
                MainService.SetNonNormalExit();
                System.exit(1); // kill off the crashed app
            }
        }
    }
}
