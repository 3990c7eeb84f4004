/*
 * Turns an OutOfMemoryError caught elsewhere into an OUT_OF_MEMORY service event, and offers a
 * check of how close the heap is to its limit. outOfMemoryError logs the error and routes it
 * through MainServiceController, which calls handleCommandFromService on the service side; that
 * method casts arg back and raises the event with no data.
 */
package com.sydabex.vision.controllers;

import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.common.util.ANWDebug;

/**
 * Memory management controller
 */

public class VisionMemoryController implements IControllerUsedByMainService {
    private static final String TAG = VisionMemoryController.class.getSimpleName();

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final int LOW_MEMORY_THRESHOLD = 5 * 1024 * 1024;    // 5MB


    public static VisionMemoryController getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void handleCommandFromService(MainService serviceContext, MainServiceCommands command, Object arg, int arg1, int arg2) {
        switch(command) {
            case MEMORY_OUT_OF_MEMORY:
                // arg must be the OutOfMemoryError passed by outOfMemoryError, otherwise the cast
                // throws.
                executeOutOfMemoryError(serviceContext, (OutOfMemoryError) arg);
                break;
            default:
                break;
        }
    }

    public void outOfMemoryError(OutOfMemoryError error) {
        try {
            ANWDebug.log(TAG, "OutOfMemoryError");
            ANWDebug.log(TAG, error);

            // The error object travels as the command's arg.
            MainServiceController.getInstance().execute(MainServiceCommands.MEMORY_OUT_OF_MEMORY, error);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }


    /**
     * Do every action for Out Of Memory Error
     * @param error Object with the OutOfMemoryError
     */
    private void executeOutOfMemoryError(MainService serviceContext, OutOfMemoryError error) {
        // The error itself is not forwarded; listeners only learn that one happened.
        raiseEvent(serviceContext, VisionMainServiceCallback.OUT_OF_MEMORY);
    }


    /**
     * Check if the memory still available to the heap is below the threshold
     * @return true if memory is low, false if not
     */
    public boolean isLowMemory() {
        Runtime runtime = Runtime.getRuntime();
        // maxMemory minus totalMemory is how far the heap can still grow, not counting free space
        // inside the current heap. Example: max 256 MB and total 252 MB leave 4 MB, which is below
        // 5 MB, so the result is true.
        long availableMemory = (runtime.maxMemory() - runtime.totalMemory());

        if(availableMemory < LOW_MEMORY_THRESHOLD) {
            return true;
        }

        return false;
    }


    // EVENTS

    private void raiseEvent(MainService serviceContext, VisionMainServiceCallback callback) {
        serviceContext.raiseEvent(callback);
    }


    // SINGLETON

    private static class LazyHolder {
        static final VisionMemoryController INSTANCE = new VisionMemoryController();
    }
}
