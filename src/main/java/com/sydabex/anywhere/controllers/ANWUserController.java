/*
 * Applies property changes to a user and the matching attendee of the current conference, and
 * reports the changes through the main service. Three setProperty overloads take boolean, int and
 * String values; the int and String ones raise USER_ON_PROPERTY_CHANGE with the old and new
 * values, and only when the value changed. A separate path posts SEND_EVENT_USER_UPDATED to the
 * main service controller. That command comes back through handleCommandFromService and raises
 * USER_UPDATED once for each time the user's update flag was set.
 */
package com.sydabex.anywhere.controllers;

import android.os.Bundle;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.Attendee;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.util.ANWDebug;

public class ANWUserController implements IControllerUsedByMainService
{
	private final static String TAG = ANWUserController.class.getSimpleName();

	/**
	 * Each setProperty overload handles only some of these keys and ignores the rest; the key goes
	 * into event Bundles as a Serializable.
	 */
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

	/**
	 * The holder class is initialized on the first getInstance call, creating the single shared
	 * controller.
	 */
	private static class LazyHolder
	{
		static final ANWUserController INSTANCE = new ANWUserController();
	}

	public static ANWUserController getInstance()
	{
		return LazyHolder.INSTANCE;
	}


	//-------------------------------------------
	//				Package-private methods
	//-------------------------------------------
    void setProperty(UserProperty property, String userId, boolean value)
    {
        // The boolean overload updates the user and attendee without raising any event; either
        // record may be absent, and each is updated only when present.
        ANWConference conference = ANWConferenceController.getInstance().getConference();
        // The cast assumes every user returned by the conference is an ANWUser; any other subtype
        // would throw here, and this overload does not catch it.
        ANWUser user = (ANWUser) conference.getUserById(userId);
        Attendee attendee = conference.getAttendee(userId);

        switch (property)
        {
            case IS_INTERCEPTED:
            if(user != null) {
                user.setIntercepted(value);
            }
            break;

            case IS_TALKING:
            if(user != null) {
                user.setTalking(value);
            }
            // The attendee setter is called only when the value actually differs.
            if(attendee != null && attendee.isTalking() != value) {
                attendee.setTalking(value);
            }
            break;

            case IS_ME:
            if(user != null) {
                user.setMe(value);
            }
            if(attendee != null && attendee.isMe() != value) {
                attendee.setMe(value);
                // Marking an attendee as self stores it as the self attendee before removing it
                // from the attendee list. Setting the value back to false does not put it back in
                // the list.
                if(value) {
                    conference.setSelfAttendee(attendee);
                    conference.removeAttendee(attendee);
                }
            }
            break;

            case IS_MUTED:
            if(user != null) {
                user.setMuted(value);
            }
            if(attendee != null && attendee.isMuted() != value) {
                attendee.setMuted(value);
            }
            break;

            case IS_HOLDON:
            if(user != null) {
                user.setHoldOn(value);
            }
            break;

            case IS_MOVING:
            if(user != null) {
                user.setMoving(value);
            }
            break;
        }
    }

