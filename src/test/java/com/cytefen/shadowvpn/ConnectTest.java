/*
 * Runs whole connect and disconnect cycles through MainActivity's button, the bound
 * ShadowVPNService and a UDP server thread on loopback, with Device's shadows standing in for the
 * interface and the socket descriptor. setUp binds a fresh service, starts the server on a free
 * port, writes the settings the service reads and puts one echo request in the interface file, all
 * before the activity is built. connect() holds establish() on a latch to see the connecting
 * state, then releases it and checks that the server's reply was written back. tearDown stops the
 * VPN and closes the server socket after every test.
 */
package com.cytefen.shadowvpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Connect and disconnect through the button, the tunnel and the stand-in server, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.ShadowBuilder.class, Device.ShadowDescriptor.class})
public class ConnectTest {
    // ICMP echo request from 10.7.0.2 to 10.7.0.1, and the reply the server owes.
    private static final byte[] ECHO_REQUEST = hex("4500002000010000400166cc0a0700020a0700010800192d0001000170696e67");
    private static final byte[] ECHO_REPLY = hex("4500002000010000400166cc0a0700010a0700020000212d0001000170696e67");

    private StubServer mServer;
    private IShadowVPN mService;
    private ActivityController<MainActivity> mController;
    private FloatingActionButton mFab;

    // Parses two hex digits per byte; because length / 2 rounds down, an odd trailing digit is
    // ignored.
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Before
    public void setUp() throws Exception {
        mService = Device.bind();
        // Port 0 lets the server socket take any free port, which is then stored as the server
        // port the service connects to.
        mServer = new StubServer(0, "secret");
        new Thread(mServer).start();
        Setting.write("pref_key_server_address", "127.0.0.1");
        Setting.write("pref_key_server_port", mServer.socket.getLocalPort());
        Setting.write("pref_key_password", "secret");
        Setting.write("pref_key_subnet_address", "10.7.0.2");
        Setting.write(Setting.KEY_PER_APP_ROUTE, true);
        Setting.write(Setting.KEY_APP_LIST, Collections.singleton("org.example.app"));
        // establish() opens this file read-write, so the tunnel reads the request from its start
        // and writes replies into the same file.
        Device.tun = File.createTempFile("tun", null);
        Device.tun.deleteOnExit();
        Files.write(Device.tun.toPath(), ECHO_REQUEST);
        // A null prepare result means consent is already given, so a tap starts the VPN without a
        // consent intent.
        ShadowVpnService.setPrepareResult(null);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mFab = mController.get().findViewById(R.id.fab);
        // Runs pending main-thread messages, such as the service connection, before a test taps
        // the button.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping makes the tunnel close the interface and its socket before the next test binds
        // afresh.
        mService.stopVPN();
        mServer.socket.close();
    }

    // The settings lock is checked through the port entry alone.
    private void assertButton(int colorId, int drawableId, boolean settingsEnabled) {
        MainActivity activity = mController.get();
        assertEquals(ContextCompat.getColor(activity, colorId), mFab.getBackgroundTintList().getDefaultColor());
        assertEquals(drawableId, shadowOf(mFab.getDrawable()).getCreatedFromResId());
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
        assertEquals(settingsEnabled, settings.findPreference("pref_key_server_port").isEnabled());
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) mController.get().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private void connect() throws Exception {
        // A latch set before the click holds establish(), so the orange state can be asserted;
        // counting it down lets the service finish connecting.
        Device.establishing = new CountDownLatch(1);
        mFab.performClick();
        shadowOf(getMainLooper()).idle();
        assertButton(android.R.color.holo_orange_light, R.drawable.ic_fab_action, false);
        Device.establishing.countDown();
        Device.await(() -> mService.getStatus() == ShadowVPNService.VPN_STAT_CONNECTED);
        // The echo request in the interface went to the stand-in server; its reply came back.
        assertArrayEquals(ECHO_REPLY, tunBytes(32, 64));
    }

    private void assertDisconnected() throws Exception {
        // The channel's socket is what close() shuts last, so once it is closed the tunnel has
        // finished closing.
        Device.await(() -> Device.socket.isClosed());
        assertEquals(ShadowVPNService.VPN_STAT_DISCONNECTED, mService.getStatus());
        assertButton(R.color.colorPrimary, R.drawable.ic_fab_action, true);
        assertTrue(notifications().isEmpty());
    }

