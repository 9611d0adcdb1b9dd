/*
 * Preference for choosing TickTick projects. It fills its layout with one checkbox per row of the
 * provider's project table and stores the choice under "selectedTickLists" as ids joined by '_',
 * with a separate "allTickTaskLists" flag. Its static helpers let TickTaskEvent read the same keys
 * and separator without an instance.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class TickTaskListSelectPreference extends ListSelectPreference {
    static final String cKeySelectedLists = "selectedTickLists";
    private static final String cKeyAllTaskLists = "allTickTaskLists";

    public TickTaskListSelectPreference(Context ownerContext, AttributeSet attrs) {
        super( ownerContext, cKeySelectedLists, cKeyAllTaskLists, '_', attrs );
        setKey( cKeySelectedLists );
    }
    public static TextUtils.SimpleStringSplitter GetSplitter() { return GetSplitter( cKeySelectedLists, '_' ); }
    public static boolean GetIsAll(){ return GetIsAll( cKeyAllTaskLists ); }

    @Override
    void PopulateList(ViewGroup TheLayout) {
        // The count check skips the loop for an empty cursor; each checkbox takes its id from "ID"
        // and its label from "NAME".
        Cursor cur = EventList.GetCursor( TickTickProvider.PROJECT_URI, null, null, null, null, true );
        if ( cur != null ) {
            if ( cur.getCount() > 0 ) {
                while ( cur.moveToNext() ) {
                    AddListCheckBox("ID", "NAME", TheLayout, cur, cKeySelectedLists );
                }
            }
            EventList.CloseCursor( cur );
        }
    }

    static boolean IsIDInList( long id ){
        return IsIDInList( id, cKeySelectedLists, cKeyAllTaskLists, '_' );
    }
}
