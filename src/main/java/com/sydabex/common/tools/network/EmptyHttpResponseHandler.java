/*
 * HttpResponseHandler whose success callback and both failure callbacks ignore their arguments,
 * for requests whose result the caller does not need. Any other handler method keeps its inherited
 * behavior.
 */
package com.sydabex.common.tools.network;

import java.util.List;
import java.util.Map;

public class EmptyHttpResponseHandler extends HttpResponseHandler
{

    @Override
	public void onSuccess(int statusCode, Map<String, List<String>> responseHeaders, byte[] body)
	{
		// Do nothing
	}

    @Override
	public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, byte[] body)
	{
	    // Do nothing
	}

    @Override
	public void onFailure(Throwable error)
	{
	    // Do nothing
	}
}
