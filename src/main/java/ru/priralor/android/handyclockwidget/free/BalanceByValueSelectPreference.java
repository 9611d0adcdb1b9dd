/*
 * Multi-select preference for which balance values are shown. Its entries come from the shared
 * balance list, and its static helpers read the stored selection, which uses '_' as the separator
 * and a separate key for the "all" flag.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class BalanceByValueSelectPreference extends ListSelectPreference {
		
	static final String cKeySelectedLists = "selectedBalanceByValues";
	private static final String cKeyAllLists = "allBalanceByValues";
	
	public BalanceByValueSelectPreference(Context context, AttributeSet attrs) {
		super(context, cKeySelectedLists, cKeyAllLists, '_', true, attrs );
		// The key is set explicitly so that the selection is saved under the same key that the
		// static helpers read.
		this.setKey(cKeySelectedLists);
	}

	@Override
	protected void PopulateList( ViewGroup entries ) {
		AbsBalanceList.PopulateList( Global.Store.WSBalanceByList, entries, cKeySelectedLists, '_' );
	}
	static boolean GetIsAll() { return GetIsAll( cKeyAllLists ); }
	protected static String GetIDList() { return GetIDList( cKeySelectedLists, '_' ); }
	static boolean IsIDInList( String id ) { return IsIDInList( id, cKeySelectedLists, cKeyAllLists, '_', true ); }


}
