package com.sydabex.vision.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Vision-specific extension of the main service whose only override supplies the handler that
 * turns queued messages into command calls.
 */
public class VisionServiceExtension extends MainService.ServiceExtension {

    /* ***********************************************  Inner Classes  ************************************************* */

    /**
     * Class to handle service's commands
     */
    private final class VisionServiceHandler extends Handler {

        /**
         * Messages are handled on the thread of the looper passed in, not on the thread that
         * posted them.
         */
        VisionServiceHandler(Looper looper) {
            // The looper is the one the base class receives in its constructor and passes to
            // createServiceHandler.
            super(looper);
        }

        /**
         * Every message's what field must map to a VisionServiceCommands value; the command object
         * itself picks the controller that runs it.
         */
        @Override
        public void handleMessage(Message msg) {
            // Resolution and execution share one try block, so a failure in either is reported the
            // same way.
            try {
                // If this lookup throws, or returns null and the next line then throws, the catch
                // below handles it and no controller is called.
                VisionServiceCommands servcmd = VisionServiceCommands.getServiceCommandFromValue(msg.what);
                // The message's obj, arg1 and arg2 are passed through unchanged; the controller
                // decides how to read them for this command.
                servcmd.getCommandsController().handleCommandFromVisionService(mServiceContext, servcmd, msg.obj, msg.arg1, msg.arg2);
            } catch (Exception e) {
                // The exception is reported through the main service and not rethrown, so one
                // failing message does not stop the looper from dispatching later ones. Only
                // Exception is caught; an Error still propagates.
                mServiceContext.FireException(e);
                // Only the exception's string form is logged, at debug level, without a stack
                // trace.
                Log.d(TAG, "handleMessage error:" + e);
            }
        }
    }

    /* ************************************************  Constructors  *************************************************** */

    /**
     * Instantiates the service's extension class
     *
     * @param aServiceContext the main service
     * @param aAppContext     the application context
     * @param aAppLooper      the looper used by the messages handler
     */
    public VisionServiceExtension(MainService aServiceContext, Context aAppContext, Looper aAppLooper){
        // All three arguments go to the base class unchanged; this class keeps no state of its own
        // apart from TAG.
        super(aServiceContext, aAppContext, aAppLooper);

        // TAG is an instance field, so it is assigned only after super(...) returns; it is already
        // set when this line runs.
        Log.d(TAG, "VisionServiceExtension created");
    }

    /* *************************************************  Private fields  *********************************************** */

    private final String TAG = VisionServiceExtension.class.getSimpleName();
    /* ***********************************************  Protected Methods  *******************************************  */

    /**
     * Instantiates the service's messages handler
     *
     * @return the messages handler
     */
    @Override
    protected Handler createServiceHandler(Looper aAppLooper) {
        // Each call builds a new handler bound to the given looper; nothing is cached here.
        return new VisionServiceHandler(aAppLooper);
    }
}
