package com.sydabex.vision.activities.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sydabex.common.adapters.CountryListAdapter;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.adapters.DDIPhonesNumbersListAdapter;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;

import java.util.List;

/**
 * Dial-in dialog that shows a country spinner, the dial-in numbers for the chosen country, the
 * conference PIN, an optional OTM code and the pairing code. The starting country is the one saved
 * in shared preferences, or the conference's own country when none is saved. Every spinner
 * selection saves the country and rebuilds the number list. The fragment listens to the main
 * service while its view exists. It closes itself when WebRTC connects, and shows a network toast
 * before closing when the connection fails. Opening the view also tells VisionDialController that
 * pairing is awaited.
 */
public class DialInDialogFragment extends DialogFragmentBase implements View.OnClickListener, AdapterView.OnItemSelectedListener, IWebRtcListener {

	private static final String TAG = DialInDialogFragment.class.getSimpleName();

	/**
	 * Both fields are set in onViewCreated, and the spinner, list and toast code below depend on
	 * them, so they are null until then.
	 */
	private View mView = null;
	private Context mContext = null;

	public static DialInDialogFragment newInstance() {
		return new DialInDialogFragment();
	}

	@Override
	public int getViewResId() {
		return R.layout.vision_dialog_dial_in;
	}

	@Override
	public void onDestroyViewExtended() {
		// This undoes the registration made in onViewCreated, so service events stop reaching the
		// fragment once its view is destroyed.
		MainServiceController.getInstance().removeServiceListener(this);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		try {
			super.onViewCreated(view, savedInstanceState);
			this.mView = view;
			this.mContext = getActivity();
			// Closes on WebRTC connected or failed
			MainServiceController.getInstance().addServiceListener(this);

			//set listeners
			ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_dial_in_close);
			// Spinner selections go to onItemSelected, which fills the dial-in number list, so
			// initCountries does not fill it itself.
			ListenerHelper.setOnSpinnerListener(this, view, R.id.vision_dialog_dial_in_country);

			//init countries spinner
			String countryCode = SharedPreferencesController.getInstance().getDialingCountryCode(mContext);
			// The saved preference wins; the conference country code is used only when nothing is
			// saved.
			if (Utils.isEmpty(countryCode)) {
				//use conference country code for default
				countryCode = VisionConferenceController.getInstance().getConference().getCountryCode();
			}
			// Preselects the country in the spinner; the matching number list then arrives through
			// onItemSelected.
			initCountries(countryCode);

			//specific header for OTM capable audiosettings
			String pinCode = Utils.formatPinCode(SettingsController.getInstance().settings.modPIN) + "#" +
					(SettingsController.getInstance().settings.isOTMCapable &&
							(	SettingsController.getInstance().settings.OTMCode == null ||
								SettingsController.getInstance().settings.OTMCode.equals("0000")) ?
							"\u00A0" + "\u2731" : "");
			((TextView) mView.findViewById(R.id.vision_dialog_dial_in_pin_code)).setText(pinCode);

			// The OTM row is hidden when no OTM code exists or it equals "0000", the same test
			// that adds a non-breaking space and a star to the PIN for OTM-capable settings. For
			// example, isOTMCapable true with OTMCode "0000" shows the formatted PIN followed by
			// "#" and the star; any other code is shown formatted with a trailing '#'.
			if (SettingsController.getInstance().settings.OTMCode == null ||
					SettingsController.getInstance().settings.OTMCode.equals("0000")) {
				mView.findViewById(R.id.vision_dialog_dial_in_otm).setVisibility(View.GONE);
			} else {
				((TextView) mView.findViewById(R.id.vision_dialog_dial_in_otm_code))
					.setText(Utils.formatPairingCode(SettingsController.getInstance().settings.OTMCode + '#'));
			}
			((TextView) mView.findViewById(R.id.vision_dialog_dial_in_pairing_code))
					.setText(Utils.formatPairingCode(VisionConferenceController.getInstance().getConference().getPairingCode()));
			// It runs last, so an exception in any earlier step skips it.
			VisionDialController.getInstance().waitingPairing();

		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.vision_dialog_dial_in_close) {
				dismiss();
			}

		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Each selection, including the first one after the adapter is set, saves the country and
		// rebuilds the numbers for it.
		String countryCode = getCountrySelected().getCountryCode();
		//save to prefs
		SharedPreferencesController.getInstance().setDialingCountryCode(mContext, countryCode);
		//init ddi numbers
		initDDIPhonesNumbers(countryCode);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// This only logs; it changes neither the saved country nor the list.
		String countryCode = getCountrySelected().getCountryCode();
		ANWDebug.log(TAG, countryCode);
	}

	@Override
	public void onWebRtcConnectedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcDisconnectedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcReconnectedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcDisposedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcReconnectionFailedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcConnectionFailedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcIceGatheringCompletePreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcVideoStateChangedPreCall(MainService service, Bundle bundle) {

	}

	@Override
	public void onWebRtcConnected(Bundle bundle) {
		// dismissAllowingStateLoss is used because service callbacks can arrive after the activity
		// saved its state, where a plain dismiss would throw.
		dismissAllowingStateLoss();
	}

	@Override
	public void onWebRtcDisconnected(Bundle bundle) {

	}

	@Override
	public void onWebRtcReconnected(Bundle bundle) {

	}

	@Override
	public void onWebRtcDisposed(Bundle bundle) {

	}

	@Override
	public void onWebRtcReconnectionFailed(Bundle bundle) {

	}

	@Override
	public void onWebRtcConnectionFailed(Bundle bundle) {
		// The toast uses the activity captured in onViewCreated.
		Toast toast = Toast.makeText(mContext, R.string.common_network_issue, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
		dismissAllowingStateLoss();
	}

	@Override
	public void onWebRtcIceGatheringComplete(Bundle bundle) {

	}

	@Override
	public void onWebRtcVideoStateChanged(Bundle bundle) {

	}

	/**
	 * init Countries Spinner
	 */
	private void initCountries(String countryCode) {
		// The spinner's entries are the conference's dial-in country codes, shown with a
		// spinner-specific item layout.
		CountryListAdapter adapter = new CountryListAdapter(this.mContext,
				VisionConferenceController.getInstance().getConference().getListCountryCodesForDialIn(), R.layout.vision_country_item_in_spinner);
		Spinner spinner = (Spinner) this.mView.findViewById(R.id.vision_dialog_dial_in_country);
		spinner.setAdapter(adapter);
		//default
		if (!Utils.isEmpty(countryCode)) {
			int count = adapter.getCount();
			// A linear search selects the first entry whose code matches; if none matches, the
			// spinner keeps its default selection.
			for (int i = 0; i < count; ++i) {
				CountryObject co = adapter.getItem(i);
				if (co.getCountryCode().equals(countryCode)) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * init DDIPhones Numbers
	 */
	private void initDDIPhonesNumbers(String countryCode) {
		// A new adapter is created on each call, replacing the previous country's numbers
		// entirely.
		List<DDIPhoneNumber> ddiPhoneNumbers =
				VisionConferenceController.getInstance().getConference().getDDIPhoneNumberFromCountryCode(countryCode);
		DDIPhonesNumbersListAdapter adapter =
				new DDIPhonesNumbersListAdapter(this.mContext, ddiPhoneNumbers, R.layout.vision_dialog_dial_in_phone_item);
		ListView listView = (ListView) this.mView.findViewById(R.id.vision_dialog_dial_in_phones_listview);
		listView.setAdapter(adapter);
	}

	/**
	 * get CountrySelected
	 *
	 * @return CountryObject
	 */
	private CountryObject getCountrySelected() {
		Spinner spinner = (Spinner) this.mView.findViewById(R.id.vision_dialog_dial_in_country);
		// The cast relies on CountryListAdapter holding CountryObject items; getSelectedItem
		// returns null when the spinner has no selection.
		return (CountryObject) spinner.getSelectedItem();
	}
}
