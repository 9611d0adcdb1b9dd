/*
 * A preference for choosing TickTick projects. The chosen IDs are stored joined by '_' under
 * selectedTickLists, and an "all" flag under its own key. TickTaskEvent.Update reads them through
 * the static GetSplitter, GetIsAll and IsIDInList helpers. PopulateList adds one checkbox per row
 * from the project URI, using its ID and NAME columns.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class TickTaskListSelectPreference extends ListSelectPreference
{
	static final String cKeySelectedLists = "selectedTickLists";
	private static final String cKeyAllTaskLists = "allTickTaskLists";

	public TickTaskListSelectPreference( Context context, AttributeSet attrs )
    {
    	super( context, cKeySelectedLists, cKeyAllTaskLists, '_', true, attrs );
    	super.setKey(cKeySelectedLists);
    }
	public static TextUtils.SimpleStringSplitter GetSplitter() { return ListSelectPreference.GetSplitter( cKeySelectedLists, '_' ); }
	public static boolean GetIsAll() { return ListSelectPreference.GetIsAll( cKeyAllTaskLists ); }

    @Override
    protected void PopulateList( ViewGroup listContainer )
    {
		Cursor c = EventList.GetCursor( TickTickProvider.PROJECT_URI, null, null, null, null, true );
		if ( c != null )
		{
			// A null or empty cursor adds no checkboxes.
			if ( c.getCount() > 0 )
			{
				while ( c.moveToNext() )
					AddListCheckBox( "ID", "NAME", listContainer, c, cKeySelectedLists );
			}
			EventList.CloseCursor( c );
		}
    }
	static boolean IsIDInList( long ID )
	{
		return IsIDInList( ID, cKeySelectedLists, cKeyAllTaskLists, '_', true  );
	}
}
