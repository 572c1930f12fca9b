/*
 * Checks that MainActivity, created while the service is already connecting, sets its title and
 * paints the button and settings from the service's state, and then follows the service back to
 * disconnected. The latch is set before startVPN, so establish() stays blocked and the connecting
 * state lasts until the test releases it.
 */
package com.cytefen.shadowvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowBuilder.class)
public class MainActivityTest {
    @Test
    public void startsWithToolbarSettingsAndButtonShowingTheServiceState() throws Exception {
        IShadowVPN service = Device.bind();
        // Device.tun is left null by bind(), so establish() returns null once it is released.
        Device.establishing = new CountDownLatch(1);
        service.startVPN();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ShadowVPN", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("ShadowVPN", activity.getSupportActionBar().getTitle());
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        // Connecting: orange, settings locked.
        assertEquals(ContextCompat.getColor(activity, android.R.color.holo_orange_light), fab.getBackgroundTintList().getDefaultColor());
        assertFalse(settings.findPreference("pref_key_server_address").isEnabled());

        // No interface comes up, so the service falls back to disconnected and the button follows.
        Device.establishing.countDown();
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);
        // Polls the button colour rather than the status, because the activity learns of the
        // change through the main looper.
        Device.await(() -> fab.getBackgroundTintList().getDefaultColor() == primary);
        assertTrue(settings.findPreference("pref_key_server_address").isEnabled());
    }
}
