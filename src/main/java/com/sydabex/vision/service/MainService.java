package com.sydabex.vision.service;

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
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionBackgroundController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.VisionNotificationsController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.IUserListener;

import org.greenrobot.eventbus.Subscribe;

/**
 * Bound service that runs every command on one background looper thread. Commands travel as
 * Message "what" codes and are sent either to the owning controller or to this class's own
 * handleCommandFromService.
 */
public class MainService extends Service implements IControllerUsedByMainService, IUserListener, IConnectionStateListener {

    private final String TAG = MainService.class.getSimpleName();

    // The Handler that receives the commands on the service thread
    protected ServiceHandler mServiceHandler;

    // The thread Handler
    private Looper mServiceLooper;

    protected MainServiceBinder mBinder = new MainServiceBinder();

    private boolean isRunning = false;
    private boolean isInForeground = false;

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            Log.d(TAG, "onCreate called");
            // Created on the thread that calls onCreate, which is the main thread, so this handler
            // posts to the UI looper.
            mUIHandler = new Handler();
            // Start up the thread running the service. Note that we create a
            // separate thread because the service normally runs in the process's main
            // thread, which we don't want to block. The thread runs with audio priority.
            HandlerThread thread = new HandlerThread("VisionMainServiceThread", Process.THREAD_PRIORITY_AUDIO);
            // The thread must be started before getLooper(), which returns null for a
            // HandlerThread that has not started.
            thread.start();

            // mServiceHandler is assigned only below, so any path from this registration into
            // execute() before that assignment has no handler to post to.
            MainServiceController.getInstance().addServiceListener(this, true);

