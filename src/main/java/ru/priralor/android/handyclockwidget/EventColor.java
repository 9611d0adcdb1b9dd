/*
 * Keeps per-event color overrides in one preference string under Key. Each override is an
 * EventColorItem keyed by class name plus ID and written as "class;id;text;background;", and items
 * are joined by '_'. ColorArray loads every item from Prefs_2 when constructed. Every set, remove
 * or clear rewrites the whole string asynchronously. CreateEventColorView adds an "A" swatch that
 * opens a ColorDialog; OK stores the chosen color, and "by default" drops the override.
 */
package ru.priralor.android.handyclockwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public class EventColor implements Serializable {
	
	public static final String Key = "eventColorList"; 
	private static final int cColorViewHeight = 30;
	
	public class EventColorItem implements Serializable {
		ColorTB Color = new ColorTB();
		long ID = -1;
		String ClassName = "";
		EventColorItem( String string ) {
			// Fields 0 to 2 are required; if one is missing or is not a number, this throws, and
			// the ColorArray constructor catches it, which stops loading the items that follow.
			String array[] = TextUtils.split(string, ";");
			ClassName = array[0];		
			ID = Long.parseLong( array[1] ); 		
			Color.Text = Integer.parseInt( array[2] );
			Color.Background = 0;
			// Background is optional; when absent or not an integer it stays 0.
			if( array.length >= 4 )
				try {
					Color.Background = Integer.parseInt( array[3] );
				} catch ( NumberFormatException e ) {	}
		}
		EventColorItem(String aClass, long id, ColorTB color) {
			ClassName = aClass;
			ID = id;
			// Cloned so later changes to the caller's ColorTB do not alter the stored item.
			Color = (ColorTB)color.clone(); 
		}
		@Override
		public String toString() {
			// Class names must not contain ';' or '_', or the string can no longer be split back
			// into the same items.
			return ClassName + ";" + String.valueOf( ID ) + ";" + String.valueOf( Color.Text ) + ";" + String.valueOf( Color.Background ) + ";";
		}
	}

	public class ColorArray extends ArrayList<EventColorItem> {
		private static final long serialVersionUID = 1L;

		public ColorArray() {
			try {
				// A missing key yields "", which is the value read for an empty list.
				String string = Global.Prefs_2.getString(EventColor.Key, "");
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('_');
			    splitter.setString(string);
			    for (String s : splitter) {
			    	add( new EventColorItem( s ) );		    	
			    }
			} catch (Exception e) {				
				DebugApp.AddErrorToLog(null, e);  
			}
		}
		/**
		 * Besides dropping the stored override, resets the event's live colors to a copy of its
		 * DefaultColor and marks the list for redraw.
		 */
		public void Remove( Event e ) {
			FindAndRemove( e.ClassName, e.ID );
			Save();
			e.ColorTB = (ColorTB)((e.DefaultColor.clone()));
			Global.EventListView.SetNeedsUpdate(true);
			e.InvalidateCache();
		}
		/**
		 * Removes only the first match. The break is also needed because removing inside a
		 * for-each would throw ConcurrentModificationException on the next step.
		 */
		private void FindAndRemove(String className, long id) {
			for( EventColorItem item: this )
				if( item.ID == id && item.ClassName.equals( className ) ) {
					remove( item );
					break;
				}
		}
		public void Clear() {
			clear();
			Save();
		}
		void SetEventColor( Event e, ColorTB color ) {
			SetEventColorInner( e.ClassName, e.ID, color );
			Global.EventList().RecreateEvent(e, e, e.ID, true );
			Global.EventListView.SetNeedsUpdate(true);
			e.InvalidateCache();
			Global.EventList().NotifyToDraw("SetEventColor", false);
		}
		/**
		 * Replaces any existing item for the same class and ID, so the new color is appended at
		 * the end and then persisted.
		 */
		public void SetEventColorInner(String className, long ID, ColorTB color) {
			FindAndRemove( className, ID );
			add( new EventColorItem( className, ID, color ) );
			Save();
		}
		/**
		 * Items whose color IsEmpty are not written. They stay in memory until the next load, but
		 * they are gone after it.
		 */
		private void Save() {
			StringBuilder res = new StringBuilder();
			for( EventColorItem item: this )
				if ( !item.Color.IsEmpty() ) 
					res.append(item.toString() + "_");
			Global.SetPrefAsync(EventColor.Key, res.toString());
		}
		/**
		 * With no match, returns a new default ColorTB. A match is cloned, so callers may change
		 * the result freely.
		 */
		public ColorTB GetEventColor(String className, long id) {
			ColorTB res = new ColorTB();
			for( EventColorItem item: this )
				if( item.ID == id && item.ClassName.equals( className ) ) {
					res = (ColorTB)item.Color.clone();
					break;
				}
			return res;
		}
	};
	/**
	 * Builds a square swatch that is cColorViewHeight dp on each side, with a 2 px black frame
	 * around a TextView.
	 */
	public static void CreateEventColorView( LinearLayout vLayout, final ContextMenu contextActivity, final Event event ) {
		LinearLayout frame = new LinearLayout( contextActivity );
		frame.setPadding(2, 2, 2, 2);
		frame.setBackgroundColor(Color.BLACK);
		vLayout.addView( frame, MainActivity.DpToPx( cColorViewHeight ), MainActivity.DpToPx( cColorViewHeight ));
		TextView view = new TextView( contextActivity );
		frame.addView( view, -1, -1  );
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final ColorDialog colorDialog = new ColorDialog(contextActivity, event.ColorTB, true, true, true, event.GetEventCaption(false, false, false));
				
				AlertDialog.Builder builder = colorDialog.CreateBuilder();
				
				
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The activity is finished and sent home before the color is stored; the
						// stored color then triggers the event rebuild and redraw.
						contextActivity.setResult(Activity.RESULT_OK, new Intent());
						contextActivity.finish();
						ContextMenu.GoHome( contextActivity );
						Global.EventList().ColorArray.SetEventColor(event, colorDialog.Color);
					}
				});
				
				builder.setNeutralButton(R.string.byDefault, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						contextActivity.setResult(Activity.RESULT_OK, new Intent());
						contextActivity.finish();
						ContextMenu.GoHome( contextActivity );				
						Global.EventList().ColorArray.Remove( event );
						Global.EventListView.SetNeedsUpdate(true);
						Global.EventList().NotifyToDraw("EventColorOnClickListener.byDefault", false);
					}
				});  
				
				builder.show();
			}
		});
		view.setText("A");
		view.setGravity(Gravity.CENTER);
		// The swatch shows the event's current text and background colors.
		view.setTextColor( event.ColorTB.Text );
		view.setBackgroundColor( event.ColorTB.Background );
		
	}
}
