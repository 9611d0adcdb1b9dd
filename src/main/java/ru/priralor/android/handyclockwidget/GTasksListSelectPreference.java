/*
 * Lets the user choose which GTasks task lists are shown, storing the chosen ids under
 * selectedGTasksLists joined by '_' and an all-lists flag under allGTasksTaskLists;
 * GTasksEvent.Update reads both through the static helpers here.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class GTasksListSelectPreference extends ListSelectPreference {

	private final static String cKeyAllTaskLists = "allGTasksTaskLists";
	final static String cKeySelectedLists = "selectedGTasksLists";
	
	public GTasksListSelectPreference( Context context, AttributeSet attrs) {
		super( context, cKeySelectedLists, cKeyAllTaskLists, '_', attrs );
		setKey( cKeySelectedLists );
	}
	
	public static TextUtils.SimpleStringSplitter GetSplitter() {
		return ListSelectPreference.GetSplitter( cKeySelectedLists, '_' );
	}
	
	public static boolean GetIsAll() {
		return ListSelectPreference.GetIsAll( cKeyAllTaskLists );
	}
	
	@Override void PopulateList( ViewGroup aGroup ) {
		
		Cursor aCur = EventList.GetCursor( GTasksEvent.cListUri, null, null, null, null, true ); 
		if( aCur != null ) {
			// Each list row becomes a checkbox built from its ID and NAME columns; a null cursor
			// leaves the group empty.
			if( aCur.getCount() > 0) {
				while( aCur.moveToNext() ) 
					AddListCheckBox( "ID", "NAME", aGroup, aCur, cKeySelectedLists );
			}
			EventList.CloseCursor( aCur );
		}
	}

	static boolean IsIDInList( long aID ) {
		return ListSelectPreference.IsIDInList( aID, cKeySelectedLists, cKeyAllTaskLists, '_' );
	}
}
