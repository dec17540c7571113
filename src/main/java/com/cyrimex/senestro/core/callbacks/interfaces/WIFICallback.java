package com.cyrimex.senestro.core.callbacks.interfaces;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Groups scan, enable-state and log events with connection-attempt events. Failures arrive as
 * message text rather than exceptions, so any error detail must be carried in the string. None of
 * these parameters carry nullability annotations.
 */
public interface WIFICallback {

    // Callbacks for Wi-Fi availability.

    /**
     * Callback method to receive the list of available Wi-Fi networks.
     *
     * @param resultsData List of {@link ScanResult} containing the available Wi-Fi networks.
     */
    void onWifiScanResults(List<ScanResult> resultsData);

    /**
     * Callback method called when Wi-Fi is enabled or disabled.
     *
     * @param isEnabled {@code true} if Wi-Fi is enabled, {@code false} otherwise.
     */
    void onWifiEnabled(boolean isEnabled);

    /**
     * Callback method for Wi-Fi logs and messages.
     *
     * @param logMessage Log message related to Wi-Fi operations.
     */
    void onWifiLog(String logMessage);

    // Callbacks for connecting to a Wi-Fi network.

    /**
     * Callback method called when a connection attempt fails.
     *
     * @param errorMessage Error message indicating the reason for the connection failure.
     */
    void onWifiConnectionFailure(String errorMessage);

    /**
     * Callback method called when a connection attempt logs a message.
     *
     * @param logMessage Connection attempt log message related to the Wi-Fi network.
     */
    void onWifiConnectionLog(String logMessage);

    /**
     * Callback method called when a successful connection to a Wi-Fi network is established.
     *
     * @param message Message indicating the successful connection.
     */
    void onWifiConnected(String message);
}
