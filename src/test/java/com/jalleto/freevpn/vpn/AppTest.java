/*
 * Base for the app tests: before each test the API server restarts with its default data, and the
 * recorded tun config is emptied. launch, connect, answerConsent and startTunnel walk the path the
 * system takes, from SplashActivity through consent to a running FreeVPNService. idleUntil pumps
 * the main looper so posted callbacks run between steps. The lookup helpers turn views and dialogs
 * into strings the tests can compare.
 */
package com.jalleto.freevpn.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.ApiServer;
import standin.ShadowTunBuilder;

/**
 * Runs the app as the launcher starts it, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String MARKET = "market://details?id=com.jalleto.freevpn.vpn";

    @Before
    public void startApi() throws Exception {
        ApiServer.start(ApiServer.DATA);
        ShadowTunBuilder.config.clear();
    }

    // SplashActivity, as the launcher starts it, and the FreeVPN screen that it opens.
    static FreeVPN launch() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash must have finished itself after handing over.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Takes the splash's start-for-result off its queue; it is not used further.
        shadowOf(splash).getNextStartedActivityForResult();
        // FreeVPN is built from the intent the splash started, so it gets the same extras.
        return Robolectric.buildActivity(FreeVPN.class, next).setup().get();
    }

    // Runs the main looper until done holds, for 40 s at most.
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper and sleeps 20 ms so background threads move on; 40 s
        // leaves room for the 30 s connect timeout.
        for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the deadline passed with the condition still false.
        assertTrue(done.getAsBoolean());
    }

    static void panelShown(FreeVPN vpn) throws InterruptedException {
        // The US flag appearing marks the panel as applied.
        idleUntil(() -> image(vpn.findViewById(R.id.flag)).equals("united_states_flag"));
    }

    // Taps connect once the panel is in, grants the VPN consent as the system would, and returns
    // the service intent that FreeVPN started.
    static Intent connect(FreeVPN vpn) throws InterruptedException {
        panelShown(vpn);
        vpn.findViewById(R.id.connect).performClick();
        answerConsent(vpn, Activity.RESULT_OK);
        // Robolectric records the started service without running it; startTunnel runs it.
        return shadowOf(vpn).getNextStartedService();
    }

    // Waits for FreeVPN to ask the VPN consent, and answers it as the user would.
    static void answerConsent(FreeVPN vpn, int result) throws InterruptedException {
        // peek leaves the request queued until getNextStartedActivityForResult takes it on the
        // next line.
        idleUntil(() -> shadowOf(vpn).peekNextStartedActivityForResult() != null);
        shadowOf(vpn).receiveResult(shadowOf(vpn).getNextStartedActivityForResult().intent, result, null);
    }

    // Runs FreeVPNService with the intent, as the system would, until the screen shows connected.
    static ServiceController<FreeVPNService> startTunnel(FreeVPN vpn, Intent intent)
            throws InterruptedException {
        ServiceController<FreeVPNService> service =
                Robolectric.buildService(FreeVPNService.class, intent).create().startCommand(0, 1);
        // Connected only shows after the service's tag-2 broadcast.
        idleUntil(() -> text(vpn, R.id.status).equals("Connected"));
        return service;
    }

    static String text(FreeVPN vpn, int id) {
        return ((TextView) vpn.findViewById(id)).getText().toString();
    }

    // The entry name of the drawable that an image view shows.
    static String image(ImageView view) {
        return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    // The latest dialog shown with the message, or null.
    static AlertDialog dialog(String message) {
        AlertDialog found = null;
        // Keeps the last match, so the newest dialog with that message wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) {
                found = (AlertDialog) shown;
            }
        }
        return found;
    }

    // Taps a dialog's button and lets the click reach its listener.
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the click listener run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
