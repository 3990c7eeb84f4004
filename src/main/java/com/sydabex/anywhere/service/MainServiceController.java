/*
 * Bridges callers and the bound MainService: initController starts and binds the service, the
 * execute overloads forward commands to it, and events come back to registered listeners. Events
 * arrive either as local broadcasts, which the inner receiver turns into fireEvent calls, or
 * through direct preCallback calls that also carry the service. Both dispatchers take a listener
 * interface and a method name from an ANWMainServiceCallback value. They copy the shared listener
 * list under its lock, then invoke that method by reflection on each listener that implements the
 * interface.
 */
package com.sydabex.anywhere.service;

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

import java.util.ArrayList;

public class MainServiceController {
    private final static String TAG = MainServiceController.class.getSimpleName();

    static private MainServiceController mInstance;
    /**
     * Creates the instance on the first call and returns that same object afterwards, so all
     * callers share one listener list and one service reference.
     */
    static public MainServiceController getInstance() {
        if(mInstance == null) mInstance = new MainServiceController();
        return mInstance;
    }

    private Context mContext = null;
    /**
     * Set true at the end of the first initController call; dispose does not clear it, so an
     * initController call after dispose returns early without registering again.
     */
    private boolean mInitialized = false;
    final public boolean isServiceRunning() { return mServiceInstance == null ? false : mServiceInstance.IsRunning(); }
    public MainService getServiceInstance() { return mServiceInstance; }
    /**
     * Assigned from the binder in onServiceConnected and cleared on disconnect; it is null until
     * binding completes, which makes isServiceRunning return false.
     */
    private MainService mServiceInstance = null;

    /**
     * Unique by equals; guarded by a lock on mListenersToken, and the dispatchers iterate over an
     * array copy rather than the list itself.
     */
    private ArrayList<IMainServiceListenerBase> mListeners = new ArrayList<IMainServiceListenerBase>();
    private String mListenersToken = "mListenersToken";
    private BroadcastReceiver mReceiver = new BroadcastReceiver();



    public void initController(Context context, AsyncTask<Object, Void, Void> mainServiceTaskToExecute) {
        Log.d(TAG, "ANW initController called");
        mContext = context;
        if(mInitialized == true) return;
        // The filter accepts two action names, but the receiver's switch only handles
        // "ANWMainServiceCallback", so "VisionServiceCallback" intents are received and ignored.
        IntentFilter anwFilter = new IntentFilter();
        for(ANWMainServiceCallback cb : ANWMainServiceCallback.values()) {
            anwFilter.addAction("ANWMainServiceCallback");
            anwFilter.addAction("VisionServiceCallback");
        }

        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mReceiver, anwFilter);



        ServiceConnection mMainServiceConnection = new ServiceConnection()  {
            public void onServiceDisconnected(ComponentName name)  {
                Log.i(TAG, "Main Service disconnected");

                // The receiver is unregistered before the service reference is dropped, so
                // broadcasts after this point reach no listener.
                dispose();
                mServiceInstance = null;
            }

            public void onServiceConnected(ComponentName name, IBinder boundService)  {
                Log.i(TAG, "Main Service bound");
                MainService.MainServiceBinder binder = (MainService.MainServiceBinder)boundService;
                mServiceInstance = binder.getService();

                // mServiceInstance must be set before this check, because isServiceRunning and
                // execute both read it.
                if(isServiceRunning() == false) {
                    execute(MainServiceCommands.START_SERVICE);
                }

                // The caller's task starts only once the service reference exists, and it runs on
                // the thread pool rather than the default serial executor.
                if(mainServiceTaskToExecute != null) {
                    mainServiceTaskToExecute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };




        Intent serviceIntent = new Intent(mContext, MainService.class);
        // Starting as well as binding keeps the service running after it is unbound, until it is
        // stopped; BIND_AUTO_CREATE creates it if needed.
        mContext.startService(serviceIntent);
        mContext.bindService(serviceIntent, mMainServiceConnection, Context.BIND_AUTO_CREATE);

        mInitialized = true;
    }

    public void dispose() {
        // Does nothing before initController has supplied a context; only the receiver is
        // unregistered, while the binding and the listener list stay as they are.
        if(mContext != null) LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mReceiver);
    }

    /**
     * Each overload forwards its arguments unchanged to the bound service and throws
     * NullPointerException if called before onServiceConnected.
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

    /*******************************************************************************************************************************************************************************************
     *
     * CALLBACKS
     *
     *******************************************************************************************************************************************************************************************/

