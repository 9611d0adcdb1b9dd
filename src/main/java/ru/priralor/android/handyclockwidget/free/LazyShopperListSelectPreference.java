/*
 * Builds its choices from the shopping lists each time its view is created and adds a final
 * "empty" choice with value -1. When there are no lists, or the provider gives no cursor, it
 * disables itself and shows an explanatory summary.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.database.Cursor;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LazyShopperListSelectPreference extends ListPreference {
	/**
	 * Captured once at construction, so the original summary can be restored after an error
	 * summary replaced it.
	 */
	private final CharSequence mDefaultSummary = getSummary();

	public LazyShopperListSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		Cursor aCursor = EventList.GetCursor( Shopper.GetLazyShopper().ShopperListsUri, null, null, null, null, true );
		if ( aCursor != null ) {
			if ( aCursor.getCount() > 0 ) {
				// One extra slot holds the trailing "empty" choice.
				CharSequence[] entries = new CharSequence[aCursor.getCount() + 1];
				CharSequence[] entryValues = new CharSequence[aCursor.getCount() + 1];
			
				int aIndex = 0;
				while ( aCursor.moveToNext() ) {
						// Each choice reads "id: title", for example "3: Weekly".
						entryValues[aIndex] = String.valueOf(aCursor.getLong( aCursor.getColumnIndex(LazyShopper._ID)));
						entries[aIndex] = entryValues[aIndex] + ": " + aCursor.getString( aCursor.getColumnIndex(LazyShopper.LIST_TITLE)); 
						aIndex++;
				}
				entryValues[aIndex] = String.valueOf(-1);
				entries[aIndex] = getContext().getString( R.string.empty ); 
					
				// The default is the first list's ID.
				setDefaultValue( entryValues[0] );
				setEntries( entries );
				setEntryValues( entryValues );
				setEnabled( true );
				setSummary( mDefaultSummary );
			}
			else {
				setEnabled( false );
				setSummary( R.string.lazyShopperHasNoList );
			}
			EventList.CloseCursor(aCursor);
		}
		else {
			setEnabled( false );
			setSummary( R.string.lazyShopperAppNotInstalled );
		}		
			
		// The choices are set before super builds the view, so the row reflects the current lists.
		return super.onCreateView(parent);
	}
}
