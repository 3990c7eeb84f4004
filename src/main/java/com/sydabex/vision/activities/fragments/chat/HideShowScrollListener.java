/*
 * Turns RecyclerView scroll deltas into hide and show callbacks: downward movement is summed while
 * controls are visible and upward movement while they are hidden, and once the sum passes the
 * threshold the matching callback fires and the state flips.
 */
package com.sydabex.vision.activities.fragments.chat;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class HideShowScrollListener extends RecyclerView.OnScrollListener {

    private static final int HIDE_THRESHOLD = 10;
    LinearLayoutManager linearLayoutManager;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    public HideShowScrollListener(LinearLayoutManager linearLayoutManager){
        this.linearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The check runs before this call's dy is added. For example, dy of 6 and then 6 reaches
        // 12, but onScrollDown fires only on the next scroll event.
        if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
            onScrollDown();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
            onScrollUp();
            controlsVisible = true;
            scrolledDistance = 0;
        }

        // Only motion toward the opposite state is counted, so small reversals never trigger a
        // toggle.
        if((controlsVisible && dy>0) || (!controlsVisible && dy<0)) {
            scrolledDistance += dy;
        }

        // Fires on every scroll event while item 0 is fully visible, not just once.
        if(linearLayoutManager.findFirstCompletelyVisibleItemPosition()==0){
            onScrollToFirstItem();
        }
    }

    public abstract void onScrollDown();
    public abstract void onScrollUp();
    public abstract void onScrollToFirstItem();
}
