/*
 * Shared keys for the VoIP service. They cover the broadcast action strings that the service sends
 * and its connection helper listens for, the notification button actions that route back into the
 * service, and the integer command codes carried in a message's arg1 or in a start intent's extra.
 * The command codes must stay distinct, since both dispatch switches match on them.
 */
package com.sydabex.webex.services;

public class WBXConstants {

  // Actions
  public static final String WBX_SERVICE_START_COMMAND_ACTION = "action_service";
  public static final String WBX_SERVICE_CALLBACK_STARTED = "action_service_started";
  public static final String WBX_SERVICE_CALLBACK_STOPPED = "action_service_stopped";
  public static final String WBX_SERVICE_CALLBACK_CALL_STARTED = "action_service_call_started";
  public static final String WBX_SERVICE_CALLBACK_CALL_STOPPED = "action_service_call_stopped";
  public static final String WBX_SERVICE_CALLBACK_ERROR = "action_service_error";
  /**
   * Notification button actions reach the service as its own intent actions rather than as
   * broadcasts.
   */
  public static final String WBX_SERVICE_NOTIF_CALLBUTTON = "action_button_call";
  public static final String WBX_SERVICE_NOTIF_MUTEBUTTON = "action_button_mute";
  public static final String WBX_SERVICE_NOTIF_SPEAKERBUTTON = "action_button_speaker";
  public static final String WBX_SERVICE_SPEAKER_CHANGED = "action_service_speaker_changed";
  /**
   * Zero is what a start intent without a command extra yields, so it must not name a real
   * command.
   */
  public static final int WBX_SERVICE_NONE = 0;
  public static final int WBX_SERVICE_START = 1;
  public static final int WBX_SERVICE_STOP = 2;
  public static final int WBX_SERVICE_START_CALL = 3;
  public static final int WBX_SERVICE_STOP_CALL = 4;
  public static final int WBX_SERVICE_DTMF = 5;
  public static final int WBX_SERVICE_TOGGLE_SPEAKER = 6;
}
