/*
 * Checks WIFIManager against the platform's Wi-Fi and connectivity shadows: broadcasts turned into
 * WIFICallback calls while a callback is registered, switching and scanning Wi-Fi, connection
 * checks, and the fallbacks on a device with no Wi-Fi service. The recording callback writes each
 * call as a short string into calls, so a single list equality asserts both which callbacks fired
 * and in what order.
 */
package com.cyrimex.senestro.core;

import static com.cyrimex.shibbeeplayer.app.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cyrimex.senestro.core.callbacks.interfaces.WIFICallback;
import com.cyrimex.senestro.core.library.enums.WiFiHotspotEnums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WIFIManagerTest {
    private final List<String> calls = new ArrayList<>();

    private final WIFICallback callback = new WIFICallback() {
        @Override
        public void onWifiScanResults(List<ScanResult> resultsData) {
            calls.add("scan " + resultsData.size());
        }

        @Override
        public void onWifiEnabled(boolean isEnabled) {
            calls.add("enabled " + isEnabled);
        }

        @Override
        public void onWifiLog(String logMessage) {
            calls.add("log " + logMessage);
        }

        @Override
        public void onWifiConnectionFailure(String errorMessage) {
            calls.add("failure " + errorMessage);
        }

        @Override
        public void onWifiConnectionLog(String logMessage) {
            calls.add("connection " + logMessage);
        }

        @Override
        public void onWifiConnected(String message) {
            calls.add("connected " + message);
        }
    };

    /**
     * Broadcasts are delivered through the main looper, so idle(0) runs the receiver before the
     * next step.
     */
    private void send(Intent intent) {
        app().sendBroadcast(intent);
        idle(0);
    }

    @Test
    public void broadcastsBecomeCallbacksWhileRegistered() {
        WIFIManager wifiManager = new WIFIManager(app());
        WifiManager platform = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // One scan result is set up front so the scan broadcast reports a size of 1; the
        // connection info is read now to build the expected SSID and log text.
        shadowOf(platform).setScanResults(Collections.singletonList(new ScanResult()));
        WifiInfo info = platform.getConnectionInfo();
        wifiManager.registerOnWifiCallback(callback);
        // Expected mapping: enabled gives onWifiEnabled(true), enabling only a log, disabled
        // onWifiEnabled(false); supplicant COMPLETED gives a connection log, a success log and
        // onWifiConnected with the SSID; INACTIVE gives a connection log, a log with the whole
        // WifiInfo and onWifiConnectionFailure with the SSID.
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        send(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        send(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.INACTIVE));
        assertEquals(List.of("enabled true", "log Enabling Wifi...", "enabled false", "scan 1", "connection COMPLETED", "log Wifi connect success",
                "connected " + info.getSSID(), "connection INACTIVE", "log Wifi inactive: ConnectFailureInfo = " + info, "failure " + info.getSSID()), calls);
        // Another manager, as an HTTPServer makes, does not keep this one from releasing its receiver.
        new WIFIManager(app());
        wifiManager.unregisterOnWifiCallback();
        // After unregistering no receiver is left for Wi-Fi state changes, and a further broadcast
        // leaves the ten recorded calls unchanged.
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)));
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(10, calls.size());
    }

    @Test
    public void wifiIsSwitchedScannedAndChecked() {
        WIFIManager wifiManager = new WIFIManager(app());
        WifiManager platform = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // closeWifi and openWifi switch the platform state that both isWifiEnabled and the shadow
        // read.
        wifiManager.closeWifi();
        assertFalse(wifiManager.isWifiEnabled());
        wifiManager.openWifi();
        assertTrue(platform.isWifiEnabled());
        shadowOf(platform).setScanResults(Collections.singletonList(new ScanResult()));
        // scanResults hands back the platform's list, here of one entry.
        assertEquals(1, wifiManager.scanResults().size());
        wifiManager.startScan();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With an active connected Wi-Fi network all three checks pass; while still connecting the
        // type check passes but isWifiConnected does not, so it also looks at the connected state.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(wifiManager.hasNetwork() && wifiManager.isConnectedToWifi() && wifiManager.isWifiConnected());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(wifiManager.isConnectedToWifi());
        assertFalse(wifiManager.isWifiConnected());
        // getWifiApState returns the platform's WIFI_AP_STATE_* values, which start at 10, so the
        // remainder gives the enum index the state is expected to map to.
        assertEquals(WiFiHotspotEnums.values()[platform.getWifiApState() % 10], wifiManager.getHotspotState());
        assertTrue(wifiManager.getAvailableIPAddress().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void aDeviceWithoutWifiHasNoHotspotState() {
        // The wrapper returns itself as the application context so the manager's lookups go
        // through the overridden getSystemService, which gives null for the Wi-Fi service as on a
        // device without Wi-Fi.
        WIFIManager wifiManager = new WIFIManager(new ContextWrapper(app()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return Context.WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        });
        // Without the service the hotspot state is FAILED, scanResults is null and Wi-Fi counts as
        // off.
        assertEquals(WiFiHotspotEnums.HOTSPOT_STATE_FAILED, wifiManager.getHotspotState());
        assertNull(wifiManager.scanResults());
        assertFalse(wifiManager.isWifiEnabled());
    }
}
