/*
 * Tells MWPParser to start a new MWPConferenceOptions entry at each ConferenceOptions element,
 * matched ignoring case.
 */
package com.sydabex.common.controllers.MWPParsers;

public class MWPConferenceOptionsParser extends MWPParser<MWPConferenceOptions>{

    @Override
    protected MWPConferenceOptions newEntry() {
        return new MWPConferenceOptions();
    }

    @Override
    protected String getNameOfRoot() {
        return MWPConferenceOptions.ROOT_NODE;
    }

}
