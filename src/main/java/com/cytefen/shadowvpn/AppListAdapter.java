/*
 * Binds each app_info row to a switch carrying the app's label and to its icon, and turns each
 * switch tap into an update of the stored set of chosen package names. getView reuses a recycled
 * row when one is passed in and refreshes its switch and icon from the item at that position. It
 * also installs a fresh click listener on each bind, so the listener matches the position just
 * bound. The listener edits the set read from Setting and writes it back under the same key that
 * AppSelector reads when it builds the list.
 */
package com.cytefen.shadowvpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListAdapter extends ArrayAdapter<AppSelector.app_info> {

    public AppListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public AppListAdapter(Context context, int resource, List<AppSelector.app_info> apps) {
        super(context, resource, apps);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.app_selector_item, null);

        }

        final AppSelector.app_info p = getItem(position);

        if (p != null) {
            Switch sw = v.findViewById(R.id.app_item_switch);
            if (sw != null) {
                sw.setText(p.label);
                sw.setChecked(p.selected);

                sw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppSelector.app_info p = getItem(position);

                        Switch sw = (Switch) view;

                        if (p != null) {
                            // Setting.read returns a new copy of the stored set, or the empty
                            // default when none is stored. Adding to it therefore changes nothing
                            // in the preferences until write stores it.
                            Set<String> selected = Setting.read("pref_app_list", new HashSet<String>());
                            boolean b = sw.isChecked();

                            if (b) {
                                selected.add(p.name);
                            } else {
                                selected.remove(p.name);
                            }

                            // p.selected follows, so that a recycled row shows the choice. The row
                            // order stays as loaded.
                            p.selected = b;
                            Setting.write("pref_app_list", selected);
                        }
                    }
                });
            }
            ImageView img = v.findViewById(R.id.app_item_img);
            if (img != null) {
                img.setImageDrawable(p.icon);
            }
        }

        return v;
    }
}
