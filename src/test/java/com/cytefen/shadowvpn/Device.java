package com.cytefen.shadowvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The device's part that Robolectric lacks (the kernel's VPN interface and the socket's descriptor),
 * and the binding that Android does, for the tests.
 */
public class Device {
    /** What the service asked of the interface, one entry a call. */
    static final List<String> config = new CopyOnWriteArrayList<>();
    /** The interface: a file the test writes packets into and reads them from; null fails establish(). */
    static File tun;
    /** Holds establish() until the test counts it down. */
    static CountDownLatch establishing;
    /** The tunnel's socket, as handed to fromDatagramSocket. */
    static DatagramSocket socket;

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder builder;

        private VpnService.Builder add(String entry) {
            config.add(entry);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return add("address " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return add("route " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return add("dns " + address);
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            return add("allowed " + packageName);
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return add("disallowed " + packageName);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            if (establishing != null) {
                establishing.await();
            }
            return tun == null ? null : ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class ShadowDescriptor extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket datagramSocket) throws IOException {
            socket = datagramSocket;
            return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * Starts from an empty settings store and interface, and lets bindService reach a new
     * ShadowVPNService through its own binder.
     */
    static IShadowVPN bind() throws Exception {
        Field instance = Setting.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Setting.init(app);
        config.clear();
        tun = null;
        establishing = null;
        socket = null;
        ShadowVPNService service = Robolectric.setupService(ShadowVPNService.class);
        IBinder binder = service.onBind(new Intent(app, ShadowVPNService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShadowVPNService.class), binder);
        return IShadowVPN.Stub.asInterface(binder);
    }

    /** Runs the main thread's messages until condition holds, for ten seconds at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }
}
