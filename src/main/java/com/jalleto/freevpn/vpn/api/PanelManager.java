/*
 * Fetches panel settings for this device and keeps them in a singleton that other code reads: VIP
 * state, ad and update flags, the download URL, and the VPN server list with flag icons. A
 * successful reply is saved to private storage under PanelInfo. When a later fetch fails, that
 * reply is fed back through the same success path, so the last known panel is reused. Dialogs, the
 * store link and the network check all go through the Activity from setActivity, which must be set
 * before any of them or fetchPanelInfo runs.
 */
package com.jalleto.freevpn.vpn.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.jalleto.freevpn.vpn.FreeVPN;
import com.jalleto.freevpn.vpn.PrivateFileStore;
import com.jalleto.freevpn.vpn.R;
import com.jalleto.freevpn.vpn.auto_update.UpdateChecker;
import com.jalleto.freevpn.vpn.device.DeviceId;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelManager {
    /**
     * One server row from vpn_list; it is an inner, non-static class, so it can only be built
     * through a PanelManager instance.
     */
    public class VpnEntry {
        private Integer id;
        private Integer vpnId;
        private String name;
        private Integer flagResId;

        public VpnEntry(Integer id, Integer vpnId, String name, String flagName) {
            this.id = id;
            this.name = name;
            this.vpnId = vpnId;
            Integer flagResId = flagResources.get(flagName);
            // An icon name missing from the table gives -1 instead of null; e.g. "brazil_flag"
            // yields -1.
            this.flagResId = flagResId == null ? -1 : flagResId;
        }

        public Integer getFlagResId() {
            return flagResId;
        }

        public Integer getVpnId() {
            return vpnId;
        }

        public String getName() {
            return name;
        }
    }

    private static PanelManager instance = new PanelManager();

    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private boolean isVip;
    private int deadTime;
    /**
     * Stays empty until a successful panel reply supplies download_url.
     */
    private String downloadUrl = "";
    /**
     * Ads are shown by default until a reply sets is_show_ad to false.
     */
    private boolean showAd = true;
    private boolean checkUpdate = false;
    private boolean showCommentTip = false;

    /**
     * Maps the icon_name strings the server sends to drawable ids; it is filled once, in the
     * static block below.
     */
    private static final Map<String, Integer> flagResources = new HashMap();
    /**
     * Keyed by each entry's id field, not by list position, and replaced as a whole on every
     * successful reply.
     */
    private HashMap<Integer, VpnEntry> vpnServers = new HashMap<>();

    static {
        flagResources.put("united_states_flag", R.drawable.united_states_flag);
        flagResources.put("japan_flag", R.drawable.japan_flag);
        flagResources.put("united_kingdom_flag", R.drawable.united_kingdom_flag);
        flagResources.put("singapore_flag", R.drawable.singapore_flag);
        flagResources.put("germany_flag", R.drawable.germany_flag);
        flagResources.put("australia_flag", R.drawable.australia_flag);
        flagResources.put("canada_flag", R.drawable.canada_flag);
        flagResources.put("china_flag", R.drawable.china_flag);
        flagResources.put("france_flag", R.drawable.france_flag);
        flagResources.put("hong_kong_flag", R.drawable.hong_kong_flag);
        flagResources.put("india_flag", R.drawable.india_flag);
        flagResources.put("netherlands_flag", R.drawable.netherlands_flag);
        flagResources.put("taiwan_flag", R.drawable.taiwan_flag);
    }

    private PanelManager() {
    }

    public static PanelManager getInstance() {
        return instance;
    }

    public void fetchPanelInfo(boolean isLogin) {
        RequestParams params = new RequestParams();
        params.put("uuid", DeviceId.getUuid());
        // Full locale such as en-US, while locate below sends only the country, such as US.
        params.put("language", getLocaleCode());
        params.put("locate", Locale.getDefault().getCountry());
        params.put("is_login", Boolean.valueOf(isLogin));
        // Panel requests go only to the primary host, so a plain JSON handler is used without
        // single-shot filtering.
        AdRequester.post("panel", params, false, new JsonHttpResponseHandler() {

            // On failure, fall back to the last stored panel info.
            private void reportError(int statusCode, Throwable error)
            {
                String storedInfo = PrivateFileStore.getInstance().readFile("PanelInfo");
                if (storedInfo != "") {
                    try {
                        // The cached JSON is replayed with a synthetic 200 status and null
                        // headers; a cache that fails to parse is dropped silently.
                        onSuccess(200, null, new JSONObject(storedInfo));
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                reportError(statusCode, error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error,
                    JSONObject errorResponse) {
                reportError(statusCode, error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("PanelInfo", Integer.toString(statusCode));
                Log.e("PanelInfo", response.toString());
                try {
                    // Each getter throws if its key is absent. That skips every later step of this
                    // block, while fields already assigned keep their new values.
                    if (response.getBoolean("succ")) {
                        isVip = response.getBoolean("is_vip");
                        deadTime = response.getInt("deadtime");
                        showAd = response.getBoolean("is_show_ad");
                        checkUpdate = response.getBoolean("update_checker");
                        showCommentTip = response.getBoolean("show_comment_tip");

                        // Both checks run on every successful reply, including a replay from cache
                        // after a failed fetch, so the dialog can show again.
                        if (checkUpdate) {
                            UpdateChecker.check(activity);
                        }
                        if (showCommentTip) {
                            showRatingDialog();
                        }

                        downloadUrl = response.getString("download_url");
                        JSONArray vpn_list = response.getJSONArray("vpn_list");
                        // A fresh map is built instead of clearing the old one, so a map handed
                        // out earlier by getVpnServers keeps the previous list.
                        vpnServers = new HashMap<>();
                        for (int i = 0; i < vpn_list.length(); ++i) {
                            JSONObject entry = vpn_list.getJSONObject(i);
                            Integer id = entry.getInt("id");
                            Integer vpnId = entry.getInt("vpn_id");
                            String name = entry.getString("name");
                            String icon_name = entry.getString("icon_name");
                            // If two entries share an id, the later one overwrites the earlier.
                            vpnServers.put(id, new VpnEntry(id, vpnId, name, icon_name));
                        }
                        // get(0) looks up the entry whose id is 0, not the first element of
                        // vpn_list; its vpn_id becomes ConnectRequester's default server.
                        if (vpnServers.size() > 0)
                        {
                            ((FreeVPN) activity).setFlagIcon(vpnServers.get(0).getFlagResId());
                            ConnectRequester.getInstance().setVpnId(vpnServers.get(0).getVpnId());
                        }

                        // tips is optional, and has() guards it so that its absence does not
                        // throw.
                        if (response.has("tips")) {
                            showAlert(response.getString("tips"));
                        }

                        // The cache is written last, so only a reply that parsed completely,
                        // through vpn_list and tips, is stored.
                        PrivateFileStore.getInstance().writeFile("PanelInfo", response.toString());
                    } else {
                        // When succ is false, all settings fields keep their previous values.
                        String reason = response.getString("reason");
                        Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e("PanelInfo", e.toString());
                }
            }
        });
    }

    public boolean isShowAd() {
        return showAd;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void openMarket() {
        final String appName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id="
                            + appName)));
        }
    }

    public boolean isNetworkAvailable() {
        // False when the connectivity service is missing or no network is active; a connecting
        // network counts as available.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkConnected = false;
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            networkConnected = info != null && info.isConnectedOrConnecting();
        }

        return networkConnected;
    }

    /**
     * Returns the live map, not a copy, and its identity changes after each successful reply.
     */
    public HashMap<Integer, VpnEntry> getVpnServers() {
        return vpnServers;
    }

    private void showAlert(final String message) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        dlgAlert.setMessage(message);
        dlgAlert.setCancelable(false);
        // The dialog cannot be cancelled, so only this no-op button, which just dismisses it,
        // closes it.
        dlgAlert.setPositiveButton(R.string.five_stars_tips_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Skipped while the activity is finishing, so the dialog is not attached to a window that
        // is going away; the message is then lost.
        if (!activity.isFinishing()) {
            dlgAlert.create().show();
        }
    }

    public static String getLocaleCode() {
        // Joins language and country, e.g. en and US give en-US; with no country the result ends
        // in a bare hyphen, e.g. en-.
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    private void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setMessage(R.string.five_stars_tips);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.five_stars_tips_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMarket();
                        RequestParams params = new RequestParams();
                        params.put("uuid", DeviceId.getUuid());
                        // Reports the rating tap to the primary host only; the empty handler
                        // ignores the outcome.
                        AdRequester.post("comment", params, false, new JsonHttpResponseHandler() {
                        });
                    }
                });
        builder.setNegativeButton(R.string.five_stars_tips_later,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        if (!activity.isFinishing()) {
            builder.create().show();
        }
    }
}
