/*
 * Supplies a static logo layout to the base fragment through onCreateViewExtended, with no
 * listeners, state or behaviour of its own.
 */
package com.sydabex.vision.activities.fragments.mainActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentBase;

public class LogoFragment extends FragmentBase {
	@Override
	public View onCreateViewExtended(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.vision_fragment_logo, container, false);
	}
}
