/*
 * Builds each row of a list from the drawer item layout, showing the title and icon stored at the
 * same position in two parallel arrays.
 */
package com.jalleto.freevpn.vpn;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DrawerListAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final String[] titles;
    private final Integer[] icons;

    public DrawerListAdapter(Activity context, String[] titles, Integer[] icons) {
        super(context, R.layout.drawer_list_item, titles);
        this.activity = context;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The recycled view passed in is ignored, so every call inflates a new row. The icons
        // array needs at least as many entries as titles, or a later position throws.
        View rowView = inflater.inflate(R.layout.drawer_list_item, null, true);
        TextView txtTitle = rowView.findViewById(R.id.txt);
        ImageView imageView = rowView.findViewById(R.id.img);
        txtTitle.setText(titles[position]);
        imageView.setImageResource(icons[position]);
        return rowView;
    }
}
