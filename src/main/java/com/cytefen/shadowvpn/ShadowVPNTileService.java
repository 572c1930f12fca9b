package com.cytefen.shadowvpn;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class ShadowVPNTileService extends TileService implements ServiceConnection{

	private static final String TAG = "ShadowVPNTileService";
	public static final int MSG_UPDATE = 1;
	
	private int mState;
	private IShadowVPN mService;
	private boolean mIsBound;

	private Messenger mMessenger = new Messenger(new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_UPDATE:
					updateTile();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	});
	
	private ICallback mCallback = new ICallback.Stub(){

		@Override
		public void onStatChanged(int stat) throws RemoteException {
			// Runs on a binder thread; the state is handed to the Handler so that updateTile runs
			// on the thread that created this service.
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
	
	@Override
	public void onStartListening() {
		super.onStartListening();
		doBindService();
	}
	
	@Override
	public void onStopListening() {
		super.onStopListening();
		doUnbindService();
	}
	
	@Override
	public void onClick() {
		super.onClick();
		if(!isLocked()){
			toggleShadowVPN();
		}else{
			// On a locked device the toggle runs only after the user unlocks.
			unlockAndRun(new Runnable() {
				
				@Override
				public void run() {
					toggleShadowVPN();
				}
			});
		}
	}
	
	private void toggleShadowVPN(){
		// Only disconnected and connected act; a click while connecting is ignored.
		if(mState == ShadowVPNService.VPN_STAT_DISCONNECTED){
			prepareVPNService();
		}else if(mState == ShadowVPNService.VPN_STAT_CONNECTED){
			try {
				mService.stopVPN();
			} catch (RemoteException e) {
			}
		}
	}

	private void updateTile(){
		Tile tile = getQsTile();
		if(mState == ShadowVPNService.VPN_STAT_DISCONNECTED){
			tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_disable));
			tile.setState(Tile.STATE_INACTIVE);
		}else if(mState == ShadowVPNService.VPN_STAT_CONNECTING){
			tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_enable));
			tile.setState(Tile.STATE_INACTIVE);
		}else if(mState == ShadowVPNService.VPN_STAT_CONNECTED){
			tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_enable));
			tile.setState(Tile.STATE_ACTIVE);
		}
		tile.updateTile();
	}
	
	public void prepareVPNService(){
		Intent intent = VpnService.prepare(this);
		if(intent != null){
			// user consent is required, let the helper activity ask for it
			Intent helper_intent = new Intent(this, VPNPrepareHelper.class);
			helper_intent.putExtra("messenger", mMessenger);
			helper_intent.putExtra("intent", intent);
			// Collapsing the Quick Settings panel keeps it from covering the consent dialog.
			startActivityAndCollapse(helper_intent);
		}else if(mService != null){
			try {
				// Consent was already granted, so the VPN starts directly. A tap before the
				// service is bound does nothing.
				mService.startVPN();
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName className,
			IBinder service) {
		// This is called when the connection with the service has been
		// established, giving us the service object we can use to
		// interact with the service.
		mService = IShadowVPN.Stub.asInterface(service);
		try {
			mService.registerCallback(mCallback);
			mState = mService.getStatus();
			updateTile();
		} catch (RemoteException e) {
		}
		// Set even when registering or reading the status failed, so that doUnbindService still
		// unbinds.
		mIsBound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		mIsBound = false;
		mService = null;
	}
	
    void doBindService() {
        bindService(new Intent(this, 
                ShadowVPNService.class), this, Context.BIND_AUTO_CREATE);
    }
    
    void doUnbindService() {
        // After a disconnect mService is null, so neither unregister nor unbind happens.
        if (mIsBound && mService != null) {
            try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
			}
            unbindService(this);
        }
    }
}
