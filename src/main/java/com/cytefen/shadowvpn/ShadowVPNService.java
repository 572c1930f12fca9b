/*
 * Bound VPN service that exposes start, stop, status and callback registration through an AIDL
 * stub, and runs the tunnel on one worker thread. startVPN reports connecting and wakes the
 * worker. The worker reads the settings, establishes the tunnel interface, protects the tunnel's
 * socket and then blocks in ShadowVPN.start until told to stop. Each state change is pushed to
 * every registered callback, and an ongoing notification is shown while connected. The starting
 * thread and the worker hand control back and forth on one lock, so a start while connected first
 * stops the running tunnel.
 */
package com.cytefen.shadowvpn;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShadowVPNService extends VpnService {

    /**
     * State codes shared with MainActivity, which compares against them when colouring its button.
     */
    public static final int VPN_STAT_DISCONNECTED = 0;
    public static final int VPN_STAT_CONNECTING = 1;
    public static final int VPN_STAT_CONNECTED = 2;
    private static final int mNotificationId = 1;

    private int mState = VPN_STAT_DISCONNECTED;
    /**
     * Synchronized so that binder threads registering callbacks and the worker thread notifying
     * them can share the list.
     */
    private List<ICallback> mClients = Collections.synchronizedList(new ArrayList<ICallback>());
    private ShadowVPNTask mShadowVPNTask = new ShadowVPNTask();

    @Override
    public IBinder onBind(Intent pIntent) {
        // A new stub is returned for each bind, and every stub acts on this service's single state
        // and task.
        return new IShadowVPN.Stub() {
            @Override
            public void registerCallback(ICallback cb) throws RemoteException {
                mClients.add(cb);
            }

            @Override
            public void unregisterCallback(ICallback cb) throws RemoteException {
                mClients.remove(cb);
            }

            @Override
            public int getStatus() {
                return mState;
            }

            @Override
            public void startVPN() {
                ShadowVPNService.this.startVPN();
            }

            @Override
            public void stopVPN() {
                ShadowVPNService.this.stopVPN();
            }

            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                boolean result;
                // the system revokes the VPN through the last call transaction code
                if (code == IBinder.LAST_CALL_TRANSACTION) {
                    onRevoke();
                    result = true;
                } else {
                    result = super.onTransact(code, data, reply, flags);
                }
                return result;
            }
        };
    }

    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        stopVPN();
    }

    private void showNotification(boolean enabled) {
        if (enabled) {
            Intent intent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity; the fixed id lets the cancel branch
            // remove the same notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle("ShadowVPN").setContentText("Service is running").setOngoing(true)
                            .setContentIntent(pendingIntent);
            NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notifyMgr.notify(mNotificationId, mBuilder.build());
        } else {
            NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notifyMgr.cancel(mNotificationId);
        }
    }

    private void updateClient(ICallback cb) {
        try {
            cb.onStatChanged(mState);
        } catch (RemoteException e) {
            // A failed call drops that callback, treating the client as gone.
            mClients.remove(cb);
        }
    }

    private void updateAllClients() {
        synchronized (mClients) {
            // Iterating from the end means that removing the current entry does not shift the
            // entries still to be visited. The list lock held here is reentrant, so the remove
            // inside updateClient can take it again.
            for (int i = mClients.size() - 1; i >= 0; --i) {
                updateClient(mClients.get(i));
            }
        }
    }

    private void startVPN() {
        mState = VPN_STAT_CONNECTING;
        updateAllClients();
        mShadowVPNTask.start();
    }

    private void stopVPN() {
        // Only asks the tunnel to stop; the worker also reports disconnected when its loop
        // restarts.
        mShadowVPNTask.stop();
        mState = VPN_STAT_DISCONNECTED;
        updateAllClients();
        showNotification(false);
    }

    private class ShadowVPNTask implements Runnable {
        private Thread mThread;
        private ShadowVPN mShadowVPN;
        private final Object mLock = new Object();

        @Override
        public void run() {
            while (true) {
                // Each pass reports disconnected before waiting, whether it is the first run, the
                // pass after a stop, or the pass after a failed setup.
                mState = VPN_STAT_DISCONNECTED;
                updateAllClients();
                showNotification(false);
                try {
                    synchronized (mLock) {
                        // Wakes a start call blocked in awaitWorker, then waits, releasing the
                        // lock, until start's final notify.
                        mLock.notify();
                        mLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                Builder builder = new Builder();

                Setting.init(getApplicationContext());

                String serverIP = Setting.read("pref_key_server_address", getString(R.string.pref_default_server_address));
                // The port defaults to 8888 and the MTU to 1432 when the preferences hold no
                // value.
                int port = Setting.read("pref_key_server_port", 8888);
                String password = Setting.read("pref_key_password", getString(R.string.pref_default_password));
                String LocalIP = Setting.read("pref_key_subnet_address", getString(R.string.pref_default_subnet_address));
                int mtu = Setting.read("pref_key_mtu", 1432);

                boolean per_app_route = Setting.read(Setting.KEY_PER_APP_ROUTE, false);
                boolean bypass_mode = Setting.read(Setting.KEY_BYPASS_MODE, false);

                Set<String> app_list = Setting.read(Setting.KEY_APP_LIST, new HashSet<String>());

                //FIXME: always 24? or IP should also from layout?
                builder.addAddress(LocalIP, 24);
                builder.addRoute("0.0.0.0", 0);
                builder.addDnsServer("8.8.8.8");
                builder.addDnsServer("8.8.4.4");
                builder.setSession(getString(R.string.app_name));

                if (per_app_route) {

                    for (String app : app_list) {
                        try {
                            // In bypass mode the listed packages are kept out of the tunnel;
                            // otherwise only the listed packages are routed through it.
                            if (bypass_mode) {
                                builder.addDisallowedApplication(app);
                            } else {
                                builder.addAllowedApplication(app);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                }

                // establish returns null when the app is not prepared; the loop then goes back to
                // the disconnected wait.
                ParcelFileDescriptor fd = builder.establish();

                if (fd != null) {
                    mShadowVPN = new ShadowVPN(fd, password, serverIP, port, mtu);
                    try {
                        mShadowVPN.init();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed init goes back to the top of the loop, which reports
                        // disconnected.
                        continue;
                    }

                    // Allow the communication socket to bypass VPN
                    protect(mShadowVPN.getSockFileDescriptor());

                    // Connected is reported only after protect, just before the blocking start
                    // call.
                    mState = VPN_STAT_CONNECTED;
                    updateAllClients();
                    showNotification(true);
                    // If the following call returns, the ShadowVPN must be shutting down since no exception during running
                    mShadowVPN.start();
                }
            }
        }

        /**
         * Called from startVPN, in three locked steps. First it creates the thread once and waits
         * for it to reach its wait. If a tunnel is running, it asks the tunnel to stop and waits
         * for the worker to loop back. Finally it notifies the worker to build a new tunnel.
         */
        public void start() {
            if (mThread == null) {
                mThread = new Thread(this);
                synchronized (mLock) {
                    //a) launch the thread and wait for communication to complete
                    // (under mLock, so that the worker can't notify before this thread waits)
                    mThread.start();
                    awaitWorker();
                }
            }

            synchronized (mLock) {
                if (isRunning()) {
                    // The worker is inside ShadowVPN.start without the lock, so this thread can
                    // hold the lock, signal the stop and then wait for the worker's notify.
                    mShadowVPN.shouldStop();
                    awaitWorker();
                }
            }

            synchronized (mLock) {
                // Wakes the worker waiting in run, so it builds the tunnel from the current
                // settings.
                mLock.notify();
                //b) run in run()
            }
        }

        /**
         * Called holding mLock. Waits for the worker's notify, sent once it is back at wait after
         * reporting disconnected, then reports connecting again.
         */
        private void awaitWorker() {
            try {
                mLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mState = VPN_STAT_CONNECTING;
            updateAllClients();
        }

        private void stop() {
            if (isRunning()) {
                mShadowVPN.shouldStop();
            }
        }

        public boolean isRunning() {
            return mShadowVPN != null && mShadowVPN.isRunning();
        }
    }
}