            // Get the HandlerThread's Looper and use it for our Handler
            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(mServiceLooper);
        } catch (Exception e) {
            // Failures are reported as an ERROR broadcast rather than thrown, so the service
            // object still gets created.
            this.FireException(e);
        }
    }

    public
    @Override
    void onDestroy() {
        try {
            // STOP_SERVICE is queued, not run here. The isRunning reset and foreground teardown
            // happen on the service thread after onDestroy returns.
            this.execute(MainServiceCommands.STOP_SERVICE);
            mServiceLooper.quitSafely();
            super.onDestroy();
        } catch (Exception e) {
            this.FireException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "OnBind");
        // Every client gets the same binder, which hands back this instance directly, so it only
        // works for callers in the same process.
        return mBinder;
    }

    public
    @Override
    boolean onUnbind(Intent intent) {
        Log.d(TAG, "OnUnbind");
        // Returns the framework default, so onRebind is not requested.
        return super.onUnbind(intent);
    }

    /**
     * Equivalent de startService() => à partir d'une commande
     *
     * @param command
     */
    public void execute(MainServiceCommands command) {
        this.execute(command, null);
    }

    /**
     * Equivalent de startService() => à partir d'une commande + 1 paramètre
     *
     * @param command
     * @param parameter
     */
    public void execute(MainServiceCommands command, Object parameter) {
        // Both int arguments arrive as 0 in arg1 and arg2.
        this.execute(command, parameter, 0, 0);
    }

    /**
     * Equivalent de startService() => à partir d'une commande + 1 paramètre
     *
     * @param command
     * @param parameter
     */
    public void execute(MainServiceCommands command, int parameter) {
        // Routes to the (command, int, int) overload with arg2 = 0 and a null obj.
        this.execute(command, parameter, 0);
    }

    /**
     * Equivalent de startService() => à partir d'une commande + 2 paramètres
     *
     * @param command
     * @param parameter1
     * @param parameter2
     */
    public void execute(MainServiceCommands command, Object parameter1, int parameter2) {
        this.execute(command, parameter1, parameter2, 0);
    }

    /**
     * Equivalent de startService() => à partir d'une commande + 2 paramètres
     *
     * @param command
     * @param parameter1
     * @param parameter2
     */
    public void execute(MainServiceCommands command, int parameter1, int parameter2) {
        this.execute(command, null, parameter1, parameter2);
    }

    /**
     * Equivalent de startService() => à partir d'une commande + 3 paramètres
     *
     * @param command
     * @param parameter
     * @param parameter1
     * @param parameter2
     */
    public void execute(MainServiceCommands command, Object parameter, int parameter1, int parameter2) {
        Log.d(TAG, "Execute: " + command.name());
        // Maintenant on transmet la Commande du Thread principal au Thread interne
        Message msg = mServiceHandler.obtainMessage();
        msg.what = command.getValue();
        msg.obj = parameter;
        msg.arg1 = parameter1;
        msg.arg2 = parameter2;
        // Messages are handled one at a time in posting order on the service thread, so callers
        // never block on the work.
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Equivalent de startService() => à partir d'une commande
     *
     * @param command
     */
    public void execute(VisionServiceCommands command) {
        this.execute(command, null);
    }

    /**
     * Equivalent de startService() => à partir d'une commande + 1 paramètre
     *
     * @param command
     * @param parameter
     */
    public void execute(VisionServiceCommands command, Object parameter) {
        Log.d(TAG, "execute: " + command.name());
        // Maintenant on transmet la Commande du Thread principal au Thread interne
        Handler serviceHandler = this.getServiceExtensionHandler();
        // The handler is null only if the extension's createServiceHandler returned null. In that
        // case the command is dropped with a warning.
        if (serviceHandler == null) {
            Log.w(TAG, "Command " + command.name() + " not executed, ServiceHandler is null");
        } else {
            Message msg = serviceHandler.obtainMessage();
            msg.what = command.getValue();
            // arg1 and arg2 stay 0 because obtainMessage hands out cleared messages.
            msg.obj = parameter;
            serviceHandler.sendMessage(msg);
        }
    }

    /**
     * Equivalent de startService() => à partir d'une commande + 1 paramètre
     *
     * @param command
     * @param parameter1
     */
    public void execute(VisionServiceCommands command, int parameter1) {
        // Routes with arg2 = 0 and a null obj.
        this.execute(command, parameter1, 0);
    }

    /**
     * Equivalent de startService() => à partir d'une commande + 2 paramètres
     *
     * @param command
     * @param parameter1
     * @param parameter2
     */
    public void execute(VisionServiceCommands command, int parameter1, int parameter2) {
        Log.d(TAG, "Execute: " + command.name());
        // Maintenant on transmet la Commande du Thread principal au Thread interne
        Handler serviceHandler = this.getServiceExtensionHandler();
        if (serviceHandler == null) {
            Log.w(TAG, "Command " + command.name() + " not executed, ServiceHandler is null");
        } else {
            Message msg = serviceHandler.obtainMessage();
            msg.what = command.getValue();
            msg.arg1 = parameter1;
            msg.arg2 = parameter2;
            serviceHandler.sendMessage(msg);
        }
    }

    private ServiceExtension mServiceExtension;

    /**
     * Built lazily on first use and reset to null on disconnect, so the first command after a
     * disconnect builds a fresh extension with a new handler.
     */
    public Handler getServiceExtensionHandler() {
        if (mServiceExtension == null) {
            mServiceExtension = new VisionServiceExtension(this, getApplicationContext(), mServiceLooper);
        }
        return mServiceExtension != null ?
               mServiceExtension.getServiceHandler()
                : null;
    }

    public boolean IsRunning() {
        return isRunning;
    }

    /**
     * This is where the service commands are executed
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the service thread. A value with no matching enum becomes NULL, which has no
         * controller and falls through to the default branch of handleCommandFromService.
         */
        @Override
        public void handleMessage(Message msg) {
            try {

                // On récupère la commande comme une Int => on va la transformer en Enum
                int receivedCommand = msg.what;

                // On déduit la commande
                MainServiceCommands command = MainServiceCommands.getServiceCommandFromValue(receivedCommand);

                // Choix du Controller qui est possesseur du Type de Commande
                IControllerUsedByMainService controller = command.getCommandsController();

                // Commands declared without a controller are handled here. The STREAMING_*
                // commands also reach the service switch and have no case there.
                if (controller == null) {
                    MainService.this.handleCommandFromService(MainService.this,
                                                              command,
                                                              msg.obj,
                                                              msg.arg1,
                                                              msg.arg2
                    );
                } else {
                    controller.handleCommandFromService(MainService.this,
                                                        command,
                                                        msg.obj,
                                                        msg.arg1,
                                                        msg.arg2
                    );
                }
            } catch (Exception e) {
                // Catching here keeps a failing controller from killing the shared looper thread
                // and all later commands with it.
                MainService.this.FireException(e);
            }
        }
    }

    /*
     Startup command, also used by the notification buttons (mute / disconnect).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.d(TAG, "OnStartCommand, flags : " + flags);

            // START_NOT_STICKY means the system does not restart the service with a null intent.
            // Starts without an action only return.
            if (intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    // These action strings must match the ones carried by the notification's
                    // buttons.
                    case "SERVICE_NOTIFICATION_BUTTON_MUTE":
                        // Notification "Mute" Micro
                        VisionServerCommandsHelper.selfMuteToggle();
                        break;
                    // The background manager is stopped before disconnecting, and the notification
                    // is removed last.
                    case "SERVICE_NOTIFICATION_BUTTON_DISCONNECT":
                        // Notification "Disconnect"
                        VisionBackgroundController.getInstance().stopBackgroundManager();
                        VisionConnectionController.getInstance().disconnect(false);
                        stopForeground(true);
                        break;
                    default:
                }
            }

            // START_NOT_STICKY is returned even after an exception, so a killed process is not
            // restarted for this start.
            return START_NOT_STICKY;
        } catch (Exception e) {
            this.FireException(e);
            return START_NOT_STICKY;
        }
    }

    public void FireException(Exception e) {
        Log.e(TAG, "" + e);
        Bundle parameters = new Bundle();
        // Exception implements Serializable, so the whole exception rides in the bundle under
        // "exception".
        parameters.putSerializable("exception", e);
        this.raiseEvent(VisionMainServiceCallback.ERROR, parameters);
    }


    public void raiseEvent(VisionMainServiceCallback callbackAction) {
        this.raiseEvent(callbackAction, null, null);
    }

    public void raiseEvent(VisionMainServiceCallback callbackAction, Bundle parameters) {
        this.raiseEvent(callbackAction, parameters, null);
    }

    /**
     * Shoot an event to the rest of application (activities, services, etc)
     *
     * @param callbackAction the type of event
     * @param parameters     Bundle to transmit data with intent
     */
    public void raiseEvent(VisionMainServiceCallback callbackAction, Bundle parameters, Object target) {
        // Receivers must register for this action string. The event type itself is in the extras
        // under the same string as the key.
        Intent intent = new Intent("VisionMainServiceCallback");
        // A caller's bundle is modified in place, and the event key is added to it.
        if (parameters == null)
            parameters = new Bundle();

        // VisionMainServiceCallback est un Enum => on le transmet comme Serializable
        parameters.putSerializable("VisionMainServiceCallback", callbackAction);

        intent.putExtras(parameters);

        // preCallback runs synchronously on the calling thread before the broadcast. In-process
        // listeners, such as the *PreCall methods below, therefore act before UI receivers get the
        // asynchronous local broadcast.
        MainServiceController.getInstance().preCallback(this, callbackAction, parameters, target);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        manager.sendBroadcast(intent);
    }

    /**
     * Implémentation de IControllerUsedByMainService, pour traiter les commandes
     *
     * @param service
     * @param command
     * @param parameter1
     * @param parameter2
     * @param parameter3
     */
    @Override
    public void handleCommandFromService(MainService service, MainServiceCommands command, Object parameter1, int parameter2, int parameter3) {

        // Runs on the service thread. isInForeground keeps repeated START_FOREGROUND or
        // STOP_FOREGROUND from rebuilding the notification or raising duplicate events.
        // STOP_SERVICE raises SERVICE_STOP_FOREGROUND before SERVICE_STOPPED.
        switch (command) {
            case START_SERVICE:
                this.isRunning = true;
                this.raiseEvent(VisionMainServiceCallback.SERVICE_STARTED);
                break;
            case STOP_SERVICE:
                this.isRunning = false;
                if (this.isInForeground) {
                    this.stopForeground(true);
                    this.isInForeground = false;
                    this.raiseEvent(VisionMainServiceCallback.SERVICE_STOP_FOREGROUND);
                }
                this.raiseEvent(VisionMainServiceCallback.SERVICE_STOPPED);
                break;
            case START_FOREGROUND:
                if (!this.isInForeground) {
                    this.isInForeground = true;
                    // Mise en place du service Forground
                    this.startForeground(R.id.notification_conf_in_background, VisionNotificationsController.getInstance().buildServiceNotification(this));
                    // Envoi de l'event vers l'UI
                    this.raiseEvent(VisionMainServiceCallback.SERVICE_START_FOREGROUND);
                }
                break;
            case STOP_FOREGROUND:
                if (this.isInForeground) {
                    this.stopForeground(true);
                    this.isInForeground = false;
                    this.raiseEvent(VisionMainServiceCallback.SERVICE_STOP_FOREGROUND);
                }
                break;
            default:
                break;
        }
    }

    //region EventBus
    //---------------------------------------

    @Subscribe
    public void onEventReceived(InternalEvent pEvent) {
        pEvent.getBundle();

        // Only these two types are handled, and other types are ignored. The handler only posts
        // commands, so it works whichever thread delivers the event.
        switch (pEvent.getType()) {
            case BACKGROUND_MANAGER_ON_BACKGROUND:
                ANWDebug.log(TAG, "onBackgroundManagerOnBackgroundPreCall");

                this.execute(MainServiceCommands.START_FOREGROUND);
                break;
            case BACKGROUND_MANAGER_ON_FOREGROUND:
                this.execute(MainServiceCommands.STOP_FOREGROUND);
                break;
        }
    }

    //endregion

    //region IUserListener Implementation
    //=========================================

    public void onUserUpdated(Bundle parameters) {
    }

    public void onUserUpdatedPreCall(MainService service, Bundle parameters) {

    }

    public void onUserPropertyChange(Bundle parameters) {

    }

    public void onUserPropertyChangePreCall(MainService service, Bundle parameters) {
        // The bundle must carry "property" and "userId". A null property makes the switch throw.
        UserController.UserProperty property = (UserController.UserProperty) parameters.get("property");
        String userId = (String) parameters.get("userId");

        switch (property) {
            case IS_MUTED:
                // Mise à jour de la notification du service Foreground
                if (this.isInForeground) {
                    // Calling startForeground again with the same id rebuilds the notification so
                    // it shows the new mute state.
                    this.startForeground(R.id.notification_conf_in_background, VisionNotificationsController.getInstance().buildServiceNotification(this));
                }
                break;
            case USER_ROLE:
                // Si je deviens modérateur, on enregistre les identifiants de connexion
                VisionUser user = VisionConferenceController.getInstance().getConference().getUserById(userId);
                // The user must exist in the current conference, otherwise this dereferences null.
                if (user.isMe()) {
                    String oldValue = (String) parameters.get("oldValue");
                    // The save runs when the user is a moderator and oldValue is anything other
                    // than "0", including null.
                    if (user.isModerator() && !"0".equals(oldValue)) {

                        SettingsController settings = SettingsController.getInstance();
                        // Nothing is saved without confRef. When both customLogin and
                        // customPassword are set they are stored, otherwise confRef and modPIN are
                        // stored.
                        if (!TextUtils.isEmpty(settings.settings.confRef)) {
                            if (!TextUtils.isEmpty(settings.settings.customLogin) && !TextUtils.isEmpty(settings.settings.customPassword)) {
                                SharedPreferencesController.getInstance().updateCredentials(this, settings.settings.customLogin, settings.settings.customPassword, settings.settings.partPIN, settings.settings.userName, settings.settings.saveSettings);
                            } else {
                                SharedPreferencesController.getInstance().updateCredentials(this, settings.settings.confRef, settings.settings.modPIN, settings.settings.partPIN, settings.settings.userName, settings.settings.saveSettings);
                            }
                        }
                    }
                }
                break;
        }
    }
    //endregion

    //region IConnectionStateListener Implementation
    //=========================================

    public void onConnectionStateOnConnected(Bundle outAttributes) {

    }

    public void onConnectionStateOnConnectedPreCall(MainService service, Bundle outAttributes) {

    }

    public void onConnectionStateOnResumedConnection(Bundle outAttributes) {

    }

    public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle outAttributes) {
        ANWDebug.log(TAG, "onConnectionStateOnResumedConnectionPreCall called, starting background manager");
        // A resumed connection restarts the background manager that disconnect stops.
        VisionBackgroundController.getInstance().startBackgroundManager(false);
    }

    public void onConnectionStateOnLostConnection(Bundle outAttributes) {

    }

    public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle outAttributes) {

    }

    public void onConnectionStateDisconnectedOnBegin(Bundle outAttributes) {

    }

    public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle outAttributes) {
        ANWDebug.log(TAG, "onConnectionStateDisconnectedOnEndPreCall called, stopping background manager");
        // STOP_FOREGROUND is queued while the background manager stops right away. Messages
        // already queued for the dropped extension still run, because each Message keeps its
        // target handler.
        this.execute(MainServiceCommands.STOP_FOREGROUND);
        VisionBackgroundController.getInstance().stopBackgroundManager();
        mServiceExtension = null;
    }

    public void onConnectionStateDisconnectedOnEnd(Bundle outAttributes) {

    }

    public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle outAttributes) {

    }
    //endregion

    public abstract static class ServiceExtension {

        protected MainService mServiceContext;
        private Context mApplicationContext;
        private Handler mExtendedServiceHandler;

        public ServiceExtension(MainService context, Context applicationContext, Looper serviceLooper) {
            this.mServiceContext = context;
            this.mApplicationContext = applicationContext;
            this.mExtendedServiceHandler = createServiceHandler(serviceLooper);
        }

        public Handler getServiceHandler() {
            return mExtendedServiceHandler;
        }

        protected abstract Handler createServiceHandler(Looper serviceLooper);
    }

    /**
     * Inner Class publique pour venir récupérer la classe MainService depuis le Bind
     *
     */
    public class MainServiceBinder extends android.os.Binder {
        public MainService getService() {
            // Return this instance of MainService so clients can call public methods
            return MainService.this;
        }
    }

    protected Handler mUIHandler;
}
