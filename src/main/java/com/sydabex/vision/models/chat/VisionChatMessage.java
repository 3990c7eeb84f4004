/*
 * Holds one chat message: its sender, text, origin and timestamp, plus an id and a selection flag
 * that are both set after construction. Messages order newest first through compareTo, so sorting
 * a list of them puts the latest date at index 0.
 */
package com.sydabex.vision.models.chat;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VisionChatMessage implements Comparable<VisionChatMessage> {

  /**
   * The constructor does not set this, so it stays null until setMessageId is called.
   */
  private String mId;
  private String mSender;
  private String mMessage;
  private Date mDateMessage;
  private boolean isSelected;
  private MessageOrigin mMessageOrigin;
  private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm");

  public VisionChatMessage(String sender, String message, MessageOrigin origin, Date dateMessage) {
    this.mSender = sender;
    this.mMessage = message;
    this.mMessageOrigin = origin;
    this.mDateMessage = dateMessage;
  }

  public String getMessageId() {
    return mId;
  }

  public void setMessageId(String identifier) {
    mId = identifier;
  }

  public MessageOrigin getMessageOrigin() {
    return mMessageOrigin;
  }

  public void setMessageOrigin(MessageOrigin mMessageOrigin) {
    this.mMessageOrigin = mMessageOrigin;
  }

  public Date getDateMessage() {
    return mDateMessage;
  }

  /**
   * Gives the hour and minute on a 24-hour clock, so 9:05 pm becomes 21:05. The date must not be
   * null.
   */
  public String getFormattedDateMessage() {
    return mDateFormat.format(mDateMessage);
  }

  public void setDateMessage(Date mDateMessage) {
    this.mDateMessage = mDateMessage;
  }

  public String getMessage() {
    return mMessage;
  }

  public void setMessage(String mMessage) {
    this.mMessage = mMessage;
  }

  public String getSender() {
    return mSender;
  }

  public void setSender(String mSender) {
    this.mSender = mSender;
  }

  public boolean isSelected() {
    return isSelected;
  }

  public void setSelected(boolean selected) {
    isSelected = selected;
  }

  /**
   * Compares the other message's date to this one, which reverses the natural order: a message
   * from 10:00 sorts before one from 09:00. Both dates must be non-null.
   */
  @Override public int compareTo(@NonNull VisionChatMessage m) {
    return m.getDateMessage().compareTo(getDateMessage());
  }

  public enum MessageOrigin {
    IN, OUT
  }
}
