package com.sydabex.common;

/**
 *  Print out here the constants used in all Anywhere apps
 */

public final class ANWConstants {
        //Default address to use if we don't receive anything
        public static final String DEFAULT_STUN_SERVER = "stun.l.google.com:19302";
        public static final String DEFAULT_URL_SERVER  = "www.anywhereconference.com";
        public static final String DEFAULT_MWP_SERVER  = "portal.conferencing-tools.com";

        public final static String emptyString = "";

        /**
         * Each mode has a fixed integer; getFromValue maps that integer back to its mode.
         */
        public enum AudioMode
        {
                VOIP(0),
                DIALOUT(1),
                DIALIN(2),

                ALREADYCONNECTED(3); // This user is already connected in the mobile version of the client

                private int mValue;

                AudioMode(int value) {
                        this.mValue = value;
                }

                public int getValue() {
                        return mValue;
                }

                /**
                 * Linear lookup over the declared values; returns null when no constant carries
                 * the given number, so callers must handle null.
                 */
                public static AudioMode getFromValue(int value) {
                        for(AudioMode e : AudioMode.values()) {
                                if(value == e.getValue()) return e;

                        }

                        return null;
                }
        }

}