    public void addServiceListener(IMainServiceListenerBase listener) {
        synchronized (mListenersToken) {
            if (mListeners.indexOf(listener) == -1) {
                mListeners.add(listener);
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


    private class BroadcastReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {


                if (intent.getAction() != null) {
                    String action = intent.getAction();
                    Bundle bundle = intent.getExtras();

                    switch (action) {
                        case "ANWMainServiceCallback":
                            // The callback value is read from the extras under the same key as the
                            // action name; a missing bundle or value throws, and the catch below
                            // logs the error and drops the event.
                            ANWMainServiceCallback anwCallback = (ANWMainServiceCallback) bundle.get("ANWMainServiceCallback");
                            fireEvent(anwCallback.getmInterfaceType(), anwCallback.getMethod(), intent.getExtras());
                            break;
                    }
                }
            }
            catch(Exception ex) {
                Log.e(TAG, "BroadcastReceiver on error in action " + intent.getAction(), ex);
            }
        }

    }

    /**
     * Unlike fireEvent, which runs when a broadcast arrives, this dispatches synchronously on the
     * caller's thread and gives listeners the service and an extra object.
     */
    public void preCallback(MainService service, ANWMainServiceCallback cb, Bundle data, Object obj) {
        Class listener = cb.getmInterfaceType(); String preCallbackMethod = cb.getPreCallMethod();
        preCallback(service, listener, preCallbackMethod, cb.haveObjectParameter(), data, obj);
    }

    /**
     * With haveObjectParameter true, the lookup is for (MainService, Bundle, Object), otherwise
     * for (MainService, Bundle). For example, onAppShareNewFramePreCall needs true and
     * onAppShareStartedPreCall needs false; a mismatch makes getMethod throw
     * NoSuchMethodException, which is logged for that listener.
     */
    @SuppressWarnings("unchecked")
    private void preCallback(MainService service, Class<? extends IMainServiceListenerBase> interfaceType, String preCallMethodName, boolean haveObjectParameter, Bundle data, Object obj) {
        IMainServiceListenerBase[] listenersCopy = null;

        // Copying under the lock lets listeners add or remove themselves during the calls below
        // without a ConcurrentModificationException, and no lock is held while listener code runs.
        synchronized (mListenersToken) {
            listenersCopy = new IMainServiceListenerBase[mListeners.size()];
            listenersCopy = mListeners.toArray(listenersCopy);
        }

        for (IMainServiceListenerBase listener : listenersCopy) {
            if(listener != null) {

                try {

                    if(interfaceType.isInstance(listener) == true) {
                        if(haveObjectParameter) {
                            listener.getClass().getMethod(preCallMethodName, MainService.class, Bundle.class, Object.class).invoke(listener, service, data, obj);
                        }
                        else {
                            listener.getClass().getMethod(preCallMethodName, MainService.class, Bundle.class).invoke(listener, service, data);
                        }
                    }
                }
                catch(Exception ex) {
                    // A failure in one listener, including an exception from its own method
                    // wrapped by invoke, is logged and the loop goes on to the next listener.
                    Log.e(TAG, String.format("PreCallback on error (listener: %1$s, interfaceType: %2$s, preCallMethodName: %3$s, data: %4$s)", listener.getClass(), interfaceType.getName(), preCallMethodName, data), ex);
                }
            }
        }
    }

    /**
     * Uses the same copy-and-filter scheme as preCallback, but looks up the method by name with a
     * single Bundle parameter, and that bundle is the broadcast's full extras.
     */
    @SuppressWarnings("unchecked")
    private void fireEvent(Class<? extends IMainServiceListenerBase> interfaceType, String methodName, Bundle data) {
        IMainServiceListenerBase[] listenersCopy = null;

        synchronized (mListenersToken) {
            listenersCopy = new IMainServiceListenerBase[mListeners.size()];
            listenersCopy = mListeners.toArray(listenersCopy);
        }

        for (IMainServiceListenerBase listener : listenersCopy) {
            if(listener != null) {

                try {

                    if(interfaceType.isInstance(listener) == true) {
                        listener.getClass().getMethod(methodName, Bundle.class).invoke(listener, data);

                    }
                }
                catch(Exception ex) {
                    Log.e(TAG, String.format("FireEvent on error (listener: %1$s, interfaceType: %2$s, methodName: %3$s, data: %4$s)", listener.getClass(), interfaceType.getName(), methodName, data), ex);
                }
            }
        }
    }
}
