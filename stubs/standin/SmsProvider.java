// Stands in for the phone's SMS provider (authority "sms"): content://sms, content://sms/inbox (the
// rows of type 1) and their /<id> rows, kept in an in-memory SQLite database. A message without a
// thread_id joins the thread of its address, or starts a new one.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsProvider extends ContentProvider {
	private static final int MESSAGE_TYPE_INBOX = 1;

	private SQLiteDatabase mDB;

	@Override
	public boolean onCreate() {
		mDB = SQLiteDatabase.create( null );
		mDB.execSQL( "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER, "
				+ "date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, "
				+ "status INTEGER DEFAULT -1, type INTEGER DEFAULT " + MESSAGE_TYPE_INBOX + ", subject TEXT, body TEXT)" );
		return true;
	}

	/** sms[/<id>] or sms/inbox[/<id>]: inbox keeps to the received messages; GetArgs gives the arguments. */
	private static String GetWhere( Uri uri, String selection ) {
		String where = selection == null || selection.isEmpty() ? null : "(" + selection + ")";
		for ( String segment : uri.getPathSegments() ) {
			final String part = segment.equals( "inbox" ) ? "type = " + MESSAGE_TYPE_INBOX : "_id = ?";
			where = where == null ? part : part + " AND " + where;
		}
		return where;
	}

	/** The arguments of GetWhere's selection: the message id, if the URI names one, then the selection's own. */
	private static String[] GetArgs( Uri uri, String[] selectionArgs ) {
		final List<String> args = new ArrayList<>();
		for ( String segment : uri.getPathSegments() )
			if ( !segment.equals( "inbox" ) )
				args.add( 0, String.valueOf( Long.parseLong( segment ) ) );
		if ( selectionArgs != null )
			args.addAll( Arrays.asList( selectionArgs ) );
		return args.toArray( new String[0] );
	}

	/**
	 * The real provider's notice on content://sms reaches observers of content://sms/inbox; Robolectric passes a
	 * notice only to observers of that URI or above it, so the inbox (which the app watches) is told itself.
	 */
	private void NotifyChange( Uri uri ) {
		getContext().getContentResolver().notifyChange( uri, null );
		if ( !uri.getPathSegments().contains( "inbox" ) )
			getContext().getContentResolver().notifyChange( Uri.parse( "content://sms/inbox" ), null );
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		return mDB.query( "sms", projection, GetWhere( uri, selection ), GetArgs( uri, selectionArgs ), null, null, sortOrder );
	}

	@Override
	public String getType( Uri uri ) {
		final List<String> segments = uri.getPathSegments();
		return segments.isEmpty() || !Character.isDigit( segments.get( segments.size() - 1 ).charAt( 0 ) ) ?
				"vnd.android.cursor.dir/sms" : "vnd.android.cursor.item/sms";
	}

	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		values = new ContentValues( values );
		if ( uri.getPathSegments().contains( "inbox" ) )
			values.put( "type", MESSAGE_TYPE_INBOX );
		if ( !values.containsKey( "date" ) )
			values.put( "date", System.currentTimeMillis() );
		if ( !values.containsKey( "thread_id" ) ) {
			final String address = values.getAsString( "address" );
			final long thread = DatabaseUtils.longForQuery( mDB, "SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ? LIMIT 1), "
					+ "(SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))", new String[]{ address == null ? "" : address } );
			values.put( "thread_id", thread );
		}
		final long id = mDB.insertOrThrow( "sms", null, values );
		NotifyChange( uri );
		return ContentUris.withAppendedId( uri, id );
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
		final int count = mDB.update( "sms", values, GetWhere( uri, selection ), GetArgs( uri, selectionArgs ) );
		if ( count > 0 )
			NotifyChange( uri );
		return count;
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {
		final int count = mDB.delete( "sms", GetWhere( uri, selection ), GetArgs( uri, selectionArgs ) );
		if ( count > 0 )
			NotifyChange( uri );
		return count;
	}
}
