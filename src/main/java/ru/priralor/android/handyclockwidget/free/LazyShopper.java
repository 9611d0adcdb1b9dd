/*
 * An adapter that reads an external shopping-list app's content provider and turns its rows into
 * widget text. The constructor passes the provider URIs, package and activity names and preference
 * keys to Shopper.Base. It also observes the provider's active list detail URI. GetItemContent
 * formats one item row, GetListContentUri and GetListTitle locate a list by ID, and onChangeCO
 * redraws the widgets when the feature is enabled.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

public final class LazyShopper extends Shopper.Base {
    public static final String PRICE = "price";
    public static final String LIST_TITLE = "purchase_name";
    private static final String QUANTITY = "quantity";
    private static final String TITLE = "goods_name";
    private static final String UNIT_NAME = "unit_name";
    private static final String BOUGHT = "is_buy";
    public static final String _ID = "_id";
    private static final String NOTE = "comments";

    public LazyShopper() {
        super(
                "LazyShopper",
                "content://com.begemota.lazyshopper/lists/",
                "com.begemota.lazyshopper",
                "com.begemota.lazyshopper.PurchaseDetal",
                "com.begemota.lazyshopper.EditPurchaseDetal",
                "eventListWidgetShowLazyShopper",
                "lazyShopperList",
                "showListLazyShopper",
                Global.Context.getString(R.string.lazyShopperAppNotInstalled),
                "id_purchase");
        Register( Uri.parse("content://com.begemota.lazyshopper/listdetal/active" ) );
    }

    @Override
    String GetItemContent(Cursor theCursor) {
        // Bought items produce an empty string instead of a title.
        int aBought = theCursor.getInt( theCursor.getColumnIndex(BOUGHT));

        if ( aBought != 0 )
            return "";

        String aTitle = theCursor.getString( theCursor.getColumnIndex(TITLE));

        String aNote = theCursor.getString( theCursor.getColumnIndex(NOTE));
        // A non-empty note is appended in parentheses, for example "Milk (skimmed)".
        if ( aNote != null && aNote.length() > 0 )
            aTitle = aTitle + " (" + aNote + ")";

        Float aQuan = theCursor.getFloat( theCursor.getColumnIndex(QUANTITY));

        // Quantities of 0 and 1 are left out of the text.
        if ( aQuan != 1 && aQuan != 0 ) {
            // Formatting 2.0 gives " x 2.0", which the replaces turn into " x 2". In a
            // comma-decimal locale, 1.5 gives " x 1,5", which becomes " x 1.5". The unit follows
            // with no space, as in "x 2kg".
            aTitle = aTitle + String.format(" x %.1f", aQuan ).replace(",", ".").replace(".0", "");

            String aUnit = theCursor.getString( theCursor.getColumnIndex(UNIT_NAME));
            if (aUnit != null && aUnit.length() > 0)
                aTitle = aTitle + aUnit;
        }

        return aTitle;
    }

    @Override
    Uri GetListContentUri(long theListID) {
        return ContentUris.withAppendedId( Uri.parse("content://com.begemota.lazyshopper/listdetal"), theListID );
    }

    @Override
    String GetListTitle(long theListID)    {
        String aResult = null;
        // The query has no selection, so every list is scanned for the ID. The method returns null
        // when the ID is not found or the cursor is null.
        Cursor aCursor = EventList.GetCursor( Uri.parse("content://com.begemota.lazyshopper/lists/"), null, null, null, null, true  );
        if (aCursor != null) {
        	while (  aCursor.moveToNext() ) {
	            if ( aCursor.getInt( aCursor.getColumnIndex( _ID )) == theListID ) {
					aResult = aCursor.getString( aCursor.getColumnIndex( LIST_TITLE )); 
	                break;
	            }
        	}
	    	EventList.CloseCursor(aCursor); 
        }
        return aResult;
    }
	@Override 
	public void onChangeCO(Uri thenChangedUri)
	{
		// Changes are ignored while the feature's preference is off. The redraw happens only when
		// the screen is on.
		if (Global.GetPref( KeyEventListWidgetShowShopper, false) ) {
        	SetNeedsUpdate();
        	Global.ScrollRemoteFactorySetNeedUpdate();
    		Widget.DrawAllWidgets( Widget.When.OnlyWhenScreenOn, "LazyShopper.onChange", false );
		}
	}
}
