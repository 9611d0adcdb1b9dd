/*
 * Shows a selectable list filled from Global.Store.WSBalanceByList. The chosen IDs are stored
 * '_'-separated under cKeySelectedLists, and an all-selected flag is kept under cKeyAllLists. The
 * static helpers read that stored choice without needing an instance of the preference.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class BalanceByValueSelectPreference extends ListSelectPreference {
	
	static final String cKeyAllLists = "allBalanceByValues";
	static final String cKeySelectedLists = "selectedBalanceByValues";

	public BalanceByValueSelectPreference(Context context, AttributeSet attrs) {
		super(context, cKeySelectedLists, cKeyAllLists, '_', attrs);
		// The preference's own key is the selected-IDs key, so the value it persists is the one
		// GetIDList and IsIDInList read back.
		setKey(cKeySelectedLists);
	}

	@Override
	protected void PopulateList(ViewGroup vListHolder) {
		AbsBalanceList.PopulateList(Global.Store.WSBalanceByList, vListHolder, cKeySelectedLists, '_');
	}
	
	static boolean GetIsAll() {
		return GetIsAll(cKeyAllLists);
	}

	protected static String GetIDList() {
		return ListSelectPreference.GetIDList(cKeySelectedLists, '_');
	}

	/**
	 * Both keys and the same '_' separator used in PopulateList are passed, so lookups match how
	 * the list was written.
	 */
	protected static boolean IsIDInList(String id) {
		return ListSelectPreference.IsIDInList(id,  cKeySelectedLists, cKeyAllLists, '_');
	}

}
