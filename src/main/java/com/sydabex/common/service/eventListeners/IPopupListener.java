/*
 * Listener contract for global message popups: showing a message, closing it, and a popup
 * callback, each delivered as a Bundle. Every event also has a PreCall variant that receives the
 * MainService together with the Bundle.
 */
package com.sydabex.common.service.eventListeners;

import android.os.Bundle;

import com.sydabex.common.service.IMainServiceListenerBase;
import com.sydabex.common.service.MainService;

public interface IPopupListener extends IMainServiceListenerBase
{
	public abstract void onPopupDisplayGlobalMessage(Bundle data);

	public abstract void onPopupCloseGlobalMessage(Bundle data);

	public abstract void onPopupCallbackGlobalPopup(Bundle data);

	public abstract void onPopupDisplayGlobalMessagePreCall(MainService service, Bundle data);

	public abstract void onPopupCloseGlobalMessagePreCall(MainService service, Bundle data);

	public abstract void onPopupCallbackGlobalPopupPreCall(MainService service, Bundle data);

}
