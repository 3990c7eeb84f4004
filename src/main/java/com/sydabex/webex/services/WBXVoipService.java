/*
 * Runs a VoIP call inside an Android service. Callers bind to get the service instance or send
 * start intents, and each public command becomes a Message that a background HandlerThread
 * executes against a WBXVoip instance. Call state changes come back through
 * WBXVoipConnectStateEvent: the service moves to the foreground with an ongoing notification when
 * connected and leaves it when disconnected. Progress is reported as local broadcasts, which
 * WBXVoipServiceConnection turns into listener callbacks. The device's audio mode, ringer mode and
 * speakerphone flag are saved when the service is created and restored when it is destroyed.
 */
package com.sydabex.webex.services;

import static com.sydabex.webex.services.WBXConstants.*;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWNotificationsController;
import com.sydabex.common.service.MainService;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.webex.activities.WBXVoipActivity;
import com.sydabex.webex.models.WBXVoip;
import com.sydabex.webex.models.WBXVoipConnectStateEvent;

public class WBXVoipService extends Service {

  private final String TAG = "WBXNorthwindVoipService";

  /**
   * Created in onCreate. Every public command method dereferences it, so none of them may run
   * before onCreate.
   */
  protected ServiceHandler mServiceHandler;
  protected Handler mUIHandler;
  protected WBXVoipBinder mBinder = new WBXVoipBinder();
  /**
   * Captures the device audio settings at creation so that onDestroy can put them back.
   */
  protected AudioServiceState mAudioServiceState = new AudioServiceState();
  /**
   * Written by the call-state callbacks and by start and stopAll on the handler thread. It is read
   * by IsRunning and by start's guard against a second call.
   */
  protected Boolean isRunning = false;


  /**
   * The broadcast stays inside the app process through LocalBroadcastManager;
   * WBXVoipServiceConnection registers for these actions.
   */
  protected void FireEvent(Intent intent) {
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    ANWDebug.log(TAG, "WBXVoipService.OnBind");
    // Local binder: clients in the same process get the service object itself and call its public
    // methods directly.
    return mBinder;
  }

  public Boolean IsVoipConnected(){
    return mServiceHandler.isVoipConnected();
  }

  /**
   * Builds the ongoing call notification. Its end-call and speaker buttons are PendingIntents back
   * to this service, whose actions onStartCommand matches. Tapping the body opens the activity
   * addressed by WBXVoipActivity.uri.
   */
  protected Notification BuildNotification() {
    ANWNotificationsController.getInstance();
    String channelId = ANWNotificationsController.getChannelId(this.getApplicationContext());
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

    Intent stopServiceIntent = new Intent(this, WBXVoipService.class);

    stopServiceIntent.setAction(WBX_SERVICE_NOTIF_CALLBUTTON);

    PendingIntent stopServicePendingIntent = PendingIntent.getService(this, 0, stopServiceIntent, 1);

    builder.addAction(R.drawable.ic_call_end, getString(R.string.dialog_get_called_voip_disconnect),
                      stopServicePendingIntent);

    // The new action makes this PendingIntent differ from the end-call one, since PendingIntent
    // matching compares the intent action while both share request code 0.
    stopServiceIntent.setAction(WBX_SERVICE_NOTIF_SPEAKERBUTTON);
    stopServicePendingIntent = PendingIntent.getService(this, 0, stopServiceIntent, 1);
    builder.addAction(R.drawable.ic_vibration_white, getString(R.string.wbx_notification_speaker_mode), stopServicePendingIntent);

    Intent startActivity = new Intent();

    startActivity.setAction(WBX_SERVICE_START_COMMAND_ACTION);
    startActivity.setData(Uri.parse(WBXVoipActivity.uri));
    startActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(),
        0, startActivity, PendingIntent.FLAG_UPDATE_CURRENT);

    builder.setTicker(getString(R.string.notification_permanent));
    builder.setPriority(10);
    builder.setContentTitle(getString(R.string.notification_permanent));
    builder.setContentText(getString(R.string.action_backToWebEx));
    ANWNotificationsController.getInstance();
    ANWNotificationsController.addIcon(builder, getApplicationContext());
    builder.setOngoing(true);
    builder.setContentIntent(resultPendingIntent);

