package com.sydabex.anywhere.controllers;

import android.os.Bundle;
import android.util.Log;

import com.sydabex.common.controllers.ImageControllerBase.BitmapWithKey;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWCursorMovement;
import com.sydabex.anywhere.models.AppShare.CacheCursor;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IMemoryListener;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpResponseHandler;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWDebug.eSeverityType;

import java.util.List;
import java.util.Map;

/**
 * This controller is used to deal with all appshare/appshare treatment
 * 
 */
public class ANWOldAppShareController implements IControllerUsedByMainService, IMemoryListener, IConnectionStateListener {
	// //////////////////////////////////////////////////////////////////////////
	// Singleton
	private static final String TAG = ANWOldAppShareController.class.getSimpleName();
	private boolean mServiceListenerLoaded = false;
	private boolean mIsRunning = false;

	/**
	 * The holder class is initialised only on the first getInstance call, and the JVM runs that
	 * initialisation once even under concurrent calls, so the constructor runs exactly once.
	 */
	private static class LazyHolder {
		// The inner static class holds the reference to the singleton.
		static final ANWOldAppShareController INSTANCE = new ANWOldAppShareController();
	}

	/**
	 * Tells if the appshare thread has been started and not stopped
	 * 
	 * @return true if the appshare is running
	 */
	public boolean isRunning () {
		return mIsRunning;
	}

	
	/**
	 * This singleton method return the instance of ANWOldAppShareController
	 * 
	 * @return
	 */
	public static ANWOldAppShareController getInstance() {
		// Every lookup retries the service listener registration, so the first call made after a
		// conference exists registers it.
		ANWOldAppShareController controller = LazyHolder.INSTANCE;
		controller.checkServiceListener();
		return controller;
	}

	private void checkServiceListener () {
		// Registration waits until a conference exists, and the flag stops the same instance being
		// added twice.
		if ((!mServiceListenerLoaded) && (ANWConferenceController.getInstance ().getConference () != null)) {
			mServiceListenerLoaded = true;
			MainServiceController.getInstance ().addServiceListener (this);
		}
	}
	
