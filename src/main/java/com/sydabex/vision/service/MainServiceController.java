/*
 * Binds MainService once per process and carries traffic both ways. Commands go straight to the
 * bound service instance through the execute overloads. Service callbacks come back either as
 * local broadcasts, which the receiver hands to fireEvent, or as direct preCallback calls. Both
 * paths pick listeners by interface type and invoke a method found by name through reflection. The
 * listener list is shared between threads under one lock object, and both dispatch paths iterate a
 * copy of it. initController has to run before anything reaches the service, because only
 * onServiceConnected stores mServiceInstance.
 */
package com.sydabex.vision.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide entry point for the bound vision MainService. It binds the service once, forwards
 * commands to it, dispatches its callbacks to registered listeners by reflection, and posts the
 * internal messages of the EventBus.
 */
public class MainServiceController {
    private final static String TAG = MainServiceController.class.getSimpleName();

    static private MainServiceController mInstance;

    static public MainServiceController getInstance() {
        // Created on the first call; every later call returns that same instance.
        if (mInstance == null) mInstance = new MainServiceController();
        return mInstance;
    }

    /**
     * Replaced on every initController call, even after initialization, so dispose unregisters
     * through the most recently given context.
     */
    private Context mContext = null;
    /**
     * Guards registration and binding, so the receiver is registered and the service bound at most
     * once for the controller's lifetime.
     */
    private boolean mInitialized = false;

    /**
     * False until the binding delivers the service; after that it reports the service's own
     * IsRunning flag.
     */
    final public boolean isServiceRunning() { return mServiceInstance == null ? false : mServiceInstance.IsRunning(); }
    public MainService getServiceInstance() { return mServiceInstance; }
    private MainService mServiceInstance = null;

    private ArrayList<IMainServiceListenerBase> mListeners = new ArrayList<IMainServiceListenerBase>();
    /**
     * Used only as the monitor for every read and write of mListeners.
     */
    private String mListenersToken = "mListenersToken";
    private BroadcastReceiver mReceiver = new BroadcastReceiver();

    /**
     * The task is started only on the first call: a second call returns at the guard below, before
     * any binding, so a task passed then is never executed.
     */
    public void initController(Context context, final AsyncTask<Object, Void, Void> mainServiceTaskToExecute) {
        Log.d(TAG, "Vision initController called");
        mContext = context;
        if (mInitialized) return;

        IntentFilter visionFilter = new IntentFilter();
        visionFilter.addAction("VisionMainServiceCallback");
        // Registered on the application context, so the receiver does not depend on the lifetime
        // of whichever activity supplied the context.
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mReceiver, visionFilter);

