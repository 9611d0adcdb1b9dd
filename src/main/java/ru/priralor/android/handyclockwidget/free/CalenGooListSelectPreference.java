/*
 * Lets the user choose which CalenGoo task lists feed the event list. PopulateList adds one
 * checkbox per row of the CalenGoo task-lists provider, keyed by tasklist_id and labelled by
 * tasklist_name. IsIDInList is what CalenGooEvent.Update uses to filter tasks. Selected IDs are
 * kept '_'-separated under cKeySelectedLists, with the all-lists flag under cKeyAllTaskLists.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CalenGooListSelectPreference extends ListSelectPreference {
	private static final String cKeyAllTaskLists = "allCalenGooTaskLists";
	static final String cKeySelectedLists = "selectedCalenGooLists";

	public CalenGooListSelectPreference(Context context, AttributeSet attrs) {
		super(context, cKeySelectedLists, cKeyAllTaskLists, '_', true, attrs);
		setKey(cKeySelectedLists);
		
		
	}
	
    public static TextUtils.SimpleStringSplitter GetSplitter() {
    	return ListSelectPreference.GetSplitter( cKeySelectedLists, '_' );
	}

	public static boolean GetIsAll() {
		return ListSelectPreference.GetIsAll( cKeyAllTaskLists );
	}
	
	@Override
	protected void PopulateList( ViewGroup vListHolder ) {
        Cursor cur = EventList.GetCursor( CalenGooEvent.cListUri, null, null, null, null, true );
        if ( cur != null ) {
	        // A fresh cursor sits before the first row, so the first moveToNext reaches row one
	        // and every row gets a checkbox.
	        if ( cur.getCount() > 0 ) {
	    	    while ( cur.moveToNext() ) 
	    	    	AddListCheckBox( CalenGooEvent.cListIDFieldName, CalenGooEvent.cListNameFieldName, vListHolder, cur, cKeySelectedLists );
	        }

	        EventList.CloseCursor( cur );
        }
        
	}

	public static boolean IsIDInList(int listID) {
		boolean Result = false;
		String str = String.valueOf( listID );
		// When the all flag is set every ID matches without reading the list. Otherwise the ID, as
		// a decimal string, must equal one '_'-separated entry exactly, so 12 does not match an
		// entry of 123.
		if ( !ListSelectPreference.GetIsAll( cKeyAllTaskLists ) ) {
			for ( String s: GetSplitter( cKeySelectedLists, '_' ) )
				if ( s.equals( str ) ) {
					Result = true;
					break;
				}
		} else 
			Result = true;
		
		return Result;
	}

}
