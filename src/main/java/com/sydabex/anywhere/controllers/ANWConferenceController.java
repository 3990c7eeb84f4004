/*
 * Keeps the current conference model for the main service and routes conference changes through
 * it. Package-private methods such as audioMutedChange or removeUser pack their values into a
 * Bundle and post a MainServiceCommands value through MainServiceController; some of them update
 * the ANWConference model first. handleCommandFromService reads those Bundles back by the same
 * keys and dispatches to the private execute methods. These update the model or flags where needed
 * and raise an ANWMainServiceCallback event on the MainService, usually with a Bundle of extras.
 * createConference must run before most accessors, because they call getConference() without a
 * null check.
 */
package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sydabex.anywhere.activities.ANWPopupActivity;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.util.ANWRightUtil;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.util.regex.Matcher;

public class ANWConferenceController implements IControllerUsedByMainService {

	/**
	 * Used by createUserIfNotExist: NONE adds the user by id only, and any other value adds the
	 * same id a second time with that type.
	 */
	public enum AttendeeIdType{NONE, AUDIO, VIDEO, WEB};
	
	private static final String TAG = "ANWConferenceController";
	
	/**
	 * Null until createConference runs, and replaced with a fresh model on each later call.
	 */
	private ANWConference mConference = null;
	
	public ANWConference getConference(){
		return mConference;
	}
	
	public User getUserById(String userId){
		return getConference().getUserById(userId);
	}
	
	final User getWebUserWithId(String webId){
		return getConference().getWebUserWithId(webId);
	}
	
	/**
	 * Looks the id up as a web id first. If that fails, it looks it up as a plain user id and
	 * follows that user's audio id when it differs. For example, id "A" whose user has audio id
	 * "B" returns the user stored under "B", which may be null.
	 */
	public User getReferenceUserWithId(String userId){
		User user = getConference().getWebUserWithId(userId);
		if(user == null){
			user = getUserById(userId);
			if(user!=null && user.getAudioUserID()!=null && !user.getAudioUserID().equals(userId))
			{
				user = getUserById(user.getAudioUserID());
			}
		}
		return user;
	}
	
	/**
	 * Requires a conference; getMyWebUser and getMyAudioUserId instead return null when none
	 * exists.
	 */
	public boolean isMe(String id){
		return getConference().isMe(id);
	}
	
	public User getMyWebUser(){
		if(getConference()!=null){
			return getConference().getMyWebUser();
		}
		return null;
	}
	
	public String getMyWebUserId(){
		return getConference().getMyWebUserId();
	}
	
	public User getMyAudioUser(){
		return getConference().getMyAudioUser();
	}
	
	String getMyAudioUserId(){
		if(getConference()==null){
			return null;
		}else{
			return getConference().getMyAudioUserId();
		}
	}
	
	/**
	 * Makes executePairingCodeUpdated skip its removal logic for the first pairing code of each
	 * conference; createConference sets it back to true.
	 */
	private boolean firstTimePairing = true;
	
	/**
	 * The holder idiom builds the single instance when getInstance is first called, and JVM class
	 * initialisation runs that construction once even across threads.
	 */
	public static ANWConferenceController getInstance(){
		return LazyHolder.INSTANCE;
	}
	
	
	private static class LazyHolder {
		static final ANWConferenceController INSTANCE = new ANWConferenceController();
	}
	
