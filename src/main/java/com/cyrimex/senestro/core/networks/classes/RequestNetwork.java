/*
 * Sends each HTTP request from its own new thread and posts the result back on the activity's UI
 * thread. Headers and params are set beforehand and read when startRequestNetwork is called. The
 * params become either a query string on the URL or a JSON body. The whole response body is read
 * into memory as UTF-8 text, and exactly one of the two listener methods is called per request.
 */
package com.cyrimex.senestro.core.networks.classes;

import android.app.Activity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP requests for an activity: each runs on a worker thread and answers on the UI thread. The
 * headers and params are copied when set, so callers may reuse their maps at once.
 */
public class RequestNetwork {

    private final Activity activity;
    private HashMap<String, Object> headers = new HashMap<>();
    private HashMap<String, Object> params = new HashMap<>();
    /**
     * Stored with the params because together they decide how the params are sent.
     */
    private int requestType = 0;

    public RequestNetwork(Activity activity) {
        this.activity = activity;
    }

    public void setHeaders(HashMap<String, Object> headers) {
        // Replaces the whole set rather than merging, so headers set earlier are dropped.
        this.headers = new HashMap<>(headers);
    }

    /**
     * requestType 0 sends the params as a JSON body (as a query string for GET); any other value
     * sends them as a query string.
     */
    public void setParams(HashMap<String, Object> params, int requestType) {
        this.params = new HashMap<>(params);
        this.requestType = requestType;
    }

    /**
     * Any answer of the server, error statuses included, reaches onResponse; a request that gets
     * no answer reaches onErrorResponse with the failure's message ("" when it has none).
     */
    public void startRequestNetwork(String method, String url, String tag, RequestListener listener) {
        // The maps are taken at call time, so a later setHeaders or setParams affects only later
        // requests, not one already started.
        final HashMap<String, Object> requestHeaders = headers;
        final HashMap<String, Object> requestParams = params;
        final boolean jsonBody = requestType == 0 && !method.equals("GET");
        new Thread(() -> {
            try {
                StringBuilder target = new StringBuilder(url);
                if (!jsonBody) {
                    for (Map.Entry<String, Object> param : requestParams.entrySet()) {
                        target.append(target.indexOf("?") < 0 ? "?" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append("=").append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(target.toString()).openConnection();
                connection.setRequestMethod(method);
                // Each timeout is 15 seconds; running out throws and ends in onErrorResponse.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                for (Map.Entry<String, Object> header : requestHeaders.entrySet()) {
                    // Values go through String.valueOf, so a null value is sent as the text
                    // "null".
                    connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
                }
                if (jsonBody) {
                    // No Content-Type is set here; a server that needs one must get it through
                    // setHeaders.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new JSONObject(requestParams).toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Statuses of 400 and up are read from the error stream, which can be null; a null
                // stream gives an empty response body.
                InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        body.write(buffer, 0, read);
                    }
                    in.close();
                }
                HashMap<String, Object> responseHeaders = new HashMap<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // The status line is listed under a null key and is left out; a header with
                    // several values has them joined with ", ".
                    if (header.getKey() != null) {
                        responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
                    }
                }
                connection.disconnect();
                String response = new String(body.toByteArray(), StandardCharsets.UTF_8);
                activity.runOnUiThread(() -> listener.onResponse(tag, response, responseHeaders));
            } catch (Throwable e) {
                // Throwable also covers a malformed URL, a method the connection rejects, and
                // params that JSONObject can't take.
                String message = e.getMessage() == null ? "" : e.getMessage();
                activity.runOnUiThread(() -> listener.onErrorResponse(tag, message));
            }
        }).start();
    }

    public interface RequestListener {

        void onErrorResponse(String tag, String message);

        void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);
    }
}
