/*
 * Keeps a per-event interval in days, which IntervalToString renders as a lead time before the
 * event date, and persists all of them as one preference string. Each Item serializes as
 * "ClassName;ID;Interval;SyncID;Caption;", and items are joined with "_". The constructor parses
 * that string back, keeping only entries with a non-default interval and a nonempty caption.
 * IntervalView offers the fixed choices in IntervalList through a dialog, passes the pick to an
 * OnIntervalSelect callback and relabels its button.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

class EventIntervalArray extends HashMap<String, EventIntervalArray.Item>{

	/**
	 * A sentinel meaning "always", matched by equality in IntervalToString and far above the
	 * largest listed day count of 10.
	 */
	static final Float Always = 1000F;

    /**
     * There are 1440 minutes in a day; minute choices are stored as this fraction of a day.
     */
    private static final float cMinutesInDay = 24F * 60F;
    private static final String cEmptySyncID = "-1";
    private static final long cEmptyID = -1L;
    /**
     * Marks an event with no interval of its own; items holding it are never written to
     * preferences.
     */
    public static final float Default = -1;

    private static final String Key = "eventIntervalList";

	private static final long serialVersionUID = 1L;

	/**
	 * The dialog choices in display order; a dialog item's position is its index here.
	 */
	private ArrayList<Float> IntervalList = new ArrayList<Float>();

    /**
     * This relies on onClick building its strings from IntervalList in the same order.
     */
    private float DialogItemIndexToInterval( int index ){
        return IntervalList.get( index );
    }
	class Item implements Serializable {

	    String Caption = "";
	    float Interval = Default;
	    String ClassName;
	    long ID = cEmptyID;
	    String SyncID = cEmptySyncID;

	    /**
	     * Parses one saved entry split on ";". With fewer than 3 fields only ClassName is set and
	     * Interval stays Default, so the loader drops the entry. An empty or bad ID stays -1,
	     * while a bad interval throws and is caught by the loader. For example,
	     * "ContactEvent;12;3.0;-1;X;" gives ID 12, Interval 3.0 and SyncID "-1".
	     */
	    Item(String name )
	    {
            String[] ar = TextUtils.split( name, ";" );
            if ( ar.length > 0)
                ClassName = ar[ 0 ];
            if ( ar.length >= 3) {
                if ( ar.length >= 5)
                    Caption = Global.GetEventArrayItemCaption( ar[ 4 ] );
                String id = ar[1];
                if ( id != null && id.length() > 0 )
                    try {
                        ID = Long.parseLong(ar[1]);
                    }
                    catch ( Exception e) {}
                Interval = Float.parseFloat( ar[ 2 ] );
                if ( ar.length >= 4)
                    SyncID = ar[3];
            }
        }
        /**
         * The numeric ID is kept only when syncID is null or empty; otherwise it stays -1, so an
         * event is identified by one or the other.
         */
        Item( String className, long id, String syncID, String caption, float interval )
        {
            ClassName = className;
            SyncID = syncID;
            if ( syncID == null || syncID.length() == 0 )
                ID = id;
            Interval = interval;
            Caption = Global.GetEventArrayItemCaption( caption );
        }
		/**
		 * Produces the field order that the parsing constructor reads back.
		 */
		public String toString()
		{
			return  ClassName + ";" + String.valueOf( ID ) + ";" + String.valueOf( Interval ) +
                    ";" + SyncID +
			        ";" + Caption +  ";";
		}
		/**
		 * The key ignores ID and SyncID, so events of the same class with the same caption share
		 * one interval.
		 */
		String GetKey() {
		    return ClassName + "_" + Caption;
        }
	}

    EventIntervalArray() {
        super();
        // The order of these adds fixes the dialog order, from the default choice through 10 days
        // and then 10 to 240 minutes.
        IntervalList.add( Default ); //"по умолчанию"
        IntervalList.add( 0.25F );
        IntervalList.add( 1F / 3F );
        IntervalList.add( 0F ); //"В день события"
        IntervalList.add( Always ); //"всегда"
        IntervalList.add( 1F );
        for ( int i = 2; i < 11; i++ )
            IntervalList.add( (float)i );
        // intervals in minutes before the event
        IntervalList.add( 10F / cMinutesInDay );
        IntervalList.add( 15F / cMinutesInDay );
        IntervalList.add( 30F / cMinutesInDay );
        IntervalList.add( 45F / cMinutesInDay );
        IntervalList.add( 60F / cMinutesInDay );
        IntervalList.add( 120F / cMinutesInDay );
        IntervalList.add( 180F / cMinutesInDay );
        IntervalList.add( 240F / cMinutesInDay );

        // An empty preference splits into no entries; a malformed entry is logged and skipped.
        final String intervalListStr = Global.Prefs_2.getString(Key, "" );
        final String[] array = TextUtils.split( intervalListStr, "_" );
        for (String i: array )
            try {
                Item item = new Item(i);
                if ( item.Interval != Default && item.Caption.length() > 0 )
                    put( item.GetKey(), item );
            } catch (Exception e) {
                DebugApp.AddErrorToLog( null, e );
            }
    }

    class IntervalView implements View.OnClickListener {

        OnIntervalSelect Action;
        Activity Activity;
        TextView Button;
        float Interval;
        boolean WrapText;
        private Event Event;

        IntervalView(Activity activity, LinearLayout layout, float interval,
                     final OnIntervalSelect action, boolean wrapText, Event e) {
            super();
            Action = action;
            Interval = interval;
            Activity = activity;
            WrapText = wrapText;
            Event = e;

            Button = MainActivity.CreateButton();
            Button.setTextSize( Global.GetViewSmallFontSize() );
            Button.setOnClickListener( this );
            if ( wrapText )
                layout.addView(Button );
            else {
                // Without wrapping, the button gets a fixed 30dp height, and setMinHeight(0) lets
                // it shrink that far.
                layout.addView(Button, LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.DpToPx( 30 ) );
                Button.setMinHeight( 0 );
            }
            UpdateLabel();
        }

    	@Override
        public void onClick(View v)
        {
            AlertDialog.Builder alert = Theme.CreateDialog( Activity );
            String[] list = new String[ IntervalList.size() ];
            for ( int i = 0; i < IntervalList.size(); i++ )
                list[ i ] = IntervalToString( IntervalList.get( i ), false, Event );
            alert.setItems( list, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    // The new value is stored first so that both the callback and UpdateLabel see
                    // it.
                    Interval = DialogItemIndexToInterval( item );
                    Action.Run( Interval );
                    UpdateLabel(); 
                }
            });
            alert.setTitle( Global.Context.getString( R.string.eventInterval ) );
            alert.create();
            alert.show();   
        }

        void UpdateLabel() {
            String interval = EventIntervalArray.IntervalToString( Interval, false, Event );
            if ( WrapText )
                Button.setText( Global.Context.getString( R.string.eventInterval ) + ":\n" + interval );
            else
                Button.setText( Global.Context.getString( R.string.eventInterval ) + ": " + interval );
        }

    }
    interface OnIntervalSelect{
        void Run( float Interval );
    }

    void SetEventInterval( Event event, float interval ) {
        SetEventIntervalInner( event.ClassName, event.ID, event.SyncID, event.GetCaptionForID(), interval );
        // SetDate follows so that the event's date is recomputed with the new interval.
        event.SetDate();
    }

    /**
     * The whole preference is rebuilt from every item on each call, with Default items left out.
     * Setting Default therefore removes the saved entry while a Default item stays in memory.
     */
    void SetEventIntervalInner( String className, long ID, String syncID, String caption, float interval ) {
		EventIntervalArray.Item item = new EventIntervalArray.Item( className, ID, syncID, caption, interval );
		put( item.GetKey(), item );
		StringBuilder result = new StringBuilder();
		for( Item arrayItem: values() ) {
		    if ( arrayItem.Interval != Default )
		        result.append( arrayItem.toString() ).append("_");
		}
        Global.SetPrefAsync( Key, result.toString() );
	}

	float GetEventInterval( Event e ) {
	    return GetEventInterval( e.ClassName, e.ID, e.SyncID, e.GetCaptionForID() );
    }
    float GetEventInterval( String className, long ID, String syncID, String caption ) {
        // A throwaway Item is built only to compute the lookup key; its interval of 0 is never
        // used.
        Item item = new Item( className, ID, syncID, caption, 0 );
        item = get( item.GetKey() );
        if ( item != null )
            return item.Interval;
        return EventIntervalArray.Default;
    }

    void RecreateAllEventWith( String caption ) {
        final ArrayList<Event> filteredList = new ArrayList<>();
        // The caption is normalized the same way Item normalizes its captions, and matches are
        // gathered before any SetDate call.
        caption = Global.GetEventArrayItemCaption( caption );
        for ( Event event: Global.EventList().List ) {
            if ( event.GetCaptionForID().equals( caption ) )
                filteredList.add(event);
        }
        for ( Event event: filteredList )
            event.SetDate();
    }

    /**
     * Fractions are truncated to whole minutes and shown with the resulting start time. For
     * example, 0.25 gives 360 minutes; for an all-day event the reference is midnight of the next
     * day, so the shown time is 18:00 on the event day. An EventDate of 0 falls back to
     * SavedTodayLong, and whole-day values such as 3.0 become 3 days.
     */
    static String IntervalToString(float interval, boolean divider, Event e) {
        if ( interval == Default )
            return Global.Context.getString( R.string.byDefault );
        else if ( interval == Always )
            return Global.Context.getString( R.string.always );
        else if ( interval > 0 && interval < 1 ) {

            // milliseconds in a minute
            long millisec = (int)(interval * cMinutesInDay ) * DateTime.MillsInMinute;
            String res = DateTime.MilliSecIntervalToString( millisec, divider, true, false );
            long eventDate = e.EventDate == 0 ? DateTime.SavedTodayLong : e.EventDate;
            if ( e.AllDay )
                eventDate = DateTime.AddDays( DateTime.GetDate( eventDate ), 1 );
            long eventDateShow = eventDate - millisec;
            return res + " (" + DateTime.TimeToStringMin( eventDateShow ) + ")";
        }
        else if ( interval == 0 )
            return Global.Context.getString( R.string.inEventDay );
        else
            return DateTime.DaysToString( (int)interval, divider );
    }
}
