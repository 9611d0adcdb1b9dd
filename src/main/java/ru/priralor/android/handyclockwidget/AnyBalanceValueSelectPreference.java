/*
 * Preference that stores which balance values the widget shows, as an ID list joined by ';' plus a
 * separate all flag. The static helpers bind the shared ListSelectPreference logic to these keys,
 * and AnyBalanceList uses them to filter counters.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class AnyBalanceValueSelectPreference extends ListSelectPreference {
	public AnyBalanceValueSelectPreference( Context context, AttributeSet attrs ) {
		super( context, cKeySelectedLists, cKeyAllLists, cSeparator, attrs );
		setKey( cKeySelectedLists );
	}

	static final char cSeparator = ';';
	static final String cKeySelectedLists = "selectedAnyBalanceValues";
	static final String cKeyAllLists = "allAnyBalanceValues";

	@Override
	protected void PopulateList( ViewGroup list ) {
		AbsBalanceList.PopulateList( Global.Store.WSAnyBalanceList, list, cKeySelectedLists, cSeparator );
	}

	static boolean GetIsAll() {
		return GetIsAll( cKeyAllLists );
	}
	protected static String GetIDList() {
		return GetIDList( cKeySelectedLists, cSeparator );
	}
	/**
	 * True when the all flag is set or the ID appears in the stored list.
	 */
	protected static boolean IsIDInList( String id ) {
		return IsIDInList( id, cKeySelectedLists, cKeyAllLists, cSeparator );
	}
}
