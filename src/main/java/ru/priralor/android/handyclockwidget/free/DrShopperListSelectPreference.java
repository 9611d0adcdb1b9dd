/*
 * A list preference that rebuilds its choices from the shopping app's lists each time its view is
 * created. Each list becomes an "id: title" entry valued by its id, followed by a final empty
 * entry valued -1. With no lists the preference is disabled and shows a no-lists summary. With a
 * null cursor it is disabled and shows the not-installed summary.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.database.Cursor;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DrShopperListSelectPreference extends ListPreference {

	/**
	 * Field initializers run after the super constructor, so this captures the summary from the
	 * XML attributes and can restore it after a warning summary replaced it.
	 */
	private final CharSequence mDefaultSummary = getSummary();

	public DrShopperListSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		Cursor cursor = EventList.GetCursor( Shopper.GetDrShopper().ShopperListsUri, null, null, null, null, true );
		if( cursor != null ) {
			if ( cursor.getCount() > 0 ) {
				// One slot larger than the row count to hold the trailing -1 entry.
				CharSequence[]  entries  = new CharSequence[ cursor.getCount() + 1 ];  
				CharSequence[]  entryValues  = new CharSequence[ cursor.getCount() + 1 ];
				int i = 0;
				while( cursor.moveToNext() ) {
					entryValues[i] = String.valueOf(cursor.getLong( cursor.getColumnIndex("_id") ));
					entries[i] = entryValues[i] + ": " + cursor.getString( cursor.getColumnIndex("title")) ;
					i++;
				}
				entryValues[i] = String.valueOf(-1);
				entries[i] = getContext().getString(R.string.empty);
				// The first list's id becomes the default, so an unset preference picks the first
				// list rather than the empty entry.
				setDefaultValue(entryValues[0]);
				setEntries(entries);
				setEntryValues(entryValues);
				setEnabled(true);
				setSummary(mDefaultSummary);
			} else {
				this.setEnabled(false);
				setSummary(R.string.drShopperHasNoList);
			}
			EventList.CloseCursor(cursor);			
		} else {
			this.setEnabled(false);
			setSummary(R.string.drShopperAppNotInstalled);			
		}
		return super.onCreateView(parent);
	}	    

}
