// Stands in for the phone's contacts provider (android.provider.ContactsContract, authority
// "com.android.contacts"): raw_contacts, data (with each row's contact_id, display_name and lookup)
// and phone_lookup/<number>, kept in an in-memory SQLite database. A raw contact makes its own
// contact, named by its StructuredName row.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps contacts, raw contacts and data rows in in-memory SQLite tables that are lost when the
 * process ends, unlike the real provider; data rows are read through a view that joins each row to
 * its raw contact and contact.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase mDB;

	@Override
	public boolean onCreate() {
		mDB = SQLiteDatabase.create( null );
		mDB.execSQL( "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT)" );
		mDB.execSQL( "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT)" );
		mDB.execSQL( "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, "
				+ "data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, "
				+ "data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)" );
		mDB.execSQL( "CREATE VIEW view_data AS SELECT d.*, r.contact_id, c.display_name, c.lookup "
				+ "FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id" );
		return true;
	}

	private static String GetView( String table ) {
		return table.equals( "data" ) ? "view_data" : table;
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		final List<String> segments = uri.getPathSegments();
		if ( segments.get( 0 ).equals( "phone_lookup" ) ) {
			// the contacts having a phone number equal to the given one, as PhoneNumberUtils compares them
			final ArrayList<String> ids = new ArrayList<>();
			final StringBuilder marks = new StringBuilder();
			try ( Cursor cursor = mDB.query( "view_data", new String[]{ "contact_id", "data1" }, "mimetype = ?",
					new String[]{ Phone.CONTENT_ITEM_TYPE }, null, null, null ) ) {
				while ( cursor.moveToNext() )
					if ( PhoneNumberUtils.compare( segments.get( 1 ), cursor.getString( 1 ) ) ) {
						ids.add( cursor.getString( 0 ) );
						marks.append( marks.length() == 0 ? "?" : ", ?" );
					}
			}
			// Unlike the real phone_lookup, which has columns of its own, rows come straight from
			// the contacts table, so only _id, display_name and lookup exist.
			return mDB.query( "contacts", projection, "_id IN (" + marks + ")", ids.toArray( new String[0] ), null, null, sortOrder );
		}
		return mDB.query( GetView( segments.get( 0 ) ), projection, StandInProvider.ById( uri, selection ), StandInProvider.ByIdArgs( uri, selectionArgs ), null, null, sortOrder );
	}

	@Override
	public String getType( Uri uri ) {
		final List<String> segments = uri.getPathSegments();
		if ( segments.get( 0 ).equals( "data" ) )
			return segments.size() == 2 ? "vnd.android.cursor.item/data" : "vnd.android.cursor.dir/data";
		return ( segments.size() == 1 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/" )
				+ ( segments.get( 0 ).equals( "raw_contacts" ) ? "raw_contact" : "contact" );
	}

	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		final String table = uri.getPathSegments().get( 0 );
		if ( table.equals( "raw_contacts" ) ) {
			final long contactId = mDB.insertOrThrow( "contacts", "display_name", new ContentValues() );
			// The lookup key here is the contact's _id as text, where the real provider makes an
			// opaque key of its own.
			mDB.execSQL( "UPDATE contacts SET lookup = _id WHERE _id = ?", new Object[]{ contactId } );
			values = new ContentValues( values );
			values.put( "contact_id", contactId );
		}
		final long id = mDB.insertOrThrow( table, null, values );
		if ( table.equals( "data" ) && StructuredName.CONTENT_ITEM_TYPE.equals( values.getAsString( "mimetype" ) ) )
			mDB.execSQL( "UPDATE contacts SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
					new Object[]{ GetDisplayName( values ), values.getAsLong( "raw_contact_id" ) } );
		getContext().getContentResolver().notifyChange( uri, null );
		return ContentUris.withAppendedId( uri, id );
	}

	/** DISPLAY_NAME when given, else the given, middle and family names joined. */
	private static String GetDisplayName( ContentValues values ) {
		if ( values.getAsString( StructuredName.DISPLAY_NAME ) != null )
			return values.getAsString( StructuredName.DISPLAY_NAME );
		final StringBuilder name = new StringBuilder();
		for ( String key : new String[]{ StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME } )
			if ( values.getAsString( key ) != null )
				name.append( name.length() == 0 ? "" : " " ).append( values.getAsString( key ) );
		return name.toString();
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
		final String table = uri.getPathSegments().get( 0 );
		final int count = mDB.update( table, values, GetRowsWhere( uri, table, selection ), StandInProvider.ByIdArgs( uri, selectionArgs ) );
		if ( count > 0 )
			getContext().getContentResolver().notifyChange( uri, null );
		return count;
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {
		final String table = uri.getPathSegments().get( 0 );
		final int count = mDB.delete( table, GetRowsWhere( uri, table, selection ), StandInProvider.ByIdArgs( uri, selectionArgs ) );
		if ( count > 0 )
			getContext().getContentResolver().notifyChange( uri, null );
		return count;
	}

	/** A data row's selection may name its contact's columns, so rows are picked through the view. */
	private static String GetRowsWhere( Uri uri, String table, String selection ) {
		final String where = StandInProvider.ById( uri, selection );
		return "_id IN (SELECT _id FROM " + GetView( table ) + ( where == null || where.isEmpty() ? "" : " WHERE " + where ) + ")";
	}
}
