package com.sydabex.vision.controllers;

import android.os.Bundle;

import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.models.Attendee;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

/**
 * Singleton that writes user properties to the conference's VisionUser, mirrors some of them onto
 * the matching Attendee, and raises USER_ON_PROPERTY_CHANGE only when the stored value actually
 * changed.
 */
public class UserController implements IControllerUsedByMainService {

	private static final String TAG = "UserController";

	public enum UserProperty {
		IS_MUTED,
		IS_HOLDON,
		IS_TALKING,
		USERNAME,
		IS_ME,
		USER_ROLE,
		DOC_RIGHT,
		PHONE,
		CALL_TYPE,
		AUDIO_USERID,
		ARRIVAL_TIME,
		COMMENT,
		SUBCONF_INDEX,
		IS_MOVING,
		IS_INTERCEPTED, 
		NEXT_QA,
		IS_IN_LOBBY,
		VIDEO_USERID,
		TRANSLATED_PEXIP_CONNECTION_MODE, 
		PEXIP_CONNECTION_MODE
	}

	/********************************************
	 *  Singleton Code
	 ********************************************/
	private static class LazyHolder {
		/**
		 * The holder class is loaded on the first getInstance call, so the instance is built
		 * lazily and the JVM's class initialisation makes that thread-safe.
		 */
		static final UserController INSTANCE = new UserController();
	}

	/**
	 * Returns the instance of this class
	 */
	public static UserController getInstance() {
		return LazyHolder.INSTANCE;
	}

	/********************************************
	 *  METHODS
	 ********************************************/

	@Override
	public void handleCommandFromService(MainService serviceContext, MainServiceCommands command, Object sender, int intParameter1, int intParameter2) {
		Bundle parameters;
		switch (command) {
			case SEND_EVENT_USER_UPDATED:
				// The sender must be a Bundle carrying "userId", as built by
				// sendEventIfUserIsUpdated; anything else throws a ClassCastException here.
				parameters = (Bundle)sender;
				String userId = (String) parameters.get("userId");
				executeSendEventIfUserIsUpdated(serviceContext, userId);
				break;
			default:
				break;
		}
	}

	/**
	 * Sets a user property with a Boolean value
	 * @param property user property
	 * @param userId user ID for which the property has to be set
	 * @param value property value to be set
	 */
	void setProperty(UserProperty property, String userId, boolean value) {
		boolean needToNotify = false;
		boolean oldValue = value;

		try {
			VisionConference conference = VisionConferenceController.getInstance().getConference();
			VisionUser user = conference.getUserById(userId);
			Attendee attendee = conference.getAttendee(userId);


			if (user != null) {
				switch (property) {
				case IS_ME:
					oldValue = user.isMe();
					user.setMe(value);
					if (attendee != null && attendee.isMe() != value) {
						attendee.setMe(value);

						// Only when the user becomes "me" is the attendee stored as the self
						// attendee and then removed from the conference's attendees; setting false
						// leaves both untouched.
						if (value) {
							conference.setSelfAttendee(attendee);
							conference.removeAttendee(attendee);
						}
					}

					break;
				case IS_HOLDON:
					oldValue = user.isHoldOn();
					user.setHoldOn(value);
					break;
				case IS_TALKING:
					oldValue = user.isTalking();
					user.setTalking(value);

					if (attendee != null && attendee.isTalking() != value) {
						attendee.setTalking(value);
						// When the attendee's talking state differed, the return value of
						// VisionUserController replaces the old value read from the user, so it
						// decides whether an event is raised.
						oldValue = VisionUserController.getInstance().setProperty(property, userId, value);
					}					
					break;
				case IS_MOVING:
					oldValue = user.isMoving();
					user.setMoving(value);
					break;
				case IS_IN_LOBBY:
					oldValue = user.isInLobby();
					user.setInLobby(value);
					break;
				case IS_MUTED:
					oldValue = user.isMuted();
					
					// The waiting-for-mute flag is cleared only on a real mute change, not when
					// the same state is repeated.
					if (oldValue != value)
						user.setWaitingForMuteState(false);
					user.setMuted(value);
					if (attendee != null && attendee.isMuted() != value) {
						attendee.setMuted(value);
					}
					break;
				default:
					// Other boolean properties are stored by VisionUserController; its return
					// value is taken as the previous value.
					oldValue = VisionUserController.getInstance().setProperty(property, userId, value);
					break;
				}

				if (oldValue != value)
					needToNotify = true;
			} else 
				ANWDebug.log(TAG, String.format("executeSetProperty: user %1$s doesn't exist", userId));

			if (needToNotify) {
				raiseUserEvent(MainServiceController.getInstance().getServiceInstance(),VisionMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userId, value, oldValue);
			}
		} catch (Exception ex) {
			// Failures are logged and swallowed, so callers never learn that a set failed.
			ANWDebug.log(TAG, ex);
		}
	}

