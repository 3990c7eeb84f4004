/*
 * Process-wide singleton that starts and binds MainService, forwards commands to it and passes
 * service events on to registered listeners by reflection. initController must come first: it
 * registers a local broadcast receiver and binds, and mServiceInstance is set only once binding
 * completes. Events arrive two ways. preCallback is called directly by the service on the
 * service's thread, while broadcasts come through the receiver and go to fireEvent. Both copy the
 * listener list under a lock, then invoke the MainServiceCallback-named method on each listener
 * implementing the event's interface.
 */
package com.sydabex.common.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydabex.common.R;
import com.sydabex.common.service.headset.HeadsetMonitoringService;
import com.sydabex.common.tools.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class MainServiceController{

	private static final String TAG = "MainServiceController";
	/**
	 * Created on the first getInstance call.
	 */
	private static MainServiceController mInstance;

	private Context            mContext             = null;
	private boolean            mInitialized         = false;
	private MainService        mServiceInstance     = null;
	private MainService        mCommonServiceInstance= null;
	private ArrayList<IMainServiceListenerBase> mListeners = new ArrayList<IMainServiceListenerBase>();
	/**
	 * Serves only as the lock guarding mListeners.
	 */
	private String             mListenersToken      = "mListenersToken";

	private BroadcastReceiver mReceiver = new BroadcastReceiver();

	public static MainServiceController getInstance() {
		if (mInstance == null) {
			mInstance = new MainServiceController();
		}

		return mInstance;
	}

	/**
	 * False until the service is bound and has handled START_SERVICE.
	 */
	public final boolean isServiceRunning() {
		if (mServiceInstance == null)
			return false;
		else
			return mServiceInstance.IsRunning();
	}

	public MainService getServiceInstance() {
		return mServiceInstance;
	}

	public void initController(Context context, final Utils.Callback callback) {

		mContext = context;

		// Later calls only replace mContext; the receiver, the binding and the headset service are
		// set up just once.
		if (!mInitialized) {

			IntentFilter filter = new IntentFilter();
			for (@SuppressWarnings("unused") MainServiceCallback command : MainServiceCallback.values()) {
				filter.addAction("MainServiceCallback");
				filter.addAction("VisionServiceCallback");
			}
			LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mReceiver, filter);

			// Connect to the service
			ServiceConnection mConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					Log.i(TAG, "XXX Main Service disconnected");
					// Unregisters the broadcast receiver; listeners stay in the list.
					MainServiceController.this.dispose();
					mServiceInstance = null;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					Log.i(TAG, "Main Service bound");

					MainService.LocalBinder binder = (MainService.LocalBinder) service;
					mServiceInstance = binder.getService();// Get Service instance

					// START_SERVICE is only queued here; the running flag turns true once the
					// service thread handles it.
					if (!isServiceRunning())
						execute(MainServiceCommands.START_SERVICE);

					// Save bool variable if current device is tablet or smartphone
					MainService.setIsTablet(mServiceInstance.getResources().getBoolean(R.bool.isTablet));


					// The callback can run before the queued START_SERVICE has been handled.
					if (callback != null) {
						callback.execute(null);
					}
				}
			};
			Intent intent = new Intent(mContext, MainService.class);
			// Starting as well as binding keeps the service alive after clients unbind, until it
			// is stopped.
			mContext.startService(intent);
			mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

			// Start the HeadsetListenerService so we can listen on connected headset.
			Intent headsetListenerService = new Intent(mContext, HeadsetMonitoringService.class);
			mContext.startService(headsetListenerService);

			mInitialized = true;
		}
	}

	public void dispose() {
		if (mContext != null) {
			LocalBroadcastManager.getInstance(mContext.getApplicationContext())
					.unregisterReceiver(mReceiver);
		}
	}

	private class BroadcastReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent.getAction() != null) {

					String action = intent.getAction();
					Bundle bundle = intent.getExtras();

					switch (action) {
						case "MainServiceCallback": {
							// The key was put there by raiseEvent; the whole extras bundle, key
							// included, goes to listeners.
							MainServiceCallback command = (MainServiceCallback) bundle.get("MainServiceCallback");
							fireEvent(command.getmInterfaceType(), command.getMethod(), intent.getExtras());
							break;
						}
						default:
							break;
					}
				}
			} catch (Exception ex) {
				// Failures are logged and dropped, so one bad broadcast does not stop later ones.
				Log.e(TAG, "BroadcastReceiver on error in action " + intent.getAction(), ex);
			}
		}
	}

	/**
	 * Does nothing until the service is bound.
	 */
	public void execute(MainServiceCommands command) {
		if (mServiceInstance != null)
			mServiceInstance.execute(command);
	}

	public void execute(MainServiceCommands command, Object data) {
		mServiceInstance.execute(command, data);
	}

	public void execute(MainServiceCommands command, int argument1) {
		mServiceInstance.execute(command, argument1);
	}

	public void execute(MainServiceCommands command, Object data, int argument1) {
		mServiceInstance.execute(command, data, argument1);
	}

	public void execute(MainServiceCommands command, int argument1, int argument2) {
		mServiceInstance.execute(command, argument1, argument2);
	}

	public void execute(MainServiceCommands command, Object data, int argument1, int argument2) {
		mServiceInstance.execute(command, data, argument1, argument2);
	}

	public void addServiceListener(IMainServiceListenerBase listener) {
		addServiceListener(listener, false);
	}

	public void addServiceListener(IMainServiceListenerBase listener, boolean registerEventBus) {
		synchronized (mListenersToken) {
			// Duplicates, judged by equals, are ignored, and EventBus registration happens only on
			// the first add.
			if (mListeners.indexOf(listener) == -1) {
				mListeners.add(listener);
				if (registerEventBus)
					registerToEventBus(listener);
			}
		}
	}

	/**
	 * Removal does not unregister the listener from EventBus.
	 */
	public void removeServiceListener(IMainServiceListenerBase listener) {
		synchronized (mListenersToken) {
			if (mListeners.indexOf(listener) != -1) {
				mListeners.remove(listener);
			}
		}
	}

	public void registerToEventBus(Object object) {
		if (!EventBus.getDefault().isRegistered(object))
			EventBus.getDefault().register(object);
	}

	public void unregisterToEventBus(Object object) {
		EventBus.getDefault().unregister(object);
	}

	public void preCallback(MainService service, MainServiceCallback type, Bundle data, Object param) {
		preCallback(service, type.getmInterfaceType(), type.getPreCallMethod(), type.haveObjectParameter(), data, param);
	}

	private void preCallback(MainService service, Class<? extends IMainServiceListenerBase> interfaceType, String preCallMethod,
							 boolean haveObjectParameter, Bundle data, Object param) {
		IMainServiceListenerBase[] listenerBaseArray;

		synchronized (mListenersToken) {
			// Dispatching from a snapshot lets listeners add or remove themselves during a
			// callback and keeps the reflective calls outside the lock.
			listenerBaseArray = mListeners.toArray(new IMainServiceListenerBase[mListeners.size()]);
		}
		for (IMainServiceListenerBase listener : listenerBaseArray) {
			try {
				// For ERROR, a listener implementing IMainServiceControllerListener gets
				// onErrorPreCall(MainService, Bundle); getMethod finds public methods only, and a
				// missing one is logged while the other listeners still run.
				if ((listener != null) && (interfaceType != null) && (interfaceType.isInstance(listener))) {
					if (haveObjectParameter)
						listener.getClass().getMethod(preCallMethod, MainService.class, Bundle.class, Object.class)
								.invoke(listener, service, data, param);
					else
						listener.getClass().getMethod(preCallMethod, MainService.class, Bundle.class).invoke(listener, service, data);
				}
			} catch (Exception ex) {
				Log.e(TAG, String.format("PreCallback on error (listener: %1$s, interfaceType: %2$s, preCallMethodName: %3$s, data: %4$s)",
						listener.getClass(), interfaceType == null ? "<null>" : interfaceType.getName(), preCallMethod, String.valueOf(data)), ex);
			}
		}
	}

	private void fireEvent(Class<? extends IMainServiceListenerBase> interfaceType, String methodName, Bundle data) {
		IMainServiceListenerBase[] listenerBaseArray;

		synchronized (mListenersToken) {
			listenerBaseArray = mListeners.toArray(new IMainServiceListenerBase[mListeners.size()]);
		}
		for (IMainServiceListenerBase listener : listenerBaseArray) {
			try {
				if ((listener != null) && (interfaceType != null) && (interfaceType.isInstance(listener))) {
					// Runs on the thread delivering the broadcast; the listener method must be
					// public and take one Bundle.
					listener.getClass().getMethod(methodName, Bundle.class).invoke(listener, data);
				}
			} catch (Exception ex) {
				Log.e(TAG, String.format("FireEvent on error (listener: %1$s, interfaceType: %2$s, methodName: %3$s, data: %4$s)",
						listener.getClass(), interfaceType == null ? "<null>" : interfaceType.getName(), methodName, String.valueOf(data)), ex);
			}
		}
	}
}