	/**
	 * Resetting the flag lets a later getInstance register the listener again, for example after a
	 * disconnection.
	 */
	public void removeServiceListener () {
		if (mServiceListenerLoaded) {
			mServiceListenerLoaded = false;
			MainServiceController.getInstance ().removeServiceListener (this);
		}
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// Threads

	private OldAppShareThread mOldAppShareThread;

	// //////////////////////////////////////////////////////////////////////////
	// Pause Objects
	// This token is necessary for controlling the downloading and displaying
	// of appshare pictures.
	// This way we can pause the download of pictures when the application is
	// sent to the background.
	// And we can reuse various objects (like bitmaps in ANWImageDownloader)
	// that would otherwise be garbage
	// collected if the downloading was not stopped.

	private final String appSharePauseToken = "appSharePauseToken";
	/**
	 * While true, non-keyframes are dropped in sendRequestAppShare and the drawing thread blocks
	 * on the pause token.
	 */
	private boolean appSharePause;
	
	private final String appShareAndVideoFreezeToken = "appShareAndVideoFreezeToken";
	private boolean appShareAndVideoFreeze = false;

	/**
	 * Kept across a pause and only replaced through appSharePause with a non-null bitmap; width
	 * and height change only when both are positive.
	 */
	private BitmapWithKey appShareBitmapRestored = null;
	private int appShareBitmapRestoredWidth = 0;
	private int appShareBitmapRestoredHeight = 0;

	/**
	 * Default Constructor
	 */
	public ANWOldAppShareController() {
		// The appshare starts unpaused; wake up anything waiting on the pause token
		synchronized (appSharePauseToken) {
			appSharePause = false;
			appSharePauseToken.notifyAll();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Commands

	@Override
	public void handleCommandFromService (MainService service, MainServiceCommands commands,
			Object sender, int flags, int startId) {
		// The type of sender depends on the command: a Bundle for cursor positions, an
		// ANWAppShareData for frames, unused otherwise.
		switch (commands) {
		case OLD_APPSHARE_START:
			executeStartAppShare ();
			break;

		case OLD_APPSHARE_STOP:
			executeStopAppShare ();
			break;

		case OLD_APPSHARE_NEW_CURSOR_POSITION:
			Bundle bd = ((Bundle)sender);
			// The bundle must carry "x" and "y" as put by newCursorPosition; a missing value fails
			// when unboxed to int.
			executeNewCursorPosition (service, (String)bd.get ("cursorType"), (Integer)bd.get ("x"), (Integer)bd.get ("y"));
			break;

		case OLD_APPSHARE_NEW_FRAME:
			executeNewAppShareFrame (service, (ANWAppShareData)sender);

				break;

		default:
			break;
		}
	}

	public void startAppShare() {
		if (!isRunning()) {
			MainServiceController.getInstance().execute(MainServiceCommands.OLD_APPSHARE_START);
		}
	}

	/**
	 * A new thread is created on each start; the flag is set before it runs, so isRunning is
	 * already true when the thread raises APPSHARE_STARTED.
	 */
	private void executeStartAppShare() {
		if (mIsRunning) {
			return;
		}
		mIsRunning = true;
		mOldAppShareThread = new OldAppShareThread ();
		mOldAppShareThread.setName ("mOldAppShareThread");
		mOldAppShareThread.start();
	}

	public void stopAppShare() {
		try {
			MainServiceController.getInstance().execute(MainServiceCommands.OLD_APPSHARE_STOP);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	private void executeStopAppShare () {
		ANWDebug.log(TAG, "Stop old appShare thread");
		// stop the thread manager / the drawing
		OldAppShareThread thread = mOldAppShareThread;
		if (thread != null) {
			// The thread leaves its loop through InterruptedException from one of its waits,
			// clears the data again and raises APPSHARE_STOPPED from its finally block.
			thread.interrupt();
		}

		// Clear the pictures and other objects
		ANWConference.getInstance().clearAppShareData();

		mIsRunning = false;
	}

	public final void newCursorPosition (String cursorType, int x, int y) {
		Bundle bd = new Bundle ();
		bd.putSerializable ("cursorType", cursorType);
		bd.putSerializable ("x", x);
		bd.putSerializable ("y", y);
		MainServiceController.getInstance().execute(MainServiceCommands.OLD_APPSHARE_NEW_CURSOR_POSITION, bd);
	}

	/**
	 * A fresh bundle is built for the UI event rather than reusing the one carried by the command.
	 */
	private void executeNewCursorPosition (MainService service, String cursorType, int x, int y) {
		// Make a bundle
		Bundle bundle = new Bundle ();
		bundle.putSerializable ("cursorType", cursorType);
		bundle.putSerializable ("x", x);
		bundle.putSerializable ("y", y);

		ANWDebug.log(TAG, "New cursor position: " + cursorType + " => " + x + " x " + y);

		// Send event to the UI
		raiseEvent(service, ANWMainServiceCallback.APPSHARE_NEW_CURSOR_POSITION, bundle);
	}

	private void newAppShareFrame (ANWAppShareData data) {
		MainServiceController.getInstance().execute(MainServiceCommands.OLD_APPSHARE_NEW_FRAME, data);
	}

	private void executeNewAppShareFrame (MainService service, ANWAppShareData data) {
		// Send beans with the appropriate bitmap
		raiseEvent(service, ANWMainServiceCallback.APPSHARE_NEW_FRAME, data);
	}

	/**
	 * Tokens Related
	 * 
	 * @throws InterruptedException
	 */
	public final void waitOnAppShareAndVideoFreeze () throws InterruptedException {
		// Blocks the caller only while frozen; appShareAndVideoUnfreeze wakes every waiter.
		synchronized (appShareAndVideoFreezeToken) {
			if (appShareAndVideoFreeze) {
				appShareAndVideoFreezeToken.wait();
			}
		}
	}

	private void waitOnAppSharePause () throws InterruptedException {
		synchronized (appSharePauseToken) {
			if (appSharePause) {
				appSharePauseToken.wait();
			}
		}
	}

	/**
	 * Queue a new appshare frame and start its download. If the download is
	 * put in pause, the frame is queued only if it is a keyframe
	 * 
	 * @param imgFileName
	 *            the frame name
	 * @param imgWidth
	 *            the left of the frame in the shared screen
	 * @param imgHeight
	 *            the top of the frame in the shared screen
	 * @param keyFrame
	 *            tells if it is a keyframe
	 * @param cursorType
	 *            the cursor type
	 * @param posX
	 *            the cursor X position
	 * @param posY
	 *            the cursor Y position
	 */
	final void sendRequestAppShare (String imgFileName, int imgWidth, int imgHeight, boolean keyFrame, String cursorType, int posX, int posY) {
		ANWDebug.log(TAG, "sendRequestAppShare --> " + imgFileName);

		// If the download is not put in pause
		if (imgFileName.length() <= 1 || (appSharePause && !keyFrame)) {
			return;
		}

		// Put the information in the data reception
		ANWAppShareData appShareData = new ANWAppShareData(imgFileName, imgWidth, imgHeight, keyFrame, cursorType, posX, posY);

		// Add the appshare data and download it only if it was accepted
		if (ANWConference.getInstance().addAppShareData(appShareData)) {
			// Download the image
			downloadAppShareImage(appShareData);
		}
	}

	/**
	 * Download a new appshare image
	 * 
	 * @param appShareData
	 *            Every information about the frame
	 */
	public void downloadAppShareImage(final ANWAppShareData appShareData) {
		try {
			/*
			 * We have to verify that the appShareData was not cancelled
			 * 
			 * That means it is useless to download it, so we can cancel it
			 */
			if (appShareData.isCancelled()) {
				ANWDebug.log(TAG, "Don't download cancelled frame: " + appShareData.getImgFileName());
				return;
			}

			// Address setting
			final String urlImg = String.format("https://%1$s/appshare.pull?i=%2$s",
					ANWHttpClient.HTTP_CLIENT.getServerAddress(), appShareData.getImgFileName());

			// Only non-keyframe downloads ask for the connection to be kept alive.
			boolean keepConnectionAlive = !appShareData.isKeyFrame();

			CommonUrlRequests.getInstance().streamingApplicationSharing(urlImg, new HttpResponseHandler() {
				@Override
				public void onSuccess(int i, Map<String, List<String>> headers, byte[] responseBody) {
					try {
						// Debug
						ANWDebug.log(TAG, "Download appshare image success: " + urlImg + ", nb of bytes " + responseBody.length + ", i = " + i);

						// Create the new bitmap
						final BitmapWithKey bitmap = ImageController.getInstance().createBitmap(responseBody, urlImg);

						getInstance().appShareImageDownloaded(urlImg, bitmap);
					} catch (OutOfMemoryError eMemory) {
						ANWMemoryController.getInstance().outOfMemoryError(eMemory);
						getInstance().appShareImageCanceled (urlImg);
					} catch (Exception e) {
						ANWDebug.log(TAG, e);
						getInstance().appShareImageCanceled (urlImg);
					}
				}

				@Override
				public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
					try {
						ANWDebug.log(TAG, "Download appshare image fail: " + urlImg, eSeverityType.ERROR);
						// Let the controller know that the image has been canceled
						getInstance().appShareImageCanceled (urlImg);
					} catch (Exception e) {
						ANWDebug.log(TAG, e);
					}
				}

				@Override
				public void onFailure(Throwable error) {
					try {
						ANWDebug.log(TAG, "Download appshare image fail: " + urlImg, error);
						// Let the controller know that the image has been canceled
						getInstance().appShareImageCanceled (urlImg);
					} catch (Exception e) {
						ANWDebug.log(TAG, e);
					}
				}
			}, keepConnectionAlive);

		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * This method is called when an appshare image is downloaded
	 * 
	 * @param url
	 *            the url of the downloaded appshare
	 * @param bitmap
	 *            the downloaded bitmap
	 */
	private void appShareImageDownloaded (String url, BitmapWithKey bitmap) {
		// Retrieve the image name from the url
		String imgName = url.substring (url.indexOf ("appshare.pull?i=") + 16);
		ANWConference.getInstance().appShareImageDownloaded(imgName, bitmap);
	}

	private void appShareImageCanceled (String url) {
		// Retrieve the image name from the url
		String imgName = url.substring (url.indexOf ("appshare.pull?i=") + 16);
		ANWConference.getInstance().appShareImageCanceled(imgName);
		}


	
	
	/**
	 * Pauses without keeping a restored bitmap or size.
	 */
	public final void appSharePause() {
		// Let the "download" threads know that we are going to
		// pause download
		appSharePause (null, 0, 0);
	}

	/**
	 * Has no effect unless the appshare thread is running.
	 */
	public final void appSharePause(BitmapWithKey bitmap, int imageWidth, int imageHeight) {
		// Let the "download" threads know that we are going to
		// pause download
		if (isRunning ()) {
			ANWDebug.log(TAG, "APPSHARE: PAUSE DOWNLOAD");
	
			if (bitmap != null) {
				// Re-initialize the appShareBitmapRestored
				setAppShareBitmapRestored(bitmap);
			}
			if ((imageWidth > 0) && (imageHeight > 0)) {
				setAppShareBitmapRestoredWidth(imageWidth);
				setAppShareBitmapRestoredHeight(imageHeight);
			}
	
			synchronized (appSharePauseToken) {
				// No notify is needed here: waiters on this token only wait for the flag to be
				// cleared.
				appSharePause = true;
			}
			
			// The shared buffer is released and the queue emptied, so frames queued before the
			// pause are never drawn.
			CommonUrlRequests.getInstance ().ReleaseAppShareBuffer ();
			
			// Clear appshare containers
			ANWConference.getInstance().clearAppShareData();
		}
	}


	/**
	 * Only sets the flag; the drawing thread blocks on its next pass through the loop and stops
	 * drawing after its current frame.
	 */
	public final void appShareAndVideoFreeze () {
		ANWDebug.log(TAG, "Freeze AppShare");
		synchronized (appShareAndVideoFreezeToken) {
			appShareAndVideoFreeze = true;
		}
	}

	public final void appShareAndVideoUnfreeze () {
		// Let the "download" threads know that we are ready to
		// resume it
		synchronized (appShareAndVideoFreezeToken) {
			if (appShareAndVideoFreeze) {
				ANWDebug.log(TAG, "Unfreeze AppShare");
				appShareAndVideoFreeze = false;
				appShareAndVideoFreezeToken.notifyAll();
			}
		}
	}

	
	/**
	 * Resume also ends a freeze, so one call leaves the appshare neither paused nor frozen.
	 */
	public final void appShareResume() {
		if (isRunning ()) {
			ANWDebug.log(TAG, "APPSHARE: RESUME DOWNLOAD");
	
			appShareAndVideoUnfreeze ();

			// Let the "download" threads know that we are ready to
			// resume it
			synchronized (appSharePauseToken) {
				appSharePause = false;
				appSharePauseToken.notifyAll();
			}

			// Tell the administrator not to wait for the next appshare but
			// move to the most recent appshare frame
			ANWController.getInstance().sendAction_appShareAskKeyFrame();
	
			ANWDebug.log(TAG, "appSharePause (Resume) --> " + appSharePause, eSeverityType.DEBUG);
		}
	}

	// Used to add a new cursor (it is used to have all the cursors of the
	// appshare in an object)
	private void addCursor(String cursorType, int posX, int posY) {
		ANWDebug.log(TAG, "ADD CURSOR " + cursorType + " : " + posX + " x " + posY);
		ANWConference.getInstance().addCursorMovementData(new ANWCursorMovement(cursorType, posX, posY));
	}

	public final void downloadCursor(String cursorName) {
		// Address setting
		final String url = String.format("https://%1$s/appshare/c%2$s.png",
				ANWHttpClient.HTTP_CLIENT.getServerAddress(), cursorName);
		
		CommonUrlRequests.getInstance().getAsync(url, new HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
				try {
					final BitmapWithKey bitmap = ImageController.getInstance().createBitmap(responseBody, "downloadCursor");
					cursorDownloaded (url, bitmap);
					// Reached only after the cursor cache was updated without an exception.
					ANWParserCommunication.parseHttpResponse (ANWConstant.TAG_REQUEST_GET_CURSOR, "", url);
				} catch (Exception e) {
					ANWDebug.log(TAG, e);
				}
			}

			// On failure the cursor cache is left unchanged.
			@Override
			public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
			}

			@Override
			public void onFailure(Throwable error) {
			}
		});
	}

	private void cursorDownloaded (String url, BitmapWithKey bitmap) {
		// Retrieve the cursor name from the url
		String cursorName = url.substring(url.indexOf("appshare/c") + 10);
		cursorName = cursorName.substring(0, cursorName.indexOf(".png"));

		ANWDebug.log(TAG, "CURSOR DOWNLOADED : " + cursorName + " => " + bitmap);

		CacheCursor.CACHE.updateCursor(cursorName, bitmap);
	}

	public final BitmapWithKey getAppShareBitmapRestored() {
		return appShareBitmapRestored;
	}

	/**
	 * The previous bitmap is recycled, so any reference obtained earlier from
	 * getAppShareBitmapRestored must not be drawn afterwards.
	 */
	private void setAppShareBitmapRestored(BitmapWithKey appShareBitmapRestored) {
		if (this.appShareBitmapRestored != null) {
			ImageController.getInstance ().recycleBitmap (this.appShareBitmapRestored, "recycleOldAppShareBitmapRestored");
		}
		this.appShareBitmapRestored = appShareBitmapRestored;
	}

	public final int getAppShareBitmapRestoredWidth() {
		return appShareBitmapRestoredWidth;
	}

	private void setAppShareBitmapRestoredWidth(int appShareBitmapRestoredWidth) {
		this.appShareBitmapRestoredWidth = appShareBitmapRestoredWidth;
	}

	public final int getAppShareBitmapRestoredHeight() {
		return appShareBitmapRestoredHeight;
	}

	private void setAppShareBitmapRestoredHeight(int appShareBitmapRestoredHeight) {
		this.appShareBitmapRestoredHeight = appShareBitmapRestoredHeight;
	}

	/**
	 * This sub class manage the appshare pictures drawing/downloading/resizing
	 */
	public class OldAppShareThread extends Thread {

		/**
		 * Default Constructor
		 */
		public OldAppShareThread() {
		}

		/**
		 * This thread hands the downloaded frames over to be drawn, in order
		 */
		@Override
		public void run() {
			// The service is read once and used for every event this thread raises, including
			// APPSHARE_STOPPED.
			MainService service = MainServiceController.getInstance ().getServiceInstance ();

			try {
				Log.d(TAG, "START APPSHARE MANAGER THREAD");

				ImageController.getInstance().logBitmapsWeakReference("Start appShare");

				raiseEvent(service, ANWMainServiceCallback.APPSHARE_STARTED);
				// The loop never ends by itself; only an exception ends the thread, normally the
				// InterruptedException caused by executeStopAppShare.
				while (true) {

					// Wait on the token (it is useful when the application is
					// in background)
					ANWDebug.log(TAG, "WAIT APPSHARE TOKEN ", eSeverityType.DEBUG);
					// Order matters: pause, then freeze, then wait for data, so a paused or frozen
					// appshare does not consume new frames.
					waitOnAppSharePause();

					// it is useful if we want to freeze everything
					waitOnAppShareAndVideoFreeze();

					// Check if there is another appshare request
					// Wait on the new appshare
					ANWConference.getInstance().waitAppShareData();

					// Skip the frames while paused or frozen
					if (appSharePause || appShareAndVideoFreeze) {
						// Release the token to continue the protocol cycle
						continue;
					}

					// Try to download
					try {
						// Log
						ANWConference.getInstance().logAppShareDataSize();

						/*
						 * Loop starts here because we don't have to lose any
						 * frame drawing: we have to draw every frame downloaded
						 */
						ANWAppShareData appShareData = ANWConference.getInstance().appShareDataPeek();

						// The main loop. The loop is broken when it is not
						// possible to draw the image of a frame
						while (appShareData != null) {
							// Frames are drawn strictly in queue order: a head frame still
							// downloading stops the loop even if later frames are ready.
							boolean frameConsumed = true;

							ANWDebug.log(TAG, "APPSHARE MANAGE : " + appShareData.getImgFileName());

							// Check if the appshare data is cancelled
							if (appShareData.isCancelled()) {
								// We have to delete the appshare data from the
								// queue, because we don't need the
								// bitmap anymore
								ANWDebug.log(TAG, "REMOVE APPSHARE DATA : " + appShareData.getImgFileName());

								// A canceled frame is removed without being drawn, so it cannot
								// block the frames behind it.
								ANWConference.getInstance().appShareDataPoll();
							} else if (appShareData.getBitmap() != null) {
								// If the appshare has been already downloaded
								// DEBUG
								if (appShareData.isKeyFrame()) {
									ANWDebug.log(TAG, "APPSHARE DATA KEYFRAME READY TO DRAW : " + appShareData.getImgFileName());
								} else {
									ANWDebug.log(TAG, "APPSHARE DATA READY TO DRAW : " + appShareData.getImgFileName());
								}

								// Send the frame to be drawn
								newAppShareFrame(appShareData);

								// Draw the new position of the cursor
								addCursor(appShareData.getCursorType(), appShareData.getCursorX(), appShareData.getCursorY());

								// We go further in the appshare container and
								// destroy this element
								ANWConference.getInstance().appShareDataPoll();
							} else {
								// DEBUG
								ANWConference.getInstance().logAppShareDataSize();
								if (appShareData.isKeyFrame()) {
									ANWDebug.log(TAG, "KEYFRAME ON HOLD = " + appShareData.getImgFileName());
								} else {
									ANWDebug.log(TAG, "IMAGE ON HOLD = " + appShareData.getImgFileName());
								}
								
								// The while loop is broken here
								// We can't continue to do things as soon as the
								// image is not downloaded
								frameConsumed = false;
								appShareData = null;
							}

							// Peek again the appshare data, unless the appshare
							// has been paused or frozen meanwhile
							if (frameConsumed) {
								// Checked after each frame so that a pause or freeze stops drawing
								// part way through a batch.
								if (!appSharePause && !appShareAndVideoFreeze) {
									appShareData = ANWConference.getInstance().appShareDataPeek();
								} else {
									appShareData = null;
								}
							}

						} // while

					} catch (Exception e) {
						// We catch the exception to prevent the protocol from
						// crashing
						ANWDebug.log(TAG, e);
					}

				}
			} catch (InterruptedException e) {
				ANWDebug.log(TAG, "INTERRUPT APPSHARE MANAGER THREAD");

				// Clear the pictures and other objects
				ANWConference.getInstance().clearAppShareData();
			} catch (Exception e) {
				ANWDebug.log(TAG, "Exception in appShareManagerThread", e);

				// Clear the pictures and other objects
				ANWConference.getInstance().clearAppShareData();
			} finally {
				// Runs on every exit path, so the UI always gets APPSHARE_STOPPED after
				// APPSHARE_STARTED.
				raiseEvent(service, ANWMainServiceCallback.APPSHARE_STOPPED);

				ImageController.getInstance().logBitmapsWeakReference("AppShare stopped");
			}
		}
	}


	// ////////////////////////////////////////////////////////////////////////////
	// Action callback

	@Override
	public void onOutOfMemory(Bundle bundle) {
	}

	@Override
	public void onOutOfMemoryPreCall(MainService service, Bundle bundle) {
		// Queued appshare data is cleared before the memory error is handled.
		ANWConference.getInstance().clearAppShareData(false);
	}

	@Override
	public void onConnectionStateOnConnected(Bundle bundle) {
	}

	@Override
	public void onConnectionStateOnConnectedPreCall(MainService service, Bundle bundle) {		
	}

	@Override
	public void onConnectionStateOnLostConnection(Bundle bundle) {
	}

	@Override
	public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle bundle) {		
	}

	@Override
	public void onConnectionStateOnResumedConnection(Bundle bundle) {
	}

	@Override
	public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle bundle) {			
	}

	@Override
	public void onConnectionStateDisconnectedOnBegin(Bundle bundle) {
	}

	@Override
	public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle bundle) {		
	}

	@Override
	public void onConnectionStateDisconnectedOnEnd(Bundle bundle) {
	}

	@Override
	public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle bundle) {
		// After a disconnection the listener is removed; the next getInstance with a conference
		// adds it again.
		removeServiceListener ();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Raise events

	private void raiseEvent (MainService service, ANWMainServiceCallback action) {
		service.raiseEvent (action);
	}

	private void raiseEvent (MainService service, ANWMainServiceCallback action, Bundle bundle) {
		service.raiseEvent (action, bundle);
	}

	private void raiseEvent (MainService service, ANWMainServiceCallback action, ANWAppShareData appShareData) {
		// Frames travel as an object, not a bundle, so the bundle argument is null.
		service.raiseEvent (action, null, appShareData);
	}
}
