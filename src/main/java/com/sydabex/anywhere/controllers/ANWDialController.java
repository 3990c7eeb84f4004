/*
 * Turns dial requests from the UI into commands run on the main service and then carries them out.
 * There are three kinds: a call-me-back request sent through the server command controller, a dial
 * order posted as JSON to the server's Dial web method, and a phone dial intent built from a
 * number, PIN and pairing code. callMe, dialOrder and call pack their arguments into a Bundle for
 * MainServiceController.execute. handleCommandFromService later unpacks that Bundle by the same
 * keys. Shared fields track call-me and pairing progress, and the user listener callbacks update
 * them. The class also switches AudioManager modes and re-applies the current mode when a headset
 * is plugged or unplugged.
 */
package com.sydabex.anywhere.controllers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IConferenceListener;
import com.sydabex.anywhere.service.eventListeners.IUserListener;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpResponseHandler;
import com.sydabex.common.util.ANWDebug;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ANWDialController implements
        IControllerUsedByMainService, IUserListener, IConferenceListener {

    private static final String TAG = "ANWDialController";
    /**
     * Created and registered by initHeadsetConnectionReceiver the first time setAudioMode runs,
     * and stays null until then.
     */
    private BroadcastReceiver mHeadsetConnectionReceiver = null;
    private static final String URL_DIALPAIR = "https://%1$s/anw_Dial.aspx/SendDialOrderAndPair";
    /**
     * The %1$s slot takes the server host from ANWHttpClient.HTTP_CLIENT, and executeDialOrder
     * posts its JSON body to the resulting URL.
     */
    private static final String URL_DIALPAGE = "https://%1$s/webmethods.aspx/Dial";

    /**
     * The JVM builds INSTANCE when LazyHolder is first touched, which is the first getInstance
     * call, and class initialisation makes that creation thread-safe without locks.
     */
    private static class LazyHolder {
        static final ANWDialController INSTANCE = new ANWDialController();
    }

    public static ANWDialController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Set on the first checkServiceListener call and never cleared in this class, so the
     * controller is added as a service listener at most once per instance.
     */
    private boolean mServiceListenerLoaded = false;

    /**
     * Only the first call adds this object to MainServiceController's listeners, and later calls
     * do nothing.
     */
    public void checkServiceListener() {
        if (!this.mServiceListenerLoaded) {
            this.mServiceListenerLoaded = true;
            MainServiceController.getInstance().addServiceListener(this);
        }
    }

    /**
     * Runs on the service side, and each case reads back the Bundle keys written by callMe,
     * dialOrder or call, so a key renamed in one place must be renamed in the other. Commands not
     * listed here are ignored.
     */
    @Override
    public void handleCommandFromService(MainService service, MainServiceCommands action, Object data, int arg1,
                                         int arg2) {
        Bundle mSavedDatas;
        switch (action) {
            case DIAL_CALL_ME:
                mSavedDatas = (Bundle) data;
                executeCallMe(service, (String) mSavedDatas.get("countryCode"), (String) mSavedDatas.get("phone"), (String) mSavedDatas.get("phoneExtension"));
                break;
            case DIAL_ORDER:
                mSavedDatas = (Bundle) data;
                executeDialOrder(service, (String) mSavedDatas.get("countryCode"), (String) mSavedDatas.get("name"),
                        (String) mSavedDatas.get("phone"), (String) mSavedDatas.get("comment"),
                        (Boolean) mSavedDatas.get("moderator"), (Boolean) mSavedDatas.get("intercept"),
                        (Boolean) mSavedDatas.get("addToBook"), (String) mSavedDatas.get("userAudioId"));
                break;
            case DIAL_CALL:
                mSavedDatas = (Bundle) data;
                executeCall(service, (String) mSavedDatas.get("phoneNumber"), (String) mSavedDatas.get("modPIN"), (String) mSavedDatas.get("pairingCode"));
                break;
        }
    }

    /**
     * Cuts the number at the first slash, then strips dashes, spaces and the literal "(0)", so
     * "+33 (0)1-23/45" becomes "+33123". If the raw input has a plus after its first character,
     * the cleaned number's first character is replaced by a plus and any later plus signs become
     * commas, so "+331234+56" gives "+331234,56". A null number throws NullPointerException at
     * indexOf.
     */
    public static String checkPhoneNumber(String phoneNumber) {
        String result;
        ANWDebug.log(TAG, "Number before: " + phoneNumber);

        int debSlash = phoneNumber.indexOf("/");
        if (debSlash >= 0) {
            phoneNumber = phoneNumber.substring(0, debSlash);
        }

        result = phoneNumber.replaceAll("-", "").replaceAll(" ", "").replaceAll("\\(0\\)", "");

        if (phoneNumber.indexOf("+", 1) > 0) {
            result = "+" + result.substring(1).replaceAll("\\+", ",");
        }

        ANWDebug.log(TAG, "Number after: " + result);

        return result;
    }

    /**
     * True from callMe until the local user leaves the lobby, the tracked audio user leaves, or
     * cancelCallMe runs.
     */
    private boolean mCallMeInProgress = false;
    private boolean mWaitingPairing = false;
    /**
     * Audio user id of the local user, recorded by onMergeUserPreCall during a call-me.
     * onParticipantLeavePreCall compares leaving users against it to detect the call dropping.
     */
    private String mCallingMeUserAudioId;

    /**
     * Arms the pairing wait, so the next merge of the local user that arrives while no call-me is
     * in progress raises DIAL_PAIRING_DONE and clears the flag.
     */
    public void waitingPairing() {
        this.mWaitingPairing = true;
        checkServiceListener();
    }

    public boolean isCallingMe() {
        return this.mCallMeInProgress;
    }

    /**
     * Sets the in-progress flag before queuing DIAL_CALL_ME, so the listener callbacks already see
     * it when the service events arrive. With a null country nothing is queued and only a warning
     * is logged. Exceptions are logged, not thrown.
     */
    public void callMe(CountryObject country, String phone, String phoneExtension) {
        try {
            if (country != null) {
                String countryCode = country.getCountryCode(), countryPrefix = country.getCountryPrefix();

                ANWDebug.log(TAG, String.format("Call me request (%1$s %2$s)", countryPrefix, phone));

                this.mCallMeInProgress = true;

                // These keys must match the ones read in the DIAL_CALL_ME case of
                // handleCommandFromService.
                Bundle data = new Bundle();
                data.putSerializable("countryCode", countryCode);
                data.putSerializable("phone", phone);
                data.putSerializable("phoneExtension", phoneExtension);

                checkServiceListener();
                MainServiceController.getInstance().execute(MainServiceCommands.DIAL_CALL_ME, data);
            } else {
                ANWDebug.log(TAG, "Execute callMe without country", ANWDebug.eSeverityType.WARN);
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Runs on the service. It passes the number and country code to SharedPreferencesController,
     * raises DIAL_CALL_ME_IN_PROGRESS, then sends ACTION_CALLMEBACK with the dial string and the
     * country's prefix id, not its code.
     */
    private void executeCallMe(MainService service, String countryCode, String phone, String phoneExtension) {
        CountryObject country = CountryCodes.getByCode(countryCode);
        SharedPreferencesController.getInstance().setCalledNumber(service, country.getCountryCode(), phone, phoneExtension);

        raiseEvent(service, ANWMainServiceCallback.DIAL_CALL_ME_IN_PROGRESS);

        // A non-empty extension is appended after a comma: phone "612345678" with extension "12"
        // sends "612345678,12". A null or empty extension sends the phone alone.
        String resultingPhone = phone;
        if (phoneExtension != null && !phoneExtension.isEmpty()) {
            resultingPhone += "," + phoneExtension;
        }
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_CALLMEBACK,
                resultingPhone, country.getCountryPrefixID());
    }

    /**
     * Asks the server to disconnect the local user's audio id, clears the call-me state, and
     * raises DIAL_CALL_ME_CANCELLED on the current service instance. It needs a current conference
     * to read the audio id from.
     */
    public void cancelCallMe() {
        ANWDebug.log(TAG, "Cancel call me request");
        String saudioID = ANWConferenceController.getInstance().getConference().getMyAudioUserId();
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_DISCONNECT, saudioID);

        this.mCallMeInProgress = false;
        this.mCallingMeUserAudioId = null;

        MainService service = MainServiceController.getInstance().getServiceInstance();
        raiseEvent(service, ANWMainServiceCallback.DIAL_CALL_ME_CANCELLED);
    }

    /**
     * The overcall flag is passed as the moderator argument, with an empty comment and user audio
     * id, and with intercept and addToBook both false.
     */
    public void callAttendee(CountryObject country, String phone, String name, boolean overcall) {
        dialOrder(country, name, phone, "", overcall, false, false, "");
    }

    /**
     * A null country throws inside the try and is only logged, so no command is queued. Unlike
     * callMe, this method does not call checkServiceListener.
     */
    public void dialOrder(CountryObject country, String name, String phone, String comment,
                          boolean moderator, boolean intercept, boolean addToBook, String userAudioId) {
        try {
            String countryCode = country.getCountryCode();

            ANWDebug.log(TAG, String.format(
                    "Dial request (countryCode: %1$s, name: %2$s,phone: %3$s, comment: %4$s, moderator: %5$b, intercept: %6$b, addToBook: %7$b, userAudioId: %8$s)",
                    countryCode, name, phone, comment, moderator, intercept, addToBook, userAudioId
            ));
            Bundle data = new Bundle();
            data.putSerializable("countryCode", countryCode);
            data.putSerializable("name", name);
            data.putSerializable("phone", phone);
            data.putSerializable("comment", comment);
            data.putSerializable("moderator", moderator);
            data.putSerializable("intercept", intercept);
            data.putSerializable("addToBook", addToBook);
            data.putSerializable("userAudioId", userAudioId);

            MainServiceController.getInstance().execute(MainServiceCommands.DIAL_ORDER, data);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Builds the JSON body, stores the country code, raises DIAL_ORDER_IN_PROGRESS, then posts
     * asynchronously. After the post, each response path raises exactly one of DIAL_ORDER_SUCCESS
     * or DIAL_ORDER_FAILED. Exceptions thrown before the post are only logged.
     */
    private void executeDialOrder(final MainService serviceContext, String countryCode, final String name, final String phone, final String comment,
                                  final boolean moderator, final boolean intercept, final boolean addToBook, final String userAudioId) {
        String urlDemand = String.format(URL_DIALPAGE, ANWHttpClient.HTTP_CLIENT.getServerAddress());

        try {
            final CountryObject country = CountryCodes.getByCode(countryCode);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PrefixId", country.getCountryPrefixID());
            jsonObject.put("Name", name);
            jsonObject.put("Phone", phone);
            // ContactId is sent as the four-character string "null", not as a JSON null.
            jsonObject.put("ContactId", "null");
            jsonObject.put("Comment", comment);
            jsonObject.put("Moderator", moderator);
            jsonObject.put("Intercept", intercept);
            jsonObject.put("AddToBook", addToBook);
            jsonObject.put("UserAudioID", userAudioId);

            SharedPreferencesController.getInstance().setCallAttendeeCountryCode(serviceContext, countryCode);

            raiseEvent(serviceContext, ANWMainServiceCallback.DIAL_ORDER_IN_PROGRESS);

            CommonUrlRequests.getInstance().postAsync(urlDemand, jsonObject, new HttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                    try {
                        // The body is decoded with the platform default charset. getBoolean throws
                        // when "d" is missing or not boolean-like, and the catch below reports
                        // that case as DIAL_ORDER_FAILED.
                        JSONObject responseJson = new JSONObject(new String(responseBody));
                        boolean success = responseJson.getBoolean("d");

                        if (success) {
                            raiseEvent(serviceContext, ANWMainServiceCallback.DIAL_ORDER_SUCCESS);
                        } else {
                            raiseEvent(serviceContext, ANWMainServiceCallback.DIAL_ORDER_FAILED);
                        }

                        ANWDebug.log(TAG, String.format("Dial request (countryCode: %1$s, name:%2$s, phone: %3$s, comment: %4$s, moderator: %5$b, intercept: %6$b, addToBook: %7$b, userAudioId: %8$s) Anywhere response: %9$b",
                                country.getCountryCode(), name, phone, comment, moderator, intercept, addToBook, userAudioId, success));
                    } catch (Exception e) {
                        ANWDebug.log(TAG, "An unexpected error occured when transmitting call me back request to Anywhere");
                        raiseEvent(serviceContext, ANWMainServiceCallback.DIAL_ORDER_FAILED);
                    }
                }

                // An HTTP error status and a transport error (the Throwable overload below) both
                // end the order as DIAL_ORDER_FAILED.
                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                    raiseEvent(serviceContext, ANWMainServiceCallback.DIAL_ORDER_FAILED);
                }

                @Override
                public void onFailure(Throwable error) {
                    raiseEvent(serviceContext, ANWMainServiceCallback.DIAL_ORDER_FAILED);
                }
            });
        } catch (Exception e) {
            ANWDebug.log(TAG, e.toString());
        }
    }

    /**
     * Takes the moderator PIN from the settings and the pairing code from the current conference,
     * so a conference must exist when this is called.
     */
    public void callWithPinAndPairing(String phoneNumber) {
        call(phoneNumber, SettingsController.getInstance().settings.modPIN
                , ANWConferenceController.getInstance().getConference().getPairingCode());
    }

    /**
     * The PIN is masked in the log when present, while the pairing code is logged as is. The
     * Bundle keys must match the DIAL_CALL case of handleCommandFromService.
     */
    public void call(String phoneNumber, String modPIN, String pairingCode) {
        try {
            ANWDebug.log(TAG, String.format("Call request (phoneNumber: %1$s, modPIN: %2$s, pairingCode: %3$s)", phoneNumber,
                    modPIN != null ? "****" : null, pairingCode));

            Bundle data = new Bundle();
            data.putSerializable("phoneNumber", phoneNumber);
            data.putSerializable("modPIN", modPIN);
            data.putSerializable("pairingCode", pairingCode);

            MainServiceController.getInstance().execute(MainServiceCommands.DIAL_CALL, data);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    private void executeCall(MainService service, String phoneNumber, String modPIN, String pairingCode) {
        // Drops the last character of the pairing code: "123456" becomes "12345". An empty pairing
        // code would throw StringIndexOutOfBoundsException. Each part that is present is then
        // followed by "%23", the URL-encoded '#', and fills the string resource's slots after the
        // cleaned number.
        String pairingRes = pairingCode != null ? pairingCode.substring(0, pairingCode.length() - 1) : null;
        // A null PIN or pairing code is left out.
        Uri number = Uri.parse(String.format(service.getString(R.string.get_called_tel_url), checkPhoneNumber(phoneNumber),
                modPIN != null ? modPIN + "%23" : "", pairingRes != null ? pairingRes + "%23" : ""));
        // ACTION_DIAL opens the dialer with the number filled in, and the user still has to start
        // the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        // NEW_TASK is required because the activity is started from a Service context, not from an
        // Activity.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(callIntent);
        Log.d(TAG, "TEL = " + checkPhoneNumber(phoneNumber));
    }

    /**
     * NO_CALL restores normal audio. VOICE_SPEAKER uses the communication mode with the
     * speakerphone off. HIGH_SPEAKER uses the communication mode routed to a connected headset, or
     * to the speakerphone when no headset is connected.
     */
    public enum eAudioMode {NO_CALL, VOICE_SPEAKER, HIGH_SPEAKER}

    /**
     * Chooses which AudioManager mode setAudioSpeakerController sets.
     */
    public enum eAudioEntry {VOICE_SPEAKER, HIGH_SPEAKER}

    /**
     * The last mode applied successfully by setAudioMode. The headset receiver re-applies it
     * whenever a plug change is reported.
     */
    private eAudioMode mCurrentAudioMode = eAudioMode.NO_CALL;

    /**
     * Builds the receiver at most once. It is registered only if the service instance exists at
     * that moment, and later calls skip both steps because the field is no longer null.
     */
    private void initHeadsetConnectionReceiver() {
        if (mHeadsetConnectionReceiver == null) {
            final MainService serviceContext = MainServiceController.getInstance().getServiceInstance();
            mHeadsetConnectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_HEADSET_PLUG reports "state" as 0 for unplugged and 1 for plugged.
                    // Every intent carrying the extra re-applies the mode current at receive time,
                    // so HIGH_SPEAKER moves between headset and speakerphone.
                    if (intent.hasExtra("state")) {
                        if (intent.getIntExtra("state", 0) == 0) {
                            ANWDebug.log(TAG, "Unplug headset");
                        } else if (intent.getIntExtra("state", 0) == 1) {
                            ANWDebug.log(TAG, "Plug headset");
                        }

                        setAudioMode(serviceContext, mCurrentAudioMode);
                    }
                }
            };

            if (serviceContext != null) {
                serviceContext.registerReceiver(mHeadsetConnectionReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            }
        }
    }

    /**
     * Makes sure the headset receiver exists before switching the mode. mCurrentAudioMode is
     * updated only after the switch finishes without an exception, and exceptions are logged
     * rather than thrown.
     */
    public void setAudioMode(Context context, eAudioMode mode) {
        try {
            initHeadsetConnectionReceiver();

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            switch (mode) {
                case NO_CALL:
                    ANWDebug.log(TAG, "Switch to default Android mode (no call)");
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                    break;

                case VOICE_SPEAKER:
                    ANWDebug.log(TAG, "Switch to voice call mode VOICE_SPEAKER");

                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                    break;

                case HIGH_SPEAKER:
                    ANWDebug.log(TAG, "Switch to voice call mode HIGH_SPEAKER");

                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                    // A connected Bluetooth headset takes priority over a wired one: SCO is
                    // started for it. The wired headset route is used only when no Bluetooth
                    // headset is connected.
                    if (audioManager.isWiredHeadsetOn() || isBluetoothHeadsetConnected()) {
                        audioManager.setSpeakerphoneOn(false);

                        if (isBluetoothHeadsetConnected()) {
                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);
                        } else {
                            audioManager.setWiredHeadsetOn(true);
                        }
                    } else {
                        audioManager.setSpeakerphoneOn(true);
                    }
                    break;
            }

            this.mCurrentAudioMode = mode;
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Returns true only when a default adapter exists, is enabled, and reports the headset profile
     * as connected. A device without Bluetooth has a null adapter and returns false.
     */
    private static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    /**
     * HIGH_SPEAKER always sets MODE_NORMAL. VOICE_SPEAKER sets MODE_IN_COMMUNICATION only when
     * isAudioEntryOnVoiceCallEnabled is true, and MODE_NORMAL otherwise. A null entry changes
     * nothing. Unlike setAudioMode, this method leaves the speakerphone and mCurrentAudioMode
     * untouched.
     */
    public void setAudioSpeakerController(Context context, eAudioEntry entry) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (entry == eAudioEntry.HIGH_SPEAKER) {
                ANWDebug.log(TAG, "setHardwareVolumeButtons Change for high spearker");
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else if (entry == eAudioEntry.VOICE_SPEAKER) {
                if (isAudioEntryOnVoiceCallEnabled()) { // test wich device to handle hardware buttons
                    ANWDebug.log(TAG, "setHardwareVolumeButtons Change for ears spearker");
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    ANWDebug.log(TAG, "setHardwareVolumeButtons Change for high spearker");
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Returns false on tablets, as flagged by the common MainService, so VOICE_SPEAKER falls back
     * to MODE_NORMAL there.
     */
    public boolean isAudioEntryOnVoiceCallEnabled() {
        return !com.sydabex.common.service.MainService.isTablet;
    }

    /**
     * While a call-me is in progress, an IS_IN_LOBBY change from true to false for the local user
     * ends it with DIAL_CALL_ME_SUCCESS. The user is looked up by audio id, and other properties
     * and other users are ignored. The event goes to the current service instance, not to the
     * service parameter.
     */
    public void onUserPropertyChangePreCall(MainService service, Bundle savedDatas) {
        if (this.mCallMeInProgress) {
            ANWUserController.UserProperty property = (ANWUserController.UserProperty) savedDatas.get("property");
            String userId = (String) savedDatas.get("userId");

            if (property.equals(ANWUserController.UserProperty.IS_IN_LOBBY)) {
                User user = ANWConferenceController.getInstance().getConference().getUserWithAudioID(userId);
                if (user != null && user.isMe()) {
                    boolean value = (Boolean) savedDatas.get("value");
                    boolean oldValue = (Boolean) savedDatas.get("oldValue");
                    if (oldValue && !value) {
                        this.mCallMeInProgress = false;
                        this.mCallingMeUserAudioId = null;

                        service = MainServiceController.getInstance().getServiceInstance();
                        raiseEvent(service, ANWMainServiceCallback.DIAL_CALL_ME_SUCCESS);
                    }
                }
            }
        }
    }

    /**
     * While a call-me is in progress, a leaving participant whose id equals mCallingMeUserAudioId
     * ends it with DIAL_CALL_ME_CANCELLED. While that id is still null, equals returns false and
     * nothing happens. A null userId in the Bundle throws NullPointerException.
     */
    public void onParticipantLeavePreCall(MainService service, Bundle savedDatas) {
        if (this.mCallMeInProgress) {
            String userId = (String) savedDatas.get("userId");
            if (userId.equals(this.mCallingMeUserAudioId)) {
                this.mCallMeInProgress = false;
                this.mCallingMeUserAudioId = null;

                service = MainServiceController.getInstance().getServiceInstance();
                raiseEvent(service, ANWMainServiceCallback.DIAL_CALL_ME_CANCELLED);
            }
        }
    }

    /**
     * A call-me in progress takes precedence: a merge of the local user only records its audio id.
     * Otherwise, if pairing is awaited, the same merge raises DIAL_PAIRING_DONE and ends the wait,
     * so a pairing wait is never resolved during a call-me.
     */
    public void onMergeUserPreCall(MainService service, Bundle savedDatas) {
        if (this.mCallMeInProgress) {
            String userId = (String) savedDatas.get("userId");
            User user = ANWConferenceController.getInstance().getConference().getUserById(userId);

            if (user != null && user.isMe()) {
                this.mCallingMeUserAudioId = user.getAudioUserID();
            }
        } else if (this.mWaitingPairing) {
            String userId = (String) savedDatas.get("userId");
            User user = ANWConferenceController.getInstance().getConference().getUserById(userId);

            if (user != null && user.isMe()) {
                service = MainServiceController.getInstance().getServiceInstance();
                raiseEvent(service, ANWMainServiceCallback.DIAL_PAIRING_DONE);
                this.mWaitingPairing = false;
            }
        }
    }

    /**
     * The remaining callbacks here and below are required by the listener interfaces and do
     * nothing in this controller.
     */
    @Override
    public void onConferenceLockUpdated(Bundle savedDatas) {
    }

    @Override
    public void onConferenceRecordingUpdated(Bundle savedDatas) {
    }

    @Override
    public void onConferenceMuteUpdated(Bundle savedDatas) {
    }

    @Override
    public void onConferenceOnPropertyChange(Bundle savedDatas) {
    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle savedDatas) {
    }

    @Override
    public void onMergeUser(Bundle savedDatas) {
    }

    @Override
    public void onParticipantLeave(Bundle savedDatas) {
    }

    @Override
    public void onUserPropertyChange(Bundle savedDatas) {
    }

    @Override
    public void onUserUpdated(Bundle savedDatas) {
    }

    @Override
    public void onPairingCodeUpdated(Bundle savedDatas) {
    }

    /**
     * A null service, for example when getServiceInstance returns null, throws
     * NullPointerException here.
     */
    private void raiseEvent(MainService service, ANWMainServiceCallback eventToSend) {
        service.raiseEvent(eventToSend);
    }

    @Override
    public void onConferenceMuteUpdatedPreCall(MainService service, Bundle savedDatas) {
    }

    @Override
    public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle savedDatas) {
    }

    @Override
    public void onConferenceLockUpdatedPreCall(MainService service, Bundle savedDatas) {
    }

    @Override
    public void onConferenceCreated(Bundle savedDatas) {
    }

    @Override
    public void onUserUpdatedPreCall(MainService service, Bundle savedDatas) {
    }

    @Override
    public void onPairingCodeUpdatedPreCall(MainService service, Bundle savedDatas) {
    }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle savedDatas) {
    }

    @Override
    public void onConferenceCreatedPreCall(MainService service, Bundle savedDatas) {
    }

    @Override
    public void onConferenceOnPropertyChangePreCall(MainService service, Bundle savedDatas) {
    }

    @Override
    public void onParticipantAddedPreCall(MainService service, Bundle savedDatas) {
    }

    @Override
    public void onParticipantAdded(Bundle savedDatas) {
    }
}
