/*
 * Keeps a hide flag for each event, keyed by the event's class name and visibility ID, and stores
 * the hidden ones in a preference string. VisibilityArray loads that string when it is built and
 * answers lookups through GetEventVisibility and IsHidden. It rewrites the string after each
 * change that asks to save. Entries are Items written as semicolon-separated fields and joined by
 * underscores, and CreateContextMenuView builds the checkbox that flips the flag and redraws the
 * list.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class EventVisibility implements Serializable {
	/**
	 * Holds one stored setting, with fields in the order class name, ID, visibility, then
	 * hide-until time in milliseconds, shared by toString and the string constructor.
	 */
	public class Item implements Serializable { 
		 int Visibility = EventVisibility.Normal;
		 String ID = "-1";
		 String ClassName = "";
		 long HideDateMills = 0;
		 Item ( String str ) {
			 String[] split = TextUtils.split( str, ";" );
			 // Input with fewer than three fields keeps every default, and a non-numeric
			 // visibility or time throws NumberFormatException to the caller.
			 if ( split.length >= 3 ) {
				 ClassName = split[0];
				 ID = split[1];
				 Visibility = Integer.parseInt( split[2] );
				 if ( split.length >= 4 )
					 HideDateMills = Long.parseLong( split[3] );
			 }
		 };
		Item ( String aClassName, String aID, int aVisibility, long aHideDateMills ) {
			ClassName = aClassName;
			ID = aID;
			Visibility = aVisibility;
			HideDateMills = aHideDateMills;
		};
		@Override
		protected Item clone() { return new Item( ClassName, ID, Visibility, HideDateMills ); };
		@Override
		public String toString() {
			String result = "";
			result += ClassName + ";";
			result += ID + ";";
			result += String.valueOf( Visibility ) + ";";
			result += String.valueOf( HideDateMills ) + ";";
			return result;
		}
		/**
		 * A Hide item with HideDateMills 0 counts as visible whenever the saved current time is
		 * positive.
		 */
		boolean IsVisible() {
			boolean result = Visibility == EventVisibility.Normal;
			// a hide setting expires once its date has passed
			if ( !result )
				if ( HideDateMills < DateTime.SavedNowLong )
					result = true;
			return result;
		}
		/**
		 * DeleteGhost builds keys for live events in this same format, so the two must match.
		 */
		String GetKey() { return ClassName + "_" + ID; }
	}
	public static boolean IsHidden ( Event event ) { 
		return !Global.EventList().VisibilityArray.GetEventVisibility( event.ClassName, event.GetIDForVisibility() ).IsVisible(); 
	}
	public static void CreateContextMenuView( LinearLayout view, final ContextMenu contextActivity, final Event event ){
		final VisibilityArray array = Global.EventList().VisibilityArray;
		CheckBox cbHide = Event.AddCheckBox( view, null, R.string.eventVisibilityHide );
		cbHide.setChecked( !array.GetEventVisibility( event.ClassName, event.GetIDForVisibility() ).IsVisible() );
		cbHide.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					contextActivity.setResult( Activity.RESULT_OK );
					contextActivity.finish();
					ContextMenu.GoHome( contextActivity );
					array.SetEventVisibility( event, EventVisibility.BooleanToVisibility( !isChecked ), true ); 
					Global.EventList().RecreateEvent( event, event, event.ID );					
					Global.EventListView.SetNeedsUpdate();
					Global.ScrollRemoteFactorySetNeedUpdate();
					Global.EventList().NotifyToDraw( "EventVisibility.cbHide.setOnCheckedChangeListener", false, true );
				}
			} );						    							
	}
	
	public static final int Hide = 1;
	private static final int Normal = 0;
	
	/**
	 * True maps to Normal and false to Hide, which is why the checkbox state is negated before the
	 * call.
	 */
	static int BooleanToVisibility( boolean visible ) {
		int result;
		if ( !visible )
			result = EventVisibility.Hide;
		else
			result = EventVisibility.Normal;
		return result;
	}
	public static String ToString( int visibility ) {
		String result;
		if ( visibility == EventVisibility.Hide )
			result = "Hide";
		else
			result = "Default";
		return result;
	}
	static final int cHideIntervalDays = 40;
 
	
	public class VisibilityArray extends HashMap<String, Item> {
		private static final String Key = "eventVisibilityList";   
		private static final long serialVersionUID = 1L;
		public VisibilityArray () {
			String str = Global.Prefs_2.getString( Key, "" );
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('_');
			splitter.setString( str );
			// Each underscore-separated piece is parsed on its own, so one malformed piece is
			// logged and skipped without losing the rest.
			for ( String i: splitter ) 
				try {
					Item item = new Item( i );
					put( item.GetKey(), item );
				} catch ( Exception e ) {
					DebugApp.AddErrorToLog( null, e );
				}
		};
		public void SetEventVisibility( Event event, int visibility, boolean save ) {
			SetEventVisibilityInner( event.ClassName, event.GetIDForVisibility(), visibility, event.GetHideVisibilityMills(), save );
		};
		public void SetEventVisibility( String aClassName, String aID, int visibility, long aHideDateMills ) {
			SetEventVisibilityInner(aClassName, aID, visibility, aHideDateMills, true);
		}
		public void SetEventVisibility( String aClassName, long aID, int visibility, long aHideDateMills ) {
			SetEventVisibilityInner(aClassName, String.valueOf( aID ), visibility, aHideDateMills, true);
		}
		/**
		 * This replaces any earlier item under the same key, and with save false the change stays
		 * in memory until the next Save.
		 */
		void SetEventVisibilityInner( String aClassName, String aID, int visibility, long aHideDateMills, boolean save ) {
			Item item = new Item( aClassName, aID, visibility, aHideDateMills);
			put( item.GetKey(), item );
			if ( save )
				Save();
		};
		/**
		 * Only items still hidden are written, so expired and Normal items drop out of the stored
		 * string but stay in the map; the write is asynchronous.
		 */
		void Save() {
			StringBuilder str = new StringBuilder();
			for ( Item i: values() ) 
				if ( !i.IsVisible() )
					str.append( i.toString() + "_" );
			Global.SetPrefAsync( Key, str.toString() );
		}
		/**
		 * A missing key returns a new Normal item that is not put into the map.
		 */
		public Item GetEventVisibility(String className, String id){
			Item item = new Item( className, id, Normal, 0L );
			Item i = get( item.GetKey() );
			if ( i != null )
				return i;
			else
				return item;
					
		}
		public void DeleteGhost() {
			HashSet<String> set = new HashSet<String>();
			ArrayList<String> temp = new ArrayList<String>();
			for ( Event e: Global.EventList().List ) 
				set.add( e.ClassName + "_" + e.GetIDForVisibility() );
            // Keys are gathered first and removed afterwards, because removing while iterating
            // values() would throw ConcurrentModificationException.
            for ( Item i: values() ) 
            	if ( !set.contains( i.GetKey() ) )
            		temp.add( i.GetKey() );
            for ( String s: temp )
            	remove( s );
            Save();
		}
	};
}
