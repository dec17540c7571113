/*
 * Looks up the system Wi-Fi and connectivity services once, when the object is built, and holds
 * them for subclasses to use.
 */
package com.cyrimex.senestro.core.library.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

/**
 * The platform Wi-Fi and connectivity services, either null where the device has none.
 */
public class BaseWIFIManager {
    protected final WifiManager androidWifiManager;
    protected final ConnectivityManager connectivityManager;

    public BaseWIFIManager(Context context) {
        // Going through the application context means these services never keep an activity alive.
        androidWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
