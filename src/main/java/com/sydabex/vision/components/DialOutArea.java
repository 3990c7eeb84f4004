/*
 * Lays out a phone-entry panel with a country spinner, a number field and call, call-me and
 * calling buttons, and keeps their visibility in step with the editing state and with a call-me
 * request held by VisionDialController. Taps on the call or call-me button go through call(),
 * which places the request through the controller. Dial and WebRTC callbacks then start or stop a
 * looping shake on the calling button, and tapping that button cancels. Text, focus and spinner
 * events re-run two visibility checks that read the field, the controller and the conference,
 * using the shared mCallCancelled flag.
 */
package com.sydabex.vision.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydabex.common.adapters.CountryListAdapter;
import com.sydabex.common.components.EditTextWithKeyboardHandler;
import com.sydabex.common.components.IEditTextListener;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.ViewObserverHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.eventListeners.IDialListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;

public class DialOutArea extends LinearLayout
        implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener, IEditTextListener, TextWatcher, IDialListener, IWebRtcListener {

    /**
     * Holds the inflated content root; every child lookup in this class goes through it.
     */
    private View mView;

    private final static String TAG = "DialOutArea";
    private Context mContext = null;

    /**
     * Loaded on the first calling animation and then reused, so its end listener is attached only
     * once.
     */
    private Animation mShakeAnimation = null;

    /**
     * Receives edit, phone, country and call-button changes; every use is null-checked, so with no
     * listener the view still updates itself.
     */
    private IDialOutAreaListener mDialOutAreaListener = null;

    /**
     * Set when the user cancels a call-me; while true, the call-me button may be shown even if the
     * conference already has an audio user. Both call buttons clear it before each call().
     */
    private boolean mCallCancelled = false;

    public DialOutArea(Context context) {
        super(context);
        init(context, null);
    }

    public DialOutArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skips init in the layout editor, so the preview shows an empty layout and reads no
        // controller or preference.
        if (!isInEditMode())
            init(context, attrs);
    }

    public DialOutArea(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflates the layout into this view, wires listeners, fills labels and the number from XML
     * attributes or saved preferences, selects the country, then sets the initial button state.
     * The text watcher is attached before setText, so setting the initial text already runs
     * afterTextChanged.
     */
    private void init(Context context, AttributeSet attrs) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            mView = inflater.inflate(R.layout.vision_component_dial_out, this);
        }

        this.mContext = context;

        ListenerHelper.setOnClickListener(this, mView, R.id.vision_component_dial_out_call_button);
        ListenerHelper.setOnClickListener(this, mView, R.id.vision_component_dial_out_calling);
        ListenerHelper.setOnTouchListener(this, mView, R.id.vision_component_dial_out_country);
        ListenerHelper.setOnSpinnerListener(this, mView, R.id.vision_component_dial_out_country);

        ListenerHelper.setOnClickListener(this, mView, R.id.vision_dialog_dial_out_call_me);

        // Attributes from dialOutAttribute override labels, phone and country; the array is read
        // until the recycle call below and not after it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.dialOutAttribute);

        TextView tvCountryLabel = (TextView) mView.findViewById(R.id.vision_component_dial_out_country_label);
        if (a.getString(R.styleable.dialOutAttribute_country_label) != null) {
            tvCountryLabel.setText(a.getString(R.styleable.dialOutAttribute_country_label));
        }

        TextView tvPhoneLabel = (TextView) mView.findViewById(R.id.vision_component_dial_out_phone_label);
        if (a.getString(R.styleable.dialOutAttribute_phone_label) != null) {
            tvPhoneLabel.setText(a.getString(R.styleable.dialOutAttribute_phone_label));
        }

        // Starts with the dial-out button hidden; afterTextChanged from the setText below shows it
        // only if the field also has focus.
        hideDialOutCallButton();

        final EditTextWithKeyboardHandler tvPhone = (EditTextWithKeyboardHandler) mView.findViewById(R.id.vision_component_dial_out_phone);
        View hiddenFocusable = findViewById(R.id.vision_component_dial_out_hiddenFocusable);
        tvPhone.setEditTextListener(mContext, hiddenFocusable, this);
        tvPhone.addTextChangedListener(this);

        // An XML phone attribute wins over the number saved in preferences.
        tvPhone.setText(a.getString(R.styleable.dialOutAttribute_phone) != null ?
                        a.getString(R.styleable.dialOutAttribute_phone) :
                        SharedPreferencesController.getInstance().getCalledNumber(mContext)
        );

        String countryCode;
        if (a.getString(R.styleable.dialOutAttribute_country) != null) {
            countryCode = a.getString(R.styleable.dialOutAttribute_country);
        } else {
            countryCode = SharedPreferencesController.getInstance().getCalledCountryCode(mContext);
        }

        // Country falls back from the XML attribute to the saved code and then to the conference's
        // code; with no attribute and an empty saved code, the conference code is used.
        initCountries(Utils.isEmpty(countryCode) ? VisionConferenceController.getInstance().getConference().getCountryCode() : countryCode);

        if (a.getString(R.styleable.dialOutAttribute_phone) != null) {
            setPhone(a.getString(R.styleable.dialOutAttribute_phone));
        }

        a.recycle();

        final View callMeButton = mView.findViewById(R.id.vision_component_dial_out_call_button);
        // Deferred through ViewObserverHelper so that tvPhone's height is read after layout rather
        // than during init.
        ViewObserverHelper.execute(this, new ViewObserverHelper.ViewObserverCallback() {
            @Override
            public void execute() {
                // Make the call button square, sized to the phone field height
                MarginLayoutParams p = (MarginLayoutParams) callMeButton.getLayoutParams();
                // A field 120 high with top and bottom margins of 10 gives a 100 by 100 button.
                int nSize = tvPhone.getHeight() - p.topMargin - p.bottomMargin;

                p = (MarginLayoutParams) callMeButton.getLayoutParams();
                p.width = nSize;
                p.height = nSize;
            }
        });

        // If a call-me is already running when the view is built, the shake starts at once.
        if (VisionDialController.getInstance().isCallingMe()) {
            startCallingAnimation();
        }

        // Not forced, so the call-me button stays hidden while the phone field is in edit mode.
        showCallMeButtonIfNeeded(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        leave();
        return false;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        CountryObject country = getCountrySelected();
        TextView tvPhoneExtension = (TextView) mView.findViewById(R.id.vision_component_dial_out_phone_extension);
        tvPhoneExtension.setText(country.getCountryPrefix());

        if (mDialOutAreaListener != null) {
            mDialOutAreaListener.onCountryChange(country);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

        String countryCode = getCountrySelected().getCountryCode();
        ANWDebug.log(TAG, countryCode);
    }

    @Override
    public void onClick(View view) {

        try {
            switch (view.getId()) {
                case R.id.vision_component_dial_out_call_button:
                case R.id.vision_dialog_dial_out_call_me:
                    // Resetting the flag before call() means an earlier cancel no longer lets
                    // call-me appear during the new request.
                    mCallCancelled = false;
                    call();
                    break;

                case R.id.vision_component_dial_out_calling:
                    VisionDialController.getInstance().cancelCallMe();
                    cancelCall();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * In the layout editor the adapter gets no country list; otherwise it gets every code from
     * CountryCodes. Selection must come after setAdapter, because setCountryByCode searches the
     * adapter.
     */
    private void initCountries(String countryCode) {

        CountryListAdapter adapter = mView.isInEditMode() ? new CountryListAdapter(mContext, null, R.layout.vision_country_item_in_spinner)
                                                          : new CountryListAdapter(mContext, CountryCodes.getListCountryCodes(), R.layout.vision_country_item_in_spinner);

        ((Spinner) mView.findViewById(R.id.vision_component_dial_out_country)).setAdapter(adapter);

        setCountryByCode(countryCode);
    }

    /**
     * Selects the first adapter item whose code equals countryCode exactly; an empty or unmatched
     * code leaves the current selection unchanged.
     */
    public void setCountryByCode(String countryCode) {

        if (!Utils.isEmpty(countryCode)) {
            Spinner spinner = (Spinner) mView.findViewById(R.id.vision_component_dial_out_country);
            CountryListAdapter adapter = (CountryListAdapter) spinner.getAdapter();

            int nSize = adapter.getCount();

            for (int i = 0; i < nSize; i++) {
                CountryObject country = adapter.getItem(i);

                if (country.getCountryCode().equals(countryCode)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }

    public void setPhone(String phone) {
        TextView tvPhone = (TextView) mView.findViewById(R.id.vision_component_dial_out_phone);
        tvPhone.setText(phone);
    }

    /**
     * Either places a call-me request or only cleans the number. A number containing '+' is not
     * dialled: "+33612" becomes "33612", the field is allowed to call again, and the user must
     * press once more. Otherwise the field is disabled until cancelCall re-enables it, and callMe
     * receives the selected country and the field text as typed.
     */
    public void call() {

        CountryObject country = getCountrySelected();

        EditTextWithKeyboardHandler tvPhone = (EditTextWithKeyboardHandler) mView.findViewById(R.id.vision_component_dial_out_phone);
        String strPhone = tvPhone.getText().toString();

        if (!tvPhone.isCallCancelled()) {
            if (strPhone.contains("+")) {
                tvPhone.setText(strPhone.replace("+", ""));
                tvPhone.setCallAllowed();
            } else {
                tvPhone.setEnabled(false);
                VisionDialController.getInstance().callMe(country, strPhone, null);
            }
        } else {
            tvPhone.setText(strPhone.replace("+", ""));
            tvPhone.setCallAllowed();
        }
    }

    /**
     * Shows the calling button's container and shakes it. Each time a shake ends, the listener
     * asks the controller: if it is still calling, the shake restarts, otherwise cancelCall hides
     * it, so the loop stops on its own once the request ends.
     */
    private void startCallingAnimation() {

        final AnimateImageButton callingButton = (AnimateImageButton) mView.findViewById(R.id.vision_component_dial_out_calling);
        ((View) callingButton.getParent()).setVisibility(View.VISIBLE);

        if (mShakeAnimation == null) {
            mShakeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);
            mShakeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (VisionDialController.getInstance().isCallingMe()) {
                        callingButton.startAnimation(mShakeAnimation);
                    } else {
                        cancelCall();
                    }
                }
            });
        }

        callingButton.startAnimation(mShakeAnimation);
    }

    /**
     * Hides the calling container and recomputes both buttons; used on success, on pairing and on
     * cancel.
     */
    private void stopCallingAnimation() {
        AnimateImageButton tvCalling = (AnimateImageButton) mView.findViewById(R.id.vision_component_dial_out_calling);
        tvCalling.clearAnimation();
        ((View) tvCalling.getParent()).setVisibility(View.GONE);
        showDialOutCallButtonIfNeeded();
        showCallMeButtonIfNeeded(false);
    }

    public void leave() {
        // Ends editing through the field's own handler; called on a spinner touch and when a
        // call-me starts.
        EditTextWithKeyboardHandler phone = (EditTextWithKeyboardHandler) mView.findViewById(R.id.vision_component_dial_out_phone);
        phone.leaveEditText();
    }

    public boolean phoneIsInEditMode() {
        EditTextWithKeyboardHandler phone = (EditTextWithKeyboardHandler) mView.findViewById(R.id.vision_component_dial_out_phone);
        return phone.isInEditMode;
    }

    public String getPhoneNumber() {
        EditTextWithKeyboardHandler phone = (EditTextWithKeyboardHandler) mView.findViewById(R.id.vision_component_dial_out_phone);
        return phone.getText().toString();
    }

    public CountryObject getCountrySelected() {
        Spinner sCountry = (Spinner) mView.findViewById(R.id.vision_component_dial_out_country);
        return (CountryObject) sCountry.getSelectedItem();
    }

    /**
     * Acts only when the button is currently shown, so repeated calls don't notify the listener
     * again.
     */
    private void hideDialOutCallButton() {
        ANWDebug.log(TAG, "hideDialOutCallButton");

        View callButton = mView.findViewById(R.id.vision_component_dial_out_call_button);

        if (callButton.getVisibility() != View.INVISIBLE && callButton.getVisibility() != View.GONE) {
            callButton.setVisibility(View.GONE);
            if (mDialOutAreaListener != null) {
                mDialOutAreaListener.onCallButtonStateChange(View.GONE);
                showCallMeButtonIfNeeded(false);
            }
        }
    }

    /**
     * Shows the button only while the field has focus and holds text: typing the first digit while
     * focused shows it, and clearing the text hides it. Showing it also hides call-me when a
     * listener is set.
     */
    private void showDialOutCallButtonIfNeeded() {
        ANWDebug.log(TAG, "showDialOutCallButtonIfNeeded");

        TextView tvPhone = (TextView) mView.findViewById(R.id.vision_component_dial_out_phone);

        if (!tvPhone.hasFocus() || Utils.isEmpty(tvPhone.getText().toString())) {
            hideDialOutCallButton();
        } else {
            View callButton = mView.findViewById(R.id.vision_component_dial_out_call_button);

            if (callButton.getVisibility() != View.VISIBLE) {
                callButton.setVisibility(View.VISIBLE);
                if (mDialOutAreaListener != null) {
                    mDialOutAreaListener.onCallButtonStateChange(View.VISIBLE);
                    hideCallMeButton();
                }
            }
        }
    }

    /**
     * Hides call-me if a call-me is running, the number is empty, the field is in edit mode
     * (ignored when bForce is true), or the conference already has an audio user and no cancel
     * happened. bForce is true when editing ends and when a WebRTC connection fails before a call.
     */
    private void showCallMeButtonIfNeeded(boolean bForce) {
        ANWDebug.log(TAG, "showCallMeButtonIfNeeded - bForce: " + bForce);

        View view = mView.findViewById(R.id.vision_dialog_dial_out_call_me);

        if (VisionDialController.getInstance().isCallingMe() || Utils.isEmpty(getPhoneNumber()) || (!bForce && phoneIsInEditMode())
                || (VisionConferenceController.getInstance().getConference().getMyAudioUser() != null && !mCallCancelled)) {
            view.setVisibility(INVISIBLE);
        } else {
            view.setVisibility(VISIBLE);
            ANWDebug.log(TAG, "Call me now button should be visible now");
        }
    }

    private void hideCallMeButton() {
        ANWDebug.log(TAG, "hideCallMeButton");

        View view = mView.findViewById(R.id.vision_dialog_dial_out_call_me);
        view.setVisibility(INVISIBLE);
    }

    /**
     * The flag is set first so that the call-me check inside stopCallingAnimation sees the cancel;
     * then the field that call() disabled is enabled again.
     */
    public void cancelCall() {

        mCallCancelled = true;
        stopCallingAnimation();

        TextView tvPhone = (TextView) mView.findViewById(R.id.vision_component_dial_out_phone);
        tvPhone.setEnabled(true);
    }

    @Override
    public void onDialOnCallMeInProgress(Bundle bundle) {

        hideCallMeButton();
        startCallingAnimation();
        leave();
    }

    @Override
    public void onDialOnCallMeCancelled(Bundle bundle) {
        ANWDebug.log(TAG, "onDialOnCallMeCancelled called, cancelling call");
        mCallCancelled = false;
    }

    @Override
    public void onDialOnCallMeSuccess(Bundle bundle) {

        stopCallingAnimation();
    }

    @Override
    public void onDialPairingDone(Bundle bundle) {

        stopCallingAnimation();
    }

    @Override
    public void onEditTextEnter() {

        if (mDialOutAreaListener != null) {
            mDialOutAreaListener.onEditTextEnter();
            hideCallMeButton();
        }

        showDialOutCallButtonIfNeeded();
        hideCallMeButton();
    }

    @Override
    public void onEditTextLeave() {

        if (mDialOutAreaListener != null) {
            mDialOutAreaListener.onEditTextLeave();
        }

        hideDialOutCallButton();
        showCallMeButtonIfNeeded(true);
    }

    @Override
    public void afterTextChanged(Editable editable) {

        showDialOutCallButtonIfNeeded();

        if (mDialOutAreaListener != null) {
            mDialOutAreaListener.onPhoneChange(editable.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Callbacks to a parent about edit mode, dial-out button visibility (View.VISIBLE or
     * View.GONE), phone text and country selection.
     */
    public interface IDialOutAreaListener {
        void onEditTextEnter();

        void onEditTextLeave();

        void onCallButtonStateChange(int nVisibility);

        void onPhoneChange(String phone);

        void onCountryChange(CountryObject country);
    }

    @Override
    public void onWebRtcConnectionFailedPreCall(MainService mainService, Bundle bundle) {
        showCallMeButtonIfNeeded(true);
    }

    @Override
    public void onDialOnCallMeCancelledPreCall(MainService mainService, Bundle bundle) {

    }

    @Override
    public void onDialOnCallMeInProgressPreCall(MainService mainService, Bundle bundle) {

    }

    @Override
    public void onDialOnCallMeSuccessPreCall(MainService mainService, Bundle bundle) {

    }

    @Override
    public void onDialPairingDonePreCall(MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcConnected(Bundle bundle) {

    }

    @Override
    public void onWebRtcConnectedPreCall(MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcConnectionFailed(Bundle bundle) {

    }

    @Override
    public void onWebRtcDisconnected(Bundle bundle) {

    }

    @Override
    public void onWebRtcDisconnectedPreCall(MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcDisposed(Bundle bundle) {

    }

    @Override
    public void onWebRtcDisposedPreCall(MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcIceGatheringComplete(Bundle bundle) {

    }

    @Override
    public void onWebRtcIceGatheringCompletePreCall(MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnected(Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnectedPreCall(MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnectionFailed(Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnectionFailedPreCall(MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcVideoStateChanged(Bundle bundle) {

    }

    @Override
    public void onWebRtcVideoStateChangedPreCall(MainService mainService, Bundle bundle) {

    }
}
