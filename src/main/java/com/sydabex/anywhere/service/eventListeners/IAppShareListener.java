/*
 * Declares the app-share events a listener can receive from MainServiceController. Each event has
 * a Bundle-only method, the shape fireEvent looks up, and a PreCall method with the MainService
 * first, the shape preCallback looks up. Two of these PreCall methods also take an Object; the
 * others do not.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IAppShareListener extends IMainServiceListenerBase {


    /**
     * onAppShareNewFrame
     *
     * */
    public void onAppShareNewFrame(Bundle dataBundle);
    /**
     * Takes the extra Object, so its callback must be dispatched with haveObjectParameter true; a
     * two-argument lookup would not find it.
     */
    public void onAppShareNewFramePreCall(MainService service, Bundle dataBundle, Object obj);

    /**
     * onAppShareUpdateCursorOnly
     */
    public void onAppShareUpdateCursorOnly(Bundle dataBundle);
    public void onAppShareUpdateCursorOnlyPreCall(MainService service, Bundle dataBundle);

    /**
     * onAppShareNewCursorPosition
     */
    public void onAppShareNewCursorPosition(Bundle dataBundle);
    public void onAppShareNewCursorPositionPreCall(MainService service, Bundle dataBundle);

    /**
     * onAppShareUpdateView
     **/
    public void onAppShareUpdateView(Bundle dataBundle);
    public void onAppShareUpdateViewPreCall(MainService service, Bundle dataBundle, Object obj);

    /**
     * onAppShareStarted
     */
    public void onAppShareStarted(Bundle dataBundle);
    public void onAppShareStartedPreCall(MainService service, Bundle dataBundle);

    /**
     * onAppShareStopped
     */
    public void onAppShareStopped(Bundle dataBundle);
    public void onAppShareStoppedPreCall(MainService service, Bundle dataBundle);
}
