package ru.priralor.android.handyclockwidget.free;

import android.net.Uri;

/**
 * The TickTick app's task provider as read here. AUTHORITY is this app's assumption about it, not a
 * published value. PROJECT_URI lists the task lists (columns ID, NAME); TASK_URI lists the tasks,
 * queried with selectionArgs {list ID or "-1" for all, "0"} and sort order "DEFAULT" (columns ID,
 * TITLE, DUEDATE, LIST_ID, PRIORITY); TASK_URI/<id> is one task, opened with the type
 * "vnd.android.cursor.item/ticktick.task.task".
 */
public final class TickTickProvider {
	public static final String AUTHORITY = "com.ticktick.task.provider";
	public static final Uri PROJECT_URI = Uri.parse( "content://" + AUTHORITY + "/projects" );
	public static final Uri TASK_URI = Uri.parse( "content://" + AUTHORITY + "/tasks" );
}
