/*
 * Keeps one conversation per default conversation id and routes chat traffic through them.
 * Outgoing messages are added locally at once, and when the server echoes them back they are
 * matched by text and given the server's id and time. History pages are checked by id against the
 * messages already held. Both maps, the badge listener and the conversations' contents are guarded
 * by this object's monitor, and every listener is called after that lock is released. While a
 * conversation has no listener, new incoming messages raise its unread count and the badge total
 * is recomputed.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.util.Log;

import com.sydabex.vision.models.chat.VisionChatMessage;
import com.sydabex.vision.models.chat.VisionConversation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conversations of the conference chat: the public one and the one of the presenters. A
 * message goes to the server as a chat action; the server sends each message back to everyone,
 * its sender too, as naC (one message) or naH (a page of history), whose base64 holds
 * {"Id", "SenderId", "SenderName", "RecipientId", "Message", "Date"}. The listener of a
 * conversation is told of what arrives in it; while a conversation has no listener, its unread
 * count grows and goes to the badge.
 */
public class VisionChatController {
    private static final String TAG = VisionChatController.class.getSimpleName();
    /**
     * Used both ways: sent as the recipient for the presenters' conversation, and matched against
     * an incoming RecipientId to route a message there. Any other recipient goes to the public
     * conversation.
     */
    private static final String RECIPIENT_PRESENTERS = "-2";

    public interface VisionChatBadgeListener {
        void onIncrementBadge(int count);

        void onclearBadge();
    }

    public interface VisionChatControllerListener {
        void onNewMessageIsArrived(int position);

        void onNewMessagesArrived(int[] positions);

        void onClearMessages();
    }

    /**
     * Filled once in the constructor and never added to later, so conversationOf always finds an
     * entry.
     */
    private final Map<String, VisionConversation> mConversations = new HashMap<>();
    /**
     * One listener per conversation id; adding a second listener for the same id replaces the
     * first.
     */
    private final Map<String, VisionChatControllerListener> mListeners = new HashMap<>();
    private VisionChatBadgeListener mBadgeListener;
    /**
     * A text that fails to parse, including a missing Date (""), falls back to the current time in
     * toMessage.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private VisionChatController() {
        for (VisionConversation.DefaultConversation conversation : VisionConversation.DefaultConversation.values()) {
            mConversations.put(conversation.getId(), new VisionConversation(conversation));
        }
    }

    /**
     * The context is not kept; it may be null.
     */
    public static VisionChatController getInstance(Context context) {
        return LazyHolder.INSTANCE;
    }

    public VisionConversation getConversation(String conversationId) {
        return mConversations.get(conversationId);
    }

    public synchronized void addListener(String conversationId, VisionChatControllerListener listener) {
        mListeners.put(conversationId, listener);
    }

    public synchronized void removeListener(String conversationId) {
        mListeners.remove(conversationId);
    }

    /**
     * The badge shows at once the unread count already held.
     */
    public void setBadgeListener(VisionChatBadgeListener badgeListener) {
        // The lock is released before notifyBadge, which takes it again to read the counts and
        // then calls the listener outside it.
        synchronized (this) {
            mBadgeListener = badgeListener;
        }
        notifyBadge();
    }

