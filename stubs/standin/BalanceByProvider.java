// Stands in for the content provider of the BalanceBY app (authority
// com.vladyud.balance.BalanceProvider, and com.vladyud.balancepro.BalanceProvider of its pro
// version: register this class under either or both). Serves "accounts" and "balances", each also
// as ".../id", with the columns the app reads.
package standin;

import android.net.Uri;

import java.util.List;

public class BalanceByProvider extends StandInProvider {
	@Override
	String[] Schema() {
		return new String[] {
			"CREATE TABLE accounts ( _id INTEGER PRIMARY KEY, account_name TEXT, account_provider_type TEXT, account_status INTEGER,"
				+ " account_error_message TEXT, account_update_time INTEGER, account_tarif_plan TEXT, account_group INTEGER,"
				+ " account_order_index INTEGER, account_balance_0 TEXT, account_balance_1 TEXT, account_balance_2 TEXT,"
				+ " account_balance_3 TEXT, account_balance_4 TEXT, account_balance_5 TEXT, account_balance_6 TEXT,"
				+ " account_balance_7 TEXT, account_balance_8 TEXT, account_balance_9 TEXT, account_balance_10 TEXT )",
			"CREATE TABLE balances ( _id INTEGER PRIMARY KEY, balance_id TEXT, balance_account_id INTEGER, balance_name TEXT,"
				+ " balance_type INTEGER, balance_value_double REAL, balance_value_string TEXT, balance_units TEXT,"
				+ " balance_status INTEGER, balance_fractional INTEGER, balance_color INTEGER, balance_delta_plus_1 REAL,"
				+ " balance_delta_plus_2 REAL, balance_delta_minus_1 REAL, balance_delta_minus_2 REAL )" };
	}

	@Override
	String[] Target( Uri uri ) {
		List<String> s = uri.getPathSegments();
		return s.size() > 0 && ( s.get( 0 ).equals( "accounts" ) || s.get( 0 ).equals( "balances" ) ) ? Row( s.get( 0 ), "_id", s ) : null;
	}
}
