/*
 * Checks that ANWUrlParameters.toCryptedString hides the values it is given, and that its output,
 * URL-encoded as a link would carry it, parses back into the same three name and value pairs.
 */
package com.sydabex.common.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ANWUrlParametersTest {

    @Test
    public void cryptedLinkParameterDecodesBackToItsFields() throws Exception {
        String p = ANWUrlParameters.toCryptedString(new String[]{"conference", "123456", "pin", "7890", "name", "Zoé"});
        assertFalse(p.contains("123456"));
        // The constructor gets the URL-encoded form and must undo that encoding. The accented name
        // checks that UTF-8 text comes back intact.
        ANWUrlParameters parameters = new ANWUrlParameters(URLEncoder.encode(p, "UTF-8"));
        assertEquals(3, parameters.size());
        assertEquals("123456", parameters.getValue("conference"));
        assertEquals("7890", parameters.getValue("pin"));
        assertEquals("Zoé", parameters.getValue("name"));
    }
}
