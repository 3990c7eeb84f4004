/*
 * Shows a popup with an optional title, a plain or HTML message, an optional image or animated
 * GIF, an OK button and an optional cancel button. The factories and setters fill fields before
 * show(), and onViewCreated copies those fields into the layout's views. On recreation,
 * onViewCreated reads back the values that onSaveInstanceState stored. A button click first raises
 * a global popup event on the main service if it is running, then runs the matching OK or cancel
 * callback and dismisses; any dismissal also runs the general callback through onDismissExtended.
 * show() relies on the fragment manager that only createPopupMessage sets.
 */
package com.sydabex.activities.components;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.sydabex.DialogFragmentBase;
import com.sydabex.FragmentActivityBase;
import com.sydabex.R;
import com.sydabex.common.components.AnimateButton;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceCallback;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.components.GifImageView;

public class AppMessageDialogFragment extends DialogFragmentBase implements View.OnClickListener {

    private static final String TAG = "AppMessageDialogFragment";

    private String mTitle = null;
    private String mMessage = null;
    private String mOkButtonText = null;
    private String mCancelButtonText = null;
    /**
     * Zero means no image, and onViewCreated then hides the image view.
     */
    private int mResId = 0;
    private boolean mIsAnimatedGif = false;
    private FragmentManager mFragmentManager = null;
    /**
     * Runs on every dismissal, including the one that follows a button click, so it fires after
     * the OK or cancel callback.
     */
    private Callback mCallback = null;
    private Callback mOkClicked = null;
    private Callback mCancelClicked = null;
    private boolean mCancelButtonVisible = false;
    /**
     * Sent with the service event so listeners can tell which popup the click came from.
     */
    private String mParameter = "";
    /**
     * Subclasses can clear this so that onViewCreated binds nothing and both button fields stay
     * null.
     */
    protected boolean mHasTitleAndMessage = true;
    private AnimateButton mOkButton = null;
    private AnimateButton mCancelButton = null;
    protected boolean mMessageContainsHtml = false;

    public void setOkClicked(Callback callback) {
        mOkClicked = callback;
    }

    public void setCancelClicked(Callback callback) {
        mCancelClicked = callback;
    }

    public void setOkButtonText(String okButtonText) {
        mOkButtonText = okButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        mCancelButtonText = cancelButtonText;
    }

    public void setMessageContainsHtml(boolean b) {
        mMessageContainsHtml = b;
    }

    /**
     * Shares mResId with setAnimatedGif, so whichever of the two is called last decides the image.
     */
    public void setImage(int resId) {
        mResId = resId;
        mIsAnimatedGif = false;
    }

