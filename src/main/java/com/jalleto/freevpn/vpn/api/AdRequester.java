package com.jalleto.freevpn.vpn.api;

import com.a.a.a.l;

import java.util.Random;

public class AdRequester {
    private static com.a.a.a.a_2 client = createClient();
    public static String version = "undefined";

    private static com.a.a.a.a_2 createClient() {
        com.a.a.a.a_2 client = new com.a.a.a.a_2(false, 443, 443);
        client.a(15000);
        client.a(0, 0);
        return client;
    }

    private static String buildUrl(String host, String route) {
        return host + route;
    }

    public static void setVersion(String value) {
        client.a("ver",value);
    }

    // With a nonce the request also goes to the secondary host; it is always sent to the primary host.
    public static void post(String route, l params,Boolean needNonce, com.a.a.a.c handler) {
        if (needNonce) {
            params.a("nonce",randomNonce());
            client.a(buildUrl("https://secondary.service.example/", route), params, handler);
        }
        client.a(buildUrl("https://primary.service.example/", route), params, handler);
    }

    private static int randomNonce() {
        Random r = new Random();
        return r.nextInt(10 * 1024);
    }
}
