/*
 * Runs the main VPN screen and the connect state machine around FreeVPNService. A tap on connect
 * checks the network, moves the status to connecting, starts a 30 s TimeoutWatcher and asks
 * ConnectRequester for a session. The attempt ends either in startVpn, which builds the service
 * intent and gets VPN consent, or in onConnectFailed. The service's broadcasts then move the
 * status to connected (tag 2) or disconnected (tag 3). A timeout that fires before tag 2 stops the
 * service and reports failure.
 */
package com.jalleto.freevpn.vpn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalleto.freevpn.vpn.api.AdRequester;
import com.jalleto.freevpn.vpn.api.ConnectRequester;
import com.jalleto.freevpn.vpn.api.PanelManager;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen: the chosen server's flag, the connect button, the status and the menu.
 */
public class FreeVPN extends Activity {
    // Packages kept out of the tunnel; the service stops when one of them runs.
    static String[] disallowedApps;
    /**
     * Set in onCreate, and isDisallowedAppRunning reads it, so that method needs an onCreate to
     * have run first.
     */
    private static ActivityManager activityManager;

    /**
     * The three status values double as indexes into STATUS_TEXT, so they must stay 0, 1 and 2 in
     * that order.
     */
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int[] STATUS_TEXT = {R.string.status_disconnected,
            R.string.status_connecting, R.string.status_connected};

    /**
     * Reports a timeout to the activity once, unless cancelled before the delay ends.
     */
    static class TimeoutWatcher {
        /**
         * Shared by every TimeoutTask made for this watcher, so at most one of them reports a
         * timeout.
         */
        boolean triggered = false;
        /**
         * Each watcher owns its own Timer thread; cancel drops the task if it has not run yet,
         * while a cancel after the run changes nothing.
         */
        private final Timer timer = new Timer();

        TimeoutWatcher(FreeVPN vpn, long delay) {
            // One run after delay milliseconds; connect passes 30000, so the timeout lands 30 s
            // after the tap.
            timer.schedule(new TimeoutTask(this, vpn), delay);
        }

        void cancel() {
            timer.cancel();
        }
    }

    /**
     * Timer task that reports a timeout to the VPN activity at most once per watcher.
     */
    static class TimeoutTask extends TimerTask {
        final TimeoutWatcher watcher;
        private final FreeVPN vpn;

        TimeoutTask(TimeoutWatcher watcher, FreeVPN freeVPN) {
            this.watcher = watcher;
            vpn = freeVPN;
        }

        @Override
        public void run() {
            // Fire the timeout callback only once
            if (!watcher.triggered) {
                vpn.onTimeout();
                watcher.triggered = true;
            }
            // Cancels even when already triggered, so a repeating schedule stops after its first run.
            cancel();
        }
    }

    /**
     * Read and written only on the UI thread: by setStatus, the click listener, the receiver and
     * the runnable that onTimeout posts.
     */
    private int status = DISCONNECTED;
    private TimeoutWatcher watcher;
    /**
     * Kept between startVpn and onActivityResult, since the consent result arrives later in a
     * separate call.
     */
    private Intent serviceIntent;
    private ImageView flag;
    private Button connectButton;
    private TextView statusText;

