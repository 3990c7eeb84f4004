/*
 * Describes one toast: its type, title, text and an optional action, and tracks its own dismissal.
 * startSelfDestruct arms a single four-second timer that reports to VisionToastController unless
 * destruct has run first. destruct reports a swipe dismissal at most once.
 */
package com.sydabex.vision.models.toast;

import android.os.Handler;

import com.sydabex.vision.controllers.VisionToastController;

public class VisionToastMessage {

    /**
     * Only destruct sets this. The timer checks it so that a swiped toast is not reported again as
     * self-destructed.
     */
    private boolean mIsDestruct = false;
    /**
     * Guards startSelfDestruct so that repeat calls do not post extra timers.
     */
    private boolean mSelfDestructEnable = false;
    private VisionToastMessageType mType = VisionToastMessageType.TM_UNKNOW;
    private String mTitle = "";
    private String mMessage = "";
    private Runnable mActionBlock;

    public enum VisionToastMessageType {
        TM_UNKNOW(-1),
        TM_CHAT(0),
        TM_USER_JOIN_CONFERENCE(1),
        TM_SHARING(2),
        TM_LOCK(3),
        TM_MUTE(4),
        TM_VIDEO(5),
        TM_RECORDING(7),
        TM_LOW_BANDWIDTH(8),
        TM_EXCEPTION(999)
        ;

        int type = -1;
        VisionToastMessageType(int type) {
            this.type = type;
        }
    }

    public VisionToastMessage(VisionToastMessageType type, String title, String message, Runnable block) {
        this.mType = type;
        this.mTitle = title;
        this.mMessage = message;
        this.mActionBlock = block;
    }

    public VisionToastMessageType getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public Runnable getmActionBlock() {
        return mActionBlock;
    }

    public void startSelfDestruct() {
        if (!mSelfDestructEnable) {
            mSelfDestructEnable = true;
            final VisionToastMessage messageToast = this;
            // A Handler built this way uses the calling thread's Looper, so this must be called
            // from a thread that has one, such as the main thread. The delay is 4000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mIsDestruct)
                        VisionToastController.getInstance().onSelfDestruct(messageToast);
                }
            }, 4000);
        }
    }

    public void destruct() {
        if (!mIsDestruct) {
            mIsDestruct = true;
            VisionToastController.getInstance().onSwipeDestruct(this);
        }
    }
}
