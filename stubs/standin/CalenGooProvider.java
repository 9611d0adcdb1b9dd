// Stands in for the tasks content provider of the CalenGoo app (authority
// com.calengoo.android.tasksprovider): task lists at "tasklists", tasks at "tasks" (each also as
// ".../id"). A task row carries the name of its list. dueDate is text "yyyyMMdd". Changes are
// also broadcast as com.calengoo.android.TASKS_UPDATED, as the app listens for that.
package standin;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class CalenGooProvider extends StandInProvider {
	@Override
	String[] Schema() {
		return new String[] {
			"CREATE TABLE tasklists ( tasklist_id INTEGER PRIMARY KEY, tasklist_name TEXT )",
			"CREATE TABLE tasks ( _id INTEGER PRIMARY KEY, tasklist_id INTEGER, title TEXT, notes TEXT, dueDate TEXT,"
				+ " completed INTEGER )" };
	}

	@Override
	String[] Target( Uri uri ) {
		List<String> s = uri.getPathSegments();
		if ( s.size() > 0 && s.get( 0 ).equals( "tasklists" ) )
			return Row( "tasklists", "tasklist_id", s );
		return s.size() > 0 && s.get( 0 ).equals( "tasks" ) ? Row( "tasks", "_id", s ) : null;
	}

	@Override
	String From( String table ) {
		return table.equals( "tasks" ) ? "tasks LEFT JOIN tasklists USING ( tasklist_id )" : table;
	}

	@Override
	void Notify( Uri uri ) {
		super.Notify( uri );
		getContext().sendBroadcast( new Intent( "com.calengoo.android.TASKS_UPDATED" ) );
	}
}
