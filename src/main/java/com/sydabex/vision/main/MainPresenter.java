/*
 * Single shared presenter for the main screen. It reads active-speaker state from
 * VisionUserController and turns event-bus events into calls on its view. setView must come first:
 * it links view and presenter both ways and subscribes this object to the bus. After that,
 * onEventReceived drives the view until MAIN_ACTIVITY_FINISHED detaches it.
 */
package com.sydabex.vision.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydabex.common.models.InternalEvent;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionUserController;
import com.sydabex.vision.service.MainServiceController;

import org.greenrobot.eventbus.Subscribe;

public class MainPresenter implements MainContract.Presenter {
    private MainContract.View mView;
    private final String TAG = MainPresenter.class.getSimpleName();

    private MainPresenter(){
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that creation happen once, even across threads.
     */
    private static class LazyHolder {
        static final MainPresenter INSTANCE = new MainPresenter();
    }

    public static MainPresenter getInstance(){
        return MainPresenter.LazyHolder.INSTANCE;
    }

    @Override
    public void setView(@NonNull MainContract.View view) {
        this.mView = view;
        this.mView.setPresenter(this);
        MainServiceController.getInstance().registerToEventBus(this);
    }

    @Override
    public void start() {
        Log.d(TAG, "start called");
    }

    @Override
    public boolean activeSpeakerNow() {
        return VisionUserController.getInstance().activeSpeakerNow();
    }

    @Override
    public String getActiveSpeakerName() {
        return VisionUserController.getInstance().getActiveSpeakerName();
    }

    /**
     * Called by the event bus once setView has registered this presenter. Each view-updating case
     * dereferences mView, so these events are expected only while a view is attached.
     */
    @Subscribe
    public void onEventReceived(InternalEvent event) {
        Log.d(TAG, "onEventReceived, " + event.getType());
        Bundle bundle = event.getBundle();

        switch (event.getType()) {
            case PARTICIPANT_ADDED:
                // The indicator is hidden only once the conference reports it is no longer waiting
                // for a moderator; otherwise a new participant leaves it as it is.
                if(!VisionConferenceController.getInstance().getConference().isWaitingForModerator()){
                    mView.hideWaitingForModeratorIndicator();
                }
                break;
            case MAIN_ACTIVITY_FINISHED:
                // The view reference is released after unregistering, so no further events reach
                // a view until setView is called again.
                MainServiceController.getInstance().unregisterToEventBus(this);
                mView = null;
                break;
            case VISION_USER_LAST_ACTIVE_SPEAKER_UPDATED:
                boolean talking = bundle.getBoolean("talking");
                String userName = bundle.getString("userName");
                // A non-talking update passes null, so the view is told there is no active speaker
                // rather than being left with the last name received.
                if(talking){
                    mView.updateActiveSpeaker(userName);
                } else {
                    mView.updateActiveSpeaker(null);
                }
                break;
        }
    }
}
