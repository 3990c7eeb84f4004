/*
 * Holds one chat conversation: the owner's ID, up to two recipient IDs,
 * private/moderator/presenter flags, the ordered messages and an unread counter. addMessage either
 * appends a message or merges it into the last one, and raises the counter each time. getMessages
 * hands back the list and zeroes the counter, so reading the messages is what marks them read.
 * getchatType turns the three flags into one chatType value.
 */
package com.sydabex.anywhere.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ANWChat {

    public static enum chatType {
		ChattoSomeone,
		ChattoModerator,
		ChattoPresenter,
        PublicChat
	}

	private static final String TAG = "ANW_CHAT";
	private String userID;
	private int unreadMessage;
	/**
	 * These three flags are fixed at construction, and getchatType reads them in a set priority
	 * order.
	 */
	private boolean isPrivateChat, isToModerators, isToPresenters;
	private String recipientId1 = "";
	private String recipientId2 = "";
	/**
	 * Kept oldest first: addMessage only touches the tail and getFirstMessageUserID reads the
	 * head.
	 */
	private List<ANWMessage> messages;

	public ANWChat(String userID, String recipientId, String recipient2Id, boolean isPrivateChat, boolean isToModerators, boolean isToPresenters) {
		this.userID = userID;
		this.messages = new ArrayList<>();
		this.isPrivateChat = isPrivateChat;
		this.isToModerators = isToModerators;
		this.isToPresenters = isToPresenters;
		this.recipientId1 = recipientId;
		this.recipientId2 = recipient2Id;
		this.unreadMessage = 0;
	}

    /**
     * Merges newMessage into the last stored message when both user IDs are non-null and equal,
     * both user names are non-null and equal, and IsFromMe matches; otherwise appends it.
     * unreadMessage rises in both cases, so three consecutive lines from one sender give one list
     * entry but an unread count of 3.
     */
    public final void addMessage(ANWMessage newMessage) {
		// Concatenate messages from the same user
		ANWMessage lastMessage = null;
		if(messages.size() > 0) {
			lastMessage = messages.get(messages.size()-1);
		}
        boolean concatenate = false;
        if(lastMessage != null) {
            // A null ID on the new message makes this false, so messages without an ID are never
            // merged.
            boolean sameUserId = newMessage.GetUserID() != null && newMessage.GetUserID().equals(lastMessage.GetUserID());
            boolean sameUserName = newMessage.GetUserName() != null && newMessage.GetUserName().equals(lastMessage.GetUserName());
            boolean sameTransmission = (newMessage.IsFromMe() == lastMessage.IsFromMe());

            concatenate = sameUserId && sameUserName && sameTransmission;
        }
        if(concatenate) {
            // The merged entry gets the new text on a new line and the new message's already
            // formatted time, so it shows the latest time.
            lastMessage.SetMessage(newMessage.getMessage(), newMessage.GetDateTime());
        } else {
            messages.add(newMessage);
        }
		unreadMessage++;
        Log.d(TAG, "########### ADD MESSAGE, unread = " + unreadMessage);
	}

    /**
     * Returns the internal list itself, not a copy, and resets the unread count as a side effect;
     * the caller sees later additions through the same reference.
     */
    public final List<ANWMessage> getMessages() {
        unreadMessage = 0;
        Log.d(TAG, "########### GET MESSAGES, unread = " + unreadMessage);
		return messages;
	}

    public final String getUserID() {
		return userID;
	}

    /**
     * An empty chat falls back to the owner's userID.
     */
    public final String getFirstMessageUserID() {
        if (messages.size() > 0) {
            return messages.get(0).GetUserID();
        } else {
            return getUserID();
        }
	}

    public final int getNbUnreadMessage() {
		return unreadMessage;
	}

    public final boolean isPrivateChat() {
		return isPrivateChat;
	}

    public final boolean isToModerators() {
		return isToModerators;
	}

    public final boolean isToPresenters() {
		return isToPresenters;
	}

    public final String recipientId() {
		return recipientId1;
    }

    public final String recipient2Id() {
		return recipientId2;
	}

    /**
     * Empties the message list but leaves unreadMessage unchanged.
     */
    public final void clear() {
		messages.clear();
	}

	/**
	 * A non-private chat is PublicChat whatever the other flags say. Among private chats the
	 * moderator flag wins over the presenter flag, and a private chat with neither flag is
	 * ChattoSomeone; private, toModerators and toPresenters all true gives ChattoModerator.
	 */
	public final chatType getchatType() {
		chatType chtType = chatType.ChattoSomeone;
		if (!isPrivateChat()) {
			chtType = chatType.PublicChat;
		}
		else if (isToModerators()) {
			chtType = chatType.ChattoModerator;
		}
		else if (isToPresenters())
		{
			chtType = chatType.ChattoPresenter;
		}

        return chtType;
	}
}
