/*
 * Checks that LoginResponse reads its fields from the JSON's "d" object and takes OTMCode from the
 * settings.
 */
package com.sydabex.common.models;

import com.sydabex.common.controllers.SettingsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoginAnswersTest {

    @Test
    public void loginResponseReadsTheDObjectAndTheSettingsOTMCode() {
        SettingsController.getInstance().settings.OTMCode = "OTM1";
        // URLRedirectElements is itself a JSON string inside the JSON, and it is parsed into a
        // nested object with Host and Port.
        LoginResponse response = new LoginResponse("{\"d\":{\"SecurityKey\":\"K\",\"Logged\":true,\"IsNVS\":true,"
                + "\"URLRedirectElements\":\"{\\\"Host\\\":\\\"h2\\\",\\\"Port\\\":443}\"}}");
        assertEquals("K", response.SecurityKey);
        assertTrue(response.Logged);
        assertTrue(response.IsNVS);
        assertFalse(response.LoginError);
        // Comes from the settings value set above, not from the response text.
        assertEquals("OTM1", response.OTMCode);
        assertEquals("h2", response.urlRedirectElements.Host);
        assertEquals(443, response.urlRedirectElements.Port);

        // Without a "d" wrapper, Logged stays false even though the text says true.
        assertFalse(new LoginResponse("{\"Logged\":true}").Logged);
    }
}
