/*
 * Answers a rights query: showAttendees returns false on every call.
 */
package com.sydabex.vision.util;

public class VisionRightUtil
{
	private static final String TAG = "VisionRightUtil";

	public static boolean showAttendees()
	{
		return false;
	}

}
