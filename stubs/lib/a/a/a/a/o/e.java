// Stand-in for httpclient's EncodingUtils under the name the code uses; hands on to the real one.
package a.a.a.a.o;

public class e {
    public static String a(byte[] data, String charset) {
        return cz.msebera.android.httpclient.util.EncodingUtils.getString(data, charset);
    }
}
