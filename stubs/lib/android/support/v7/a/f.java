// Stand-in for the support library's activity (no jar of it is served): the platform's own Activity.
package android.support.v7.a;

public class f extends android.app.Activity {
}
