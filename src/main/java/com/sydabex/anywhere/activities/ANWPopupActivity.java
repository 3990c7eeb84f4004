/*
 * Shows one dialog, picked out of a shared layout by the id in the starting intent, and closes
 * with a result whose Intent action carries the answer. onCreate reads the extras, reveals that
 * dialog's part of the layout, registers with MainServiceController for invitation events and
 * hands over to the init method of that dialog. onDestroy removes the listener again. The two
 * static country codes outlive each activity, so a later call or invitation dialog starts on the
 * country chosen last time. The user's rights (ANWRightUtil) and moderator status decide which
 * choices are shown.
 */
package com.sydabex.anywhere.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWDialController;
import com.sydabex.anywhere.controllers.ANWInvitationController;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IInvitationListener;
import com.sydabex.anywhere.util.ANWRightUtil;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.adapters.CountryListAdapter;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the dialogs of the conference screens: the "EDI" extra names the one shown (an
 * R.id.dialog_* id, also the id of its part of the layout), "UID" the participant it is about.
 * It remembers the country codes last used to call me and to call an attendee, which a new
 * conference forgets (ANWConferenceController.createConference). The confirmation to leave
 * answers with the action of its result: "1" to disconnect everyone, "0" to leave alone; the
 * private chat chooser answers with the id of the participant.
 */
public class ANWPopupActivity extends ActivityBase implements IInvitationListener {

    private static final String TAG = "ANWPopupActivity";

    /**
     * Null until the first call-me click, so initReachAudioConf falls back to the conference's own
     * country until then.
     */
    public static String lastCalledCountryCode;

    /**
     * Null until the first phone invitation; initInvite falls back to the conference's country
     * while it is.
     */
    public static String lastAttendeeCalledCountryCode;

    /**
     * Request code that onActivityResult matches to recognise the file picker's answer.
     */
    private static final int REQUEST_PICK_FILE = 1;

    /**
     * R.id of the shown dialog, or 0 when "EDI" is absent; every branch of onCreate and onClickOk
     * compares against it.
     */
    private int dialogId;
    /**
     * May be null for dialogs started without "UID"; onClickOk then answers with an empty string.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anw_popup);
        dialogId = getIntent().getIntExtra("EDI", 0);
        userId = getIntent().getStringExtra("UID");
        // findViewById finds nothing for 0 or an id outside this layout, so a bad "EDI" closes the
        // activity before any listener is registered or button is wired.
        View dialog = findViewById(dialogId);
        if (dialog == null) {
            ANWDebug.log(TAG, "No such dialog: " + dialogId);
            finish();
            return;
        }
        dialog.setVisibility(View.VISIBLE);
        // Needed so onInvitationMailReady reaches this activity after the e-mail button calls
        // sendEmail.
        MainServiceController.getInstance().addServiceListener(this);

        // Cancel finishes without setResult, so the caller gets Android's default RESULT_CANCELED
        // and no answer.
        findViewById(R.id.popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOk();
            }
        });

        // Only the shown dialog's controls are prepared; the disconnect and rename dialogs just
        // fill their text with the participant's name.
        if (dialogId == R.id.dialog_reach_audio_conf) {
            initReachAudioConf();
        } else if (dialogId == R.id.dialog_invite_an_attendee) {
            initInvite();
        } else if (dialogId == R.id.dialog_sharing) {
            initSharing();
        } else if (dialogId == R.id.dialog_open_private_chat) {
            initPrivateChat();
        } else if (dialogId == R.id.dialog_confirm_exit) {
            initConfirmExit();
        } else if (dialogId == R.id.dialog_confirmDisconnectUser) {
            ((TextView) findViewById(R.id.popup_disconnect_message)).setText(getString(R.string.anw_disconnect_user_message,
                    ANWConference.getInstance().getUserName(userId, this)));
        } else if (dialogId == R.id.dialog_update_username) {
            ((EditText) findViewById(R.id.popup_username)).setText(ANWConference.getInstance().getUserName(userId, this));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the activity is torn down, so no invitation event arrives at a
        // destroyed screen.
        MainServiceController.getInstance().removeServiceListener(this);
        super.onDestroy();
    }

    /**
     * The dialogs whose buttons answer have no OK.
     */
    private void hideOk() {
        findViewById(R.id.popup_ok).setVisibility(View.GONE);
    }

    /**
     * The answer travels as the action of the result Intent, so the caller reads it with
     * getAction(); every answer comes with RESULT_OK.
     */
    private void finishWith(String answer) {
        setResult(Activity.RESULT_OK, new Intent(answer));
        finish();
    }

