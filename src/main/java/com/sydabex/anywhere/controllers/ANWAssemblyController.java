/*
 * Lazily created singleton that reads this app's own package metadata, including its activities,
 * from the package manager.
 */
package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ANWAssemblyController 
{
	private final static String TAG = ANWAssemblyController.class.getSimpleName();

	public static ANWAssemblyController getInstance() {
		return LazyHolder.INSTANCE;
	}
	private static class LazyHolder {
		private final static ANWAssemblyController INSTANCE = new ANWAssemblyController();
	}
	
	public final PackageInfo getPackageInfo(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        }
        catch(Exception e)
        {
            Log.e(TAG, "" + e);
            // Any exception from the lookup is logged and turned into null, so callers must check
            // the result before using it.
            return null;
        }
    }
}
