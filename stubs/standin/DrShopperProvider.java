// Stands in for the content provider of the Dr.Shopper app (authority com.zetriva.drshopperdata):
// shopping lists at "lists" (and "lists/id"), the items of a list at "lists/id/items".
package standin;

import android.net.Uri;

import java.util.List;

public class DrShopperProvider extends StandInProvider {
	@Override
	String[] Schema() {
		return new String[] {
			"CREATE TABLE lists ( _id INTEGER PRIMARY KEY, title TEXT )",
			"CREATE TABLE items ( _id INTEGER PRIMARY KEY, list_id INTEGER, title TEXT, note TEXT, qtty REAL,"
				+ " bought INTEGER )" };
	}

	@Override
	String[] Target( Uri uri ) {
		List<String> s = uri.getPathSegments();
		if ( s.size() == 0 || !s.get( 0 ).equals( "lists" ) )
			return null;
		if ( s.size() == 3 && s.get( 2 ).equals( "items" ) )
			return new String[] { "items", "list_id", s.get( 1 ) };
		return Row( "lists", "_id", s );
	}
}
