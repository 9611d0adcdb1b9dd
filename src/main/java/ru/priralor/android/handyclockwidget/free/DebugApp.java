/*
 * Collects diagnostic data for the app and hands it to the user or to a mail app. SendDebugInfo
 * builds a dialog whose buttons gather a text report (GetGebugText), files from CreateFile, the
 * event log and a logcat dump, and pass them to sendMailWithFiles or the clipboard. Errors flow
 * through AddErrorToLog into the shared ErrorLog buffer, which later reports embed. The crash path
 * runs through ShowError or UncaughtExceptionHandler, which store or save the report and open
 * SendErrorActivity or end the process. Info and the StatFs helpers supply version, device and
 * storage figures for these reports.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class DebugApp {
    /**
     * Log tag used by every Log call in this class, including the crash handler's TAG + "Log"
     * variant.
     */
    public final static String TAG = "HandyClock";
    public static final String MAIL_ADDRESS = "developer@mail.example";
    /**
     * When true, the uncaught-exception handler also writes the crash report and the event log to
     * files.
     */
    static boolean DebugMode = true;
    /**
     * Process-wide buffer that AddErrorToLog appends to and GetErrorLog embeds in reports; nothing
     * in this class clears it.
     */
    static StringBuilder ErrorLog = new StringBuilder();


    /**
     * Builds the dialog at once but gathers data only when a button is pressed, so the lambdas
     * read the edit text and check boxes at click time. With an event the report is that event's
     * dump and nothing is attached; without one a full app report is built and three files are
     * attached.
     */
    public static void SendDebugInfo( Context context, final Event event ) {
        final DebugApp app = new DebugApp();
        // Info is an inner (non-static) class, so it needs an enclosing DebugApp instance; it is
        // filled once here and its VersionName is reused in the mail subject.
        final DebugApp.Info info = app.new Info();
        
        AlertDialog.Builder builder = Theme.CreateDialog( context );
        if ( event != null )
            builder.setTitle( R.string.sendDebugInfoEvent );
        else
            builder.setTitle( R.string.sendDebugInfo );


        ScrollView scroll = new ScrollView( Global.Context );
        LinearLayout layout = new LinearLayout( Global.Context );
        scroll.addView( layout );
        layout.setOrientation( LinearLayout.VERTICAL );
        Event.AddSmallText( layout, event == null ? R.string.sendDebugInfoDialogMessage : R.string.sendDebugInfoDialogMessageForEvent );
        final EditText edit = new EditText( Global.Context );
        edit.setTextColor( Theme.GetMenuFontColor() );
        layout.addView( edit );

        final CheckBox isTitle = Event.AddCheckBox( layout, null, R.string.eventTitle );
        // In the event branch the title flag is forced on while dumping, so the check box would
        // have no effect and is hidden.
        if ( event != null )
            isTitle.setVisibility( View.GONE );
        final CheckBox isListData = Event.AddCheckBox( layout, null, R.string.eventListData);

        scroll.setBackgroundColor( Theme.GetMenuBackgroundColor() );
        builder.setView( scroll );
        builder.setNegativeButton( R.string.cancel, null );
        builder.setPositiveButton( R.string.sendEmail, ( dialog, which ) -> {

            String Title = "HandyClock debug info v" + info.VersionName;
            ArrayList<String> textList = new ArrayList<>();
            textList.add( "Android " + info.AndroidVersion );


            int HeaderStringID;
            ArrayList<File> fileList = new ArrayList<>();
            String Text;
            if ( event == null ) {
                HeaderStringID = R.string.sendDebugInfo;
                Text = TextUtils.join( "\n", textList ) +"\n\n" + edit.getText();
                // CreateFile, EventLog.Save and CreateLogCatFile may each return null; the list
                // keeps them and sendMailWithFiles skips nulls when building attachment URIs.
                File file = CreateFile( Global.dirDebugInfo, GetFileName( "DebugInfo" ), GetGebugText( edit.getText(), isTitle.isChecked(), isListData.isChecked() ) );
                fileList.add( file );
                file = EventLog.Save();
                fileList.add( file );
                file = CreateLogCatFile();
                fileList.add( file );
            } else {
                HeaderStringID = R.string.sendDebugInfoEvent;
                Text = edit.getText().toString();
                // Set while the event dump is built, then the previous value is put back.
                boolean oldDebugEventTitle = Event.DebugEventTitle;
                // Event.DebugEventTitle is static shared state read by GetDebug, so it must be set
                // before the call and put back right after it.
                Event.DebugEventTitle = true;
                Text += String.format("\n%s",event.GetDebug());
                Event.DebugEventTitle = oldDebugEventTitle;
                Text += String.format("\n%s",event.FullDBData);
            }

            sendMailWithFiles( Title, true, Text, HeaderStringID, fileList );
            dialog.dismiss();
        } );

        // The debugMode preference only changes the neutral button: in that mode the report is
        // copied and also shown in a message box; otherwise it is copied and a toast confirms it.
        if ( Global.GetPref( "debugMode", false ) ) {
            builder.setNeutralButton( "Show Debug Info", ( dialog, which ) -> {
                String Text;
                if ( event == null ) {
                    Text = GetGebugText( edit.getText(), isTitle.isChecked(), isListData.isChecked() );
                    Text += "\n";
                    Text += EventLog.GetText();
                } else {
                    Text = String.format( "%s\n%s\n%s", edit.getText(), event.GetDebug(), event.FullDBData );
                }

                // android.text.ClipboardManager is the older clipboard API; setText replaces
                // whatever the clipboard held.
                ClipboardManager clipboard = ( ClipboardManager ) Global.Context.getSystemService( Context.CLIPBOARD_SERVICE );
                clipboard.setText( Text );
                dialog.dismiss();
                MessageBox.Show( Text );
            } );
        } else {
            builder.setNeutralButton( R.string.copyToClipboard, ( dialog, which ) -> {

                String Text;
                if ( event == null ) {
                    Text = GetGebugText( edit.getText(), isTitle.isChecked(), isListData.isChecked() );
                    Text += "\n";
                    Text += EventLog.GetText();
                } else {
                    Text = String.format( "%s\n%s\n%s", edit.getText(), event.GetDebug(), event.FullDBData );
                }

                ClipboardManager clipboard = ( ClipboardManager ) Global.Context.getSystemService( Context.CLIPBOARD_SERVICE );
                clipboard.setText( Text );
                Toast.makeText( Global.Context, R.string.emailTextWasCopiedToBuffer, Toast.LENGTH_LONG ).show();
                dialog.dismiss();
            } );
        }
        builder.create().show();
    }

    /**
     * Appends ", " after every element, including the last, so {"a","b"} gives "a, b, " and an
     * empty array gives "".
     */
    private static String ToString( String[] list ) {
        String res = "";
        for ( String string : list )
            res += string + ", ";
        return res;
    }

    /**
     * Builds the plain-text report in a fixed order: user text, time and alarm data, app info,
     * preferences, widget data, error log, alarm provider dumps, then, if isListData is set,
     * provider and database dumps for each event type whose ShowEventType is true.
     */
    private static String GetGebugText( CharSequence text, boolean isTitle, boolean isListData ) {
        final DebugApp app = new DebugApp();
        final DebugApp.Info info = app.new Info();

        StringBuilder result = new StringBuilder();

        result.append( text + "\n" );
        result.append( String.format( "Current time is %s \n", new Date().toString() ) );

        result.append( String.format( "Current timezone is %s \n", TimeZone.getDefault().getID() ) );
        result.append( String.format( "Settings.System.NEXT_ALARM_FORMATTED '%s' \n", Settings.System.getString( Global.Context.getContentResolver(), "next_alarm_formatted" ) ) );


        result.append( String.format( "Alarm IsContentProviderExported '%b' \n", TimeView.mIsContentProviderExported ) );
        if ( TimeView.mIsContentProviderExported ) {
            // The content provider is read first because the next line prints
            // TimeView.mLastNextAlarmTime, which this call fills.
            TimeView.ReadAlarmFromContentProvider();
            result.append( String.format( "Alarm from content provider %s \n", TimeView.AlarmToString( TimeView.mLastNextAlarmTime ) ) );
        }
        result.append( String.format( "AlarmInfo %s \n", TimeView.AlarmToString( TimeView.GetNextAlarmTimeAPI21Plus() ) ) );

        result.append( String.format( "Alarm shift %s \n", Global.GetPrefStringAsInt( "alarmShift", 0 ) ) );
        result.append( String.format( "Next alarm date %s \n", DateTime.ToString( TimeView.AlarmTextToDate( ) ) )  );
        result.append( String.format( "WeekDay list: %s \n", DebugApp.ToString( new DateFormatSymbols().getWeekdays() ) ) );
        result.append( String.format( "ShortWeekDay list: %s \n", DebugApp.ToString( new DateFormatSymbols().getShortWeekdays() ) ) );
        
        result.append( info.GetInformationString() );
        result.append( GetPreferences() );
        result.append( Widget.GetWidgetDebugInfo() );
        
        result.append( GetErrorLog( ) );
        
        result.append( TimeView.GetProviderInfo( ) );
        result.append( TimeView.GetFullDBData( ) );

        if ( isListData ) {
            if ( CalendarEvent.ShowEventType() ) {
                result.append( CalendarEvent.GetProviderInfo() );
                result.append( CalendarEvent.GetFullDBDataCalendar() );
            }
            if ( TickTaskEvent.ShowEventType()  )
                result.append( TickTaskEvent.GetProviderInfo() );
            if ( GTasksEvent.ShowEventType() )
                result.append( GTasksEvent.GetProviderInfo() );
            if ( CalenGooEvent.ShowEventType() )
                result.append( CalenGooEvent.GetProviderInfo() );
            if ( Global.Store.WSBalanceByList.ShowEventType() ) {
                result.append( EventList.GetCursorData( "BalanceBy", BalanceByList.GetAccountsUri(), null ) );
                result.append( EventList.GetCursorData( "BalanceBy", BalanceByList.GetBalancesUri(), null ) );
            }
            if ( Global.Store.WSAnyBalanceList.ShowEventType() )
                result.append( EventList.GetCursorData( "AnyBalance", AnyBalanceList.GetAccountsUri(), null ) );
            // The flag set here from the check box keeps this value after the report is built;
            // GetDebug below reads it.
            Event.DebugEventTitle = isTitle;
            result.append( Global.EventList().GetDebug() );
            // When the event list is empty, the raw calendar and contact data are dumped instead,
            // so the report still shows what the sources hold.
            if ( Global.EventList().List.isEmpty() ) {
                result.append( CalendarEvent.GetFullDBDataEvent() );
                result.append( ContactEvent.GetFullDBData() );
            }
            result.append( TickTaskEvent.GetFullDBData() );
            result.append( GTasksEvent.GetFullDBData() );
            result.append( CalenGooEvent.GetFullDBData() );
        }
        return result.toString();
    }


    /**
     * Returns a header followed by everything AddErrorToLog has appended since the process
     * started.
     */
    private static String GetErrorLog( ) {

        String result = "====================================\nERROR_LOG\n";
        result += ErrorLog;
        return result;
    }

    /**
     * Dumps every entry of Global.Prefs_2 as key=value lines, leaving out keys that start with the
     * two excluded prefixes, sorted by String.compareTo so the report order is stable.
     */
    private static String GetPreferences() {

        String result = "====================================\nPREFERENCES\n";
        ArrayList<String> list = new ArrayList<>();
        for ( Map.Entry<String, ?> entry : Global.Prefs_2.getAll().entrySet()) {
            if ( ! ( entry.getKey().startsWith("BalanceReseted") || entry.getKey().startsWith("SMSRemovedList")  ) )
                list.add( String.format( "%s=%s\n", entry.getKey(), entry.getValue().toString() ) );
        }

        Collections.sort( list, new Comparator<String>() {
            public int compare(String aStart, String aEnd) {
                return aStart.compareTo( aEnd );
            }
        });
        for( String s: list)
            result += s;
        result += "------------------------------------\n";
        return result;
    }

    /**
     * The header is written to the StringWriter before the PrintWriter wraps it, so it comes
     * before the trace in the result.
     */
    public static String GetStackTrace( Throwable throwable ) {
        final StringWriter result = new StringWriter();
        result.append( "Stacktrace:\n");
        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Spaces in the time text become underscores and colons and hyphens are removed, so the name
     * holds only file-name-friendly characters; the prefix, the given part, "DebugInfo_", the
     * version and the time are joined in that order.
     */
    static String GetFileName( final String s ) {
        final DebugApp app = new DebugApp();
        final DebugApp.Info info = app.new Info();
        return     "HandyClock" +
                s + "DebugInfo_" +
                info.VersionName + "_" +
                DateTime.ToString( DateTime.Now() ).replace( " ", "_" ).replace( ":", "" ).replace( "-", "" ) + ".txt";
    }

    /**
     * Returns the dump file, or null if starting or waiting for logcat fails.
     */
    private static File CreateLogCatFile( ) {
        try
        {
            final File file = new File( Global.DirName + Global.dirDebugInfo, "logcat.txt");
            file.delete();
            // exec starts logcat as a separate process, and waitFor blocks until it has filled the
            // file. The old file is deleted first so stale output is not attached.
            Runtime.getRuntime().exec("logcat -d -f " + file.getAbsolutePath() + " " ).waitFor();
            return file;
        }
        catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Joins the optional text, the stack trace and the message in that order, each part present
     * only when its input is non-null; the message is also written to logcat at error level.
     */
    static String GetErrorInfo( final String addText, final Exception ex ) {
        String line = "";
        if ( addText != null )
            line += addText + "\n";
        if ( ex != null ) {
            line += GetStackTrace( ex ) + "\n";
            if ( ex.getMessage() != null ) {
                line += ex.getMessage();
                Log.e( TAG, ex.getMessage() );
            }
        }
        return line;
    }

    /**
     * Public entry that always prints the stack trace to the system log as well as buffering it.
     */
    public static void AddErrorToLog( final String functionName, final Exception ex ) {
        AddErrorToLog( functionName, ex, true );
    }

    /**
     * Each entry starts with a separator line in ErrorLog. With showLog and no exception, a fresh
     * Exception is printed so the log still shows where the call came from.
     */
    private static void AddErrorToLog( final String log, final Exception ex, boolean showLog ) {

        ErrorLog.append( "----------------------\n" );
        ErrorLog.append( GetErrorInfo( log, ex ) );


        if ( log != null )
            Log.w( TAG, log );

        if ( showLog )
        {
            if ( ex == null )
                new Exception().printStackTrace();
            else
                ex.printStackTrace();
        }
    }

    /**
     * Index 0 of the trace is this method and index 1 its caller, so index 2 names the caller's
     * caller; a shorter stack throws inside the try, is logged and gives "".
     */
    static String GetWithCaller( String s ) {
        try {
            StackTraceElement[] trace = new Exception().getStackTrace();

            return GetClassName( trace[2].getClassName() ) + "." +
                    trace[ 2 ].getMethodName() + "->" + s;
        } catch (Exception e) {
            DebugApp.AddErrorToLog( null, e );
        }
        return "";
    }

    /**
     * Commas and colons in the name become underscores. A name starting with "/" is used as an
     * absolute path and dirName is ignored; any other name goes under Global.DirName/dirName, both
     * created if absent. Returns null when writing fails.
     */
    public static File CreateFile( String dirName, String fileName, String text ) {
        boolean isOK = false;
        fileName = fileName.replace( ",", "_" );
        fileName = fileName.replace( ":", "_" );
        final File file;

        if ( fileName.startsWith("/" ) )
            file = new File( fileName );
        else {
            File dir = new File( Global.DirName );
            dir.mkdirs();
            dir = new File( dir, dirName );
            dir.mkdirs();


            file = new File( dir, fileName );
        }

        try {
            // writeObject stores the string in Java serialization form, not as raw characters, so
            // the file must be read back with ObjectInputStream to get the text; close runs in
            // finally even if writing fails.
            ObjectOutputStream output = new ObjectOutputStream( new FileOutputStream( file.getAbsolutePath() ) );
            try {
                output.writeObject( text );
                isOK = true;
            } finally {
                output.close();
            }
        }
        catch( Exception e ) {
            DebugApp.AddErrorToLog( null, e );
        }
        if ( !isOK )
            return null;
        else
            return file;
    }


    /**
     * Truncating division twice: 3,221,225,472 bytes / 1024 / 1024 gives 3072 MB, and anything
     * under 1 MB gives 0.
     */
    static long getAvailableInternalMemorySizeMB() {
        long size = getAvailableInternalMemorySize() / 1024;
        size /= 1024;
        return size;
    }

    private static long getAvailableInternalMemorySize() {
        long result = 0;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Block size and count are widened to long before they are multiplied, so 4096 ×
            // 1,000,000 blocks gives 4,096,000,000 instead of overflowing int; any StatFs failure
            // leaves the result at 0.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            result = availableBlocks * blockSize;
        } catch (Exception e ) {
        }
        return result;
    }

    static long getAvailableExternalMemorySizeMB() {
        long size = getAvailableExternalMemorySize( Environment.getExternalStorageDirectory() ) / 1024;
        size /= 1024;
        return size;
    }


    /**
     * Returns one MB figure per app-specific external directory that getExternalFilesDirs reports,
     * in that order.
     */
    static ArrayList<Long> getAvailableExternalMemorysSizeMB( ) {
        ArrayList<Long> result = new ArrayList<>();
        File[] list = Global.Context.getExternalFilesDirs(null);
        for ( File dir: list ) {
            // getExternalFilesDirs can hold null entries for storage that is not available; such
            // an entry throws inside getAvailableExternalMemorySize and is counted as 0.
            long size = getAvailableExternalMemorySize( dir ) / 1024;
            size /= 1024;
            result.add( size );
        }
        return result;
    }


    private static long getAvailableExternalMemorySize( File path ) {
        long result = 0;
        try {
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            result = availableBlocks * blockSize;
        } catch (Exception e ) {
        }
        return result;
    }


    /**
     * Keeps the text after the last dot: "a.b.Foo" gives "Foo", "a.Outer$Inner" gives
     * "Outer$Inner", and a name with no dot (index -1) is returned whole.
     */
    static String GetClassName( String fullClassName ) {
        int pos = fullClassName.lastIndexOf(".");
        return fullClassName.substring(pos+1);
    }

    /**
     * Builds a report of separator, message, the given text and stack trace, logs the message at
     * verbose level, and passes the report on to ShowSendErrorActivity.
     */
    static void ShowError( final String text, final Exception ex ) {


        StringBuilder errorReport = new StringBuilder();
        errorReport.append( "----------------------\n" );
        if ( ex != null )
            errorReport.append( ex.getMessage() + "\n" );
        if ( text != null )
            errorReport.append( text + "\n" );
        if ( ex != null ) {
            errorReport.append( GetStackTrace( ex ) + "\n" );
            if ( ex.getMessage() != null ) {
                Log.v( TAG, ex.getMessage() );
            }
        }
        DebugApp.ShowSendErrorActivity(errorReport.toString());
    }


    /**
     * The report is saved to a file first, then crashText is cleared with commit so it is written
     * before the activity starts.
     */
    static void ShowSendErrorActivity( final String errorText ) {
        SaveExceptionToFile( errorText );
        SharedPreferences.Editor editor = Global.Prefs_2.edit();
        editor.putString( "crashText", "" );
        editor.commit();
        Intent intent = new Intent( Global.Context, SendErrorActivity.class );
        intent.putExtra("ExceptionTextExtra", errorText);
        // FLAG_ACTIVITY_NEW_TASK is needed because Global.Context is used here instead of an
        // Activity context.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        Global.Context.startActivity(intent);
    }


    /**
     * Colons and spaces are removed from the time text; CreateFile then also replaces any commas,
     * and the file goes under Global.dirException.
     */
    private static void SaveExceptionToFile( final String errorReport ) {
        DebugApp.CreateFile( Global.dirException,
                "HandyClockException_" +
                        DateTime.ToString( DateTime.NowLong() ).replace( ":", "" ).replace( " ", "" ),
                errorReport );

    }


    /**
     * Reads the first line of /proc/<pid>/statm, whose fields are counts of pages, and reports
     * resident minus shared pages in MB with the time since MainService.FirstUpdateTime; any
     * failure prints the trace and returns "".
     */
    static String GetMemoryUsedText() {
        String text = "";
        int pid = android.os.Process.myPid();
        try
        {
            RandomAccessFile statm = new RandomAccessFile(String.format("/proc/%d/statm", pid), "r");
            String line;
            try {
                line = statm.readLine();
            } finally {
                statm.close();
            }
            String[] pieces = line.split("\\s");
            for ( int i = 0; i < pieces.length; i++ ) {

                int mb = Integer.parseInt(pieces[i]) * 4096 / 1048576;
                if ( mb > 0 )
                    if ( i > 0 )
                        text += String.format("%d ", mb);
            }
            // Fields 1 and 2 are resident and shared pages; with 5120 resident and 1024 shared,
            // 4096 pages × 4096 bytes / 1048576 gives 16.0 MB.
            float mb = (float) (Integer.parseInt( pieces[ 1 ] ) - Integer.parseInt( pieces[ 2 ] )) * 4096 / 1048576;
            text = String.format("%.1f MB [%s]", mb, DateTime.IntervalFromNowToString( MainService.FirstUpdateTime, true, false ) );
            // A locale that formats decimals with a comma would give "16,0", so the comma is
            // turned back into a dot.
            text = text.replace( ",", "." );
        }
        catch (Exception e) { e.printStackTrace(); }
        return text;
    }


    /**
     * Fills the SMS list and last-call widget state with sample data and asks the widgets to
     * redraw, for checking layouts on a device.
     */
    static void CreateTestPhoneItems( ) {
        // Must run first because the SMS times below are built from DateTime.SavedTodayLong, set
        // by this call.
        DateTime.SaveNow();

        String longText = "Текст пришедшей СМС длиннннный текст длиннннный текст длиннннный текст длиннннный текст длиннннный текст длиннннный текст";
        // Negative ids are given to the sample messages; they are placed two hours and one hour
        // after the saved start of today.
        Global.WSSMSList.AddItem( Global.WSSMSList.new SMSItem( -1, "Вася Пупкин", longText, DateTime.SavedTodayLong + DateTime.MillsInHour*2, true) );
        Global.WSSMSList.AddItem( Global.WSSMSList.new SMSItem( -2, "900", "Текст пришедшей СМС 2", DateTime.SavedTodayLong + DateTime.MillsInHour, true ) );
        Global.WSSMSList.onChangeCO( null );
        Global.WSLastCall.LastDate = DateTime.NowLong();
        Global.WSLastCall.Contact = "Пупкин Василий Игнатьевич";
        Global.WSLastCall.HideTime = DateTime.Now();
        // The sample call hides one minute after it is created.
        Global.WSLastCall.HideTime.add( Calendar.MINUTE, 1 );
        Global.WSLastCall.Enabled = true;
        Global.WSLastCall.Duration = 59;
        // Marking the state changed and then notifying the scroll factory and event list makes the
        // widgets pick up the new items.
        Global.WSLastCall.SetNeedsUpdate();

        Global.ScrollRemoteFactorySetNeedUpdate();
        Global.EventList().NotifyToDraw( "MainActivity.Test", true, true );


    }

    /**
     * The authority string must match the FileProvider declared for the app, and the file must lie
     * in a path that provider shares, or getUriForFile throws.
     */
    public static Uri getFileUri(File file ) {
        return FileProvider.getUriForFile(Global.Context, "ru.priralor.android.handyclockwidget.free.fileprovider", file);
    }

    /**
     * With a null title no address, subject or body is set and only the attachments are sent;
     * addMailAddress adds MAIL_ADDRESS as recipient. Null files are skipped.
     */
    public static void sendMailWithFiles(  String title, boolean addMailAddress, String text, int headerStringID, Collection<File> files ) {
        Intent intent = new Intent( Intent.ACTION_SEND_MULTIPLE );
        intent.setType("plain/text");
        if ( title != null ) {
            if ( addMailAddress )
                intent.putExtra( Intent.EXTRA_EMAIL, new String[]{MAIL_ADDRESS});
            intent.putExtra( Intent.EXTRA_SUBJECT, title);
            intent.putExtra( Intent.EXTRA_TEXT, text );
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for ( File file: files )
            if ( file != null )
                uris.add( DebugApp.getFileUri(file) );
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The grant flags let the receiving app open the content URIs; NEW_TASK is needed since
        // Global.Context starts the chooser.
        intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking resolveActivity first avoids ActivityNotFoundException when no app accepts the
        // intent; a toast tells the user instead.
        if ( intent.resolveActivity( Global.Context.getPackageManager() ) != null) {
            Global.Context.startActivity(Intent.createChooser(intent, Global.String(headerStringID)).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            Toast.makeText( Global.Context, R.string.cantFindAnyApplicationToHandleFileSend, Toast.LENGTH_LONG ).show();
        }
    }


    /**
     * Snapshot of package and Build data taken when the object is created; call UpdateInformation
     * again to refresh it.
     */
    public class Info {
        String VersionName;
        Integer VersionCode;
        String PackageName;
        String FilePath;
        String PhoneModel;
        String AndroidVersion;


        String Board, Brand, Device, Display, FingerPrint, Host, ID, Model, Product, Tags, Type, User;
        long Time;

        Info() {
            UpdateInformation();
        }

        /**
         * If getPackageInfo throws NameNotFoundException or a NullPointerException occurs, the
         * exception is swallowed and the fields not yet assigned stay null.
         */
        void UpdateInformation() {
            PackageManager manager = Global.Context.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(Global.Context.getPackageName(), 0);

                VersionName = info.versionName;
                VersionCode = info.versionCode;
                PackageName = info.packageName;

                FilePath = Global.Context.getFilesDir().getAbsolutePath();
                PhoneModel = android.os.Build.MODEL;
                AndroidVersion = android.os.Build.VERSION.RELEASE;


                Board = Build.BOARD;
                Brand = Build.BRAND;
                Device = Build.DEVICE;
                Display = Build.DISPLAY;
                FingerPrint = Build.FINGERPRINT;
                Host = Build.HOST;
                ID = Build.ID;
                Model = Build.MODEL;
                Product = Build.PRODUCT;
                Tags = Build.TAGS;
                Time = Build.TIME;
                Type = Build.TYPE;
                User = Build.USER;



            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            }
        }

        /**
         * Returns one "label : value" line each for version, version code, package, files path,
         * model, Android release, build user and total and free internal storage in bytes.
         */
        String GetInformationString() {
            String result = "";
            result += "Version : " + VersionName;
            result += "\n";
            result += "Version Code: " + VersionCode.toString();
            result += "\n";
            result += "Package : " + PackageName;
            result += "\n";
            result += "FilePath : " + FilePath;
            result += "\n";
            result += "Phone Model: " + PhoneModel;
            result += "\n";
            result += "Android Version : " + AndroidVersion;
            result += "\n";
            result += "User : " + User;
            result += "\n";
            result += "Total Internal memory : " + getTotalInternalMemorySize();
            result += "\n";
            result += "Available Internal memory : " + getAvailableInternalMemorySize(); // in Byte
            result += "\n";
            return result;
        }


        /**
         * Total data-partition size in bytes: block count times block size, both held in long
         * before multiplying.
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
     * Records a crash report and then passes the crash to the handler that was the default when
     * this object was created.
     */
    public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        Thread.UncaughtExceptionHandler mOldHandler = null;


        boolean ShowImmediately = false;

        Context Context = null;

        public UncaughtExceptionHandler( Context context )
        {
            Log.v( TAG, "UncaughtExceptionHandler" );
            // The previous default is captured here, so this object has to be created before it is
            // installed as the default, or it would capture itself.
            mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
            Context = context;
        }

        public void uncaughtException(Thread t, final Throwable finalThrowable)
        {
            Log.v( TAG, "uncaughtException" );
            StringWriter result = new StringWriter();
            result.append("UNCAUGHT EXCEPTION\n" );
            result.append( "-------------------\n" );
            result.append( finalThrowable.getMessage() + "\n" );
            result.append( GetStackTrace( finalThrowable ) + "\n" );
            result.append( "-------------------\n" );
            result.append( (new DebugApp().new Info()).GetInformationString() );
            result.append( "-------------------\n" );
            SharedPreferences.Editor editor = Global.Prefs_2.edit();
            // commit writes synchronously, so the crash text is stored before System.exit ends the
            // process.
            editor.putString("crashText", result.toString() );
            editor.commit();
            Log.e( TAG + "Log", result.toString() );
            if ( DebugApp.DebugMode ) {
                DebugApp.SaveExceptionToFile(result.toString());
                EventLog.Save();
            }
            // Marks the exit as abnormal before the process is ended below.
            MainService.SetNonNormalExit();
            if ( ShowImmediately) {
                Thread t2 = new Thread()
                {
                    public void run()
                    {
                        // The new thread has no message queue of its own; prepare gives it one for
                        // the dialog and loop keeps processing it until the user's OK calls
                        // System.exit.
                        Looper.prepare();
                        AlertDialog.Builder builder = Theme.CreateDialog( Global.Context );
                        builder.setMessage( finalThrowable.getMessage() + "\n" + finalThrowable.getLocalizedMessage() );
                        builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                dialog.dismiss();
                                System.exit(1);
                            }
                        });
                        builder.create().show();
                        Looper.loop();
                    }
                };
                t2.start();
            }
            // Passing the crash on lets the previous handler, such as the platform default, do its
            // own reporting; System.exit follows in case that handler returns.
            if ( mOldHandler != null)
                mOldHandler.uncaughtException(t, finalThrowable);
            System.exit(1);
        }

     }

}
