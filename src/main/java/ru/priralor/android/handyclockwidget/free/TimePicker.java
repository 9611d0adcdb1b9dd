/*
 * A text view that shows a time as HH:MM and, when tapped, opens a keypad dialog for typing the
 * time digit by digit. DigitList holds four digits in the order minute ones, minute tens, hour
 * ones, hour tens, with -1 for an empty slot. Each typed digit shifts the others one slot up and
 * lands in slot 0, so entry reads left to right like a calculator. The dialog is built once and
 * reused. OK or an automatic finish reports the time through Action; Cancel or a dismissal
 * restores the digits saved when the dialog opened.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

public class TimePicker extends TextView {
    private static  final int cMinuteLow = 0;
    private static  final int cMinuteHigh = 1;
    private static  final int cHourLow = 2;
    private static  final int cHourHigh = 3;
    /**
     * Index 0 is the minute ones digit and index 3 the hour tens digit, matching the constants
     * above; -1 marks a slot not yet typed.
     */
    private int[] DigitList = new int[ 4 ];
    /**
     * Copy taken by OpenDialog so Cancel can restore the previous time.
     */
    private int[] LastDigitList = new int[ 4 ];
    /**
     * Count of digits typed since the dialog opened, from 0 to 4. It also decides when OK is
     * enabled and when the delete button shows.
     */
    private int Position = 0;
    AlertDialog Dialog = null;
    private int CaptionID;
    OnTimeSelect Action = null;
    private TextView LabelTime;
    private Button BtnDelete;

    interface OnTimeSelect
    {
        void Run( int Hour, int Minute );
    }

    public TimePicker(Context context, int captionID, OnTimeSelect onTimeSelect) {
        super( context );
        Action = onTimeSelect;
        Dialog = null;
        CaptionID = captionID;
        this.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View v) {
                OpenDialog();
            }
        } );
        this.setTextSize(Global.GetViewMainFontSize());
        Update();
    }

    /**
     * Builds the dialog lazily and only once. LabelTime and BtnDelete exist only after this runs,
     * which is why UpdateInterface calls it too.
     */
    void CreateDialog() {
        if ( Dialog == null )
            Dialog = CreateBuilder( getContext(), CaptionID ).create();
    }

    void OpenDialog()
    {
        // Empties all four slots so typing starts fresh; the view's own text keeps the old time
        // until a later Update.
        for ( int i = 0; i < 4; i++ ){
            LastDigitList[ i ] = DigitList[ i ];
            DigitList[ i ] = -1;
        }
        Position = 0;
        CreateDialog();
        Dialog.show();
        // Runs after show so the label, OK button and delete button reflect the cleared digits.
        UpdateInterface();
    }
    @SuppressWarnings("unused")
    public void SetHour( int hour ) {
        DigitList[cHourHigh] = 0;
        if ( hour >= 20 ) DigitList[ cHourHigh ] = 2;
        else
        if ( hour >= 10 ) DigitList[ cHourHigh ] = 1;
        DigitList[cHourLow] = hour % 10;
        Update();
    }
    @SuppressWarnings("unused")
    public void SetMinute( int minute ) {
        DigitList[cMinuteHigh] = 0;
        if ( minute >= 10 ) DigitList[ cMinuteHigh ] = 1;
        if ( minute >= 20 ) DigitList[ cMinuteHigh ] = 2;
        if ( minute >= 30 ) DigitList[ cMinuteHigh ] = 3;
        if ( minute >= 40 ) DigitList[ cMinuteHigh ] = 4;
        if ( minute >= 50 ) DigitList[ cMinuteHigh ] = 5;
        DigitList[cMinuteLow] = minute % 10;
        Update();
    }
    /**
     * Minute is set before hour, and the view is refreshed after each; only the calendar's minute
     * and hour of day are used.
     */
    void SetTime( long dateTime ) {
        Calendar cal = DateTime.ToCalendar( dateTime );
        SetMinute( cal.get( Calendar.MINUTE ) );
        SetHour( cal.get( Calendar.HOUR_OF_DAY ) );
        Update();
    }

    private AlertDialog.Builder CreateBuilder( final Context context, int captionID ) {

        final LinearLayout layout = new LinearLayout( context );
        layout.setOrientation( LinearLayout.VERTICAL );

        TextView labelCaption = new TextView( context );
        labelCaption.setTextSize(Global.GetViewMainFontSize());
        labelCaption.setText( captionID );
        labelCaption.setTextColor(Theme.GetMenuFontColor());
        labelCaption.setGravity( Gravity.CENTER );
        layout.addView( labelCaption, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

        FrameLayout hLayout = new FrameLayout( context );
        hLayout.setPadding( MainActivity.DpToPx( 5 ), 0, 0, MainActivity.DpToPx( 5 ) );
        layout.addView( hLayout );

        LabelTime = new TextView( context );
        LabelTime.setTextSize( (int)( Global.GetViewMainFontSize() * 1.5 ) );
        LabelTime.setTextColor(Theme.GetMenuFontColor());
        hLayout.addView( LabelTime, new FrameLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT ) );

        BtnDelete = MainActivity.CreateButton();
        hLayout.addView( BtnDelete, new FrameLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT ) );
        BtnDelete.setBackgroundResource( android.R.drawable.ic_input_delete );
        BtnDelete.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Undoes the last typed digit: every slot shifts one place down toward index 0 and
                // the top filled slot is emptied. Example: after typing 1, 2, 3 the label reads
                // -1:23, and delete turns it back into --:12.
                if ( Position > 0 ) {
                    for( int i = 0; i <= 2; i++ )
                        DigitList[ i ] = DigitList[ i + 1 ];
                    Position--;
                    DigitList[ Position ] = -1;
                }
                UpdateInterface();
            }
        } );

        TableLayout tableLayout = new TableLayout( context );
        tableLayout.setColumnStretchable( 0, true );
        tableLayout.setColumnStretchable( 1, true );
        tableLayout.setColumnStretchable( 2, true );
        layout.addView( tableLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

        // Keypad rows are added top to bottom as 1-3, 4-6 and 7-9, with 0 on its own row below the
        // table.
        TableRow tableRow = CreateLayoutTableRow( tableLayout );
        CreateDigitButton(context, tableRow, 1);
        CreateDigitButton(context, tableRow, 2);
        CreateDigitButton(context, tableRow, 3);

        tableRow = CreateLayoutTableRow( tableLayout );
        CreateDigitButton(context, tableRow, 4);
        CreateDigitButton(context, tableRow, 5);
        CreateDigitButton(context, tableRow, 6);

        tableRow = CreateLayoutTableRow( tableLayout );
        CreateDigitButton(context, tableRow, 7);
        CreateDigitButton(context, tableRow, 8);
        CreateDigitButton(context, tableRow, 9);

        LinearLayout hLayout0 = new LinearLayout( context );
        hLayout0.setOrientation( LinearLayout.HORIZONTAL );
        CreateDigitButton(context, hLayout0, 0);
        layout.addView( hLayout0 );

        AlertDialog.Builder builder = new AlertDialog.Builder(context, Theme.GetThemeDialog() );
        builder.setView( layout );
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ( Action != null ) {
                    // Empty slots count as 0 here. OK needs at least three digits, so typing 9, 3,
                    // 0 reports hour 9 and minute 30.
                    Action.Run( GetHour(), GetMinute() );
                }
                Update();
            }
        } );
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Puts back the digits saved by OpenDialog, so the view shows the previous time
                // again.
                for ( int i = 0; i < 4; i++ )
                    DigitList[ i ] = LastDigitList[ i ];
                Update();
            }
        } );
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or an outside tap cancels the dialog the same way the Cancel button does.
                for ( int i = 0; i < 4; i++ )
                    DigitList[ i ] = LastDigitList[ i ];
                Update();
            }
        } );

        return builder;
    }

    private void UpdateInterface() {
        LabelTime.setText( GetText() );
        CreateDialog();
        // OK stays disabled until at least three digits are typed and they form a valid time.
        Dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled( CheckTimeIsOK() );
        if ( Position == 0 )
            BtnDelete.setVisibility( View.GONE );
        else
            BtnDelete.setVisibility( View.VISIBLE );
    }

    String GetText() {
        // Empty slots print as "-"; for example, after typing 1 and 5 the text is " --:15 ".
        return String.format(" %s%s:%s%s ", DigitAsString( cHourHigh ), DigitAsString( cHourLow ), DigitAsString( cMinuteHigh ), DigitAsString( cMinuteLow ) );
    }

    private String DigitAsString(int Index) {
        return DigitList[ Index ] == -1 ? "-" : String.valueOf( DigitList[ Index ] );
    }

    /**
     * Position < 3 rejects one or two typed digits even if they form a valid number; with three
     * digits the empty hour tens slot counts as 0. Example: 7, 5, 0 gives 07:50 and passes, while
     * 2, 6, 0 gives hour 2 and minute 60 and fails.
     */
    private boolean CheckTimeIsOK() {
        boolean result = true;
        int hour = GetHour();
        int minute = GetMinute();
        if ( Position < 3 ||
                hour > 23 || hour < 0 ||
                minute > 59 || minute < 0 )
            result = false;
        return result;
    }

    private TableRow CreateLayoutTableRow(TableLayout tableLayout) {
        TableRow result = new TableRow( Global.Context );
        result.setGravity( Gravity.CENTER_VERTICAL );
        tableLayout.addView( result );
        return result;
    }


    Button CreateDigitButton( final Context context, LinearLayout hLayout, final int num ) {
        Button result = MainActivity.CreateButton();
        result.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fifth digit is ignored: Position stays at 4 and the slots are unchanged.
                if ( Position < 4 ) {
                    Position++;
                    for ( int i = 2; i >= 0; i-- )
                        DigitList[ i + 1 ] = DigitList[ i ];
                    DigitList[ 0 ] = num;
                }
                UpdateInterface();
                // Closes the dialog and reports the time without OK once four digits are in, or
                // once the hour ones slot holds 3 to 9, provided the time is valid. Typing 9, 3, 0
                // closes at 09:30.
                if ( ( Position > 3 || DigitList[ cHourLow ] > 2 ) && CheckTimeIsOK() ) {
                    Update();
                    // dismiss does not fire the cancel listener, so the typed digits are kept
                    // rather than restored.
                    Dialog.dismiss();
                    if ( Action != null ) {
                        Action.Run( GetHour(), GetMinute() );
                    }
                }
            }
        } );
        hLayout.addView( result, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        result.setText( String.valueOf(num) );
        return result;
    }

    /**
     * Empty slots read as 0, so a partial entry can still be turned into a number.
     */
    int GetGigit( int Index ) {
        return DigitList[ Index ] == -1 ? 0 : DigitList[ Index ];
    }

    int GetMinute() {
        return GetGigit(cMinuteLow) + GetGigit(cMinuteHigh) * 10;
    }

    int GetHour() {
        return GetGigit(cHourLow) + GetGigit(cHourHigh) * 10;
    }

    /**
     * Refreshes only the view's own text; UpdateInterface refreshes the dialog label separately.
     */
    void Update() {
        this.setText( GetText() );
    }

}
