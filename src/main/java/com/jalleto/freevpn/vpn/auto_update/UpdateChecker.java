package com.jalleto.freevpn.vpn.auto_update;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.a.e;

import com.jalleto.freevpn.vpn.R;
import com.jalleto.freevpn.vpn.api.PanelManager;

/**
 * Tells that a newer version is out; the API asks for it, knowing the version from the ver header.
 */
public class UpdateChecker {
    public static void check(Activity activity) {
        e.a_2 builder = new e.a_2(activity, R.style.AlertDialogTheme);
        builder.b(R.string.update_tips);
        builder.a(false);
        builder.a(R.string.five_stars_tips_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PanelManager.getInstance().openMarket();
                    }
                });
        builder.b(R.string.five_stars_tips_later, null);
        if (!activity.isFinishing()) {
            builder.b().show();
        }
    }
}
