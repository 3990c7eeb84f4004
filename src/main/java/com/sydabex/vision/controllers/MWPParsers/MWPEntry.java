/*
 * Holds one parsed reply as a map from element local name to its text, filled by the parser's
 * endElement and read by subclass getters.
 */
package com.sydabex.vision.controllers.MWPParsers;

import android.util.Log;

import java.util.HashMap;

/*
    Extends this class for MWP replies
 */

public class MWPEntry {

    /*
        Constants & Variables
     */

    private static final String TAG = "MWPEntry";

    private HashMap< String, String > values = new HashMap<>();

    /*
        Getters & Setters
     */

    public String getValue( String key ) {
        // A missing key logs an error and returns null rather than throwing.
        if ( values.containsKey( key ) ) {
            return values.get( key );
        } else {
            Log.e( TAG, key + " not found" );
            return null;
        }
    }

    public void setValue( String key, String value ) {
        values.put( key, value );
    }
}
