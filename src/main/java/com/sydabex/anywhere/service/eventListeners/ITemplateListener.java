/*
 * Declares a single template callback pair: a Bundle-only method reached by fireEvent and a
 * PreCall method taking the MainService, reached by preCallback.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

public interface ITemplateListener  extends IMainServiceListenerBase {


    /**
     * onTemplateCallback
     */
    public void onTemplateCallback(Bundle dataBundle);
    public void onTemplateCallbackPreCall(MainService service, Bundle dataBundle);



}
