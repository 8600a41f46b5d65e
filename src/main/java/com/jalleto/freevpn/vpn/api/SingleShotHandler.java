/*
 * Extends the async JSON response handler so that one handler can serve the same request sent to
 * two hosts. Subclasses override onFirstSuccess and onError instead of onSuccess and onFailure.
 */
package com.jalleto.freevpn.vpn.api;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

// Reports the first success only, and an error only from the second failure on.
public class SingleShotHandler extends JsonHttpResponseHandler {
    /**
     * Both flags are per instance, so each request pair needs a new handler.
     */
    private boolean dispatched = false;
    private boolean errorSeen = false;

    private void handleError(int statusCode, Throwable error)
    {
        // When a request goes to only one host, its single failure never reaches onError.
        if (!errorSeen) {
            errorSeen = true;
        } else {
            // For a two-host post, this runs only when both copies fail; one failure together with
            // one success reports nothing.
            onError(statusCode, error);
        }
    }

    public void onError(int statusCode, Throwable error) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
        handleError(statusCode, error);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error,
            JSONObject errorResponse) {
            handleError(statusCode, error);
    }

    public void onFirstSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (dispatched) {
            return;
        }
        onFirstSuccess(statusCode, headers, response);
        // The flag is set after the callback, so if onFirstSuccess throws, a second success is
        // still delivered.
        dispatched = true;
    }
}
