// Stands in for the content provider of the GTasks app (authority org.dayup.gtask.data): task
// lists at "tasklist", tasks at "tasks" (and "tasks/id"), with the columns the app reads.
package standin;

import android.net.Uri;

public class GTasksProvider extends TaskAppProvider {
	public GTasksProvider() { super( "tasklist" ); }

	/** The app watches "tasklist" and "tasks" without their descendants, so a change is told on the table's URI. */
	@Override
	void Notify( Uri uri ) {
		super.Notify( Uri.parse( "content://" + uri.getAuthority() + "/" + uri.getPathSegments().get( 0 ) ) );
	}

	@Override
	String[] Schema() {
		return new String[] {
			"CREATE TABLE tasklist ( ID INTEGER PRIMARY KEY, NAME TEXT )",
			"CREATE TABLE tasks ( ID INTEGER PRIMARY KEY, LIST_ID INTEGER, TITLE TEXT, NOTES TEXT,"
				+ " DUEDATE INTEGER DEFAULT 0, PRIORITY INTEGER, COMPLETED INTEGER DEFAULT 0 )" };
	}
}
