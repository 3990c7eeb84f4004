/*
 * Keeps track of whether the user is editing this autocomplete field and opens or closes the soft
 * keyboard to match. Once setEditTextListener has wired the handlers, a focus gain or click
 * reports onEditTextEnter. Done or Back moves focus to the hidden view, reports onEditTextLeave
 * and hides the keyboard. isInEditMode lets the host's onResume bring the keyboard back if editing
 * was under way.
 */
package com.sydabex.activities.components;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.sydabex.common.components.IEditTextListener;
import com.sydabex.common.util.ANWDebug;

public class AutoCompleteTextViewWithKeyboardHandler extends AutoCompleteTextView implements
        View.OnFocusChangeListener, View.OnClickListener {

    private static final String TAG = "AutoCompleteTextViewWithKeyboardHandler";

    /**
     * Takes focus on leave so that this field loses it.
     */
    private View mHiddenFocusableView;

    private Context mContext;

    /**
     * Set to true only on a focus gain while a listener exists; it is cleared on focus loss and in
     * leaveEditText.
     */
    public boolean isInEditMode = false;

    private IEditTextListener mEditTextListener;

    public AutoCompleteTextViewWithKeyboardHandler(final Context context) {
        super(context);
    }

    public AutoCompleteTextViewWithKeyboardHandler(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteTextViewWithKeyboardHandler(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEditTextListener(Context context, View hiddenFocusableView, IEditTextListener editTextLeavedListener) {

        mContext = context;
    	mHiddenFocusableView = hiddenFocusableView;
        // The handlers are installed only while no listener is stored yet, so later calls only
        // replace the context, hidden view and listener.
        if (mEditTextListener == null) {
            setOnFocusChangeListener(this);
            setOnClickListener(this);
            this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        leaveEditText();
                        return true;
                    }
                    return false;
                }
            });
        }

        mEditTextListener = editTextLeavedListener;
    }


    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {

        // Back is caught on key release before the IME handles it, so closing the keyboard also
        // ends editing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            onImeBack();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {

        if (hasFocus) {
            if (mEditTextListener != null) {
                mEditTextListener.onEditTextEnter();
                isInEditMode = true;
            }
        } else {
        	isInEditMode = false;
        }
    }

    public void onImeBack() {
        leaveEditText();
    }

    @Override
    public void onClick(View v) {
        if (mEditTextListener != null) {
            mEditTextListener.onEditTextEnter();
        }
    }

    public void leaveEditText() {
        isInEditMode = false;
        if (mEditTextListener != null) {
        	// Moving focus away triggers onFocusChange(false) on this view as well.
        	mHiddenFocusableView.requestFocus();
            mEditTextListener.onEditTextLeave();
        }
        hideKeyboard(mContext, getWindowToken());
    }

    public void onResume()
    {
    	if (isInEditMode && mContext != null) {
            // The handler is bound to the calling thread's looper, and focus plus keyboard are
            // requested 300 ms later.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try
                    {
                    	requestFocus();
                    	requestFocusFromTouch();
                        InputMethodManager keyboard = (InputMethodManager)
                                mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is requested twice, first forced and then implicit; only
                        // the second result is logged.
                        keyboard.showSoftInput(AutoCompleteTextViewWithKeyboardHandler.this, InputMethodManager.SHOW_FORCED);
                        boolean show = keyboard.showSoftInput(AutoCompleteTextViewWithKeyboardHandler.this,InputMethodManager.SHOW_IMPLICIT);

                        ANWDebug.log(TAG, "Keyboard shown = " + show, ANWDebug.eSeverityType.VERBOSE);
                    }
                    catch (final Exception e)
                    {
                        ANWDebug.log(TAG, e);
                    }
                }
            }, 300);
        }
    }

    /**
     * Passing flags 0 hides the keyboard however it was shown.
     */
    public static void hideKeyboard(final Context context, final IBinder windowToken) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }
}
