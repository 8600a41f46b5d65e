// Stand-in for android-async-http's AsyncHttpClient under the name the code uses; hands on to the real one.
package com.a.a.a;

public class a_2 extends com.loopj.android.http.AsyncHttpClient {
    public a_2(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
    }

    public void a(int timeout) {
        setTimeout(timeout);
    }

    public void a(int retries, int timeout) {
        setMaxRetriesAndTimeout(retries, timeout);
    }

    public void a(String header, String value) {
        addHeader(header, value);
    }

    public void a(String url, l params, c handler) {
        post(url, params, handler);
    }
}