    // Waits until the file holds at least to bytes, because the tunnel thread writes on its own
    // schedule. Reader and writer share one descriptor and so one file offset: after the 32-byte
    // request is read, the reply lands at 32..64.
    private byte[] tunBytes(int from, int to) throws Exception {
        Device.await(() -> Device.tun.length() >= to);
        return Arrays.copyOfRange(Files.readAllBytes(Device.tun.toPath()), from, to);
    }

    // Seals the packet as the server would and sends it from a new socket straight to the tunnel's
    // own port, without going through the server thread.
    private static void sendToTunnel(String password, byte[] packet) throws Exception {
        byte[] sealed = ShadowVPN.seal(ShadowVPN.key(password), packet, packet.length);
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.send(new DatagramPacket(sealed, sealed.length, InetAddress.getLoopbackAddress(), Device.socket.getLocalPort()));
        }
    }

    @Test
    public void connectsAndCarriesPacketsBothWays() throws Exception {
        connect();
        assertButton(android.R.color.holo_green_light, R.drawable.ic_fab_done, false);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(Device.config.contains("address 10.7.0.2/24"));
        assertTrue(Device.config.contains("route 0.0.0.0/0"));
        assertTrue(Device.config.contains("allowed org.example.app"));

        // A datagram sealed with another password is dropped, and the next one still comes through.
        sendToTunnel("other", ECHO_REPLY);
        sendToTunnel("secret", ECHO_REQUEST);
        // The datagram with the wrong password wrote nothing, so this packet lands right after the
        // first reply, at 64..96.
        assertArrayEquals(ECHO_REQUEST, tunBytes(64, 96));
    }

    @Test
    public void tapBeforeTheServiceIsBoundConnectsOnceBound() throws Exception {
        // Unlike in setUp, the main looper is not idled before the click, so the tap comes while
        // the service connection is still queued.
        mController = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        mFab = mController.get().findViewById(R.id.fab);
        connect();
    }

    @Test
    public void startWhileConnectedReconnects() throws Exception {
        connect();
        // A different Device.socket together with the connected status shows that a new session
        // replaced the old one.
        DatagramSocket first = Device.socket;
        mService.startVPN();
        Device.await(() -> Device.socket != first && mService.getStatus() == ShadowVPNService.VPN_STAT_CONNECTED);
    }

    @Test
    public void opensDatagramsInTheServersFormat() {
        // Sealed by libsodium: salsa208 stream and poly1305 under the generichash of "secret", nonce 01..08.
        byte[] datagram = hex("0102030405060708fc94ae820fd4b9d2512b8fd0aca151fa"
                + "0265a8eb1c141022b6d8dcbcf7882f4c2a3f7134b470d62ef0ffd5ebd6ea8df2");
        assertArrayEquals(ECHO_REQUEST, ShadowVPN.open(ShadowVPN.key("secret"), datagram, datagram.length));
    }

    @Test
    public void buttonDisconnects() throws Exception {
        connect();
        mFab.performClick();
        shadowOf(getMainLooper()).idle();
        assertDisconnected();
    }

    @Test
    public void systemRevokeDisconnects() throws Exception {
        connect();
        // The system's revoke reaches VpnService as a transaction with this code, so the service
        // takes the same path as a revoke from the system.
        mService.asBinder().transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0);
        assertDisconnected();
    }

    @Test
    public void consentFirstThenConnects() throws Exception {
        // A non-null prepare result makes the tap ask for consent first, and the status stays
        // disconnected until the result comes back.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        mFab.performClick();
        Intent consent = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());
        assertEquals(ShadowVPNService.VPN_STAT_DISCONNECTED, mService.getStatus());

        // Pausing and resuming around the result follows a real return from the consent screen,
        // where the result arrives before onResume.
        mController.pause();
        shadowOf(mController.get()).receiveResult(consent, Activity.RESULT_OK, null);
        mController.resume();
        Device.await(() -> mService.getStatus() == ShadowVPNService.VPN_STAT_CONNECTED);
    }
}
