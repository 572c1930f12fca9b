/*
 * Main screen that shows the settings fragment and a floating button which starts or stops the VPN
 * service. The activity binds to ShadowVPNService in onResume, unbinds in onPause, and registers a
 * callback once connected. The service reports state changes through that callback, which stores
 * the new state and posts a message so that updateView recolours the button and enables or
 * disables the settings on the main thread. Starting requires VPN consent first: prepareShadowVPN
 * either starts right away, defers the start until the binding completes, or launches the system
 * dialog, whose OK result is acted on at the next bind.
 */
package com.cytefen.shadowvpn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

public class MainActivity extends AppCompatActivity implements ServiceConnection {
    private static final String TAG = MainActivity.class.getSimpleName();
    private IShadowVPN mService;
    private boolean mIsBound;
    /**
     * Last state reported by the service, read by the button handler and by updateView.
     */
    private int mState = ShadowVPNService.VPN_STAT_DISCONNECTED;

    private FloatingActionButton mFab;
    private SettingsFragment mSettingsFrag;
    /**
     * Set when the VPN consent dialog returns OK, or on a tap before the service is bound. The
     * start waits until the service is bound (again, after the dialog, since onPause unbinds).
     */
    private boolean mStartAfterPrepare = false;

    /**
     * The Handler is created on the main thread, so messages sent here run updateView on the UI
     * thread whichever thread sent them.
     */
    private Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    updateView();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupUI();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        doBindService();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        doUnbindService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // A cancelled dialog leaves the flag unset, so the next bind only reads the status.
        if (resultCode == Activity.RESULT_OK) {
            mStartAfterPrepare = true;
        }
    }

    private void setupUI() {

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSettingsFrag = new SettingsFragment();
        //增加详细配置的fragment
        getFragmentManager().beginTransaction().replace(R.id.content_main, mSettingsFrag).commit();

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the connected state leads to a stop; from disconnected or connecting, a tap
                // goes through prepareShadowVPN and asks the service to start again.
                boolean connected = mState == ShadowVPNService.VPN_STAT_CONNECTED;
                if (connected) {
                    try {
                        mService.stopVPN();
                    } catch (RemoteException e) {}
                } else {
                    prepareShadowVPN();
                }
            }
        });
    }

    public void prepareShadowVPN() {
        // Returns null once the user has granted VPN consent to this app; otherwise it returns the
        // intent for the system consent dialog.
        Intent intent = VpnService.prepare(this);
        //VPN permission already granted
        if (intent == null && mService == null) {
            // Not bound yet, so onServiceConnected starts it.
            mStartAfterPrepare = true;
        } else if (intent == null) {
            try {
                mService.startVPN();
            } catch (RemoteException e) {}
        } else {
            // The dialog's answer comes back in onActivityResult.
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Connecting shows the action icon in orange, connected shows the done icon in green, and
     * disconnected shows the action icon in the primary colour. Settings are editable only while
     * disconnected.
     */
    private void updateView() {
        if (mState == ShadowVPNService.VPN_STAT_CONNECTING) {
            int resId = R.drawable.ic_fab_action;
            int colorId = android.R.color.holo_orange_light;
            mFab.setImageResource(resId);
            mFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), colorId)));
            mSettingsFrag.enable(false);
        } else {
            boolean connected = mState == ShadowVPNService.VPN_STAT_CONNECTED;
            int resId = connected ? R.drawable.ic_fab_done : R.drawable.ic_fab_action;
            int colorId = connected ? android.R.color.holo_green_light : R.color.colorPrimary;
            mFab.setImageResource(resId);
            mFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), colorId)));
            if (connected) {
                mSettingsFrag.enable(false);
            } else {
                mSettingsFrag.enable(true);
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        mService = IShadowVPN.Stub.asInterface(service);
        Log.d(TAG, "register callback");
        try {
            mService.registerCallback(mCallback);
            // After consent or an early tap, start right away. The new state then arrives through
            // the callback rather than from getStatus.
            if (mStartAfterPrepare) {
                mService.startVPN();
                mStartAfterPrepare = false;
            } else {
                mState = mService.getStatus();
                updateView();
            }
        } catch (RemoteException e) {}

        mIsBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName pComponentName) {
        mIsBound = false;
        mService = null;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs once the binding is
     * made.
     */
    void doBindService() {
        bindService(new Intent(this, ShadowVPNService.class), this, Context.BIND_AUTO_CREATE);
    }

    void doUnbindService() {
        Log.d(TAG, "unregister callback");
        // Skipped when the binding has not completed or the service has dropped, since
        // onServiceDisconnected clears mService.
        if (mIsBound && mService != null) {
            try {
                // The callback is removed before unbinding so that the service stops reporting to
                // it.
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {}
            unbindService(this);
        }
    }

    public static final int MSG_UPDATE = 1;
    private ICallback mCallback = new ICallback.Stub() {
        @Override
        public void onStatChanged(int stat) throws RemoteException {
            // Stored before the message is sent, so updateView sees this state when the message is
            // handled.
            mState = stat;
            Message msg = new Message();
            msg.what = MSG_UPDATE;
            mMessenger.send(msg);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };
}
