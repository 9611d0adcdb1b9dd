/*
 * Runs calendar-provider writes (insert, delete-and-reinsert, delete) on one background worker
 * thread that drains a locked queue of tasks. UpdateEvent turns off notifications, queues an
 * UpdateEventTask and warns the content observer that a change is coming. Each task's constructor
 * runs on the thread that creates it and sets a "writing" status message and asks for a redraw.
 * The worker's run clears the status once Run returns. The insert paths save the description and
 * location to a text file, turn notifications back on, copy per-event settings to the new row ID
 * and record that ID in the event list.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Handler;
import android.provider.CalendarContract.Events;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedList;
import java.util.TimeZone;

import ru.priralor.android.handyclockwidget.free.CalendarEvent.GoogleCalendarEvent;

public class CalendarEventEditor {
	public static void UpdateEvent( GoogleCalendarEvent event, GoogleCalendarEvent oldEvent, boolean copy ) {
		// Notifications stay off until UpdateEventTask.Run turns them back on after its insert.
		Global.EventList().NotifyArray.NotifyEnabled = false;
		// UpdateEventTask is an inner, non-static class, so it needs an enclosing instance, and a
		// new CalendarEventEditor supplies one.
		Global.WriteToDBThread.Add( (new CalendarEventEditor()).new UpdateEventTask( event, oldEvent, copy ) );
		if ( !MainActivity.IsTest() && MainService.CalendarContentObserver != null )
			MainService.CalendarContentObserver.UpdateWillBeSoon();
	}
	
	abstract class BaseEventTask implements Runnable {
		protected GoogleCalendarEvent Event = null;

		public BaseEventTask( GoogleCalendarEvent event ) {
			Event = event;
			// The constructor runs on the caller's thread, so the status text and redraw appear
			// when the task is queued, before the worker picks it up.
			Global.WSStatusMessage.Set( R.string.writingToDB );
			Global.EventList().NotifyToDraw( "EventTask started", false, true );
		}

		@Override
		public void run() {
			Run();
			// The status is cleared only if Run returns normally.
			Global.WSStatusMessage.Set("");
		}

		abstract void Run();

		void SaveEventToFile() {
			// The file name is the title followed by the start millis, e.g. title "Lunch" with
			// DTStart 1000 gives "Lunch1000.txt".
			final String fileName = Event.Title
			                        + String.valueOf( Event.DTStart )
			                        + ".txt";
			File file = DebugApp.CreateFile( Global.dirEventEdit, fileName,
				                                Event.Description + "\n" + Event.Location );
			if ( file == null ) {
				// The toast is posted through GUIHandler, which belongs to the thread that built
				// the worker, because the worker thread itself has no looper to show it on.
				Global.WriteToDBThread.GUIHandler.post( new Runnable() {
					@Override
					public void run() {
						String s = String.format( Global.Context.getString( R.string.unableToSaveFile ), fileName );
						Toast.makeText( Global.Context, s, Toast.LENGTH_LONG ).show();
					}
				} );
			}
		}
	}

	/**
	 * Copies colour, postponed visibility, interval, month-calendar flag and notify time from the
	 * source event to the destination event. Colour is looked up by caption, visibility by the ID
	 * as a string, and the rest by ID, sync ID and caption. Holding the event-list lock means
	 * readers never see a half-copied set.
	 */
	static void CopyEventOptionsToID( long aSourceID, String aSourceSyncID, String aSourceCaption,
														 long aDestID, String aDestSyncID, String aDestCaption ) {
		// Preserve options: переносим настройки события

		synchronized ( Global.EventList() ) {
			// Цвет
			final ColorTB color =
					Global.EventList().ColorArray.GetEventColor( "CalendarEvent", aSourceCaption );
			Global.EventList().ColorArray.SetEventColorInner( "CalendarEvent", aDestID, aDestCaption, color );

			// На когда отложено
			final EventVisibility.Item vis =
					 Global.EventList().VisibilityArray.GetEventVisibility( "CalendarEvent", String.valueOf( aSourceID ) );
			Global.EventList().VisibilityArray.SetEventVisibilityInner( "CalendarEvent", String.valueOf( aDestID ), vis.Visibility, vis.HideDateMills, true );

			// Интервал
			final float interval = Global.EventList().IntervalArray.GetEventInterval(
					"CalendarEvent", aSourceID, aSourceSyncID, aSourceCaption );
			Global.EventList().IntervalArray.SetEventIntervalInner(
					"CalendarEvent", aDestID, aDestSyncID, aDestCaption, interval );

			// Показ в календаре на месяц
			final boolean monthCalendarOn = Global.EventList().MonthCalendarArray.GetEventOn( "CalendarEvent", aSourceID, aSourceSyncID, aSourceCaption );
			Global.EventList().MonthCalendarArray.SetEventOnInner( "CalendarEvent", aDestID, aDestSyncID, aDestCaption, monthCalendarOn );

			// Уведомление
			final long notifyTime = Global.EventList().NotifyArray.GetEventNotify(
					"CalendarEvent", aSourceID, aSourceSyncID, aSourceCaption );
			Global.EventList().NotifyArray.SetEventNotifyInner(
					"CalendarEvent", aDestID, aDestSyncID, aDestCaption, notifyTime );
		}
	}

	class AddEventAction extends BaseEventTask {
		private boolean ApplyOptions;

		AddEventAction( GoogleCalendarEvent event, boolean applyOptions ) {
			super( event );
			ApplyOptions = applyOptions;
		}
		

		@Override
		public void Run() {
			// Without an event URI nothing is inserted, no file is saved and notifications are not
			// turned back on.
			if ( CalendarEvent.GetEventURI() != null ) {
				ContentValues values = new ContentValues();
				// All-day events are kept at UTC midnight of their days, as in UpdateEventTask.
				values.put( Events.DTSTART, Event.AllDay ? DateTime.GetDate( Event.DTStart ) : DateTime.LongToUTC( Event.DTStart ) );
				// An EndDate of 0 means no end, so DTEND is left out.
				if ( Event.EndDate != 0 )
					values.put( Events.DTEND, Event.AllDay ? DateTime.GetDate( Event.EndDate ) : DateTime.LongToUTC( Event.EndDate ) );
				values.put( Events.TITLE, Event.Title );
				values.put( Events.EVENT_LOCATION, Event.Location );
				values.put( Events.DESCRIPTION, Event.Description );
				values.put( Events.RRULE, Event.RRuleText );
				values.put( Events.ALL_DAY, CalendarEvent.BoolToInt( Event.AllDay ) );
				values.put( Events.CALENDAR_ID, Event.CalendarID );
				values.put( Events.DURATION, Event.DurationString );
				// All-day rows use the UTC zone to match their UTC-midnight start values; timed
				// rows use the device zone.
				values.put( Events.EVENT_TIMEZONE, Event.AllDay ? "UTC" : TimeZone.getDefault().getID());
					
				ContentResolver cr = Global.Context.getContentResolver();
				EventLog.StartTimer();
				// parseId reads the numeric ID at the end of the URI the insert returns.
				final long newID = ContentUris.parseId( cr.insert( CalendarEvent.GetEventURI(), values ) );


				SaveEventToFile();

				// The in-memory end date is recomputed from the duration and start so the copy
				// shown in the list matches the stored row.
				Event.EndDate = CalendarEvent.GetEndDate( Event.EndDate, Event.EventDate, CalendarEvent.GetDurationInSeconds( Event.DurationString ), Event.DTStart, Event.IsShowEndDate() );
				Global.EventList().NotifyArray.NotifyEnabled = true;
				
				if ( ApplyOptions ) {
					// Settings move from the event's current ID to the new row under the same
					// caption; the new row's sync ID is looked up from the provider.
					CalendarEventEditor.CopyEventOptionsToID( Event.ID, Event.SyncID, Event.GetCaptionForID(),
							newID, CalendarEvent.GetSyncIDByID( newID ), Event.GetCaptionForID() );
				}

				Global.EventList().SetNewlyAddedEventID( newID );
			}
		}
	}

	class UpdateEventTask extends BaseEventTask {
		private boolean IsCopy = false;
		private GoogleCalendarEvent OldEvent = null;
		UpdateEventTask( GoogleCalendarEvent event, GoogleCalendarEvent oldEvent, boolean isCopy ) {
			super( event );
			OldEvent = oldEvent;
			IsCopy = isCopy;
		}




		@Override
		public void Run() {
			EventLog.StartTimer();
			ContentResolver cr = Global.Context.getContentResolver();

			// For an edit, the old row is deleted first and a new row is inserted, so the event
			// always gets a new ID. A copy keeps the old row.
			if ( !IsCopy )
				cr.delete( ContentUris.withAppendedId( CalendarEvent.GetEventURI(), OldEvent.ID ), null, null );

			ContentValues values = new ContentValues();
			final long msStart;
			final long msEnd;
			String tz = "";
			if ( Event.AllDay ) {
				msStart = DateTime.GetDate( Event.DTStart );
				msEnd = DateTime.GetDate( Event.EndDate );
				tz = "UTC";
			} else {
				msStart = DateTime.LongToUTC( Event.DTStart );
				msEnd = DateTime.LongToUTC( Event.EndDate );
				tz = Event.TimeZoneID;
				// A missing or empty zone falls back to the device's default zone.
				if ( tz == null || tz.length() == 0 )
					tz = TimeZone.getDefault().getID();
			}

			values.put( Events.DTSTART, msStart );
			values.put( Events.TITLE, Event.Title );

			values.put( Events.EVENT_LOCATION, Event.Location );
			values.put( Events.DESCRIPTION, Event.Description );
			values.put( Events.RRULE, Event.RRuleText );
			values.put( Events.ALL_DAY, CalendarEvent.BoolToInt( Event.AllDay ) );
			values.put( Events.CALENDAR_ID, Event.CalendarID );
			values.put( Events.DURATION, Event.DurationString );
			
			// DTEND is set only when there is no duration, since the two describe the end in
			// different ways.
			if ( Event.DurationString == null || Event.DurationString.equals("") )
				values.put( Events.DTEND, msEnd );
			values.put( Events.EVENT_TIMEZONE, tz );


			EventLog.StartTimer();
			final long newID = ContentUris.parseId( cr.insert( CalendarEvent.GetEventURI(), values ) );
			// NewID is volatile so a thread woken by the worker's notify sees the ID written here.
			Global.WriteToDBThread.NewID = newID;
			EventLog.Finish( "CalendarEvent.UpdateEvent insert newID = " + String.valueOf( newID ) );

			SaveEventToFile();
			Global.EventList().NotifyArray.NotifyEnabled = true;

			// Unlike AddEventAction, an update always carries the settings over, because the old
			// row ID no longer exists after a non-copy edit.
			CopyEventOptionsToID( Event.ID, Event.SyncID, Event.GetCaptionForID(),
					newID, CalendarEvent.GetSyncIDByID( newID ), Event.GetCaptionForID() );

			Global.EventList().SetNewlyAddedEventID( newID );

			EventLog.Finish( "CalendarEvent.UpdateEvent" );
		}

	}
	class DeleteEventAction extends BaseEventTask{
		public DeleteEventAction( GoogleCalendarEvent event ) {
			super( event );
		}
		@Override
		public void Run() {
			final int result = Global.Context.getContentResolver().delete(
				ContentUris.withAppendedId( CalendarEvent.GetEventURI(), Event.ID ), null, null );
			// delete returns the number of rows removed, so 0 means no matching event was found.
			if (result <= 0 ) 
				MessageBox.Show( Global.Context.getString( R.string.deleteCalendarEventFailed ) );
		}
	}
	

	public class WriteToDBThread extends Thread {
		
		public volatile long NewID;	
		private final LinkedList<Runnable> Queue = new LinkedList<Runnable>();
		/**
		 * The Handler binds to the looper of the thread that constructs WriteToDBThread, so that
		 * thread must have one.
		 */
		private Handler GUIHandler = new Handler();

		WriteToDBThread() {}

		@Override
		public void run() {
			// The outer loop restarts polling after an interruption, so the worker never exits.
			while ( true ) {
				try {
					while ( true ) {
						BaseEventTask action;
						synchronized ( Queue ) {
							// poll returns null on an empty queue, and the worker then sleeps 500
							// ms. The cast holds because Add only accepts BaseEventTask.
							action = (BaseEventTask)Queue.poll();
						}
						if ( action != null ) {
							action.run();
							synchronized( this ) {
								// Wakes any thread waiting on this worker object, once after each
								// finished task.
								notify();
							}
						} else
							sleep( 500 );
					}
				} catch ( InterruptedException e ) {
					MessageBox.Show( "RecreateEvent: RemoveEvent failed" + DebugApp.GetStackTrace( new Exception() ) );
				}
			}
		}
		void Add( BaseEventTask event ) {
			synchronized ( Queue ) {
				Queue.add( event );
			}
		}
		void NotifyToDraw() {
			GUIHandler.post( new Runnable() {
				public void run() {
					Global.EventList().NotifyToDraw( "WriteToDBThread.NotifyToDraw", false, true );
				}
			});
		}
			
	}

}