        ServiceConnection mainServiceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "Vision Main Service disconnected");
                // Unregisters the broadcast receiver; the service reference is then cleared so
                // isServiceRunning reports false.
                dispose();
                mServiceInstance = null;
            }

            public void onServiceConnected(ComponentName name, IBinder boundService) {
                Log.i(TAG, "Vision Main Service bound");
                MainService.MainServiceBinder binder = (MainService.MainServiceBinder) boundService;
                mServiceInstance = binder.getService();

                // mServiceInstance is already set at this point, so execute can reach the service
                // and ask it to start when it reports not running.
                if (!isServiceRunning()) {
                    execute(MainServiceCommands.START_SERVICE);
                }

                // Started after mServiceInstance is set, so the task reaches the service through
                // getServiceInstance.
                if (mainServiceTaskToExecute != null) {
                    // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                    // waiting in the default serial queue.
                    mainServiceTaskToExecute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };

        Intent serviceIntent = new Intent(mContext, MainService.class);
        // Started before binding, so the service outlives its binding until it is stopped.
        mContext.startService(serviceIntent);
        // BIND_AUTO_CREATE creates the service if it does not exist yet; onServiceConnected
        // arrives later on the main thread.
        mContext.bindService(serviceIntent, mainServiceConnection, Context.BIND_AUTO_CREATE);

        mInitialized = true;
    }

    /**
     * Only the broadcast receiver is released here; the binding and the started service are left
     * as they are.
     */
    public void dispose() {
        if (mContext != null) LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mReceiver);
    }

    /**
     * All execute overloads need a bound service: before onServiceConnected, mServiceInstance is
     * null.
     */
    public void execute(MainServiceCommands order) {
        mServiceInstance.execute(order);
    }

    public void execute(MainServiceCommands order, Object data) {
        mServiceInstance.execute(order, data);
    }

    public void execute(MainServiceCommands order, int arg1) {
        mServiceInstance.execute(order, arg1);
    }

    public void execute(MainServiceCommands order, Object data, int arg1) {
        mServiceInstance.execute(order, data, arg1);
    }

    public void execute(MainServiceCommands order, int arg1, int arg2) {
        mServiceInstance.execute(order, arg1, arg2);
    }

    public void execute(MainServiceCommands order, Object data, int arg1, int arg2) {
        mServiceInstance.execute(order, data, arg1, arg2);
    }

    public void execute(VisionServiceCommands order) {
        mServiceInstance.execute(order);
    }

    public void execute(VisionServiceCommands order, Object data) {
        mServiceInstance.execute(order, data);
    }

    public void execute(VisionServiceCommands order, int arg1) {
        mServiceInstance.execute(order, arg1);
    }

    /*******************************************************************************************************************************************************************************************
     *
     * CALLBACKS
     *
     *******************************************************************************************************************************************************************************************/

    public void addServiceListener(IMainServiceListenerBase listener) {
        addServiceListener(listener, false);
    }

    /**
     * A listener already present is not added again; it is registered to the EventBus only when
     * newly added.
     */
    public void addServiceListener(IMainServiceListenerBase listener, boolean registerEventBus) {
        synchronized (mListenersToken) {
            // indexOf compares with equals, so a listener equal to one already present counts as a
            // duplicate.
            if (mListeners.indexOf(listener) == -1) {
                mListeners.add(listener);
                if (registerEventBus)
                    registerToEventBus(listener);
            }
        }
    }

    public void removeServiceListener(IMainServiceListenerBase listener) {
        synchronized (mListenersToken) {
            if (mListeners.indexOf(listener) != -1) {
                mListeners.remove(listener);
            }
        }
    }

    public void registerToEventBus(Object object) {
        // EventBus throws when an object that is already registered is registered again, so the
        // check makes repeated calls harmless.
        if (!EventBus.getDefault().isRegistered(object))
            EventBus.getDefault().register(object);
    }

    public void unregisterToEventBus(Object object) {
        if (EventBus.getDefault().isRegistered(object))
            EventBus.getDefault().unregister(object);
    }

    /**
     * Posts the internal message on the EventBus: subscribers of the default thread mode get it on
     * the calling thread.
     */
    public void raiseEvent(InternalMessage message, Bundle bundle) {
        EventBus.getDefault().post(new InternalEvent(message, bundle));
    }

    /**
     * Turns each local "VisionMainServiceCallback" broadcast into a fireEvent call on the main
     * thread.
     */
    private class BroadcastReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("VisionMainServiceCallback".equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    // The callback object travels in the extras under the same key as the action
                    // name; if the extras or that entry are absent, the exception is caught and
                    // logged below.
                    VisionMainServiceCallback callback = (VisionMainServiceCallback) bundle.get("VisionMainServiceCallback");
                    fireEvent(callback.getmInterfaceType(), callback.getMethod(), bundle);
                }
            } catch (Exception ex) {
                Log.e(TAG, "BroadcastReceiver on error in action " + intent.getAction(), ex);
            }
        }
    }

    /**
     * Direct, synchronous path: calls the callback's pre-call method on matching listeners with
     * the service and, for callbacks that have one, the object.
     */
    public void preCallback(MainService service, VisionMainServiceCallback cb, Bundle data, Object obj) {
        // Unpacks the callback into its listener interface, the name of its pre-call method, and
        // whether that method takes the extra object.
        preCallback(service, cb.getmInterfaceType(), cb.getPreCallMethod(), cb.haveObjectParameter(), data, obj);
    }

    private IMainServiceListenerBase[] listeners() {
        // Copied under the lock, so listeners can add or remove themselves during dispatch.
        synchronized (mListenersToken) {
            return mListeners.toArray(new IMainServiceListenerBase[mListeners.size()]);
        }
    }

    private void preCallback(MainService service, Class<? extends IMainServiceListenerBase> interfaceType, String preCallMethodName, boolean haveObjectParameter, Bundle data, Object obj) {
        if (interfaceType == null) return;
        for (IMainServiceListenerBase listener : listeners()) {
            try {
                // Only listeners that implement the callback's interface are called; for example,
                // a callback typed with one interface skips a listener implementing a different
                // one.
                if (interfaceType.isInstance(listener)) {
                    if (haveObjectParameter) {
                        // getMethod finds only public methods, inherited ones included, and needs
                        // the exact (MainService, Bundle, Object) signature; any other shape
                        // raises NoSuchMethodException, which the catch below logs.
                        listener.getClass().getMethod(preCallMethodName, MainService.class, Bundle.class, Object.class).invoke(listener, service, data, obj);
                    } else {
                        // Same lookup with the two-parameter (MainService, Bundle) signature, used
                        // for callbacks that carry no object.
                        listener.getClass().getMethod(preCallMethodName, MainService.class, Bundle.class).invoke(listener, service, data);
                    }
                }
            } catch (Exception ex) {
                // One listener's failure is logged and dispatch goes on with the next one.
                Log.e(TAG, String.format("PreCallback on error (listener: %1$s, interfaceType: %2$s, preCallMethodName: %3$s, data: %4$s)", listener.getClass(), interfaceType.getName(), preCallMethodName, data), ex);
            }
        }
    }

    private void fireEvent(Class<? extends IMainServiceListenerBase> interfaceType, String methodName, Bundle data) {
        if (interfaceType == null) return;
        for (IMainServiceListenerBase listener : listeners()) {
            try {
                if (interfaceType.isInstance(listener)) {
                    // The target must be a public method taking a single Bundle; it runs on the
                    // thread that delivered the broadcast.
                    listener.getClass().getMethod(methodName, Bundle.class).invoke(listener, data);
                }
            } catch (Exception ex) {
                // Like preCallback, one listener's failure is logged with its class, the method
                // and the data, and dispatch continues with the next listener.
                Log.e(TAG, String.format("FireEvent on error (listener: %1$s, interfaceType: %2$s, methodName: %3$s, data: %4$s)", listener.getClass(), interfaceType.getName(), methodName, data), ex);
            }
        }
    }
}
