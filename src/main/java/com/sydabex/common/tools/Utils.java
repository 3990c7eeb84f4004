/*
 * Stateless static helpers for strings and matching: blank and literal "null" checks, grouping
 * codes into threes, building case-insensitive matchers, and stripping script tags and line
 * breaks. Two abstract callback types describe a success path and a failure path.
 */
package com.sydabex.common.tools;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils
{
    private final static String         TAG                   = "Utils";

    /**
     * True for null or for text that trim() reduces to nothing, so "  " is empty while " a " is
     * not.
     */
    public static boolean isEmpty(String value)
    {
        if (value == null || value.trim().length() == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * A non-null value counts as null when its equals accepts the string "null", so the text
     * "null" is treated like a missing value.
     */
    public static boolean isNull(Object value)
    {
        if (value == null || value.equals("null"))
        {
            return true;
        }

        return false;
    }
        
    public static String formatPairingCode(String input)
    {
        return formatCode(input, 3);
    }
    
    public static String formatPinCode(String input)
    {
        return formatCode(input, 3);
    }

    /**
     * Splits input into groups of splitCount characters joined by single spaces, with any short
     * remainder group placed first. Input shorter than splitCount comes back unchanged, because
     * startIndex then equals its length. With 3, "1234567" has startIndex 1 and gives "1 234 567",
     * while "123456" gives "123 456". A null input throws.
     */
    private static String formatCode(String input, int splitCount)
    {
        int startIndex = input.length() % splitCount;
        if (input.length() <= startIndex)
        {
            return input;
        }

        String output = startIndex > 0 ? input.substring(0, startIndex) + " " : "";        
        int splitCountBuffer = 0;
        for(int i = startIndex; i < input.length(); i++)
        {            
            // The space is added before the next character rather than after a full group, so the
            // result never ends with a space.
            if (splitCountBuffer >= splitCount)
            {
                output = output + " ";
                splitCountBuffer = 0;
            }            
            output = output + input.charAt(i);
            splitCountBuffer ++;
        }
        
        return output;
    }
    
    /**
     * string must not be null, because toString() runs before the try in the other overload.
     */
    public static Matcher regexPattern(String regexp, StringBuffer string)
    {
        return regexPattern(regexp, string.toString());
    }
    
    /**
     * Returns the matcher before it is run, so the caller still has to call find() or matches().
     * On an invalid pattern or a null string, the exception is logged and null is returned, so
     * callers must check for null.
     */
    public static Matcher regexPattern(String regexp, String string)
    {
        Pattern pattern = null;
        try
        {
            pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(string);
            
            return matcher;            
        }
        catch(Exception ex)
        {
            Log.e(TAG, "" + ex);
            return null;
        }
    }
    
    /**
     * Removes every exact "<script>" and "</script>" and every CR and LF character. These patterns
     * hold no regex metacharacters, so replaceAll matches them literally. For example,
     * "a<script>b\r\n" becomes "ab". A null argument throws.
     */
    public static String cleanData(String data) 
    {
        data = data.replaceAll("<script>", "");
        data = data.replaceAll("</script>", "");
        data = data.replaceAll("\n", "");
        data = data.replaceAll("\r", "");
        return data;
    }
    
    
    public static abstract class Callback
    {
        public abstract void execute(Object response);
        
        public abstract void failed(Object response, Throwable error);
    }
    
    public static abstract class CallbackWithParam
    {
        public abstract void execute(Object response, Object param);
        
        public abstract void failed(Object response, Throwable error);
    }
}
