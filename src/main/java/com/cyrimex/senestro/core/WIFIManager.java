/*
 * Wraps the platform Wi-Fi and connectivity services to query and toggle Wi-Fi, read scan results,
 * and drive the hotspot through methods looked up by name at runtime. Wi-Fi broadcasts reach the
 * static Receiver once registerOnWifiCallback registers it. The Receiver turns each event into a
 * string key and payload for the shared CallBackHandler, which forwards them to the single static
 * WIFICallback. The dispatcher, receiver and callback are static, so every instance shares them
 * and each construction replaces them, while the registered flag belongs to each instance. Calls
 * that fail print the stack trace and return null, false, a failed state or a loopback address
 * instead of throwing.
 */
package com.cyrimex.senestro.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.cyrimex.senestro.core.callbacks.interfaces.WIFICallback;
import com.cyrimex.senestro.core.library.classes.BaseWIFIManager;
import com.cyrimex.senestro.core.library.enums.WiFiHotspotEnums;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public class WIFIManager extends BaseWIFIManager {
    /**
     * Set once by getInstance; volatile so the double-checked lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile WIFIManager instance;
    private final Context context;
    /**
     * Static and shared: each constructor call replaces it, and the Receiver reaches it directly
     * because the Receiver is a static nested class with no instance reference.
     */
    private static CallBackHandler callbackHandler;
    private static Receiver receiver;
    /**
     * The one listener that all instances and broadcasts report to; while it is null,
     * CallBackHandler drops every message.
     */
    private static WIFICallback callback;
    /**
     * Kept per instance, so registerCallback and unregisterCallback pair up only within the same
     * object.
     */
    private boolean isReceiverRegistered = false;
    private Receiver registeredReceiver;

    /**
     * Each construction replaces the shared dispatcher and receiver. An instance keeps the receiver
     * it registered, so it unregisters that one even after a later construction.
     */
    public WIFIManager(Context context) {
        super(context);
        this.context = context;
        callbackHandler = new CallBackHandler();
        receiver = new Receiver();
    }

    /**
     * Registers at most once while this instance's flag is set; calling it again does nothing
     * until unregisterCallback clears the flag. The filter covers Wi-Fi state, scan, network,
     * supplicant and signal-strength actions, each handled in Receiver.onReceive.
     */
    private void registerCallback() {
        if (!this.isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            // Remembering the exact receiver object lets unregisterCallback pass the same one,
            // even after a later constructor has replaced the static field.
            registeredReceiver = receiver;
            context.registerReceiver(registeredReceiver, intentFilter);
            this.isReceiverRegistered = true;
        }
    }

    /**
     * Only unregisters when this instance registered, since unregisterReceiver throws for a
     * receiver that was never registered.
     */
    private void unregisterCallback() {
        if (this.isReceiverRegistered) {
            context.unregisterReceiver(registeredReceiver);
            this.isReceiverRegistered = false;
        }
    }

    // Main Methods
    public boolean canWriteSettings() {
        // Short-circuits below API 23, so Settings.System.canWrite, which exists only from that
        // level, is never called there; older versions report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(context);
    }
    public void closeWifi() {
        // Toggles only when Wi-Fi is currently on, so a call on a radio that is already off makes
        // no request.
        if (androidWifiManager != null && isWifiEnabled()) {
            androidWifiManager.setWifiEnabled(false);
        }
    }
    public NetworkInfo getActiveNetworkInfo() {
        return (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
    }
    public WifiManager getAndroidWifiManger() {
        if (androidWifiManager != null) {
            return androidWifiManager;
        }
        return null;
    }
    public String getAvailableIPAddress() {
        try {
            for (Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces(); enumNetworkInterfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                for (Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses(); enumInetAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumInetAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "127.0.0.1";
    }
    /**
     * Looks up the accessor by name at runtime on the actual WifiManager class. If the method is
     * absent or the call throws, it prints the stack trace and returns null, as it does when no
     * manager exists.
     */
    public WifiConfiguration getHotspotConfiguration() {
        if (androidWifiManager != null) {
            try {
                Method method = androidWifiManager.getClass().getMethod("getWifiApConfiguration");
                return (WifiConfiguration) method.invoke(androidWifiManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Reads the raw hotspot state through reflection and maps it to an enum constant by position.
     * Values of 10 or more are first shifted down by 10, so 13 and 3 both select index 3. An index
     * outside the constants array throws, and the catch turns that into HOTSPOT_STATE_FAILED, the
     * same result as a missing manager.
     */
    public WiFiHotspotEnums getHotspotState() {
        if (androidWifiManager != null) {
            try {
                Method method = androidWifiManager.getClass().getMethod("getWifiApState");
                // invoke returns an Object; the cast unboxes it as an Integer.
                int state = (int) method.invoke(androidWifiManager);
                if (state >= 10) {
                    state = state - 10;
                }
                // getEnumConstants lists the constants in declaration order, so the index is a
                // declaration position.
                return WiFiHotspotEnums.class.getEnumConstants()[state];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return WiFiHotspotEnums.HOTSPOT_STATE_FAILED;
    }
    /**
     * Double-checked locking: the unsynchronized read avoids the lock once the instance exists,
     * and the second check inside the lock stops two threads from both constructing. Later calls
     * ignore their context and return the first instance. The constructor stays public, so other
     * instances can still exist and reset the static fields.
     */
    public static WIFIManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WIFIManager.class) {
                if (instance == null) {
                    instance = new WIFIManager(context);
                }
            }
        }
        return instance;
    }
    /**
     * True when there is an active network of any type that reports itself available.
     */
    public boolean hasNetwork() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }
    /**
     * Checks only that the active network is of Wi-Fi type, not that it is connected;
     * isWifiConnected adds that check.
     */
    public boolean isConnectedToWifi() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }
    public boolean isHotspotEnabled() {
        return getHotspotState() == WiFiHotspotEnums.HOTSPOT_STATE_ENABLED;
    }
    public boolean isWifiConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }
    public boolean isWifiEnabled() {
        return (androidWifiManager != null && androidWifiManager.isWifiEnabled());
    }
    /**
     * Does nothing when no Wi-Fi manager exists. From API 29 it opens the Wi-Fi settings page,
     * before that the wireless settings page. The new-task flag lets startActivity work from a
     * non-activity context. Any failure, such as no matching activity, is printed and swallowed.
     */
    public void openNetworkSettings() {
        try {
            if (androidWifiManager != null) {
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                } else {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * From API 29 the Wi-Fi settings action replaces the launcher-style intent. Earlier versions
     * target the Settings app's tethering screen by explicit component name, which throws if that
     * activity is missing; the catch then swallows the error.
     */
    public void openTetherSettings() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            } else {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    public void openWifi() {
        if (androidWifiManager != null && !isWifiEnabled()) {
            androidWifiManager.setWifiEnabled(true);
        }
    }
    /**
     * Acts only from API 23. With forceOpen false, the page opens only when the write permission
     * is missing; with true, it opens regardless. The package URI points the settings screen at
     * this app's own entry.
     */
    public void openWriteSettings(boolean forceOpen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (forceOpen || !canWriteSettings()) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Stores the listener before registering, so broadcasts delivered right after registration
     * already have somewhere to go. Replacing the listener while registered needs no
     * re-registration, because the handler reads the static field on each message.
     */
    public void registerOnWifiCallback(WIFICallback callback) {
        WIFIManager.callback = callback;
        registerCallback();
    }
    /**
     * Returns null, not an empty list, when no Wi-Fi manager exists, so callers must check.
     */
    public List<ScanResult> scanResults() {
        if (androidWifiManager != null) {
            return androidWifiManager.getScanResults();
        }
        return null;
    }
    /**
     * Uses the same reflective pattern as the getter. Returns the method's boolean result, or
     * false when the manager is missing or the lookup or call fails.
     */
    public boolean setHotspotConfiguration(WifiConfiguration config) {
        if (androidWifiManager != null) {
            try {
                Method method = androidWifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                return (boolean) method.invoke(androidWifiManager, config);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
    /**
     * The reflective call's result is discarded, so callers learn the outcome only through
     * getHotspotState.
     */
    public void setHotspotEnabled(WifiConfiguration config, boolean enabled) {
        if (androidWifiManager != null) {
            try {
                Method method = androidWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                method.invoke(androidWifiManager, config, enabled);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Results arrive later as a scan-results broadcast, which Receiver forwards once registered.
     */
    public void startScan() {
        if (androidWifiManager != null) {
            androidWifiManager.startScan();
        }
    }
    /**
     * Clears the listener first, so the null checks in CallBackHandler drop any message sent
     * during unregistration.
     */
    public void unregisterOnWifiCallback() {
        WIFIManager.callback = null;
        unregisterCallback();
    }

    /**
     * Translates each filtered broadcast into one or more CallBackHandler messages. It relies on
     * the static handler, so a WIFIManager must have been constructed before it receives anything.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Fetched from the application context on every broadcast, for the connection-info,
            // disconnect and scan-result calls below.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            assert action != null;
            switch (action) {
                case WifiManager.RSSI_CHANGED_ACTION -> callbackHandler.sendMessage("WIFI_LOG", "Wifi signal has changed");
                case WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    // A missing extra defaults to the unknown state, which lands in the default
                    // branch.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_DISABLING -> {
                            callbackHandler.sendMessage("WIFI_LOG", "Disabling Wifi...");
                        }
                        case WifiManager.WIFI_STATE_DISABLED -> {
                            callbackHandler.sendMessage("WIFI_STATE_DISABLED", null);
                        }
                        case WifiManager.WIFI_STATE_ENABLED -> {
                            callbackHandler.sendMessage("WIFI_STATE_ENABLED", null);
                        }
                        case WifiManager.WIFI_STATE_ENABLING -> {
                            callbackHandler.sendMessage("WIFI_LOG", "Enabling Wifi...");
                        }
                        default -> {
                            callbackHandler.sendMessage("WIFI_LOG", "Unknown Wifi");
                        }
                    }
                }
                // Received, but produces no message.
                case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION -> {
                }
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION -> {
                    // Every non-null supplicant state is first sent raw to the connection log,
                    // then described again in the general log by the switch below.
                    SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    if (supplicantState != null) {
                        callbackHandler.sendMessage("WIFI_CONNECT_LOG", supplicantState.toString());
                        switch (supplicantState) {
                            case ASSOCIATED -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi associated");
                            }
                            case ASSOCIATING -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi associating...");
                            }
                            case AUTHENTICATING -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi authenticating...");
                            }
                            // Success sends two messages: the log line, then the SSID from the
                            // current connection info when that info is available.
                            case COMPLETED -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi connect success");
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    callbackHandler.sendMessage("WIFI_CONNECT_SUCCESS", wifiInfo.getSSID());
                                }
                            }
                            case DISCONNECTED -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi disconnected");
                            }
                            case DORMANT -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi dormant");
                            }
                            case FOUR_WAY_HANDSHAKE -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi four way handshake");
                            }
                            case GROUP_HANDSHAKE -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi group handshake");
                            }
                            // An inactive supplicant counts as a failed connection: the failure is
                            // reported with the SSID, then that network is disabled by its id and
                            // the device disconnects. The log line is sent even when the info is
                            // null.
                            case INACTIVE -> {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi inactive: ConnectFailureInfo = " + wifiInfo);
                                if (wifiInfo != null) {
                                    callbackHandler.sendMessage("WIFI_CONNECT_FAILURE", wifiInfo.getSSID());
                                    wifiManager.disableNetwork(wifiInfo.getNetworkId());
                                    wifiManager.disconnect();
                                }
                            }
                            case INTERFACE_DISABLED -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi interface is disabled");
                            }
                            case INVALID -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi invalid");
                            }
                            case SCANNING -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi scanning...");
                            }
                            case UNINITIALIZED -> {
                                callbackHandler.sendMessage("WIFI_LOG", "Wifi uninitialized");
                            }
                        }
                    }
                }
                case WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        // Only these five states log; any other state, such as disconnecting,
                        // produces no message.
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {
                            callbackHandler.sendMessage("WIFI_LOG", "Wifi is connecting");
                        } else if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            callbackHandler.sendMessage("WIFI_LOG", "Wifi has been connected");
                        } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                            callbackHandler.sendMessage("WIFI_LOG", "Wifi disconnected");
                        } else if (networkInfo.getState() == NetworkInfo.State.SUSPENDED) {
                            callbackHandler.sendMessage("WIFI_LOG", "Wifi suspended");
                        } else if (networkInfo.getState() == NetworkInfo.State.UNKNOWN) {
                            callbackHandler.sendMessage("WIFI_LOG", "Wifi connection state is unknown");
                        }
                    }
                }
                // The updated flag only adds a log line, and only from API 23. The current results
                // are forwarded on every scan broadcast, whether updated or not.
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                     boolean updated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                     if (updated) {
                         callbackHandler.sendMessage("WIFI_LOG", "Wifi scan results updated");
                     }
                    }
                    callbackHandler.sendMessage("WIFI_SCAN_RESULTS_UPDATED", wifiManager.getScanResults());
                }
            }
        }
    }
    /**
     * Maps each string key to one WIFICallback method, casting the payload to the type that method
     * takes. Unknown keys are ignored. Every branch checks the static callback for null because it
     * may be cleared at any time. The private constructor limits creation to WIFIManager.
     */
    public static class CallBackHandler {
        private CallBackHandler() {}
        public void sendMessage(String message, Object object) {
            switch (message) {
                case "WIFI_LOG" -> {
                    if (callback != null) {
                        callback.onWifiLog((String) object);
                    }
                }
                case "WIFI_STATE_ENABLED" -> {
                    if (callback != null) {
                        callback.onWifiEnabled(true);
                    }
                }
                case "WIFI_STATE_DISABLED" -> {
                    if (callback != null) {
                        callback.onWifiEnabled(false);
                    }
                }
                case "WIFI_CONNECT_SUCCESS" -> {
                    if (callback != null) {
                        callback.onWifiConnected((String) object);
                    }
                }
                case "WIFI_CONNECT_FAILURE" -> {
                    if (callback != null) {
                        callback.onWifiConnectionFailure((String) object);
                    }
                }
                case "WIFI_SCAN_RESULTS_UPDATED" -> {
                    if (callback != null) {
                        callback.onWifiScanResults((List<ScanResult>) object);
                    }
                }
                case "WIFI_CONNECT_LOG" -> {
                    if (callback != null) {
                        callback.onWifiConnectionLog((String) object);
                    }
                }
            }
        }
    }
}
