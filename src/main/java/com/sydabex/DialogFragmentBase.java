package com.sydabex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.sydabex.common.util.ANWDebug;

/**
 * Base for dialogs hosted by FragmentActivityBase. Every lifecycle override logs exceptions
 * instead of throwing them, and subclasses get hooks around the framework calls.
 */
public abstract class DialogFragmentBase extends DialogFragment {

    private static final String TAG = "DialogFragmentBase";

    FragmentActivityBase mFragmentActivityBase = null;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private boolean mTransparentBackground = false;
    private String mKey = null;

    public abstract int getViewResId();

    /**
     * Dialog fragments which extend this class can override this to implement custom stuff.
     */
    public void onStartExtendedBefore() {
    }

    /**
     * Dialog fragments which extend this class can override this to implement custom stuff..
     */
    public void onStartExtended() {

    }

    /**
     * Dialog fragments which extend this class can override this to implement custom stuff.
     */
    public void onResumeExtended() {

    }

    /**
     * Dialog fragments which extend this class can override this to implement custom stuff.
     * @param dialogInterface
     */
    public void onDismissExtended(DialogInterface dialogInterface) {
    }

    /**
     * Dialog fragments which extend this class can override this to implement custom stuff.
     */
    public void onDetachExtended() {
    }


    /**
     * Dialog fragments which extend this class can override this to implement custom stuff.
     */
    public void onDestroyViewExtended() {

    }

    /**
     * Dialog fragments which extend this class can override this to implement custom stuff.
     */
    public void onDestroyViewExtendedBefore() {

    }



    public FragmentActivityBase getFragmentActivityBase() {
        return mFragmentActivityBase;
    }

    public void setFragmentActivityBase(FragmentActivityBase fragmentActivityBase) {
        mFragmentActivityBase = fragmentActivityBase;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Keys match when both are null or are equal by equals. A null own key never matches a
     * non-null argument, and a non-null own key never matches null.
     */
    public boolean checkKey(String key) {

        //  both are null
        if (mKey == null && key == null)
            return true;

        //  one is null
        if (mKey == null) {
            return false;
        }

        //  both are not null
        return mKey.equals(key);

    }

    public void setTransparentBackground(boolean transparentBackground) {
        mTransparentBackground = transparentBackground;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup c, Bundle b) {

        // The title feature must be requested before the dialog content is set, so it is done here
        // and not in onResume.
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        return inflater.inflate(getViewResId(), c);

    }

    @Override
    public void onStart() {
        try {
            // The "Before" hooks run ahead of the framework call and the plain hooks run after it.
            onStartExtendedBefore();
            super.onStart();
            onStartExtended();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onResume() {

        try {

            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    // The background and full-screen size are applied again on every resume, so a
                    // changed transparency flag takes effect the next time the dialog resumes.
                    if (mTransparentBackground) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    else {
                        window.setBackgroundDrawableResource(R.color.popup_background);
                    }

                    WindowManager.LayoutParams params = window.getAttributes();
                    // MATCH_PARENT in both directions makes the dialog window cover the whole
                    // screen, with the popup colour or transparency as the backdrop.
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(params);
                }
            }
            super.onResume();
            onResumeExtended();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        try {
            // The dialog is unregistered from the host activity before the subclass hook and the
            // listener run, so by then it is no longer the dialog kept visible.
            super.onDismiss(dialogInterface);
            hideDialog();
            onDismissExtended(dialogInterface);
            if (mOnDismissListener != null) {
                mOnDismissListener.onDismiss(dialogInterface);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    public void hideDialog() {
        if (getFragmentActivityBase() != null) {
            getFragmentActivityBase().hideDialogFragment(getClass(), getKey());
        }
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            onDetachExtended();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onDestroyView() {

        try {
            onDestroyViewExtendedBefore();
            super.onDestroyView();
            onDestroyViewExtended();
            mOnDismissListener = null;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }
}
