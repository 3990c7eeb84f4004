/*
 * Keeps a broadcast receiver registered for every action in
 * HeadsetStateBroadcastReceiver.HEADPHONE_ACTIONS for as long as this service exists. Registration
 * happens in onCreate and removal in onDestroy; what the receiver does with those broadcasts is
 * decided in its own class.
 */
package com.sydabex.common.service.headset;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class HeadsetMonitoringService extends Service
{
    HeadsetStateBroadcastReceiver headsetStateReceiver;

    @Override
    public void onCreate()
    {
        headsetStateReceiver = new HeadsetStateBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        for (String action : HeadsetStateBroadcastReceiver.HEADPHONE_ACTIONS)
        {
            intentFilter.addAction(action);
        }
        registerReceiver(headsetStateReceiver, intentFilter);
    }

    @Override
    public void onDestroy()
    {
        // This must be the same instance that onCreate registered, or Android throws
        // IllegalArgumentException.
        unregisterReceiver(headsetStateReceiver);
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returning null means clients cannot bind, so the service only runs by being started.
        return null;
    }

    /**
     * START_STICKY asks Android to recreate the service after it is killed and call onStartCommand
     * again, possibly with a null intent; the intent is never read here, so a null intent does no
     * harm.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        /*
         * Here's where we tell the Service what to do when we call it using
         * intents.
         */
        return START_STICKY;
    }
}
