/*
 * Tracks which events are hidden, keyed by class name and an ID string as "ClassName_ID", and
 * saves only the hidden ones to preferences as '_'-joined records. A hidden item may carry
 * HideDateMills, after which IsVisible reports it visible again. VisibilityArray loads the records
 * once and rewrites the whole preference on every change, and GetEventVisibility falls back to a
 * visible item for unknown events. CreateContextMenuView adds the Hide checkbox that updates this
 * state and then rebuilds and redraws the event list.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.HashMap;

public class EventVisibility implements Serializable {
	public static final int Normal = 0;
	public static final int Hide = 1;
	protected static final int cHideIntervalDays = 40;
	/**
	 * true maps to Normal (0) and false to Hide (1).
	 */
	static int BooleanToVisibility( boolean v ) {
		return ( v ? Normal : Hide );
	}
	public static boolean IsHidden( Event event ) {
		return ! Global.EventList().VisibilityArray.GetEventVisibility( event.ClassName, event.GetIDForVisibility() ).IsVisible();
	}
	public static void CreateContextMenuView( final LinearLayout layout, final ContextMenu contextActivity, final Event event ) {
		VisibilityArray array = Global.EventList().VisibilityArray;
		CheckBox cbHide = Event.AddCheckBox( layout, null, R.string.eventVisibilityHide );
		cbHide.setChecked( !array.GetEventVisibility( event.ClassName, event.GetIDForVisibility() ).IsVisible() );
		cbHide.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				// The context menu is finished and the home screen shown before the new visibility
				// is stored; the event is then recreated and the list views are flagged so the
				// change is drawn.
				contextActivity.setResult( Activity.RESULT_OK );
				contextActivity.finish();
				ContextMenu.GoHome( contextActivity );
				array.SetEventVisibility( event, BooleanToVisibility( ! isChecked ) );
				Global.EventList().RecreateEvent( event, event, event.ID, true );
				Global.EventListView.SetNeedsUpdate( true );
				Global.ScrollRemoteFactorySetNeedUpdate();
				Global.EventList().NotifyToDraw( "EventVisibility.cbHide.setOnCheckedChangeListener", false );
			} 
		});
	}
	public static String ToString( int visibility ) {
		return ( visibility == Hide ? "Hide" : "Default" );
	}

	public class Item implements Serializable
    {
		int Visibility = 0;
    	String ID = "-1";
    	String ClassName = "";
    	long HideDateMills = 0;
    	/**
    	 * Parses "ClassName;ID;Visibility;HideDateMills;"; with fewer than three fields the
    	 * defaults stay, giving a visible item, and a non-numeric Visibility or HideDateMills
    	 * throws.
    	 */
    	Item( String string ) {
    		String[] list = TextUtils.split(string, ";" );
    		if ( list.length >= 3 ) {
    	    	ClassName = list[0];
        		ID = list[1];
        		Visibility = Integer.parseInt( list[2] );
        		if ( list.length >= 4 )
        			HideDateMills = Long.parseLong( list[3] );
    		}
    	}
    	Item( String className, String id, int visibility, long hideDateMills ) {
    		ClassName = className;
    		ID = id;
    		Visibility = visibility;
    		HideDateMills = hideDateMills;
    	}
    	protected Item clone() {
    		return new Item( ClassName, ID, Visibility, HideDateMills );
    	}
    	public String toString() {
    		return ClassName+";"+String.valueOf(ID)+";"+String.valueOf(Visibility)+";"+String.valueOf(HideDateMills)+";";    		
    	}
    	/**
    	 * Example: the record "Cls;5;1;" is Hide with HideDateMills 0, which is already past, so
    	 * it counts as visible; a Normal item is visible whatever the date.
    	 */
    	boolean IsVisible() {
    		final boolean visibleByDefault = Visibility == Normal;
    		// a hidden item becomes visible again once its hide date has passed
    		return ! visibleByDefault && HideDateMills < DateTime.SavedNowLong ? true: visibleByDefault;
    	}
    	/**
    	 * Map key; class "Cls" with ID "5" gives "Cls_5".
    	 */
    	String GetKey() {
    		return ClassName+"_"+ID;
    	}
    	
    }
	
	public class VisibilityArray extends HashMap<String,Item> {
		private static final long serialVersionUID = 1L;
	    private static final String Key = "eventVisibilityList";
	    
		public VisibilityArray() {
			// One try spans the whole loop, so an exception is logged and loading stops with the
			// records read so far.
			try {
				final String saved = Global.Prefs_2.getString( Key, "");
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('_');
				splitter.setString( saved );
				for( final String line: splitter ) {
					EventVisibility.Item item = new EventVisibility.Item( line );
					this.put( item.GetKey(), item );
				}
		    } catch ( Exception e ) {
				DebugApp.AddErrorToLog( null, e );		
		    }
		}
		public void SetEventVisibility( Event event, int visibility ){
			SetEventVisibilityInner( event.ClassName, event.GetIDForVisibility(), visibility, event.GetHideVisibilityMills() );
		}
		public void SetEventVisibility( String className, String id, int visibility, long hideDateMills ){
			SetEventVisibilityInner( className, id, visibility, hideDateMills );
		}
		public void SetEventVisibility( String className, long id, int visibility, long hideDateMills ){
			SetEventVisibilityInner( className, String.valueOf(id), visibility, hideDateMills );
		}
		/**
		 * The new item replaces any stored one under the same key. Only items still hidden are
		 * written back, so Normal and expired entries leave storage but stay in the map until the
		 * next load.
		 */
		void SetEventVisibilityInner( String className, String id, int visibility, long hideDateMills ){
			EventVisibility.Item item = new EventVisibility.Item( className, id, visibility, hideDateMills );
			this.put( item.GetKey(), item );
			
			final StringBuilder listSave = new StringBuilder();
			for ( EventVisibility.Item i: this.values() )
				if ( ! i.IsVisible() ) 
					listSave.append( i.toString() + "_" );
			Global.SetPrefAsync( Key, listSave.toString() );
			
		}
		/**
		 * An unknown event gets a fresh Normal item, which is not added to the map.
		 */
		public Item GetEventVisibility( String className, String id ) {
			final Item result = new Item( className, id, 0, 0 ); 
			Item item = this.get( result.GetKey() );
			return ( item == null ? result: item );
		}
	}
}