    return builder.build();
  }

  public void SendDTMF(String number){
    ANWDebug.log(TAG, "WBXVoipService.SendDTMF");

    // Commands are queued to the handler thread, so this returns at once, and the digits go out in
    // posting order relative to other commands.
    Message msg = mServiceHandler.obtainMessage();
    msg.arg1 = WBX_SERVICE_DTMF;
    Bundle data = new Bundle();
    data.putString("dtmf", number);
    msg.setData(data);
    mServiceHandler.sendMessage(msg);
  }

  /**
   * The handler's start reads these Bundle keys: protocol, serverAddr, token, proxy, attendeeID,
   * isMod, os and version.
   */
  public void Start(Bundle data) {
    ANWDebug.log(TAG, "WBXVoipService.Start");

    Message msg = mServiceHandler.obtainMessage();

    msg.arg1 = WBX_SERVICE_START;
    msg.setData(data);
    mServiceHandler.sendMessage(msg);
  }

  public boolean IsRunning() {
    return isRunning;
  }

  /**
   * Reads the flag directly on the calling thread instead of through the queue, so a toggle that
   * is still queued is not reflected yet.
   */
  public boolean GetEarSpeakerState() {
    return mServiceHandler.getEarSpeakerState();
  }

  /**
   * Queues a full shutdown: the handler ends the call, stops the service and clears isRunning.
   */
  public void Stop() {
    ANWDebug.log(TAG, "WBXVoipService.Stop");

    Message msg = mServiceHandler.obtainMessage();
    msg.arg1 = WBX_SERVICE_STOP;
    mServiceHandler.sendMessage(msg);
  }

  /**
   * Ends only the call; the service itself keeps running.
   */
  public void StopCall() {
    ANWDebug.log(TAG, "WBXVoipService.StopCall");

    Message msg = mServiceHandler.obtainMessage();
    msg.arg1 = WBX_SERVICE_STOP_CALL;
    mServiceHandler.sendMessage(msg);
  }

  public void ToggleCallOnEarSpeaker() {
    ANWDebug.log(TAG, "WBXVoipService.ToggleCallOnEarSpeaker");

    Message msg = mServiceHandler.obtainMessage();
    msg.arg1 = WBX_SERVICE_TOGGLE_SPEAKER ;
    mServiceHandler.sendMessage(msg);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ANWDebug.log(TAG, "WBXVoipService.OnCreate");

    // Saved before any call can switch the audio mode. SaveState does nothing while a snapshot is
    // already held.
    mAudioServiceState.SaveState();
    // onCreate runs on the main thread, so toasts posted through this handler are shown there.
    mUIHandler = new Handler();
    // Call work runs on this thread at audio scheduling priority, which keeps it off the main
    // thread.
    HandlerThread thread = new HandlerThread("ServiceThread",
        Process.THREAD_PRIORITY_AUDIO);
    thread.start();
    Looper looper = thread.getLooper();
    mServiceHandler = new ServiceHandler(looper);
    Intent intent = new Intent(WBX_SERVICE_CALLBACK_STARTED);
    FireEvent(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    ANWDebug.log(TAG, "WBXVoipService.OnStartCommand");
    // An intent is checked twice: first by its action, for notification buttons, then by the
    // integer extra under WBX_SERVICE_START_COMMAND_ACTION. Both checks apply if both are present.
    if (intent.getAction() != null) {
      String action = intent.getAction();

      // Check if the call back action come from the notification buttons.
      switch (action) {
        case WBX_SERVICE_NOTIF_CALLBUTTON : {
          // End-call button: with a live call it does a full Stop. Otherwise it only drops the
          // notification and tells listeners the call stopped.
          if (mServiceHandler.isVoipConnected()){
            Stop();
          } else {
            stopForeground(true);
            Intent FireIntent = new Intent(WBX_SERVICE_CALLBACK_CALL_STOPPED);
            FireEvent(FireIntent);
          }
          break;
        }
        case WBX_SERVICE_NOTIF_SPEAKERBUTTON :
          ToggleCallOnEarSpeaker();
          break;
      }
    }

    // A missing extra yields WBX_SERVICE_NONE (0), which matches no case.
    int selector = intent.getIntExtra(WBX_SERVICE_START_COMMAND_ACTION, 0);

   switch (selector)
    {
    // START and START_CALL queue the same start command, with the intent extras as call
    // parameters.
    case WBX_SERVICE_START:
      if (intent.getExtras() != null) {
        Start(intent.getExtras());
      }
      break;
    case WBX_SERVICE_STOP:
      Stop();
      break;
    case WBX_SERVICE_STOP_CALL:
      StopCall();
      break;
    case WBX_SERVICE_START_CALL:
      Start(intent.getExtras());
      break;
    case WBX_SERVICE_TOGGLE_SPEAKER:
      ToggleCallOnEarSpeaker();
      break;
    }

    // Not sticky: after killing the process, the system does not recreate the service unless start
    // intents are pending.
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    ANWDebug.log(TAG, "WBXVoipService.OnDestroy");
    // Stop is queued before quitSafely. quitSafely still runs messages that are already due, so
    // the call is torn down on the handler thread before the thread ends.
    Stop();
    mServiceHandler.getLooper().quitSafely();
    stopForeground(true);
    stopSelf();
    // Puts back the audio mode, ringer mode and speakerphone flag that onCreate saved.
    mAudioServiceState.RestoreState();
    Intent intent = new Intent(WBX_SERVICE_CALLBACK_STOPPED);
    FireEvent(intent);
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    ANWDebug.log(TAG, "WBXVoipService.OnUnbind");
    return super.onUnbind(intent);
  }

  // Runs the service's work on its own HandlerThread
  private final class ServiceHandler extends Handler implements WBXVoipConnectStateEvent {
    /**
     * One WBXVoip per service lifetime, created with the handler and reused for every call.
     * stopCall disposes it but does not replace it.
     */
    WBXVoip WBXVoipInstance = null;

    public ServiceHandler(Looper looper) {
      super(looper);
      WBXVoipInstance = new WBXVoip();
    }

    // States Callbacks
    @Override
    public void VoipConnectStateChanged(WBXVoip.voipCallState current, WBXVoip.voipCallState previous) {
      // Mirrors the call state into the service. CONNECTING and CONNECTED set isRunning, and
      // CONNECTED also goes to the foreground. DISCONNECTED undoes both and clears the activity's
      // static uri and cross-launch flag.
      switch (current) {
      case CONNECTING:
        isRunning = true;
        break;

      case CONNECTED:
        ANWDebug.log(TAG, "WBXVoipService.VoipConnectStateChanged (CONNECTED)");
        // The service goes to the foreground only once connected, under notification id 1, so the
        // ongoing notification exists only during a live call.
        startForeground(1, BuildNotification());
        isRunning = true;
        Intent intent = new Intent(WBX_SERVICE_CALLBACK_CALL_STARTED);
        FireEvent(intent);
        break;

      case TIMEOUT:
        ANWDebug.log(TAG, "WBXVoipService.VoipConnectStateChanged (TIMEOUT)");
        MakeToast(R.string.vision_dialog_lost_connection, Toast.LENGTH_LONG);
        break;

      case DISCONNECTED:
        ANWDebug.log(TAG, "WBXVoipService.VoipConnectStateChanged (DISCONNECTED)");
        stopForeground(true);
        isRunning = false;
        WBXVoipActivity.uri = null;
        WBXVoipActivity.isWebExCrossLaunched = false;
        Intent Disconnected = new Intent(WBX_SERVICE_CALLBACK_CALL_STOPPED);
        FireEvent(Disconnected);
        // A drop straight from CONNECTING means the call never came up, so the user also gets the
        // lost-connection toast.
        if (previous == WBXVoip.voipCallState.CONNECTING) {
          MakeToast(R.string.vision_dialog_lost_connection, Toast.LENGTH_LONG);
        }
        break;

      default:
        break;
      }
    }
    /* (non-Javadoc)
   * @see android.os.Handler.handleMessage(android.os.Message)
   */
    @Override
    public void handleMessage(Message msg) {

      // Dispatches on arg1, which holds the codes set by the public methods; unknown codes are
      // ignored.
      switch (msg.arg1) {
      case WBX_SERVICE_START:
        start(msg.getData());
        break;
      case WBX_SERVICE_STOP:
        stopAll();
        break;
      case WBX_SERVICE_STOP_CALL:
        stopCall();
        break;
      case WBX_SERVICE_DTMF:
        sendDTMF(msg.getData());
        break;
      case WBX_SERVICE_TOGGLE_SPEAKER:
        toggleSpeaker();
        break;
      default:
        break;
      }
    }

    // service or start and stop actions
    private void FireError(int resId) {
      ANWDebug.log(TAG,"An error occured in WBXVoipService (" + resId + ")");
      Intent intent = new Intent(WBX_SERVICE_CALLBACK_ERROR);
      // The string resource id travels as the "error" extra and reaches
      // IVoipServiceListener.onError in its Bundle.
      intent.putExtra("error", resId);
      FireEvent(intent);
    }

    private void MakeToast(final int stringId, final int length) {
      // Toasts need a Looper thread. Posting to mUIHandler shows them on the main thread, whatever
      // thread the state callback arrived on.
      mUIHandler.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(WBXVoipService.this, getString(stringId), length).show();
        }
      });

    }

    public void start(Bundle data) {
      // Refuses a second call while one is connected or isRunning is set. The refusal shows a
      // toast rather than sending an error broadcast.
      if (WBXVoipInstance.GetVoipCallState() != WBXVoip.voipCallState.CONNECTED && !isRunning) {

        WBXVoipInstance.InitVoip(data.getString("protocol"), data.getString("serverAddr"), data.getString("token"),
            data.getString("proxy"), data.getString("attendeeID"), data.getBoolean("isMod"), data.getString("os"),
            data.getString("version"), MainService.isTablet);

        // Registered after InitVoip, so the state callbacks above drive the foreground state and
        // isRunning for this call.
        WBXVoipInstance.SetConnectStateEvent(this);
        // Passing false selects MODE_IN_COMMUNICATION before connecting.
        setHardwareVolumeButtons(false);
        try {
          // CallMeBack runs only when Connect reports success. A false return changes nothing
          // further and fires no error.
          if (WBXVoipInstance.Connect()) {
            WBXVoipInstance.CallMeBack();
          }
        } catch (Exception ex) {
          // Any failure is reported as a call-disconnected error. The call is then disposed and
          // the running flag cleared, so a later start is not blocked by isRunning.
          ANWDebug.log(TAG, "An error occured while starting new call", ex);
          FireError(R.string.voip_call_disconnected);
          stopCall();
          isRunning = false;
        }

      } else {
        ANWDebug.log(TAG, "An error occured while starting new call: Can't start a new call, one is already running.");
        MakeToast(R.string.voip_call_disconnected, Toast.LENGTH_LONG);
      }
    }

    public void stopCall() {
      // Disposes the same WBXVoip instance that start reuses. The broadcast goes out even if no
      // call was active.
      WBXVoipInstance.Dispose();
      stopForeground(true);
      Intent intent = new Intent(WBX_SERVICE_CALLBACK_CALL_STOPPED);
      FireEvent(intent);
    }

    public void stopAll() {
      stopCall();
      // stopSelf leads to onDestroy, which restores the saved audio state.
      stopSelf();
      isRunning = false;
    }

    public void sendDTMF(Bundle data) {
      WBXVoipInstance.sendDTMF(data.getString("dtmf"));
    }

    /**
     * Synchronized on the handler, because it is called from other threads through IsVoipConnected
     * and onStartCommand.
     */
    public synchronized boolean isVoipConnected() {
      if (WBXVoipInstance != null ) {
        return (WBXVoipInstance.GetVoipCallState() == WBXVoip.voipCallState.CONNECTED);
      }
      return false;
    }

    public synchronized boolean getEarSpeakerState() {
      if  (WBXVoipInstance != null)
      {
        return WBXVoipInstance.GetEarSpeakerState();
      }

      return false;
    }

    public void toggleSpeaker() {
      if (WBXVoipInstance == null) {
        return;
      }

      // Flips the ear-speaker flag, then picks the audio mode from the old value. Example: an old
      // value of true gives a new value of false and setHardwareVolumeButtons(true), which is
      // MODE_NORMAL on a phone; an old value of false gives MODE_IN_COMMUNICATION.
      Boolean currentState = WBXVoipInstance.GetEarSpeakerState();
      WBXVoipInstance.setVoipCallOnEarSpeaker(!currentState);
      if (MainService.isTablet) {
        // tablets always stay in communication mode
        setHardwareVolumeButtons(true);
      } else {
        setHardwareVolumeButtons(currentState);
      }
      Intent intent = new Intent(WBX_SERVICE_SPEAKER_CHANGED);
      FireEvent(intent);
    }
  }

  // Variables in charge of keeping the state at native android audio management state
  private class AudioServiceState {
    /**
     * isSet makes SaveState keep the first snapshot until RestoreState clears it, so a repeated
     * save cannot overwrite the original settings with in-call ones.
     */
    boolean isSet = false;
    int audioMode;
    int ringerMode;
    boolean speakerOn;

    public void SaveState() {
      if (isSet) return;
      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

      audioMode = audioManager.getMode();
      ringerMode = audioManager.getRingerMode();
      speakerOn = audioManager.isSpeakerphoneOn();
      isSet = true;
    }

    public void RestoreState() {
      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      audioManager.setMode(audioMode);
      audioManager.setRingerMode(ringerMode);
      audioManager.setSpeakerphoneOn(speakerOn);
      isSet = false;
    }
  }

  /**
   * Picks the audio mode: tablets, and phones with loudspeakerOn false, get MODE_IN_COMMUNICATION,
   * while phones with it true get MODE_NORMAL. Failures are logged and swallowed, so the call
   * carries on under the current mode.
   */
  protected void setHardwareVolumeButtons(boolean loudspeakerOn) {
    try {
      AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      if (MainService.isTablet || !loudspeakerOn) {
        ANWDebug.log(TAG,  "setHardwareVolumeButtons Change for ears speaker");
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      } else {
        ANWDebug.log(TAG,  "setHardwareVolumeButtons Change for high speaker");
        manager.setMode(AudioManager.MODE_NORMAL);
      }
    } catch (Exception ex) {
    ANWDebug.log(TAG, "Failed to setHardwareColume:" + loudspeakerOn,ex);
    }
  }

  public class WBXVoipBinder extends Binder {
    public WBXVoipService getService() {
      return WBXVoipService.this;
    }
  }
}
