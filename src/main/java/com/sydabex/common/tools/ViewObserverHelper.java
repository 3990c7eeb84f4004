/*
 * Runs a callback once, on the first global layout pass after execute is called, for example to
 * read a view's size after layout. The listener removes itself after that single call, whether or
 * not the callback throws.
 */
package com.sydabex.common.tools;

import android.view.View;
import android.view.ViewTreeObserver;

import com.sydabex.common.util.ANWDebug;

public class ViewObserverHelper
{
    public final static String TAG = "ViewObserverHelper";


    public static void execute(final View viewToObserve, final ViewObserverCallback callback)
    {
        final ViewTreeObserver viewTreeObserver = viewToObserve.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                try
                {
                    // Exceptions from the callback are logged and not passed on into the layout
                    // pass.
                    callback.execute();
                }
                catch (Exception exc)
                {
                    ANWDebug.log(TAG, exc);
                }
                finally
                {
                    // The observer is fetched again instead of reusing the captured one, because a
                    // ViewTreeObserver can stop being alive, and removing a listener from a dead
                    // one throws IllegalStateException.
                    viewToObserve.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    public static abstract class ViewObserverCallback
    {
        public abstract void execute();
    }
}
