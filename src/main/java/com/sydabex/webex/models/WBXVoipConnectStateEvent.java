/*
 * Callback contract reporting a VoIP call's new and previous connection states.
 */
package com.sydabex.webex.models;

public interface WBXVoipConnectStateEvent {
    public void VoipConnectStateChanged(WBXVoip.voipCallState newState, WBXVoip.voipCallState oldState);
}
