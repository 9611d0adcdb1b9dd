/*
 * Remembers which events are marked to show in the month calendar, as a map from class name plus
 * caption to an item with an on flag. The constructor restores the marked items from a preference
 * string, SetEventOnInner stores a flag and rewrites that whole string from the map, and
 * GetEventOn looks a flag up by rebuilding the same key. OnView puts a check box for this flag
 * into an event's screen.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.HashMap;

class EventMonthCalendarArray extends HashMap<String, EventMonthCalendarArray.Item> {

    static final int IconID = android.R.drawable.ic_popup_reminder;

    public EventMonthCalendarArray() {
        DateTime.SavedNow();

        // Stored as entries separated by '_', each ClassName;ID;On;SyncID;Caption; as made by
        // Item.toString; entries whose flag is off are not loaded, and an entry that throws is
        // logged and skipped.
        String TextArray = Global.Prefs_2.getString(Key, "");
        TextUtils.SimpleStringSplitter Splitter = new TextUtils.SimpleStringSplitter('_');
        Splitter.setString(TextArray);

        for( String S: Splitter ) {
            try {
                Item Item = new Item( S );
                if ( Item.On )
                    put( Item.GetKey(), Item );
            }
            catch (Exception E) {
                DebugApp.AddErrorToLog(null, E);
            }
        }
    }

    static private final long cSyncID = -1;
    private static final String cEmptySyncID = "-1";
    public static final float cMinutesInDay = 60f * 24f;
    private static final long serialVersionUID = 1L;
    private static final String Key = "eventMonthCalendarOnList";

    public void SetEventOn( Event E, boolean On ) {
        SetEventOnInner( E.ClassName, E.ID, E.SyncID, E.GetCaptionForID(), On );
    }

    private void SetEventOnAndUpdate( Event E, boolean On ) {
        SetEventOnInner( E.ClassName, E.ID, E.SyncID, E.GetCaptionForID(), On );
        Global.EventListView.SetNeedsUpdate();
        Global.EventList().NotifyToDraw( "SetEventMonthCalendarOn", false, true );
    }

    void SetEventOnInner(final String AClassName, long AID, final String ASyncID, final String ACaption, boolean AOn)  {
        // Captions that EventList.IsEmpty rejects are neither stored nor found, since the key is
        // built from the caption.
        if ( EventList.IsEmpty( ACaption ) ) return;
        Item NewItem = new Item( AClassName, AID, ASyncID, ACaption, AOn ) ;

        put( NewItem.GetKey(), NewItem );

        StringBuilder buffer = new StringBuilder();
        // Every item in the map is written, including ones switched off since loading; the
        // constructor drops those on the next load.
        for( Item E: values() )
            buffer.append( E.toString() + "_" );

        Global.SetPrefAsync(Key, buffer.toString() );
    }

    boolean GetEventOn( Event E ) {
        return GetEventOn( E.ClassName, E.ID, E.SyncID, E.GetCaptionForID() );
    }

    public boolean GetEventOn(final String ClassName, long ID, final String SyncID, final String Caption ) {
        if ( EventList.IsEmpty( Caption ) ) return false;

        // Only class name and caption form the key, so ID and sync ID do not affect the lookup;
        // for example class A with caption Meeting gives key A_Meeting.
        Item SearchItem = new Item( ClassName, ID, SyncID, Caption, false );
        Item Result = get( SearchItem.GetKey() );
        if ( Result != null )
            return Result.On;
        else
            return false;
    }


    class Item implements Serializable {
        String ClassName = "";
        long ID = -1;
        String SyncID = cEmptySyncID;
        String Caption = "";
        boolean On;

        Item( String Text ) {
            String[] Array = TextUtils.split( Text, ";" );
            ClassName = Array[0];
            // With fewer than four fields only the class name is set and On stays false, so the
            // constructor does not keep the entry.
            if ( Array.length >= 4 ) {
                if ( Array.length >= 5 )
                    Caption = Array[4];
                // ID and sync ID are read only when the caption is empty; an ID that does not
                // parse stays -1.
                if ( EventList.IsEmpty( Caption ) ) {
                    if ( Array[1] != null && Array[1].length() > 0 )
                        try {
                            ID = Long.parseLong(Array[1]);
                        } catch (Exception E) {

                        }
                    SyncID = Array[3];
                }
                On = Boolean.parseBoolean( Array[2] );
            }
        }

        Item(final String AClassName, long AID, final String ASyncID, final String ACaption, boolean AOn  ) {
            ClassName = AClassName;
            Caption = ACaption;
            // The sync ID is kept only without a caption, and the ID only when both are empty, so
            // class A, caption Meeting, on, gives the text A;-1;true;-1;Meeting;.
            if ( Caption == null || Caption.length() == 0 ) {
                SyncID = ASyncID;
                if ( SyncID == null || SyncID.length() == 0 )
                    ID = AID;
            }
            On = AOn;
        }

        public String toString() {
            String Result = "";
            Result += ClassName + ";";
            Result += String.valueOf( ID ) + ";";
            Result += String.valueOf( On ) + ";";
            Result += SyncID + ";";
            Result += Caption + ";";
            return Result;
        }

        String GetKey() {
            return ClassName + "_" + Caption;
        }
    }


    class OnView {
        CheckBox CheckBox;

        public OnView( LinearLayout Root, final Event Event, final Activity Activity  ) {
            LinearLayout Layout = new LinearLayout( Global.Context );
            Layout.setOrientation( LinearLayout.HORIZONTAL  );
            Root.addView( Layout );
            CheckBox = Event.AddCheckBox( Layout, null, R.string.monthCalendarShowEvent );
            boolean IsOnList = Global.EventList().MonthCalendarArray.GetEventOn( Event.ClassName, Event.ID, Event.SyncID, Event.GetCaptionForID() );
            // An event with ID -1 always starts unchecked, whatever the stored flag.
            CheckBox.setChecked( Event.ID != -1 && IsOnList );

            CheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The calling activity, if any, is closed with RESULT_OK before the flag is
                    // stored and a redraw requested.
                    if ( Activity != null ) {
                        Activity.setResult(Activity.RESULT_OK);
                        Activity.finish();
                    }
                    Global.EventList().MonthCalendarArray.SetEventOnAndUpdate( Event, isChecked);
                }
            } );
            ShowControls();
        }

        void ShowControls() {

        }
    }

}
