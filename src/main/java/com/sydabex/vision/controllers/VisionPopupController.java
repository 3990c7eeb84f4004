/*
 * Routes global popup requests through the main service and builds the matching dialog on an
 * activity. Callers use displayGlobalPopup or closeGlobalPopup, which send a command carrying the
 * message type's integer value to MainServiceController. When the service hands that command back
 * to handleCommandFromService, the type is decoded and raised again as a service callback with a
 * Bundle. createPopupMessage chooses the dialog for a type, and for connection-lost and
 * low-consumption waits it starts one-shot timers that check again after five seconds. The
 * instance returned by getInstance holds both timers, so a timer started by one call is seen and
 * cleared by later calls.
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;
import android.util.Log;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.components.ConnectionLostDialogFragment;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.components.WaitLowConsumptionModeDialogFragment;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.util.Timer;
import java.util.TimerTask;

public class VisionPopupController implements IControllerUsedByMainService {
	private static final String TAG = VisionPopupController.class.getSimpleName();

	/**
	 * Integer codes let the message type travel through the service as a plain int parameter and
	 * back; the codes are unique, so each one maps to exactly one constant.
	 */
	public enum MessageType {
		NULL(0),
	    MESSAGETYPE_GOT_DISCONNECTED(1),
	    MESSAGETYPE_KICK_USER_CONFIRMATION(2),
	    MESSAGETYPE_CONNECTION_LOST(3),
		MESSAGETYPE_HARD_PRIVACY_MODE(4),
		MESSAGETYPE_WAIT_LOW_CONSUMPTION(5),
		MESSAGETYPE_PERMISSIONS_NEEDED_FOR_VISION(6),
		MESSAGETYPE_PERMISSIONS_NEEDED_FOR_ANYWHERE(7);

		private final int mValue;

	    private MessageType(int value) {
			mValue = value;
		}
	    
	    public int getValue() { return mValue; }
	    
	    /**
	     * Linear search over all constants. An unknown code such as 9 falls through to NULL
	     * instead of throwing, and NULL has no case in createPopupMessage, so nothing is shown for
	     * it.
	     */
	    public static MessageType getMessageTypeFromValue(int value) {
	    		for(MessageType item : MessageType.values()) {
	    			if (item.getValue() == value) return item;
	    		}
	    		
	    		return MessageType.NULL;
	    }
	}

	/**
	 * Initialization-on-demand holder: the instance is created on the first call, and class
	 * loading ensures that creation happens once.
	 */
	public static VisionPopupController getInstance() { return LazyHolder.INSTANCE; }
	private static class LazyHolder { static final VisionPopupController INSTANCE = new VisionPopupController(); }

	/**
	 * One-shot timer that may add a disconnect button five seconds after a wait dialog is
	 * requested; it is replaced on each new request made while no wait dialog exists.
	 */
	private Timer mWaitLowConsumptionTimer = null;
	/**
	 * Non-null while a connection-lost check is pending or has fired without recovery.
	 * createPopupMessage uses it to avoid starting a second check, and closing the connection-lost
	 * popup or a recovered connection clears it.
	 */
	private Timer mLostConnectionTimer = null;

	public VisionPopupController() {
	}

	/**
	 * Runs on the service side for commands sent by displayGlobalPopup and closeGlobalPopup.
	 * intParam1 carries the MessageType value and object carries the optional string, while
	 * intParam2 and any other command are ignored.
	 */
	@Override
	public void handleCommandFromService(MainService s, MainServiceCommands mainServiceCommand, Object object, int intParam1, int intParam2) {
		switch (mainServiceCommand) {
			case POPUP_DISPLAY_GLOBAL_POPUP:
				executeDisplayGlobalPopup(s, MessageType.getMessageTypeFromValue(intParam1), object);
				break;
			case POPUP_CLOSE_GLOBAL_POPUP:
				executeCloseGlobalPopup(s, MessageType.getMessageTypeFromValue(intParam1), object);
				break;
		}
	}

	public void displayGlobalPopup(MessageType mType) {
		displayGlobalPopup(mType, null);
	}

	/**
	 * Shows nothing by itself: it hands the command to the service, which later calls back into
	 * handleCommandFromService.
	 */
	public void displayGlobalPopup(MessageType mType, Object object) {
		MainServiceController.getInstance().execute(MainServiceCommands.POPUP_DISPLAY_GLOBAL_POPUP, object, mType.getValue());
	}

	private void executeDisplayGlobalPopup(MainService s, MessageType mType, Object object) {
		// object is cast to String, so any payload given to displayGlobalPopup must be a String or
		// null; any other type throws ClassCastException here.
		this.raiseEvent(s, VisionMainServiceCallback.POPUP_DISPLAY_GLOBAL_MESSAGE, mType.getValue(), (String) object);
	}

	public void closeGlobalPopup(MessageType mType) {
		closeGlobalPopup(mType, null);
	}

	/**
	 * Besides sending the close command, closing the connection-lost popup cancels the pending
	 * recovery check, so its task cannot run later and open a message dialog.
	 */
	private void closeGlobalPopup(MessageType mType, Object object) {
		MainServiceController.getInstance().execute(MainServiceCommands.POPUP_CLOSE_GLOBAL_POPUP, object, mType.getValue());
		if (mType == MessageType.MESSAGETYPE_CONNECTION_LOST)
		{
			Log.v(TAG, "LostConnectionTimer set timer to null");
			if (mLostConnectionTimer != null)
			{
				mLostConnectionTimer.cancel();
			}
			// Resetting to null lets the next connection-lost request start a fresh check.
			mLostConnectionTimer = null;
		}
	}

	private void executeCloseGlobalPopup(MainService s, MessageType mType, Object object) {
		this.raiseEvent(s, VisionMainServiceCallback.POPUP_CLOSE_GLOBAL_MESSAGE, mType.getValue(), (String) object);
	}

	public void createPopupMessage(final FragmentActivityBase activity, final MessageType mType, boolean hasConnection) {
		createPopupMessage(activity, mType, "", hasConnection);
	}

	public void createPopupMessage(final FragmentActivityBase activity, final MessageType mType, String data) {
		createPopupMessage(activity, mType, data, true);
	}

	/**
	 * Only five types have a case; NULL and the two permission types show nothing. Any exception
	 * from the activity is logged and swallowed, so a failed popup never reaches the caller.
	 */
	private void createPopupMessage(final FragmentActivityBase activity, final MessageType mType, String data, final boolean hasConnection) {
		try {
			switch (mType) {
			case MESSAGETYPE_GOT_DISCONNECTED:
				activity.showMessageDialogFragment(
					activity.getString(R.string.vision_dialog_disconnected_title),
					activity.getString(R.string.vision_dialog_disconnected_message),
					mType, 
					"",
					false
				);
				break;
			case MESSAGETYPE_KICK_USER_CONFIRMATION:
					// Uses a different showMessageDialogFragment overload than the other cases,
					// passing the caller's data string both before the title and again as a later
					// argument.
					activity.showMessageDialogFragment(
						data,
						activity.getString(R.string.dialog_confirm_exit_title),
						activity.getString(R.string.dialog_confirm_disconnect_user),
						true,
						mType,
						data,
						""
					);
					break;
			case MESSAGETYPE_CONNECTION_LOST:
				final DialogFragmentBase connectionLostDialog = activity.getDialog(ConnectionLostDialogFragment.class);
				// If a message dialog already exists or hasConnection is false, the full
				// connection-lost message is shown at once. Otherwise the lighter
				// ConnectionLostDialogFragment is shown first and checked again later, and nothing
				// happens if that dialog is already visible or the app is in the background.
				if (activity.getDialog(MessageDialogFragment.class) == null && hasConnection)
				{
					if ((connectionLostDialog != null && connectionLostDialog.isVisible())
						|| VisionBackgroundController.getInstance().isInBackground())
					{
						break;
					}
					// A non-null timer means a check is already pending, so repeated reports
					// during the same outage never start a second timer.
					if (mLostConnectionTimer == null)
					{
						Log.v(TAG, "LostConnectionTimer create Timer");

						// The timer starts only if the activity returns a dialog; a null return
						// leaves mLostConnectionTimer null, so the next call can try again.
						if (activity.showConnectionLostDialogFragment() != null)
						{
							// Give the connection some time to recover before showing the message dialog
							mLostConnectionTimer = new Timer("LostConnectionTimer");
							mLostConnectionTimer.schedule(new TimerTask() {
								@Override
								public void run()
								{
									try {
										Log.v(TAG, "LostConnectionTimer reached");
										// Runs on the timer's own thread five seconds later. The
										// dialog is looked up again because it may have been
										// dismissed in the meantime.
										final DialogFragmentBase dialogConnectionLost = activity.getDialog(ConnectionLostDialogFragment.class);
										if (activity.getDialog(MessageDialogFragment.class) == null
										 && dialogConnectionLost != null
										) {
											Log.v(TAG, "LostConnectionTimer dialogConnectionLost is shown");
											Log.v(TAG, "LostConnectionTimer WebRTCController.getInstance().isConnected()=" + WebRTCController.getInstance().isConnected());
											Log.v(TAG,"LostConnectionTimer ConnectionController.getInstance().isConnected()="+VisionConnectionController.getInstance().isConnected());
											Log.v(TAG,"LostConnectionTimer NetworkController.getInstance().isConnected(fa)="+VisionNetworkController.getInstance().isConnected(activity));
											// Recovery needs all three checks to pass: WebRTC, the
											// connection controller and the device network. If any
											// one fails, the full message dialog replaces the
											// waiting dialog.
											if (    (WebRTCController.getInstance().isConnected())
													&& (VisionConnectionController.getInstance().isConnected())
													&& (VisionNetworkController.getInstance().isConnected(activity))
													) {
												Log.v(TAG, "LostConnectionTimer dismissed");
												dialogConnectionLost.dismiss();
												Log.v(TAG, "LostConnectionTimer set timer to null");
												// Cancelling a Timer from inside its own task is
												// allowed: the current run finishes and the timer
												// thread then stops.
												final Timer lostConnectionTimer = mLostConnectionTimer;
												if (lostConnectionTimer != null)
												{
													lostConnectionTimer.cancel();
												}
												mLostConnectionTimer = null;
											} else {
												Log.v(TAG, "LostConnectionTimer still not connected, showing dialogMessage");
												// The recovery branch above does not run here, so
												// mLostConnectionTimer stays set until
												// closeGlobalPopup clears it.
												activity.showMessageDialogFragment(
														activity.getString(R.string.vision_dialog_connection_lost_title),
														activity.getString(R.string.vision_dialog_lost_connection),
														mType,
														activity.getString(R.string.dialog_confirm_exit_disconnect),
														false
												);
											}
										} else {
											Log.v(TAG, "LostConnectionTimer dialogConnectionLost is not shown");
										}
									} catch (Exception e) {
										ANWDebug.log(TAG, e);
									}
								}
							}, 5000);
						}
					}
					else
					{
						Log.v(TAG, "LostConnectionTimer timer alrealdy created");
					}
				}
				else
				{
					// Reached when a message dialog is already present or hasConnection is false;
					// shows the final message without the five-second wait.
					activity.showMessageDialogFragment(
						activity.getString(R.string.vision_dialog_connection_lost_title),
						activity.getString(R.string.vision_dialog_lost_connection),
						mType,
						activity.getString(R.string.dialog_confirm_exit_disconnect),
						false
					);
				}
				break;
			case MESSAGETYPE_HARD_PRIVACY_MODE:
				activity.showMessageDialogFragment(
					activity.getString(R.string.vision_dialog_hard_privacy_mode_title),
					activity.getString(R.string.vision_dialog_hard_privacy_mode),
					mType,
					activity.getString(R.string.dialog_confirm_exit_disconnect),
					false
				);
				break;
			case MESSAGETYPE_WAIT_LOW_CONSUMPTION:
				// The timer is started only when no wait dialog exists yet, so a repeated request
				// while the dialog is up keeps the original countdown.
				final DialogFragmentBase dialog = activity.getDialog(WaitLowConsumptionModeDialogFragment.class);
				if (dialog == null)
				{
					if (mWaitLowConsumptionTimer != null)
					{
						// The earlier timer is cancelled before the field is replaced, so its
						// pending task does not also fire.
						mWaitLowConsumptionTimer.cancel();
					}

					mWaitLowConsumptionTimer = new Timer("WaitLowConsumptionTimer");
					mWaitLowConsumptionTimer.schedule(new TimerTask() {
						@Override
						public void run()
						{
							try {
								final WaitLowConsumptionModeDialogFragment dialogWaitLowConsumption = (WaitLowConsumptionModeDialogFragment) activity.getDialog(WaitLowConsumptionModeDialogFragment.class);
								// The button is added only if the wait is still in progress and
								// the dialog still exists with a created view after the delay.
								if (WebRTCController.getInstance().isWaitingLowConsumptionMode() && dialogWaitLowConsumption != null && dialogWaitLowConsumption.getView() != null) {
									dialogWaitLowConsumption.addDisconnectButton();
								}
							} catch (Exception e) {
								ANWDebug.log(TAG, e);
							}
						}
					}, 5000);
				}
				// Called even when the dialog already exists; only the timer setup above depends
				// on that check.
				activity.showWaitLowConsumptionModeDialogFragment();
				break;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Packs the type code under "messageType" and the optional text under "parameter" for the
	 * service callback.
	 */
	private void raiseEvent(MainService s, VisionMainServiceCallback mainServiceCallback, int mType, String data) {
		Bundle args = new Bundle();
		args.putInt("messageType", mType);
		args.putString("parameter", data);
		s.raiseEvent(mainServiceCallback, args);
	}
}
