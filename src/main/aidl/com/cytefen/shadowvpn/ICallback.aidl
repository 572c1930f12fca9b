package com.cytefen.shadowvpn;

interface ICallback {
    void onStatChanged(int stat);
}
