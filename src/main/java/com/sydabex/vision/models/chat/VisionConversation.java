/*
 * Keeps one named conversation: its identifier, its display name, a running unread count and its
 * messages. The message list stays newest first, either by sorting after a bulk add or by
 * inserting single messages at the front. Changes to the list lock on the list itself.
 * DefaultConversation supplies two fixed conversations and also maps a stored id string back to
 * its constant.
 */
package com.sydabex.vision.models.chat;

import java.util.ArrayList;
import java.util.Collections;

public class VisionConversation {
    private String identifier = DefaultConversation.ID_PUBLIC_CHAT.getId();
    private String name = DefaultConversation.ID_PUBLIC_CHAT.getName();

    private int unreadMessage = 0;
    /**
     * getListMessage returns this list as it is, so callers that change it should lock on it the
     * way the methods here do.
     */
    private ArrayList<VisionChatMessage> mListMessages = new ArrayList<>();

    public VisionConversation(DefaultConversation defaultConversation) {
        this.identifier = defaultConversation.getId();
        this.name = defaultConversation.getName();
    }

    public VisionConversation(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public enum DefaultConversation {
        ID_PUBLIC_CHAT("ID_PUBLIC_CHAT", "Public chat"),
        ID_PRESENTER_CHAT("ID_PRESENTER_CHAT", "Presenter chat");

        private String id = "";
        private String name = "";

        DefaultConversation(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Matches the id strings exactly and is case-sensitive. Any other id gives null, and a
         * null id throws from the switch.
         */
        public static DefaultConversation getConversationforID(String id) {
            DefaultConversation result;

            switch (id) {
                case "ID_PUBLIC_CHAT":
                    result = ID_PUBLIC_CHAT;
                    break;
                case "ID_PRESENTER_CHAT":
                    result = ID_PRESENTER_CHAT;
                    break;
                default:
                    result = null;
            }

            return result;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public void incrementUnread() {
        unreadMessage++;
    }

    /**
     * Adds value as given, so a negative value lowers the count and nothing keeps it at or above
     * zero.
     */
    public void incrementUnread(int value) {
        unreadMessage += value;
    }

    public void clearUnread() {
        unreadMessage = 0;
    }

    public void clearAllMessages() {
        clearUnread();
        synchronized (mListMessages) {
            mListMessages.clear();
        }
        Collections.sort(mListMessages);
    }

    public int getUnreadMessage() {
        return unreadMessage;
    }

    /**
     * Appends all the messages, sorts the list newest first, then reports where each new message
     * landed, in the order of lis. For example, adding one message dated later than all the others
     * returns {0}. Since equals is not overridden here, indexOf matches by identity. An empty lis
     * returns an empty array.
     */
    public int[] addMessages(ArrayList<VisionChatMessage> lis) {
        int[] result = new int[lis.size()];

        synchronized (mListMessages) {
            mListMessages.addAll(lis);
            Collections.sort(mListMessages);
            int index = 0;

            for (VisionChatMessage m : lis) {
                result[index] = mListMessages.indexOf(m);
                index++;
            }
        }
        return result;
    }

    public int addMessage(VisionChatMessage message) {
        synchronized (mListMessages) {
            // Inserts at the front without sorting, so to keep newest-first order the caller must
            // pass a message no older than the current first one. The returned index is therefore
            // 0.
            mListMessages.add(0, message);
            return mListMessages.indexOf(message);
        }
    }

    public ArrayList<VisionChatMessage> getListMessage() {
        return mListMessages;
    }

    public int countMessage() {
        return mListMessages.size();
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
