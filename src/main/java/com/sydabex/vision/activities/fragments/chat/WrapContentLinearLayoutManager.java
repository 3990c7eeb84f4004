package com.sydabex.vision.activities.fragments.chat;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sydabex.common.util.ANWDebug;

/**
 * The layout manager of the chat and toast lists. Their lists change on other threads than the
 * one that lays them out, and the toast list reports its changes loosely, so a layout may find the
 * adapter's count other than it was told: RecyclerView then throws an IndexOutOfBoundsException
 * ("Inconsistency detected"). That layout is dropped; the next one, after the adapter's notify,
 * shows the list as it is.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = "WrapContentLinearLayoutManager";

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            ANWDebug.log(TAG, e);
        }
    }
}
