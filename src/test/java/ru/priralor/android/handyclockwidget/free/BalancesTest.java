/*
 * Seeds the BalanceBY and AnyBalance content providers with account and balance rows, starts the
 * app, and checks what the balance lists in Global.Store and the scroll widget show. Counter and
 * Balance build the JSON text for AnyBalance counters and BalanceBY balance rows, and Steps.Insert
 * writes rows to a provider URI. Each test sets prefs and inserts rows before Steps.StartApp. Only
 * then does it read the lists, the widget text or the tap intents.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BalancesTest {
	/**
	 * Base URI: the tests append "accounts" or "balances" to it, while ANYBALANCE below is already
	 * the accounts table.
	 */
	static final String BALANCEBY = "content://com.vladyud.balance.BalanceProvider/";
	static final String ANYBALANCE = "content://com.dukei.android.provider.anybalance/accounts";

	/**
	 * Leaves the JSON object unclosed after valueNoUnits, so the caller can append more fields
	 * such as "diffs" before closing it with "}".
	 */
	static String Counter( String key, String name, String type, String display, String value ) {
		return "{\"key\":\"" + key + "\",\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"valueDisplay\":\"" + display + "\",\"valueNoUnits\":\"" + value + "\"";
	}

	/**
	 * Four counters for one AnyBalance account. The balance counter has comma decimals and is
	 * followed by diffs, a day_diff of -10/+5 and a last_diff of -9,59, before "}}}," closes
	 * last_diff, diffs and the counter. The bonus counter has display "n/a" and an empty value,
	 * and the __tariff counter has an empty name.
	 */
	static final String COUNTERS = "{\"counters\":[" + Counter( "balance", "Balance", "NUMERIC", "71,41 руб", "71,41" )
			+ ",\"diffs\":{\"day_diff\":{\"neg\":\"-10\",\"pos\":\"+5\"},\"last_diff\":{\"abs\":\"-9,59\",\"neg\":\"-9,59\"}}},"
			+ Counter( "status", "Status", "TEXT", "Active", "Active" ) + "},"
			+ Counter( "bonus", "Bonus", "NUMERIC", "n/a", "" ) + "}," + Counter( "__tariff", "", "TEXT", "Smart", "Smart" ) + "}]}";

	/**
	 * Defaults are balance_type 0, status 1 and fractional 1, and more holds key/value pairs put
	 * afterwards. JSONObject.put replaces an existing key, so a pair such as "balance_fractional",
	 * 0 overrides the default. An odd-length more throws, and every key must be a String.
	 */
	static String Balance( int id, int account, String balanceId, String name, double value, String units, Object... more ) throws Exception {
		JSONObject row = new JSONObject( Steps.Row( "_id", id, "balance_id", balanceId, "balance_account_id", account, "balance_name", name, "balance_type", 0,
				"balance_value_double", value, "balance_units", units, "balance_status", 1, "balance_fractional", 1 ) );
		for ( int i = 0; i < more.length; i += 2 )
			row.put( (String) more[i], more[i + 1] );
		return row.toString();
	}

	/** BalanceBY and AnyBalance accounts in the other apps' providers reach the scroll widget, also after an AnyBalance account without counters;
	 * a tap on an AnyBalance balance opens AnyBalance. */
	@Test
	public void balancesReachTheWidget() throws Exception {
		// Both sources must be switched on, or neither list appears in the widget.
		Steps.Prefs( "eventListWidgetShowBalanceBY", true, "eventListWidgetShowAnyBalance", true );
		Steps.Insert( BALANCEBY + "accounts", Steps.Row( "_id", 1, "account_name", "MTS", "account_provider_type", "1004", "account_status", 1, "account_update_time", "@now-5m" ) );
		Steps.Insert( BALANCEBY + "balances", Balance( 1, 1, "bal", "Balance", 150.5, "р" ) );
		// Account 6 has no last_counters and is inserted before account 7, so Beeline must still
		// come through after a row with nothing to parse.
		Steps.Insert( ANYBALANCE, Steps.Row( "_id", 6, "account_name", "New", "last_checked", "@now-5m", "last_error", "{}" ),
				Steps.Row( "_id", 7, "account_name", "Beeline", "last_counters", COUNTERS, "last_checked", "@now-5m", "last_error", "{}" ) );
		Steps.StartApp();
		String widget = Steps.ScrollWidgetText();
		// 150.5 shows as "151р" in the widget: the value is rounded to a whole number, with no
		// space before the units.
		assertTrue( widget, widget.contains( "MTS: " ) && widget.contains( "151р" ) );
		// The counter's "71,41" appears with a dot.
		assertTrue( widget, widget.contains( "Beeline: " ) && widget.contains( "71.41руб" ) && widget.contains( "Active" ) );
		// The tap intent is only checked against a launchable activity, so the shadow package
		// manager first gets the activity and a MAIN/LAUNCHER filter for it.
		ComponentName anyBalance = new ComponentName( "com.dukei.android.apps.anybalance", "com.dukei.android.apps.anybalance.AnyBalanceActivity" );
		shadowOf( Steps.App().getPackageManager() ).addActivityIfNotPresent( anyBalance );
		IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
		launcher.addCategory( Intent.CATEGORY_LAUNCHER );
		shadowOf( Steps.App().getPackageManager() ).addIntentFilterForActivity( anyBalance, launcher );
		assertEquals( anyBalance, AbsBalanceList.GetTapActionIntent( Global.Store.WSAnyBalanceList ).getComponent() );
	}

	/** Values as the lists read them: changes and rates, Kb to Mb, text balances, the order the account gives, hidden and unselected balances, failed
	 * accounts; AnyBalance counters with comma decimals, units, day rates, text, unreadable values, the tariff, an error. */
	@Test
	public void balanceValues() throws Exception {
		// With allBalanceByValues off, only the listed account 1 balances bal, traf and status are
		// selected, so "extra" is left out of the list below.
		Steps.Prefs( "eventListWidgetShowBalanceBY", true, "eventListWidgetShowAnyBalance", true, "allBalanceByValues", false,
				"selectedBalanceByValues", "1-bal_1-traf_1-status" );
		// account_balance_0 and account_balance_1 name balance _ids 4 (status) and 1 (bal), which
		// lead the order checked at 87. Bank has account_status 100 and an error message, which
		// yields Status.Error.
		Steps.Insert( BALANCEBY + "accounts", Steps.Row( "_id", 1, "account_name", "MTS", "account_provider_type", "1004", "account_status", 1, "account_update_time", "@now-5m",
				"account_balance_0", "4", "account_balance_1", "1" ),
				Steps.Row( "_id", 2, "account_name", "Bank", "account_provider_type", "1001", "account_status", 100, "account_error_message", "Wrong password", "account_update_time", "@now-2d" ) );
		// bal carries a +20 and a -5 delta, and traf is 2048 Kb with fractional 0. h__secret is
		// left out of the list at 87 and allways__sms is kept although it is not selected; the
		// status text " Active " has spaces around it.
		Steps.Insert( BALANCEBY + "balances", Balance( 1, 1, "bal", "Balance", 150.5, "р", "balance_delta_plus_1", 20, "balance_delta_minus_2", 5 ),
				Balance( 2, 1, "traf", "Internet", 2048, "Kb", "balance_fractional", 0 ), Balance( 3, 1, "h__secret", "Secret", 1, "" ),
				Balance( 4, 1, "status", "Status", 0, "", "balance_type", 1, "balance_value_string", " Active " ), Balance( 5, 1, "extra", "Extra", 3, "" ),
				Balance( 6, 1, "allways__sms", "SMS", 30, "шт" ) );
		Steps.Insert( ANYBALANCE, Steps.Row( "_id", 7, "account_name", "Beeline", "last_counters", COUNTERS, "last_checked", "@now-5m", "last_error", "{}" ),
				Steps.Row( "_id", 8, "account_name", "Tele2", "last_counters", "{\"counters\":[]}", "last_checked", "@now-5m", "last_error", "{\"message\":\"Timeout\"}" ) );
		Steps.StartApp();
		AbsBalanceList.BaseAccount mts = Global.Store.WSBalanceByList.AccountList.get( 1L );
		StringBuilder ids = new StringBuilder();
		for ( AbsBalanceList.BaseBalance b : mts )
			ids.append( b.ID ).append( ' ' );
		// "extra" and "h__secret" are absent; status and bal come first, as the account's balance
		// columns give them.
		assertEquals( "status bal allways__sms traf ", ids.toString() );
		// Fractional 1 gives two decimals, "150.50". The minus delta comes next and the plus delta
		// follows in brackets.
		assertEquals( "150.50 р-5[+20]", mts.GetBalanceByID( "bal" ).GetText( false ) );
		assertEquals( "Active", mts.GetBalanceByID( "status" ).GetText( false ) );
		AbsBalanceList.BaseBalance traffic = mts.GetBalanceByID( "traf" );
		// 2048 Kb / 1024 = 2, shown as "2Mb" with no decimals since fractional is 0.
		assertEquals( "2Mb", traffic.GetText( true ) );
		assertEquals( Global.String( R.string.balanceTraffic ), traffic.Caption );
		AbsBalanceList.BaseAccount bank = Global.Store.WSBalanceByList.AccountList.get( 2L );
		assertEquals( AbsBalanceList.Status.Error, bank.GetStatus() );
		AbsBalanceList.BaseAccount beeline = Global.Store.WSAnyBalanceList.AccountList.get( 7L );
		// AnyBalance balance IDs are the account _id followed by the counter key: 7 + "balance".
		AbsBalanceList.BaseBalance balance = beeline.GetBalanceByID( "7balance" );
		assertEquals( 71.41, balance.Value, 0.0001 );
		// The day diff's neg and pos come after the units, and the last diff follows in brackets,
		// each with commas turned into dots.
		assertEquals( "71.41 руб-10+5[-9.59]", balance.GetText( false ) );
		assertEquals( "Active", beeline.GetBalanceByID( "7status" ).TextValue );
		// An empty valueNoUnits leaves the display text "n/a" as the text value.
		assertEquals( "n/a", beeline.GetBalanceByID( "7bonus" ).TextValue );
		assertEquals( "Smart", beeline.Plan );
		// Account 8 has no counters, but the message in last_error still becomes its error and
		// sets Status.Error.
		assertEquals( "Timeout", Global.Store.WSAnyBalanceList.AccountList.get( 8L ).mErrorMessage );
		assertEquals( AbsBalanceList.Status.Error, Global.Store.WSAnyBalanceList.AccountList.get( 8L ).GetStatus() );
		String widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "Wrong password" ) && widget.contains( "Timeout" ) );
	}

	/** A price-watch account lists its products without old prices and near-duplicates; a product sent to the black list from its row stays hidden,
	 * also after a configuration change. */
	@Test
	public void priceWatchBlackList() throws Exception {
		Steps.Prefs( "eventListWidgetShowBalanceBY", true );
		// The provider type marks this account as a price watch, whose balances are products with
		// prices.
		Steps.Insert( BALANCEBY + "accounts", Steps.Row( "_id", 3, "account_name", "Promo", "account_provider_type", "other_ru_promo5ka", "account_status", 1, "account_update_time", "@now-5m" ) );
		// "Milk Fresh 2L" has the same price as 1L and a similar name, and Cheese has
		// balance_status 2; the asserts below expect both hidden.
		Steps.Insert( BALANCEBY + "balances", Balance( 1, 3, "p1", "Milk Fresh 1L", 89.9, "р" ), Balance( 2, 3, "p2", "Milk Fresh 2L", 89.9, "р" ),
				Balance( 3, 3, "p3", "Bread Borodino 500g", 45, "р" ), Balance( 4, 3, "p4", "Cheese", 300, "р", "balance_status", 2 ) );
		Steps.StartApp();
		String widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "Milk Fresh 1L" ) && widget.contains( "Bread Borodino 500g" ) );
		assertFalse( widget, widget.contains( "Milk Fresh 2L" ) || widget.contains( "Cheese" ) );
		// Opens the black-list dialog for one product, as a tap on its row does.
		Intent tap = MessageBox.GetIntent( "" ).putExtra( "Action", "SendProductToBlackList" ).putExtra( "ProductName", "Bread Borodino 500g" );
		Robolectric.buildActivity( MessageBox.class, tap ).setup();
		LinearLayout dialog = (LinearLayout) shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getView();
		// Child 1 is the dialog's edit field, prefilled with the product name without the trailing
		// "500g".
		assertEquals( "Bread Borodino", ( (EditText) dialog.getChildAt( 1 ) ).getText().toString() );
		( (LinearLayout) dialog.getChildAt( 2 ) ).getChildAt( 0 ).performClick();
		// Lets the posted work finish before the configuration change and the pref read.
		Steps.Settle();
		( (Application) Steps.App() ).onConfigurationChanged( new Configuration() );
		assertEquals( "Bread Borodino", Global.GetPrefString( "productBlackList" ) );
		widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "Milk Fresh 1L" ) && !widget.contains( "Bread" ) );
	}

	/** The sort tap on a price-watch account's row orders its products by price, also prices less than 1 apart. */
	@Test
	public void priceWatchSortByPrice() throws Exception {
		Steps.Prefs( "eventListWidgetShowBalanceBY", true );
		Steps.Insert( BALANCEBY + "accounts", Steps.Row( "_id", 3, "account_name", "Promo", "account_provider_type", "other_ru_promo5ka", "account_status", 1, "account_update_time", "@now-5m" ) );
		// 10.9 and 10.2 differ by only 0.7, so a comparison of prices cut to whole numbers would
		// tie them at 10 and leave the order unchanged.
		Steps.Insert( BALANCEBY + "balances", Balance( 1, 3, "p1", "Apple juice", 10.9, "р" ), Balance( 2, 3, "p2", "Bread", 10.2, "р" ) );
		Steps.StartApp();
		String widget = Steps.ScrollWidgetText();
		// Before the sort tap, Apple juice comes first.
		assertTrue( widget, widget.indexOf( "Apple juice" ) < widget.indexOf( "Bread" ) );
		// AccountID must be the account's _id, 3, as a long; BalanceListName picks the BalanceBY
		// list.
		Steps.Send( Widget.CreateWidgetActionIntent( "BalanceAccountSortToggle" ).putExtra( "BalanceListName", Global.Store.WSBalanceByList.Name ).putExtra( "AccountID", 3L ) );
		widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "Apple juice" ) && widget.indexOf( "Bread" ) < widget.indexOf( "Apple juice" ) );
	}
}
