/*
 * Holds the default server hosts and the audio modes, each tied to a fixed integer code.
 */
package com.sydabex.common.controllers;

public final class Constants {
    public final static String DEFAULT_MWP_SERVER = "portal.meetings.example";
    public final static String DEFAULT_STUN_SERVER = "stun.l.google.com:19302";
    public static final String DEFAULT_URL_SERVER = "www.meetings.example";

    public static final String emptyString = "";

    public enum AudioMode {
        VOIP(0),
        DIALOUT(1),
        DIALIN(2),
        ALREADYCONNECTED(3);

        private int mValue;

        AudioMode(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Linear search over the modes: 2 gives DIALIN, and a code with no mode, such as 7, gives
         * null.
         */
        public static AudioMode getFromValue(int value) {
            for (AudioMode audioMode : AudioMode.values()) {
                if (value == audioMode.getValue()) {
                    return audioMode;
                }
            }
            return null;
        }
    }

}
