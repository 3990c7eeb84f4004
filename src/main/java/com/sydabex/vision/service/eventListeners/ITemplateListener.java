package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

// ***************************************************************************************************************************************************************
// * Template for adding a listener interface: each callback has a matching PreCall method
// * that also receives the MainService.
// ***************************************************************************************************************************************************************
public interface ITemplateListener extends IMainServiceListenerBase {


    /**
     * <p><code>onTemplateCallback</code> is the template callback.</p>
     *
     * @param aParameters  a Bundle that may contain one or more optional objects used if any.
     */
    void onTemplateCallback(Bundle aParameters);

    /**
     * <p><code>onTemplateCallbackPreCall</code> is executed before {@link #onTemplateCallback(Bundle)} </p>
     *
     * @param aService     the local service.
     * @param aParameters  optional object used if any.
     */
    void onTemplateCallbackPreCall(MainService aService, Bundle aParameters);


}
