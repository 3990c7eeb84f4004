/*
 * Queues toast messages, capping how many are visible at once (three in the foreground, one while
 * the app is in the background) and holding the rest in first-in, first-out order. The visible and
 * waiting lists change only under one static lock. Removal by click, timeout or swipe promotes the
 * oldest waiting message, and registered listeners are told about each post or removal so a view
 * can redraw from getListVisibleMessage. The single instance adds itself as a main-service
 * listener when first created, and it receives CONFERENCE_RECORDING_UPDATED events, which it turns
 * into recording toasts.
 */
package com.sydabex.vision.controllers;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;

import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.tools.Utils;
import com.sydabex.vision.R;
import com.sydabex.vision.models.toast.VisionToastMessage;
import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainServiceController;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class VisionToastController implements IMainServiceListenerBase{
    private static final String TAG = VisionToastController.class.getSimpleName();

    /**
     * The cap is checked only when a message is posted; moving to the background does not shrink a
     * visible list that is already longer.
     */
    private static final int MAX_VISIBLE_MESSAGE_BACKGROUND = 1;
    private static final int MAX_VISIBLE_MESSAGE = 3;

    private static VisionToastController instance;
    /**
     * Guards both message lists; listener callbacks are invoked while it is held.
     */
    private static Object sharedLock = new Object();

    private ArrayList<VisionToastMessage> listVisibleMessage = new ArrayList<>();
    private ArrayList<VisionToastMessage> listWaitingMessage = new ArrayList<>();
    private ArrayList<VisionToastController.VisionToastControllerListener> mListenerList = new ArrayList<>();

    private VisionToastController(){}

    /**
     * The first call creates the instance and registers it with MainServiceController, so later
     * calls return that same registered object.
     */
    public static VisionToastController getInstance() {
        if (instance == null) {
            instance = new VisionToastController();
            MainServiceController.getInstance().addServiceListener(instance, true);

        }
        return instance;
    }

    public void addListener(VisionToastController.VisionToastControllerListener listener) {
        // To be sure NOT to add the same listener twice
        if (!mListenerList.contains(listener)) {
            mListenerList.add(listener);
        }
    }

    public void removeListener(VisionToastController.VisionToastControllerListener listener) {
        mListenerList.remove(listener);
    }

    public void postMessage(VisionToastMessage message) {
        // The cap is chosen per post: with three visible messages, a new one is shown in the
        // foreground only if fewer than three are visible, but in the background it waits once one
        // is visible.
        int maxVisible = MAX_VISIBLE_MESSAGE;
        if(VisionBackgroundController.getInstance().isInBackground())
            maxVisible = MAX_VISIBLE_MESSAGE_BACKGROUND;

        synchronized (sharedLock) {
            // Example: in the foreground with 2 visible, the message is shown and listeners are
            // told; with 3 visible it goes to the end of the waiting list and nobody is notified.
            if (listVisibleMessage.size() < maxVisible) {
                listVisibleMessage.add(message);
                onPostNewMessage();
            } else{
                listWaitingMessage.add(message);
            }
        }
    }

    private void onPostNewMessage() {
        for (VisionToastController.VisionToastControllerListener listener : mListenerList) {
            if (listener != null)
                listener.onPostNewMessage();
        }
    }

    private void onRemoveMessage(boolean hasBeenReplaced, int index) {
        for (VisionToastController.VisionToastControllerListener listener : mListenerList) {
            if (listener != null)
                listener.onRemoveMessage(hasBeenReplaced, index);
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and read it outside the
     * lock.
     */
    public ArrayList<VisionToastMessage> getListVisibleMessage() {
        return listVisibleMessage;
    }

    /**
     * Removes the clicked message, promotes the oldest waiting one if any, always notifies
     * listeners with onPostNewMessage and then schedules the message's action.
     */
    public void onClickMessage(VisionToastMessage message) {
        synchronized (sharedLock) {
            int position = listVisibleMessage.indexOf(message);

            listVisibleMessage.remove(message);

            try {
                // The 400 ms pause runs on the calling thread while the lock is held, so posts and
                // removals from other threads wait until it ends.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (listWaitingMessage.size() > 0)
                listVisibleMessage.add(listWaitingMessage.remove(0));

            onPostNewMessage();
        }

        // A Handler built with no argument uses the calling thread's Looper, so this must run on a
        // looper thread; the action runs later on that thread, after the lock is released.
        Handler handler = new Handler();
        handler.post(message.getmActionBlock());

    }

    /**
     * Called when a message times out. If a waiting message is promoted, listeners get
     * hasBeenReplaced true with index 2; otherwise they get false with the removed message's
     * former index, or -1 if it was not visible.
     */
    public void onSelfDestruct(VisionToastMessage message) {
        synchronized(sharedLock){
            int position = listVisibleMessage.indexOf(message);
            listVisibleMessage.remove(message);
            if (listWaitingMessage.size() > 0) {
                listVisibleMessage.add(listWaitingMessage.remove(0));
                onRemoveMessage(true, 2);
            }else{
                onRemoveMessage(false, position);
            }
        }
    }

    /**
     * Called when a message is swiped away. When one is waiting, the removal is reported at index
     * 2 before the promotion and is then followed by onPostNewMessage; otherwise the removal is
     * reported at index 0 whatever the message's position was.
     */
    public void onSwipeDestruct(VisionToastMessage message) {
        synchronized (sharedLock) {
            int position = listVisibleMessage.indexOf(message);
            listVisibleMessage.remove(message);

            if (listWaitingMessage.size() > 0) {
                onRemoveMessage(false, 2);
                listVisibleMessage.add(listWaitingMessage.remove(0));
                onPostNewMessage();
            } else {
                onRemoveMessage(false, 0);
            }
        }
    }

    /**
     * Only waiting messages of the given type are dropped; visible ones stay. Matches are
     * collected first and removed afterwards, so the list is not changed while it is being
     * iterated.
     */
    public void flushWaitingMessage(VisionToastMessage.VisionToastMessageType type) {
        synchronized (sharedLock) {
            ArrayList<VisionToastMessage> listTmp = new ArrayList<>();
            for (VisionToastMessage msgTmp : listWaitingMessage) {
                if (msgTmp.getType() == type) {
                    listTmp.add(msgTmp);
                }
            }
            listWaitingMessage.removeAll(listTmp);
        }
    }

    @Subscribe
    public void onEventReceived(InternalEvent internalEvent) {
        switch (internalEvent.getType()) {
            case CONFERENCE_RECORDING_UPDATED:
                Bundle bundle = internalEvent.getBundle() ;
                String message = "";
                Service service = MainServiceController.getInstance().getServiceInstance();

                // The error branch needs recording to be false and at least one of locked,
                // interrupted or failed to be true; absent flags count as false here.
                if(((bundle.get("locked") != null && (Boolean)bundle.get("locked") )
                        || (bundle.get("interrupted") != null && (Boolean)bundle.get("interrupted"))
                        || (bundle.get("failed") != null && (Boolean)bundle.get("failed")))
                        && bundle.get("recording") != null && !(Boolean)bundle.get("recording"))
                {
                    // The cannot-be-started text is the default, interrupted overrides it, and
                    // failed overrides both. Example: locked true and failed true gives "Recording
                    // failed".
                    message = service.getString(R.string.vision_recording_cannot_be_started);
                    if((Boolean)bundle.get("interrupted"))
                        message = service.getString(R.string.vision_recording_interrupted);
                    if((Boolean)bundle.get("failed"))
                        message = "Recording failed";
                }
                else if(bundle.get("now") != null && (Boolean)bundle.get("now") && (Boolean)bundle.get("changed"))
                {
                    // The start or stop text follows the conference's current recording state, when it changed.
                    message = VisionConferenceController.getInstance().getConference().isRecordingState()
                            ? service.getString(R.string.recording_start)
                            : service.getString(R.string.recording_stop);
                }
                // An empty message means neither branch matched, so no toast is posted.
                if(!Utils.isEmpty(message))
                {
                    // This goes through postMessage, so it is subject to the same visible cap and
                    // waiting queue as any other message.
                    postMessage(new VisionToastMessage(
                            VisionToastMessage.VisionToastMessageType.TM_RECORDING,
                            service.getString(R.string.dialog_recording_title),
                            message,
                            null
                    ));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks run on whichever thread changed the lists, while the shared lock is held.
     */
    public interface VisionToastControllerListener {
        public void onPostNewMessage();
        public void onRemoveMessage(boolean hasBeenReplaced, int position);
    }

}
