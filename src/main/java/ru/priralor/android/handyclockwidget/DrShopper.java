/*
 * Adapts the shopping-list base class to one external app's content provider. The constructor
 * passes that app's URIs, package, activity names and preference keys to Shopper.Base, then
 * registers an observer on the lists URI and everything under it. The overrides build item URIs,
 * look up list titles and format items that are not yet bought. Provider changes mark the data
 * stale and redraw widgets, but only while this list is enabled.
 */
package ru.priralor.android.handyclockwidget;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

final public class DrShopper extends Shopper.Base
{
	public static final String ClassName = "com.zetriva.drshopper.ShoppingList";
	public static final String PackageName = "com.zetriva.drshopper";
	
	public static final String TITLE = "title";
	public static final String _ID 	= "_id";
	public static final String LIST_ID = "list_id";
	public static final String NOTE = "note";
	public static final String BOUGHT = "bought";
	public static final String PRICE = "price";
	public static final String QTTY = "qtty";

	public DrShopper()
	{
		super( "DrShopper", "content://com.zetriva.drshopperdata/lists", "com.zetriva.drshopper", "com.zetriva.drshopper.ShoppingList",
				"com.zetriva.drshopper.AddItems", "eventListWidgetShowDrShopper", "drShopperList", "showListDrShopper",  Global.Context.getString( R.string.drShopperAppNotInstalled ), _ID );

		Global.Context.getContentResolver().registerContentObserver( ShopperListsUri, true, mContentObserver );
	}
	
	@Override
	Uri GetListContentUri( long listID )
	{
		// For listID 5 this gives ShopperListsUri/5/items.
		return Uri.withAppendedPath( ContentUris.withAppendedId( ShopperListsUri, listID ), "items");
	}

	@Override
	String GetListTitle( long id )
	{
		String result = null;
		// Scans every list row for the id instead of querying by it. Returns null when the cursor
		// is null or no row matches.
		Cursor cur = EventList.GetCursor( ShopperListsUri, null, null, null, null, true );
		if ( cur != null )
		{
			while (cur.moveToNext()) {
	            if ( cur.getLong( cur.getColumnIndex(DrShopper._ID)) == id )
	            {
	            	result = cur.getString( cur.getColumnIndex( DrShopper.TITLE ));
	            	break;
	            }
	        }
	        EventList.CloseCursor( cur );
		}
		return result;
	}

	@Override
	String GetItemContent( Cursor cursor )
	{
		String result = "";
		 // Bought items give an empty string. Otherwise the result is the title, the note in
		 // parentheses if present, then the quantity unless it is 0 or 1. A quantity of 2.5
		 // becomes " x 2.5"; 3 is formatted as " x 3.0", and removing ".0" leaves " x 3". Locale
		 // commas become points first.
		 if ( cursor.getInt( cursor.getColumnIndex(BOUGHT)) == 0)
		 {
	         result = cursor.getString( cursor.getColumnIndex(TITLE) );
	         
	         String comment = cursor.getString( cursor.getColumnIndex(NOTE) );
	         if ( comment != null && comment.length() > 0 )
	        	 result += " (" + comment + ")";
	         double quantity = cursor.getDouble( cursor.getColumnIndex(QTTY) );
	         if ( ( quantity != 1 ) && ( quantity != 0 ))
	        	 result += String.format(" x %.1f", quantity).replace(",", ".").replace(".0", "");
	     }
		return result;
	}

	@Override
	public void onChangeCO(Uri uri) 
	{
		// Provider changes are ignored while this shopper list is hidden from the event list.
		if ( Global.GetPref( KeyEventListWidgetShowShopper, false) )
		{
			SetNeedsUpdate( true );
			Global.ScrollRemoteFactorySetNeedUpdate();
			Widget.DrawAllWidgets( Widget.When.OnlyWhenScreenOn, "DrShopper.onChange", false );
		}
	}

}
