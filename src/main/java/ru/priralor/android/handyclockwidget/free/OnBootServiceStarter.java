/*
 * Broadcast receiver that sets up global state from the received context, marks the main service's
 * exit as normal, then checks that the service is started.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootServiceStarter extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        Global.Init( context );
        MainService.SetNormalExit();
        MainService.CheckStarted();
    }
}
