/*
 * Static helpers that look up a child view by id under a parent view and attach a click, touch or
 * item-selection listener to it. A missing child is skipped silently, and any exception is logged
 * rather than thrown, so the caller gets no signal when nothing was attached.
 */
package com.sydabex.common.tools;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.sydabex.common.util.ANWDebug;

public final class ListenerHelper
{
    private static final String TAG = "ListenerHelper";

    public static void setOnClickListener(@Nullable final View.OnClickListener listener, final View parentView, final int childViewId)
    {
        // Only this method checks parentView for null. The other two end the same quiet way,
        // because the NullPointerException from findViewById is caught and logged.
        if (parentView == null)
        {
            // do nothing
            return;
        }

        try
        {
            final View foundView = parentView.findViewById(childViewId);
            if (foundView != null)
            {
                // A null listener is passed straight through and replaces whatever listener the
                // view had.
                foundView.setOnClickListener(listener);
            }
        } catch (Exception error)
        {
            ANWDebug.log(TAG, error);
        }
    }

    public static void setOnTouchListener(@Nullable final View.OnTouchListener listener, final View parentView, final int childViewId)
    {
        try
        {
            final View foundView = parentView.findViewById(childViewId);
            if (foundView != null)
            {
                foundView.setOnTouchListener(listener);
            }
        } catch (Exception error)
        {
            ANWDebug.log(TAG, error);
        }
    }

    public static void setOnSpinnerListener(@Nullable final AdapterView.OnItemSelectedListener listener, final View parentView, final int childViewId)
    {
        try
        {
            // If the id belongs to a view that is not a Spinner, the cast throws
            // ClassCastException; it is logged and no listener is set.
            Spinner view = (Spinner) parentView.findViewById(childViewId);
            if (view != null)
            {
                view.setOnItemSelectedListener(listener);
            }
        } catch (Exception error)
        {
            ANWDebug.log(TAG, error);
        }
    }
}
