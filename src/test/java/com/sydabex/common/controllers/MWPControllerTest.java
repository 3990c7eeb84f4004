/*
 * Checks MWPController against StubServer: a long conference link comes back shortened under the
 * host's /s/ path, and the OTM capability query answers TRUE through its callback.
 */
package com.sydabex.common.controllers;

import android.os.Looper;

import com.sydabex.common.tools.Utils;
import com.sydabex.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MWPControllerTest {

    @Test
    public void portalShortensLinksAndTellsOTMCapability() throws Exception {
        String host = StubServer.hostPort();
        // Set before either call so that both requests go to the stub host.
        SettingsController.getInstance().settings.mwpServer = host;
        String shortUrl = MWPController.getInstance().getShortUrl(RuntimeEnvironment.getApplication(), "https://" + host + "/?conference=11223344&pin=1111");
        assertTrue(shortUrl, shortUrl.startsWith("https://" + host + "/s/"));

        // A one-slot array lets the anonymous callback store its answer; null means no answer yet.
        final Object[] answer = new Object[1];
        SettingsController.getInstance().settings.confRef = "11223344";
        MWPController.getInstance().isOTMCapable(null, new Utils.Callback() {
            @Override
            public void execute(Object response) {
                answer[0] = response;
            }

            @Override
            public void failed(Object response, Throwable error) {
                answer[0] = error;
            }
        });
        // Up to 250 rounds of 20 ms, about 5 s, each round idling the main looper. A failure
        // stores the Throwable, so the assertion then shows the error instead of TRUE.
        for (int i = 0; i < 250 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Boolean.TRUE, answer[0]);
    }
}
