/*
 * Tests how a conference folds an audio user and a video user into the local web user. After two
 * merges, both part ids resolve to the web user and share its single attendee. Removing the audio
 * part takes it out of lookups and the attendee list, while the web user keeps its id as a backup.
 * Both tests start from the same three-user state built by meWithPhoneAndCall.
 */
package com.sydabex.vision.models;

import com.sydabex.vision.controllers.VisionConferenceController.AttendeeIdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class VisionConferenceUsersTest {

    /** The web user, its phone and its call: three users, one person. */
    private static VisionConference meWithPhoneAndCall() {
        VisionConference conference = new VisionConference();
        conference.addUserById("10", AttendeeIdType.WEB);
        conference.addUserById("11", AttendeeIdType.AUDIO);
        conference.addUserById("12", AttendeeIdType.VIDEO);
        // The web user is marked as local before the merges, so the merged parts are expected to
        // count as the local user too (isMe on 11 and 12).
        conference.setMyWebUserId("10");
        // The web user id goes first in each merge, and 10 is the id the tests expect to survive
        // as the owner of 11 and 12.
        conference.mergeUser("10", "11");
        conference.mergeUser("10", "12");
        return conference;
    }

    @Test
    public void mergedUsersAreThePartsOfTheirWebUser() {
        VisionConference conference = meWithPhoneAndCall();
        assertEquals("11", conference.getMyAudioUserId());
        assertEquals("12", conference.getMyVideoUserId());
        assertTrue(conference.isMe("11") && conference.isMe("12"));
        assertSame(conference.getMyWebUser(), conference.getWebUserWithId("12"));
        assertSame(conference.getMyWebUser(), conference.getUserWithAudioID("11"));
        // One attendee in the participants list for the three of them
        assertSame(conference.getAttendee("10"), conference.getAttendee("11"));
        assertSame(conference.getAttendee("10"), conference.getAttendee("12"));
    }

    @Test
    public void aPartThatLeavesIsDroppedByItsWebUser() {
        VisionConference conference = meWithPhoneAndCall();
        // Only the audio part leaves: 10 and its video part 12 stay, so the attendee under 10 must
        // still exist.
        conference.removeUser("11");
        assertNull(conference.getUserById("11"));
        assertNull(conference.getMyAudioUserId());
        assertEquals("11", conference.getMyWebUser().getBackupAudioUserID());
        assertNotNull(conference.getAttendee("10"));
        assertNull(conference.getAttendee("11"));
    }
}
