/*
 * Opens the FreeVPN activity and finishes at once, so this screen does not stay on the back stack.
 * The VPN's configure intent targets it.
 */
package com.jalleto.freevpn.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SplashActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    Log.e("SplashActivity", "on Create");
    startActivity(new Intent(this, FreeVPN.class));
    finish();
  }
}
