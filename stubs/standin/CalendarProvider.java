// Stands in for the phone's calendar provider (android.provider.CalendarContract, authority
// "com.android.calendar"): calendars, events, exceptions (exception/<event id>) and instances
// (instances/when/<begin>/<end>), kept in an in-memory SQLite database.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.ical.compat.javautil.DateIteratorFactory;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {
	private static final String CALENDARS = "account_name TEXT, account_type TEXT, name TEXT, calendar_displayName TEXT, "
			+ "calendar_color INTEGER, calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1, "
			+ "sync_events INTEGER DEFAULT 1, ownerAccount TEXT, calendar_timezone TEXT";
	private static final String EVENTS = "calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, "
			+ "eventColor INTEGER, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, "
			+ "eventTimezone TEXT, eventEndTimezone TEXT, availability INTEGER, hasAlarm INTEGER, eventStatus INTEGER, "
			+ "_sync_id TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, "
			+ "originalAllDay INTEGER, deleted INTEGER DEFAULT 0";
	// the calendar's columns an event row shows, as in the real Events view
	private static final String EVENT_CALENDAR = "ownerAccount, calendar_color, calendar_displayName, account_name, "
			+ "account_type, calendar_access_level, visible";
	private static final int STATUS_CANCELED = 2;

	private SQLiteDatabase mDB;

	private static String Names( String columns ) {
		return columns.replaceAll( " [A-Z][A-Z0-9 ]*", "" );
	}

	@Override
	public boolean onCreate() {
		mDB = SQLiteDatabase.create( null );
		mDB.execSQL( "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CALENDARS + ")" );
		mDB.execSQL( "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENTS + ")" );
		mDB.execSQL( "CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER)" );
		mDB.execSQL( "CREATE VIEW view_events AS SELECT e.*, " + EVENT_CALENDAR
				+ " FROM events e LEFT JOIN calendars c ON e.calendar_id = c._id" );
		mDB.execSQL( "CREATE VIEW view_instances AS SELECT i._id AS _id, event_id, begin, end, " + Names( EVENTS ) + ", "
				+ EVENT_CALENDAR + " FROM instances i JOIN view_events e ON i.event_id = e._id" );
		return true;
	}

	/** "calendars" or "events" (exceptions are event rows). */
	private static String GetTable( Uri uri ) {
		final String first = uri.getPathSegments().get( 0 );
		return first.equals( "calendars" ) ? "calendars" : "events";
	}

	/** The app watches calendars and events without their descendants, so the table's URI is the one told. */
	private void NotifyChange( Uri uri, String table ) {
		getContext().getContentResolver().notifyChange( Uri.parse( "content://" + uri.getAuthority() + "/" + table ), null );
	}

	@Override
	public synchronized Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		final List<String> segments = uri.getPathSegments();
		if ( segments.get( 0 ).equals( "instances" ) ) {
			// instances/when/<begin>/<end>: the occurrences overlapping the window, worked out from the events
			FillInstances( Long.parseLong( segments.get( 2 ) ), Long.parseLong( segments.get( 3 ) ) );
			final Cursor cursor = mDB.query( "view_instances", projection, selection, selectionArgs, null, null, sortOrder );
			cursor.getCount(); // read the rows now, before the next query refills the table
			return new StandInProvider.Rows( cursor );
		}
		final String table = GetTable( uri );
		return new StandInProvider.Rows( mDB.query( table.equals( "events" ) ? "view_events" : table, projection, StandInProvider.ById( uri, selection ), StandInProvider.ByIdArgs( uri, selectionArgs ), null, null, sortOrder ) );
	}

	@Override
	public String getType( Uri uri ) {
		final List<String> segments = uri.getPathSegments();
		return ( segments.size() == 2 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/" )
				+ ( segments.get( 0 ).equals( "calendars" ) ? "calendar" : segments.get( 0 ).equals( "instances" ) ? "instance" : "event" );
	}

	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		final String table = GetTable( uri );
		if ( uri.getPathSegments().get( 0 ).equals( "exception" ) )
			values = GetExceptionValues( ContentUris.parseId( uri ), values );
		if ( values == null )
			return null;
		final long id = mDB.insertOrThrow( table, null, values );
		NotifyChange( uri, table );
		return ContentUris.withAppendedId( Uri.parse( "content://" + uri.getAuthority() + "/" + table ), id );
	}

	/**
	 * An exception to a recurring event is an event row of its own: a copy of the series that names it by
	 * original_id and originalInstanceTime, without the rule, changed by the given values (STATUS canceled drops
	 * the occurrence).
	 */
	private ContentValues GetExceptionValues( long eventId, ContentValues values ) {
		final ContentValues result = new ContentValues();
		try ( Cursor cursor = mDB.query( "events", null, "_id = ?", new String[]{ String.valueOf( eventId ) }, null, null, null ) ) {
			if ( !cursor.moveToFirst() )
				return null;
			DatabaseUtils.cursorRowToContentValues( cursor, result );
		}
		final long length = GetLength( result.getAsString( "duration" ), result.getAsLong( "dtstart" ), result.getAsLong( "dtend" ) );
		result.remove( "_id" );
		result.remove( "rrule" );
		result.remove( "duration" );
		result.put( "original_id", eventId );
		result.put( "original_sync_id", result.getAsString( "_sync_id" ) );
		result.remove( "_sync_id" );
		result.put( "originalAllDay", result.getAsInteger( "allDay" ) );
		result.putAll( values );
		final Long instanceTime = result.getAsLong( "originalInstanceTime" );
		if ( !values.containsKey( "dtstart" ) && instanceTime != null ) {
			result.put( "dtstart", instanceTime );
			result.put( "dtend", instanceTime + length );
		}
		return result;
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
		final String table = GetTable( uri );
		final int count = mDB.update( table, values, GetRowsWhere( uri, table, selection ), StandInProvider.ByIdArgs( uri, selectionArgs ) );
		if ( count > 0 )
			NotifyChange( uri, table );
		return count;
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {
		final String table = GetTable( uri );
		final String where = GetRowsWhere( uri, table, selection );
		final String[] args = StandInProvider.ByIdArgs( uri, selectionArgs );
		if ( table.equals( "events" ) ) // a series takes its exceptions with it
			mDB.delete( "events", "original_id IN (SELECT _id FROM events WHERE " + where + ")", args );
		final int count = mDB.delete( table, where, args );
		if ( count > 0 )
			NotifyChange( uri, table );
		return count;
	}

	/** The selection may name the calendar's columns of an event row, so rows are picked through the view. */
	private static String GetRowsWhere( Uri uri, String table, String selection ) {
		final String where = StandInProvider.ById( uri, selection );
		return "_id IN (SELECT _id FROM " + ( table.equals( "events" ) ? "view_events" : table )
				+ ( where == null || where.isEmpty() ? "" : " WHERE " + where ) + ")";
	}

	/** DURATION (RFC 2445, e.g. "P3600S", "PT1H30M", "P1D") when given, else DTEND - DTSTART. */
	private static long GetLength( String duration, Long dtStart, Long dtEnd ) {
		if ( duration == null || duration.isEmpty() )
			return dtStart == null || dtEnd == null ? 0 : dtEnd - dtStart;
		final long[] seconds = { 7 * 86400, 86400, 3600, 60, 1 };
		long result = 0;
		long number = 0;
		for ( char c : duration.toCharArray() ) {
			if ( Character.isDigit( c ) )
				number = number * 10 + ( c - '0' );
			else if ( "WDHMS".indexOf( c ) >= 0 ) {
				result += number * seconds[ "WDHMS".indexOf( c ) ];
				number = 0;
			}
		}
		return ( duration.startsWith( "-" ) ? -result : result ) * 1000;
	}

	/**
	 * Refills the instances table for the window: a single event gives one instance, a recurring one an instance
	 * per occurrence of its RRULE (in its own time zone, all-day ones in UTC) except those its exceptions cancel
	 * or replace; an exception that is not canceled gives its own instance.
	 */
	private void FillInstances( long begin, long end ) {
		mDB.delete( "instances", null, null );
		final HashSet<String> replaced = new HashSet<>();
		try ( Cursor cursor = mDB.query( "events", new String[]{ "original_id", "originalInstanceTime" },
				"original_id IS NOT NULL AND deleted = 0", null, null, null, null ) ) {
			while ( cursor.moveToNext() )
				replaced.add( cursor.getLong( 0 ) + "@" + cursor.getLong( 1 ) );
		}
		try ( Cursor cursor = mDB.query( "events", new String[]{ "_id", "dtstart", "dtend", "duration", "allDay", "rrule", "eventTimezone" },
				"deleted = 0 AND dtstart IS NOT NULL AND (eventStatus IS NULL OR eventStatus <> " + STATUS_CANCELED + ")", null, null, null, null ) ) {
			while ( cursor.moveToNext() ) {
				final long id = cursor.getLong( 0 );
				final long start = cursor.getLong( 1 );
				final long length = GetLength( cursor.getString( 3 ), start, cursor.isNull( 2 ) ? null : cursor.getLong( 2 ) );
				final String rrule = cursor.getString( 5 );
				if ( rrule == null || rrule.isEmpty() ) {
					AddInstance( id, start, length, begin, end );
					continue;
				}
				final TimeZone timeZone = cursor.getInt( 4 ) == 1 ? TimeZone.getTimeZone( "UTC" ) :
						cursor.isNull( 6 ) ? TimeZone.getDefault() : TimeZone.getTimeZone( cursor.getString( 6 ) );
				try {
					// the library reads the start's UTC fields as local time in the given zone
					final Date localStart = new Date( start + timeZone.getOffset( start ) );
					for ( Date date : DateIteratorFactory.createDateIterable( "RRULE:" + rrule, localStart, timeZone, true ) ) {
						if ( date.getTime() > end )
							break;
						if ( !replaced.contains( id + "@" + date.getTime() ) )
							AddInstance( id, date.getTime(), length, begin, end );
					}
				} catch ( ParseException e ) {
					// a rule the library cannot read gives no instances, as the real provider skips it
				}
			}
		}
	}

	private void AddInstance( long eventId, long start, long length, long begin, long end ) {
		if ( start > end || start + length < begin )
			return;
		final ContentValues values = new ContentValues();
		values.put( "event_id", eventId );
		values.put( "begin", start );
		values.put( "end", start + length );
		mDB.insert( "instances", null, values );
	}
}
