/*
 * Checks that the pull parser treats only a closesession call with true as the end of the session,
 * whether it is called on parent.main or inside a try block.
 */
package com.sydabex.vision.controllers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ParseActionPullControllerTest {

    @Test
    public void onlyTheEndOfTheSessionFlushesTheQueue() {
        ParseActionPullController parser = VisionParseActionPullController.getInstance();
        assertTrue(parser.parseCloseSessionAction("parent.main.closesession(true)"));
        assertTrue(parser.parseCloseSessionAction("try{parent.closesession(true)}catch(e){}"));
        assertFalse(parser.parseCloseSessionAction("parent.main.closesession(false)"));
        // An sT call that only names closesession doesn't count.
        assertFalse(parser.parseCloseSessionAction("sT('closesession');"));
    }
}
