package com.cytefen.shadowvpn;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * The settings that ShadowVPNService reads on every connect. Each entry but the password shows its
 * value; port and MTU are stored as int.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private static final String KEY_PORT = "pref_key_server_port";
    private static final String KEY_MTU = "pref_key_mtu";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Setting.init(getActivity().getApplicationContext());
        addPreferencesFromResource(R.xml.preferences);

        ((EditTextPreference) findPreference(KEY_PORT)).setText(String.valueOf(Setting.read(KEY_PORT, 8888)));
        ((EditTextPreference) findPreference(KEY_MTU)).setText(String.valueOf(Setting.read(KEY_MTU, 1432)));
        for (String key : new String[]{"pref_key_server_address", KEY_PORT, "pref_key_subnet_address", KEY_MTU}) {
            EditTextPreference pref = (EditTextPreference) findPreference(key);
            pref.setSummary(pref.getText());
            pref.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String value = (String) newValue;
        // Port and MTU are not persistent: they are written here as int, and a value that is not
        // a number is refused.
        if (!preference.isPersistent()) {
            try {
                Setting.write(preference.getKey(), Integer.parseInt(value));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        preference.setSummary(value);
        return true;
    }

    /** Locks the settings while the VPN is connecting or connected. */
    public void enable(boolean enabled) {
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).setEnabled(enabled);
        }
    }
}
