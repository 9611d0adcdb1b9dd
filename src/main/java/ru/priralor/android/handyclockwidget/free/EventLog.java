/*
 * Keeps an in-memory debug log of timestamped lines, active only while DebugApp.DebugMode is set
 * and the log is not stopped. Write puts each caption into a queue of at most 1000 lines, with
 * blank per-second lines or a "... " gap marker before it, and also sends it to the Android log.
 * StartTimer pushes a start time that each Finish pops to report elapsed milliseconds, and Save
 * writes the queue's text to a file in Global.dirLog.
 */
package ru.priralor.android.handyclockwidget.free;

import android.util.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Queue;
import java.util.Stack;

public class EventLog {
	private static boolean EventLogStopped;
	/**
	 * Starts at 0, so the first Write is always more than 30 seconds after it and begins with the
	 * "... " marker.
	 */
	private static long LastLogDateTime = 0;
	private static  Queue<String> List = new ArrayDeque<String>();

	public static void Write( final String Caption ) {
		Write( Caption, false );
	}
	public static void WriteWithMs( final String Caption ) {
		Write( Caption, true );
	}
	private static final long cLogLongInterval = DateTime.MillsInSecond * 30;
	private synchronized static void Write( final String Caption, boolean AWithMs ) {
		if ( DebugApp.DebugMode && !EventLogStopped )  {
			DateTime.SaveNow();
			if ( (DateTime.SavedNowLong - LastLogDateTime) <= cLogLongInterval ) {
				// one empty line for every whole second passed since the last entry
				for ( long Now = LastLogDateTime + DateTime.MillsInSecond; Now -  Now % DateTime.MillsInSecond < DateTime.SavedNowLong - DateTime.SavedNowLong % DateTime.MillsInSecond; Now += DateTime.MillsInSecond ) {
					Calendar Date = DateTime.ToCalendar( Now );
					WriteText( Date, "", false );
				}
			} else {
				AddToQueue( "... \n");
			}
			WriteText( DateTime.SavedNow(), Caption, AWithMs );
			LastLogDateTime = DateTime.NowLong();
			Log.v( "HandyClockLog", "HCLog " + Caption );
		}
	}

	private static void AddToQueue( final String S ) {
		List.add( S );
		// After each add the oldest line is dropped once the queue passes 1000, so it never holds
		// more than 1000 lines.
		if ( List.size() > 1000 ) {
			List.poll();
		}
	}

	private static void WriteText( final Calendar Date, final String Caption, boolean AWithMs ) {
		// %tT gives hours:minutes:seconds and %tL three-digit milliseconds, for example
		// "10:00:03.200: Caption".
		final String TimeStampStr = String.format("%tT", Date ) + ( AWithMs ? String.format(".%tL", Date ): "" );
		final String MsgStr = String.format(": %s \n", Caption );
		AddToQueue( TimeStampStr + MsgStr );
	}

	public static void Finish( final String Message ) {
		Finish( Message, false );
	}

	static void FinishOnlyLong( final String Message ) {
		Finish( Message, true );
	}

	private static void Finish( final String Message, boolean onlyLongMessage ) {
		if ( DebugApp.DebugMode && !EventLogStopped )  {
			String S = null;
			// Stack order pairs each Finish with the latest unmatched StartTimer, so nested
			// timings close innermost first; with no start time the text TimerList.empty is
			// appended to the message instead.
			if ( !TimerList.empty() )
				S = Message + String.format(", elapsed %d ms", DateTime.NowLong() - TimerList.pop() );
			else
				S = Message + "TimerList.empty";
			if ( S != null ) {
				Write( S );
				Log.v("HandyClock", S);
			}

		}
	}
	static void Finish( final String Message, final String AdditionalText ) {
		if ( DebugApp.DebugMode && !EventLogStopped )  {
			String S;
			if ( !TimerList.empty() )
				S = Message + String.format(", elapsed %d ms, ", DateTime.NowLong() - TimerList.pop() );
			else
				S = Message + "TimerList.empty";
			// Only the event log line gets AdditionalText; the Android log gets the message
			// without it.
			Write( S + AdditionalText );
			Log.v("HandyClock", S);
		}

	}

	private static Stack<Long>  TimerList = new Stack<Long>();


	public static void StartTimer() {
		TimerList.add( DateTime.NowLong() );
	}




	/**
	 * Fixed once when the class loads, so every Save in one process uses the same file name.
	 */
	private static String FileName = "HandyClockLog_" + DateTime.ToString( DateTime.NowLong() )
			.replace(":","" )
			.replace( " ","" );

	static void EventLogResume() {
		EventLogStopped = false;
	}

	static void EventLogStop() {
		EventLogStopped = true;


	}
	static File Save() {
		return DebugApp.CreateFile( Global.dirLog, FileName, GetText() );
	}

	synchronized static String GetText() {
		return List.toString();
	}

}
