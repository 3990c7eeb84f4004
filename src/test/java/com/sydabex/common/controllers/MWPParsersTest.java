package com.sydabex.common.controllers;

import android.util.Xml;

import com.sydabex.common.controllers.MWPParsers.MWPBooleanParser;
import com.sydabex.common.controllers.MWPParsers.MWPConferenceOptions;
import com.sydabex.common.controllers.MWPParsers.MWPConferenceOptionsParser;
import com.sydabex.common.controllers.MWPParsers.MWPParser;
import com.sydabex.common.controllers.MWPParsers.MWPShortUrlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MWPParsersTest {

    private static <P extends MWPParser<?>> P parse(P parser, String xml) throws Exception {
        Xml.parse(xml, parser);
        return parser;
    }

    @Test
    public void shortUrlIsTheRootText() throws Exception {
        MWPShortUrlParser p = parse(new MWPShortUrlParser(),
                "<?xml version=\"1.0\"?><string xmlns=\"http://tempuri.org/\">https://host/s?c=1</string>");
        assertEquals("https://host/s?c=1", p.getEntry().getShortUrl());
    }

    @Test
    public void conferenceOptionsReadChildrenAndOnlyLowercaseTrue() throws Exception {
        MWPConferenceOptions o = parse(new MWPConferenceOptionsParser(),
                "<ConferenceOptions><Success>true</Success><IsWebAllowed>True</IsWebAllowed>"
                        + "<IsAudioAllowed>true</IsAudioAllowed><BrandedUrl>b.example</BrandedUrl></ConferenceOptions>").getEntry();
        assertTrue(o.getSuccess());
        assertFalse(o.getIsWebAllowed());
        assertTrue(o.getIsAudioAllowed());
        assertFalse(o.getIsVideoAllowed());
        assertEquals("b.example", o.getBrandedUrl());
    }

    @Test
    public void booleanIgnoresCase() throws Exception {
        assertTrue(parse(new MWPBooleanParser(), "<boolean>True</boolean>").getEntry().getBoolean());
        assertFalse(parse(new MWPBooleanParser(), "<boolean>no</boolean>").getEntry().getBoolean());
    }
}