    void setProperty(UserProperty property, String userId, int value)
	{
		try
		{
			User user = ANWConferenceController.getInstance().getConference().getUserById(userId);

			if(user != null)
			{
                // oldValue starts equal to value, so properties other than CALL_TYPE never raise
                // an event. For example, changing the call type from 1 to 2 raises an event with
                // value 2 and oldValue 1; setting 2 again raises none.
                int oldValue = value;

                switch (property)
				{
					case CALL_TYPE:
					{
						oldValue = user.getCallType();
						user.setCallType(value);
					}
				}

                if(oldValue != value) {
                    raiseUserEvent(MainServiceController.getInstance().getServiceInstance(), ANWMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userId, value, oldValue);
                }
            }
			else
				ANWDebug.log(TAG, String.format("executeSetProperty: user %1$s doesn't exist", userId));
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}

    void setProperty(UserProperty property, String userId, String value)
    {
        ANWConference conference = ANWConferenceController.getInstance().getConference();
        ANWUser user = (ANWUser) conference.getUserById(userId);
        Attendee attendee = conference.getAttendee(userId);
        // oldValue starts equal to value, so an absent user or an unhandled property leaves them
        // equal, and no event is raised.
        String oldValue = value;

        switch (property) {
            case USERNAME:
                if (user != null) {
                    oldValue = user.getUserName();
                    user.setUserName(value);
                }
                break;

            case DOC_RIGHT:
                if (user != null) {
                    oldValue = user.getDocRights();
                    user.setDocRights(value);
                }
                break;

            case SUBCONF_INDEX:
                if (user != null) {
                    oldValue = user.getSubConfIndex();
                    user.setSubConfIndex(value);
                }
                break;

            case NEXT_QA:
                if (user != null) {
                    oldValue = user.getNextQA();
                    user.setNextQA(value);
                }
                break;

            case USER_ROLE:
                if (user != null) {
                    oldValue = user.getUserRole();
                    user.setUserRole(value);
                }
                // The attendee's role is updated even when no user exists. In that case oldValue
                // still equals value, so no event reports the attendee change.
                if (attendee != null && value != null) {
                    if (attendee.getUserRole() == null
                        || !attendee.getUserRole()
                        .equals(value))
                        attendee.setUserRole(value);
                }
                break;

            case PHONE:
                if (user != null) {
                    oldValue = user.getPhone();
                    user.setPhone(value);
                }
                break;

            case AUDIO_USERID:
                if (user != null) {
                    oldValue = user.getAudioUserID();
                    user.setAudioUserID(value);
                }
                break;

            case COMMENT:
                if (user != null) {
                    oldValue = user.getComment();
                    user.setComment(value);
                }
                break;

            case ARRIVAL_TIME:
                if (user != null) {
                    oldValue = user.getArrival();
                    user.setArrival(value);
                }
                break;
        }

        // An event fires when a null becomes non-null or when two non-null values differ; a change
        // to null never raises one. For example, USERNAME "a" to "b" raises with oldValue "a",
        // while "a" to null updates the user silently.
        if( ((oldValue == null && value != null ) || (oldValue != null && value != null && !oldValue.equals(value))) )
            raiseUserEvent(MainServiceController.getInstance().getServiceInstance(), ANWMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userId, value, oldValue);
    }

	@Override
	public void handleCommandFromService(MainService mainService, MainServiceCommands command, Object data, int msgArg1, int msgArg2)
	{
		switch (command)
		{
			case SEND_EVENT_USER_UPDATED:
				// The "userId" key is put by sendEventIfUserIsUpdated; other commands are ignored.
				executeSendEventIfUserIsUpdated(mainService, (String) ((Bundle) data).get("userId"));
				break;
		}
	}

	//-------------------------------------------
	//			MainService-related methods
	//-------------------------------------------
	void sendEventIfUserIsUpdated(String userId)
	{
		try
		{
			// Posts the command rather than raising the event directly; failures to post are
			// logged and swallowed.
			Bundle data = new Bundle();
			data.putSerializable("userId", userId);
			MainServiceController.getInstance().execute(MainServiceCommands.SEND_EVENT_USER_UPDATED, data);
		}
		catch(Exception ex)
		{
			ANWDebug.log(TAG, ex);
		}
	}

    //-------------------------------------------
	//			Private MainService-related methods
	//-------------------------------------------
	private void executeSendEventIfUserIsUpdated(MainService mainService, String userId)
	{
		// An unknown user is ignored without a log entry.
		User user = ANWConferenceController.getInstance().getConference().getUserById(userId);

        if(user != null)
        {
            //Event is raised only if user's isUpdated is true
            if(user.getIsUpdated())
            {
                raiseUserEvent(mainService, ANWMainServiceCallback.USER_UPDATED, userId);
                // Clearing the flag after raising means repeated commands produce one USER_UPDATED
                // until the flag is set again.
                user.setIsUpdated(false);
            }
        }
    }

    //-------------------------------------------
    //		     Event-related methods
    //-------------------------------------------
	private void raiseUserEvent(MainService mainService, ANWMainServiceCallback event, String userId)
	{
		// Listeners read the user from the "userId" key.
		Bundle data = new Bundle();
		data.putSerializable("userId", userId);
		mainService.raiseEvent(event, data);
	}

    private void raiseUserEvent(MainService mainService, ANWMainServiceCallback event, UserProperty property, String userId, boolean value, boolean oldValue)
    {
        // Listeners read the event from the "property", "userId", "value" and "oldValue" keys; the
        // three typed overloads differ only in the type of the values.
        Bundle data = new Bundle();
        data.putSerializable("property", property);
        data.putSerializable("userId", userId);
        data.putSerializable("value", value);
        data.putSerializable("oldValue", oldValue);
        mainService.raiseEvent(event, data);
    }

	private void raiseUserEvent(MainService mainService, ANWMainServiceCallback event, UserProperty property, String userId, int value, int oldValue)
    {
        Bundle data = new Bundle();
        data.putSerializable("property", property);
        data.putSerializable("userId", userId);
        data.putSerializable("value", value);
        data.putSerializable("oldValue", oldValue);
        mainService.raiseEvent(event, data);
    }

	private void raiseUserEvent(MainService mainService, ANWMainServiceCallback event, UserProperty property, String userId, String value, String oldValue)
    {
        Bundle data = new Bundle();
        data.putSerializable("property", property);
        data.putSerializable("userId", userId);
        data.putSerializable("value", value);
        data.putSerializable("oldValue", oldValue);
        mainService.raiseEvent(event, data);
    }
}
