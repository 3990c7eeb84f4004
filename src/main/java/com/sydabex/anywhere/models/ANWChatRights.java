package com.sydabex.anywhere.models;

public class ANWChatRights {

    /**
     * One bit per right. For example, 5 (1 | 4) allows public chat and chat to moderators. Bits
     * above 8 are ignored.
     */
    private final static byte maskPublicChat = 1;
    private final static byte maskPrivateChat = 2;
    private final static byte maskChatToModerator = 4;
    private final static byte maskChatToPresenter = 8;

    /**
     * All rights are false until setChatRights is called.
     */
    private boolean publicChatAllowed;
    private boolean privateChatAllowed;
    private boolean chatToModeratorsAllowed;
    private boolean chatToPresentersAllowed;

    /**
     * Set chat rights
     * @param chatRights Chat rights
     */
    public final void setChatRights(int chatRights) {
		// Each bit is tested on its own, so any combination of rights can be set.
		publicChatAllowed = (( chatRights & maskPublicChat ) != 0);
		privateChatAllowed = (( chatRights & maskPrivateChat ) != 0);
		chatToModeratorsAllowed = (( chatRights & maskChatToModerator ) != 0);
		chatToPresentersAllowed = (( chatRights & maskChatToPresenter ) != 0);
	}

    /**
     * @return true if chat to moderators allowed
     */
    public final boolean isChatToModeratorsAllowed() {
		return chatToModeratorsAllowed;
	}

    /**
     * @return true if chat to presenters allowed
     */
    public final boolean isChatToPresentersAllowed() {
		return chatToPresentersAllowed;
	}

    /**
     * @return true if public chat allowed
     */
    public final boolean isPublicChatAllowed() {
		return publicChatAllowed;
	}

    /**
     * @return true if private chat allowed
     */
    public final boolean isPrivateChatAllowed() {
		return privateChatAllowed;
	}
}
