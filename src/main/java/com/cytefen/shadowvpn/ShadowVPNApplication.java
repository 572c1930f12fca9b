/*
 * Declares an application class that adds no behaviour of its own.
 */
package com.cytefen.shadowvpn;

import android.app.Application;

public class ShadowVPNApplication extends Application {
}
