/*
 * Makes MWPParser start an MWPShortUrl entry at each element named "string", ignoring case.
 */
package com.sydabex.common.controllers.MWPParsers;

public class MWPShortUrlParser extends MWPParser<MWPShortUrl> {

    @Override
    protected MWPShortUrl newEntry() {
        return new MWPShortUrl();
    }

    @Override
    protected String getNameOfRoot() {
        return MWPShortUrl.ROOT_NODE;
    }
}
