/*
 * Tests run ShadowVPNTileService and VPNPrepareHelper under Robolectric with the Device shadows.
 * Each test first takes the IShadowVPN from Device.bind, whose status is the final check. Tile
 * clicks start the helper activity, answerConsent feeds it a consent result, and Device.await
 * holds each test until the tile shows the expected state.
 */
package com.cytefen.shadowvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;

/** The Quick Settings tile and the consent helper it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.ShadowBuilder.class, Device.ShadowDescriptor.class})
public class TileServiceTest {
    private static void assertTile(Tile tile, int state, int iconId) {
        assertEquals(state, tile.getState());
        assertEquals(iconId, tile.getIcon().getResId());
    }

    /** Starts the helper as the tile did, then answers its consent request with resultCode. */
    private static ActivityController<VPNPrepareHelper> answerConsent(Intent helper, int resultCode) {
        // setup() runs the helper through create, start and resume; in that time it starts the
        // consent activity for result, which the next line picks up.
        ActivityController<VPNPrepareHelper> controller = Robolectric.buildActivity(VPNPrepareHelper.class, helper).setup();
        Intent consent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Pausing before receiveResult and resuming after it copies a device, where the helper
        // sits in the background while the consent screen is up.
        controller.pause();
        shadowOf(controller.get()).receiveResult(consent, resultCode, null);
        controller.resume();
        // Runs the main-looper work the result handling posted, so the caller sees its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void showsStateAndTogglesTheVpn() throws Exception {
        IShadowVPN service = Device.bind();
        Device.tun = File.createTempFile("tun", null);
        Device.tun.deleteOnExit();
        ShadowVPNTileService tileService = Robolectric.setupService(ShadowVPNTileService.class);
        tileService.onStartListening();
        // onStartListening fills the tile later; waiting for a non-null icon keeps assertTile from
        // failing on getIcon().getResId().
        Device.await(() -> tileService.getQsTile().getIcon() != null);
        assertTile(tileService.getQsTile(), Tile.STATE_INACTIVE, R.drawable.ic_tile_disable);

        // Locked and without consent: the click unlocks first, then the helper asks for consent.
        shadowOf(tileService).setLocked(true);
        tileService.onClick();
        // Passing shows the click ran its work only after the lock was cleared.
        assertFalse(tileService.isLocked());
        Intent helper = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VPNPrepareHelper.class.getName(), helper.getComponent().getClassName());
        // RESULT_OK makes the helper finish, and the next line waits for the tile to turn active.
        assertTrue(answerConsent(helper, Activity.RESULT_OK).get().isFinishing());
        Device.await(() -> tileService.getQsTile().getState() == Tile.STATE_ACTIVE);
        assertTile(tileService.getQsTile(), Tile.STATE_ACTIVE, R.drawable.ic_tile_enable);

        tileService.onClick();
        Device.await(() -> tileService.getQsTile().getState() == Tile.STATE_INACTIVE);
        assertEquals(ShadowVPNService.VPN_STAT_DISCONNECTED, service.getStatus());
    }

    @Test
    public void tapBeforeTheServiceIsBoundIsIgnored() throws Exception {
        IShadowVPN service = Device.bind();
        // A null prepare result means consent is already granted, so only the unbound service can
        // stop the connect.
        ShadowVpnService.setPrepareResult(null);
        ShadowVPNTileService tileService = Robolectric.setupService(ShadowVPNTileService.class);
        tileService.onStartListening();
        tileService.onClick();
        // Idling after the click lets any queued work run, so the status shows the tap was
        // dropped, not merely delayed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVPNService.VPN_STAT_DISCONNECTED, service.getStatus());
    }

    @Test
    public void refusedConsentStartsNothing() throws Exception {
        IShadowVPN service = Device.bind();
        // The helper starts the intent in the "intent" extra for result, so this stands in for the
        // consent screen.
        Intent helper = new Intent(RuntimeEnvironment.getApplication(), VPNPrepareHelper.class)
                .putExtra("intent", new Intent("consent"));
        assertTrue(answerConsent(helper, Activity.RESULT_CANCELED).get().isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(ShadowVPNService.VPN_STAT_DISCONNECTED, service.getStatus());
    }
}
