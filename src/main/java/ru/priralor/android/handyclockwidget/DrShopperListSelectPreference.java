/*
 * A list preference whose choices are rebuilt from a cursor over Shopper's list URI each time its
 * view is created. Each row becomes an entry labelled "id: title" with the row id as its value,
 * followed by one extra entry with value -1. When the cursor has no rows, the preference is
 * disabled with a "no list" summary. When the cursor is null it is disabled with a "not installed"
 * summary.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Context;
import android.database.Cursor;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DrShopperListSelectPreference extends ListPreference {

	/**
	 * Initialized after the super constructor, so it holds the summary from the XML attributes; it
	 * is kept so that summary can be put back after a disabled state replaced it.
	 */
	private final CharSequence mDefaultSummary = getSummary();

	public DrShopperListSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		Cursor cursor = EventList.GetCursor(Shopper.GetDrShopper().ShopperListsUri, null, null, null, null, true);
        if (cursor != null) {
        	if (cursor.getCount() > 0) {
        		int listCounter = 0;
        		CharSequence[] entries;
    			CharSequence[] entryValues;
        		// One slot longer than the row count to hold the -1 entry; with 2 rows the arrays
        		// have length 3, rows fill indices 0 and 1, and -1 goes at index 2.
        		entries = new CharSequence[cursor.getCount() + 1];
        		entryValues = new CharSequence[cursor.getCount() + 1];
    			while (cursor.moveToNext()) {
    				entryValues[listCounter] = String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
    				entries[listCounter] = entryValues[listCounter] + ": " +  cursor.getString(cursor.getColumnIndex("title"));
    				listCounter++;
    			}
    			// extra entry for "no list"
    			entryValues[listCounter] = String.valueOf(-1);
    			entries[listCounter] = this.getContext().getString(R.string.empty);
    			// The default is the first row's id, never the -1 entry, and it is set only when
    			// at least one row exists.
    			this.setDefaultValue(entryValues[0]);
    			this.setEntries(entries);
    			this.setEntryValues(entryValues);
    			this.setEnabled(true);
    			this.setSummary(mDefaultSummary);
        	} else {
        		this.setEnabled(false);
        		this.setSummary(R.string.drShopperHasNoList);
        	}
        	EventList.CloseCursor(cursor);
        } else {
        	this.setEnabled(false);
        	this.setSummary(R.string.drShopperAppNotInstalled);
        }
        // Entries, enabled state and summary are set before the base class builds the view, so the
        // view shows them.
        return super.onCreateView(parent);
	}
}
