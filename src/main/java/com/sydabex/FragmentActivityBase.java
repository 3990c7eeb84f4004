/*
 * Base activity that keeps its own ordered list of open DialogFragmentBase dialogs and leaves only
 * the most recently added one visible. Dialogs join the list through showDialogFragment, or in
 * onCreate when the fragment manager restores them after recreation. They leave it through
 * hideDialogFragment, which a dialog's hideDialog calls on dismiss. Each add, each remove and each
 * resume re-applies the visibility rule. The class also sets up the font manager, routes view
 * creation through DefaultFactory and can lock or unlock screen orientation.
 */
package com.sydabex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.sydabex.common.components.fonts.DefaultFactory;
import com.sydabex.common.components.fonts.FontManager;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;

public abstract class FragmentActivityBase extends FragmentActivity {

    private static final String TAG = "FragmentActivityBase";

    /**
     * Set on every pause and cleared at the end of onResume, so onResume can tell a return from a
     * pause apart from the first resume after creation.
     */
    private boolean mPaused = false;
    /**
     * Dialog waiting for the next resume that follows a pause; onResume shows it once and then
     * clears it.
     */
    private DialogFragmentBase mShowDialogOnResume;
    /**
     * Open dialogs in the order they were added; the last element counts as the top dialog and is
     * the only one whose view stays visible.
     */
    private ArrayList<DialogFragmentBase> mOpenedDialogs = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            ANWDebug.log(TAG, "onCreate: " + getClass().getName());

            // Initialise the Font Manager with the default font
            FontManager.getInstance().initialize(this, R.xml.fonts);


            // Re-register the dialog fragments restored by the fragment manager
            if (savedInstanceState != null && mOpenedDialogs.size() == 0 ) {
                // After recreation the fragment manager restores the dialog fragments, but this
                // list starts empty. Each restored DialogFragmentBase is added back and linked to
                // this activity; without that link its hideDialog could not remove it from the
                // list.
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager != null) {
                    if (fragmentManager.getFragments() != null) {
                        Fragment[] listFragment = fragmentManager.getFragments().toArray(new Fragment[fragmentManager.getFragments().size()]);
                        for (Fragment fragment : listFragment) {
                            if (fragment instanceof DialogFragmentBase) {
                                DialogFragmentBase dialogFragmentBase = (DialogFragmentBase) fragment;
                                mOpenedDialogs.add(dialogFragmentBase);
                                dialogFragmentBase.setFragmentActivityBase(this);
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

    }




    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {

        try {

            // Every view inflated for this activity goes through DefaultFactory; if it throws,
            // null is returned and the framework uses its normal view creation.
            DefaultFactory factory = new DefaultFactory();
            return factory.onCreateView(name, context, attrs);

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

        return null;

    }


    @Override
    protected void onPause() {
        try {
            super.onPause();
            mPaused = true;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }


    @Override
    protected void onResume() {
        try {
            super.onResume();
            // The pending dialog is shown only when resuming after a pause, not on the first
            // resume after onCreate.
            if (mPaused) {
                if (mShowDialogOnResume != null) {
                    showDialogFragment(mShowDialogOnResume);
                    mShowDialogOnResume = null;
                }
            }
            mPaused = false;
            hideAllDialogsExceptLast();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

    }


    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Fixes the requested orientation to the one the screen has now, from the rotation and which
     * side is longer. For example, a 1920 by 1080 display at ROTATION_90 gives LANDSCAPE, and a
     * 1080 by 1920 one at ROTATION_90 gives REVERSE_PORTRAIT.
     */
    @SuppressLint("NewApi")
    public void lockOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int height;
        int width;
        Point size = new Point();
        display.getSize(size);
        height = size.y;
        width = size.x;
        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_180:
                if (height > width)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                if (width > height)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            // Covers ROTATION_0 and any other value: portrait if taller than wide, else landscape.
            default:
                if (height > width)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        ANWDebug.log(TAG, "Orientation locked");
    }

    public void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        ANWDebug.log(TAG, "Orientation unlocked");
    }

    /**
     * Returns the first open dialog whose class is exactly dialogType (a subclass does not match)
     * and whose key passes checkKey, where a null key matches only a null key. Returns null when
     * nothing matches.
     */
    private DialogFragmentBase getDialog(Class<? extends DialogFragmentBase> dialogType, String keys) {
        DialogFragmentBase dialog = null;
        for (DialogFragmentBase dlg : mOpenedDialogs) {
            if (dlg.getClass() == dialogType && dlg.checkKey(keys)) {
                dialog = dlg;
                break;
            }
        }
        return dialog;
    }

    private void showDialogFragment(DialogFragmentBase dialog) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // Added and linked before show, so a dismiss can find this dialog and remove it.
            mOpenedDialogs.add(dialog);
            dialog.setFragmentActivityBase(this);
            dialog.show(fm, TAG);
            hideAllDialogsExceptLast();
        } catch (Exception e) {
            ANWDebug.log(TAG, "" + e);
        }
    }

    /**
     * Posts one task for each open dialog that has a view. Each task reads the list again when it
     * runs and sets the view VISIBLE only if its index is then the last one, otherwise INVISIBLE.
     * With three dialogs, indexes 0 and 1 become INVISIBLE and index 2 VISIBLE.
     */
    private void hideAllDialogsExceptLast() {
        try {

            for (int i = 0; i < mOpenedDialogs.size(); i++) {

                if (mOpenedDialogs.get(i).getView() != null) {
                    final int position = i;
                    runOnUiThread(() -> {
                        View dlgView = mOpenedDialogs.get(position).getView();
                        if (dlgView != null) {
                            if (position == mOpenedDialogs.size() - 1) {
                                dlgView.setVisibility(View.VISIBLE);
                            }
                            else {
                                dlgView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }

            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }


    /**
     * Removes the first dialog matching the class and key, then makes the new last dialog visible;
     * with no match nothing changes. The dialog is not dismissed here.
     */
    public void hideDialogFragment(Class<? extends DialogFragmentBase> dialogClass, String keys) {

        try {
            DialogFragmentBase dialog = getDialog(dialogClass, keys);
            if (dialog != null) {
                mOpenedDialogs.remove(dialog);
                hideAllDialogsExceptLast();
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

    }

}
