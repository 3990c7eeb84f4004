/*
 * Runs one HttpURLConnection exchange on whatever thread calls run and turns each stage into a
 * Message: start, upload of a string or an entity body, reading the status, headers and body, then
 * success, failure or exception, and finally finish. Messages go through a ResponderHandler bound
 * to the constructing thread's Looper, or are handled inline when that thread had none. run reads
 * connection, outputString, httpEntity and httpClientManager, so these are filled in before it
 * starts. Subclasses supply onSuccess and both onFailure variants and may override the other
 * hooks.
 */
package com.sydabex.common.tools.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sydabex.common.util.ANWDebug;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Runs a request on the given connection and forwards its events (start,
 * progress, success, failure, finish) to the callbacks, through the looper of
 * the creating thread when it has one.
 */
public abstract class HttpResponseHandler implements Runnable,
		ResponseHandlerInterface {
	private static final String TAG = "HttpResponseHandler";
	protected static final int SUCCESS_MESSAGE = 0;
	protected static final int FAILURE_MESSAGE = 1;
	protected static final int FAILURE_EXCEPTION = 2;
	protected static final int START_MESSAGE = 3;
	protected static final int FINISH_MESSAGE = 4;
	protected static final int PROGRESS_MESSAGE = 5;

	/**
	 * Chunk size for readFrom; it is static and not final, so a change applies to every instance.
	 */
	protected static int BUFFER_SIZE = 4096;

	// OUTPUT CONTENT Data
	public String outputString = null;
	public HttpEntity httpEntity = null;
	// Threading
	public CommonUrlRequests httpClientManager = null;
	public HttpURLConnection connection = null;
	/**
	 * Stays null when the constructing thread has no Looper; callbacks then run on the thread that
	 * calls run.
	 */
	private Handler handler;

	public HttpResponseHandler() {
		if (Looper.myLooper() != null) {
			handler = new ResponderHandler(this);
		}
	}

	public void onStart() {

	}

	public void onProgress(int finished, int total) {

	}

	public void onFinish() {

	}

	/**
	 * Called with the response stream before it is read; return true to have
	 * it read and passed to {@link #onSuccess}
	 */
	public boolean onSuccessStream(int statusCode,
			Map<String, List<String>> headers, InputStream responseBody) {
		// The default returns true, so the body is read and delivered through onSuccess.
		return true;
	}

	/**
	 * Convert stream to byte[], use {@link #onSuccessStream} OR
	 * {@link #onSuccess} as endpoint
	 */
	protected byte[] readFrom(InputStream bufferedInputStream, int nTotalSize)
			throws IOException {
		// A null stream gives an empty array, so callers never receive null from here.
		if (bufferedInputStream == null)
			return new byte[] {};

		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		byte[] smallBuffer = new byte[BUFFER_SIZE];
		int bytesRead = -1;

		while ((bytesRead = bufferedInputStream.read(smallBuffer, 0,
				smallBuffer.length)) != -1) {
			byteBuffer.write(smallBuffer, 0, bytesRead);

			// Progress reports each chunk's size, not a running total: a 10000-byte body read 4096
			// bytes at a time reports 4096, 4096, then 1808, each against nTotalSize.
			sendProgressMessage(bytesRead, nTotalSize);
		}

		byteBuffer.flush();
		byteBuffer.close();

		return byteBuffer.toByteArray();
	}

	protected void writeFile() throws IOException {
		DataOutputStream writer = new DataOutputStream(
				connection.getOutputStream());

		InputStream httpEntityStream = httpEntity.getContent();
		try {
		// The size is taken from available() once, before the upload, and every progress report is
		// measured against it.
		final int fullSize = httpEntityStream.available();
		int availableData = fullSize;
		int bufferSize = Math.min(availableData, 1024);
		int toUpload = -1;
		byte[] buffer = new byte[bufferSize];

		// read file and write it into form...
		toUpload = httpEntityStream.read(buffer, 0, bufferSize);

		// The loop stops when read returns 0 or -1; a zero buffer size from available() makes read
		// return 0.
		while (toUpload > 0) {
			writer.write(buffer, 0, toUpload);

			// Progress is the bytes consumed so far: with fullSize 3000, after the first 1024-byte
			// chunk available() is 1976, giving 1024 of 3000.
			availableData = httpEntityStream.available();
			bufferSize = Math.min(availableData, 1024);
			toUpload = httpEntityStream.read(buffer, 0, bufferSize);

			// Update onProgress
			sendProgressMessage(fullSize - availableData, fullSize);
		}

		// Ends the body with a line break and the closing multipart boundary.
		writer.writeBytes("\r\n");
		final String boundary = "*****";
		writer.writeBytes("--" + boundary + "--" + "\r\n");

		} finally {
			httpEntityStream.close();
		}
		writer.flush();
	}

	@Override
	public void run() {
		try {
			// Start is sent before any I/O, so onStart comes before any progress.
			sendStartMessage();

			// Write string or entity into output buffer - else nothing
			if (outputString != null) {
				OutputStreamWriter outputWriter = new OutputStreamWriter(
						connection.getOutputStream());
				outputWriter.write(outputString);
				outputWriter.flush();
			} else if (httpEntity != null) {
				writeFile();
			}

			// Read response from server
			int nStatusCode = connection.getResponseCode();
			// getContentLength gives -1 when the length is unknown, and that value is passed on as
			// the progress total.
			int nTotalSize = connection.getContentLength();
			Map<String, List<String>> headerFields = connection
					.getHeaderFields();

			// Check if response is not a error
			if (nStatusCode >= 200 && nStatusCode < 300) {
				InputStream inputStream = connection.getInputStream();

				// Returning false means the subclass used the stream itself, so no success message
				// is sent, but the stream is still closed below.
				if (onSuccessStream(nStatusCode, headerFields, inputStream)) {
					byte[] buffer = readFrom(inputStream, nTotalSize);
					sendSuccessMessage(nStatusCode, headerFields, buffer);
				}

				inputStream.close();
			} else {
				Log.w(TAG, "error in response : " + nStatusCode);

				// getErrorStream can return null when there is no body, and onFailure then
				// receives a null buffer.
				InputStream inErrorstream = connection.getErrorStream();
				byte[] buffer = null;

				if (inErrorstream != null) {
					buffer = readFrom(inErrorstream, nTotalSize);
					inErrorstream.close();
				}

				sendFailureMessage(nStatusCode, headerFields, buffer);
			}

		} catch (Exception e) {
			// Every exception lands here, including one from a null connection.
			sendFailureException(e);
		} finally {
			try {
				// Finish is attempted on every path, so onFinish follows success, failure or
				// exception.
				sendFinishMessage();
			} catch (Exception io) {
				io.printStackTrace();
			}
		}
	}

	public abstract void onSuccess(int statusCode,
			Map<String, List<String>> fields, byte[] bufferOut);

	public abstract void onFailure(int statusCode,
			Map<String, List<String>> fields, byte[] bufferOut);

	public abstract void onFailure(Throwable ex);

	// Protected override

	final public void sendProgressMessage(int finished, int total) {
		sendMessage(obtainMessage(PROGRESS_MESSAGE, new Object[] { finished,
				total }));

	}

	@Override
	final public void sendSuccessMessage(int nStatusCode,
			Map<String, List<String>> fieldsOut, byte[] response) {
		sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { nStatusCode,
				fieldsOut, response }));
	}

	@Override
	final public void sendFailureMessage(int nStatusCode,
			Map<String, List<String>> fieldsOut, byte[] responseBody) {

		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { nStatusCode,
				fieldsOut, responseBody }));
	}

    @Override
    final public void sendFailureException(Throwable ex) {
        // If the manager is missing or disposed, the check itself calls onFailure with
        // HttpClientManagerDisposedException on this thread, and the caught exception is not
        // delivered.
        if (checkHttpClientManager())
            sendMessage(obtainMessage(FAILURE_EXCEPTION, new Object[] { ex }));
    }

	@Override
	final public void sendStartMessage() {
		sendMessage(obtainMessage(START_MESSAGE, null));
	}

	@Override
	final public void sendFinishMessage() {
		sendMessage(obtainMessage(FINISH_MESSAGE, null));
	}

	// Classes

	public static class HttpClientManagerDisposedException extends Exception {

		public HttpClientManagerDisposedException() {
			super("Connection cancelled");
		}
	}

	public boolean checkHttpClientManager() {

		if (httpClientManager == null || httpClientManager.isDisposed()) {
			onFailure(new HttpClientManagerDisposedException());
			return false;
		}

		return true;
	}

	/**
     * Handler passing messages to the responder it holds weakly
     */
    static class ResponderHandler extends Handler {
        /**
         * The weak reference keeps queued messages from holding the responder in memory.
         */
        private final WeakReference<HttpResponseHandler> mResponder;
        
        ResponderHandler(HttpResponseHandler responder) {
            mResponder = new WeakReference<HttpResponseHandler>(responder);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                HttpResponseHandler handler = mResponder.get();
                
                if (handler != null) {
                    handler.handleMessage(msg);
                } else {
                    // Once the responder has been collected, the message is logged and dropped.
                    ANWDebug.log("ResponderHandler", "Message was not handle because service is null - msg: " + msg, ANWDebug.eSeverityType.ERROR);
                }
            } catch (Exception e) {
                ANWDebug.log("ResponderHandler", e);
            }
        }
    }

	@SuppressWarnings("unchecked")
	protected void handleMessage(Message msg) {
		try {
			Object[] argResponse;

			// Success, failure and exception are delivered only while the manager passes
			// checkHttpClientManager; start, finish and progress are always delivered.
			switch (msg.what) {
			case SUCCESS_MESSAGE:
				if (checkHttpClientManager()) {
					argResponse = (Object[]) msg.obj;

					if (argResponse != null && argResponse.length >= 3) {

						onSuccess((Integer) argResponse[0],
								(Map<String, List<String>>) argResponse[1],
								(byte[]) argResponse[2]);
					} else {
						Log.e(TAG,
								"SUCCESS_MESSAGE didn't got enough params");
					}
				}
				break;
			case FAILURE_MESSAGE:
				if (checkHttpClientManager()) {
					argResponse = (Object[]) msg.obj;

					if (argResponse != null && argResponse.length >= 3) {

						onFailure((Integer) argResponse[0],
								(Map<String, List<String>>) argResponse[1],
								(byte[]) argResponse[2]);
					} else {
						Log.e(TAG,
								"FAILURE_MESSAGE didn't get enough params");
					}
				}
				break;
			case FAILURE_EXCEPTION:
				if (checkHttpClientManager()) {
					argResponse = (Object[]) msg.obj;

					if (argResponse != null && argResponse.length >= 1) {

						onFailure((Throwable) argResponse[0]);
					} else {
						Log.e(TAG,
								"FAILURE_EXCEPTION didn't get enough params");
					}
				}
				break;
			case START_MESSAGE:
				onStart();
				break;
			case FINISH_MESSAGE:
				onFinish();
				// The connection is released after onFinish, so subclasses can still use it inside
				// that callback.
				CommonUrlRequests.getInstance().removeConnection(connection);
				connection.disconnect();
				break;
			case PROGRESS_MESSAGE:
				argResponse = (Object[]) msg.obj;
				if (argResponse != null && argResponse.length >= 2) {
					try {
						// Errors from a custom onProgress are logged here and do not stop the
						// transfer.
						onProgress((Integer) argResponse[0], (Integer) argResponse[1]);
					} catch (Throwable t) {
						Log.e(TAG,
								"custom onProgress contains an error", t);
					}
				} else {
					Log.e(TAG,
							"PROGRESS_MESSAGE didn't got enough params");
				}
				break;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	protected void sendMessage(Message msg) {
		if (handler != null) {
			// A message sent from an interrupted thread is dropped, including finish, so onFinish
			// and the connection release do not happen then.
			if (!Thread.currentThread().isInterrupted()) { 
				handler.sendMessage(msg);
			}
		} else {
			// With no Looper, the callback runs at once on the calling thread.
			handleMessage(msg);
		}
	}

	protected void postRunnable(Runnable r) {
		if (r != null) {
			// This call depends on a handler existing, which needs a Looper on the constructing
			// thread.
			handler.post(r);
		}
	}

	protected Message obtainMessage(int responseMessage, Object response) {
		Message msg = null;
		if (handler != null) {
			msg = handler.obtainMessage(responseMessage, response);
		} else {
			// A pooled Message is used and filled in by hand, since there is no handler to obtain
			// one from.
			msg = Message.obtain();
			if (msg != null) {
				msg.what = responseMessage;
				msg.obj = response;
			}
		}
		return msg;
	}
}
