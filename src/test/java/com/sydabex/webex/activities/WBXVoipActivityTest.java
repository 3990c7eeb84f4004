/*
 * Places a VoIP call from a link through the activity and a real service instance against the stub
 * telephony server. The test binds the service by hand, opens the activity with a link carrying
 * the server address and a security key, and waits for the in-call state. It then taps keypad
 * digits and checks that the server received them as DTMF, and finally hangs up. The call moves on
 * other threads and posts UI updates, so await polls while pumping the main looper.
 */
package com.sydabex.webex.activities;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.testing.StubServer;
import com.sydabex.webex.services.WBXVoipService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WBXVoipActivityTest {

    @After
    public void tearDown() {
        // The audio source is global to the shadow, so clearing it keeps the slow microphone from
        // carrying into later tests.
        ShadowAudioRecord.clearSource();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // At most 250 rounds of 20 ms sleeps, about five seconds plus looper time, before the
        // final check fails with the given label.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            // Idling runs main-thread work the call has posted, such as the state text update.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.call());
    }

    @Test
    public void aCallFromAVoipLinkConnectsSendsItsDtmfAndHangsUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A silent microphone in real time (44.1 kHz mono S16: 88 bytes a millisecond).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size / 88 ms paces reads like live capture: a 1,764-byte buffer
                    // takes 20 ms.
                    Thread.sleep(size / 88);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Every requested byte is reported as read; the buffer's contents are left as the
                // caller passed them.
                return size;
            }
        });
        // The host's part: Robolectric binds a service only to a binder that it is given.
        final WBXVoipService service = Robolectric.buildService(WBXVoipService.class).create().get();
        // The service's own binder is registered, so the activity's bindService reaches this
        // instance, and the test can query it afterwards.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WBXVoipService.class), service.onBind(null));
        final String key = StubServer.securityKey("11223344", "1111", "Paul");
        String link = "sydabex://webexVOIP?protocol=rtmp&serverAddr=" + StubServer.telephony().hostPort() + "&token=" + key
                + "&proxy=stub&attendeeID=106&isMod=false";

        final WBXVoipActivity activity = Robolectric.buildActivity(WBXVoipActivity.class,
                new Intent(app, WBXVoipActivity.class).putExtra("uri", link)).setup().get();
        final TextView state = (TextView) activity.findViewById(R.id.wbx_voip_state);
        // Both the service's connection flag and the visible state text must reach the in-call
        // state.
        await("connected", () -> service.IsVoipConnected() && state.getText().equals(app.getString(R.string.wbx_voip_in_call)));

        ViewGroup keypad = (ViewGroup) activity.findViewById(R.id.wbx_voip_keypad);
        // Buttons are matched by their label, and each match is clicked, in the order 1, 2, #.
        for (String digit : new String[] {"1", "2", "#"}) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                if (((Button) keypad.getChildAt(i)).getText().toString().equals(digit)) keypad.getChildAt(i).performClick();
            }
        }
        // The server records DTMF per security key, so it should hold the three digits in tap
        // order.
        await("DTMF at the server", () -> StubServer.telephony().dtmf(key).equals("12#"));

        activity.findViewById(R.id.wbx_voip_hang_up).performClick();
        // Hanging up must finish the activity, stop the service and clear the static uri field.
        await("disconnected", () -> activity.isFinishing() && !service.IsRunning() && WBXVoipActivity.uri == null);
    }
}