    private void onClickOk() {
        // The action is sent and the dialog closes at once; nothing waits for the server.
        if (dialogId == R.id.dialog_confirmDisconnectUser) {
            ANWController.getInstance().sendAction_userControlsDisconnect(userId);
        } else if (dialogId == R.id.dialog_update_username) {
            String name = ((EditText) findViewById(R.id.popup_username)).getText().toString().trim();
            // A blank name keeps the dialog open and sends nothing, e.g. "   " trims to "" and
            // returns here.
            if (name.isEmpty()) {
                return;
            }
            ANWController.getInstance().sendAction_userControlsRename(userId, name);
        }
        // Both OK dialogs answer with the participant's id, or "" when none was passed.
        finishWith(userId == null ? "" : userId);
    }

    /**
     * A spinner of the countries, on the one given when it is known.
     */
    private Spinner initCountries(int spinnerId, String countryCode) {
        // Every entry is compared, so if two countries share a code the later one stays selected;
        // a null or unknown code leaves the spinner on its first entry.
        Spinner spinner = findViewById(spinnerId);
        List<CountryObject> countries = CountryCodes.getListCountryCodes();
        spinner.setAdapter(new CountryListAdapter(this, countries, R.layout.vision_country_item_in_spinner));
        for (int i = 0; countryCode != null && i < countries.size(); i++) {
            if (countryCode.equalsIgnoreCase(countries.get(i).getCountryCode())) {
                spinner.setSelection(i);
            }
        }
        return spinner;
    }

    /**
     * Static and given the activity, so the anonymous click listeners can pass
     * ANWPopupActivity.this.
     */
    private static String text(Activity activity, int editTextId) {
        return ((EditText) activity.findViewById(editTextId)).getText().toString().trim();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Join the audio: the server calls me back, or I dial in
    // ////////////////////////////////////////////////////////////////////////////////////////

    private void initReachAudioConf() {
        hideOk();
        final ANWConference conference = ANWConference.getInstance();
        // Example: on the first opening lastCalledCountryCode is null and the conference's country
        // is preselected; after a call through another country, that one is.
        String countryCode = lastCalledCountryCode != null ? lastCalledCountryCode : conference.getCountryCode();
        final Spinner countries = initCountries(R.id.popup_country, countryCode);
        findViewById(R.id.popup_call_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty number leaves the dialog open and asks for no call.
                String phone = text(ANWPopupActivity.this, R.id.popup_phone);
                if (phone.isEmpty()) {
                    return;
                }
                CountryObject country = (CountryObject) countries.getSelectedItem();
                // Remembered before the call, so the next audio dialog opens on the same country.
                lastCalledCountryCode = country.getCountryCode();
                // The extension is passed trimmed as typed and may be empty.
                ANWDialController.getInstance().callMe(country, phone, text(ANWPopupActivity.this, R.id.popup_extension));
                finishWith(phone);
            }
        });

