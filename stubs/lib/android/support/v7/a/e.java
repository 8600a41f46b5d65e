// Stand-in for the support library's alert dialog and its builder (no jar of it is served): the
// platform's own AlertDialog.Builder.
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class e {
    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context, int theme) {
            super(context, theme);
        }

        public a_2 b(CharSequence message) {
            setMessage(message);
            return this;
        }

        public a_2 b(int message) {
            setMessage(message);
            return this;
        }

        public a_2 a(boolean cancelable) {
            setCancelable(cancelable);
            return this;
        }

        public a_2 a(int text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        public a_2 b(int text, DialogInterface.OnClickListener listener) {
            setNegativeButton(text, listener);
            return this;
        }

        public AlertDialog b() {
            return create();
        }
    }
}
