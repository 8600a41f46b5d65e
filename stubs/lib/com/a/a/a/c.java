// Stand-in for android-async-http's ResponseHandlerInterface under the name the code uses.
package com.a.a.a;

public interface c extends com.loopj.android.http.ResponseHandlerInterface {
}
