/*
 * Lists phone numbers in a BaseAdapter. getView inflates the given row layout only when no
 * recycled row is passed in, fills that row's number and type fields from the item at its
 * position, and sets a click listener that dials the number through VisionDialController.
 */
package com.sydabex.vision.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionDialController;

import java.util.List;

/**
 * The dial-in numbers of one country, in the dial-in dialog: each row shows a number and its kind
 * (local, toll free...); a tap dials it with the PIN and the pairing code.
 */
public class DDIPhonesNumbersListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<DDIPhoneNumber> mPhoneNumbers;
    private final int mRowLayout;

    /**
     * The list is kept as given, and getCount and getItem read it directly; rowLayout must contain
     * the two TextViews that getView looks up by id.
     */
    public DDIPhonesNumbersListAdapter(Context context, List<DDIPhoneNumber> phoneNumbers, int rowLayout) {
        mInflater = LayoutInflater.from(context);
        mPhoneNumbers = phoneNumbers;
        mRowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return mPhoneNumbers.size();
    }

    @Override
    public DDIPhoneNumber getItem(int position) {
        return mPhoneNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mRowLayout, parent, false);
        }
        final DDIPhoneNumber phoneNumber = getItem(position);
        ((TextView) convertView.findViewById(R.id.vision_dialog_dial_in_phone_item_number)).setText(phoneNumber.getPhoneNumber());
        ((TextView) convertView.findViewById(R.id.vision_dialog_dial_in_phone_item_type)).setText(phoneNumber.getType());
        // The listener is set again on each bind, so a recycled row dials the number of the
        // position it now shows, not the one it showed before.
        convertView.setOnClickListener(v -> VisionDialController.getInstance().callWithPinAndPairing(phoneNumber.getPhoneNumber()));
        return convertView;
    }
}
