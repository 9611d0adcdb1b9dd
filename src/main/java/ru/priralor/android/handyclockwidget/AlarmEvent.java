/*
 * Represents an alarm as one event whose date comes from parsing the alarm text held in
 * EventDateString through TimeView.AlarmTextToDate. SetEventDate does the parsing and records in
 * TextParsed whether it worked, and the caption and widget-visibility methods branch on that flag
 * and on EventDate. A tap on the row is wired to the action chosen in the "alarmTapAction"
 * preference.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.widget.RemoteViews;

@SuppressLint("DefaultLocale")
public class AlarmEvent extends Event {
	public final static String ClassName = "AlarmEvent";

	/**
	 * True after SetEventDate unless non-empty alarm text failed to parse; an empty text still
	 * counts as parsed.
	 */
	boolean TextParsed = false;

	public AlarmEvent( String EventDateString )	{
		super( null, ClassName, 1L, false, EventDateString, GetColor(), false, 10L, 1 );
	}
	
	@Override
	protected String GetEventCaptionVirtual( boolean ATimeLeft, boolean ACompactView, boolean AIsVisibleInWidget ) {
		String Result = "";
		// With parsed text the caption is the alarm time, bracketed when the global compact-list
		// preference is on; otherwise it is the failure message filled with the system alarm text.
		if ( TextParsed )
			if ( ATimeLeft ) {
				if ( Prefs.mEventListCompactView )
					Result = String.format( "[%s]", DateTime.TimeToStringMin( EventDate ) );
				else
					Result = DateTime.TimeToStringMin( EventDate );
			}
			else 			
				Result = TimeView.GetAlarmText();
		else
			Result = String.format( Global.Context.getString( R.string.alarmTextParsingFailed ), TimeView.GetSystemText() );

		return Result;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format( "AlarmEvent( ID = %d, EventDate = %s, DaysTo = %d)", ID, DateTime.ToString( EventDate ), GetDaysTo() );
	}
	
	@Override
	void SetVisibleEndDate() {
	}	 
	
	@Override
	public boolean IsVisibleInWidget() {
		// Date 0 with parsed text means no alarm text was given, so the row is hidden; a failed
		// parse also leaves date 0 but falls through to the TimeView check.
		if ( EventDate == 0 && TextParsed )
			return false;
		return  TimeView.IsAlarmVisible();
	}

	@Override
	int GetDaysBefore() {
		return 0;
	}
	
	private static ColorTB GetColor() {
		return new ColorTB( "alarmColor", R.string.constDefaultAlarmColor, R.string.constDefaultBackGroundColor );
	}
	
	@Override
	void SetEventDate() {
		TextParsed = true;
		// A parse result of 0 is treated as failure, which is why date 0 is ambiguous and needs
		// TextParsed to tell the cases apart.
		if ( EventDateString != null && EventDateString.length() > 0 ) {
			EventDate = DateTime.CalendarToLong( TimeView.AlarmTextToDate( EventDateString ) );
			if ( EventDate == 0 )
				TextParsed = false;
		}
		else
			EventDate = 0;
	}

	@Override
	void SetupPendingIntent( RemoteViews Views, int ColWidthPixels, ScrollRemoteViewsFactory.ScrollItem ScrollItem, boolean ATomorrowNoEndTime ) {
		Widget.SetOnClick( Views, ColWidthPixels,
			AppSelectPreference.GetActionIntent( "alarmTapAction", "openContextMenu", null, this, 0 ),
			ScrollItem
		);
	}

	@Override
	public
	String GetCaptionForID() {
		return ClassName;
	}
}
