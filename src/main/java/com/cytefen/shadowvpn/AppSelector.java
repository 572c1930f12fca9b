/*
 * Screen for choosing which installed apps the per-app routing list names, with a switch for
 * bypass mode. onCreate sets up the toolbar and the bypass switch. An AsyncTask then loads every
 * installed application off the main thread, marks those whose package name is already in the
 * stored list, and sorts them. It builds an AppListAdapter, which the UI thread attaches to the
 * list view when loading finishes. Toggling a row is handled by AppListAdapter, which writes back
 * to the same preference key.
 */
package com.cytefen.shadowvpn;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppSelector extends AppCompatActivity {
    /**
     * Row model for one installed app: the package name used as the stored key, the display label,
     * the icon, and whether the app is currently in the chosen list.
     */
    public class app_info {
        public String name;
        public String label;
        public Drawable icon;
        public boolean selected;

        public app_info(String name, String label, Drawable icon, boolean selected) {
            this.name = name;
            this.label = label;
            this.icon = icon;
            this.selected = selected;
        }
    }

    private PackageManager pm;
    private ListView mListView;
    private AppListAdapter mAdapter;
    private Switch mSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("AppSelector", "onCreate");
        super.onCreate(savedInstanceState);

        // Setting keeps a static SharedPreferences that stays null until init, so this must run
        // before the reads below and before those in the adapter.
        Setting.init(this.getApplicationContext());

        setContentView(R.layout.activity_app_selector);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSwitch = findViewById(R.id.app_bypass_switch);
        mSwitch.setChecked(Setting.read("pref_bypass_mode", false));

        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Switch sw = (Switch) view;
                boolean bypass_mode_on = sw.isChecked();
                // Written on each tap; the service reads this key only when it next builds a
                // tunnel.
                Setting.write("pref_bypass_mode", bypass_mode_on);
            }
        });

        mListView = findViewById(R.id.app_selector_list);

        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog progress = null;

            @Override
            protected Void doInBackground(Void... voids) {
                // pm is assigned in onPreExecute, which runs on the UI thread before this
                // background method.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<app_info> apps = new ArrayList<>();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                Set<String> selected = Setting.read("pref_app_list", new HashSet<String>());

                for (ApplicationInfo p : packages) {
                    Drawable icon = pm.getApplicationIcon(p);
                    String label = p.loadLabel(pm).toString();
                    String name = p.packageName;
                    if (selected.contains(name)) {
                        apps.add(new app_info(name, label, icon, true));
                    } else {
                        apps.add(new app_info(name, label, icon, false));
                    }
                }

                // Selected apps come first, then each group is ordered by label ignoring case; for
                // example, a selected "Zeta" sorts ahead of an unselected "Alpha".
                Collections.sort(apps, new Comparator<app_info>() {
                    @Override
                    public int compare(app_info first, app_info second) {
                        if (first.selected && !second.selected) {
                            return -1;
                        } else if (!first.selected && second.selected) {
                            return 1;
                        } else {
                            return first.label.compareToIgnoreCase(second.label);
                        }
                    }
                });

                // Created here off the UI thread, but handed to the list view only in
                // onPostExecute.
                mAdapter = new AppListAdapter(AppSelector.this, R.layout.app_selector_item, apps);

                return null;
            }

            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(AppSelector.this, null, "Loading application info...");
                pm = getPackageManager();
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mListView.setAdapter(mAdapter);
                progress.dismiss();
                super.onPostExecute(aVoid);
            }
        }.execute();
    }
}
