/*
 * Holds one boolean element's text, read as true only for "true" in any letter case.
 */
package com.sydabex.common.controllers.MWPParsers;

public class MWPBoolean extends MWPEntry {

    public static final String ROOT_NODE = "boolean";

    public boolean getBoolean(){
        return Boolean.parseBoolean(this.getValue(ROOT_NODE));
    }

}
