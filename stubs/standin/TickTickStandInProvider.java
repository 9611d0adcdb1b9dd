// Stands in for the content provider of the TickTick app (authority com.ticktick.task.provider, as
// the app's TickTickProvider names it): task lists at "projects", tasks at "tasks" (and
// "tasks/id"), with the columns the app reads. PRIORITY 5, 3, 1: high, medium, low.
package standin;

public class TickTickStandInProvider extends TaskAppProvider {
	public TickTickStandInProvider() { super( "projects" ); }

	@Override
	String[] Schema() {
		return new String[] {
			"CREATE TABLE projects ( ID INTEGER PRIMARY KEY, NAME TEXT )",
			"CREATE TABLE tasks ( ID INTEGER PRIMARY KEY, LIST_ID INTEGER, TITLE TEXT, DUEDATE INTEGER DEFAULT 0,"
				+ " PRIORITY INTEGER, COMPLETED INTEGER DEFAULT 0 )" };
	}
}
