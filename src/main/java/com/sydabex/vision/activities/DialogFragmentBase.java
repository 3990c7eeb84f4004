/*
 * Base for dialog fragments that fill the screen. Subclasses supply a layout id and may override
 * hooks that run around each lifecycle step. Each lifecycle override logs and swallows any
 * exception instead of letting it propagate. On dismissal the dialog asks its owning activity to
 * hide it by class and key, then runs the subclass hook and any external dismiss listener, in that
 * order.
 */
package com.sydabex.vision.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.sydabex.vision.R;

public abstract class DialogFragmentBase extends DialogFragment {

    private static final String TAG = "DialogFragmentBase";

    /**
     * Package-private owner reference; when it is null, hideDialog does nothing.
     */
    FragmentActivityBase mFragmentActivityBase = null;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private boolean mTransparentBackground = false;
    /**
     * Tells apart several dialogs of the same class in hideDialogFragment; null is allowed.
     */
    private String mKey = null;

    public FragmentActivityBase getFragmentActivityBase() {
        return mFragmentActivityBase;
    }

    public void setFragmentActivityBase(FragmentActivityBase fragmentActivityBase) {
        mFragmentActivityBase = fragmentActivityBase;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    /**
     * Two null keys match, a null key never matches a non-null target, and otherwise plain string
     * equality decides, e.g. key "a" matches only "a".
     */
    public boolean checkKey(String target) {
        if (mKey == null && target == null) {
            return true;
        }
        if (mKey == null) {
            return false;
        }
        return mKey.equals(target);
    }

    public void setTransparentBackground(boolean transparentBackground) {
        mTransparentBackground = transparentBackground;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A failure in the framework call or the subclass hook is logged and dropped, so a broken
        // dialog does not crash its host.
        try {
            super.onCreate(savedInstanceState);
            onCreateExtended(savedInstanceState);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Layout resource inflated as the dialog's content in onCreateView.
     */
    public abstract int getViewResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the window gets content, so this runs ahead
        // of inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(getViewResId(), container);
    }

    @Override
    public void onStart() {
        try {
            // The before hook runs ahead of super.onStart, where the dialog itself is shown.
            onStartExtendedBefore();
            super.onStart();
            onStartExtended();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    @Override
    public void onResume() {
        try {
            Dialog dialog = getDialog();
            if (dialog != null) {
                // Width and height are forced to fill the parent on every resume, after the
                // background is chosen as transparent or the popup color.
                int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
                int dialogWidth = MATCH_PARENT;
                int dialogHeight = MATCH_PARENT;
                Window window = dialog.getWindow();
                if (mTransparentBackground) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    window.setBackgroundDrawableResource(R.color.popup_background);
                }
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = dialogWidth;
                layoutParams.height = dialogHeight;
                window.setAttributes(layoutParams);
            }
            super.onResume();
            onResumeExtended();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
            // The owner is told to hide this dialog before the subclass hook and the external
            // listener run.
            hideDialog();
            onDismissExtended(dialog);
            if (mOnDismissListener != null) {
                mOnDismissListener.onDismiss(dialog);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public void hideDialog() {
        if (getFragmentActivityBase() != null) {
            getFragmentActivityBase().hideDialogFragment(this.getClass(), getKey());
        }
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            onDetachExtended();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            onDestroyViewExtendedBefore();
            super.onDestroyView();
            onDestroyViewExtended();
            // The dismiss listener is cleared with the view, so it must be set again for a later
            // view.
            mOnDismissListener = null;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * The hooks below default to doing nothing, so subclasses override only the ones they need.
     */
    public void onCreateExtended(Bundle savedInstanceState) {
    }

    public void onStartExtendedBefore() {
    }

    public void onStartExtended() {
    }

    public void onResumeExtended() {
    }

    public void onDismissExtended(DialogInterface dialog) {
    }

    public void onDestroyViewExtendedBefore() {
    }

    public void onDestroyViewExtended() {
    }

    public void onDetachExtended() {
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }
}
