/*
 * Turns dial requests into MainService commands and carries each one out when the service hands it
 * back. A call-me request is sent to the server as a call-back action, a dial order is posted as
 * JSON to the server's Dial web method, and a direct call opens the phone dialer with a tel URL.
 * Each public request method packs its arguments into a Bundle and calls
 * MainServiceController.execute; handleCommandFromService reads the same keys back and runs the
 * matching execute method. As a user and conference listener, the controller follows the call-me
 * and pairing state through participant, merge and lobby events and raises DIAL_* callbacks on the
 * service. It also switches AudioManager modes and routing, and reapplies the last mode whenever a
 * wired headset is plugged or unplugged.
 */
package com.sydabex.vision.controllers;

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

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpResponseHandler;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IUserListener;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VisionDialController implements IControllerUsedByMainService, IUserListener, IConferenceListener {

    private static final String TAG = VisionDialController.class.getSimpleName();

    /**
     * Format string for the dial-order web method; %1$s receives the server address held by
     * VisionHttpClient.HTTP_CLIENT at the moment of the request.
     */
    private final static String URL_DIALPAGE = "https://%1$s/webmethods.aspx/Dial";

    private static final String URL_DIALPAIR = "https://%1$s/anw_Dial.aspx/SendDialOrderAndPair";

    /**
     * audio user id of the current user while a call me is in progress
     */
    private String mCallingMeUserAudioId;

    /**
     * flag that mentions that this controller is registered as service listener
     */
    private boolean mServiceListenerLoaded = false;

    /**
     * info about callMe current call status
     */
    private boolean mCallMeInProgress = false;

    /**
     * True while waiting for the current user to be merged after a pairing call
     */
    private boolean mWaitingPairing = false;

    /**
     * Returns the one shared instance, so the call-me and pairing fields below are common to every
     * caller and to the listener callbacks.
     */
    public static VisionDialController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Class initialisation runs once, when getInstance first touches LazyHolder, so INSTANCE is
     * built lazily and only once, even if several threads make the first call at the same time.
     */
    private static class LazyHolder {
        static final VisionDialController INSTANCE = new VisionDialController();
    }

    /**
     * registers this controller as service listener once
     */
    public void checkServiceListener() {
        // The flag makes repeated calls from callMe and waitingPairing register this controller
        // only on the first call; without it, addServiceListener would be called again each time.
        if (!mServiceListenerLoaded) {
            mServiceListenerLoaded = true;
            MainServiceController.getInstance().addServiceListener(this);
        }
    }

    //region Command from service

    /**
     * Handle all commands sent to the service
     *
     * @param mainService MainService
     * @param eCommand    Command to treat
     */
    @Override
    public void handleCommandFromService(MainService mainService, MainServiceCommands eCommand, Object data, int requestID, int retryNumber) {
        // Each case casts data to the Bundle built by the matching public method and reads back
        // the same keys, so a renamed key on either side turns into a null argument. Any other
        // command falls through with no effect, and requestID and retryNumber are not used here.
        switch (eCommand) {
            case DIAL_CALL_ME:
                Bundle callMe = (Bundle) data;
                executeCallMe(mainService, (String) callMe.get("countryCode"), (String) callMe.get("phone"), (String) callMe.get("phoneExtension"));
                break;
            case DIAL_ORDER:
                Bundle callback = (Bundle) data;
                // The three Boolean extras are unboxed into boolean parameters, so dialOrder must
                // always put all three of them.
                executeDialOrder(mainService,
                        (String) callback.get("countryCode"),
                        (String) callback.get("name"),
                        (String) callback.get("phone"),
                        (String) callback.get("comment"),
                        (Boolean) callback.get("moderator"),
                        (Boolean) callback.get("intercept"),
                        (Boolean) callback.get("addToBook"),
                        (String) callback.get("userAudioId"));
                break;
            case DIAL_CALL:
                Bundle call = (Bundle) data;
                executeCall(mainService, (String) call.get("phoneNumber"), (String) call.get("modPIN"), (String) call.get("pairingCode"));
                break;
        }
    }

    //endregion

    //region Dial interface

    /**
     * Keeps the part before a "/", strips dashes, spaces and "(0)", and turns
     * every "+" after the first character into a "," pause.
     */
    public static String checkPhoneNumber(String phoneNumber) {
        // phoneNumber must not be null, because indexOf is called on it directly.
        ANWDebug.log(TAG, "Number before: " + phoneNumber);

        int index = phoneNumber.indexOf("/");

        // Only the text before the first "/" is kept, e.g. "+331234/5678" becomes "+331234".
        if (index >= 0)
            phoneNumber = phoneNumber.substring(0, index);

        // Spaces are removed before "(0)" is matched, so a spaced form such as "( 0 )" is also
        // dropped once the spaces are gone.
        phoneNumber = phoneNumber.replaceAll("-", "").replaceAll(" ", "").replaceAll("\\(0\\)", "");

        // The search starts at position 1, so a leading "+" alone does not trigger this branch.
        // Worked example: "+33 (0)1-23+45" loses its dash, spaces and "(0)" and becomes
        // "+33123+45"; here a "+" sits at index 6, so the result is "+" followed by "33123,45",
        // giving "+33123,45".
        if (phoneNumber.indexOf("+", 1) > 0) {
            phoneNumber = "+" + phoneNumber.substring(1).replaceAll("\\+", ",");
        }
        ANWDebug.log(TAG, "Number after: " + phoneNumber);

        return phoneNumber;
    }

    /**
     * Marks that a pairing is awaited; DIAL_PAIRING_DONE is raised when the current user is merged.
     */
    public void waitingPairing() {
        // The flag is set before the listener is registered. The next merge of the current user in
        // onMergeUserPreCall then raises DIAL_PAIRING_DONE, but only while no call-me is in
        // progress, because the call-me branch there is checked first.
        mWaitingPairing = true;
        checkServiceListener();
    }
    //endregion

    //region Call me

    public boolean isCallingMe() {
        // True from callMe until cancelCallMe runs, the calling-me participant leaves, or the
        // current user leaves the lobby.
        return mCallMeInProgress;
    }

    /**
     * A null country only logs a warning and leaves the call-me state unchanged; any exception is
     * logged and not rethrown.
     */
    public void callMe(CountryObject countryObject, String phoneNumber, String phoneExtension) {
        try {
            if (countryObject != null) {
                String countryCode = countryObject.getCountryCode();
                String countryPrefix = countryObject.getCountryPrefix();

                ANWDebug.log(TAG, String.format("Call me request (%1$s %2$s)", countryPrefix, phoneNumber));

                // The flag is set and the listener registered before DIAL_CALL_ME is executed, so
                // onMergeUserPreCall and onUserPropertyChangePreCall already see a call-me in
                // progress when events for this call arrive.
                mCallMeInProgress = true;
                Bundle extras = new Bundle();
                // These keys must match the ones read in the DIAL_CALL_ME case of
                // handleCommandFromService.
                extras.putSerializable("countryCode", countryCode);
                extras.putSerializable("phone", phoneNumber);
                extras.putSerializable("phoneExtension", phoneExtension);
                checkServiceListener();
                MainServiceController.getInstance().execute(MainServiceCommands.DIAL_CALL_ME, extras);
            } else {
                ANWDebug.log(TAG, "Execute callMe without country", ANWDebug.eSeverityType.WARN);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Runs inside the service. It stores the called number in shared preferences, raises
     * DIAL_CALL_ME_IN_PROGRESS, then sends ACTION_CALLMEBACK with the number and the country's
     * prefix id. countryCode is the code put by callMe, and getByCode must resolve it.
     */
    private void executeCallMe(MainService mainService, String countryCode, String phoneNumber, String phoneExtension) {
        CountryObject country = CountryCodes.getByCode(countryCode);

        SharedPreferencesController.getInstance().setCalledNumber(mainService, country.getCountryCode(), phoneNumber, phoneExtension);

        this.raiseEvent(mainService, VisionMainServiceCallback.DIAL_CALL_ME_IN_PROGRESS);

        // The extension follows a "," pause, e.g. phone "0123" with extension "45" is sent as
        // "0123,45"; a null or empty extension sends the phone number alone.
        String phoneAndExtension = phoneNumber;
        if (phoneExtension != null && !phoneExtension.isEmpty()) {
            phoneAndExtension += "," + phoneExtension;
        }
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_CALLMEBACK, phoneAndExtension, country.getCountryPrefixID());
    }

    /**
     * called when the user want to cancel his CallMeBack.
     */
    public void cancelCallMe() {
        // Asks the server to disconnect the current user's audio id, then clears the call-me state
        // and raises DIAL_CALL_ME_CANCELLED. It needs a current conference in
        // VisionConferenceController and a running service instance.
        ANWDebug.log(TAG, "Cancel call me request");
        String audioUserId = VisionConferenceController.getInstance().getConference().getMyAudioUserId();
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_DISCONNECT, audioUserId);
        mCallMeInProgress = false;
        mCallingMeUserAudioId = null;
        this.raiseEvent(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.DIAL_CALL_ME_CANCELLED);
    }
    //endregion

    //region Dial Order

    public void callAttendee(CountryObject country, String phone, String name, boolean moderator) {
        // A plain attendee call: empty comment and user audio id, no intercept, and not added to
        // the book.
        this.dialOrder(country, name, phone, "", moderator, false, false, "");
    }

    /**
     * countryObject must not be null, because its code is read first; any failure here is only
     * logged. Unlike callMe, this method does not register the listener, because the outcome is
     * raised from the HTTP callback in executeDialOrder.
     */
    public void dialOrder(CountryObject countryObject, String name, String phone, String comment, boolean moderator, boolean intercept, boolean addToBook, String userAudioID) {
        try {
            String country = countryObject.getCountryCode();
            ANWDebug.log(TAG, String.format("Dial request (countryCode: %1$s, name: %2$s,phone: %3$s, comment: %4$s, moderator: %5$b, intercept: %6$b, addToBook: %7$b, userAudioId: %8$s)",
                    countryObject.getCountryCode(), name, phone, comment, moderator, intercept, addToBook, userAudioID));

            Bundle extras = new Bundle();
            extras.putSerializable("countryCode", country);
            extras.putSerializable("name", name);
            extras.putSerializable("phone", phone);
            extras.putSerializable("comment", comment);
            // The flags are stored as Boolean objects and unboxed again in
            // handleCommandFromService.
            extras.putSerializable("moderator", moderator);
            extras.putSerializable("intercept", intercept);
            extras.putSerializable("addToBook", addToBook);
            extras.putSerializable("userAudioId", userAudioID);
            MainServiceController.getInstance().execute(MainServiceCommands.DIAL_ORDER, extras);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Raises DIAL_ORDER_IN_PROGRESS, posts the order as JSON to the Dial web method, and maps the
     * reply to DIAL_ORDER_SUCCESS or DIAL_ORDER_FAILED. The parameters are final because the
     * anonymous handler reads them later, when the response arrives.
     */
    private void executeDialOrder(final MainService serviceContext, final String countryCode, final String name, final String phone, final String comment, final boolean moderator, final boolean intercept, final boolean addToBook, final String userAudioID) {
        final String dialUrl = String.format(URL_DIALPAGE, VisionHttpClient.HTTP_CLIENT.getServerAddress());

        try {

            final CountryObject country = CountryCodes.getByCode(countryCode);

            JSONObject json = new JSONObject();
            json.put("PrefixId", country.getCountryPrefixID());
            json.put("Name", name);
            json.put("Phone", phone);
            // ContactId is sent as the text "null", not as a JSON null.
            json.put("ContactId", "null");
            json.put("Comment", comment);
            json.put("Moderator", moderator);
            json.put("Intercept", intercept);
            json.put("AddToBook", addToBook);
            json.put("UserAudioID", userAudioID);

            SharedPreferencesController.getInstance().setCallAttendeeCountryCode(serviceContext, countryCode);

            this.raiseEvent(serviceContext, VisionMainServiceCallback.DIAL_ORDER_IN_PROGRESS);

            // postAsync returns before the response arrives; each outcome the handler receives
            // then raises DIAL_ORDER_SUCCESS or DIAL_ORDER_FAILED.
            CommonUrlRequests.getInstance().postAsync(dialUrl, json, new HttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] rawBody) {
                    try {

                        // The body must be a JSON object whose "d" field holds a boolean, e.g.
                        // {"d":true} gives DIAL_ORDER_SUCCESS and {"d":false} gives
                        // DIAL_ORDER_FAILED. A body that is not JSON, or lacks a boolean "d", goes
                        // to the catch and also raises DIAL_ORDER_FAILED.
                        JSONObject json = new JSONObject(new String(rawBody));
                        boolean result = json.getBoolean("d");

                        if (result) {
                            VisionDialController.this.raiseEvent(serviceContext, VisionMainServiceCallback.DIAL_ORDER_SUCCESS);
                        } else {
                            VisionDialController.this.raiseEvent(serviceContext, VisionMainServiceCallback.DIAL_ORDER_FAILED);
                        }

                        ANWDebug.log(TAG, String.format("Dial request (countryCode: %1$s, name:%2$s, phone: %3$s, comment: %4$s, moderator: %5$b, intercept: %6$b, addToBook: %7$b, userAudioId: %8$s) Anywhere response: %9$b",
                                country.getCountryCode(), name, phone, comment, moderator, intercept, addToBook, userAudioID, result));

                    } catch (Exception e) {
                        ANWDebug.log(TAG, "An unexpected error occured when transmitting call me back request to Anywhere");
                        VisionDialController.this.raiseEvent(serviceContext, VisionMainServiceCallback.DIAL_ORDER_FAILED);
                    }

                }

                @Override
                public void onFailure(Throwable error) {
                    // Transport errors and non-success HTTP responses are both reported as
                    // DIAL_ORDER_FAILED, with no detail.
                    VisionDialController.this.raiseEvent(serviceContext, VisionMainServiceCallback.DIAL_ORDER_FAILED);
                }

                @Override
                public void onFailure(int responseCode, Map<String, List<String>> headers, byte[] rawBody) {
                    VisionDialController.this.raiseEvent(serviceContext, VisionMainServiceCallback.DIAL_ORDER_FAILED);
                }
            });

        } catch (Exception e) {
            // An exception thrown before the post, such as an unknown country code or a JSON
            // error, is only logged, so no DIAL_ORDER_SUCCESS or DIAL_ORDER_FAILED follows it.
            ANWDebug.log(TAG, e.toString());
        }
    }

    //endregion

    //region Call

    /**
     * Dials the given number with the moderator PIN from the settings and the
     * pairing code of the current conference.
     *
     * @param phoneNumber to call
     */
    public void callWithPinAndPairing(String phoneNumber) {
        // Reads the moderator PIN from the settings and the pairing code from the current
        // conference at call time. Either one may be null, and executeCall then leaves it out of
        // the dial string.
        this.call(phoneNumber, SettingsController.getInstance().settings.modPIN, VisionConferenceController.getInstance().getConference().getPairingCode());
    }

    /**
     * Dials the given number with the given moderator PIN and pairing code.
     *
     * @param phoneNumber
     * @param modPin
     * @param pairingCode its last character is dropped before dialing
     */
    public void call(String phoneNumber, String modPin, String pairingCode) {
        try {
            // A PIN that is present is logged as "****"; a null PIN is logged as null.
            ANWDebug.log(TAG, String.format("Call request (phoneNumber: %1$s, modPIN: %2$s, pairingCode: %3$s)",
                    phoneNumber, modPin != null ? "****" : null, pairingCode));

            Bundle extras = new Bundle();
            extras.putSerializable("phoneNumber", phoneNumber);
            extras.putSerializable("modPIN", modPin);
            extras.putSerializable("pairingCode", pairingCode);
            // These keys must match the ones read in the DIAL_CALL case of
            // handleCommandFromService.
            MainServiceController.getInstance().execute(MainServiceCommands.DIAL_CALL, extras);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Fills the string resource get_called_tel_url with three values: the number cleaned by
     * checkPhoneNumber, the PIN, and the pairing code. It then starts ACTION_DIAL, which opens the
     * dialer with the URL filled in rather than placing the call.
     */
    private void executeCall(MainService mainService, String phoneNumber, String modPin, String pairingCode) {
        Uri telUrl;

        // A non-null pairing code must not be empty, because substring(0, -1) throws on an empty
        // string. Its last character is dropped, e.g. "123456" becomes "12345".
        if (pairingCode != null)
            pairingCode = pairingCode.substring(0, pairingCode.length() - 1);

        // %23 is the percent-encoded "#", so each value that is present is followed by a "#" key
        // press, e.g. PIN "1234" becomes "1234%23". A null PIN or pairing code becomes an empty
        // string.
        String toCall = String.format(mainService.getString(R.string.get_called_tel_url), checkPhoneNumber(phoneNumber), modPin != null ? modPin + "%23" : "", pairingCode != null ? pairingCode + "%23" : "");
        telUrl = Uri.parse(toCall);

        Intent intent = new Intent(Intent.ACTION_DIAL, telUrl);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainService.startActivity(intent);

        Log.d(TAG, "TEL intent started");
    }
    //endregion

    //region Level/Audio Mode config

    public enum eAudioMode {NO_CALL, VOICE_SPEAKER, HIGH_SPEAKER}

    public enum eAudioEntry {VOICE_SPEAKER, HIGH_SPEAKER}

    /**
     * The last mode set by setAudioMode; the headset receiver reapplies it on every plug change.
     * It starts as NO_CALL.
     */
    private eAudioMode mCurrentAudioMode = eAudioMode.NO_CALL;

    /**
     * Created on the first setAudioMode call and stays null until then.
     */
    private BroadcastReceiver mHeadsetConnectionReceiver = null;

    /**
     * If getServiceInstance returns null, the receiver object is still kept but never registered,
     * and the null check on the field then stops later calls from registering it.
     */
    private void initHeadsetConnectionReceiver() {
        if (mHeadsetConnectionReceiver == null) {
            final MainService serviceContext = MainServiceController.getInstance().getServiceInstance();

            mHeadsetConnectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_HEADSET_PLUG carries "state" 0 for unplugged and 1 for plugged. Any
                    // intent with the extra reapplies mCurrentAudioMode, so HIGH_SPEAKER moves the
                    // sound between the loudspeaker and the headset.
                    if (intent.hasExtra("state")) {
                        if (intent.getIntExtra("state", 0) == 0) {
                            ANWDebug.log(TAG, "Unplug headset");
                        } else if (intent.getIntExtra("state", 0) == 1) {
                            ANWDebug.log(TAG, "Plug headset");
                        }

                        // Uses the service context captured when the receiver was created, not the
                        // context passed to onReceive.
                        VisionDialController.this.setAudioMode(serviceContext, mCurrentAudioMode);
                    }
                }
            };

            if (serviceContext != null)
                serviceContext.registerReceiver(mHeadsetConnectionReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    /**
     * mCurrentAudioMode is updated only after the switch completes without an exception, so a
     * failed switch keeps the previous mode for the headset receiver.
     */
    public void setAudioMode(final Context context, eAudioMode audioMode) {

        try {
            // Makes sure later headset plug changes reapply the mode chosen here.
            this.initHeadsetConnectionReceiver();

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            switch (audioMode) {
                case VOICE_SPEAKER:
                    ANWDebug.log(TAG, "Switch to voice call mode VOICE_SPEAKER");
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                    break;
                case HIGH_SPEAKER:
                    ANWDebug.log(TAG, "Switch to voice call mode HIGH_SPEAKER");
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    // A connected headset is preferred over the loudspeaker, and Bluetooth wins
                    // when both a Bluetooth and a wired headset are present. The loudspeaker is
                    // used only when neither is connected.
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
                // Turns off the speaker and Bluetooth SCO set by the call modes and returns to
                // MODE_NORMAL.
                case NO_CALL:
                    ANWDebug.log(TAG, "Switch to default Android mode (no call)");
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    break;
            }

            mCurrentAudioMode = audioMode;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Check for a Bluetooth headset
     *
     * @return boolean result
     */
    private static boolean isBluetoothHeadsetConnected() {
        // Counts as connected only when the default adapter exists, is enabled, and reports the
        // headset profile as STATE_CONNECTED; a device without Bluetooth returns false.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    /**
     * Changes only the AudioManager mode, not the routing, and leaves mCurrentAudioMode as it is.
     * HIGH_SPEAKER gives MODE_NORMAL; VOICE_SPEAKER gives MODE_IN_COMMUNICATION on phones and
     * MODE_NORMAL on tablets.
     */
    public void setAudioSpeakerController(final Context context, eAudioEntry state) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (state == eAudioEntry.HIGH_SPEAKER) {
                ANWDebug.log(TAG, "setHardwareVolumeButtons Change for high spearker");
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else if (state == eAudioEntry.VOICE_SPEAKER) {
                if (isAudioEntryOnVoiceCallEnabled()) {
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
     * return false if the audio entry device doesn't depend od the call intent. For tablet
     *
     * @return true if the mode change with the call
     */
    public boolean isAudioEntryOnVoiceCallEnabled() {
        // Reads the static tablet flag of the common MainService, not of the vision MainService
        // imported at the top.
        return !com.sydabex.common.service.MainService.isTablet;
    }

    //endregion

    // Observer region
    @Override
    public void onConferenceCreated(Bundle extras) {
    }

    /**
     * The callbacks with empty bodies are there to satisfy the listener interfaces; this
     * controller reacts only to participant leave, user merge and user property events.
     */
    @Override
    public void onConferenceCreatedPreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onConferenceMuteUpdated(Bundle extras) {
    }

    @Override
    public void onConferenceMuteUpdatedPreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle extras) {
    }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onConferenceRecordingUpdated(Bundle extras) {
    }

    @Override
    public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onConferenceOnPropertyChange(Bundle extras) {
    }

    @Override
    public void onConferenceOnPropertyChangePreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onConferenceLockUpdated(Bundle extras) {
    }

    @Override
    public void onConferenceLockUpdatedPreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onParticipantAdded(Bundle extras) {
    }

    @Override
    public void onParticipantAddedPreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onParticipantLeave(Bundle extras) {
    }

    @Override
    public void onParticipantLeavePreCall(MainService service, Bundle extras) {
        // Acts only during a call-me. When the leaving participant's id equals the audio id stored
        // at merge, the call-me is over and DIAL_CALL_ME_CANCELLED is raised. extras must hold a
        // String "userId", and nothing matches before the merge has stored an id.
        if (mCallMeInProgress) {
            String userAudioIdThatLeave = (String) extras.get("userId");
            if (userAudioIdThatLeave.equals(mCallingMeUserAudioId)) {
                mCallMeInProgress = false;
                mCallingMeUserAudioId = null;
                this.raiseEvent(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.DIAL_CALL_ME_CANCELLED);
            }
        }
    }

    @Override
    public void onUserUpdated(Bundle extras) {
    }

    @Override
    public void onUserUpdatedPreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onMergeUser(Bundle extras) {
    }

    /**
     * During a call-me, stores the current user's audio id so that onParticipantLeavePreCall can
     * spot that user leaving. Otherwise, while a pairing is awaited, raises DIAL_PAIRING_DONE.
     * Merges of other users, or of ids unknown to the conference, are ignored.
     */
    @Override
    public void onMergeUserPreCall(MainService service, Bundle extras) {
        //  When the current user is merged to the conference after a call
        if (mCallMeInProgress) {
            String userId = (String) extras.get("userId");
            VisionUser visionUser = VisionConferenceController.getInstance().getConference().getUserById(userId);
            if (visionUser != null && visionUser.isMe()) {
                mCallingMeUserAudioId = visionUser.getAudioUserID();
            }
        } else if (mWaitingPairing) {
            String userId = (String) extras.get("userId");
            VisionUser visionUser = VisionConferenceController.getInstance().getConference().getUserById(userId);
            if (visionUser != null && visionUser.isMe()) {
                this.raiseEvent(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.DIAL_PAIRING_DONE);
                // Cleared after raising, so only the first merge of the current user completes the
                // pairing.
                mWaitingPairing = false;
            }
        }

    }

    @Override
    public void onUserPropertyChange(Bundle extras) {
    }

    @Override
    public void onUserPropertyChangePreCall(MainService service, Bundle extras) {
        // A call-me succeeds when the current user leaves the lobby, that is when IS_IN_LOBBY goes
        // from "oldValue" true to "value" false. Here userId is looked up as an audio id through
        // getUserWithAudioID, unlike in the merge handler. Both values must be present, since
        // unboxing a missing one throws.
        if (mCallMeInProgress) {
            UserController.UserProperty property = (UserController.UserProperty) extras.get("property");
            String userId = (String) extras.get("userId");

            if (property.equals(UserController.UserProperty.IS_IN_LOBBY)) {
                VisionUser visionUser = VisionConferenceController.getInstance().getConference().getUserWithAudioID(userId);
                if (visionUser != null && visionUser.isMe()) {
                    boolean isInLobby = (boolean) extras.get("value");
                    boolean wasInLobby = (boolean) extras.get("oldValue");
                    if (wasInLobby && !isInLobby) {
                        mCallMeInProgress = false;
                        mCallingMeUserAudioId = null;
                        this.raiseEvent(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.DIAL_CALL_ME_SUCCESS);
                    }
                }
            }
        }
    }

    @Override
    public void onPairingCodeUpdated(Bundle extras) {
    }

    @Override
    public void onPairingCodeUpdatedPreCall(MainService service, Bundle extras) {
    }

    /**
     * Callers that have no service at hand pass getServiceInstance(), which must be non-null at
     * that moment.
     */
    private void raiseEvent(MainService mainService, VisionMainServiceCallback eventType) {
        mainService.raiseEvent(eventType);
    }

//endregion Observer

}
