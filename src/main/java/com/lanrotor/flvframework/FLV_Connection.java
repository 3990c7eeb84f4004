package com.lanrotor.flvframework;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to an FMS server.
 */
public class FLV_Connection
{
	private FLV_Logger _logger;
	private FLV_Handler _statusHandler;
	/**
	 * 0 means no native connection. Close resets it to 0, so a second Close, or the finalizer
	 * after Close, skips the native free.
	 */
	private long nativeConnection = 0;
	/**
	 * Handed to every stream made by Publish and Play. Close locks on this list object, so other
	 * code that changes it should lock on the same object.
	 */
	private List<FLV_Stream> streams = new ArrayList<FLV_Stream>();

	static
	{
		/*
		 * Load all the libs in the correct order.
		 */
		System.loadLibrary("c++_shared");
		System.loadLibrary("avutil-55");
		System.loadLibrary("swresample-2");
		System.loadLibrary("swscale-4");
		System.loadLibrary("avcodec-57");
		System.loadLibrary("avformat-57");
		System.loadLibrary("postproc-54");
		System.loadLibrary("avfilter-6");
		System.loadLibrary("avdevice-57");
		System.loadLibrary("FlvFramework");
	}

	/**
	 * Constructor of connection to a FMS Server
	 *
	 * @param logger Handler that will receive log messages about the connection
	 * @param uri URI to the server
	 * @param proxy Description of proxy if being used, null if no proxy required.
	 * @param statusHandler Called for status messages from the server
	 * @throws FLV_Exception if unable to create connection
	 */
	public FLV_Connection(FLV_Logger logger, String uri, FLV_Proxy proxy, FLV_Handler statusHandler) throws FLV_Exception
	{
		_logger = logger;
		_statusHandler = statusHandler;
		// One-element arrays are out-parameters for the native call. exception[0] receives an
		// error message and nativeConnectionRef[0] receives the handle.
		String[] exception = new String[] {null};
		long[] nativeConnectionRef = new long[] {0};
		/*
		 * The native code calls back the "logger" and "statusHandler" methods by name.
		 */
		final FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_Connect(exception, this, "logger", uri, proxy == null ? null : proxy.ToNative(), "statusHandler", nativeConnectionRef));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
		// The handle is stored only after success. On failure nativeConnection stays 0, so a later
		// Close or finalize frees nothing natively.
		nativeConnection = nativeConnectionRef[0];
	}

	/**
	 * Finalize (called by Java, not C++) to close connection if thrown away
	 */
	public void finalize()
	{
		// The JVM ignores any exception thrown out of finalize, so only FLV_Exception is caught
		// here.
		try
		{
			Close();
		}
		catch (FLV_Exception e)
		{
			// Ignore - just a safety net
		}
	}

	/**
	 * Close the connection.
	 * The finalizer will call this if forgotten.
	 *
	 * @throws FLV_Exception if can't close
	 */
	public void Close() throws FLV_Exception
	{
		Object[] streamsCopy;
		// Copy and clear under the lock, then close outside it. The lock is not held during native
		// calls, and a repeated Close finds the list empty.
		synchronized(streams)
		{
			streamsCopy = streams.toArray();
			streams.clear();
		}
		for (int i = 0; i < streamsCopy.length; i++)
		{
			((FLV_Stream) streamsCopy[i]).Close();
		}

		if (nativeConnection != 0)
		{
			// The field is cleared before the native call, so the handle is freed at most once,
			// even when FLV_Close fails.
			final long nativeConnection = this.nativeConnection;
			this.nativeConnection = 0;
			String[] exception = new String[] {null};
			FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_Close(exception, nativeConnection));
			if (errorCode != FLV_ErrorCode.ERROR_OK)
			{
				throw new FLV_Exception(errorCode, exception[0]);
			}
		}
	}

	/**
	 * Logger callback for JNI code
	 *
	 * @param logLevel Log level of message
	 * @param msg Message
	 */
	private void logger(int logLevel, String msg)
	{
		// Private and never called from Java. The native side finds it by the name "logger" and
		// the (int, String) signature given in the constructor, so renaming it or changing the
		// signature breaks logging.
		FLV_LogLevel level = FLV_LogLevel.getFromValue(logLevel);
		if (_logger != null) _logger.handler(level, msg);
	}

	/**
	 * Callback for status messages from the FMS server
	 *
	 * @param msg The status message.
	 */
	private void statusHandler(String msg)
	{
		// Looked up by native code by the name "statusHandler" with a single String argument. Keep
		// the name and signature as they are.
		if (_statusHandler != null) _statusHandler.handler(msg);
	}

	/**
	 * Method to call on the server.
	 *
	 * @param method Name of method.
	 * @param param JSON encoded parameters.
	 * @param callback Message returned from the server and the data to pass to
	 *             this callback is the whatever data the server specifies.
	 * @throws FLV_Exception thrown if can't call the method
	 */
	public void Call(String method, String param, FLV_Handler callback) throws FLV_Exception
	{
		// Every native wrapper follows this pattern: the int result maps to FLV_ErrorCode by
		// position, and on failure exception[0] holds the message for the thrown FLV_Exception.
		String[] exception = new String[] {null};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_Call(exception, nativeConnection, method, param, callback));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
	}

	/**
	 * Add a callback handler for a server message
	 *
	 * @param method Name of method.
	 * @param callback Message returned from the server and the data to pass to
	 *             the callback.
	 * @throws FLV_Exception thrown if can't add the callback
	 */
	public void AddCallbackHandler(String method, FLV_Handler callback) throws FLV_Exception
	{
		String[] exception = new String[] {null};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_AddCallbackHandler(exception, nativeConnection, method, callback));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
	}

	/**
	 * Remove a callback handler.
	 *
	 * @param method Name of the method type that was supplied for adding the handler.
	 * @param callback The handler to remove, must be the original handler object
	 *      registered for.
	 * @throws FLV_Exception if unable to remove the callback
	 */
	public void RemoveCallbackHandler(String method, FLV_Handler callback) throws FLV_Exception
	{
		String[] exception = new String[] {null};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_RemoveCallbackHandler(exception, nativeConnection, method, callback));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
	}

	/**
	 * Initiate a publish to this connection.
	 *
	 * @param name Name to assign to published stream.
	 * @param statusHandler Called to report status of publish.
	 * @param audioParams Parameters of audio.
	 * @param videoParams Parameters of video.
	 * @return stream.
	 * @throws FLV_Exception thrown if unable to publish
	 */
	public FLV_PublishStream Publish(String name, FLV_Handler statusHandler, FLV_CodecContext audioParams, FLV_CodecContext videoParams) throws FLV_Exception
	{
		// The stream is created before the native call so it can be passed in as the handler
		// context. Every failure path below closes it before the exception leaves.
		FLV_PublishStream stream = new FLV_PublishStream(streams, statusHandler);
		try
		{
			String[] exception = new String[] {null};
			long[] nativeStream = new long[] {0};
			// The same method name as the connection's own callback, this time for the native side
			// to call on the stream object.
			FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_Publish(exception, nativeConnection, stream, name, "statusHandler",
			                                             audioParams == null ? null : audioParams.ToNative(),
			                                             videoParams == null ? null : videoParams.ToNative(),
			                                             nativeStream));
			if (errorCode != FLV_ErrorCode.ERROR_OK)
			{
				throw new FLV_Exception(errorCode, exception[0]);
			}
			// The handle is set only after success. A stream closed on a failure path never holds
			// a native handle.
			stream.setNativeStream(nativeStream[0]);
			return stream;
		}
		catch(FLV_Exception e)
		{
			stream.Close();
			throw e;
		}
		catch(Exception e)
		{
			// Any other exception is wrapped as ERROR_UNKNOWN, with the original kept as the
			// cause. For example, audioParams with a null codec field makes ToNative throw
			// NullPointerException, which ends up here.
			stream.Close();
			throw new FLV_Exception(FLV_ErrorCode.ERROR_UNKNOWN, "Unhandled exception in Publish wrapper", e);
		}
	}

	/**
	 * Play a stream.
	 *
	 * @param name Name of stream.
	 * @param statusHandler Called to report status of play.
	 * @param params Parameters of stream.
	 * @return stream.
	 * @throws FLV_Exception if unable to play
	 */
	public FLV_PlayStream Play(String name, FLV_Handler statusHandler, FLV_CodecContext params) throws FLV_Exception
	{
		// Same lifecycle as Publish: create the stream first, attach the handle only on success,
		// close it on any failure.
		FLV_PlayStream stream = new FLV_PlayStream(streams, statusHandler);
		try
		{
			String[] exception = new String[] {null};
			long[] nativeStream = new long[] {0};
			FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_Play(exception, nativeConnection, stream, name, "statusHandler",
			                                             params == null ? null : params.ToNative(),
			                                             nativeStream));
			if (errorCode != FLV_ErrorCode.ERROR_OK)
			{
				throw new FLV_Exception(errorCode, exception[0]);
			}
			stream.setNativeStream(nativeStream[0]);
			return stream;
		}
		catch(FLV_Exception e)
		{
			stream.Close();
			throw e;
		}
		catch(Exception e)
		{
			stream.Close();
			throw new FLV_Exception(FLV_ErrorCode.ERROR_UNKNOWN, "Unhandled exception in Play wrapper", e);
		}
	}

	/**
	 * Set the squeezing parameters.
	 *
	 * @param bufferLength Buffer length in milliseconds.
	 * @param cutRate Cut rate for mouth to ear latency.
	 * @param discardThresholdMs Threshold in milliseconds for discarding frames.
	 * @throws FLV_Exception if cannot set
	 */
	public void SetSqueezingParameters(int bufferLength, int cutRate, int discardThresholdMs) throws FLV_Exception
	{
		String[] exception = new String[] {null};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_SetSqueezingParameters(exception, nativeConnection, bufferLength, cutRate, discardThresholdMs));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
	}

	/**
	 * Initialise the loop back unit.
	 *
	 * The loopback must be Released after use.
	 *
	 * @param audioParams Audio parameters or null if none.
	 * @param videoParams Video parameters or null if none.
	 * @param loopBackDepth Depth of the loop back.
	 * @return a handle that is used for calling LoopBack
	 * @throws FLV_Exception If a failure occurs during initialisation of the loop back.
	 */
	public static Object LoopBackInit(FLV_CodecContext audioParams, FLV_CodecContext videoParams, int loopBackDepth) throws FLV_Exception
	{
		// Static and independent of any connection. Each handle must later go to LoopBackRelease.
		String[] exception = new String[] {null};
		long[] nativeLoopBack = new long[] {0};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_LoopBackInit(exception,
			audioParams == null ? null : audioParams.ToNative(),
			videoParams == null ? null : videoParams.ToNative(),
			loopBackDepth,
			nativeLoopBack));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
		// The native handle is boxed as a Long behind Object. LoopBack and LoopBackRelease cast it
		// back, so any other object throws ClassCastException and null throws NullPointerException
		// on unboxing.
		return new Long(nativeLoopBack[0]);
	}

	/**
	 * Write one packet of data to the loop back, and read in one packet.
	 *
	 * @param loopBack Handle returned by LoopBackInit.
	 * @param packet Packet to write.
	 * @param control Control value for the loop back.
	 * @param reportId The id of the report to create at this time (if appropriate).
	 * @return The packet returned by the loop back.
	 * @throws FLV_Exception if can't loopback
	 */
	static public byte[] LoopBack(Object loopBack, byte[] packet, byte control, byte reportId) throws FLV_Exception
	{
		String[] exception = new String[] {null};
		// reply[0] is filled by the native call, and its content is returned as it is.
		byte[][] reply = new byte[1][];
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_LoopBack(exception, (Long)loopBack, packet, reply, control, reportId));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
		return reply[0];
	}

	/**
	 * Release the loop back.
	 *
	 * @param loopBack Pointer returned by LoopBackInit.
	 * @throws FLV_Exception if can't release the loopback
	 */
	public static void LoopBackRelease(Object loopBack) throws FLV_Exception
	{
		String[] exception = new String[] {null};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_LoopBackRelease(exception, (Long)loopBack));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
	}

	/**
	 * The JNI symbol names come from the package, class and method names, so renaming any of them
	 * breaks linking. Each method returns an FLV_ErrorCode position and writes its message into
	 * err[0].
	 */
	private static native int FLV_Connect(java.lang.String[] err, FLV_Connection conn, java.lang.String loggerName, java.lang.String uri, java.lang.Object[] proxyDescription, java.lang.String statusHandler, long[] nativeConn);
	private static native int FLV_Close(java.lang.String[] err, long nativeConn);
	private static native int FLV_Call(java.lang.String[] err, long nativeConn, java.lang.String method, java.lang.String json, java.lang.Object callback);
	private static native int FLV_AddCallbackHandler(java.lang.String[] err, long nativeConn, java.lang.String method, java.lang.Object callback);
	private static native int FLV_RemoveCallbackHandler(java.lang.String[] err, long nativeConn, java.lang.String method, java.lang.Object callback);
	private static native int FLV_Publish(java.lang.String[] err, long nativeConn, FLV_Stream handlerContext, java.lang.String streamName, java.lang.String statusHandler, int[] audioCodecContext, int[] videoCodecContext, long[] nativeStream);
	private static native int FLV_Play(java.lang.String[] err, long nativeConn, FLV_Stream handlerContext, java.lang.String streamName, java.lang.String statusHandler, int[] codecContext, long[] nativeStream);
	private static native int FLV_SetSqueezingParameters(java.lang.String[] err, long nativeConn, int bufferLength, int cutRate, int discardThresholdMs);
	private static native int FLV_LoopBackInit(java.lang.String[] err, int[] audioCodecContext, int[] videoCodecContext, int depth, long[] nativeLoopBack);
	private static native int FLV_LoopBack(java.lang.String[] err, long nativeLoopBack, byte[] packet, byte[][] reply, byte control, byte reportId);
	private static native int FLV_LoopBackRelease(java.lang.String[] err, long nativeLoopBack);
}
