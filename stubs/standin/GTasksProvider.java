package standin;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Stands in for the content provider of the GTasks app (authority org.dayup.gtask.data): task
 * lists at "tasklist", tasks at "tasks" (and "tasks/id"), with the columns the app reads.
 */
public class GTasksProvider extends StandInProvider {
	@Override
	String[] Schema() {
		return new String[] {
			"CREATE TABLE tasklist ( ID INTEGER PRIMARY KEY, NAME TEXT )",
			"CREATE TABLE tasks ( ID INTEGER PRIMARY KEY, LIST_ID INTEGER, TITLE TEXT, NOTES TEXT,"
				+ " DUEDATE INTEGER DEFAULT 0, PRIORITY INTEGER, COMPLETED INTEGER DEFAULT 0 )" };
	}

	@Override
	String[] Target( Uri uri ) {
		List<String> s = uri.getPathSegments();
		return s.size() > 0 && ( s.get( 0 ).equals( "tasklist" ) || s.get( 0 ).equals( "tasks" ) ) ? Row( s.get( 0 ), "ID", s ) : null;
	}

	/**
	 * Tasks are asked for as selectionArgs { list ID, or "-1" for all lists; completed flag } with
	 * no selection, in the order "DEFAULT": the order they are stored in.
	 */
	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		if ( selection == null && selectionArgs != null && selectionArgs.length == 2 ) {
			selection = "( ? = '-1' OR LIST_ID = ? ) AND COMPLETED = ?";
			selectionArgs = new String[] { selectionArgs[0], selectionArgs[0], selectionArgs[1] };
		}
		return super.query( uri, projection, selection, selectionArgs, "DEFAULT".equals( sortOrder ) ? null : sortOrder );
	}
}
