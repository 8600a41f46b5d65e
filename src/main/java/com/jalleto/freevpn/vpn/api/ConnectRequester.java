/*
 * Asks the API for a VPN session for this device and passes the tunnel config, AES key and IV, and
 * weighted server list to the FreeVPN activity. It is a process-wide singleton. setActivity must
 * be given a FreeVPN instance before requestConnect runs, and setVpnId, fed from PanelManager's
 * server list, picks the server. The request goes to two hosts, so SingleShotHandler makes sure
 * only one reply starts the VPN.
 */
package com.jalleto.freevpn.vpn.api;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.jalleto.freevpn.vpn.FreeVPN;
import com.jalleto.freevpn.vpn.R;
import com.jalleto.freevpn.vpn.device.DeviceId;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectRequester {
    private static ConnectRequester instance = new ConnectRequester();

    public static ConnectRequester getInstance() {
        return instance;
    }

    /**
     * -1 means no server chosen; any value of 0 or below leaves vpn_id out of the request.
     */
    private int vpnId = -1;
    private Activity activity;

    public void setVpnId(int id) {
        vpnId = id;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private ConnectRequester() {
    }

    public void requestConnect() {
        RequestParams params = new RequestParams();
        params.put("uuid", DeviceId.getUuid());
        if (vpnId > 0) {
            params.put("vpn_id", vpnId);
        }
        // needNonce true posts to both hosts with this one handler: only the first success is
        // handled, and onError runs only after both requests fail.
        AdRequester.post("connect", params, true, new SingleShotHandler() {

            @Override
            public void onFirstSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("HttpsConnect", Integer.toString(statusCode));
                Log.e("HttpsConnect", response.toString());
                try {
                    if (response.getBoolean("succ")) {
                        String ip = response.getString("tun_config");
                        String cryptoKey = response.getString("aes_crypto_key");
                        String cryptoIv = response.getString("aes_crypto_iv");
                        JSONArray vpnServerInfo = response.getJSONArray("vpn_server_info");
                        // Three parallel arrays share index i, holding the address, port and prob
                        // fields of server entry i.
                        String[] vpnServerInfoAddresses = new String[vpnServerInfo.length()];
                        int[] vpnServerInfoPorts = new int[vpnServerInfo.length()];
                        int[] vpnServerInfoProbs = new int[vpnServerInfo.length()];
                        for (int i = 0; i < vpnServerInfo.length(); ++i) {
                            JSONObject info = vpnServerInfo.getJSONObject(i);
                            vpnServerInfoAddresses[i] = info.getString("address");
                            vpnServerInfoPorts[i] = info.getInt("port");
                            vpnServerInfoProbs[i] = info.getInt("prob");
                        }
                        ((FreeVPN) activity).startVpn(ip, cryptoKey, cryptoIv, vpnServerInfo.length(), vpnServerInfoAddresses, vpnServerInfoPorts,
                                vpnServerInfoProbs);
                    } else {
                        ((FreeVPN) activity).onConnectFailed();
                        // onConnectFailed has already run, so a reply without reason still reports
                        // the failure; the JSONException then just skips the toast.
                        String reason = response.getString("reason");
                        Toast.makeText(activity.getApplicationContext(), reason, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // A missing field or a failed cast lands here and is only logged, so neither
                    // startVpn nor onConnectFailed is called for that reply.
                    Log.e("HttpsConnect", e.toString());
                }
            }

            @Override
            public void onError(int statusCode, Throwable error) {
                ((FreeVPN) activity).onConnectFailed();
                Toast.makeText(activity, activity.getResources().getText(R.string.connection_fail), Toast.LENGTH_LONG).show();
            }
        });
    }
}
