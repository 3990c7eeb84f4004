/*
 * Turns the request methods of CommonUrlRequests into calls on a Callbacks object that the caller
 * can override. Each public request method gives CommonUrlRequests an anonymous
 * HttpResponseHandler that forwards start, progress, finish, success and failure to the caller's
 * Callbacks. Each forwarded call sits in its own try/catch that logs the exception, so an
 * exception thrown by caller code stops in the adapter. Both failure forms reach the single
 * Callbacks.onFailure. An HTTP failure carries its status, headers and body with a null error, and
 * a thrown error arrives as status -1 with null headers and body.
 */
package com.sydabex.common.tools.network;

import com.sydabex.common.util.ANWDebug;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class HttpRequestHelper
{
    /**
     * Debug Tag
     */
    private static final String TAG = "HttpRequestHelper";
    /**
     * Set once in the constructor from CommonUrlRequests.getInstance() and read only through
     * getHttpClientManager(); every request method of this helper goes through it.
     */
    private CommonUrlRequests   mHttpClientManager = null;

    public HttpRequestHelper ()
    {
        mHttpClientManager = CommonUrlRequests.getInstance();
    }

    /**
     * Declared final so a subclass cannot swap the client that the request methods reach through
     * this getter.
     */
    public final CommonUrlRequests getHttpClientManager()
    {
        return mHttpClientManager;
    }

    /**
     * Default implementation for the caller to subclass, overriding only the events it needs.
     * onStart, onFinish and onProgress do nothing, onSuccess and onFailure only log, and
     * onSuccessStream returns true. Because each adapter catches exceptions from these methods, an
     * override that throws is logged and goes no further.
     */
    public static class Callbacks
    {
        public void onStart ()
        {

        }

        public void onFinish ()
        {

        }

        /**
         * currentStep and max are passed through exactly as CommonUrlRequests reports them.
         */
        public void onProgress (int currentStep, int max)
        {

        }

        /**
         * Receives the whole response body as a byte array. The default only logs at DEBUG, so a
         * subclass that needs the data must override this.
         */
        public void onSuccess (int statusCode,
                               Map<String, List<String>> responseHeaders,
                               byte[] body)
        {
            ANWDebug.log (TAG, "onSuccess", ANWDebug.eSeverityType.DEBUG);
        }
        
        /**
         * Only the handler built by getASync forwards this method, and its return value goes back
         * to CommonUrlRequests unchanged.
         */
        public boolean onSuccessStream(int statusCode,
                               Map<String, List<String>> responseHeaders,
                               InputStream body)
        {
            return true;
        }

        /**
         * error is null when the server answered with a failing status. It is non-null when the
         * request threw, and then statusCode is -1 while responseHeaders and body are null.
         */
        public void onFailure (int statusCode,
                               Map<String, List<String>> responseHeaders,
                               byte[] body,
                               Throwable error)
        {
            ANWDebug.log (TAG, "onFailure", error, ANWDebug.eSeverityType.ERROR);
        }
    }

    /**
     * Issues a GET through CommonUrlRequests.getAsync. Unlike the post methods, its handler also
     * forwards onSuccessStream, so the caller can take the body as an InputStream.
     */
    public void getASync (String url, final Callbacks callbacks)
    {
        getHttpClientManager ().getAsync(url, new HttpResponseHandler()
        {
            @Override
            public boolean onSuccessStream (int statusCode,
                                        Map<String, List<String>> responseHeaders,
                                        InputStream body)
            {
                // Starts at true so that, if the callback throws, the handler still returns true,
                // the same value the default Callbacks.onSuccessStream gives.
                boolean result = true;
                try
                {
                    result = callbacks.onSuccessStream (statusCode,
                                                      responseHeaders,
                                                      body);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
                return result;
            }

            @Override
            public void onSuccess (int statusCode,
                                   Map<String, List<String>> responseHeaders,
                                   byte[] body)
            {
                try
                {
                    callbacks.onSuccess (statusCode,
                            responseHeaders,
                            body);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onFailure (int statusCode,
                                   Map<String, List<String>> responseHeaders,
                                   byte[] body)
            {
                try
                {
                    // A failing status has no Throwable, so null goes in the error slot; a null
                    // error is how callers tell this case apart from a thrown failure.
                    callbacks.onFailure (statusCode,
                            responseHeaders,
                            body, null);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onFailure (Throwable error)
            {
                try
                {
                    // -1 marks a failure that has no HTTP status; headers and body are null and
                    // error carries the cause.
                    callbacks.onFailure (-1,
                            null,
                            null,
                            error);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }
            // onStart, onFinish and onProgress are forwarded as they arrive, each in its own
            // try/catch, so a throwing callback is only logged.
            @Override
            public void onStart()
            {
                try
                {
                    callbacks.onStart ();
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onFinish()
            {
                try
                {
                    callbacks.onFinish ();
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onProgress(int currentStep, int max )
            {
                try
                {
                    callbacks.onProgress (currentStep, max);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

        });
    }

    /**
     * Convenience overload that passes null headers to the four-argument postAsync.
     */
    public void postAsync (String url, JSONObject json, final Callbacks callbacks)
    {
        postAsync (url, json, callbacks, null);
    }

    /**
     * Posts the JSON object with optional extra headers. The handler forwards the same events as
     * getASync's except onSuccessStream, so Callbacks.onSuccessStream is never reached through
     * this request.
     */
    public void postAsync (String url, JSONObject json, final Callbacks callbacks, final Map<String, String> headers)
    {
        // Here headers comes after the handler, which is the parameter order of
        // CommonUrlRequests.postAsync.
        getHttpClientManager ().postAsync(url, json, new HttpResponseHandler()
        {
            @Override
            public void onSuccess (int statusCode,
                                   Map<String, List<String>> responseHeaders,
                                   byte[] body)
            {
                try
                {
                    callbacks.onSuccess (statusCode,
                            responseHeaders,
                            body);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onFailure (int statusCode,
                                   Map<String, List<String>> responseHeaders,
                                   byte[] body)
            {
                try
                {
                    callbacks.onFailure (statusCode,
                            responseHeaders,
                            body, null);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            // A thrown error is mapped the same way as in getASync: onFailure(-1, null, null,
            // error).
            @Override
            public void onFailure (Throwable error)
            {
                try
                {
                    callbacks.onFailure (-1,
                            null,
                            null,
                            error);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onStart()
            {
                try
                {
                    callbacks.onStart ();
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onFinish()
            {
                try
                {
                    callbacks.onFinish ();
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onProgress(int currentStep, int max )
            {
                try
                {
                    callbacks.onProgress (currentStep, max);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

        }, headers);
    }

    /**
     * Posts with only the given headers and no JSON body. A literal null as the second argument of
     * a three-argument call is ambiguous between this overload and the JSON one, so such a call
     * needs a cast.
     */
    public void postAsync (String url, final Map<String, String> headers, final Callbacks callbacks)
    {
        // The forwarding matches the JSON overload; only the call into CommonUrlRequests differs.
        getHttpClientManager ().postAsync(url, headers, new HttpResponseHandler()
        {
            @Override
            public void onSuccess (int statusCode,
                                   Map<String, List<String>> responseHeaders,
                                   byte[] body)
            {
                try
                {
                    callbacks.onSuccess (statusCode,
                            responseHeaders,
                            body);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onFailure (int statusCode,
                                   Map<String, List<String>> responseHeaders,
                                   byte[] body)
            {
                try
                {
                    callbacks.onFailure (statusCode,
                            responseHeaders,
                            body, null);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onFailure (Throwable error)
            {
                try
                {
                    callbacks.onFailure (-1,
                            null,
                            null,
                            error);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onStart()
            {
                try
                {
                    callbacks.onStart ();
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onFinish()
            {
                try
                {
                    callbacks.onFinish ();
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onProgress(int currentStep, int max )
            {
                try
                {
                    callbacks.onProgress (currentStep, max);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

        });
    }

    /**
     * Posts a prebuilt Apache HttpEntity, with the content type string handed separately to
     * CommonUrlRequests as given. Response events are forwarded as in the other post overloads,
     * again without onSuccessStream.
     */
    public void postAsync (String url,
            HttpEntity entity,
            String contentType,
            final Callbacks callbacks)
    {
        getHttpClientManager ().postAsync(url, entity, contentType, new HttpResponseHandler()
        {
            @Override
            public void onSuccess (int statusCode,
                                   Map<String, List<String>> responseHeaders,
                                   byte[] body)
            {
                try
                {
                    callbacks.onSuccess (statusCode,
                            responseHeaders,
                            body);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onFailure (int statusCode,
                                   Map<String, List<String>> responseHeaders,
                                   byte[] body)
            {
                try
                {
                    callbacks.onFailure (statusCode,
                            responseHeaders,
                            body, null);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            // As in every overload, a thrown error reaches the caller as onFailure(-1, null, null,
            // error).
            @Override
            public void onFailure (Throwable error)
            {
                try
                {
                    callbacks.onFailure (-1,
                            null,
                            null,
                            error);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }
            // Each lifecycle call is guarded on its own, so an onStart that throws is logged here
            // and does not stop later onProgress or onFinish calls from being forwarded.
            @Override
            public void onStart()
            {
                try
                {
                    callbacks.onStart ();
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onFinish()
            {
                try
                {
                    callbacks.onFinish ();
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

            @Override
            public void onProgress(int currentStep, int max )
            {
                try
                {
                    callbacks.onProgress (currentStep, max);
                }
                catch (Exception e)
                {
                    ANWDebug.log (TAG, e);
                }
            }

        });
    }
}
