/*
 * Lets one touch-listener slot drive several listeners, calling them in the order they were added.
 * They are kept in a list, so a listener added twice is called twice and removeListener drops only
 * its first entry.
 */
package com.sydabex.anywhere.shareview;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OnTouchMultipleListeners implements View.OnTouchListener {

    private List<View.OnTouchListener> ordersListeners = new ArrayList<View.OnTouchListener>();

    public void clean() {
        ordersListeners.clear();
    }

    public void addListener(View.OnTouchListener listener) {
        ordersListeners.add(listener);
    }

    public void removeListener(View.OnTouchListener listener) {
        ordersListeners.remove(listener);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // every listener is called; the event counts as handled if any of them handled it
        boolean result = false;
        for (View.OnTouchListener l : ordersListeners) {
            // l.onTouch is called before the || so short-circuiting never skips a listener after
            // an earlier one returned true.
            result = l.onTouch(view, event) || result;
        }
        return result;
    }
}
