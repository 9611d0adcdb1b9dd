/*
 * Connects a shopping-list content provider to the shared shopper base class. The constructor
 * passes that base the provider URIs, package and activity names, preference keys and the
 * not-installed message. It also watches the provider's active list-details URI. The overrides
 * give per-item display text, the items URI for a list id, and a list's title. A change
 * notification, when the shopper preference is on, marks content stale and redraws widgets.
 */
package ru.priralor.android.handyclockwidget;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

public final class LazyShopper extends Shopper.Base
{

	public static final String TITLE = "goods_name";
	public static final String LIST_TITLE = "purchase_name";
	public static final String _ID = "_id";
	public static final String QUANTITY = "quantity";
	public static final String BOUGHT = "is_buy";
	public static final String UNIT_NAME = "unit_name";
	public static final String NOTE = "comments";
	public static final String PRICE = "price";

	public LazyShopper() {
		super( "LazyShopper", 
				"content://com.begemota.lazyshopper/lists/", 
				"com.begemota.lazyshopper", 
				"com.begemota.lazyshopper.PurchaseDetal", 
				"com.begemota.lazyshopper.EditPurchaseDetal", 
				"eventListWidgetShowLazyShopper",  
				"lazyShopperList", 
				"showListLazyShopper", 
				Global.Context.getString( R.string.lazyShopperAppNotInstalled ), 
				"id_purchase" );

		Global.Context.getContentResolver().registerContentObserver( 
				Uri.parse("content://com.begemota.lazyshopper/listdetal/active"), 
				true, 
				mContentObserver );

	}
	
	@Override
	String GetItemContent( Cursor cursor )
	{
		String result = "";
		// Bought items return an empty string.
		if ( cursor.getInt( cursor.getColumnIndex( BOUGHT ) ) == 0 )
		{
			result = cursor.getString( cursor.getColumnIndex( TITLE ) );
			String comment = cursor.getString( cursor.getColumnIndex( NOTE ) );
			if ( comment != null && comment.length() > 0 )
				result += " (" + comment + ")";
			
			Float quantity = cursor.getFloat( cursor.getColumnIndex( QUANTITY ) );
			// A quantity of 0 or 1 shows no multiplier.
			if ( quantity != 1 && quantity != 0 )
			{
				// Formats to one decimal, turns a locale comma into a dot, then drops ".0": 2.5
				// gives " x 2.5", 2.0 gives " x 2".
				result += String.format( " x %.1f", quantity ).replace( ",", "." ).replace( ".0", "" );
				String unit = cursor.getString( cursor.getColumnIndex( UNIT_NAME ) );
				if ( unit != null && unit.length() > 0 )
					result += unit;
			}
		}
		return result;
	}
	
	@Override
	Uri GetListContentUri( long listID )
	{
		Uri result = ContentUris.withAppendedId(Uri.parse("content://com.begemota.lazyshopper/listdetal"), listID);
		return result;
	}

	@Override
	String GetListTitle( long id )
	{
		String result = null;
		// Scans every list row for a matching _id. It returns null when there is no match or when
		// the cursor is null.
		Cursor cur = EventList.GetCursor(Uri.parse("content://com.begemota.lazyshopper/lists/"), null, null, null, null, true);
		if ( cur != null )
		{
			while ( cur.moveToNext() )
				if ( cur.getInt( cur.getColumnIndex( _ID ) ) == id )
				{
					result = cur.getString( cur.getColumnIndex( LIST_TITLE ) );
					break;
				}
			EventList.CloseCursor(cur);
		}
		
		return result;
	}
	
	@Override
	public void onChangeCO(Uri uri) 
	{
		if ( Global.GetPref( KeyEventListWidgetShowShopper, false ) )
		{
			SetNeedsUpdate( true );
			Global.ScrollRemoteFactorySetNeedUpdate();

			// Unlike the call panel, this redraw runs only while the screen is on.
			Widget.DrawAllWidgets( Widget.When.OnlyWhenScreenOn, "LazyShopper.onChange", false);
		}

	}


}
