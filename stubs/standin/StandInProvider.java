// Shared part of the stand-ins for the content providers of other apps (BalanceBY, AnyBalance,
// GTasks, TickTick, CalenGoo, Dr.Shopper, LazyShopper, AquaMail), which can't be had here. Rows
// live in an in-memory SQLite database, put there by whoever inserts them through the
// ContentResolver; queries go to SQLite as given. A subclass names its tables and maps its URIs.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public abstract class StandInProvider extends ContentProvider {
	SQLiteDatabase mDb;

	/** CREATE statements of the tables. */
	abstract String[] Schema();

	/**
	 * What a URI points at: { table, column, value }. Column and value (or null) narrow it to one
	 * row, or to the rows of one parent; an insert there gets that value. Null: URI not served.
	 */
	abstract String[] Target( Uri uri );

	/** The FROM part a query reads for a table. */
	String From( String table ) { return table; }

	/** { table, idColumn, id } for "table" or "table/id"; null for longer paths. */
	static String[] Row( String table, String idColumn, List<String> segments ) {
		if ( segments.size() == 1 )
			return new String[] { table, null, null };
		return segments.size() == 2 ? new String[] { table, idColumn, segments.get( 1 ) } : null;
	}

	/** For the phone's stand-ins: the row id, if the URI names one (table/<id>), narrows the selection; ByIdArgs gives its arguments. */
	static String ById( Uri uri, String selection ) {
		if ( uri.getPathSegments().size() != 2 )
			return selection;
		return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	/** The arguments of ById's selection: the row id, then the selection's own. */
	static String[] ByIdArgs( Uri uri, String[] selectionArgs ) {
		final List<String> segments = uri.getPathSegments();
		if ( segments.size() != 2 )
			return selectionArgs;
		return Args( new String[] { null, "_id", String.valueOf( Long.parseLong( segments.get( 1 ) ) ) }, selectionArgs );
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create( null );
		for ( String sql : Schema() )
			mDb.execSQL( sql );
		return true;
	}

	private String[] GetTarget( Uri uri ) {
		String[] target = Target( uri );
		if ( target == null )
			throw new IllegalArgumentException( "Unknown URI " + uri );
		return target;
	}

	private static String Where( String[] target, String selection ) {
		if ( target[1] == null )
			return selection;
		return target[1] + " = ?" + ( selection == null ? "" : " AND ( " + selection + " )" );
	}

	private static String[] Args( String[] target, String[] selectionArgs ) {
		if ( target[1] == null )
			return selectionArgs;
		String[] args = new String[ 1 + ( selectionArgs == null ? 0 : selectionArgs.length ) ];
		args[0] = target[2];
		if ( selectionArgs != null )
			System.arraycopy( selectionArgs, 0, args, 1, selectionArgs.length );
		return args;
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		String[] target = GetTarget( uri );
		Cursor c = mDb.query( From( target[0] ), projection, Where( target, selection ), Args( target, selectionArgs ), null, null, sortOrder );
		c.setNotificationUri( getContext().getContentResolver(), uri );
		return new Rows( c );
	}

	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		String[] target = GetTarget( uri );
		ContentValues row = values == null ? new ContentValues() : new ContentValues( values );
		if ( target[1] != null )
			row.put( target[1], target[2] );
		Uri result = ContentUris.withAppendedId( uri, mDb.insertOrThrow( target[0], null, row ) );
		Notify( result );
		return result;
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
		String[] target = GetTarget( uri );
		int count = mDb.update( target[0], values, Where( target, selection ), Args( target, selectionArgs ) );
		if ( count > 0 )
			Notify( uri );
		return count;
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {
		String[] target = GetTarget( uri );
		int count = mDb.delete( target[0], Where( target, selection ), Args( target, selectionArgs ) );
		if ( count > 0 )
			Notify( uri );
		return count;
	}

	void Notify( Uri uri ) {
		getContext().getContentResolver().notifyChange( uri, null );
	}

	@Override
	public String getType( Uri uri ) {
		return null;
	}

	/** Looks columns up regardless of case, as a cursor that comes from another process does. */
	static final class Rows extends CursorWrapper {
		Rows( Cursor cursor ) { super( cursor ); }

		@Override
		public int getColumnIndex( String name ) {
			String[] names = getColumnNames();
			for ( int i = 0; i < names.length; i++ )
				if ( names[i].equalsIgnoreCase( name ) )
					return i;
			return -1;
		}
	}
}