	/**
	 * The payload must be a Bundle, or the cast throws; arg1 and arg2 are not read, and commands
	 * without a case here are ignored.
	 */
	@Override
	public void handleCommandFromService(MainService service, MainServiceCommands message, Object serializable, int arg1, int arg2) {
		switch (message) {
			case ADD_USER:
				executeAddUser(service, (String)((Bundle)serializable).get("userId"));
				break;
			case REMOVE_USER:
				executeRemoveUser(service, (String)((Bundle)serializable).get("userId"));
				break;
			case MERGE_USER:
				executeMergeUser(service, (String)((Bundle)serializable).get("userId"), (String)((Bundle)serializable).get("mergedUserId"));
				break;
			case UPDATE_USER_STATUS:
				// The boxed values are unboxed into primitive parameters, so a missing key throws
				// NullPointerException here; updateUserStatus always writes all seven keys.
				executeUpdateUserStatus(service, 
							(String)((Bundle)serializable).get("userWebId"),	
							(String)((Bundle)serializable).get("userAudioId"), 	
							(Integer)((Bundle)serializable).get("callType"), 
							(Boolean)((Bundle)serializable).get("isMuted"), 
							(Boolean)((Bundle)serializable).get("isHeldOn"), 
							(Boolean)((Bundle)serializable).get("isMoving"), 
							(Boolean)((Bundle)serializable).get("isInLobby"));
				break;
			case PAIRING_CODE:
				executePairingCodeUpdated(service, (String)((Bundle)serializable).get("pairingCode"));
				break;
			case CONFERENCE_MUTE_CHANGE:
				executeAudioMutedChange(service, (Boolean)((Bundle)serializable).get("audioMuted"));
				break;
			case CONFERENCE_LOCK_CHANGE:
				executeAudioLockedChange(service, (Boolean)((Bundle)serializable).get("audioLocked"));
				break;
			case CONFERENCE_ONHOLD_CHANGE:
				executeAudioOnHoldChange(service, (Boolean)((Bundle)serializable).get("audioOnHold"));
				break;
			case CONFERENCE_RECORDING_CHANGE:
				executeRecordingChange(service, (Boolean)((Bundle)serializable).get("recording"));
				break;
			case CONFERENCE_TITLE_CHANGE:
				executeSetMeetingTitle(service, (String)((Bundle)serializable).get("title"));
				break;
		}
	}
	

	
	/**
	 * Resets per-conference state (model, pairing flag, remembered country codes) before
	 * requesting DDI numbers, the content bank and the rights. CONFERENCE_CREATED is raised right
	 * after the rights request is issued, and the caller's callback is handed to that request.
	 */
	void createConference(MainService service, Utils.Callback callback){
		Log.d(TAG, "createConference called");
		mConference = new ANWConference();
		firstTimePairing = true;
		ANWPopupActivity.lastCalledCountryCode = null;
		ANWPopupActivity.lastAttendeeCalledCountryCode = null;
		mConference.getDDIPhoneNumberList(null);
		ANWConference.getInstance().getContentBank(service);
		
		SettingsController settingsController = SettingsController.getInstance();
		
		// Builds an https URL to anw_Conf.aspx on the host held in settings.urlServer.
		ANWController.getInstance().getConferenceRights(service, 
				String.format("https://%1$s/anw_Conf.aspx", settingsController.settings.urlServer),  callback);
		raiseEvent(service, ANWMainServiceCallback.CONFERENCE_CREATED);
	}
	
	
	/**
	 * Returns true only when the page contains a "var jsonInformations = {...}" assignment and
	 * RSPConferenceRights.Initialize accepts it. A missing match or any exception, which is only
	 * logged, gives false.
	 */
	public final boolean parseConferenceRights(String string){
		boolean bRet = false;
		try
		{
			// parsing
			String subStringPattern = "var\\sjsonInformations\\s=\\s(\\{(.*?)\\})";
			Matcher matcherResult = Utils.regexPattern (subStringPattern, string);
			if (matcherResult != null && matcherResult.find() && matcherResult.groupCount() > 0)
			{
				// get the substring for the JSON management
				String strJsonRights = matcherResult.group (1);
				
				Log.d(TAG, "XXX Conference rights" + strJsonRights);
				
				RSPConferenceRights.Initialize(strJsonRights);
				bRet = true;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "" + e);
		}
		
		return bRet;
	}
	
