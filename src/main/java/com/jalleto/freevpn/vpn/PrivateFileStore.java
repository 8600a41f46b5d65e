/*
 * Reads and writes whole UTF-8 text files in the app's private storage through one shared
 * instance. setContext must be called before either method. Until then both fail inside their
 * catch, so reads return an empty string and writes do nothing.
 */
package com.jalleto.freevpn.vpn;

import android.content.Context;

import cz.msebera.android.httpclient.util.EncodingUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PrivateFileStore {
    private static PrivateFileStore instance = new PrivateFileStore();
    private Context context;
    private PrivateFileStore(){

    }
    public void setContext(Context _context){
        context = _context;
    }
    public static PrivateFileStore getInstance() {
        return instance;
    }
    public String readFile(String filename) {
        String content = "";
        try {
            FileInputStream fis = context.openFileInput(filename);
            // available() is taken as the whole file size and a single read fills the buffer. Any
            // failure, including a missing file, yields the empty string.
            byte[] b = new byte[fis.available()];
            fis.read(b);
            content = EncodingUtils.getString(b, "UTF-8");
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    public void writeFile(String filename, String content) {
        try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
