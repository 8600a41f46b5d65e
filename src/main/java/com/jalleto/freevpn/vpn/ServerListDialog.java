/*
 * Shows the VPN servers from PanelManager in a dialog and hands the picked one to the host
 * activity. onCreateView inflates the layout and keeps its list view. onActivityCreated runs after
 * it, fills three parallel arrays of names, flag icons and server ids, and attaches a
 * LocationListAdapter. A click dismisses the dialog, sets the activity's flag icon, stores the
 * server id in ConnectRequester and calls onServerSelected, so the host must be a FreeVPN
 * activity.
 */
package com.jalleto.freevpn.vpn;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalleto.freevpn.vpn.api.ConnectRequester;
import com.jalleto.freevpn.vpn.api.PanelManager;

import java.util.HashMap;

public class ServerListDialog extends DialogFragment
        implements AdapterView.OnItemClickListener{
  private ListView listView;
  private Intent broadcastIntent = new Intent("com.jalleto.freevpn.vpn.BroadcastIntent");

  private String[] itemName;
  private Integer[] iconIds;
  private Integer[] serverIds;
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    HashMap<Integer, PanelManager.VpnEntry> vpnEntries = PanelManager.getInstance()
            .getVpnServers();
    int vpnSize = vpnEntries.size();
    itemName = new String[vpnSize];
    iconIds = new Integer[vpnSize];
    serverIds = new Integer[vpnSize];
    // The map is read by keys 0 to size-1, so servers must be keyed by consecutive integers from
    // 0. A gap gives a null entry, and the call on it throws.
    for (int i = 0; i < vpnSize; ++ i){
      itemName[i] = vpnEntries.get(i).getName();
      iconIds[i] = vpnEntries.get(i).getFlagResId();
      serverIds[i] = vpnEntries.get(i).getVpnId();
    }

    LocationListAdapter adapter = new LocationListAdapter(this.getActivity(),
            itemName, iconIds);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_fragment, null, false);
    listView = view.findViewById(R.id.list);
    getDialog().setTitle(R.string.choose_server);
    return view;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    dismiss();
    ((FreeVPN) this.getActivity()).setFlagIcon(iconIds[position]);
    ConnectRequester.getInstance().setVpnId(serverIds[position]);
    ((FreeVPN) this.getActivity()).onServerSelected();
  }
}
