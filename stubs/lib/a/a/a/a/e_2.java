// Stand-in for the HTTP header type under the name the code uses; hands on to httpclient's BasicHeader.
package a.a.a.a;

public class e_2 extends cz.msebera.android.httpclient.message.BasicHeader {
    public e_2(String name, String value) {
        super(name, value);
    }
}
