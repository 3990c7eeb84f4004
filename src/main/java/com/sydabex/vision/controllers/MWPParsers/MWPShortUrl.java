/*
 * Short URL reply whose text sits directly in the root element.
 */
package com.sydabex.vision.controllers.MWPParsers;

public class MWPShortUrl extends MWPEntry {

    public static final String ROOT_NODE = "string";

    public String getShortUrl() {
        return getValue( ROOT_NODE );
    }
}
