// Stand-in for android-async-http's RequestParams under the name the code uses; hands on to the real one.
package com.a.a.a;

public class l extends com.loopj.android.http.RequestParams {
    public void a(String key, Object value) {
        put(key, value);
    }
}