	/**
	 * Sets a user property with an integer value
	 * @param property user property
	 * @param userId user ID for which the property has to be set
	 * @param value property value to be set
	 */
	void setProperty(UserProperty property, String userId, int value) {
		boolean needToNotify = false;
		int oldValue = value;


		try {
			VisionUser user = VisionConferenceController.getInstance().getConference().getUserById(userId);

			if (user != null) {
				switch (property) {
				case CALL_TYPE:
					oldValue = user.getCallType();
					user.setCallType(value);
					break;
				default:
					// Every int property except CALL_TYPE is delegated, and the returned previous
					// value drives the notification.
					oldValue = VisionUserController.getInstance().setProperty(property, userId, value);
					break;
				}

				if (oldValue != value) {
					needToNotify = true;
				}
			} else 
				ANWDebug.log(TAG, String.format("executeSetProperty: user %1$s doesn't exist", userId));

			if (needToNotify) {
				raiseUserEvent(MainServiceController.getInstance().getServiceInstance(),VisionMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userId, value, oldValue);
			}
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}   
	}

	/**
	 * Sets a user property with a string value
	 * @param property user property
	 * @param userId user ID for which the property has to be set
	 * @param value property value to be set
	 */
	void setProperty(UserProperty property, String userId, String value) {
		String oldValue = null;

		try {
			VisionConference conference = VisionConferenceController.getInstance().getConference();
			VisionUser user = conference.getUserById(userId);
			Attendee attendee = conference.getAttendee(userId);

			if (user != null) {
				switch (property) {
				case USERNAME:
					oldValue = user.getUserName();
					user.setUserName(value);
					if (attendee != null) 
						attendee.setUserName(value);

					break;
				case PHONE:
					oldValue = user.getPhone();
					user.setPhone(value);
					break;
				case AUDIO_USERID:
					oldValue = user.getAudioUserID();
					user.setAudioUserID(value);
					break;
				case COMMENT:
					oldValue = user.getComment();
					user.setComment(value);
					break;
				case USER_ROLE:
					oldValue = user.getUserRole();
					user.setUserRole(value);

					// The attendee role is only overwritten by a non-null value that differs from
					// its current role.
					if (attendee != null && value != null && (attendee.getUserRole() == null ||  !attendee.getUserRole().equals(value))) 
						attendee.setUserRole(value); 
					// A new user's first role: the bus hears of the participant once its role is known
					if (oldValue == null && value != null)
						MainServiceController.getInstance().raiseEvent(InternalMessage.PARTICIPANT_ADDED, null);

					break;
				case ARRIVAL_TIME:
					oldValue = user.getArrival();
					user.setArrival(value);
					break;
				default:
					// For unlisted properties old equals new, so this method raises no event for
					// them; only the delegate below stores them.
					oldValue = value;
					break;
				}		

				// An event is raised only for a non-null new value that differs from the old one;
				// a change to null raises nothing.
				if ((oldValue == null && value != null) || (oldValue != null && value != null && !(oldValue.equals(value)))) {
					raiseUserEvent(MainServiceController.getInstance().getServiceInstance(),VisionMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userId, value, oldValue);
				} 
				// The delegate is called for every string property, after any event and whether or
				// not the value changed.
				VisionUserController.getInstance().setProperty(property, userId, value);
			} else 
				ANWDebug.log(TAG, String.format("executeSetProperty: user %1$s doesn't exist", userId));

		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}   
	}
	
