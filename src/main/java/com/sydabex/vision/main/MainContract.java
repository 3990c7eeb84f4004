/*
 * Declares the main screen's view–presenter pair: the presenter links itself to a view and answers
 * active-speaker queries, and the view reacts to moderator and speaker updates.
 */
package com.sydabex.vision.main;

import com.sydabex.common.BasePresenter;
import com.sydabex.common.BaseView;

public interface MainContract {
    interface View extends BaseView<Presenter> {

        void setPresenter(Presenter presenter);

        void hideWaitingForModeratorIndicator();

        void updateActiveSpeaker(String userName);
    }

    interface Presenter extends BasePresenter {

        void setView(View view);

        boolean activeSpeakerNow();

        String getActiveSpeakerName();

    }
}
