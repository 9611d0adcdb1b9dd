// Stands in for the content provider of the LazyShopper app (authority com.begemota.lazyshopper):
// shopping lists at "lists" (and "lists/id"), the items of a list at "listdetal/id". Every change
// is also told to "listdetal/active", which the app watches.
package standin;

import android.net.Uri;

import java.util.List;

public class LazyShopperProvider extends StandInProvider {
	@Override
	String[] Schema() {
		return new String[] {
			"CREATE TABLE lists ( _id INTEGER PRIMARY KEY, purchase_name TEXT )",
			"CREATE TABLE listdetal ( _id INTEGER PRIMARY KEY, id_purchase INTEGER, goods_name TEXT, comments TEXT,"
				+ " quantity REAL, unit_name TEXT, is_buy INTEGER )" };
	}

	@Override
	String[] Target( Uri uri ) {
		List<String> s = uri.getPathSegments();
		if ( s.size() == 2 && s.get( 0 ).equals( "listdetal" ) )
			return new String[] { "listdetal", "id_purchase", s.get( 1 ) };
		return s.size() > 0 && s.get( 0 ).equals( "lists" ) ? Row( "lists", "_id", s ) : null;
	}

	@Override
	void Notify( Uri uri ) {
		super.Notify( uri );
		getContext().getContentResolver().notifyChange( uri.buildUpon().path( "listdetal/active" ).build(), null );
	}
}
