package com.sydabex.anywhere.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The Class ANWUncaughtExceptionHandler
 */
public class ANWUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/** The default uncaught exception handler. */
	private  Thread.UncaughtExceptionHandler defaultUEH;
	
	private static final String TAG = ANWUncaughtExceptionHandler.class.getSimpleName();
	
	/**
	 * Instantiates a new ANWUncaughtExceptionHandler.
	 */
	public ANWUncaughtExceptionHandler() {
		// Captures whatever default handler was installed before this one is constructed. Uncaught
		// exceptions are forwarded to it after logging.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	/* 
	 * if any exception is thrown, this method will be invoked to be
	 * handled locally.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		
		//print the logcat callstack
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// The full stack trace is rendered to a single string, so it lands in one log entry.
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		
        // Logged before forwarding, so the trace is written even if the default handler ends the
        // process.
        Log.e(TAG, "Uncaught exception: " + stacktrace);
        
        //call default exception handler
        defaultUEH.uncaughtException(t, e);
	}

}
