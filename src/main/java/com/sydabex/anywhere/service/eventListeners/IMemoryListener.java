/*
 * Declares the out-of-memory event as a Bundle-only method for fireEvent and a PreCall method,
 * with the MainService, for preCallback.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface IMemoryListener extends IMainServiceListenerBase {


    /**
     * onOutOfMemory
     */
    public void onOutOfMemory(Bundle dataBundle);
    public void onOutOfMemoryPreCall(MainService service, Bundle dataBundle);
}
