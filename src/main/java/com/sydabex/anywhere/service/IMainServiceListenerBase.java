/*
 * Empty marker type that bounds the listener classes ANWMainServiceCallback accepts.
 */
package com.sydabex.anywhere.service;

public interface IMainServiceListenerBase {
}