	/**
	 * Each waiting flag is set through its setter and cleared only when the matching execute
	 * method handles the server's state change.
	 */
	private boolean mWaitingForLockState = false;
	public boolean isWaitingForLockState(){
		return mWaitingForLockState;
	}
	
	void setWaitingForLockState(){
		mWaitingForLockState = true;
	}
	
	private boolean mWaitingForMuteAllState = false;
	public boolean isWaitingForMuteAllState(){
		return mWaitingForMuteAllState;
	}
	
	void setWaitingForMuteAllState(){
		mWaitingForMuteAllState = true;
	}

	private boolean mWaitingForRecordingState = false;
	public boolean isWaitingForRecordingState(){
		return mWaitingForRecordingState;
	}
	
	void setWaitingForRecordingState(){
		mWaitingForRecordingState = true;
	}
	
	/**
	 * Updates the model immediately, then posts the change. With no conference, the
	 * NullPointerException is caught and logged, and nothing is posted.
	 */
	void audioMutedChange(boolean audioMuted){
		try {
			getInstance().getConference().setAudioMuted(audioMuted);
			Bundle extras = new Bundle();
			extras.putSerializable("audioMuted", audioMuted);
			MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_MUTE_CHANGE, extras);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		} 
	}
	
	private void executeAudioMutedChange(MainService service, boolean audioMuted){
		mWaitingForMuteAllState = false;
		
		Bundle extras = new Bundle();
		extras.putSerializable("value", audioMuted);
		extras.putSerializable("now", true);
		
		// Raises the event with value and now=true through the shared raiseEvent helper.
		raiseEvent(service,ANWMainServiceCallback.CONFERENCE_MUTE_UPDATED, audioMuted,  true);
	}
	
	void audioLockedChange(boolean audioLocked){
		try {
			getInstance().getConference().setAudioLocked(audioLocked);
			Bundle extras = new Bundle();
			extras.putSerializable("audioLocked", audioLocked);
			MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_LOCK_CHANGE, extras);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		} 
	}
	
	/**
	 * Clears the lock wait flag and tells listeners whether to show a popup.
	 */
	private void executeAudioLockedChange(MainService service, boolean audioLocked){
		
		mWaitingForLockState = false;
		
		Bundle extras = new Bundle();
		extras.putSerializable("value", audioLocked);
		extras.putSerializable("now", true);
		
		// There are three cases. If the session was not over, there is no popup. If it was over
		// and the conference is locked, the popup is shown and the session-over flag stays set. If
		// it was over and the conference is unlocked, there is no popup and the flag is cleared.
		boolean isActiveCall = false;
		
		AnywhereConnectionController anwCnxCtrl = AnywhereConnectionController.getInstance();
		if(anwCnxCtrl.wasSessionOver())
		{
			if(audioLocked)isActiveCall = true;
			else
				anwCnxCtrl.setSessionIsOver(false);
		}
		extras.putSerializable("displayPopup", isActiveCall);
		service.raiseEvent(ANWMainServiceCallback.CONFERENCE_LOCK_UPDATED, extras);
	}
	
	/**
	 * Only clears the wait flag and forwards the value; no model field is touched here.
	 */
	private void executeRecordingChange(MainService service, boolean recording){
		mWaitingForRecordingState = false;
		raiseEvent(service, ANWMainServiceCallback.CONFERENCE_RECORDING_UPDATED, recording,  true);
	}
	
	void audioOnHoldChange(boolean audioOnHold){
		try {
			getInstance().getConference().setAudioOnHold(audioOnHold);
			Bundle extras = new Bundle();
			extras.putSerializable("audioOnHold", audioOnHold);
			MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_ONHOLD_CHANGE, extras);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		} 
	}
	
	/**
	 * No wait flag exists for on-hold, so this only forwards the value that audioOnHoldChange
	 * already stored in the model.
	 */
	private void executeAudioOnHoldChange(MainService service, boolean audioOnHold){
		raiseEvent(service, ANWMainServiceCallback.CONFERENCE_ONHOLD_UPDATED, audioOnHold,  true);
	}
	
	void setMeetingTitle(String meetingTitle){
		try {
			getInstance().getConference().setMeetingTitle(meetingTitle);
			Bundle extras = new Bundle();
			extras.putSerializable("title", meetingTitle);
			MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_TITLE_CHANGE, extras);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		} 
	}
	
	/**
	 * The event carries no title; setMeetingTitle stored it in the model before posting, so
	 * listeners read it from there.
	 */
	private void executeSetMeetingTitle(MainService service, String title){
		raiseEvent(service, ANWMainServiceCallback.CONFERENCE_PROPERTY_CHANGE);
	}
	
	
	/**
	 * Returns the existing user, or adds one and raises PARTICIPANT_ADDED directly on the running
	 * service instead of posting a command. Any exception is logged and gives null, even if the
	 * user was already added.
	 */
	public User createUserIfNotExist(Context context, String userId, AttendeeIdType attendeeIdType){
		User user = null;
		try {
			ANWConference conference = getInstance().getConference();
			user = conference.getUserById(userId);
			if(user == null){
				user = conference.addUserById(userId );
				if(attendeeIdType != AttendeeIdType.NONE){
					conference.addUserById(userId, attendeeIdType);
				}
				MainService service = MainServiceController.getInstance().getServiceInstance();
				raiseEventWithUserId(service, ANWMainServiceCallback.PARTICIPANT_ADDED, userId);
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
			return null;
		} 
		return user;
	}
	
	/**
	 * Unlike the other posting methods, this changes no model state here; the merge happens in
	 * executeMergeUser.
	 */
	void mergeUser(String userId, String mergedUserId){
		try {
			Bundle extras = new Bundle();
			extras.putSerializable("userId", userId);
			extras.putSerializable("mergedUserId", mergedUserId);
			MainServiceController.getInstance().execute(MainServiceCommands.MERGE_USER, extras);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		} 
	}
	
	/**
	 * Merges in the model first, so listeners of the MERGE_USER event see the merged state.
	 */
	private void executeMergeUser(MainService service, String userId, String mergedUserId){
		
		getInstance().getConference().mergeUser(userId, mergedUserId);
		raiseMergeUserEvent(service, userId, mergedUserId);
		
	}
	
	/**
	 * The user stays in the model until executeRemoveUser runs on the service side.
	 */
	public void removeUser(String userId){
		try {
			Bundle extras = new Bundle();
			extras.putSerializable("userId", userId);
			MainServiceController.getInstance().execute(MainServiceCommands.REMOVE_USER, extras);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		} 
	}
	
	private void executeRemoveUser(MainService service, String userId){
		// The model is changed before PARTICIPANT_LEAVE is raised, so listeners no longer find the
		// user.
		ANWConferenceController.getInstance().getConference().removeUser(userId);
		raiseEventWithUserId(service, ANWMainServiceCallback.PARTICIPANT_LEAVE, userId);	
	}
	
	void pairingCodeUpdated(String pairingCode){
		try {
			getInstance().getConference().setPairingCode(pairingCode);
			Bundle extras = new Bundle();
			extras.putSerializable("pairingCode", pairingCode);
			MainServiceController.getInstance().execute(MainServiceCommands.PAIRING_CODE, extras);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		} 
	}
	
	private void executePairingCodeUpdated(MainService service, String pairingCode){
		 // The first pairing code is only recorded. firstTimePairing is reset by createConference,
		 // so this happens once per conference.
		 if (firstTimePairing)
	        {
	            firstTimePairing = false;
	        }
	        else
	        {
	            
	            // Only for my web user with a role other than "0", and only when attendees are
	            // hidden and the user is paired: the paired audio user is removed from the model.
	            User myUser = mConference.getMyWebUser();
	            if (myUser != null &&  !myUser.getUserRole().equals("0"))
	            {
	            	if(!ANWRightUtil.showAttendees() && myUser.IsPaired()){
	                    mConference.removeUser(myUser.getAudioUserID());
	                }
	            }
	            
	        }
		// Raised for both the first code and later ones.
		raisePairingCodeUpdatedEvent(service, pairingCode);
	}
	
	
	private void raiseEvent(MainService service, ANWMainServiceCallback callback){
		service.raiseEvent(callback);
	}
	
	
	private void raiseEventWithUserId(MainService service, ANWMainServiceCallback callback, String userId){
		Bundle extras = new Bundle();
		extras.putSerializable("userId", userId);
		service.raiseEvent(callback, extras);
	}
	
	/**
	 * Shared Bundle shape for boolean state events: the new value under "value" and the now flag
	 * under "now".
	 */
	private void raiseEvent(MainService service, ANWMainServiceCallback callback, boolean value, boolean now){
		Bundle extras = new Bundle();
		extras.putSerializable("value", value);
		extras.putSerializable("now", now);
		service.raiseEvent(callback, extras);
	}
	
	private void raiseMergeUserEvent(MainService service, String userId, String mergedUserId){
		Bundle extras = new Bundle();
		extras.putSerializable("userId", userId);
		extras.putSerializable("mergedUserId", mergedUserId);
		service.raiseEvent(ANWMainServiceCallback.MERGE_USER, extras);
	}
	
	private void raisePairingCodeUpdatedEvent(MainService service, String pairingCode){
		Bundle extras = new Bundle();
		extras.putSerializable("pairingCode", pairingCode);
		service.raiseEvent(ANWMainServiceCallback.PAIRING_CODE_UPDATED, extras);
	}
	
	/**
	 * callType is autoboxed to Integer, which matches the Integer cast in
	 * handleCommandFromService.
	 */
	void updateUserStatus(String userWebId, String userAudioId, int callType, boolean isMuted, boolean isHeldOn, boolean isMoving, boolean isInLobby){
		try {
			Bundle extras = new Bundle();
			extras.putSerializable("userWebId", userWebId);
			extras.putSerializable("userAudioId", userAudioId);
			extras.putSerializable("callType", callType);
			extras.putSerializable("isMuted", isMuted);
			extras.putSerializable("isHeldOn", isHeldOn);
			extras.putSerializable("isMoving", isMoving);
			extras.putSerializable("isInLobby", isInLobby);
			MainServiceController.getInstance().execute(MainServiceCommands.UPDATE_USER_STATUS, extras);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		} 
	}
	
	/**
	 * Every property is keyed by the audio id. sendEventIfUserIsUpdated is called once, after all
	 * five setters, so it sees the combined change.
	 */
	private void executeUpdateUserStatus(MainService service, String userWebId, String userAudioId, int callType, boolean isMuted, boolean isHeldOn, boolean isMoving, boolean isInLobby){
		ANWUserController.getInstance().setProperty(ANWUserController.UserProperty.CALL_TYPE, userAudioId, callType);
		ANWUserController.getInstance().setProperty(ANWUserController.UserProperty.IS_MOVING, userAudioId, isMoving);
		ANWUserController.getInstance().setProperty(ANWUserController.UserProperty.IS_MUTED, userAudioId, isMuted);
		ANWUserController.getInstance().setProperty(ANWUserController.UserProperty.IS_HOLDON, userAudioId, isHeldOn);
		ANWUserController.getInstance().setProperty(ANWUserController.UserProperty.IS_IN_LOBBY, userAudioId, isInLobby);
		ANWUserController.getInstance().sendEventIfUserIsUpdated(userAudioId);
	}
	
	/**
	 * Writes straight to the model without posting a command or raising an event.
	 */
	void sendAction_setdReconnectionString(String reconnectionString){
		getConference().setReconnectionString(reconnectionString);
	}
	
	private void executeAddUser(MainService service, String audioUserId){
		
	}
}
