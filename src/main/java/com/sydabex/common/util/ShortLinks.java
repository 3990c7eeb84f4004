/*
 * Plain holder of four link and phone-number strings, all public and mutable.
 */
package com.sydabex.common.util;

public class ShortLinks {

    public String audioLink;
    public String globalNumLink;
    public String phoneNumber;
    public String webLink;
}
