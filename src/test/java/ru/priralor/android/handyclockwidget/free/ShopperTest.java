/*
 * Fills fake provider tables under the two shopping apps' URIs, sets the preferences that pick
 * which lists show, starts the app and checks the scroll widget's text. Lists seeds the same data
 * for both tests. The expected strings trace how items render: bought rows and a blank title are
 * dropped, a quantity of 0 shows no "x", a fractional one keeps its decimals, and notes or units
 * follow the name.
 */
package ru.priralor.android.handyclockwidget.free;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShopperTest {
	static final String DRSHOPPER = "content://com.zetriva.drshopperdata/lists";
	/**
	 * This is the authority root with a trailing slash, so the table paths are appended to it.
	 */
	static final String LAZYSHOPPER = "content://com.begemota.lazyshopper/";

	static void Lists() throws Exception {
		Steps.Insert( DRSHOPPER, Steps.Row( "_id", 1, "title", "Groceries" ), Steps.Row( "_id", 2, "title", "Garden" ) );
		Steps.Insert( DRSHOPPER + "/1/items", Steps.Row( "title", "Milk", "note", "2%", "qtty", 2, "bought", 0 ),
				Steps.Row( "title", "Eggs", "qtty", 1, "bought", 1 ), Steps.Row( "title", " ", "qtty", 1, "bought", 0 ),
				Steps.Row( "title", "Flour", "qtty", 2.5, "bought", 0 ), Steps.Row( "title", "Bread", "qtty", 0, "bought", 0 ) );
		Steps.Insert( LAZYSHOPPER + "lists", Steps.Row( "_id", 7, "purchase_name", "Home" ) );
		Steps.Insert( LAZYSHOPPER + "listdetal/7", Steps.Row( "goods_name", "Soap", "quantity", 3, "unit_name", "pcs", "is_buy", 0 ),
				Steps.Row( "goods_name", "Towel", "comments", "blue", "quantity", 1, "is_buy", 0 ), Steps.Row( "goods_name", "Sponge", "quantity", 1, "is_buy", 1 ) );
	}

	/** Lists of Dr.Shopper and LazyShopper chosen in the settings reach the scroll widget with their unbought items. */
	@Test
	public void shoppingListsReachTheWidget() throws Exception {
		Steps.Prefs( "eventListWidgetShowDrShopper", true, "drShopperList1", "1", "showListDrShopper1", true,
				"eventListWidgetShowLazyShopper", true, "lazyShopperList1", "7", "showListLazyShopper1", true );
		Lists();
		Steps.StartApp();
		String widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "DrShopper - Groceries: Milk (2%) x 2, Flour x 2.5, Bread" ) );
		assertTrue( widget, widget.contains( "LazyShopper - Home: Soap x 3pcs, Towel (blue)" ) );
	}

	/** The item limit ends the list with "...", a list that is gone says so, the app's name can be left out, and an item the app adds shows up. */
	@Test
	public void listRules() throws Exception {
		// List id 9 matches no inserted list, so that slot shows the not-found text. At most 2
		// items are shown, and the app's name is left off the found list's caption.
		Steps.Prefs( "eventListWidgetShowDrShopper", true, "drShopperList1", "1", "showListDrShopper1", true, "drShopperList2", "9", "showListDrShopper2", true,
				"eventListWidgetShowLazyShopper", true, "lazyShopperList1", "7", "showListLazyShopper1", true, "shopListContentMaxItems", "2", "showShopperType", false );
		Lists();
		Steps.StartApp();
		String widget = Steps.ScrollWidgetText();
		// Groceries has three unbought items, so the limit of 2 cuts after Flour and adds "...".
		// Home has exactly two and is left without it.
		assertTrue( widget, widget.contains( "Groceries: Milk (2%) x 2, Flour x 2.5..." ) && !widget.contains( "DrShopper - Groceries" ) );
		assertTrue( widget, widget.contains( "DrShopper - " + Global.String( R.string.shopListIDNotFound ) ) );
		assertTrue( widget, widget.contains( "Home: Soap x 3pcs, Towel (blue)" ) && !widget.contains( "Home: Soap x 3pcs, Towel (blue)..." ) );
		// A third unbought item pushes Home over the limit. Settle lets the widget refresh before
		// the text is read again.
		Steps.Insert( LAZYSHOPPER + "listdetal/7", Steps.Row( "goods_name", "Brush", "quantity", 1, "is_buy", 0 ) );
		Steps.Settle();
		widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "Home: Soap x 3pcs, Towel (blue)..." ) );
	}
}
