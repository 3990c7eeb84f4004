/*
 * Callbacks for service and call lifecycle, error and speaker-change broadcasts; each one receives
 * the broadcast's extras Bundle.
 */
package com.sydabex.webex.services;

import android.os.Bundle;

public interface IVoipServiceListener {
    void onStartService(Bundle data);
    void onStopService(Bundle data);
    void onStartCall(Bundle data);
    void onStopCall(Bundle data);
    void onError(Bundle data);
    void onSpeakerChanged(Bundle data);
}
