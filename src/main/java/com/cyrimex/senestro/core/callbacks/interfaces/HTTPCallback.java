/*
 * Listener for an HTTP connection's lifecycle, in which every notification carries a non-null
 * string code.
 */
package com.cyrimex.senestro.core.callbacks.interfaces;

import androidx.annotation.NonNull;

public interface HTTPCallback {
    void onClosed(@NonNull String code, @NonNull String data);

    void onError(@NonNull String code, @NonNull String data);

    void onMessage(@NonNull String code, @NonNull String message);

    /**
     * This is the only notice that also reports a numeric port.
     */
    void onOpened(@NonNull String code, int port, @NonNull String id, @NonNull String name);
}
