/*
 * Implements every HttpResponseHandler callback with an empty body, so a request given this
 * handler ignores both success and failure.
 */
package com.sydabex.vision.controllers;

import com.sydabex.common.tools.network.HttpResponseHandler;

import java.util.List;
import java.util.Map;

public class VisionEmptyHttpResponseHandler extends HttpResponseHandler {
    @Override
    public void onSuccess(int responseCode, Map<String, List<String>> headers, byte[] rawBody) {

    }

    @Override
    public void onFailure(int responseCode, Map<String, List<String>> headers, byte[] rawBody) {

    }

    @Override
    public void onFailure(Throwable error) {

    }
}
