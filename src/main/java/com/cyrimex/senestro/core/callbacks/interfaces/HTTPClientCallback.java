/*
 * Single-method listener that is handed an HTTPClient instance through onVisit.
 */
package com.cyrimex.senestro.core.callbacks.interfaces;

import com.cyrimex.senestro.core.library.classes.HTTPClient;

public interface HTTPClientCallback {
    void onVisit(HTTPClient client);
}
