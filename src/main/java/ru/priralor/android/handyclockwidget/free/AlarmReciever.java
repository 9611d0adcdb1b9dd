/*
 * Receives alarm broadcasts and hands them to MainService by starting it as a foreground service.
 * SetNextAlarm schedules a "KeepAlive_" broadcast back to this receiver when the keepAlive
 * preference is on, which defaults to true. That keep-alive only restarts the service if it has
 * stopped. AlarmManager.set schedules a single delivery, so the keep-alive repeats only if
 * SetNextAlarm is called again.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReciever extends BroadcastReceiver
{

	/**
	 * Compares class names against the running-service list. On newer Android releases this list
	 * only contains the caller's own services, which is enough for MainService.
	 */
	private boolean isServiceRunning(Class<?> serviceClass)
	{
	    ActivityManager manager = (ActivityManager) Global.Context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if (serviceClass.getName().equals(service.service.getClassName()))
	        {
	            return true;
	        }
	    }
	    return false;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d( "HandyClock", "AlarmReciever.onReceive" );
	    // Must run first, because isServiceRunning and the forwarded intent both use
	    // Global.Context.
	    Global.Init( context );
        // The keep-alive alarm starts the service only when it is not running; any other alarm is
        // forwarded with its action and extras so the service can tell which alarm fired.
        if ( !"KeepAlive_".equals( intent.getAction() ) || !isServiceRunning( MainService.class ) ) {
            Intent serviceIntent = new Intent(Global.Context, MainService.class );
            serviceIntent.putExtras( intent.getExtras() );
            serviceIntent.setAction( intent.getAction() );
            context.startForegroundService( serviceIntent );
        }
	}
    static void SetNextAlarm() {
        if ( Global.GetPref( "keepAlive", true ) ) {
            Intent intent = new Intent(Global.Context, AlarmReciever.class );
            intent.setAction("KeepAlive_");
            PendingIntent pi = PendingIntent.getBroadcast(Global.Context, 0, intent, Widget.GetActionPIFlags());
            AlarmManager alarmManager = (AlarmManager) Global.Context.getSystemService( Context.ALARM_SERVICE );
            // Uses RTC, which does not wake the device, so the broadcast may arrive later than the
            // 2 × MillsInMinute offset from the current wall-clock time.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (2 * DateTime.MillsInMinute.intValue()), pi );
            Log.d( "HandyClock", "AlarmReciever.SetNextAlarm" );
        }
    }
}
