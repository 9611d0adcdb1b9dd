// Shared part of the stand-ins for the GTasks and TickTick providers, which the app asks alike:
// task lists at one path, tasks at "tasks" (and "tasks/id"), rows keyed by the column ID.
package standin;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;

abstract class TaskAppProvider extends StandInProvider {
	private final String mListPath;

	TaskAppProvider( String listPath ) { mListPath = listPath; }

	@Override
	String[] Target( Uri uri ) {
		List<String> s = uri.getPathSegments();
		return s.size() > 0 && ( s.get( 0 ).equals( mListPath ) || s.get( 0 ).equals( "tasks" ) ) ? Row( s.get( 0 ), "ID", s ) : null;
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
