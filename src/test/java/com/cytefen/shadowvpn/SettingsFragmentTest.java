/*
 * Edits the settings through their dialogs and checks what lands in Setting, what the summaries
 * show, how enable() locks the entries, and that the app-list entry opens AppSelector.
 * Device.bind() empties the settings store first, so reads with defaults of 0 or an empty string
 * see only what the edits wrote.
 */
package com.cytefen.shadowvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private SettingsFragment mSettings;

    /** Types text into the entry's dialog and presses OK, as a user would. */
    private void edit(String key, String text) {
        // performClick opens the entry's dialog; the text is set before OK is pressed, so
        // onPreferenceChange gets it as the new value.
        EditTextPreference preference = (EditTextPreference) mSettings.findPreference(key);
        preference.performClick(mSettings.getPreferenceScreen());
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEnabled(boolean enabled) {
        PreferenceScreen screen = mSettings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            assertEquals(enabled, screen.getPreference(i).isEnabled());
        }
    }

    @Test
    public void storesWhatTheServiceReadsAndLocks() throws Exception {
        Device.bind();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        mSettings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);

        edit("pref_key_server_address", "localhost");
        edit("pref_key_server_port", "9999");
        edit("pref_key_mtu", "1400");
        assertEquals("localhost", Setting.read("pref_key_server_address", ""));
        // Port and MTU come back as int because onPreferenceChange stores them with
        // Integer.parseInt.
        assertEquals(9999, Setting.read("pref_key_server_port", 0));
        assertEquals(1400, Setting.read("pref_key_mtu", 0));
        assertEquals("9999", mSettings.findPreference("pref_key_server_port").getSummary());

        // An empty port fails parseInt, so the change is refused: the stored 9999 and its summary
        // both stay.
        edit("pref_key_server_port", "");
        assertEquals(9999, Setting.read("pref_key_server_port", 0));
        assertEquals("9999", mSettings.findPreference("pref_key_server_port").getSummary());

        // enable() and assertEnabled walk the same set, the screen's top-level entries.
        mSettings.enable(false);
        assertEnabled(false);
        mSettings.enable(true);
        assertEnabled(true);

        mSettings.findPreference("pref_key_app_list").performClick(mSettings.getPreferenceScreen());
        assertEquals(AppSelector.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
