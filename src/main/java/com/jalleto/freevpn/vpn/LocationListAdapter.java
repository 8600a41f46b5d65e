/*
 * Builds each row of the server location list from the location item layout, pairing the title and
 * icon at the same position of two parallel arrays.
 */
package com.jalleto.freevpn.vpn;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LocationListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] titles;
    private final Integer[] icons;
    public LocationListAdapter(Activity context, String[] titles, Integer[] icons) {
        super(context, R.layout.drawer_list_item, titles);
        this.activity = context;
        this.titles = titles;
        this.icons = icons;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Every row is inflated from location_list_item and the recycled view is ignored, so the
        // layout passed to the superclass is not what rows show.
        View rowView = inflater.inflate(R.layout.location_list_item, null, true);
        TextView txtTitle = rowView.findViewById(R.id.txt);
        ImageView imageView = rowView.findViewById(R.id.img);
        txtTitle.setText(titles[position]);
        // An id of 0 or less leaves the layout's own image in place.
        if (icons[position] > 0) {
            imageView.setImageResource(icons[position]);
        }

        return rowView;
    }
}
