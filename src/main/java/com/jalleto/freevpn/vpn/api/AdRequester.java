/*
 * Sends form-encoded POST requests to the app's API through one shared async HTTP client. The
 * route is appended to a fixed host URL. When a nonce is requested, the same request also goes to
 * a second host.
 */
package com.jalleto.freevpn.vpn.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Random;

public class AdRequester {
    private static AsyncHttpClient client = createClient();
    public static String version = "undefined";

    private static AsyncHttpClient createClient() {
        // With zero retries and a 15000 ms timeout, a failed request reaches its handler once,
        // after at most about 15 seconds.
        AsyncHttpClient client = new AsyncHttpClient(false, 443, 443);
        client.setTimeout(15000);
        client.setMaxRetriesAndTimeout(0, 0);
        return client;
    }

    private static String buildUrl(String host, String route) {
        // No separator is inserted, so the host ends with '/' and the route has none; e.g. the
        // primary host plus "connect" gives the host URL followed by connect.
        return host + route;
    }

    public static void setVersion(String value) {
        client.addHeader("ver",value);
    }

    // With a nonce the request also goes to the secondary host; it is always sent to the primary host.
    public static void post(String route, RequestParams params,Boolean needNonce, ResponseHandlerInterface handler) {
        if (needNonce) {
            // The nonce is put into the shared params object, so the primary request sent next
            // carries the same nonce.
            params.put("nonce",randomNonce());
            client.post(buildUrl("https://secondary.service.example/", route), params, handler);
        }
        client.post(buildUrl("https://primary.service.example/", route), params, handler);
    }

    private static int randomNonce() {
        Random r = new Random();
        // The bound 10 * 1024 = 10240 is exclusive, so the nonce lies in 0 to 10239.
        return r.nextInt(10 * 1024);
    }
}
