/*
 * Places a call with WBXVoip against the stub telephony server. One test feeds a microphone of a
 * single repeated sample and waits until those bytes appear in audio written to the speaker. The
 * other uses a token that names no user and expects the call to go straight from connecting to
 * disconnected. States arrive through the connect-state callback on other threads, so they are
 * collected in a copy-on-write list and polled. Speaker bytes are collected under a lock on their
 * stream. The shadow listener and audio source are global, so tearDown removes both.
 */
package com.sydabex.webex.models;

import com.sydabex.testing.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

/**
 * The call of WBXVoip over the FLV framework's stand-in (stubs/flvframework) and the telephony
 * service of the stand-in server, as WBXVoipService drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class WBXVoipTest {

    /**
     * Copy-on-write lets callback threads append while the test scans the list; only each new
     * state is kept, not the previous one.
     */
    private final List<WBXVoip.voipCallState> states = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    /**
     * The audio callback may run off the test thread, so writes and the test's reads both lock on
     * heard.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (heard) {
            heard.write(data, 0, data.length);
        }
    };

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    private WBXVoip call(String token) throws Exception {
        WBXVoip voip = new WBXVoip();
        voip.InitVoip("rtmp", StubServer.telephony().hostPort(), token, "stub", "1", false, "15", "3.13.2", false);
        voip.SetConnectStateEvent((current, previous) -> states.add(current));
        // Connect returns true even for a bad token; that failure shows up later, only through the
        // state callback.
        assertTrue(voip.Connect());
        // The call-back request follows a successful connect, in that order.
        voip.CallMeBack();
        return voip;
    }

    private void await(WBXVoip.voipCallState state) throws InterruptedException {
        // Polls about five seconds (250 × 20 ms) for the state to appear anywhere in the recorded
        // sequence.
        for (int i = 0; i < 250 && !states.contains(state); i++) Thread.sleep(20);
        assertTrue(states.toString(), states.contains(state));
    }

    @Test
    public void theCallerHearsBackWhatItsMicrophonePublishes() throws Exception {
        // A microphone in real time (44.1 kHz mono S16: 88 bytes a millisecond) with one sample value.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 88);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    // Each byte pair gets 0x34 then 0x12, so every 16-bit sample holds the same
                    // value; an odd trailing byte is left untouched.
                    data[i] = 0x34;
                    data[i + 1] = 0x12;
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
        WBXVoip voip = call(StubServer.securityKey("11223344", "1111", "Paul"));
        await(WBXVoip.voipCallState.CONNECTED);

        // 64 bytes make 32 identical samples in a row, so a match means a run came back intact,
        // not a stray byte pair.
        byte[] echo = new byte[64];
        for (int i = 0; i < echo.length; i += 2) {
            echo[i] = 0x34;
            echo[i + 1] = 0x12;
        }
        boolean back = false;
        // Up to 150 checks 20 ms apart, about three seconds, for the echo to show up.
        for (int i = 0; i < 150 && !back; i++) {
            Thread.sleep(20);
            synchronized (heard) {
                // ISO-8859-1 maps each byte to exactly one char, so String.contains acts as a
                // byte-sequence search.
                back = new String(heard.toByteArray(), "ISO-8859-1").contains(new String(echo, "ISO-8859-1"));
            }
        }
        assertTrue("the microphone's samples come back from the leg", back);

        // Disposing ends the call; the disconnect is then confirmed through the state callback.
        voip.Dispose();
        await(WBXVoip.voipCallState.DISCONNECTED);
    }

    @Test
    public void aTokenOfNoConferenceUserHangsUpBeforeTheCallConnects() throws Exception {
        call("not-a-security-key");
        await(WBXVoip.voipCallState.DISCONNECTED);
        // The exact list shows that CONNECTED was never reported and that no other state came in
        // between.
        assertEquals(Arrays.asList(WBXVoip.voipCallState.CONNECTING, WBXVoip.voipCallState.DISCONNECTED), states);
    }
}
