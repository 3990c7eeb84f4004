/*
 * Routes messages and exceptions to the Android log at a chosen severity, wrapping
 * android.util.Log. Each message overload first passes the message through debugFilter, then
 * writes it. The exception overloads recurse through the cause chain, logging each inner exception
 * before the outer one, and end in the message overload with the stack trace appended.
 * logStackTrace prints the current thread's stack without going through the filter.
 */
package com.sydabex.common.util;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public final class ANWDebug
{
    /**
     * Mirrors the android.util.Log priority constants; the switches below pick each Log priority
     * by case rather than through getValue.
     */
    public enum eSeverityType
    {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        ASSERT(Log.ASSERT);
        private final int value;
        eSeverityType(int i)
        {
            this.value = i;
        }
        public int getValue()
        {
            return(this.value);
        }
    }

    private final static String DEBUG_FILTER = "";

    /**
     * Returns true when its argument is null or begins with DEBUG_FILTER; the log overloads pass
     * the message here, not the tag, so a null message is always let through.
     */
    private static boolean debugFilter(String tag)
    {
        if (tag == null ||  tag.startsWith(DEBUG_FILTER))
            return(true);
        return(false);
    }

    public static void log(String tag, String msg)
    {
        if(debugFilter(msg))
        {
            // Concatenating with a string literal turns a null msg into the text "null" rather
            // than handing null to Log.
            String string = "" + msg;
            Log.v(tag, string);
        }
    }

    public static void log(String tag, String msg, eSeverityType severity)
    {
        if(debugFilter(msg))
        {
            String string = "" + msg;
            // severity must not be null, because switching on a null enum throws
            // NullPointerException.
            switch(severity)
            {
                case VERBOSE:
                    Log.println(Log.VERBOSE, tag, string);
                    break;
                case DEBUG:
                    Log.println(Log.DEBUG, tag, string);
                    break;
                case INFO:
                    Log.println(Log.INFO, tag, string);
                    break;
                case WARN:
                    Log.println(Log.WARN, tag, string);
                    break;
                case ERROR:
                    Log.println(Log.ERROR, tag, string);
                    break;
                case ASSERT:
                    Log.println(Log.ASSERT, tag, string);
                    break;
            }
        }
    }

    public static void log(String tag, Throwable throwable)
    {
        log(tag, "EXCEPTION", throwable);
    }

    public static void log(String tag, String msg, Throwable throwable)
    {
        log(tag, msg, throwable, eSeverityType.ERROR);
    }

    public static void log(String tag, Throwable throwable, eSeverityType severity)
    {
        log(tag, "EXCEPTION", throwable, severity);
    }

    public static void log(String tag, String msg, Throwable throwable, eSeverityType severity)
    {
        // A null throwable logs nothing at all, not even msg.
        if(throwable != null)
        {
            // Causes are logged before the outer exception. For an exception A caused by B, which
            // has no cause, B's entry appears first and then A's, each with its own message and
            // stack trace. For an InvocationTargetException the wrapped target is followed instead
            // of getCause.
            if (throwable instanceof InvocationTargetException)
            {
                InvocationTargetException iteE = (InvocationTargetException) throwable;
                Throwable exc = iteE.getTargetException();
                log(tag, "Inner exception: ", exc, severity);
            }
            else if (throwable.getCause() != null)
            {
                log(tag, "Inner exception: ", throwable.getCause(), severity);
            }
            String exceptionMessage = "Exception message: " + throwable.getMessage();
            log(tag, msg + " (" + exceptionMessage + ")\n" + stackTraceToString(throwable.getStackTrace()), severity);
        }
    }

    public static void logStackTrace(String tag, String msg, eSeverityType severity)
    {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        switch(severity)
        {
            case VERBOSE:
                Log.println(Log.VERBOSE, tag, msg + "\n" +  stackTraceToString(stackTraceElements));
                break;
            case DEBUG:
                Log.println(Log.DEBUG, tag, msg + "\n" +  stackTraceToString(stackTraceElements));
                break;
            case INFO:
                Log.println(Log.INFO, tag, msg + "\n" +  stackTraceToString(stackTraceElements));
                break;
            case WARN:
                Log.println(Log.WARN, tag, msg + "\n" +  stackTraceToString(stackTraceElements));
                break;
            case ERROR:
                Log.println(Log.ERROR, tag, msg + "\n" +  stackTraceToString(stackTraceElements));
                break;
            case ASSERT:
                Log.println(Log.ASSERT, tag, msg + "\n" +  stackTraceToString(stackTraceElements));
                break;
        }
    }

    /**
     * Joins the frames one per line, each ending in a newline; an empty array gives an empty
     * string.
     */
    private static String stackTraceToString(StackTraceElement[] stackTraceElements)
    {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement el : stackTraceElements)
        {
            builder.append(el.toString()).append("\n");
        }

        return builder.toString();
    }

}
