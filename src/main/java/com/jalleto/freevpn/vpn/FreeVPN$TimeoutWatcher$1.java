package com.jalleto.freevpn.vpn;

import java.util.TimerTask;

/**
 * Timer task that reports a timeout to the VPN activity at most once per watcher.
 */
class FreeVPN$TimeoutWatcher$1 extends TimerTask {
    final FreeVPN.TimeoutWatcher outer;
    private final FreeVPN vpn;

    FreeVPN$TimeoutWatcher$1(FreeVPN.TimeoutWatcher watcher, FreeVPN freeVPN) {
        outer = watcher;
        vpn = freeVPN;
    }

    @Override
    public void run() {
        // Fire the timeout callback only once
        if (!outer.triggered) {
            vpn.onTimeout();
            outer.triggered = true;
        }
        // Cancels even when already triggered, so a repeating schedule stops after its first run.
        cancel();
    }
}
