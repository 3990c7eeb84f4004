/*
 * Operations a response handler offers to report request stages from start through progress to
 * success, failure or exception and finish, as HttpResponseHandler implements them.
 */
package com.sydabex.common.tools.network;

import java.util.List;
import java.util.Map;

public interface ResponseHandlerInterface {
    
    public void sendFinishMessage();

    public void sendFailureException( Throwable e );

    public void sendStartMessage();
    
    public void sendSuccessMessage(int statusCode, Map<String, List<String>> headers, byte[] responseBytes);
    
    public void sendFailureMessage(int statusCode, Map<String, List<String>> headers, byte[] responseBytes);
    
    public void sendProgressMessage(int finished, int total);
}
