/*
 * Builds the choices of a list preference from the shopping lists each time its view is created.
 * It adds an extra "empty" choice and makes the first list the default. It disables itself with an
 * explanatory summary when there are no lists or the provider gives no cursor.
 */
package ru.priralor.android.handyclockwidget;

import android.content.Context;
import android.database.Cursor;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LazyShopperListSelectPreference extends ListPreference 
{
	/**
	 * Field initializers run after the superclass constructor, so this holds the summary from the
	 * XML attributes. That summary is restored once lists are available again.
	 */
	private final CharSequence mDefaultSummary = getSummary();

	public LazyShopperListSelectPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {

        Cursor cur = EventList.GetCursor( Shopper.GetLazyShopper().ShopperListsUri, null, null, null, null, true);
        if ( cur != null )
        {
        	if ( cur.getCount() > 0 )
        	{
	        	// One extra slot holds the trailing "empty" choice, whose value is -1.
	        	final CharSequence [] entries = new CharSequence[cur.getCount() + 1];
	           	final CharSequence [] entryValues = new CharSequence[cur.getCount() + 1];
	
	        	int index = 0;
	            while ( cur.moveToNext()  ) 
	            {
	            	entryValues[index] = String.valueOf( cur.getLong( cur.getColumnIndex( LazyShopper._ID ) ) );
	            	// Labels read as the id, a colon and the title, for example "3: Groceries".
	            	entries[index] = entryValues[index] + ": " + cur.getString( cur.getColumnIndex( LazyShopper.LIST_TITLE ) );
	            	index += 1;
	            }
	           	entryValues[index] = String.valueOf( -1 );
            	entries[index] = getContext().getString( R.string.empty );

            	
	        	setDefaultValue( entryValues[0] );
        		setEntries( entries );
	            setEntryValues( entryValues );
	            setEnabled( true );
	            setSummary( mDefaultSummary );
		    }
		    else
		    {
            	setEnabled( false );
            	setSummary( R.string.lazyShopperHasNoList );
		    }
            EventList.CloseCursor(cur);
        }
        else
        {
           	// A null cursor is treated as the shopper app not being installed.
           	setEnabled( false );
        	setSummary( R.string.lazyShopperAppNotInstalled );
        }
	    
	    return super.onCreateView(parent);
	}

}
