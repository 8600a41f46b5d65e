/*
 * Shows a non-cancelable dialog asking the user to update; its positive button opens the market
 * page through PanelManager, and its negative button only closes it.
 */
package com.jalleto.freevpn.vpn.auto_update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalleto.freevpn.vpn.R;
import com.jalleto.freevpn.vpn.api.PanelManager;

/**
 * Tells that a newer version is out; the API asks for it, knowing the version from the ver header.
 */
public class UpdateChecker {
    public static void check(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setMessage(R.string.update_tips);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.five_stars_tips_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PanelManager.getInstance().openMarket();
                    }
                });
        builder.setNegativeButton(R.string.five_stars_tips_later, null);
        // A finishing activity gets no dialog, so none is attached to a window that is going away.
        if (!activity.isFinishing()) {
            builder.create().show();
        }
    }
}
