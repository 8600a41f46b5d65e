/*
 * Launches the app, waits for the panel, and prints the main screen and the server list. It then
 * checks the idle state: disconnected, the connect label, the US flag and three servers.
 */
package com.jalleto.freevpn.vpn;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;
import android.widget.ListView;

import com.jalleto.freevpn.vpn.api.PanelManager;

import org.junit.Test;

/**
 * The start: the launcher's SplashActivity opens FreeVPN, which shows the panel; prints the screen.
 */
public class StartTest extends AppTest {
    @Test
    public void start() throws Exception {
        FreeVPN vpn = launch();
        ImageView flag = vpn.findViewById(R.id.flag);
        // The flag leaving its default marks the panel as applied.
        idleUntil(() -> !image(flag).equals("default_flag"));
        ListView menu = vpn.findViewById(R.id.menu);
        System.out.println("FreeVPN main screen\n  status: " + text(vpn, R.id.status)
                + "\n  button: " + text(vpn, R.id.connect) + "\n  flag: " + image(flag)
                + "\n  menu: " + menu.getAdapter().getItem(0) + ", " + menu.getAdapter().getItem(1));
        for (PanelManager.VpnEntry server : PanelManager.getInstance().getVpnServers().values()) {
            System.out.println("  server: " + server.getName() + " (vpn_id " + server.getVpnId() + ")");
        }
        assertEquals("Disconnected", text(vpn, R.id.status));
        assertEquals("Connect", text(vpn, R.id.connect));
        assertEquals("united_states_flag", image(flag));
        assertEquals(3, PanelManager.getInstance().getVpnServers().size());
    }
}
