package com.cytefen.shadowvpn;

import com.cytefen.shadowvpn.ICallback;

interface IShadowVPN {
    void registerCallback(ICallback cb);
    void unregisterCallback(ICallback cb);
    int getStatus();
    void startVPN();
    void stopVPN();
}
