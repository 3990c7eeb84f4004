/*
 * Maps element names to their text for MWPParser entries; a repeated name overwrites the earlier
 * value.
 */
package com.sydabex.common.controllers.MWPParsers;

import android.util.Log;

import java.util.HashMap;

public class MWPEntry {

    private final static String TAG = "MWPEntry";

    private HashMap<String, String> values = new HashMap<String, String>();

    public MWPEntry() {
    }

    public String getValue(String tag) {
        if (this.values.containsKey(tag)) {
            return this.values.get(tag);
        }

        // Missing names are logged at error level and return null, which callers must handle.
        Log.e(TAG, tag + " not found");
        return null;
    }

    public void setValue(String tag, String value) {
        this.values.put(tag, value);
    }

}
