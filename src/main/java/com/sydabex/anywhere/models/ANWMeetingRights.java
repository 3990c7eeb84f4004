/*
 * Holds fourteen participant permissions for a meeting, each a boxed Boolean with a plain getter
 * and setter and no logic between them. No constructor sets them, so every permission stays null
 * until its setter runs. A getter can therefore return true, false or null. Code that unboxes a
 * result into boolean, for example as an if condition, throws NullPointerException for a
 * permission that was never set.
 */
package com.sydabex.anywhere.models;

public class ANWMeetingRights {

	/**
	 * Chat permissions: to moderators, to presenters, public chat and private chat. No code ties
	 * them together, so private chat can be false while chat to moderators is true.
	 */
	private Boolean participantsCanChatToModerators;
	private Boolean participantsCanChatToPresenters;
	private Boolean participantsCanUsePublicChat;
	private Boolean participantsCanUsePrivateChat;
	/**
	 * File transfer, save, print and dial-out flags are independent values, stored exactly as
	 * received.
	 */
	private Boolean participantsCanUsePublicFileTransfer;
	private Boolean participantsCanUsePrivateFileTransfer;
	private Boolean participantsCanSaveContent;
	private Boolean participantsCanPrintContent;
	private Boolean participantsCanDialToThemselves;
	/**
	 * The annotation flag and the four viewing flags follow the same rule: null means not yet set,
	 * not denied.
	 */
	private Boolean participantsCanAnnotateContent;
	private Boolean participantsCanViewContentList;
	private Boolean participantsCanViewContentNotBeingShared;
	private Boolean participantsCanViewParticipantList;
	private Boolean participantsCanViewThumbnails;

	/**
     * @return the participantsCanAnnotateContent
     */
    public Boolean getParticipantsCanAnnotateContent() {
        return participantsCanAnnotateContent;
    }

    /**
     * @param participantsCanAnnotateContent the participantsCanAnnotateContent to set
     */
    public void setParticipantsCanAnnotateContent(Boolean participantsCanAnnotateContent) {
        this.participantsCanAnnotateContent = participantsCanAnnotateContent;
    }

    /**
     * @return the participantsCanChatToModerators
     */
    public Boolean getParticipantsCanChatToModerators() {
        return participantsCanChatToModerators;
    }

    /**
     * @param participantsCanChatToModerators the participantsCanChatToModerators to set
     */
    public void setParticipantsCanChatToModerators(Boolean participantsCanChatToModerators) {
        this.participantsCanChatToModerators = participantsCanChatToModerators;
    }

    /**
     * @return the participantsCanChatToPresenters
     */
    public Boolean getParticipantsCanChatToPresenters() {
        return participantsCanChatToPresenters;
    }

    /**
     * @param participantsCanChatToPresenters the participantsCanChatToPresenters to set
     */
    public void setParticipantsCanChatToPresenters(Boolean participantsCanChatToPresenters) {
        this.participantsCanChatToPresenters = participantsCanChatToPresenters;
    }

    /**
     * @return the participantsCanDialToThemselves
     */
    public Boolean getParticipantsCanDialToThemselves() {
        return participantsCanDialToThemselves;
    }

    /**
     * @param participantsCanDialToThemselves the participantsCanDialToThemselves to set
     */
    public void setParticipantsCanDialToThemselves(Boolean participantsCanDialToThemselves) {
        this.participantsCanDialToThemselves = participantsCanDialToThemselves;
    }

    /**
     * @return the participantsCanPrintContent
     */
    public Boolean getParticipantsCanPrintContent() {
        return participantsCanPrintContent;
    }

    /**
     * @param participantsCanPrintContent the participantsCanPrintContent to set
     */
    public void setParticipantsCanPrintContent(Boolean participantsCanPrintContent) {
        this.participantsCanPrintContent = participantsCanPrintContent;
    }

    /**
     * @return the participantsCanSaveContent
     */
    public Boolean getParticipantsCanSaveContent() {
        return participantsCanSaveContent;
    }

