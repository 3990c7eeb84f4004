/*
 * Base fragment whose lifecycle overrides call the superclass and then an empty ...Extended hook.
 * Subclasses override the hook instead of the framework method, and any exception is logged rather
 * than thrown. The view hook may return null, in which case the Fragment's default view is used,
 * and the result is kept in rootview for subclasses.
 */
package com.sydabex.vision.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/*
 * This file is used to avoid duplicated code in each fragment. If a method in 'onCreate()/'onxxx()' is
 * override in several fragment, this method has to know the context of 'android.app.activity' to override the 'onCreate'
 * by calling the extended method.
 */
public abstract class FragmentBase extends Fragment
{
	private static final String TAG =  FragmentBase.class.getSimpleName();

	// ===========================================================
	// Fields
	// ===========================================================

	protected View rootview;

	// ===========================================================
	// Constructor
	// ===========================================================

	public FragmentBase()
	{
	}

	// ===========================================================
	// Android events
	// ===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			onCreateExtended(savedInstanceState);
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			// rootview is reassigned each time the view is created, so subclasses see the view of
			// the current creation.
			rootview = onCreateViewExtended(inflater, container, savedInstanceState);

			if(rootview == null)
			{
				rootview = super.onCreateView(inflater, container, savedInstanceState);
			}
			return rootview;
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}
		return null;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		try
		{
			super.onActivityCreated(savedInstanceState);
			onActivityCreatedExtended(savedInstanceState);
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}
	}

	@Override
	public void onPause()
	{
		try
		{
			// The superclass call comes first in each handler, so every hook runs after the
			// framework step has completed.
			super.onPause();
			onPauseExtended();
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			onResumeExtended();
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}
	}

	@Override
	public void onDestroyView()
	{
		try
		{
			super.onDestroyView();
			onDestroyViewExtended();
		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}

	}

	// ===========================================================
	// Extended Android events
	// ===========================================================

	public void onCreateExtended(Bundle savedInstanceState)
	{
	}

	/**
	 * Null is the default, which makes onCreateView fall back to the Fragment's own view.
	 */
	public View onCreateViewExtended(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return null;
	}

	public void onActivityCreatedExtended(@Nullable Bundle savedInstanceState)
	{
	}

	public void onResumeExtended()
	{
	}

	public void onPauseExtended()
	{
	}

	public void onDestroyViewExtended()
	{
	}

	// ===========================================================
	// GUI
	// ===========================================================

	public void startPiP()
	{
	}

	/**
	 * Empty by default, like startPiP, for subclasses to override.
	 */
	public void stopPiP()
	{
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	protected FragmentActivityBase getFragmentActivityBase()
	{
		// The cast needs the hosting activity to extend FragmentActivityBase, otherwise a
		// ClassCastException is thrown; a detached fragment gets null.
		return (FragmentActivityBase) getActivity();
	}
}
