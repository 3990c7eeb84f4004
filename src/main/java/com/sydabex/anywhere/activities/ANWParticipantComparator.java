/*
 * Orders participants for the list: the local user first, then moderators, then presenters, then
 * names compared ignoring case. The single shared COMPARATOR holds myID, so setMyID affects every
 * later sort.
 */
package com.sydabex.anywhere.activities;

import android.util.Log;

import com.sydabex.anywhere.models.ANWUser;

import java.util.Comparator;

public class ANWParticipantComparator implements Comparator<ANWUser>
{
	private static final String TAG = ANWParticipantComparator.class.getSimpleName();

	public static final ANWParticipantComparator COMPARATOR = new ANWParticipantComparator();

	private String myID;

	private ANWParticipantComparator()
	{
	}

	public final void setMyID(String myID)
	{
		this.myID = myID;
	}

	public int compare(ANWUser lhs, ANWUser rhs)
	{
		try
		{
			// Until setMyID is called, the local-user rule is skipped.
			if (myID != null && myID.equals(lhs.getUserID()))
			{
				return -1;
			}

			if (myID != null && myID.equals(rhs.getUserID()))
			{
				return 1;
			}

			if (lhs.isModerator() && !rhs.isModerator())
			{
				return -1;
			}

			if (rhs.isModerator() && !lhs.isModerator())
			{
				return 1;
			}

			if (lhs.isPresenter() && !rhs.isPresenter())
			{
				return -1;
			}

			if (rhs.isPresenter() && !lhs.isPresenter())
			{
				return 1;
			}

			// Example: plain users "bob" and "Al" sort as Al, bob.
			return compareNames(lhs.getUserName(), rhs.getUserName());
		}
		catch (Exception e)
		{
			Log.e(TAG, "" + e);
			// On any other failure, lhs sorts first.
			return -1;
		}

	}

	/**
	 * Null names sort before all others, and two nulls are equal.
	 */
	private static int compareNames(String lhs, String rhs)
	{
		if (lhs == null)
		{
			return rhs == null ? 0 : -1;
		}
		if (rhs == null)
		{
			return 1;
		}
		return lhs.compareToIgnoreCase(rhs);
	}
}
