/*
 * Callback contract that reports either completion or failure of an operation.
 */
package com.sydabex.anywhere.controllers;

public interface ANWCallbackEvent
{
	public void onFinish();
	public void onFailed();
}
