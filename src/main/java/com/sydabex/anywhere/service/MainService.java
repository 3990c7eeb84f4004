/*
 * Runs the app's commands on a dedicated audio-priority thread and reports results to the rest of
 * the app as local broadcasts. Callers post a command through execute, which queues a Message
 * holding the command's numeric value. ServiceHandler maps that value back to a
 * MainServiceCommands constant and hands it either to the controller attached to that constant or,
 * when none is attached, to this service's own handleCommandFromService, which manages the running
 * and foreground flags. Every event goes through raiseEvent, which first calls
 * MainServiceController.preCallback and then broadcasts. onCreate must have run before any execute
 * call, because it creates the handler that execute posts to.
 */
package com.sydabex.anywhere.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWBackgroundController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWDialController;
import com.sydabex.anywhere.controllers.ANWNotificationsController;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.service.eventListeners.IBackgroundManagerListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IStreamingListener;
import com.sydabex.anywhere.service.eventListeners.IUserListener;

public class MainService extends Service
		implements IControllerUsedByMainService, IStreamingListener, IBackgroundManagerListener, IUserListener, IConnectionStateListener
{

	/**
	 * Log tag for every message this service writes.
	 */
	private final String TAG = MainService.class.getSimpleName();

	/**
	 * Bound to the looper of the thread that runs onCreate, unlike mServiceHandler, which runs on
	 * the worker thread.
	 */
	protected Handler mUIHandler;
	protected ServiceHandler mServiceHandler;
	protected MainServiceBinder mBinder = new MainServiceBinder();

	private Looper mServiceLooper;
	private ServiceExtension mServiceExtension;
	private boolean isRunning = false;
	private boolean isInForeground = false;

	/**
	 * Local binder: clients in the same process call getService to reach this instance and call
	 * execute or raiseEvent directly.
	 */
	public class MainServiceBinder extends Binder
	{
		public MainService getService()
		{
			return MainService.this;
		}
	}

	@Override
	public void onCreate()
	{
		try
		{
			super.onCreate();
			Log.d(TAG, "XXX onCreate called");
			mUIHandler = new Handler();
			// Audio priority gives queued commands, including the call-related ones, the
			// scheduling priority of audio work.
			HandlerThread thread = new HandlerThread("MainServiceThread", Process.THREAD_PRIORITY_AUDIO);
			thread.start();
			// Registers with the same MainServiceController singleton that raiseEvent hands every
			// event to through preCallback.
			MainServiceController.getInstance().addServiceListener(this); 

			// getLooper blocks until the started thread has prepared its looper, so the handler
			// below is never built on a null looper.
			mServiceLooper = thread.getLooper();
			mServiceHandler = new ServiceHandler(mServiceLooper);
		}
		catch (Exception e)
		{
			FireException(e);
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// STOP_SERVICE is only queued here; quitSafely still lets the loop handle messages
			// already due, so the stop is processed before the thread ends.
			execute(MainServiceCommands.STOP_SERVICE);
			mServiceLooper.quitSafely();
			super.onDestroy();
		}
		catch (Exception e)
		{
			FireException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.v(TAG, "OnBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.v(TAG, "OnUnbind");
		return super.onUnbind(intent);
	}

	public void execute(MainServiceCommands command)
	{
		this.execute(command, null);
	}

	public void execute(MainServiceCommands command, Object obj)
	{
		this.execute(command, obj, 0, 0);
	}

	/**
	 * The call resolves to execute(command, int, int), so obj is null and arg2 is 0.
	 */
	public void execute(MainServiceCommands command, int arg1)
	{
		this.execute(command, arg1, 0);
	}

	public void execute(MainServiceCommands command, Object obj, int arg1)
	{
		this.execute(command, obj, arg1, 0);
	}

	public void execute(MainServiceCommands command, int arg1, int arg2)
	{
		this.execute(command, null, arg1, arg2);
	}

	/**
	 * Every overload ends here, with missing values defaulting to null or 0. The message is only
	 * queued, so this returns before the command runs, and the command then runs on the worker
	 * thread.
	 */
	public void execute(MainServiceCommands command, Object obj, int arg1, int arg2)
	{
		Log.v(TAG, "Execute: " +command.name());
		Message msg = mServiceHandler.obtainMessage();
		msg.what = command.getValue();

		msg.obj = obj;
		msg.arg1 = arg1;
		msg.arg2 = arg2;

		mServiceHandler.sendMessage(msg);
	}

	/**
	 * Returns null while no extension is set, including after a disconnect clears it.
	 */
	public Handler getServiceExtensionHandler()
	{
		if (mServiceExtension != null)
			return mServiceExtension.getServiceHandler();

		return null;
	}

	public boolean IsRunning()
	{
		return isRunning;
	}

	/***  Service commands management ***/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			Log.v(TAG, "OnStartCommand, flags : " + flags);

			// Only intents that carry an action, such as those fired from the notification
			// buttons, do anything; any other start just returns START_NOT_STICKY.
			if (intent.getAction() != null)
			{
				switch (intent.getAction())
				{
					case "SERVICE_NOTIFICATION_BUTTON_MUTE":
						ANWServerCommandsHelper.selfMuteToggle();
						break;
					case "SERVICE_NOTIFICATION_BUTTON_SPEAKER":
						// Flips the current ear-speaker state. The state is then read back so that
						// the audio route follows whatever the controller actually stored: true
						// selects VOICE_SPEAKER and false selects HIGH_SPEAKER.
						Boolean newEarSpeakerState = !(ANWIPCall.getInstance().GetEarSpeakerState());

						ANWController.getInstance().setVoipCallOnEarSpeaker(newEarSpeakerState);

						if(ANWIPCall.getInstance().GetEarSpeakerState())
							ANWDialController.getInstance().setAudioSpeakerController(this, ANWDialController.eAudioEntry.VOICE_SPEAKER);
						else
							ANWDialController.getInstance().setAudioSpeakerController(this, ANWDialController.eAudioEntry.HIGH_SPEAKER);

						break;
					case "SERVICE_NOTIFICATION_BUTTON_DISCONNECT":
						// Stops background management before disconnecting, then drops the
						// foreground notification. isInForeground is not cleared here, so a later
						// STOP_FOREGROUND still raises SERVICE_STOP_FOREGROUND.
						ANWBackgroundController.getInstance().stopBackgroundManager();
						AnywhereConnectionController.getInstance().disconnect(false);
						stopForeground(true);
				}
			}
		}
		catch (Exception e)
		{
			FireException(e);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Every catch block in this class ends here. The exception goes under the "exception" key and
	 * out as an ERROR event instead of propagating.
	 */
	@SuppressWarnings("serial")
	public void FireException(Exception ex)
	{
		Log.e(TAG, "" + ex);
		Bundle b = new Bundle();
		b.putSerializable("exception", ex);
		this.raiseEvent(ANWMainServiceCallback.ERROR, b);
	}

	/**
	 * Se charge de déclencher une onServiceCallback
	 * 
	 * @param commande
	 *            Indique le type de command
	 */
	public void raiseEvent(ANWMainServiceCallback commande)
	{
		this.raiseEvent(commande, null, null);
	}

	/**
	 * Se charge de déclencher une onServiceCallback
	 * 
	 * @param commande
	 *            Indique le type de command
	 * @param obj
	 *            Permet de définir le contenu de l'objet envoyé
	 */
	public void raiseEvent(ANWMainServiceCallback commande, Bundle obj)
	{
		this.raiseEvent(commande, obj, null);
	}

	/**
	 * Se charge de déclencher une onServiceCallback
	 * 
	 * @param commande
	 *            Indique le type de command
	 * @param bundle
	 *            Permet de définir le contenu de l'objet envoyé
	 * @param callback
	 *            Objet transmis au pré-callback
	 */
	public void raiseEvent(ANWMainServiceCallback commande, Bundle bundle, Object callback)
	{
		// The same string serves as the broadcast action and as the bundle key for the callback
		// type, so receivers filter on it and read the event back with it.
		Intent intent = new Intent("ANWMainServiceCallback");

		if (bundle == null)
			bundle = new Bundle();

		// Writes into the caller's bundle and replaces any earlier value under this key.
		bundle.putSerializable("ANWMainServiceCallback", commande);
		intent.putExtras(bundle);

		// Runs synchronously on the calling thread before the broadcast is sent, so pre-call
		// handlers always see an event before broadcast receivers do.
		// LocalBroadcastManager.sendBroadcast delivers later, on the main thread.
		MainServiceController.getInstance().preCallback(this, commande, bundle, callback);

		// execut les callback (dans l'utilisateur (activity))
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
	
	private final class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				// A value that matches no constant yields NULL. NULL has no controller and no case
				// in handleCommandFromService, so nothing happens. For example, what=12 maps to
				// START_FOREGROUND, which has no controller and is handled here. what=30 maps to
				// STREAMING_START, which goes to ANWStreamingController.
				MainServiceCommands command = MainServiceCommands.getServiceCommandFromValue(msg.what);

				IControllerUsedByMainService callback = command.getCommandsController();

				if (callback == null)
				{
					handleCommandFromService(MainService.this, command, msg.obj, msg.arg1, msg.arg2);
				}
				else
				{
					callback.handleCommandFromService(MainService.this, command, msg.obj, msg.arg1, msg.arg2);
				}
			}
			catch (Exception e)
			{
				FireException(e);
			}
		}
	}

	/***  Command execution management ***/
	@Override
	public void handleCommandFromService(MainService service, MainServiceCommands command, Object obj, int arg1, int arg2)
	{
		// Only the four lifecycle commands, which are built without a controller, arrive here.
		// Both flags are therefore written only on the worker thread.
		switch (command)
		{
			case START_SERVICE:
			{
				isRunning = true;
				raiseEvent(ANWMainServiceCallback.SERVICE_STARTED);
			}
			break;

			case STOP_SERVICE:
			{
				// Cleared before the events below are raised, so listeners that query IsRunning
				// already see false.
				isRunning = false;

				// On retire l'état de foreground service
				if (isInForeground)
				{
					stopForeground(true);
					isInForeground = false;

					raiseEvent(ANWMainServiceCallback.SERVICE_STOP_FOREGROUND);
				}

				// On notifie que le service a bien été arreté
				raiseEvent(ANWMainServiceCallback.SERVICE_STOPPED);
			}
			break;

			case START_FOREGROUND:
			{
				// Si le service n'est pas en foreground, on le met en foreground (= persistent notification)
				if (isInForeground == false)
				{
					isInForeground = true;

					// On demande à l'OS de ne pas killer mon service
					startForeground(R.id.notification_conf_in_background, ANWNotificationsController.getInstance().buildServiceNotification(this));

					raiseEvent(ANWMainServiceCallback.SERVICE_START_FOREGROUND);
				}
			}
			break;

			case STOP_FOREGROUND:
			{
				// Si le service est en foreground, on le passe en background (= remove persistent notification)
				if (isInForeground == true)
				{
					stopForeground(true);
					isInForeground = false;

					raiseEvent(ANWMainServiceCallback.SERVICE_STOP_FOREGROUND);
				}
			}
			break;
		}
	}
	
	/**
	 * Allows creating an extended service simply
	 */
	public abstract static class ServiceExtension 
	{
		private Handler mExtendedServiceHandler;
		private Context mApplicationContext;
		protected MainService mServiceContext;
		
		public ServiceExtension(MainService serviceContext, Context applicationContext, Looper looper)
		{
			mServiceContext = serviceContext;
			mApplicationContext = applicationContext;
			// createServiceHandler is called from this constructor, before subclass field
			// initializers have run, so implementations cannot rely on their own fields here.
			mExtendedServiceHandler = createServiceHandler(looper);
		}
		
		public Handler getServiceHandler()
		{
			return mExtendedServiceHandler;
		}
		
		protected abstract Handler createServiceHandler(Looper looper);
	}

	@Override
	public void onStreamingStart(Bundle e) {}

	@Override
	public void onStreamingStartPreCall(MainService service, Bundle e) {}

	@Override
	public void onStreamingStop(Bundle e) {}

	@Override
	public void onStreamingStopPreCall(MainService service, Bundle e) {}

	@Override
	public void onStreamingRefresh(Bundle e) {}

	@Override
	public void onStreamingRefreshPreCall(MainService service, Bundle e) {}

	@Override
	public void onStreamingWaitReconnection(Bundle e) {}

	@Override
	public void onStreamingWaitReconnectionPreCall(MainService service, Bundle e) {}

	@Override
	public void onStreamingRequestReconnection(Bundle e) {}

	@Override
	public void onStreamingRequestReconnectionPreCall(MainService service, Bundle e) {}

	@Override
	public void onStreamingSessionIsOver(Bundle e) {}

	@Override
	public void onStreamingSessionIsOverPreCall(MainService service, Bundle e) {}

	@Override
	public void onUserUpdated(Bundle e) {}

	@Override
	public void onUserUpdatedPreCall(MainService service, Bundle e) {}

	@Override
	public void onUserPropertyChange(Bundle e) {}

	@Override
	public void onUserPropertyChangePreCall(MainService service, Bundle e) {}

	@Override
	public void onBackgroundManagerStarted(Bundle e) {}

	@Override
	public void onBackgroundManagerStartedPreCall(MainService service, Bundle e) {}

	@Override
	public void onBackgroundManagerStopped(Bundle e) {}

	@Override
	public void onBackgroundManagerStoppedPreCall(MainService service, Bundle e) {}

	@Override
	public void onBackgroundManagerOnForeground(Bundle e) {}

	/**
	 * Goes through execute, so the foreground notification is removed later, on the worker thread,
	 * not inside this pre-call.
	 */
	@Override
	public void onBackgroundManagerOnForegroundPreCall(MainService service, Bundle e)
	{
		// all good : return to normal state and remove foreground indicator
		execute(MainServiceCommands.STOP_FOREGROUND);
	}

	@Override
	public void onBackgroundManagerOnBackground(Bundle e) {}

	/**
	 * The persistent notification and foreground state are requested asynchronously; duplicate
	 * requests are dropped by the isInForeground guard.
	 */
	@Override
	public void onBackgroundManagerOnBackgroundPreCall(MainService service, Bundle e)
	{
		// show user that he is entering the background mode
		execute(MainServiceCommands.START_FOREGROUND);
	}
	
	@Override
	public void onConnectionStateOnConnected(Bundle e) {}

	@Override
	public void onConnectionStateOnConnectedPreCall(MainService service, Bundle e) {}

	@Override
	public void onConnectionStateDisconnectedOnBegin(Bundle e) {}

	/**
	 * Removes the foreground state and drops the extension, so getServiceExtensionHandler returns
	 * null from then on.
	 */
	@Override
	public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle e)
	{
		Log.v(TAG, "onConnectionStateDisconnectedOnEndPreCall called, stopping background manager");

		execute(MainServiceCommands.STOP_FOREGROUND);

		mServiceExtension = null;
	}

	@Override
	public void onConnectionStateDisconnectedOnEnd(Bundle e) {}

	@Override
	public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle b) {}

	@Override
	public void onConnectionStateOnLostConnection(Bundle e) {}

	@Override
	public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle b) {}

	@Override
	public void onConnectionStateOnResumedConnection(Bundle e) {}

	/**
	 * Only logs; no command is queued.
	 */
	@Override
	public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle b) 
	{		
		Log.v(TAG, "onConnectionStateOnResumedConnectionPreCall called, starting background manager");
	}
}
