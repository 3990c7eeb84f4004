/*
 * Binds the generic SAX parser to conference-options replies: each ConferenceOptions element
 * starts a fresh MWPConferenceOptions entry that collects its child values.
 */
package com.sydabex.vision.controllers.MWPParsers;

public class MWPConferenceOptionsParser extends MWPParser< MWPConferenceOptions > {

    /*
        Override methods
     */

    @Override
    protected MWPConferenceOptions newEntry() {
        return new MWPConferenceOptions();
    }

    @Override
    protected String getNameOfRoot() {
        return MWPConferenceOptions.ROOT_NODE;
    }
}