	/**
	 * Sends an event to the listeners indicating that an user has been updated (only if the user has already been updated)
	 * @param userId user ID of user that has potentially been updated
	 */
	void sendEventIfUserIsUpdated(String userId) {
		// SEND_EVENT_USER_UPDATED is the command handleCommandFromService answers, where the
		// updated flag is checked; the internal USER_UPDATED message below is raised regardless of
		// that flag.
		try {
			Bundle parameters = new Bundle();
			parameters.putSerializable("userId", userId);
			MainServiceController.getInstance().execute(MainServiceCommands.SEND_EVENT_USER_UPDATED, 
					parameters);
			MainServiceController.getInstance().raiseEvent(InternalMessage.USER_UPDATED, parameters);
		} catch (Exception ex) {
			ANWDebug.log(TAG, ex);
		}
	}
	
	/**
	 * Sends an event to the listeners indicating that an user has been updated (only if the user has already been updated)
	 * @param serviceContext		Represents the main service
	 * @param userId user ID of user that has potentially been updated
	 */
	private void executeSendEventIfUserIsUpdated(MainService serviceContext, String userId) {
		VisionUser user = VisionConferenceController.getInstance().getConference().getUserById(userId);

		// Nothing is sent for an unknown user or one not flagged as updated. The flag is cleared
		// after raising, so one update gives one event.
		if (user != null && user.getIsUpdated()) {
			raiseUserEvent(serviceContext, VisionMainServiceCallback.USER_UPDATED, userId);
			user.setIsUpdated(false);
		}
	}
	
	/*******************************************
	 *  INTERNAL EVENTS TO BE RAISED
	 ********************************************/
	
	/**
     * The method signature for the USER on property change event (has been updated)
     * @param userId
     */
	private void raiseUserEvent(MainService serviceContext, VisionMainServiceCallback callback, String userId) {
		Bundle parameters = new Bundle();
		// "userId" is the key that handleCommandFromService and listeners read back.
		parameters.putSerializable("userId", userId);
		serviceContext.raiseEvent(callback,parameters);
	}
	
	/**
     * The method signature for the USER on property change event
     * @param property
     * @param userId
     * @param value
     */
	private void raiseUserEvent(MainService serviceContext, VisionMainServiceCallback callback, UserProperty property, String userId, boolean value, boolean oldValue) {
		Bundle parameters = new Bundle();
		// Listeners read the keys "property", "userId", "value" and "oldValue"; the primitives are
		// boxed before being stored.
		parameters.putSerializable("property", property);
		parameters.putSerializable("userId", userId);
		parameters.putSerializable("value", value);
		parameters.putSerializable("oldValue", oldValue);
		
		serviceContext.raiseEvent(callback,parameters);
	}

	/**
     * The method signature for the USER on property change event
     * @param property
     * @param userId
     * @param value
     */
	private void raiseUserEvent(MainService serviceContext, VisionMainServiceCallback callback, UserProperty property, String userId, int value, int oldValue) {
		Bundle parameters = new Bundle();
		parameters.putSerializable("property", property);
		parameters.putSerializable("userId", userId);
		parameters.putSerializable("value", value);
		parameters.putSerializable("oldValue", oldValue);
		serviceContext.raiseEvent(callback,parameters);
	}
	
	/**
     * The method signature for the USER on property change event
     * @param property
     * @param userId
     * @param value
     */
	private void raiseUserEvent(MainService serviceContext, VisionMainServiceCallback callback, UserProperty property, String userId, String value, String oldValue) {
		Bundle parameters = new Bundle();
		parameters.putSerializable("property", property);
		parameters.putSerializable("userId", userId);
		parameters.putSerializable("value", value);
		parameters.putSerializable("oldValue", oldValue);
		
		serviceContext.raiseEvent(callback,parameters);
	}
}
