/*
 * Adapts a shopping-list app's content provider to the Shopper.Base framework. The constructor
 * hands the provider's lists URI, launch targets, preference keys and not-installed message to the
 * base, then passes that URI to Register. GetListContentUri builds one list's items URI,
 * GetListTitle looks up a list's title by id, and GetItemContent turns one item row into display
 * text. When onChangeCO is called, widgets are flagged and redrawn only if the shopper preference
 * is on.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

final public class DrShopper extends Shopper.Base{
	public static final String TITLE = "title";
	public static final String PRICE = "price";
	public static final String LIST_ID = "list_id";
	public static final String _ID = BaseColumns._ID;
	private static final String BOUGHT = "bought";
	private static final String QTTY = "qtty";
	private static final String NOTE = "note";
	public static final String PackageName = "com.zetriva.drshopper";
	public static final String ClassName = PackageName + ".ShoppingList";
	public DrShopper() {
		super("DrShopper", "content://com.zetriva.drshopperdata/lists", 
				PackageName, 
				ClassName,
				"com.zetriva.drshopper.AddItems", 				
				"eventListWidgetShowDrShopper", 
				"drShopperList", 
				"showListDrShopper", 
				Global.Context.getString(R.string.drShopperAppNotInstalled), 
				BaseColumns._ID);
		this.Register(this.ShopperListsUri);
	}	
	@Override
	Uri GetListContentUri(long ListID) {
		// The list id is appended and then the items segment, so list 5 maps to .../lists/5/items.
		return Uri.withAppendedPath(ContentUris.withAppendedId(this.ShopperListsUri, ListID), "items");
	}	
	@Override
	String GetListTitle( long ListID ) {
		String Result = null;
		// All lists are queried with no selection and scanned linearly for the id; the result
		// stays null if the cursor is null or no row matches.
		Cursor cursor = EventList.GetCursor( this.ShopperListsUri, null, null, null, null, true );
		if( cursor != null ) {
			while( cursor.moveToNext() ) {
				if ( cursor.getLong( cursor.getColumnIndex(_ID) ) == ListID ) {
					Result = cursor.getString( cursor.getColumnIndex(TITLE)) ;
					break;
				}
				
			}
			// Reached after the break as well, so the cursor is closed whether or not a match was
			// found.
			EventList.CloseCursor(cursor);			
		}
		return Result;
	}


	@Override
	String GetItemContent(Cursor cursor) {
		String Result = "";
		// Bought items yield an empty string, so only unbought items produce text.
		if ( cursor.getInt(cursor.getColumnIndex(BOUGHT)) == 0 ) { //not bought
			Result = cursor.getString( cursor.getColumnIndex(TITLE) );
			String note = cursor.getString( cursor.getColumnIndex(NOTE) );
			if ( note != null && note.length() > 0 )
				Result += " (" + note + ")";
			double qtty = cursor.getDouble( cursor.getColumnIndex(QTTY) );
			// A quantity of 0 or 1 adds nothing. Otherwise it is formatted with one decimal, a
			// locale comma becomes a dot, and ".0" is dropped, so 2 gives " x 2" and 1.5 gives " x
			// 1.5".
			if( qtty != 1 && qtty != 0 )
				Result += String.format(" x %.1f", qtty).replace(",",".").replace(".0", "");
		}
		return Result;
	}
	@Override
	public void onChangeCO(Uri uri) {
		if ( Global.GetPref(KeyEventListWidgetShowShopper, false ) ) {
			this.SetNeedsUpdate();
			Global.ScrollRemoteFactorySetNeedUpdate();
			Widget.DrawAllWidgets( Widget.When.OnlyWhenScreenOn, "DrShopper.onChange", false );
		}
	}
}
