package com.cytefen.shadowvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class VPNPrepareHelper extends AppCompatActivity implements ServiceConnection {
	
	private static final String TAG = VPNPrepareHelper.class.getSimpleName();
	private Intent helper_intent;
	private IShadowVPN mService;
	private boolean mStartAfterPrepare = false;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		helper_intent = getIntent().getParcelableExtra("intent");
		if(helper_intent != null){
			// The consent result comes back in onActivityResult, which runs before onResume.
			startActivityForResult(helper_intent, 0);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Binding waits for onResume so it happens after a granted consent; the flag is set in
		// onActivityResult.
		if(mStartAfterPrepare){
			doBindService();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
    	if(resultCode == RESULT_OK){
    		mStartAfterPrepare = true;
    	}else{
    		// A denied consent closes the helper without starting the VPN.
    		finish();
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onServiceConnected(ComponentName className,
			IBinder service) {
		// This is called when the connection with the service has been
		// established, giving us the service object we can use to
		// interact with the service.
		Log.d(TAG, "onServiceConnected");
		mService = IShadowVPN.Stub.asInterface(service);
		try {
			// The helper exists only to start the VPN, so it finishes once startVPN has been
			// called.
			mService.startVPN();
		} catch (RemoteException e) {
		}
		unbindService(this);
		finish();
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		Log.d(TAG, "onServiceDisconnected");
		mService = null;
		finish();
	}

    void doBindService() {
        bindService(new Intent(this, 
                ShadowVPNService.class), this, Context.BIND_AUTO_CREATE);
    }
}
