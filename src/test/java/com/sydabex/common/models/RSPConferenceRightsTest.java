/*
 * RSPConferenceRights holds its rights in static fields that Initialize fills from JSON. Because
 * the fields are static, each test sets its own starting state first.
 */
package com.sydabex.common.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RSPConferenceRightsTest {

    @Test
    public void readsRightsWithTheirDefaults() {
        RSPConferenceRights.Initialize("{\"isChatAllowed\":true,\"conferenceRef\":\"1234\",\"sharingTimeout\":30,"
                + "\"pexipTURNURL\":\"turn:t\",\"isRecordingAllowed\":\"yes\"}");
        assertTrue(RSPConferenceRights.isChatAllowed);
        assertEquals("1234", RSPConferenceRights.conferenceRef);
        assertEquals(30, RSPConferenceRights.sharingTimeout);
        assertEquals("turn:t", RSPConferenceRights.pexipTurnUrl);
        assertFalse(RSPConferenceRights.isRecordingAllowed);
        // Keys that are absent take their defaults: -1, an empty security key, and vision video
        // allowed.
        assertEquals(-1, RSPConferenceRights.appShareCurrentQuality);
        assertEquals("", RSPConferenceRights.securityKey);
        assertTrue(RSPConferenceRights.isVisionVideoAllowed);

        // A second Initialize resets the fields it does not mention, so chat goes back to false.
        RSPConferenceRights.Initialize("{\"isVisionVideoAllowed\":false}");
        assertFalse(RSPConferenceRights.isVisionVideoAllowed);
        assertFalse(RSPConferenceRights.isChatAllowed);
    }

    @Test
    public void unreadableTextKeepsTheEarlierRights() {
        RSPConferenceRights.Initialize("{\"isChatAllowed\":true}");
        // Text that does not parse leaves the earlier values in place.
        RSPConferenceRights.Initialize("var x = {");
        assertTrue(RSPConferenceRights.isChatAllowed);
    }
}