    /**
     * Any tag other than 2 or 3 is ignored, including a missing one, which reads as 0.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int tag = intent.getIntExtra("BROADCAST_TAG", 0);
            if (tag == 2) {
                // Cancelled before the status change, so the pending timer cannot end an attempt
                // that has already succeeded.
                cancelWatcher();
                setStatus(CONNECTED);
            } else if (tag == 3) {
                setStatus(DISCONNECTED);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The singletons get this activity before fetchPanelInfo and the click listeners can reach
        // them.
        PrivateFileStore.getInstance().setContext(this);
        PanelManager.getInstance().setActivity(this);
        ConnectRequester.getInstance().setActivity(this);
        try {
            // If the package lookup fails, the version handed to AdRequester is left as it was.
            AdRequester.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        disallowedApps = getResources().getStringArray(R.array.disallowed_apps);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        flag = findViewById(R.id.flag);
        statusText = findViewById(R.id.status);
        connectButton = findViewById(R.id.connect);
        flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ServerListDialog().show(getFragmentManager(), "servers");
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both connecting and connected lead to stopVpn, which leaves the status as is;
                // the status changes only when the tag-3 broadcast arrives or the watcher fires.
                if (status == DISCONNECTED) {
                    connect();
                } else {
                    stopVpn();
                }
            }
        });
        ListView menu = findViewById(R.id.menu);
        menu.setAdapter(new DrawerListAdapter(this,
                new String[]{getString(R.string.menu_rate), getString(R.string.menu_share)},
                new Integer[]{R.drawable.ic_rate, R.drawable.ic_share}));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the rate entry and any other position is the share entry, matching
                // the order of the arrays given to the adapter.
                if (position == 0) {
                    PanelManager.getInstance().openMarket();
                } else {
                    startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, PanelManager.getInstance().getDownloadUrl()));
                }
            }
        });
        setStatus(DISCONNECTED);
        registerReceiver(receiver, new IntentFilter("com.jalleto.freevpn.vpn.BroadcastIntent"));
        PanelManager.getInstance().fetchPanelInfo(true);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    static boolean isDisallowedAppRunning() {
        // Checks every package of every running process against the list. For example, with only
        // this app running the result is false, and one extra process holding a listed package
        // makes it true.
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            for (String pkg : process.pkgList) {
                if (Arrays.asList(disallowedApps).contains(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setStatus(int status) {
        this.status = status;
        // A status outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
        statusText.setText(STATUS_TEXT[status]);
        // The button reads connect only when disconnected; while connecting it already offers
        // disconnect.
        connectButton.setText(status == DISCONNECTED ? R.string.connect : R.string.disconnect);
    }

    private void stopVpn() {
        stopService(new Intent(this, FreeVPNService.class));
    }

    private void cancelWatcher() {
        if (watcher != null) {
            watcher.cancel();
        }
    }

    private void connect() {
        // Without a network the tap ends here: a toast, with no status change, no watcher and no
        // request.
        if (!PanelManager.getInstance().isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
            return;
        }
        setStatus(CONNECTING);
        // The previous watcher is cancelled before it is replaced, so an old timer cannot end this
        // new attempt.
        cancelWatcher();
        watcher = new TimeoutWatcher(this, 30000);
        ConnectRequester.getInstance().requestConnect();
    }

    public void setFlagIcon(int flagResId) {
        // Ids of zero or less keep the current flag in place.
        if (flagResId > 0) {
            flag.setImageResource(flagResId);
        }
    }

    public void onServerSelected() {
        // A pending or live session is stopped first; connect then runs in every case.
        if (status != DISCONNECTED) {
            stopVpn();
        }
        connect();
    }

    public void startVpn(String tunConfig, String key, String iv, int count, String[] addresses,
            int[] ports, int[] probs) {
        String pkg = getPackageName();
        // Every key is prefixed with the package name, so the reader must use the same prefixed
        // keys. count tells how many entries of the address, port and weight arrays are in use.
        serviceIntent = new Intent(this, FreeVPNService.class)
                .putExtra(pkg + ".TUN_CONFIG", tunConfig)
                .putExtra(pkg + ".AES_CRYPTO_KEY", key)
                .putExtra(pkg + ".AES_CRYPTO_IV", iv)
                .putExtra(pkg + ".ADDRESS_LEN", count)
                .putExtra(pkg + ".ADDRESS_LIST", addresses)
                .putExtra(pkg + ".PORT_LIST", ports)
                .putExtra(pkg + ".PROB_LIST", probs);
        // prepare returns null when consent is already held; the direct onActivityResult call then
        // takes the same path as a granted dialog.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any result delivered here decides the attempt; for
        // example, RESULT_CANCELED from the consent screen ends in onConnectFailed.
        if (resultCode == RESULT_OK) {
            startService(serviceIntent);
        } else {
            onConnectFailed();
        }
    }

    public void onConnectFailed() {
        // Cancelling the watcher keeps its timer from reporting a second failure later.
        cancelWatcher();
        setStatus(DISCONNECTED);
    }

    // Called on the watcher's timer thread.
    public void onTimeout() {
        // Posts to the UI thread because the work touches views, the status and toasts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If a tag-2 broadcast won the race, there is nothing to do. Otherwise the service
                // is stopped in case it was started but never reported in.
                if (status != CONNECTED) {
                    stopVpn();
                    Toast.makeText(FreeVPN.this, R.string.connection_fail, Toast.LENGTH_LONG).show();
                    onConnectFailed();
                }
            }
        });
    }
}
