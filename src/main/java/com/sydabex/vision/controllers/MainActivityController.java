/*
 * Holds singleton UI state for the main activity and turns UI requests into service events. Public
 * request methods send a VisionServiceCommands value through MainServiceController.
 * handleCommandFromVisionService, the IControllerUsedByVisionService entry point, maps each
 * command to a private execute method. That method raises the matching VisionMainServiceCallback
 * on the given MainService and attaches a Bundle when there is a parameter. The dialog and
 * low-consumption methods skip the command step and raise events directly on the controller's
 * service instance.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.Bundle;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.service.IControllerUsedByVisionService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.VisionServiceCommands;

public class MainActivityController implements IControllerUsedByVisionService {

    private static final String TAG = "MainActivityController";

    /**
     * Index of the carousel mode. MODE_VIDEO and MODE_APPSHARE are the values defined in this
     * class.
     */
    public int currentModeInCarousel = 0;
    public boolean isFullscreen = false;
    public boolean isPublicChatOpened = false;
    public boolean isSelfviewVisible = true;
    /**
     * initialize does not reset this flag, so it keeps its value across re-initialization.
     */
    public boolean alreadyRotatedOnce = false;
    public boolean initialized = false;

    /**
     * Set by initCameraError and read through isInitCameraError. Only initialize clears it.
     */
    private boolean mInitCameraError = false;

    public static final int MODE_VIDEO = 0;
    public static final int MODE_APPSHARE = 1;


    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, under
     * class-initialization locking.
     */
    private static class LazyHolder {
        static final MainActivityController INSTANCE = new MainActivityController();
    }

    public static MainActivityController getInstance()
    {
        return MainActivityController.LazyHolder.INSTANCE;
    }

    /**
     * Resets the UI flags to their defaults and marks the controller initialized.
     * alreadyRotatedOnce is left unchanged.
     */
    public void initialize()
    {
        currentModeInCarousel = 0;
        isFullscreen = false;
        isPublicChatOpened = false;
        isSelfviewVisible = true;
        mInitCameraError = false;
        initialized = true;
    }

    /**
     * Clears only the initialized flag. All other fields keep their values until the next
     * initialize.
     */
    public void uninitialize()
    {
         initialized = false;
    }


    @Override
    public void handleCommandFromVisionService(MainService mainService, VisionServiceCommands cmd, Object param, int arg1, int arg2) {
        // Payload use differs by command. Open chat casts param to String, so any other type
        // throws. Both mode commands read arg1, and the rest ignore the extras. Commands not
        // listed fall to default and do nothing.
        switch (cmd) {
            case MAIN_ACTIVITY_INIT_CAMERA_ERROR:
                executeInitCameraError(mainService);
                break;
            case MAIN_ACTIVITY_ASK_DISCONNECTION:
                executeAskDisconnection(mainService);
                break;
            case MAIN_ACTIVITY_ASK_OPEN_CHAT:
                executeaskOpenChat(mainService, (String) param);
                break;
            case MAIN_ACTIVITY_ASK_CLOSE_CHAT:
                executeaskCloseChat(mainService);
                break;
            case MAIN_ACTIVITY_TOGGLE_PARTICIPANTS_VIEW:
                executeToggleParticipantsView(mainService);
                break;
            case MAIN_ACTIVITY_CHANGE_MODE:
                executeChangeMode(mainService, arg1);
                break;
            case MAIN_ACTIVITY_CHANGE_MODE_SCROLL:
                executeChangeModeScroll(mainService, arg1);
                break;
            default:
                break;
        }
    }

    public void askDisconnection(Context context) {
        try {
            // Exceptions from sending the command are logged and not rethrown. The context
            // argument is not used here or in the other request methods.
            MainServiceController.getInstance().execute(VisionServiceCommands.MAIN_ACTIVITY_ASK_DISCONNECTION);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void executeAskDisconnection(MainService mainService) {
        raiseEvent(mainService, VisionMainServiceCallback.MAIN_ACTIVITY_ASK_DISCONNECTION_CALLBACK);
    }

    public void askOpenChat(Context context, String idConversation) {
        try {
            // The conversation id goes through as the command's parameter and comes back as param
            // in handleCommandFromVisionService.
            MainServiceController.getInstance().execute(VisionServiceCommands.MAIN_ACTIVITY_ASK_OPEN_CHAT, idConversation);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    public void askCloseChat(Context context) {
        try {
            MainServiceController.getInstance().execute(VisionServiceCommands.MAIN_ACTIVITY_ASK_CLOSE_CHAT);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void executeaskCloseChat(MainService mainService) {
        raiseEvent(mainService, VisionMainServiceCallback.MAIN_ACTIVITY_ASK_CLOSE_CHAT_CALLBACK);
    }

    private void executeaskOpenChat(MainService mainService, String idConversation) {
        Bundle b = new Bundle();
        // The receiver of the callback reads the id under the key idConversation.
        b.putString("idConversation", idConversation);
        raiseEvent(mainService, VisionMainServiceCallback.MAIN_ACTIVITY_ASK_OPEN_CHAT_CALLBACK, b);
    }

    public void toggleParticipantsView(Context context) {
        try {
            MainServiceController.getInstance().execute(VisionServiceCommands.MAIN_ACTIVITY_TOGGLE_PARTICIPANTS_VIEW);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void executeToggleParticipantsView(MainService mainService) {
        raiseEvent(mainService, VisionMainServiceCallback.MAIN_ACTIVITY_TOGGLE_PARTICIPANTS_VIEW_CALLBACK);
    }

    public void changeMode(Context context, int mode) {
        try {
            // The mode is passed as an int argument, which the dispatcher reads as arg1.
            MainServiceController.getInstance().execute(VisionServiceCommands.MAIN_ACTIVITY_CHANGE_MODE, mode);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void executeChangeMode(MainService mainService, int mode) {
        Bundle b = new Bundle();
        // Sent under the key mode, with the TOGGLE_CHANGE_MODE callback constant.
        b.putInt("mode", mode);
        raiseEvent(mainService, VisionMainServiceCallback.MAIN_ACTIVITY_TOGGLE_CHANGE_MODE_CALLBACK, b);
    }

    public void changeModeScroll(Context context, int alpha) {
        try {
            // The value named alpha goes through as arg1 with no range check.
            MainServiceController.getInstance().execute(VisionServiceCommands.MAIN_ACTIVITY_CHANGE_MODE_SCROLL, alpha);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void executeChangeModeScroll(MainService mainService, int alpha) {
        Bundle b = new Bundle();
        // Forwarded unchanged under the key alpha.
        b.putInt("alpha", alpha);
        raiseEvent(mainService, VisionMainServiceCallback.MAIN_ACTIVITY_TOGGLE_CHANGE_MODE_SCROLL_CALLBACK, b);

    }

    /**
     * Marks a camera initialization error and forwards it to the service
     */
    public void initCameraError(Context context) {
        try {
            // The flag is set before the command is sent, so isInitCameraError reports true even
            // if sending fails or is skipped.
            mInitCameraError = true;
            // When the controller lookup returns null, the flag is still set but no event is
            // raised.
            if (MainServiceController.getInstance() != null) {
                MainServiceController.getInstance().execute(VisionServiceCommands.MAIN_ACTIVITY_INIT_CAMERA_ERROR);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Raises the camera initialization error event
     *
     * @param mainService The main service
     */
    private void executeInitCameraError(MainService mainService) {
        raiseEvent(mainService, VisionMainServiceCallback.MAIN_ACTIVITY_INIT_CAMERA_ERROR_CALLBACK);
    }

    /***
     * Raises the event telling that a dialog fragment is opened
     * @param context Context of the application
     */
    public void dialogFragmentOpened(Context context) {
        // No command round trip here: the event is raised on the controller's current service
        // instance, and exceptions reach the caller instead of being logged.
        raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_DIALOG_OPENED);
    }

    /***
     * Raises the event telling that a dialog fragment is closed/dismissed
     * @param context Context of the application
     */
    public void dialogFragmentClosed(Context context) {
        raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_DIALOG_CLOSED);
    }

    public void askOpenCloseLowConsumptionConfirmLayout(boolean status){
        Bundle b = new Bundle();
        // The status travels as a boolean under the key OPEN. Like the dialog methods, this raises
        // the event directly with no try/catch.
        b.putBoolean("OPEN", status);
        raiseEvent(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.MAIN_ACTIVITY_ASK_OPEN_CLOSE_LOW_CONSUMPTION_CONFIRM, b);
    }

    private void raiseEvent(VisionMainServiceCallback cbk) {
        // Looks up the service instance on every call. It serves the methods that have no
        // MainService parameter.
        MainServiceController.getInstance().getServiceInstance().raiseEvent(cbk);
    }

    private void raiseEvent(MainService mainService, VisionMainServiceCallback cbk) {
        mainService.raiseEvent(cbk);
    }

    private void raiseEvent(MainService mainService, VisionMainServiceCallback cbk, Bundle bundle) {
        mainService.raiseEvent(cbk, bundle);
    }

    public boolean isInitCameraError(){
        return mInitCameraError;
    }

}
