/*
 * An empty interface with no methods that serves as a shared listener type.
 */
package com.sydabex.vision.service;

public interface IMainServiceListenerBase {
}
