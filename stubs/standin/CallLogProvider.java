// Stands in for the phone's call log provider (android.provider.CallLog.Calls, authority "call_log"):
// calls and calls/<id>, kept in an in-memory SQLite database.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;


/**
 * Keeps calls in an in-memory SQLite table that is lost when the process ends, unlike the real
 * call log; inserts, and updates or deletes that change rows, notify CallLog.Calls.CONTENT_URI.
 */
public class CallLogProvider extends ContentProvider {
	private SQLiteDatabase mDB;

	@Override
	public boolean onCreate() {
		mDB = SQLiteDatabase.create( null );
		// a new call is unread until marked
		mDB.execSQL( "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, "
				+ "type INTEGER, new INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0, name TEXT)" );
		return true;
	}

	private void NotifyChange() {
		getContext().getContentResolver().notifyChange( CallLog.Calls.CONTENT_URI, null );
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		return mDB.query( "calls", projection, StandInProvider.ById( uri, selection ), StandInProvider.ByIdArgs( uri, selectionArgs ), null, null, sortOrder );
	}

	@Override
	public String getType( Uri uri ) {
		return uri.getPathSegments().size() == 2 ? CallLog.Calls.CONTENT_ITEM_TYPE : CallLog.Calls.CONTENT_TYPE;
	}

	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		final long id = mDB.insertOrThrow( "calls", null, values );
		NotifyChange();
		return ContentUris.withAppendedId( CallLog.Calls.CONTENT_URI, id );
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
		final int count = mDB.update( "calls", values, StandInProvider.ById( uri, selection ), StandInProvider.ByIdArgs( uri, selectionArgs ) );
		if ( count > 0 )
			NotifyChange();
		return count;
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {
		final int count = mDB.delete( "calls", StandInProvider.ById( uri, selection ), StandInProvider.ByIdArgs( uri, selectionArgs ) );
		if ( count > 0 )
			NotifyChange();
		return count;
	}
}
