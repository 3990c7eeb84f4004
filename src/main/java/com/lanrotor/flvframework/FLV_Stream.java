/*
 * Base for native-backed streams. The constructor adds each instance to a caller-supplied list,
 * locking on that list, and Close takes it out again, drops the status handler and releases the
 * native handle. Subclasses pass nativeStream to their own native calls.
 */
package com.lanrotor.flvframework;

import java.util.List;

public abstract class FLV_Stream {
	protected long nativeStream = 0;
	private List<FLV_Stream> streams = null;
	private FLV_Handler _statusHandler = null;

	/**
	 * streams must be non-null, because the constructor synchronizes on it.
	 */
	public FLV_Stream(List<FLV_Stream> streams, FLV_Handler statusHandler) {
		_statusHandler = statusHandler;
		this.streams = streams;
		synchronized (streams) {
			streams.add(this);
		}
	}

	@Override
	public void finalize() {
		try {
			Close();
		} catch (FLV_Exception e) {
		}
	}


	/**
	 * streams is cleared before the native close, so a second call, including the one from
	 * finalize, returns at the first check even if the first call threw.
	 */
	public void Close() throws FLV_Exception {
		if (streams == null) {
			return;
		}
		synchronized (streams) {
			streams.remove(this);
		}
		streams = null;
		_statusHandler = null;
		if (nativeStream == 0) {
			return;
		}
		// The handle is zeroed before the native call, so later calls on this object pass 0.
		long s = nativeStream;
		nativeStream = 0;
		String[] error = { null };
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_CloseStream(error, s));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	/* package */void setNativeStream(long i) {
		nativeStream = i;
	}
	/* package */long getNativeStream() {
		return nativeStream;
	}

	protected void statusHandler(String param) {
		// Reads the field once, so a concurrent Close that nulls it cannot cause a call on null
		// between the check and the use.
		FLV_Handler handler = _statusHandler;
		if (handler != null) {
			handler.handler(param);
		}
	}
	
	protected void SetContext(FLV_CodecContext context) throws FLV_Exception {
		String[] error = { null };
		// A null context is sent to native code as a null array.
		int[] params = (context!=null)?context.ToNative():null;
		FLV_ErrorCode result = FLV_ErrorCode.getFromValue(FLV_SetContext(error, nativeStream, params));
		if (result != FLV_ErrorCode.ERROR_OK) {
			throw new FLV_Exception(result, error[0]);
		}
	}

	private static native int FLV_CloseStream(String[] err, long nativeStream);
	
	private static native int FLV_SetContext(String[] err, long nativeStream,  int[] context);
}
