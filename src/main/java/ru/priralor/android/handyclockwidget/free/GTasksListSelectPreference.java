/*
 * Shows a checkbox for each task list from the provider and stores the chosen IDs, joined by '_',
 * under cKeySelectedLists, alongside the cKeyAllTaskLists setting read by GetIsAll. Its static
 * helpers let GTasksEvent.Update read the same selection without a preference instance.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class GTasksListSelectPreference extends ListSelectPreference {
	final static String cKeySelectedLists = "selectedGTasksLists";
	private final static String cKeyAllTaskLists = "allGTasksTaskLists";
	
	public GTasksListSelectPreference(Context context, AttributeSet attrs) {
		super( context, cKeySelectedLists, cKeyAllTaskLists, '_', true, attrs );
		setKey( cKeySelectedLists );
	}

	public static TextUtils.SimpleStringSplitter GetSplitter() { return ListSelectPreference.GetSplitter( cKeySelectedLists, '_' ); }
	public static boolean GetIsAll() { return ListSelectPreference.GetIsAll( cKeyAllTaskLists ); }
	
	@Override
	protected void PopulateList( ViewGroup dataLayout ) {
		Cursor cursor = EventList.GetCursor( GTasksEvent.cListUri, null, null, null, null, true );
		if ( cursor != null ) {
			if ( cursor.getCount() > 0 )
				while ( cursor.moveToNext() )
					AddListCheckBox( "ID", "NAME", dataLayout, cursor, cKeySelectedLists );
			EventList.CloseCursor( cursor );
		}
	}

	static boolean IsIDInList( long id ) { return IsIDInList( id, cKeySelectedLists, cKeyAllTaskLists, '_', true ); }
}
