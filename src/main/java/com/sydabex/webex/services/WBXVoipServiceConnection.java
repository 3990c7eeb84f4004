/*
 * Bridges the VoIP service's local broadcasts to IVoipServiceListener objects. StartConnection
 * registers one receiver for the six callback actions, and StopConnection unregisters that same
 * receiver, so the two calls are paired. The receiver maps each action to the matching interface
 * method, found by reflection. It then calls that method on every registered listener with the
 * broadcast's extras.
 */
package com.sydabex.webex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class WBXVoipServiceConnection {

  /**
   * Public and unsynchronized. The add and remove helpers keep each listener in the list at most
   * once, compared by equals.
   */
  public ArrayList<IVoipServiceListener> listeners = new ArrayList<>();

  protected BroadcastReceiverVoip mReceiver = new BroadcastReceiverVoip();

  public void StartConnection(Context ctx) {

    IntentFilter filter = new IntentFilter();

    filter.addAction(WBXConstants.WBX_SERVICE_CALLBACK_STARTED);
    filter.addAction(WBXConstants.WBX_SERVICE_CALLBACK_STOPPED);

    filter.addAction(WBXConstants.WBX_SERVICE_CALLBACK_CALL_STARTED);
    filter.addAction(WBXConstants.WBX_SERVICE_CALLBACK_CALL_STOPPED);
    filter.addAction(WBXConstants.WBX_SERVICE_CALLBACK_ERROR);
    filter.addAction(WBXConstants.WBX_SERVICE_SPEAKER_CHANGED);

    // Registered through the application context, so the registration lasts until StopConnection
    // regardless of the context passed in.
    LocalBroadcastManager.getInstance(ctx.getApplicationContext()).registerReceiver(mReceiver, filter);
  }

  public void StopConnection(Context ctx) {
    LocalBroadcastManager.getInstance(ctx.getApplicationContext()).unregisterReceiver(mReceiver);
  }

  public void setVoipServiceListener(IVoipServiceListener callback) {
    if (listeners.indexOf(callback) == -1) {
      listeners.add(callback);
    }
  }

  public void removeVoipServiceListener(IVoipServiceListener callback) {
    if (listeners.indexOf(callback) != -1) {
      listeners.remove(callback);
    }
  }

  /**
   * Calls mt on each non-null listener in list order. An exception from a listener, which
   * reflection wraps, is printed, and the remaining listeners still get the event. data is null
   * when the broadcast had no extras.
   */
  protected void FireEvent(Method mt, Bundle data) {
    for (IVoipServiceListener listener : listeners) {
      if (listener != null) {
        try {
          mt.invoke(listener, data);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  protected class BroadcastReceiverVoip extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // LocalBroadcastManager delivers these asynchronous broadcasts through the main looper, so
      // listener callbacks run on the main thread.
      try {
        if (intent.getAction() != null) {
          String action = intent.getAction();

          // Any other action leaves -1, which fires nothing.
          int selector = -1;

          switch (action) {
          case WBXConstants.WBX_SERVICE_CALLBACK_STARTED :
            selector = 0;
            break;
          case WBXConstants.WBX_SERVICE_CALLBACK_STOPPED :
            selector = 1;
            break;
          case WBXConstants.WBX_SERVICE_CALLBACK_CALL_STARTED :
            selector = 2;
            break;
          case WBXConstants.WBX_SERVICE_CALLBACK_CALL_STOPPED :
            selector = 3;
            break;
          case WBXConstants.WBX_SERVICE_CALLBACK_ERROR :
            selector = 4;
            break;
          case WBXConstants.WBX_SERVICE_SPEAKER_CHANGED:
            selector = 5;
            break;
          }

          // Method names must match IVoipServiceListener exactly. A rename only shows up at
          // runtime, as the NoSuchMethodException caught below.
          switch (selector) {
          case 0: {
            FireEvent(IVoipServiceListener.class.getMethod("onStartService", Bundle.class), intent.getExtras());
            break;
          }
          case 1: {
            FireEvent(IVoipServiceListener.class.getMethod("onStopService", Bundle.class), intent.getExtras());
            break;
          }
          case 2: {
            FireEvent(IVoipServiceListener.class.getMethod("onStartCall", Bundle.class), intent.getExtras());
            break;
          }
          case 3: {
            FireEvent(IVoipServiceListener.class.getMethod("onStopCall", Bundle.class), intent.getExtras());
            break;
          }
          case 4: {
            FireEvent(IVoipServiceListener.class.getMethod("onError", Bundle.class), intent.getExtras());
            break;
          }
          case 5: {
            FireEvent(IVoipServiceListener.class.getMethod("onSpeakerChanged", Bundle.class), intent.getExtras());
            break;
          }
          }


        }
      } catch (NoSuchMethodException ex) {
        ex.printStackTrace();
      }
    }
  }


}
