package ru.priralor.android.handyclockwidget.free;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
	static final String GTASKS = "content://org.dayup.gtask.data/", TICK = "content://com.ticktick.task.provider/", CALENGOO = "content://com.calengoo.android.tasksprovider/";

	/** "days title" of each held task of the class, in list order. */
	static List<String> Held( Class<? extends TaskEvent> cls ) {
		List<String> result = new ArrayList<>();
		for ( TaskEvent e : SourceSteps.Events( cls ) )
			result.add( ( e.EventDate == 0 ? "-" : String.valueOf( e.GetDaysTo() ) ) + " " + e.GetCaptionForID().replaceAll( "(\\d{4}-.*|null)$", "" ) );
		return result;
	}

	/** GTasks tasks reach the event list, overdue ones marked; a task added later arrives through the provider's change notice. */
	@Test
	public void gtasks() throws Exception {
		SourceSteps.Prefs( "eventListWidgetShowGTasks", true );
		SourceSteps.Insert( "{'" + GTASKS + "tasklist': [ { 'ID': 1, 'NAME': 'Home' } ], '" + GTASKS + "tasks': ["
				+ " { 'ID': 1, 'LIST_ID': 1, 'TITLE': 'Milk', 'DUEDATE': '@day+1 12:00' },"
				+ " { 'ID': 2, 'LIST_ID': 1, 'TITLE': 'Rent', 'DUEDATE': '@day-2 12:00' },"
				+ " { 'ID': 3, 'LIST_ID': 1, 'TITLE': 'Someday' },"
				+ " { 'ID': 4, 'LIST_ID': 1, 'TITLE': 'Done', 'DUEDATE': '@day+1 12:00', 'COMPLETED': 1 } ] }" );
		SourceSteps.StartService();
		assertEquals( Arrays.asList( "-2 Rent", "- Someday", "1 Milk" ), Held( GTasksEvent.class ) );
		assertTrue( SourceSteps.Events( GTasksEvent.class ).get( 0 ).GetEventCaption( true, false, false ).startsWith( "- " ) );

		SourceSteps.Insert( "{'" + GTASKS + "tasks': [ { 'ID': 5, 'LIST_ID': 1, 'TITLE': 'Bread', 'DUEDATE': '@day+2 12:00' } ] }" );
		SourceSteps.WaitFor( () -> Held( GTasksEvent.class ).contains( "2 Bread" ) );

		// a change noticed while a full update runs is left to that update, and later changes still arrive
		Global.EventList().IsUpdating = true;
		SourceSteps.Insert( "{'" + GTASKS + "tasks': [ { 'ID': 6, 'LIST_ID': 1, 'TITLE': 'Eggs', 'DUEDATE': '@day+2 12:00' } ] }" );
		ShadowLooper.idleMainLooper();
		Global.EventList().IsUpdating = false;
		SourceSteps.Update();
		SourceSteps.Insert( "{'" + GTASKS + "tasks': [ { 'ID': 7, 'LIST_ID': 1, 'TITLE': 'Tea', 'DUEDATE': '@day+3 12:00' } ] }" );
		SourceSteps.WaitFor( () -> Held( GTasksEvent.class ).contains( "3 Tea" ) );
	}

	/** TickTick: only the chosen lists are read; on one day the higher priority comes first, in its priority's colour; undated tasks can be left out. */
	@Test
	public void tickTickListsAndPriority() throws Exception {
		SourceSteps.Prefs( "eventListWidgetShowTickTasks", true, "allTickTaskLists", false, "selectedTickLists", "2" );
		SourceSteps.Insert( "{'" + TICK + "projects': [ { 'ID': 1, 'NAME': 'Inbox' }, { 'ID': 2, 'NAME': 'Work' } ], '" + TICK + "tasks': ["
				+ " { 'ID': 1, 'LIST_ID': 1, 'TITLE': 'Call mum', 'DUEDATE': '@day+1 12:00' },"
				+ " { 'ID': 2, 'LIST_ID': 2, 'TITLE': 'Report', 'DUEDATE': '@day+1 12:00', 'PRIORITY': 1 },"
				+ " { 'ID': 3, 'LIST_ID': 2, 'TITLE': 'Release', 'DUEDATE': '@day+1 12:00', 'PRIORITY': 5 },"
				+ " { 'ID': 4, 'LIST_ID': 2, 'TITLE': 'Idea' } ] }" );
		SourceSteps.StartService();
		assertEquals( Arrays.asList( "- Idea", "1 Release", "1 Report" ), Held( TickTaskEvent.class ) );
		assertEquals( ColorTB.CreateFromPref( "taskHighPriorityColor", R.string.constDefaultTaskHighPriorityColor, R.string.constDefaultBackGroundColor ).Text,
				SourceSteps.Events( TickTaskEvent.class ).get( 1 ).DefaultColor.Text );
		SourceSteps.Prefs( "showTasksWithoutDate", false );
		SourceSteps.Update();
		assertEquals( Arrays.asList( "1 Release", "1 Report" ), Held( TickTaskEvent.class ) );
	}

	/** CalenGoo: yyyyMMdd due dates, notes without the app's appendix, done tasks and unchosen lists left out; a change is announced by its broadcast. */
	@Test
	public void calenGoo() throws Exception {
		String in1 = LocalDate.now().plusDays( 1 ).toString().replace( "-", "" );
		SourceSteps.Prefs( "eventListWidgetShowCalenGoo", true, "allCalenGooTaskLists", false, "selectedCalenGooLists", "1" );
		SourceSteps.Insert( "{'" + CALENGOO + "tasklists': [ { 'tasklist_id': 1, 'tasklist_name': 'Home' }, { 'tasklist_id': 2, 'tasklist_name': 'Work' } ], '"
				+ CALENGOO + "tasks': [ { '_id': 1, 'tasklist_id': 1, 'title': 'Plants', 'notes': 'water them\\n[calengoo:1]', 'dueDate': '" + in1 + "', 'completed': 0 },"
				+ " { '_id': 2, 'tasklist_id': 1, 'title': 'Taxes', 'dueDate': '" + in1 + "', 'completed': 1 },"
				+ " { '_id': 3, 'tasklist_id': 2, 'title': 'Slides', 'dueDate': '" + in1 + "', 'completed': 0 } ] }" );
		SourceSteps.StartService();
		assertEquals( Arrays.asList( "1 Plants" ), Held( CalenGooEvent.class ) );
		assertEquals( "water them", SourceSteps.Events( CalenGooEvent.class ).get( 0 ).Description );

		SourceSteps.Insert( "{'" + CALENGOO + "tasks': [ { '_id': 4, 'tasklist_id': 1, 'title': 'Keys', 'completed': 0 } ] }" );
		SourceSteps.WaitFor( () -> Held( CalenGooEvent.class ).contains( "- Keys" ) );
	}
}
