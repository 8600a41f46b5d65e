/*
 * Covers the connect flow end to end: choosing a server from the list, the connect requests and
 * the service intent, each way an attempt falls back to disconnected, and the stop button. It also
 * covers the single-shot handler's reporting rule and the watcher's once-only timeout. Each
 * attempt sends one request to each of two hosts, so the counts below are 2 per attempt.
 */
package com.jalleto.freevpn.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.jalleto.freevpn.vpn.api.ConnectRequester;
import com.jalleto.freevpn.vpn.api.SingleShotHandler;
import com.jalleto.freevpn.vpn.device.DeviceId;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Set;

import standin.ApiServer;

/**
 * Server choice, connect with its error paths and timeout, and disconnect.
 */
public class ConnectTest extends AppTest {
    /**
     * Counts connect requests for one vpn_id across everything the server has received.
     */
    private static long connects(String vpnId) {
        return ApiServer.requests.stream().filter(r -> r.get("route").equals("connect")
                && vpnId.equals(r.get("vpn_id"))).count();
    }

    @Test
    public void pickedServerIsShownAndConnected() throws Exception {
        FreeVPN vpn = launch();
        panelShown(vpn);
        vpn.findViewById(R.id.flag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ServerListDialog dialog = (ServerListDialog) vpn.getFragmentManager().findFragmentByTag("servers");
        assertEquals(vpn.getString(R.string.choose_server), shadowOf(dialog.getDialog()).getTitle());
        ListView list = dialog.getDialog().findViewById(R.id.list);
        // Three servers come from the panel; the third has no known flag and shows the default
        // one.
        assertEquals(3, list.getCount());
        View unknown = list.getAdapter().getView(2, null, list);
        assertEquals("default_flag", image(unknown.findViewById(R.id.img)));
        View japan = list.getAdapter().getView(1, null, list);
        assertEquals("japan_flag", image(japan.findViewById(R.id.img)));

        // Picking a row closes the dialog, shows the new flag and reconnects through
        // onServerSelected.
        list.performItemClick(japan, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        assertEquals("japan_flag", image(vpn.findViewById(R.id.flag)));
        // One attempt for vpn_id 12 means two requests, one per host.
        idleUntil(() -> connects("12") == 2);
        // Consent refused ends the attempt.
        answerConsent(vpn, Activity.RESULT_CANCELED);
        assertEquals("Disconnected", text(vpn, R.id.status));
    }

    @Test
    public void connectStartsTheServiceWithTheAnswer() throws Exception {
        FreeVPN vpn = launch();
        Intent intent = connect(vpn);
        assertEquals(2, connects("11"));
        // Request 0 is the panel; requests 1 and 2 are the two connect requests.
        Map<String, String> primary = ApiServer.requests.get(1);
        Map<String, String> secondary = ApiServer.requests.get(2);
        assertEquals(DeviceId.getUuid(), primary.get("uuid"));
        // Both hosts get the same nonce; the hosts are compared as a set because their order is
        // not fixed.
        assertEquals(primary.get("nonce"), secondary.get("nonce"));
        assertEquals(Set.of("primary.service.example", "secondary.service.example"),
                Set.of(primary.get("host"), secondary.get("host")));
        String pkg = vpn.getPackageName();
        assertEquals(ApiServer.data.getString("tun_config"), intent.getStringExtra(pkg + ".TUN_CONFIG"));
        assertEquals(ApiServer.key, intent.getStringExtra(pkg + ".AES_CRYPTO_KEY"));
        assertEquals(ApiServer.iv, intent.getStringExtra(pkg + ".AES_CRYPTO_IV"));
        assertEquals(2, intent.getIntExtra(pkg + ".ADDRESS_LEN", 0));
        assertArrayEquals(new String[]{"127.0.0.1", "127.0.0.1"}, intent.getStringArrayExtra(pkg + ".ADDRESS_LIST"));
        // The ports are those of the two local relays, each with weight 1.
        assertArrayEquals(new int[]{ApiServer.relays[0].socket.getLocalPort(), ApiServer.relays[1].socket.getLocalPort()},
                intent.getIntArrayExtra(pkg + ".PORT_LIST"));
        assertArrayEquals(new int[]{1, 1}, intent.getIntArrayExtra(pkg + ".PROB_LIST"));
        ServiceController<FreeVPNService> service = startTunnel(vpn, intent);
        // Destroying the service brings the tag-3 broadcast that returns the screen to
        // disconnected.
        service.destroy();
        idleUntil(() -> text(vpn, R.id.status).equals("Disconnected"));
    }

    @Test
    public void failedConnectsReturnToDisconnected() throws Exception {
        FreeVPN vpn = launch();
        panelShown(vpn);
        View button = vpn.findViewById(R.id.connect);
        String fail = vpn.getString(R.string.connection_fail);
        ShadowConnectivityManager network = shadowOf(vpn.getSystemService(ConnectivityManager.class));
        NetworkInfo active = vpn.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // No active network makes connect stop at its toast without touching the status.
        network.setActiveNetworkInfo(null);
        button.performClick();
        assertEquals(vpn.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals("Disconnected", text(vpn, R.id.status));
        network.setActiveNetworkInfo(active);

        // vpn_id 99 is not in the panel, so the attempt ends with the Unknown server toast.
        ConnectRequester.getInstance().setVpnId(99);
        button.performClick();
        assertEquals("Connecting…", text(vpn, R.id.status));
        idleUntil(() -> "Unknown server".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Disconnected", text(vpn, R.id.status));

        ConnectRequester.getInstance().setVpnId(11);
        // With the API down, both hosts fail and the connection_fail toast follows.
        ApiServer.down = true;
        button.performClick();
        idleUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Disconnected", text(vpn, R.id.status));

        // No tunnel comes up: the watcher ends the attempt after 30 s.
        ApiServer.down = false;
        // The latest toast already reads the failure text, so the wait is on the toast count
        // instead.
        int toasts = ShadowToast.shownToastCount();
        // The service intent is recorded but never run, so no tag-2 broadcast can arrive to cancel
        // the watcher.
        connect(vpn);
        assertEquals("Connecting…", text(vpn, R.id.status));
        idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
        assertEquals("Disconnected", text(vpn, R.id.status));
        // onTimeout stopped the service that the attempt had started.
        assertEquals(FreeVPNService.class.getName(), shadowOf(vpn).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void buttonStopsTheTunnel() throws Exception {
        FreeVPN vpn = launch();
        ServiceController<FreeVPNService> service = startTunnel(vpn, connect(vpn));
        // Once connected, the button offers disconnect.
        assertEquals("Disconnect", text(vpn, R.id.connect));
        vpn.findViewById(R.id.connect).performClick();
        // The click only asks for a stop; the status changes after destroy delivers tag 3.
        assertEquals(FreeVPNService.class.getName(), shadowOf(vpn).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idleUntil(() -> text(vpn, R.id.status).equals("Disconnected"));
        assertEquals("Connect", text(vpn, R.id.connect));
    }

    @Test
    public void singleShotReportsFirstSuccessAndSecondFailure() {
        int[] calls = new int[2];
        SingleShotHandler handler = new SingleShotHandler() {
            @Override
            public void onFirstSuccess(int statusCode, Header[] headers, JSONObject response) {
                calls[0]++;
            }

            @Override
            public void onError(int statusCode, Throwable error) {
                calls[1]++;
            }
        };
        // The casts pick between the handler's onFailure overloads, since a bare null would be
        // ambiguous; this first failure stays silent.
        handler.onFailure(503, null, (String) null, null);
        handler.onSuccess(200, null, new JSONObject());
        handler.onSuccess(200, null, new JSONObject());
        // Only the first success is reported; the later one is dropped.
        assertArrayEquals(new int[]{1, 0}, calls);
        handler.onFailure(503, null, (Throwable) null, (JSONObject) null);
        // The second failure reaches onError even after a success.
        assertArrayEquals(new int[]{1, 1}, calls);
    }

    @Test
    public void timeoutWatcherFiresOnce() throws Exception {
        FreeVPN vpn = launch();
        panelShown(vpn);
        // A 10 ms delay fires the timeout on a screen that is not connected, giving one failure
        // toast.
        FreeVPN.TimeoutWatcher watcher = new FreeVPN.TimeoutWatcher(vpn, 10);
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        // A second task on the same watcher sees triggered set and reports nothing.
        new FreeVPN.TimeoutTask(watcher, vpn).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
