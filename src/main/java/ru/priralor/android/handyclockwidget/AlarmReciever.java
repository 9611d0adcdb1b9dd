/*
 * Forwards every broadcast it receives, with its action and extras, to MainService, and schedules
 * a batch of keep-alive broadcasts back to itself. SetNextAlarm sets nine one-shot alarms so the
 * service keeps getting started at one-minute steps even if some alarms are dropped.
 */
package ru.priralor.android.handyclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReciever extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent ) {
		Log.d("HandyClock", "AlarmReciever.onReceive");
		Global.Init( context );
		Intent intentService = new Intent( Global.Context, MainService.class );
		intentService.putExtras( intent.getExtras() );
		intentService.setAction( intent.getAction() );

		context.startService( intentService );
	}

	static void SetNextAlarm() {
		// Runs for i from 1 to 9, so alarm i fires i times MillsInMinute after now; i = 3 fires
		// three minutes ahead.
		for ( int i = 1; i < 10; i++ ) {
			Intent intent = new Intent( Global.Context, AlarmReciever.class );
			// The distinct action makes each PendingIntent different, since all share request code
			// 0; with one action each set call would replace the previous alarm.
			intent.setAction( "KeepAlive_" + String.valueOf( i ) );
			PendingIntent pIntent = PendingIntent.getBroadcast( Global.Context, 0, intent, 0);

			AlarmManager mgr = (AlarmManager)Global.Context.getSystemService(Context.ALARM_SERVICE);
			// RTC alarms do not wake a sleeping device; they are delivered when it next wakes.
			mgr.set( AlarmManager.RTC, System.currentTimeMillis() + DateTime.MillsInMinute.intValue() * i, pIntent );

			Log.d("HandyClock", "AlarmReciever.SetNextAlarm");
		}
	}
}
