/*
 * Checks what the app does with the panel answer at launch: the request headers, the stored copy
 * and its use when the API is down, and the reason toast. It also checks the welcome, update and
 * rating dialogs and the rate and share menu entries. Requests are read from ApiServer.requests in
 * the order they arrived.
 */
package com.jalleto.freevpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.jalleto.freevpn.vpn.api.PanelManager;
import com.jalleto.freevpn.vpn.device.DeviceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import standin.ApiServer;

/**
 * The panel on start, its notices and its error paths; the rating dialog; the menu.
 */
public class PanelTest extends AppTest {
    @Test
    public void panelIsShownStoredAndPrompts() throws Exception {
        FreeVPN vpn = launch();
        panelShown(vpn);
        Map<String, String> panel = ApiServer.requests.get(0);
        assertEquals("panel", panel.get("route"));
        // The ver header carries the versionName that onCreate hands to AdRequester.
        assertEquals("1.0", panel.get("ver"));
        assertEquals("en-US", panel.get("language"));
        assertEquals("US", panel.get("locate"));
        assertEquals("true", panel.get("is_login"));
        assertEquals(DeviceId.getUuid(), panel.get("uuid"));
        idleUntil(() -> dialog("Welcome to FreeVPN") != null);
        // The answer is kept in the PanelInfo file for later launches.
        assertTrue(PrivateFileStore.getInstance().readFile("PanelInfo").contains("Atlantis"));
        // The update dialog's positive button opens the market page.
        click(dialog(vpn.getString(R.string.update_tips)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET, shadowOf(vpn).getNextStartedActivity().getDataString());

        panelShown(launch());
        // The second launch's panel request carries the same uuid, read back from its private
        // file.
        assertEquals(panel.get("uuid"), ApiServer.requests.get(1).get("uuid"));
    }

    @Test
    public void failedPanelFallsBackOrToastsReason() throws Exception {
        FreeVPN vpn = launch();
        // Waits for the stored copy before taking the API down.
        idleUntil(() -> new File(vpn.getFilesDir(), "PanelInfo").exists());
        HashMap<Integer, PanelManager.VpnEntry> fetched = PanelManager.getInstance().getVpnServers();
        ApiServer.down = true;
        panelShown(launch());
        // With the API down, the servers come from the stored file, as a new map holding the same
        // three entries.
        assertFalse(fetched == PanelManager.getInstance().getVpnServers());
        assertEquals(3, PanelManager.getInstance().getVpnServers().size());

        ApiServer.down = false;
        // A reason in the answer is shown as a toast.
        ApiServer.data.put("reason", "Closed for maintenance");
        launch();
        idleUntil(() -> "Closed for maintenance".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ratingOpensMarketAndPostsComment() throws Exception {
        FreeVPN vpn = launch();
        String tips = vpn.getString(R.string.five_stars_tips);
        idleUntil(() -> dialog(tips) != null);
        AlertDialog first = dialog(tips);
        click(first, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET, shadowOf(vpn).getNextStartedActivity().getDataString());
        // The positive button also posts a comment request, after the panel request.
        idleUntil(() -> ApiServer.requests.size() == 2);
        assertEquals("comment", ApiServer.requests.get(1).get("route"));
        assertEquals(DeviceId.getUuid(), ApiServer.requests.get(1).get("uuid"));

        FreeVPN again = launch();
        // A second launch shows a new rating dialog, not the one from before.
        idleUntil(() -> dialog(tips) != first);
        click(dialog(tips), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog(tips).isShowing());
        // The negative button only dismisses and starts nothing.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void menuRatesAndShares() throws Exception {
        FreeVPN vpn = launch();
        panelShown(vpn);
        ListView menu = vpn.findViewById(R.id.menu);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        assertEquals(MARKET, shadowOf(vpn).getNextStartedActivity().getDataString());
        // Position 1 shares the panel's download_url as plain text.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        Intent share = shadowOf(vpn).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(ApiServer.data.getString("download_url"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
