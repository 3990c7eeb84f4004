/*
 * Starts one MWPShortUrl entry per string element, and that element's text becomes the short URL.
 */
package com.sydabex.vision.controllers.MWPParsers;

public class MWPShortUrlParser extends MWPParser< MWPShortUrl > {

    @Override
    protected MWPShortUrl newEntry() {
        return new MWPShortUrl();
    }

    @Override
    protected String getNameOfRoot() {
        return MWPShortUrl.ROOT_NODE;
    }
}
