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
		for ( TaskEvent e : Steps.Events( cls ) )
			result.add( ( e.EventDate == 0 ? "-" : String.valueOf( e.GetDaysTo() ) ) + " " + e.GetCaptionForID().replaceAll( "(\\d{4}-.*|null)$", "" ) );
		return result;
	}

	/** GTasks tasks reach the event list, overdue ones marked; a task added later arrives through the provider's change notice. */
	@Test
	public void gtasks() throws Exception {
		Steps.Prefs( "eventListWidgetShowGTasks", true );
		Steps.Insert( "{'" + GTASKS + "tasklist': [ { 'ID': 1, 'NAME': 'Home' } ], '" + GTASKS + "tasks': ["
				+ " { 'ID': 1, 'LIST_ID': 1, 'TITLE': 'Milk', 'DUEDATE': '@day+1 12:00' },"
				+ " { 'ID': 2, 'LIST_ID': 1, 'TITLE': 'Rent', 'DUEDATE': '@day-2 12:00' },"
				+ " { 'ID': 3, 'LIST_ID': 1, 'TITLE': 'Someday' },"
				+ " { 'ID': 4, 'LIST_ID': 1, 'TITLE': 'Done', 'DUEDATE': '@day+1 12:00', 'COMPLETED': 1 } ] }" );
		Steps.StartService();
		assertEquals( Arrays.asList( "-2 Rent", "- Someday", "1 Milk" ), Held( GTasksEvent.class ) );
		assertTrue( Steps.Events( GTasksEvent.class ).get( 0 ).GetEventCaption( true, false, false ).startsWith( "- " ) );

		Steps.Insert( "{'" + GTASKS + "tasks': [ { 'ID': 5, 'LIST_ID': 1, 'TITLE': 'Bread', 'DUEDATE': '@day+2 12:00' } ] }" );
		Steps.Settle();
		assertTrue( Held( GTasksEvent.class ).contains( "2 Bread" ) );

		// a change noticed while a full update runs is left to that update, and later changes still arrive
		Global.EventList().IsUpdating = true;
		Steps.Insert( "{'" + GTASKS + "tasks': [ { 'ID': 6, 'LIST_ID': 1, 'TITLE': 'Eggs', 'DUEDATE': '@day+2 12:00' } ] }" );
		ShadowLooper.idleMainLooper();
		Global.EventList().IsUpdating = false;
		Steps.Update();
		Steps.Insert( "{'" + GTASKS + "tasks': [ { 'ID': 7, 'LIST_ID': 1, 'TITLE': 'Tea', 'DUEDATE': '@day+3 12:00' } ] }" );
		Steps.Settle();
		assertTrue( Held( GTasksEvent.class ).contains( "3 Tea" ) );
	}

	/** TickTick: only the chosen lists are read; on one day the higher priority comes first, in its priority's colour; undated tasks can be left out. */
	@Test
	public void tickTickListsAndPriority() throws Exception {
		Steps.Prefs( "eventListWidgetShowTickTasks", true, "allTickTaskLists", false, "selectedTickLists", "2" );
		Steps.Insert( "{'" + TICK + "projects': [ { 'ID': 1, 'NAME': 'Inbox' }, { 'ID': 2, 'NAME': 'Work' } ], '" + TICK + "tasks': ["
				+ " { 'ID': 1, 'LIST_ID': 1, 'TITLE': 'Call mum', 'DUEDATE': '@day+1 12:00' },"
				+ " { 'ID': 2, 'LIST_ID': 2, 'TITLE': 'Report', 'DUEDATE': '@day+1 12:00', 'PRIORITY': 1 },"
				+ " { 'ID': 3, 'LIST_ID': 2, 'TITLE': 'Release', 'DUEDATE': '@day+1 12:00', 'PRIORITY': 5 },"
				+ " { 'ID': 4, 'LIST_ID': 2, 'TITLE': 'Idea' } ] }" );
		Steps.StartService();
		assertEquals( Arrays.asList( "- Idea", "1 Release", "1 Report" ), Held( TickTaskEvent.class ) );
		assertEquals( ColorTB.CreateFromPref( "taskHighPriorityColor", R.string.constDefaultTaskHighPriorityColor, R.string.constDefaultBackGroundColor ).Text,
				Steps.Events( TickTaskEvent.class ).get( 1 ).DefaultColor.Text );
		Steps.Prefs( "showTasksWithoutDate", false );
		Steps.Update();
		assertEquals( Arrays.asList( "1 Release", "1 Report" ), Held( TickTaskEvent.class ) );
	}

	/** CalenGoo: yyyyMMdd due dates, notes without the app's appendix, done tasks and unchosen lists left out; a change is announced by its broadcast. */
	@Test
	public void calenGoo() throws Exception {
		String in1 = LocalDate.now().plusDays( 1 ).toString().replace( "-", "" );
		Steps.Prefs( "eventListWidgetShowCalenGoo", true, "allCalenGooTaskLists", false, "selectedCalenGooLists", "1" );
		Steps.Insert( "{'" + CALENGOO + "tasklists': [ { 'tasklist_id': 1, 'tasklist_name': 'Home' }, { 'tasklist_id': 2, 'tasklist_name': 'Work' } ], '"
				+ CALENGOO + "tasks': [ { '_id': 1, 'tasklist_id': 1, 'title': 'Plants', 'notes': 'water them\\n[calengoo:1]', 'dueDate': '" + in1 + "', 'completed': 0 },"
				+ " { '_id': 2, 'tasklist_id': 1, 'title': 'Taxes', 'dueDate': '" + in1 + "', 'completed': 1 },"
				+ " { '_id': 3, 'tasklist_id': 2, 'title': 'Slides', 'dueDate': '" + in1 + "', 'completed': 0 } ] }" );
		Steps.StartService();
		assertEquals( Arrays.asList( "1 Plants" ), Held( CalenGooEvent.class ) );
		assertEquals( "water them", Steps.Events( CalenGooEvent.class ).get( 0 ).Description );

		Steps.Insert( "{'" + CALENGOO + "tasks': [ { '_id': 4, 'tasklist_id': 1, 'title': 'Keys', 'completed': 0 } ] }" );
		Steps.Settle();
		assertTrue( Held( CalenGooEvent.class ).contains( "- Keys" ) );
	}
}
