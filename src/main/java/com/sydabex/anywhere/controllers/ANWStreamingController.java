/*
 * Runs a long-polling loop against the server and reports its state to the main service. The
 * public methods post commands to the main service controller, which hands them back to
 * handleCommandFromService; the execute methods there change the connection flags and raise
 * callback events. Each pull is an AsyncTask that opens a long-polling connection and queues every
 * received line for the event parser. When a pull finishes it calls refresh, which starts the next
 * pull unless a stop was requested. The background task and the command handlers share the
 * scriptset and the connected, stop and reconnecting flags, always reached through getInstance().
 */
package com.sydabex.anywhere.controllers;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.util.ANWDebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ANWStreamingController implements IControllerUsedByMainService
{
	private final static String TAG = ANWStreamingController.class.getSimpleName();
	/**
	 * Filled by runPullRequest with the server address, the current scriptset and the current time
	 * in milliseconds as guid. For example, scriptset "0" and time 12345 give a query of
	 * scriptset=0&guid=12345.
	 */
	public static final String URL_PULL= "https://%1$s/action.pull?scriptset=%2$s&guid=%3$s"+"&WaitingTime=30000&isFlushable=True";

	//Index of the last event we have received from the server.
	//	Note: on init, reset it to 0.
	private String mScriptset;
	/**
	 * Set by executeStop and cleared only by initialization(); while it is true, executeRefresh
	 * ends the loop instead of starting the next pull.
	 */
	private boolean mStopRefresh;
    /**
     * Guards executeStart, so a second start while connected does not launch a second pull chain.
     * It is cleared by stopProcess or by the stop branch of executeRefresh.
     */
    protected boolean mConnected = false;
	/**
	 * Holds the most recent pull task, replaced on each runPullRequest; executeStop can cancel
	 * only this one.
	 */
	private ANWPullRequest mPullRequest;
	private boolean mSessionIsOver;
	/**
	 * Set when a pull cannot connect and cleared once a later pull opens its reader and requests
	 * reconnection.
	 */
	private boolean mReconnecting = false;

	/**
	 * The holder class is initialized on the first getInstance call, which creates the shared
	 * instance; the pull task always calls back through that instance.
	 */
	private static class LazyHolder
	{
		static final ANWStreamingController INSTANCE = new ANWStreamingController();
	}

	public ANWStreamingController()
	{
		mPullRequest = null;
		// Starts the scriptset at "0" and clears the flags, as a later reset would.
		initialization();
	}

    public boolean isConnected()
    {
        return this.mConnected;
    }

    public boolean isReconnecting()
	{
		return mReconnecting;
	}

	/**
	 * Takes effect on the next runPullRequest; a pull already in flight keeps the URL it was built
	 * with.
	 */
	public final void setNextScriptset(String nextScriptset)
	{
		ANWDebug.log(TAG, "NextScriptSet = " + nextScriptset);
		this.mScriptset = nextScriptset;
	}


	/**
	 * Does not touch mReconnecting or mPullRequest, so a running pull is left alone.
	 */
	public final void initialization()
	{
		mScriptset = "0";
		mConnected = false;
		mStopRefresh = false;
	}

	public static ANWStreamingController getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	@Override
	public void handleCommandFromService(MainService mainService, MainServiceCommands command, Object data, int msgArg1, int msgArg2) {
		switch (command) {
			case STREAMING_START:
				executeStart(mainService);
				break;

			case STREAMING_REFRESH:
				executeRefresh(mainService);
				break;

			case STREAMING_STOP:
				executeStop(mainService);
				break;

			case STREAMING_WAIT_RECONNECTION:
				executeWaitReconnection(mainService);
				break;

			case STREAMING_REQUEST_RECONNECTION:
				// The cast unboxes the stored value, so the Bundle must carry this key;
				// requestReconnection puts it.
				executeRequestReconnection(mainService, (boolean) ((Bundle)data).get("connectionServerLost"));
				break;

			case STREAMING_SESSION_IS_OVER:
				// The key is put by sessionIsOver; a missing value would fail when unboxed.
				executeSessionIsOver(mainService, (boolean) ((Bundle)data).get("reconnection"));
				break;
		}
	}

	//-------------------------------------------
	//				Public methods
	//-------------------------------------------
	public  void start()
	{
		// Only posts the command; the state change happens later in executeStart, and any failure
		// to post is logged and swallowed.
		try {
            Log.d(TAG, "XXX Starting ANW streaming");
            MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_START);

		}catch(Exception ex) {
			ANWDebug.log(TAG, ex);
		}
	}

	public  void refresh()
	{
		try
		{
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_REFRESH);
		}
		catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
	}

	public void stop()
	{
		try
		{
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_STOP);
		}
		catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
	}

	void sessionIsOver()
	{
		try
		{
			ANWConference conference = ANWConferenceController.getInstance().getConference();

			// Disconnects the VoIP call first when one is not already disconnected, then clears
			// the conference, and only then reports the end of the session.
			if( ANWIPCall.getInstance().GetVoipCallState() != ANWIPCall.VoIPCallState.DISCONNECTED )
				conference.disconnectVoipCall();

			conference.cleanInstance();

			Bundle data = new Bundle();
			data.putSerializable("reconnection", true);
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_SESSION_IS_OVER, data);
		}
		catch(Exception ex)
		{
			ANWDebug.log(TAG, ex);
		}
	}

	private void waitReconnection()
	{
		try
		{
			// Called from the pull task's background thread; the flag change and event happen in
			// executeWaitReconnection.
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_WAIT_RECONNECTION);
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	void requestReconnection(boolean connectionServerLost)
	{
		try
		{
			Bundle data = new Bundle();
			data.putSerializable("connectionServerLost", connectionServerLost);
			MainServiceController.getInstance().execute(MainServiceCommands.STREAMING_REQUEST_RECONNECTION, data);
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

	//-------------------------------------------
	//				Private methods
	//-------------------------------------------
	private void executeStart(MainService mainService)
	{
		// mStopRefresh is not cleared here. After executeStop, a start without initialization()
		// runs one pull, and the following refresh takes the stop branch.
		if(!mConnected)
		{
			ANWDebug.log(TAG, "XXX Start pull service, stop: " + mStopRefresh);
			runPullRequest();
			mConnected = true;
			mSessionIsOver = false;
			raiseEvent(mainService, ANWMainServiceCallback.STREAMING_ON_START);
		}
	}

	private void executeRefresh(MainService mainService)
	{
		ANWDebug.log(TAG, "Refresh pull, stop: " + mStopRefresh);
		// Either chains the next pull, or, once a stop was requested and the controller is still
		// connected, raises STOP a single time; otherwise it does nothing.
		if(!mStopRefresh)
		{
			runPullRequest();
			raiseEvent(mainService, ANWMainServiceCallback.STREAMING_ON_REFRESH);
		}
		else if(mConnected)
		{
			ANWDebug.log(TAG, "Pull action stopped");
			mConnected = false;
			raiseEvent(mainService, ANWMainServiceCallback.STREAMING_ON_STOP);
		}
	}

	private void executeStop(MainService mainService)
	{
		ANWDebug.log(TAG, "XXX Stop refresh pull");
		// Cancels the current pull before the flag is set, so a refresh that still arrives starts
		// no new pull.
		if(mPullRequest != null)
			mPullRequest.stopProcess();
		mStopRefresh = true;
	}

	private void executeWaitReconnection(MainService mainService)
	{
		this.mReconnecting = true;
		raiseEvent(mainService, ANWMainServiceCallback.STREAMING_ON_WAIT_RECONNECTION);
	}

	private void executeRequestReconnection(MainService mainService, boolean connectionServerLost)
	{
		this.mReconnecting = false;
		Bundle data = new Bundle();
		data.putSerializable("connectionServerLost", connectionServerLost);
		raiseEvent(mainService, ANWMainServiceCallback.STREAMING_ON_REQUEST_RECONNECTION, data);
	}

	private void executeSessionIsOver(MainService mainService, boolean reconnection)
	{
		Bundle data = new Bundle();
        data.putSerializable("reconnection", reconnection);
		raiseEvent(mainService, ANWMainServiceCallback.STREAMING_ON_SESSION_IS_OVER, data);
		// The event is raised before both connection holders are marked disconnected.
		ConnectionController.getInstance().setIsConnected(false);
		ANWConferenceController.getInstance().getConference().setIsConnected(false);
	}

	private void runPullRequest()
	{
		ANWDebug.log(TAG, "Run pull request");

		String url = String.format(URL_PULL, ANWHttpClient.HTTP_CLIENT.getServerAddress(), this.mScriptset, Long.toString(System.currentTimeMillis()));
		// A new task is needed per pull because an AsyncTask runs only once; the previous task is
		// not cancelled here.
		mPullRequest = new ANWPullRequest();
		mPullRequest.execute(url);
	}

	private void raiseEvent(MainService mainService, ANWMainServiceCallback event)
	{
		mainService.raiseEvent(event);
	}

	private void raiseEvent(MainService mainService, ANWMainServiceCallback event, Bundle data)
	{
		mainService.raiseEvent(event, data);
	}

	public class ANWPullRequest extends AsyncTask<String, Void, Void>
	{
		private final String TAG = ANWPullRequest.class.getSimpleName();
		private HttpURLConnection mUrlConnection;
		/**
		 * Checked once per received line, and set from stopProcess on another thread.
		 */
		private Boolean cancelled = false;
        /**
         * Runs both after a normal read and again in the finally block, so on that path disconnect
         * is called twice.
         */
        public void closeStream() throws IOException
        {
            if (mUrlConnection!= null)
			{
				mUrlConnection.disconnect();
                ANWDebug.log(TAG, "Stream closed");
            }
        }

		@Override
		protected Void doInBackground(String... urls)
		{
			// Start of the pull, used for the 55000 ms cap on reading and for the timing logs.
			long startTime = System.currentTimeMillis();
			String url = urls[0];
			BufferedReader bufferedReader = null;

			try
			{
				ANWDebug.log(TAG, "XXX Streaming pull to send: Url: " + url);
				this.mUrlConnection = CommonUrlRequests.getInstance().longPollingRequest(url);
                if (this.mUrlConnection != null) {
					bufferedReader = CommonUrlRequests.getInstance().GetBufferedReader(this.mUrlConnection);
					if (bufferedReader != null) {
						// The first pull that opens a reader after a failed connect asks for
						// reconnection with connectionServerLost set to false.
						if (ANWStreamingController.getInstance().isReconnecting())
						{
							ANWStreamingController.getInstance().requestReconnection(false);
						}

						String line;
						// The flag is read only after readLine returns, so a read that is blocking
						// is ended by cancel(true) or by the connection closing, not by the flag.
						while ((line = bufferedReader.readLine()) != null && !this.cancelled) {
							ANWDebug.log(TAG, "Streaming in progress " + line);
							long waitingTime = System.currentTimeMillis() - startTime;

							// A line read at 54000 ms is queued; one read at 56000 ms ends the
							// loop, and the rest of the stream is left unread.
							if(waitingTime <= 55000) {
								ANWEventParserManager.getInstance().enqueueData(line);
							}
							else
							{
								ANWDebug.log(TAG, "Force stop streaming after " + waitingTime + " ms: URL: " + url, ANWDebug.eSeverityType.WARN);
								break;
							}
						}
						// The reader is closed before the connection is disconnected; when an
						// exception is thrown, the finally block releases both.
						bufferedReader.close();
					}
					this.closeStream();
					long waitingTime = System.currentTimeMillis() - startTime;
					ANWDebug.log(TAG, "(Streaming end after " + waitingTime + " ms)");
				}
				else
				{
					ANWDebug.log(TAG, "mUrlConnection null");
					// With no connection, the task waits for reconnection and then returns, and
					// onPostExecute starts the next attempt.
					ANWStreamingController.getInstance().waitReconnection();
				}
			} catch (UnknownHostException unknownHostException)
			{
				long waitingTime = System.currentTimeMillis() - startTime;
				ANWDebug.log(TAG, "Connection unavailable after " + waitingTime + " ms, try to reconnect");
				ANWStreamingController.getInstance().waitReconnection();
			}
			catch (SocketTimeoutException socketTimeoutException)
			{
				// A timeout sends a test action to the server instead of waiting for reconnection;
				// the task returns normally, so the loop continues.
				ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_TEST);
				long waitingTime = System.currentTimeMillis() - startTime;
				ANWDebug.log(TAG, "End of streaming after " + waitingTime + " ms: URL: " + url);

			}
			catch (Exception ex)
			{
				long waitingTime = System.currentTimeMillis() - startTime;
				ANWDebug.log(TAG, "Error in streaming process after " + waitingTime + " ms (URL: " + url + ")", ex);
			}
			finally
			{
				// Releases the reader and the connection on every path, ignoring errors on close.
				try
				{
					if (bufferedReader != null)
						bufferedReader.close();
				}
				catch (IOException ignored) {}
				try
				{
					this.closeStream();
				}
				catch (IOException ignored) {}
			}
			ANWDebug.log(TAG, "End of streaming");

			return null;
		}

		final void stopProcess()
		{
			ANWDebug.log(TAG, "stopProcess called");
			// Disposes the parser queue, then marks the task cancelled; cancel(true) interrupts
			// the thread, and AsyncTask then calls onCancelled instead of onPostExecute, which
			// ends the refresh chain.
			ANWEventParserManager.getInstance().dispose();
			this.cancelled = true;
			this.cancel(true);
			// Clearing mConnected here keeps executeRefresh from raising a second STOP event.
			if(ANWStreamingController.getInstance().mConnected)
			{
				ANWStreamingController.getInstance().mConnected = false;
				MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.STREAMING_ON_STOP);
			}
		}


		@Override
		protected void onPostExecute(Void v)
		{
			// We still want to continue with "pull" streaming
			ANWDebug.log(TAG, "Post execute refresh streaming pull");
			// Runs on the main thread after every pull that was not cancelled, including pulls
			// that failed.
			ANWStreamingController.getInstance().refresh();
		}
	}

}
