/*
 * Turns headset broadcasts into a connected or disconnected state and logs it; nothing else is
 * done with the result here. HEADPHONE_ACTIONS lists the three actions a registration would filter
 * on.
 */
package com.sydabex.common.service.headset;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.sydabex.common.util.ANWDebug;

/**
 * Follows wired and Bluetooth headsets being plugged in and out, for HeadsetMonitoringService.
 */
public class HeadsetStateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "HeadsetStateBroadcastReceiver";

    public static String[] HEADPHONE_ACTIONS = {
            Intent.ACTION_HEADSET_PLUG,
            AudioManager.ACTION_AUDIO_BECOMING_NOISY,
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean connected;
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // ACTION_HEADSET_PLUG carries state 1 when plugged in; a missing extra defaults to 0,
            // which reads as unplugged.
            connected = intent.getIntExtra("state", 0) == 1;
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            connected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED;
        } else {
            // Audio becoming noisy, or any other action, counts as disconnected, since that
            // broadcast comes when output is about to leave the headset.
            connected = false;
        }
        ANWDebug.log(TAG, "Headset " + (connected ? "connected" : "disconnected") + " (" + action + ")");
    }
}
