/*
 * Fans out each touch event to every registered listener in the order they were added.
 */
package com.sydabex.vision.components.shareview;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This class can accept multiple OnTouchListeners and
 * dispatches each event to all of them
 */
public class OnTouchMultipleListeners implements OnTouchListener {
    private List<OnTouchListener> ordersListeners = new ArrayList<OnTouchListener>();

    public OnTouchMultipleListeners() {
    }

    public void clean() {
        ordersListeners.clear();
    }

    public void addListener(OnTouchListener onTouchListener) {
        ordersListeners.add(onTouchListener);
    }

    public void removeListener(OnTouchListener onTouchListener) {
        // Removes only the first equal entry; addListener accepts duplicates, and each copy
        // receives events.
        ordersListeners.remove(onTouchListener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean res = false;
        for (OnTouchListener onTouchListener : ordersListeners) {
            // Because |= evaluates its right side every time, all listeners get the event even
            // after one consumes it. The result is true if any listener returned true. Adding or
            // removing listeners from inside onTouch throws ConcurrentModificationException.
            res |= onTouchListener.onTouch(v, event);
        }
        return res;
    }
}
