/*
 * Shows one chat conversation in a tablet dialog-style activity: the public chat, a chat to
 * moderators or presenters, or a private chat with one user. onCreate reads the target from the
 * launching intent, registers an orders listener and a connection-state listener, then
 * ChatInitialize resolves the chat, sets the title and enables or disables input from the
 * chat-rights checks, and ChatUpdate fills the message list. Controller callbacks are turned into
 * messages for ANWHandler, which reruns ChatUpdate or ChatInitialize on the main thread.
 * ChatSendMessage re-checks rights before sending through the controller. Both listeners are
 * removed in onDestroy.
 */
package com.sydabex.anywhere.activities.tablet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWChatAdapter;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOrdersListener;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWChatRights;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.util.ANWChatUtil;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.util.ANWDebug;

public class ANWChatActivityTB extends ActivityBase implements IConnectionStateListener{
	private static final String TAG = "ANWChatActivityTB";
	/**
	 * Empty string selects the public chat; any other value is the id of the chat's other party,
	 * taken from the "UserID" extra.
	 */
	private String chatUserID;
	private Boolean isPublicChat;
	/**
	 * Resolved in ChatInitialize; when the conference lookup returns null, ChatInitialize returns
	 * before wiring the input or calling ChatUpdate.
	 */
	private ANWChat chat;
	/**
	 * Created lazily on the first ChatUpdate and then reused, so later updates only replace its
	 * message model.
	 */
	private ANWChatAdapter adapterChat;
	