    public void setAnimatedGif(int resId) {
        mResId = resId;
        mIsAnimatedGif = true;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setCancelButtonVisible() {
        mCancelButtonVisible = true;
    }

    public void setParameter(String parameter) {
        mParameter = parameter;
    }

    /**
     * Fields are set directly rather than through an arguments bundle, so they survive recreation
     * only through onSaveInstanceState.
     */
    public static AppMessageDialogFragment newInstance(final String title, final String message, final boolean showCancel) {

        final AppMessageDialogFragment f = new AppMessageDialogFragment();

        f.mTitle = title;
        f.mMessage = message;

        if (showCancel) {
            f.setCancelButtonVisible();
        }
        return f;

    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {

        // Any failure while binding is logged and swallowed, which can leave the dialog partly
        // filled.
        try {
            super.onViewCreated(view, savedInstanceState);

            if (!mHasTitleAndMessage) return;

            final TextView title = (TextView)view.findViewById(R.id.messageTitle);
            final TextView message = (TextView)view.findViewById(R.id.messageText);

            message.setMovementMethod(android.text.method.LinkMovementMethod.getInstance()); // make link clickable
            final GifImageView image = (GifImageView)view.findViewById(R.id.messageImage);

            mOkButton = (AnimateButton)view.findViewById(R.id.messageOkButton);
            mCancelButton = (AnimateButton)view.findViewById(R.id.messageCancelButton);

            // On recreation these and the image always come from the bundle. Title, message and
            // button texts are read from it only while their field is still null.
            if (savedInstanceState != null) {
                mCancelButtonVisible = savedInstanceState.getBoolean("cancelButtonVisible");
                mParameter = savedInstanceState.getString("parameter");
                mResId = savedInstanceState.getInt("resId");
                mIsAnimatedGif = savedInstanceState.getBoolean("isAnimatedGif");
            }

            // The cancel button is only ever made visible here, never hidden.
            if (mCancelButtonVisible) {
                mCancelButton.setVisibility(View.VISIBLE);
            }

            if (mTitle == null && savedInstanceState != null) {
                mTitle = savedInstanceState.getString("title");
            }

            if (mTitle == null) {
                title.setVisibility(View.GONE);
            } else {
                title.setText(mTitle);
            }


            if (mMessage == null && savedInstanceState != null) {
                mMessage = savedInstanceState.getString("message");
            }

            if (mMessageContainsHtml) {
                message.setText(Html.fromHtml(mMessage));
            } else {
                message.setText(mMessage);
            }
            // A resource id of 0 hides the view, and a flagged GIF is played as is; otherwise the
            // id is shown as a still image.
            if (mResId == 0) {
                image.setVisibility(View.GONE);
            }
            else if (mIsAnimatedGif) {
                image.setAnimatedGif(mResId, GifImageView.TYPE.AS_IS);
            }
            else {
                image.setImageResource(mResId);
            }

            // The default OK text comes from resources only on first creation; after recreation
            // the saved text is used instead.
            if (mOkButtonText == null) {
                if (savedInstanceState == null) {
                    mOkButtonText = getContext().getString(R.string.common_popup_ok);
                } else {
                    mOkButtonText = savedInstanceState.getString("OkbuttonText");
                }
            }

            if (mCancelButtonText == null) {
                if (savedInstanceState == null) {
                    mCancelButtonText = getContext().getString(R.string.common_popup_cancel);
                } else {
                    mCancelButtonText = savedInstanceState.getString("CancelbuttonText");
                }
            }

            mOkButton.setText(mOkButtonText);
            mOkButton.setOnClickListener(this);

            mCancelButton.setText(mCancelButtonText);
            mCancelButton.setOnClickListener(this);
        }
        catch (final Exception e) {

            ANWDebug.log(TAG, e);
        }

    }

    /**
     * Only these values are stored. HTML flag and callbacks fall back to field defaults after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outstate) {

        outstate.putString("title", mTitle);
        outstate.putString("message", mMessage);
        outstate.putString("OkbuttonText", mOkButtonText);
        outstate.putString("CancelbuttonText", mCancelButtonText);
        outstate.putString("parameter", mParameter);
        outstate.putBoolean("cancelButtonVisible", mCancelButtonVisible);
        outstate.putInt("resId", mResId);
        outstate.putBoolean("isAnimatedGif", mIsAnimatedGif);
        // The subclass values are written before the base class adds its own state.
        super.onSaveInstanceState(outstate);

    }

    @Override
    public int getViewResId() {

        return R.layout.app_fullscreen_message;
    }

    public interface Callback {

        void onClicked();
    }

    @Override
    public void onDismissExtended(final DialogInterface dialog) {

        super.onDismissExtended(dialog);

        // This runs however the dialog was dismissed, whether by a button, by hide() or by the
        // system.
        if (mCallback != null) {

            mCallback.onClicked();
        }
    }

    @Override
    public void onClick(final View v) {

        // The event is raised only when the service instance exists; with no service, the
        // callbacks and dismissal still happen.
        final MainService service = MainServiceController.getInstance().getServiceInstance();
        if (service != null) {
            final Bundle b = new Bundle();
            // The clicked view's id tells listeners whether OK or cancel was pressed.
            b.putInt("buttonId", v.getId());
            b.putString("parameter", mParameter);
            service.raiseEvent(MainServiceCallback.POPUP_CALLBACK_GLOBAL_POPUP, b);
            hide();
        }

        // Matches by identity against the views bound in onViewCreated, so if binding was skipped,
        // neither callback runs.
        if (v == mOkButton && mOkClicked != null) {

            mOkClicked.onClicked();
        }

        if (v == mCancelButton && mCancelClicked != null) {

            mCancelClicked.onClicked();
        }

        hide();
    }

    public static AppMessageDialogFragment createPopupMessage(final FragmentActivityBase activity, final String title, final String message) {

        return createPopupMessage(activity, title, message, false);
    }


    /**
     * Keeps the activity's support fragment manager so that show() needs no arguments.
     */
    public static AppMessageDialogFragment createPopupMessage(final FragmentActivityBase activity, final String title,
                                                              final String message, final boolean showCancelButton) {

        final AppMessageDialogFragment f = AppMessageDialogFragment.newInstance(title, message, showCancelButton);

        f.mFragmentManager = activity.getSupportFragmentManager();

        return f;
    }

    public void show() {

        // Every popup is added under the same tag.
        show(mFragmentManager, "fragment_popup");
    }

    public void hide() {

        dismiss();
    }
}