    /**
     * Shows the message at once in its conversation and sends it: to everyone, or to the
     * presenters for their conversation.
     */
    public void sendMessage(VisionConversation conversation, VisionChatMessage message) {
        synchronized (this) {
            // findSent later matches this local copy only while its message id is still null.
            conversation.addMessage(message);
        }
        boolean presenters = VisionConversation.DefaultConversation.ID_PRESENTER_CHAT.getId().equals(conversation.getIdentifier());
        // Sent outside the lock. Only the text goes to the server, and the echo is matched on it.
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_CHATMESSAGE,
                message.getMessage(), presenters ? RECIPIENT_PRESENTERS : "");
    }

    /**
     * One message (naC): mine comes back to take its id and the server's time.
     */
    public void receiveMessage(String decoded) {
        try {
            JSONObject json = new JSONObject(decoded);
            VisionConversation conversation = conversationOf(json);
            VisionChatMessage message = toMessage(json);
            int position;
            VisionChatControllerListener listener;
            synchronized (this) {
                VisionChatMessage sent = findSent(conversation, message);
                if (sent != null) {
                    sent.setMessageId(message.getMessageId());
                    sent.setDateMessage(message.getDateMessage());
                    position = conversation.getListMessage().indexOf(sent);
                } else {
                    position = conversation.addMessage(message);
                }
                listener = mListeners.get(conversation.getIdentifier());
                // Echoes of my own messages never count as unread. Only new messages in a
                // conversation nobody is listening to do.
                if (listener == null && sent == null) {
                    conversation.incrementUnread();
                }
            }
            if (listener != null) {
                listener.onNewMessageIsArrived(position);
            } else {
                notifyBadge();
            }
        } catch (Exception e) {
            // Bad JSON or any other failure drops the message with only a log line.
            Log.e(TAG, "Chat message not read: " + e);
        }
    }

    /**
     * A page of history (naH), oldest first; the messages already held are left out.
     */
    public void receiveMessages(String decoded) {
        try {
            JSONArray array = new JSONArray(decoded);
            // Messages are grouped per conversation in page order. The order of the conversations
            // themselves follows the HashMap and is unspecified.
            Map<VisionConversation, ArrayList<VisionChatMessage>> byConversation = new HashMap<>();
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    VisionConversation conversation = conversationOf(json);
                    VisionChatMessage message = toMessage(json);
                    // Checked only against messages already held, so a history page re-sent after
                    // live messages adds nothing twice.
                    if (findById(conversation, message.getMessageId()) == null) {
                        ArrayList<VisionChatMessage> list = byConversation.get(conversation);
                        if (list == null) byConversation.put(conversation, list = new ArrayList<>());
                        list.add(message);
                    }
                }
            }
            for (Map.Entry<VisionConversation, ArrayList<VisionChatMessage>> entry : byConversation.entrySet()) {
                int[] positions;
                VisionChatControllerListener listener;
                synchronized (this) {
                    // History never raises the unread count or the badge. Only a registered
                    // listener hears of it.
                    positions = entry.getKey().addMessages(entry.getValue());
                    listener = mListeners.get(entry.getKey().getIdentifier());
                }
                if (listener != null) listener.onNewMessagesArrived(positions);
            }
        } catch (Exception e) {
            Log.e(TAG, "Chat history not read: " + e);
        }
    }

    /**
     * The server cleared the chat (cC).
     */
    public void clearChatMessages() {
        ArrayList<VisionChatControllerListener> listeners;
        synchronized (this) {
            for (VisionConversation conversation : mConversations.values()) {
                conversation.clearAllMessages();
            }
            // The listeners are copied so that onClearMessages runs outside the lock.
            listeners = new ArrayList<>(mListeners.values());
        }
        for (VisionChatControllerListener listener : listeners) {
            listener.onClearMessages();
        }
        // The badge is recomputed from whatever unread counts remain after clearing.
        notifyBadge();
    }

    public void clearConversationBadge(VisionConversation conversation) {
        synchronized (this) {
            // Only this conversation is reset. If another one still has unread messages, the badge
            // shows their total.
            conversation.clearUnread();
        }
        notifyBadge();
    }

    /**
     * The badge is given the total, not an increment. For example, public 3 and presenters 2 call
     * onIncrementBadge(5), and all zero calls onclearBadge.
     */
    private void notifyBadge() {
        VisionChatBadgeListener badgeListener;
        int unread = 0;
        synchronized (this) {
            badgeListener = mBadgeListener;
            for (VisionConversation conversation : mConversations.values()) {
                unread += conversation.getUnreadMessage();
            }
        }
        if (badgeListener != null) {
            if (unread > 0) badgeListener.onIncrementBadge(unread);
            else badgeListener.onclearBadge();
        }
    }

    private VisionConversation conversationOf(JSONObject json) {
        // optString yields "" for a missing RecipientId, so such a message lands in the public
        // conversation.
        String conversationId = RECIPIENT_PRESENTERS.equals(json.optString("RecipientId"))
                ? VisionConversation.DefaultConversation.ID_PRESENTER_CHAT.getId()
                : VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId();
        return mConversations.get(conversationId);
    }

    private VisionChatMessage toMessage(JSONObject json) {
        String senderId = json.optString("SenderId");
        // A missing SenderId gives "", which matches my web user id only if that id is also "".
        boolean mine = senderId.equals(VisionConferenceController.getInstance().getMyWebUserId());
        Date date;
        try {
            date = mDateFormat.parse(json.optString("Date"));
        } catch (ParseException e) {
            date = new Date();
        }
        VisionChatMessage message = new VisionChatMessage(json.optString("SenderName"), json.optString("Message"),
                mine ? VisionChatMessage.MessageOrigin.OUT : VisionChatMessage.MessageOrigin.IN, date);
        // A missing Id becomes "", not null, so findById can call equals on it safely.
        message.setMessageId(json.optString("Id"));
        return message;
    }

    /**
     * The message I sent that the server sends back: mine, not yet given an id, same text.
     */
    private static VisionChatMessage findSent(VisionConversation conversation, VisionChatMessage message) {
        if (message.getMessageOrigin() != VisionChatMessage.MessageOrigin.OUT) return null;
        for (VisionChatMessage held : conversation.getListMessage()) {
            if (held.getMessageOrigin() == VisionChatMessage.MessageOrigin.OUT && held.getMessageId() == null
                    && held.getMessage().equals(message.getMessage())) {
                return held;
            }
        }
        return null;
    }

    private static VisionChatMessage findById(VisionConversation conversation, String id) {
        for (VisionChatMessage held : conversation.getListMessage()) {
            if (id.equals(held.getMessageId())) return held;
        }
        return null;
    }

    private static class LazyHolder {
        /**
         * Built on the first getInstance call. Class initialisation makes creation thread-safe
         * without a lock.
         */
        static final VisionChatController INSTANCE = new VisionChatController();
    }
}
