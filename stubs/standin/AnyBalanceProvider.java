// Stands in for the content provider of the AnyBalance app (authority
// com.dukei.android.provider.anybalance, as the app's AnyBalance_ProviderMetaData names it):
// accounts at "accounts" (and "accounts/id"; the app lists them at "accounts-ex"), last_counters
// and last_error hold JSON. An account's icon is put at "icon" (_id = the account's _id, icon =
// the image bytes) and read back as a file from "icon/id".
package standin;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AnyBalanceProvider extends StandInProvider {
	@Override
	String[] Schema() {
		return new String[] {
			"CREATE TABLE accounts ( _id INTEGER PRIMARY KEY, account_name TEXT, last_counters TEXT, last_checked INTEGER, last_error TEXT )",
			"CREATE TABLE icon ( _id INTEGER PRIMARY KEY, icon BLOB )" };
	}

	@Override
	String[] Target( Uri uri ) {
		List<String> s = uri.getPathSegments();
		if ( s.size() > 0 && ( s.get( 0 ).equals( "accounts" ) || s.get( 0 ).equals( "accounts-ex" ) ) )
			return Row( "accounts", "_id", s );
		return s.size() > 0 && s.get( 0 ).equals( "icon" ) ? Row( "icon", "_id", s ) : null;
	}

	@Override
	public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException {
		String[] target = Target( uri );
		if ( target == null || !target[0].equals( "icon" ) || target[1] == null )
			throw new FileNotFoundException( uri.toString() );
		try ( Cursor c = mDb.query( "icon", new String[] { "icon" }, "_id = ?", new String[] { target[2] }, null, null, null ) ) {
			if ( !c.moveToFirst() || c.isNull( 0 ) )
				throw new FileNotFoundException( uri.toString() );
			File file = new File( getContext().getCacheDir(), "anybalance-icon-" + target[2] );
			try ( FileOutputStream out = new FileOutputStream( file ) ) {
				out.write( c.getBlob( 0 ) );
			}
			return ParcelFileDescriptor.open( file, ParcelFileDescriptor.MODE_READ_ONLY );
		} catch ( IOException e ) {
			throw new FileNotFoundException( e.getMessage() );
		}
	}
}
