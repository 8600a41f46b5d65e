// Stand-in for android-async-http's JsonHttpResponseHandler under the name the code uses: the real
// handler's callbacks reach a_ (success) and a (failure), with the headers that it hands over.
package com.a.a.a;

import a.a.a.a.e_2;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class f extends com.loopj.android.http.JsonHttpResponseHandler implements c {
    public void a_(int statusCode, e_2[] headers, JSONObject response) {
    }

    public void a(int statusCode, e_2[] headers, Throwable error, JSONObject errorResponse) {
    }

    public void a(int statusCode, e_2[] headers, String content, Throwable error) {
    }

    private static e_2[] wrap(Header[] headers) {
        if (headers == null) {
            return null;
        }
        e_2[] wrapped = new e_2[headers.length];
        for (int i = 0; i < headers.length; i++) {
            wrapped[i] = new e_2(headers[i].getName(), headers[i].getValue());
        }
        return wrapped;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        a_(statusCode, wrap(headers), response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        a(statusCode, wrap(headers), error, errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
        a(statusCode, wrap(headers), content, error);
    }
}
