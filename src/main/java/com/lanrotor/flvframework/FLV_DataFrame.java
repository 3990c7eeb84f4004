package com.lanrotor.flvframework;

/**
 *
 * An abstract class that wraps a native data frame.
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class FLV_DataFrame
{
	/**
	 * Handle to the native data frame
	 */
	protected long nativeDataFrame = 0;

	/**
	 * Size in bytes of the buffer used to fill a frame
	 */
	protected int bufferSizePerChannel = 0;

	/**
	 * Finalize.
	 * Removes the native object.
	 */
	public void finalize()
	{
		try
		{
			Dispose();
		}
		catch(FLV_Exception e)
		{
			//Ignore this exception
		}
	}

	/**
	 * This removes the native object.
	 * @throws FLV_Exception if the native object can't be freed
	 */
	public void Dispose() throws FLV_Exception
	{
		// 0 means not created or already freed. The field is cleared before the native free, so a
		// second Dispose, or finalize after Dispose, does nothing.
		if (nativeDataFrame != 0)
		{
			final long nativeDataFrame = this.nativeDataFrame;
			this.nativeDataFrame = 0;
			String[] exception = new String[] {null};
			FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_DataFrameFree(exception, nativeDataFrame));
			if (errorCode != FLV_ErrorCode.ERROR_OK)
			{
				throw new FLV_Exception(errorCode, exception[0]);
			}
		}
	}

    /**
     * Only used to pass to native code so that we have a way of accessing the native data frame
     * @internal
     * @return handle to native data frame
     */
	long getNativeDataFrame()
    {
        // Returns 0 after Dispose, and the other methods pass that 0 to native code as it is.
        return nativeDataFrame;
    }

	/**
	 * Append data to the DataFrame
	 *
	 * @param otherData Data to append
	 * @throws FLV_Exception if unable to append
	 */
	public void Append(byte[] otherData) throws FLV_Exception
	{
		String[] exception = new String[] {null};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_DataFrameAppend(exception, nativeDataFrame, otherData));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
	}

	/**
	 * Get the data from the DataFrame
	 *
	 * @return Data of the frame
	 * @throws FLV_Exception if unable to get data
	 */
	public byte[] GetData() throws FLV_Exception
	{
		String[] exception = new String[] {null};
		byte[][] data = new byte[1][];
		// Preallocated with bufferSizePerChannel bytes. Whatever array the native call leaves in
		// data[0] is returned. A microphone frame built from 1920 bytes preallocates 1920.
		data[0] = new byte[bufferSizePerChannel];
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_DataFrameGetData(exception, nativeDataFrame, data));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
		return data[0];
	}

	/**
	 * Get the number of frame elements.
	 *
	 * @return number of frame elements
	 * @throws FLV_Exception if unable to get count
	 */
	public long GetCount() throws FLV_Exception
	{
		String[] exception = new String[] {null};
		// Out-parameter filled by the native call. The count is a long and is returned without
		// conversion.
		long[] count = new long[] {0};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_DataFrameGetCount(exception, nativeDataFrame, count));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
		return count[0];
	}

	/**
	 * Get the number of frame elements per channels.
	 *
	 * @return number of frame elements per channels.
	 * @throws FLV_Exception if unable to get the count
	 */
	public long GetCountPerChannels() throws FLV_Exception
	{
		String[] exception = new String[] {null};
		long[] countPerChannel = new long[] {0};
		FLV_ErrorCode errorCode = FLV_ErrorCode.getFromValue(FLV_DataFrameGetCountPerChannels(exception, nativeDataFrame, countPerChannel));
		if (errorCode != FLV_ErrorCode.ERROR_OK)
		{
			throw new FLV_Exception(errorCode, exception[0]);
		}
		return countPerChannel[0];
	}

	/**
	 * Same contract as the other wrappers: the result is an FLV_ErrorCode position and the message
	 * goes into err[0].
	 */
	private static native int FLV_DataFrameFree(java.lang.String[] err, long nativeDataFrame);
	private static native int FLV_DataFrameAppend(java.lang.String[] err, long nativeDataFrame, byte[] otherData);
	private static native int FLV_DataFrameGetData(java.lang.String[] err, long nativeDataFrame, byte[][] data);
	private static native int FLV_DataFrameGetCount(java.lang.String[] err, long nativeDataFrame, long[] count);
	private static native int FLV_DataFrameGetCountPerChannels(java.lang.String[] err, long nativeDataFrame, long[] countPerChannels);
}
