/*
 * Adds nothing to IMainServiceListenerBase and only extends that empty interface.
 */
package com.sydabex.vision.service;

public interface IVisionServiceListenerBase extends IMainServiceListenerBase {
}
