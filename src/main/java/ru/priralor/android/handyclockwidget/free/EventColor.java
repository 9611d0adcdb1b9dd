/*
 * Keeps per-event color overrides in one preference string. Each item is written as
 * "class;id;text;background;caption;" and items are joined with "_". ColorArray parses that string
 * when built, logging and skipping items that fail to parse, and rewrites it after every change.
 * Setting or removing a color matches items by class name and caption, recreates every listed
 * event with the same caption, and marks the event list for redraw. CreateEventColorView adds a
 * small swatch that opens a color dialog.
 */
package ru.priralor.android.handyclockwidget.free;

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
import java.util.Iterator;

class EventColor implements Serializable {

	private static final String Key = "eventColorList";
	private static final int cColorViewHeight = 30;
	
	class EventColorItem implements Serializable {
		String ClassName = "";
		long ID = -1;
		String Caption = "";
		ColorTB Color = new ColorTB();
		EventColorItem(String str) {
			// Fields 0 to 2 are required, and a missing or non-numeric one throws to the caller.
			// Background falls back to 0 if absent or unparsable, and caption stays empty if
			// absent. Example: "Cal;7;-1;0;Meeting;" gives class Cal, id 7, text -1, background 0
			// and caption Meeting.
			String[] arr = TextUtils.split( str, ";" );
			ClassName = arr[ 0 ];
			ID = Long.parseLong(arr[ 1 ]);
			Color.Text = Integer.parseInt(arr[ 2 ]);
			Color.Background = 0;
			if ( arr.length > 3 ) {
				try {
					Color.Background = Integer.parseInt(arr[ 3 ]);
				} catch (NumberFormatException e) {}
			}
			if ( arr.length > 4 )
				Caption = arr[ 4 ];
		}
		EventColorItem(String className, long id, String caption, ColorTB color) {
			this.ClassName = className;
			this.ID = id;
			this.Caption = caption;
			// The color is cloned so that later changes to the caller's object do not alter the
			// stored override.
			this.Color = color.clone();
		}
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			final String separator = ";";
			result.append(this.ClassName + separator).
				append(String.valueOf(this.ID) + separator).
				append(String.valueOf(this.Color.Text) + separator).
				append(String.valueOf(this.Color.Background) + separator).
				append(this.Caption + separator);
			return result.toString();
		}
	}

	public class ColorArray extends ArrayList< EventColorItem > {
		private static final long serialVersionUID = 1L;
		public ColorArray() {
			// An empty stored string splits to no parts and leaves the list empty; any part whose
			// parse throws is logged and left out.
			for(String s : TextUtils.split(Global.Prefs_2.getString( Key, "" ), "_") )
				try {
					add(new EventColorItem( s ));
				} catch (Exception e) {
					DebugApp.AddErrorToLog( null, e );
				}
		}
		void Remove(Event event) {
			FindAndRemove( event.ClassName, event.GetCaptionForColor() );
			Save();
			// The event falls back to a clone of its default color, so editing it cannot change
			// the default.
			event.mColorTB = event.DefaultColor.clone();
			RecreateAllEventWith(event.GetCaptionForColor());
			Global.EventListView.SetNeedsUpdate();
			event.InvalidateCache();
		}
		private void FindAndRemove(String className, String Caption) {
			// The caption is normalized before comparing, and the iterator's own remove deletes
			// every matching item without a concurrent modification error.
			Caption = Global.GetEventArrayItemCaption(Caption);
			for (Iterator<EventColorItem> iterator = this.iterator(); iterator.hasNext();) {
				EventColorItem item = iterator.next();
			    if ( item.Caption.equals(Caption) && item.ClassName.equals(className) ) {
			        iterator.remove();
			    }
			}
		}
		public void Clear() {
			this.clear();
			Save();
		}
		void SetEventColor(Event event, ColorTB aColor) {
			String caption = event.GetCaptionForColor();
			// The event's id is stored, but matching on later set, remove and lookup uses only
			// class name and caption.
			SetEventColorInner(event.ClassName, event.ID, caption, aColor);
			RecreateAllEventWith(caption);
			Global.EventListView.SetNeedsUpdate();
			event.InvalidateCache();
			Global.EventList().NotifyToDraw("SetEventColor", false, true);
		}
		
		public void SetEventColorInner(String className, long ID, String caption, ColorTB aColor) {
			// Any existing entry for this class and normalized caption is dropped before the new
			// one is added and the string saved.
			FindAndRemove( className, caption );
			this.add(new EventColorItem( className, ID, caption, aColor ));
			Save();
		}
		private void Save() {
			StringBuilder result = new StringBuilder();
			for(EventColorItem item : this) 
				if ( !item.Color.IsEmpty() )
					result.append(item.toString() + "_");
			Global.SetPrefAsync(Key, result.toString());
		}
		public ColorTB GetEventColor(String className, String Caption) {
			ColorTB result = new ColorTB();
			// A copy is iterated so that changes made to the list meanwhile do not disturb the
			// loop. A clone of the match is returned, or a fresh ColorTB when none matches.
			for (EventColorItem item : (ArrayList<EventColorItem>)this.clone())
			    if ( item.Caption.equals(Caption) && item.ClassName.equals(className) ) 
			        return item.Color.clone();
			return result;
		}
	}

	private void RecreateAllEventWith(String caption) {
			// Matches are gathered first and recreated afterwards, so RecreateEvent does not run
			// while List is being iterated.
			ArrayList<Event> list = new ArrayList<Event>();
			String text = Global.GetEventArrayItemCaption(caption);
			for( Event event: Global.EventList().List )
				if ( event.GetCaptionForColor().equals(text) ) 
					list.add(event);
			for( Event event: list )
				Global.EventList().RecreateEvent(event, event, event.ID);
	}


	
	public static void CreateEventColorView( LinearLayout layout, ContextMenu context, Event event  ) {
		LinearLayout LayoutColor = new LinearLayout(context);
		final int padding = 2;
		LayoutColor.setPadding(padding, padding, padding, padding);
		LayoutColor.setBackgroundColor( Color.BLACK );
		// A 30 dp square whose 2 px black padding frames the swatch.
		layout.addView(LayoutColor, MainActivity.DpToPx(cColorViewHeight), MainActivity.DpToPx(cColorViewHeight));
		final TextView ColorView = new TextView(context);
		class EventColorOnClickListener implements android.view.View.OnClickListener {
			ContextMenu ContextActivity;
			Event mEvent;
			EventColorOnClickListener(Event event, ContextMenu context) {
				mEvent = event;
				ContextActivity = context;
			}
			@Override
			public void onClick(View arg0) {
				final ColorDialog colorDialog  = new ColorDialog(
						ContextActivity, mEvent.mColorTB, 
						true,
						true,
						true, 
						mEvent.GetEventCaption(false, false, false)
				);
				AlertDialog.Builder builder = colorDialog.CreateBuilder();
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The context-menu activity is finished and the home screen shown before
						// the new color is stored and redrawn.
						ContextActivity.setResult( Activity.RESULT_OK, new Intent() );
						ContextActivity.finish();
						ContextMenu.GoHome(ContextActivity);
						Global.EventList().ColorArray.SetEventColor(mEvent, colorDialog.mColor);
					}
				});
				builder.setNeutralButton(R.string.byDefault, new DialogInterface.OnClickListener() {
					@Override	public void onClick(DialogInterface dialog, int id) {
						ContextActivity.setResult( Activity.RESULT_OK, new Intent() );
						ContextActivity.finish();
						ContextMenu.GoHome(ContextActivity);
						// The default button removes the override, which also restores the event's
						// default color.
						Global.EventList().ColorArray.Remove(mEvent);
						Global.EventListView.SetNeedsUpdate();
						Global.EventList().NotifyToDraw("EventColorOnClickListener.byDefault", false, true);
					}
				});
				builder.show();
			}
		}
		ColorView.setOnClickListener(new EventColorOnClickListener(event, context));
		LayoutColor.addView(ColorView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ColorView.setText("A");
		ColorView.setGravity(Gravity.CENTER);
		// The swatch shows the event's current text and background colors on the letter A.
		ColorView.setTextColor(event.mColorTB.Text);
		ColorView.setBackgroundColor(event.mColorTB.Background);
	}

}