        // Without a conference country there are no dial-in numbers to offer; an empty list hides
        // the dial-in choice and leaves only call-me.
        List<DDIPhoneNumber> numbers = conference.getCountryCode() == null ? new ArrayList<DDIPhoneNumber>()
                : conference.getDDIPhoneNumberFromCountryCode(conference.getCountryCode());
        if (numbers.isEmpty()) {
            findViewById(R.id.popup_dial_in).setVisibility(View.GONE);
            return;
        }
        // Only the first number found for the country is shown and dialled.
        final String number = numbers.get(0).getPhoneNumber();
        ((TextView) findViewById(R.id.popup_dial_in_number)).setText(number);
        findViewById(R.id.popup_dial_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ANWDialController.getInstance().callWithPinAndPairing(number);
                finishWith(number);
            }
        });
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Invite: by e-mail, or the server calls the attendee
    // ////////////////////////////////////////////////////////////////////////////////////////

    private void initInvite() {
        hideOk();
        // The e-mail choice shows only when the rights allow it; its listener is set either way.
        findViewById(R.id.popup_invite_email).setVisibility(ANWRightUtil.showInvitebyemail() ? View.VISIBLE : View.GONE);
        findViewById(R.id.popup_invite_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot ask for a second mail while the first is
                // prepared; the activity closes when onInvitationMailReady arrives.
                v.setEnabled(false);
                ANWInvitationController.getInstance().sendEmail();
            }
        });
        // Same fallback as the audio dialog, but with the attendee's own remembered country.
        String countryCode = lastAttendeeCalledCountryCode != null ? lastAttendeeCalledCountryCode : ANWConference.getInstance().getCountryCode();
        final Spinner countries = initCountries(R.id.popup_attendee_country, countryCode);
        findViewById(R.id.popup_invite_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = text(ANWPopupActivity.this, R.id.popup_attendee_phone);
                if (phone.isEmpty()) {
                    return;
                }
                CountryObject country = (CountryObject) countries.getSelectedItem();
                lastAttendeeCalledCountryCode = country.getCountryCode();
                ANWDialController.getInstance().callAttendee(country, phone, text(ANWPopupActivity.this, R.id.popup_attendee_name), false);
                finishWith(phone);
            }
        });
    }

    /**
     * The invitation is written: the user's mail application sends it.
     */
    @Override
    public void onInvitationMailReady(Bundle dataBundle) {
        // message/rfc822 narrows the chooser to applications that handle e-mail; subject and body
        // come from the service's bundle.
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_SUBJECT, dataBundle.getString("subject"));
        mail.putExtra(Intent.EXTRA_TEXT, dataBundle.getString("body"));
        // Without any mail application the chooser cannot start; the failure is only logged and
        // the dialog still answers "mail".
        try {
            startActivity(Intent.createChooser(mail, getString(R.string.anw_invite_by_email)));
        } catch (ActivityNotFoundException e) {
            ANWDebug.log(TAG, e);
        }
        finishWith("mail");
    }

    /**
     * The other invitation events need nothing from this dialog, so their handlers are empty.
     */
    @Override
    public void onInvitationMailReadyPreCall(MainService service, Bundle dataBundle) {
    }

    @Override
    public void onInvitationLinkReady(Bundle dataBundle) {
    }

    @Override
    public void onInvitationLinkReadyPreCall(MainService service, Bundle dataBundle) {
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Sharing: the content bank, a file of the device
    // ////////////////////////////////////////////////////////////////////////////////////////

    private void initSharing() {
        hideOk();
        // The list is filled even when the rights hide it; the upload button follows its own
        // right.
        ListView contentBank = findViewById(R.id.popup_content_bank);
        contentBank.setAdapter(new ANWContentBankAdapter(this, ANWConference.getInstance().getContentBankFiles()));
        contentBank.setVisibility(ANWRightUtil.showContentBank() ? View.VISIBLE : View.GONE);
        findViewById(R.id.popup_upload).setVisibility(ANWRightUtil.showUpload() ? View.VISIBLE : View.GONE);
        findViewById(R.id.popup_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any openable file type; the chosen URI comes back in onActivityResult.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("*/*");
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(pick, REQUEST_PICK_FILE);
                } catch (ActivityNotFoundException e) {
                    // With no picker on the device a message is shown and the dialog stays open.
                    ANWController.getInstance().showMessage(ANWPopupActivity.this, R.string.no_activity_for_upload);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a URI, leaves the dialog open; otherwise the URI's
        // string form is the answer.
        if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            finishWith(data.getData().toString());
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // A private chat: the participants I may chat with
    // ////////////////////////////////////////////////////////////////////////////////////////

    private void initPrivateChat() {
        hideOk();
        final List<ANWUser> users = new ArrayList<ANWUser>();
        // Keeps only participants other than me who are not audio-only and whose user id differs
        // from their audio user id.
        for (ANWUser user : ANWConference.getInstance().getParticipantsList()) {
            if (!user.isMe() && !Boolean.TRUE.equals(user.IsAudioOnly()) && !user.getUserID().equals(user.getAudioUserID())) {
                users.add(user);
            }
        }
        // Final so the click listener can map a clicked position back to its user.
        final ANWParticipantAdapter adapter = new ANWParticipantAdapter(this, true, users);
        ListView list = findViewById(R.id.popup_participants);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                finishWith(adapter.getItem(position).getUserID());
            }
        });
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Leave: alone, or a moderator ends the conference for everyone
    // ////////////////////////////////////////////////////////////////////////////////////////

    private void initConfirmExit() {
        hideOk();
        // Only a moderator sees the choice to end the conference for everyone; the leave button
        // keeps the visibility the layout gives it.
        findViewById(R.id.popup_exit_all).setVisibility(ANWConference.getInstance().userIsModerator() ? View.VISIBLE : View.GONE);
        findViewById(R.id.popup_exit_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith("0");
            }
        });
        findViewById(R.id.popup_exit_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith("1");
            }
        });
    }
}
