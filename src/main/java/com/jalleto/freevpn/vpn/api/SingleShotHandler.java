package com.jalleto.freevpn.vpn.api;

import a.a.a.a.e_2;

import com.a.a.a.f;

import org.json.JSONObject;

// Reports the first success only, and an error only from the second failure on.
public class SingleShotHandler extends f {
    private boolean dispatched = false;
    private boolean errorSeen = false;

    private void handleError(int statusCode, Throwable error)
    {
        if (!errorSeen) {
            errorSeen = true;
        } else {
            onError(statusCode, error);
        }
    }

    public void onError(int statusCode, Throwable error) {
    }

    @Override
    public void a(int statusCode, e_2[] headers, String content, Throwable error) {
        handleError(statusCode, error);
    }

    @Override
    public void a(int statusCode, e_2[] headers, Throwable error,
            JSONObject errorResponse) {
            handleError(statusCode, error);
    }

    public void onSuccess(int statusCode, e_2[] headers, JSONObject response) {
    }

    @Override
    public void a_(int statusCode, e_2[] headers, JSONObject response) {
        if (dispatched) {
            return;
        }
        onSuccess(statusCode, headers, response);
        dispatched = true;
    }
}
