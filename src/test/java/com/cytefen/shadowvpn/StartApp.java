/*
 * Starts MainActivity against a freshly bound ShadowVPNService and prints what the screen shows,
 * asserting nothing. It prints the action bar title, then each top-level settings entry with its
 * value, then the button's state and tint colour. The main looper is idled once, so the service
 * connection is delivered before anything is read.
 */
package com.cytefen.shadowvpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.support.design.widget.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here: MainActivity bound to the real ShadowVPNService,
 * and prints what the screen shows. Not one of the tests: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Indexed by the value getStatus() returns.
     */
    private static final String[] STATES = {"disconnected", "connecting", "connected"};

    @Test
    public void start() throws Exception {
        IShadowVPN service = Device.bind();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getSupportActionBar().getTitle());
        PreferenceScreen screen = ((SettingsFragment) activity.getFragmentManager()
                .findFragmentById(R.id.content_main)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // Two-state entries print their checked state as on or off, other entries print their
            // summary, and a null summary prints as empty.
            CharSequence value = preference instanceof TwoStatePreference
                    ? (((TwoStatePreference) preference).isChecked() ? "on" : "off") : preference.getSummary();
            System.out.println(preference.getTitle() + ": " + (value == null ? "" : value));
        }
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        // Masking off the alpha byte prints six hex digits: 0xff3f51b5 prints as #3f51b5.
        System.out.printf("button: %s, colour #%06x%n", STATES[service.getStatus()],
                fab.getBackgroundTintList().getDefaultColor() & 0xffffff);
    }
}
