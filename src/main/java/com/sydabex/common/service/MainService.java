/*
 * Android service, both started and bound, that queues commands onto its own background looper and
 * hands each one to the controller attached to that command. onCreate must run before execute,
 * since it creates the handler. onCreate also makes this service the controller for every command,
 * so handleCommandFromService sets the running flag on start and stop and announces it through
 * EventBus. Errors from setup or from command handling become an ERROR callback.
 * MainServiceController gets a direct pre-call first, then a local broadcast carries the same
 * bundle to its receiver.
 */
package com.sydabex.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;

import org.greenrobot.eventbus.EventBus;

public class MainService extends Service implements IControllerUsedByMainService {

    private static final String TAG = "MainService";

    protected Handler mUIHandler;
    /**
     * Static, so every instance shares it; the controller sets it from a resource once bound.
     */
    public static boolean isTablet;
    // Looper Thread
    private Looper          mServiceLooper;
    protected ServiceHandler mServiceHandler;
    private   boolean        isRunning      = false;
    private   final IBinder  mBinder        = new LocalBinder();

    @Override
    public void onCreate() {

        try {
            super.onCreate();
            Log.d(TAG, "XXX common service onCreate called");

            mUIHandler = new Handler();
            // Start up the thread running the service.  Note that we create a
            // separate thread because the service normally runs in the process's
            // main thread, which we don't want to block.
            HandlerThread thread = new HandlerThread("MainServiceThread", -16);
            thread.start();

            // Get the HandlerThread's Looper and use it for our Handler
            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(mServiceLooper);
            // Every command's controller becomes this service, replacing any earlier one, so every
            // queued command ends in handleCommandFromService below.
            MainServiceCommands.setCommandsController(this);

        } catch (Exception ex) {
            FireException(ex);
        }

    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the handler thread; messages still queued are discarded.
        if (mServiceLooper != null) {
            mServiceLooper.quit();
        }
        super.onDestroy();
    }

    public void execute(MainServiceCommands command) {
        execute(command, null);
    }

    public void execute(MainServiceCommands command, Object data) {
        execute(command, data, 0, 0);
    }

    public void execute(MainServiceCommands command, int argument1) {
        execute(command, argument1, 0);
    }

    public void execute(MainServiceCommands command, Object data, int argument1) {
        execute(command, data, argument1, 0);
    }

    public void execute(MainServiceCommands command, int argument1, int argument2) {
        execute(command, null, argument1, argument2);
    }

    /**
     * All overloads end here. The command's integer value goes into what and is mapped back in
     * ServiceHandler, so the call only enqueues and returns at once; execute(START_SERVICE) sends
     * what=10, obj=null, arg1=arg2=0.
     */
    public void execute(MainServiceCommands command, Object data, int argument1, int argument2) {

        Log.d(TAG, "Execute: " + command.name());

        // mServiceHandler is null if onCreate has not run or threw before assigning it.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = command.getValue();
        msg.obj  = data;
        msg.arg1 = argument1;
        msg.arg2 = argument2;

        mServiceHandler.sendMessage(msg);

    }

    // Binder given to clients
    public class LocalBinder extends Binder {
        public MainService getService() {
            // Return this instance of LocalService so clients can call public methods
            return MainService.this;
        }
    }


    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {

                // Unknown values map to NULL, whose controller is set too, so they reach the
                // default branch and do nothing.
                MainServiceCommands serviceCommand = MainServiceCommands.getServiceCommandFromValue(msg.what);
                IControllerUsedByMainService commandsController = serviceCommand.getCommandsController();

                // Null only before setCommandsController has run.
                if (commandsController != null) {
                    commandsController.handleCommandFromService(MainService.this, serviceCommand, msg.obj, msg.arg1, msg.arg2);
                }
            }catch (Exception ex){
                FireException(ex);
            }
        }
    }


    @Override
    public void handleCommandFromService(MainService mainService, MainServiceCommands command, Object data, int arg1, int arg2) {
        // Only start and stop change state here; the other commands fall through untouched.
        switch (command) {
            case START_SERVICE:
                isRunning = true;
                // Subscribers registered through registerToBusEvent receive an InternalEvent
                // carrying SERVICE_STARTED and an empty bundle.
                postEventBus(InternalMessage.SERVICE_STARTED, new Bundle());
                break;
            case STOP_SERVICE:
                isRunning = false;
                postEventBus(InternalMessage.SERVICE_STOPPED, new Bundle());
                break;
            default:
                break;
        }
    }

    public boolean IsRunning () {

        return isRunning;
    }

    public void registerToBusEvent(Object object) {

        Log.d(TAG, "Registering object " + object.getClass().getSimpleName());

        // EventBus rejects registering the same subscriber twice, so the check makes repeat calls
        // harmless.
        if (!EventBus.getDefault().isRegistered(object)) {
            EventBus.getDefault().register(object);
        }
    }

    public void unregisterToBusEvent(Object object) {
        Log.d(TAG, "Unregistering object " + object.getClass().getSimpleName());

        if (EventBus.getDefault().isRegistered(object)) {
            EventBus.getDefault().unregister(object);
        }
    }

    public void postEventBus(InternalMessage message, Bundle bundle) {
        EventBus.getDefault().post(new InternalEvent(message,bundle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static void setIsTablet(boolean val) {
        isTablet = val;
    }

    /**
     * The exception travels in the bundle under "exception", so it must be serializable, as every
     * Throwable is.
     */
    public void FireException(Exception ex) {
        Log.e(TAG, "" + ex); // Display exception

        Bundle bundle = new Bundle();
        bundle.putSerializable("exception", ex);
        raiseEvent(MainServiceCallback.ERROR, bundle);
    }

    public void raiseEvent(MainServiceCallback type, Bundle data) {
        raiseEvent(type, data, null);
    }

    /**
     * A null bundle is replaced by an empty one, and the callback type is stored under
     * "MainServiceCallback" so the receiver can recover it.
     */
    public void raiseEvent(MainServiceCallback type, Bundle data, Object param) {

        Intent mIntent = new Intent("MainServiceCallback");
        if (data == null) {
            data = new Bundle();
        }
        data.putSerializable("MainServiceCallback", type);

        mIntent.putExtras(data);
        // The pre-call runs synchronously on the caller's thread before the broadcast, which
        // LocalBroadcastManager delivers later on the main thread.
        MainServiceController.getInstance().preCallback(this, type, data, param);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mIntent);
    }

}
