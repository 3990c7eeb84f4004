/*
 * A dialog that invites an attendee into the current conference by phone. When the view is
 * created, it picks an initial country code from three sources in order: the
 * dialOutAttribute_country styled attribute, then the called country code stored by
 * SharedPreferencesController, then the conference's own country code. It fills the country
 * spinner with that code selected. Each spinner selection stores the chosen CountryObject and
 * shows its prefix beside the number field. The address-book button starts a contact picker, whose
 * result fills the number and name fields. The invite button hands the country, number, name and
 * moderator flag to VisionDialController.callAttendee unless the conference is locked, then
 * dismisses and raises DIAL_INVITE_IN_PROGRESS.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydabex.common.adapters.CountryListAdapter;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.service.MainServiceController;

public class InviteByPhoneDialogFragment extends DialogFragmentBase implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "InviteByPhoneDialogFragment";

    /* Member variables */
    private CountryObject mInviteByPhoneCountrySelected;
    /**
     * onActivityResult matches this code; any other request code is ignored there.
     */
    private static final int REQUEST_ID_CONTACT_PICKER = 1001;

    public static InviteByPhoneDialogFragment newInstance(){

        return new InviteByPhoneDialogFragment();
    }

    @Override
    public int getViewResId(){
        return R.layout.vision_invite_by_phone_panel;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){

        try {
            super.onViewCreated(view, savedInstanceState);
            //init the country code:
            TypedArray a = getActivity().obtainStyledAttributes(null, R.styleable.dialOutAttribute);

            String dialOutCountryCode;

            if (a.getString(R.styleable.dialOutAttribute_country) != null) {
                dialOutCountryCode = a.getString(R.styleable.dialOutAttribute_country);
            } else {
                dialOutCountryCode = SharedPreferencesController.getInstance().getCalledCountryCode(getContext());
            }

            // An empty stored code, not only a null one, falls back to the conference's country
            // code.
            if (Utils.isEmpty(dialOutCountryCode))
                dialOutCountryCode = VisionConferenceController.getInstance().getConference().getCountryCode();

            ListenerHelper.setOnSpinnerListener(this, getView(), R.id.vision_component_dial_out_country);
            // Selecting the matching spinner entry leads to onItemSelected, which sets
            // mInviteByPhoneCountrySelected and the prefix label.
            initCountries(dialOutCountryCode);

            //closing button:
            ListenerHelper.setOnClickListener(this, view, R.id.vision_invite_by_phone_close_button);

            //invite by phone button:
            ListenerHelper.setOnClickListener(this, view, R.id.vision_phone_number_invite_button);

            //read contacts button:
            ListenerHelper.setOnClickListener(this, view, R.id.vision_phonenumber_addressbook_button);


            a.recycle();
        }
        catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);

        // A cancelled picker returns a non-OK result and leaves the fields untouched.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (reqCode == REQUEST_ID_CONTACT_PICKER)
        {
            Uri phoneUri = data.getData();

            if (phoneUri == null)
            {
                ANWDebug.log(TAG, "Error: contact data should not be null!");
                return;
            }

            // The URI returned by the phone picker points at a single phone row, so only its name
            // and number columns are requested.
            String[] projection ={ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor phones = getActivity().getContentResolver().query(phoneUri, projection, null, null, null);

            if (phones!=null)
            {

                String displayName = "";
                String phoneNumber = "";

                int nameColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                // If the cursor has no row, both values stay empty, and the name and number fields
                // are then cleared.
                if (phones.moveToFirst())
                {
                    displayName = phones.getString(nameColumn);
                    phoneNumber = phones.getString(phoneColumn);
                    // Spaces are removed so that the prefix comparison below can match. For
                    // example, "+33 6 12 34" becomes "+3361234".
                    phoneNumber = phoneNumber.replace(" ", "");

                    ANWDebug.log(TAG, String.format("GET CONTACT FROM ADDRESS BOOK: %1$s,  %2$s", displayName, phoneNumber));
                }

                phones.close();

                // Strips the selected country's prefix so the field holds only the local part.
                // With a prefix of "+33", "+33612345678" becomes "612345678". A number written in
                // any other form is kept whole.
                if (mInviteByPhoneCountrySelected!=null && !TextUtils.isEmpty(phoneNumber)) {
                    String extension = mInviteByPhoneCountrySelected.getCountryPrefix();
                    if (phoneNumber.startsWith(extension))
                        phoneNumber = phoneNumber.substring(extension.length());
                }

                if (getView()!=null) {
                    ((EditText)getView().findViewById(R.id.vision_component_dial_out_phone)).setText(phoneNumber);
                    ((EditText)getView().findViewById(R.id.vision_phonenumber_name_edittext)).setText(displayName);
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            int id = view.getId();
            if(id == R.id.vision_invite_by_phone_close_button) {
                // closing button:
                dismiss();
            } else if (id == R.id.vision_phone_number_invite_button) {
                //   dial out
                inviteByPhoneAttempt();

                //close the fragment
                dismiss();

                MainServiceController.getInstance().raiseEvent(InternalMessage.DIAL_INVITE_IN_PROGRESS, new Bundle());
            } else if (id == R.id.vision_phonenumber_addressbook_button) {
                //read address book button event:
                Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(contactIntent, REQUEST_ID_CONTACT_PICKER);
            }
        }
        catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Dial out event
     */
    private void inviteByPhoneAttempt() {
        // Do nothing if the conference is locked
        if (!VisionConferenceController.getInstance().getConference().isLockState()) {
            // The country passed on may be null if the spinner has not yet reported a selection.
            // The number is sent as typed, without the prefix shown in the extension label.
            if (getView()!=null)
            {
                String phone = ((EditText)getView().findViewById(R.id.vision_component_dial_out_phone)).getText().toString();
                String name = ((EditText)getView().findViewById(R.id.vision_phonenumber_name_edittext)).getText().toString();
                boolean moderator = ((CheckBox)getView().findViewById(R.id.vision_phone_number_to_invite_moderator_checkbox)).isChecked();

                VisionDialController.getInstance().callAttendee(mInviteByPhoneCountrySelected, phone, name, moderator);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selected item is read back from the spinner rather than from the position argument.
        // It becomes the country used for prefix stripping and dialing.
        mInviteByPhoneCountrySelected = getCountrySelected();
        if (getView()!=null)
            ((TextView) getView().findViewById(R.id.vision_component_dial_out_phone_extension)).setText(mInviteByPhoneCountrySelected.getCountryPrefix());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Only logs the code of the spinner's current item.
        String countryCode = getCountrySelected().getCountryCode();
        ANWDebug.log(TAG, countryCode);
    }

    private void initCountries(String countryCode) {
        // Each call builds a new adapter over the full CountryCodes list and then applies the
        // requested code.
        CountryListAdapter adapter = new CountryListAdapter( getContext(),CountryCodes.getListCountryCodes(),R.layout.vision_country_item_in_spinner);

        if (getView()!=null) {
            Spinner spinner = ((Spinner) getView().findViewById(R.id.vision_component_dial_out_country));
            spinner.setAdapter(adapter);
            setCountryByCode(countryCode);
        }
    }

    public void setCountryByCode(String countryCode) {
        // Returns early on an empty code or a missing view. A code with no match leaves the
        // spinner's current selection unchanged.
        if (Utils.isEmpty(countryCode) || getView()==null) {
            return;
        }

        Spinner spinner = ((Spinner) getView().findViewById(R.id.vision_component_dial_out_country));
        CountryListAdapter adapter = ((CountryListAdapter)spinner.getAdapter());
        int count = adapter.getCount();
        // Linear scan where the first adapter entry with an exactly equal country code wins.
        for(int i=0; i<count; i++)
        {
            if (adapter.getItem(i).getCountryCode().equals(countryCode))
            {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Returns null when the view does not exist; otherwise it returns the spinner's selected item.
     */
    public CountryObject getCountrySelected() {
        CountryObject countryObject = null;
        if (getView()!=null)
            countryObject = ((CountryObject) ((Spinner) getView().findViewById(R.id.vision_component_dial_out_country)).getSelectedItem());
        return countryObject;
    }
}
