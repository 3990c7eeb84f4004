/*
 * Declares the callbacks that carry chat, document-sharing, request, login, presentation, camera,
 * VoIP, video and recording updates to whoever implements it. Every method returns void, so any
 * result flows only through what the implementation does with its arguments. The Javadoc headings
 * group the methods by feature; that grouping puts no order on the calls.
 */
package com.sydabex.anywhere.controllers;

import android.graphics.Bitmap;

import com.sydabex.common.controllers.ImageControllerBase.BitmapWithKey;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWChatRights;

/**
 * Every method of this listener can be sent by the orders dispatcher. These
 * methods used data but they are from a different type than the D2B supported
 */
public interface ANWOrdersListener {

	/**
	 * Chat
	 */
	public void chatNewMessage(String userId, String message, String chatType, String chatId, boolean fromAdmin, boolean public_, boolean moderator);
	
	public void chatPrivate(String userId, String sender, String message, boolean self, boolean admin);
	
	public void chatClearMessages();
	
	/**
	 * Here chatId is an int, while chatNewMessage takes chatId as a String, so implementers
	 * matching the two must convert between them.
	 */
	public void conferenceRightsUpdated(ANWChatRights rights, int chatId, boolean enable);
	
	public void showJoinCall();
	
	public void showRecording();

	/**
	 * Documents sharing
	 */
	public void documentSharingAnnotationAdded (ANWAnnotation annotation, boolean updateDocument);

	public void documentSharingAnnotationDeleted (String instanceId, String annotationId);

	public void documentSharingThumbnailAdded ();

	public void documentSharingThumbnailUpdated ();

	public void documentSharingSlideChanged ();

	/**
	 * Request sending
	 */
	public void requestProgress (int requestId, int progress, boolean passwordDefined);

	/**
	 * Unlike requestProgress, this takes no requestId, so an implementation cannot tell from its
	 * arguments which request finished.
	 */
	public void requestFinish (boolean result);

	/**
	 * Login Result
	 */
	public void loginResultBadCredentials();

	public void loginResultConnectionProblem();

	public void loginResultConferenceNotOpened();

	/**
	 * PPT Presentation
	 */
	public void getNextScriptSet();

	/**
	 * Common
	 */
	public void closeOpenedItems();

	public void closeActionsViews();
	
	/**
	 * Camera
	 */
	public void cameraPreviewCallback (Bitmap bitmap);
	
	/**
	 * Audio/VOIP
	 */
	public void voipStart (String user, String password, String host, String port, String callId);
	
	public void voipDisconnected ();	

	/**
	 * Video
	 */
	void videoStart (String streamId, String path, String protocol, String host, String port, String username, String password, String resolution, String codec, String bandwidth, String frameRate);
	
	/**
	 * The streamId here and in videoStopped matches the one passed to videoStart, which lets an
	 * implementation track several streams at once.
	 */
	void videoPause (String streamId);

	void videoStopped (String streamId);

	void compatibilityCheckedError (String errorMessage);
	
	/**
	 * updatePresentation is a boxed Boolean, so it may be null, and unboxing it without a check
	 * would throw a NullPointerException.
	 */
	void videoPicture (String userId, BitmapWithKey bitmap, Boolean updatePresentation);

	void conferenceRecordingStateUpdated (int state, int subState);
	
	/**
	 * Stop the Android mobile device
	 */
	void androidAppStopped ();
}
