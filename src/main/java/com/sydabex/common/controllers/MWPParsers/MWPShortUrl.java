/*
 * Exposes the text of a "string" element as a short URL, or null when absent.
 */
package com.sydabex.common.controllers.MWPParsers;

public class MWPShortUrl extends MWPEntry {

    public static final String ROOT_NODE = "string";

    public String getShortUrl(){
        return this.getValue(ROOT_NODE);
    }

}
