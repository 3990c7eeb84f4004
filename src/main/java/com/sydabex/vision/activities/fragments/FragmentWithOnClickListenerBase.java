package com.sydabex.vision.activities.fragments;

import android.view.View;

import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.activities.FragmentBase;

/**
 * Fragment base that dispatches view clicks to {@link #onClickById(int)}.
 */
public abstract class FragmentWithOnClickListenerBase extends FragmentBase
        implements View.OnClickListener {
    private static final String TAG = "FragmentWithOnClickListenerBase";

    /**
     * sets on click listener
     * 
     * @param rootView
     * @param id
     */
    protected void setOnClickListener(View rootView, int id) {
        ListenerHelper.setOnClickListener(this, rootView, id);
    }

    /**
     * on click by id
     * 
     * @param id
     */
    public abstract void onClickById(int id);

    @Override
    public void onClick(View v) {
        // Any exception thrown by onClickById is logged and swallowed here, so a failing click
        // handler never propagates out of the view's click dispatch.
        try {
            onClickById(v.getId());
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }
}
