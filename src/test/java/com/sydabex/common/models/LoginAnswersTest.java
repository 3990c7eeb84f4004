package com.sydabex.common.models;

import android.util.Xml;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumberListParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoginAnswersTest {

    @Test
    public void loginResponseReadsTheDObjectAndTheSettingsOTMCode() {
        SettingsController.getInstance().settings.OTMCode = "OTM1";
        LoginResponse response = new LoginResponse("{\"d\":{\"SecurityKey\":\"K\",\"Logged\":true,\"IsNVS\":true,"
                + "\"URLRedirectElements\":\"{\\\"Host\\\":\\\"h2\\\",\\\"Port\\\":443}\"}}");
        assertEquals("K", response.SecurityKey);
        assertTrue(response.Logged);
        assertTrue(response.IsNVS);
        assertFalse(response.LoginError);
        assertEquals("OTM1", response.OTMCode);
        assertEquals("h2", response.urlRedirectElements.Host);
        assertEquals(443, response.urlRedirectElements.Port);

        assertFalse(new LoginResponse("{\"Logged\":true}").Logged);
    }

    @Test
    public void ddiPhoneListParsesIntoNumbers() throws Exception {
        DDIPhoneNumberListParser parser = new DDIPhoneNumberListParser();
        Xml.parse("<ArrayOfAudioAccessNumber xmlns=\"http://tempuri.org/\">"
                + "<AudioAccessNumber><PhoneNumber>+33 1 00 00 00 01</PhoneNumber><Country>France</Country>"
                + "<CountryCode>FR</CountryCode><Type>Local</Type></AudioAccessNumber>"
                + "<PhoneNumber>outside</PhoneNumber>"
                + "<AudioAccessNumber><PhoneNumber>+1 555 0100</PhoneNumber><Country>USA</Country><Type>TollFree</Type></AudioAccessNumber>"
                + "</ArrayOfAudioAccessNumber>", parser);
        List<DDIPhoneNumber> numbers = parser.getEntries();
        assertEquals(2, numbers.size());
        assertEquals("+33 1 00 00 00 01", numbers.get(0).getPhoneNumber());
        assertEquals("FR", numbers.get(0).getCountryCode());
        assertEquals("TollFree", numbers.get(1).getType());
        assertNull(numbers.get(1).getCountryCode());
    }
}