	/**
	 * Built in onCreate on the main thread, so its handleMessage runs on the UI thread even when
	 * controller callbacks arrive on another thread.
	 */
	private ANWHandler handler;
	private ANWParticipantOrderListeners listener;
	/**
	 * Together with isToPresenters, passed to getChat to choose which kind of non-public chat is
	 * opened.
	 */
	private Boolean isToModerators;
	private Boolean isToPresenters;
	
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		try{	
			super.onCreate(savedInstanceState);
			handler = new ANWHandler();
			listener = new ANWParticipantOrderListeners();
			// The launching intent must carry extras with a non-null "UserID"; otherwise the
			// exception is caught below and the layout is never set.
			chatUserID = getIntent().getExtras().getString("UserID");
	    	isPublicChat = chatUserID.equals(""); 
	    	isToModerators = getIntent().getExtras().getBoolean("IsToModerators");
	    	isToPresenters = getIntent().getExtras().getBoolean("IsToPresenters");
			// Callbacks only post messages to handler, so any that fire during onCreate are
			// handled after it returns and the views exist.
			ANWController.getInstance().addOrdersListener(listener);
			MainServiceController.getInstance().addServiceListener(this);
			setContentView(R.layout.chat_panel_tablet);
			ChatInitialize();
			
			// Scroll to the last message when the soft keyboard takes up the screen
			final View v = findViewById(R.id.activity_chat_tb);
			v.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener () {
			            @Override
			            public void onGlobalLayout() {
			                // A large gap between root and content height is read as the soft
			                // keyboard being open; e.g. root 1200 and view 700 give 500, which is
			                // above 400, so the list is scrolled.
			                int heightDiff = v.getRootView().getHeight()
			                    - v.getHeight();
			                if (heightDiff > v.getRootView().getHeight() / 3) {
			                	final ListView chatList = findViewById(R.id.chat_message_list);
			                	// Posting defers the scroll until the list has been laid out at
			                	// its new, smaller height.
			                	chatList.post(
									new Runnable() {
										public void run()
										{
											try
											{
												chatList.smoothScrollToPosition(chatList.getCount());
											}
											catch(Exception ex)
											{
												ANWDebug.log(TAG, ex);
											}
										}
									}
								);
			                }
			          }
			     }
			);
		}
		catch(Exception ex)	
		{
			ANWDebug.log(TAG, ex);
		}
	} 
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Pairs with the registrations in onCreate, so the controllers stop calling into a
		// destroyed activity.
		ANWController.getInstance().removeOrdersListener(listener);
		MainServiceController.getInstance().removeServiceListener(this);
	}
	
	 @Override
	  public boolean onTouchEvent(MotionEvent touchEvent) {
				 
				// Only the horizontal band is tested: with a width of 1280 and a dialog 600 wide,
				// touches from x 340 to 940 keep the activity open and a touch at x 300 finishes
				// it.
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				
				int width = size.x;
		 	 
		    LinearLayout dialog = findViewById(R.id.dialog_chat);
		    int dialogWidth = dialog.getWidth();
		    
			// Close when touched outside the centered dialog
			if (touchEvent.getX() < (width / 2) - (dialogWidth / 2) || touchEvent.getX() > (width / 2) + (dialogWidth / 2)) {
				this.finish();
			}
			
		    // Returns true for every touch this method receives, whether or not it closed the
		    // activity.
		    return true;
	  }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only delegates; no request code is handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void ChatInitialize(){
		try {	
			ANWConference conference = ANWConference.getInstance();
			
			// Shadows the field of the same name and is recomputed from chatUserID.
			Boolean isPublicChat = chatUserID.equals("");
			// The fourth argument asks for a private chat whenever the id is not empty; the two
			// nulls are passed unchanged.
			chat = ANWConference.getInstance().getChat(chatUserID, null, null, !isPublicChat, isToModerators, isToPresenters);
			if (chat == null)
			{
				return;
			}
			final EditText edit = findViewById(R.id.chat_panel_edit_message);
			Button send = findViewById(R.id.chat_panel_send_button);
			TextView chatTitle = findViewById(R.id.chat_title);
			
			String title = "";
			int resHint;
			Boolean isChatAllowed = true;
			// Branches on the resolved chat's own user id, so the rights check and the title
			// follow the chat actually returned, not the intent extras.
			if(chat.getUserID().equals(""))
			{
				isChatAllowed = ANWChatUtil.PublicChatAllowed();
				title = getString(R.string.chat_list_public_chat);
			}
			else
			{
				if (chat.isToModerators())
				{
					isChatAllowed = ANWChatUtil.ChatToModAllowed();
					title = getString(R.string.chat_list_title_to_moderators);
				}
				else if (chat.isToPresenters())
				{ 
					isChatAllowed = ANWChatUtil.ChatToPreAllowed();
					title = getString(R.string.chat_list_title_to_presenters);
				}
				else
				{ 
					isChatAllowed = ANWChatUtil.PrivateChatAllowed();
					// A private chat is titled with the other user's name as resolved by the
					// conference.
					title = conference.getUserName(chat.getUserID(), getApplicationContext());
				}
			}
			chatTitle.setText(title);
			
			// When sending is not allowed, the hint explains why for the matching chat kind, typed
			// text is discarded, the send button is hidden and the keyboard is kept down.
			if (!isChatAllowed) {
				if (edit != null) {
					if (isPublicChat) {
						resHint = R.string.chat_panel_publicchatnotallowed;
					} else if (chat.isToModerators()) { 
						resHint = R.string.chat_panel_privatechat_toMod_notallowed;
					} else if (chat.isToPresenters()) { 
						resHint = R.string.chat_panel_privatechat_toPre_notallowed;
					} else {
						resHint = R.string.chat_panel_privatechatnotallowed;
					}
					
					edit.setHint(resHint);
					edit.getEditableText().clear();
					edit.setEnabled(false);
					if(send != null)
						send.setEnabled(false);
					send.setVisibility(View.GONE);			
					this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
	
			}else{
				
				if (edit != null) {
					edit.setHint(R.string.chat_panel_hint);
				}
				
				edit.setEnabled(true);
				if(send != null)
				{
					send.setEnabled(true);
					send.setVisibility(View.VISIBLE);
					send.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try{
								ChatSendMessage();	
							}
							catch(Exception ex){
								ANWDebug.log(TAG, ex);
							}
						}
					});
				}
				// The keyboard's send action only sends non-empty text, but reports the action
				// handled in both cases.
				edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
				        if ( actionId == EditorInfo.IME_ACTION_SEND) {
				        	if(edit.getText().length() > 0)
				        		ChatSendMessage();
				            handled = true;
				        }
				        return handled;
					}
				});
			}
			
			// Hide the input for a private chat whose user is no longer present
			if(!ANWConference.getInstance().userExists(chat.getUserID()) && 
				!chat.getUserID().equals("") &&
				!chat.getUserID().equals("-1") &&
				!chat.getUserID().equals("-2")){
				// Runs after the rights branch, so it overrides any visibility set there.
				findViewById(R.id.chat_panel_send_button).setVisibility(View.GONE);
				findViewById(R.id.chat_panel_edit_message).setVisibility(View.GONE);
			}
			// Called on every initialization, including the reruns triggered by rights updates.
			ChatUpdate();
			
		}catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
	
	private void ChatUpdate() {
		try {
			final ListView list = findViewById(R.id.chat_message_list);
			if (adapterChat == null) {
				adapterChat = new ANWChatAdapter(this);
				list.setAdapter(adapterChat);
			}
			// The whole message list of the chat is handed to the adapter on each call.
			adapterChat.updateMessageModel(chat.getMessages());
			
			if (list != null){
				// Scrolling is skipped for an empty or hidden list; the post lets the adapter's
				// new rows be laid out first.
				if(list.getVisibility() == View.VISIBLE && list.getCount() > 0)
				{
					list.post(
							new Runnable() {
								public void run()
								{
									try
									{
										list.smoothScrollToPosition(list.getCount());
									}
									catch(Exception ex)
									{
										ANWDebug.log(TAG, ex);
									}
								}
							}
						);
					// Keeps the keyboard hidden after a refresh; the layout listener in onCreate
					// handles the case where it is open.
					this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
		}catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
	
	private void ChatSendMessage(){
		try{
			ANWController control = ANWController.getInstance();
			
			EditText txt = findViewById(R.id.chat_panel_edit_message);
			// Empty input does nothing: no send, no clearing, no refresh.
			if(txt.getText().length() > 0){
	
	        	// Rights are checked again at send time because they can change while the chat is
	        	// open, through conferenceRightsUpdated.
	        	if (!chat.isPrivateChat()) {
	        		if (ANWChatUtil.PublicChatAllowed()) {
	        			control.sendAction_sendChatPublic(txt.getText().toString());
	            	} else {
	            		control.showMessage(this, R.string.chat_panel_publicchatnotallowed);
	            	}
	            } else {
	            	// Each refusal shows the same message that ChatInitialize would use as a hint
	            	// for that chat kind.
	            	if (chat.isToModerators() && !ANWChatUtil.ChatToModAllowed()) {
	            		control.showMessage(this, R.string.chat_panel_privatechat_toMod_notallowed);
	            	} else if (chat.isToPresenters() && !ANWChatUtil.ChatToPreAllowed()) {
	            		control.showMessage(this, R.string.chat_panel_privatechat_toPre_notallowed);
	            	} else if (!chat.isToModerators() && !chat.isToPresenters() && !ANWChatUtil.PrivateChatAllowed()) {
	            		control.showMessage(this, R.string.chat_panel_privatechatnotallowed);
	            	} else {
	            		control.sendAction_sendChatPrivate(chat.getUserID(), 
	    	    				txt.getText().toString(), 
	    	    				chat.isToModerators(), 
	    	    				chat.isToPresenters());
	            	}
	            }
				// The field is cleared whether the message was sent or refused.
				txt.setText(R.string.empty_string);
				// Refreshes at once from the model; an incoming chatNewMessage callback triggers
				// another refresh.
				ChatUpdate();
			}
		}catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
	
	private class ANWHandler extends Handler{
		@Override
		public void handleMessage(Message input) {
			// Message codes are resource ids used as identifiers; unknown codes fall through to
			// the base handler only.
			if(input.what == R.id.ChatMessagesUpdate){
				ChatUpdate();
			}else if (input.what == R.id.UserRoleUpdated){
				// A rights change reruns the whole setup so the input is re-enabled or disabled
				// and the title and hint reset.
				ChatInitialize();
			}
			else if (input.what == R.id.clearChatMessages){
				ChatUpdate();
			}
			super.handleMessage(input);
		}
	}

	private class ANWParticipantOrderListeners implements ANWOrdersListener
	{
		@Override
		public void conferenceRightsUpdated(ANWChatRights chatRights,int conferenceRecording, boolean isPublicChatAllowed) {
			// Handed to the handler so the view changes happen on the UI thread.
			Message msg = Message.obtain(handler, R.id.UserRoleUpdated);
			handler.sendMessage(msg);
		}
		@Override
		public void loginResultConnectionProblem() {}
		@Override
		public void loginResultBadCredentials() {}
		@Override
		public void loginResultConferenceNotOpened() {}
		@Override
		public void compatibilityCheckedError(String message) {}
		@Override
		public void documentSharingThumbnailUpdated() {}
		@Override
		public void documentSharingThumbnailAdded() {}
		@Override
		public void chatNewMessage(String sender, String receiver, String message, String date, boolean isPrivate, boolean toMod, boolean toPre) {
			// Every new message triggers a refresh, whatever its sender or receiver, because
			// ChatUpdate reloads all messages of this chat.
			handler.sendEmptyMessage(R.id.ChatMessagesUpdate);		
		}
		@Override
		public void chatClearMessages() {}
		@Override
		public void requestProgress(int status, int messageCode, boolean isManualExecution) {}
		@Override
		public void requestFinish(boolean allRequestsFinished) {}
		@Override
		public void androidAppStopped() {}
		@Override
		public void voipStart(String host, String port, String user,String password, String token) {}
		@Override
		public void voipDisconnected() {}
		@Override
		public void videoStart(String userID, String uri, String host, String port, String user, String password, String token, String codecName, String sendingWidth, String sendingHeight, String sendingimageFPS) {}
		@Override
		public void videoStopped(String userID) {}
		@Override
		public void videoPause(String userID) {}
		@Override
		public void getNextScriptSet() {}
		@Override
		public void cameraPreviewCallback(Bitmap cameraPreviewData) {}
		@Override
		public void conferenceRecordingStateUpdated(int state, int recorderId) {}
		@Override
		public void showRecording() {}
		@Override
		public void showJoinCall() {}
		@Override
		public void closeOpenedItems() {}
		@Override
		public void closeActionsViews() {}
		@Override
		public void chatPrivate(String senderId, String receiverId,String message, boolean toModerators, boolean toPresenters) {}
		@Override
		public void videoPicture(String userID, ImageController.BitmapWithKey pictureBytes,Boolean isReceived) {}
		@Override
		public void documentSharingAnnotationAdded(ANWAnnotation annotation,boolean updateDocument) {}
		@Override
		public void documentSharingAnnotationDeleted(String instanceId,String annotationId) {}
		@Override
		public void documentSharingSlideChanged() {}
	}

	@Override
	public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle currentStateDisconnect) {
		// Of the connection-state callbacks, only a disconnect beginning in the pre-call phase
		// closes the chat; the rest are ignored.
		this.finish();
		
	}

	@Override
	public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle currentStateDisconnect) {
		
	}

	@Override
	public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle currentStateDisconnect) {
		
	}

	@Override
	public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle currentStateDisconnect) {
		
	}

	@Override
	public void onConnectionStateOnConnectedPreCall(MainService service, Bundle currentStateDisconnect) {
		
	}

	@Override
	public void onConnectionStateDisconnectedOnBegin(Bundle currentStateDisconnect) {
		
	}

	@Override
	public void onConnectionStateDisconnectedOnEnd(Bundle currentStateDisconnect) {
		
	}

	@Override
	public void onConnectionStateOnLostConnection(Bundle currentStateDisconnect) {
		
	}

	@Override
	public void onConnectionStateOnResumedConnection(Bundle currentStateDisconnect) {
		
	}

	@Override
	public void onConnectionStateOnConnected(Bundle currentStateDisconnect) {
		
	}
}