    /**
     * @param participantsCanSaveContent the participantsCanSaveContent to set
     */
    public void setParticipantsCanSaveContent(Boolean participantsCanSaveContent) {
        this.participantsCanSaveContent = participantsCanSaveContent;
    }

    /**
     * @return the participantsCanUsePrivateChat
     */
    public Boolean getParticipantsCanUsePrivateChat() {
        return participantsCanUsePrivateChat;
    }

    /**
     * @param participantsCanUsePrivateChat the participantsCanUsePrivateChat to set
     */
    public void setParticipantsCanUsePrivateChat(Boolean participantsCanUsePrivateChat) {
        this.participantsCanUsePrivateChat = participantsCanUsePrivateChat;
    }

    /**
     * @return the participantsCanUsePrivateFileTransfer
     */
    public Boolean getParticipantsCanUsePrivateFileTransfer() {
        return participantsCanUsePrivateFileTransfer;
    }

    /**
     * @param participantsCanUsePrivateFileTransfer the participantsCanUsePrivateFileTransfer to set
     */
    public void setParticipantsCanUsePrivateFileTransfer(Boolean participantsCanUsePrivateFileTransfer) {
        this.participantsCanUsePrivateFileTransfer = participantsCanUsePrivateFileTransfer;
    }

    /**
     * @return the participantsCanUsePublicChat
     */
    public Boolean getParticipantsCanUsePublicChat() {
        return participantsCanUsePublicChat;
    }

    /**
     * @param participantsCanUsePublicChat the participantsCanUsePublicChat to set
     */
    public void setParticipantsCanUsePublicChat(Boolean participantsCanUsePublicChat) {
        this.participantsCanUsePublicChat = participantsCanUsePublicChat;
    }

    /**
     * @return the participantsCanUsePublicFileTransfer
     */
    public Boolean getParticipantsCanUsePublicFileTransfer() {
        return participantsCanUsePublicFileTransfer;
    }

    /**
     * @param participantsCanUsePublicFileTransfer the participantsCanUsePublicFileTransfer to set
     */
    public void setParticipantsCanUsePublicFileTransfer(Boolean participantsCanUsePublicFileTransfer) {
        this.participantsCanUsePublicFileTransfer = participantsCanUsePublicFileTransfer;
    }

    /**
     * @return the participantsCanViewContentList
     */
    public Boolean getParticipantsCanViewContentList() {
        return participantsCanViewContentList;
    }

    /**
     * @param participantsCanViewContentList the participantsCanViewContentList to set
     */
    public void setParticipantsCanViewContentList(Boolean participantsCanViewContentList) {
        this.participantsCanViewContentList = participantsCanViewContentList;
    }

    /**
     * @return the participantsCanViewContentNotBeingShared
     */
    public Boolean getParticipantsCanViewContentNotBeingShared() {
        return participantsCanViewContentNotBeingShared;
    }

    /**
     * @param participantsCanViewContentNotBeingShared the participantsCanViewContentNotBeingShared to set
     */
    public void setParticipantsCanViewContentNotBeingShared(Boolean participantsCanViewContentNotBeingShared) {
        this.participantsCanViewContentNotBeingShared = participantsCanViewContentNotBeingShared;
    }

    /**
     * @return the participantsCanViewParticipantList
     */
    public Boolean getParticipantsCanViewParticipantList() {
        return participantsCanViewParticipantList;
    }

    /**
     * @param participantsCanViewParticipantList the participantsCanViewParticipantList to set
     */
    public void setParticipantsCanViewParticipantList(Boolean participantsCanViewParticipantList) {
        this.participantsCanViewParticipantList = participantsCanViewParticipantList;
    }

    /**
     * @return the participantsCanViewThumbnails
     */
    public Boolean getParticipantsCanViewThumbnails() {
        return participantsCanViewThumbnails;
    }

    /**
     * @param participantsCanViewThumbnails the participantsCanViewThumbnails to set
     */
    public void setParticipantsCanViewThumbnails(Boolean participantsCanViewThumbnails) {
        this.participantsCanViewThumbnails = participantsCanViewThumbnails;
    }
}
