/*
 * An EditText that reports entering and leaving editing to an IEditTextListener and hides the soft
 * keyboard when editing ends, through the Done action or the Back key. Leaving moves focus to a
 * separate hidden focusable view, which fires this view's focus-loss handling. There, a value
 * starting with a plus sign has every plus removed, and the call is marked as cancelled until
 * focus returns or setCallAllowed is called. onResume, called by the owner, brings focus and the
 * keyboard back after a short delay if editing was under way.
 */
package com.sydabex.common.components;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sydabex.common.util.ANWDebug;

//
// When you need to catch the "Back" Button in a editText and you intercept it,
// the keyboard is not dismissed. This task handled the keyboard dismissal and
// the focus change.
//
public class EditTextWithKeyboardHandler extends EditText implements View.OnFocusChangeListener, View.OnClickListener{
    private static final String TAG = EditTextWithKeyboardHandler.class.getSimpleName();

    private IEditTextListener mEditTextListener;
    private View              mHiddenFocusableView;
    private Context           mContext;

    public boolean isInEditMode = false;
    private boolean mCancelCall = false;

    public EditTextWithKeyboardHandler(Context context) {
        super(context);
    }

    public EditTextWithKeyboardHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithKeyboardHandler(
            Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before editing for keyboard hiding and hidden-view focus to work, since
     * mContext and the hidden view are only set here. Focus, click and editor listeners are
     * installed only while no listener is set, so later calls just swap the context, view and
     * listener.
     */
    public void setEditTextListener(Context context, View hiddenButton, IEditTextListener listener) {
        mContext = context;
        mHiddenFocusableView = hiddenButton;

        if( mEditTextListener == null) {
            this.setOnFocusChangeListener(this);
            this.setOnClickListener(this);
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

        mEditTextListener = listener;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only the release of Back ends editing; the event is then passed on through
        // dispatchKeyEvent.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            //Dismiss focus
            this.onImeBack();
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            isInEditMode = true;

            //Initialise call allowed
            this.mCancelCall = false;

            if (mEditTextListener != null) {
                mEditTextListener.onEditTextEnter();
            }
        } else {
            isInEditMode = false;

            String currentValue = this.getText().toString();
            // For example "+4412" becomes "4412", and isCallCancelled then returns true.
            if (currentValue.startsWith("+")) {
                mCancelCall = true;
                this.setText(currentValue.replace("+",""));
            }
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        boolean result = super.onTextContextMenuItem(id);

        // A paste starting with a plus sign is handled like the focus-loss case.
        if (id == android.R.id.paste) {

            if (this.getText().toString().startsWith("+")) {
                mCancelCall = true;

                this.setText(this.getText().toString().replace("+", ""));
            }

        }

        return result;
    }

    public boolean isCallCancelled() {
        return this.mCancelCall;
    }

    public void setCallAllowed() {
        this.mCancelCall = false;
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
            // The hidden view is required when a listener is set; taking focus away from this view
            // triggers onFocusChange with hasFocus false.
            mHiddenFocusableView.requestFocus();
            mEditTextListener.onEditTextLeave();
        }

        // Runs even without a listener, but does nothing while no context has been given through
        // setEditTextListener.
        hideKeyboard(mContext, this.getWindowToken());
    }

    public void onResume() {
         if (isInEditMode) {
            final Handler handler = new Handler();
            // Focus and the keyboard are requested 300 ms later on the calling thread's looper; a
            // failure is logged and ignored.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        requestFocus();
                        requestFocusFromTouch();
                        InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(EditTextWithKeyboardHandler.this, InputMethodManager.SHOW_FORCED);
                        // Only the result of the second, implicit request is logged.
                        boolean shown = mgr.showSoftInput(EditTextWithKeyboardHandler.this, InputMethodManager.SHOW_IMPLICIT);
                        ANWDebug.log(TAG, "Keyboard shown = " + shown, ANWDebug.eSeverityType.VERBOSE);
                    } catch (Exception ex) {
                        ANWDebug.log(TAG, ex);
                    }
                }

            }, 300);
        }
    }

    /**
     * Hides the keyboard for the window of the given token; a null context or a missing input
     * manager makes it a no-op.
     */
    public static void hideKeyboard(Context context, IBinder token) {
        if (context != null) {
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(token, 0);
            }
        }
    }


}
