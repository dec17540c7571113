/*
 * Parses one HTTP request from an accepted socket and writes the response back on the same socket.
 * The constructor does all the reading on the calling thread, blocking until the blank line after
 * the headers, and fills in method, uri, query params and headers. A caller then checks
 * validStreams, writes the status and headers with writeHeaders, writes the body with writeBody,
 * and ends with closeAll.
 */
package com.cyrimex.senestro.core.library.classes;

import com.cyrimex.senestro.core.HTTPServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One client connection of an HTTPServer. The request line, query params and headers are read
 * when it is built; a request that can't be read leaves it closed. After closeAll the streams are
 * no longer valid, so nothing more is written.
 */
public class HTTPClient {
    private final Socket socket;
    /**
     * Set to null by closeAll, which is what validStreams checks.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Stays "" when the request line can't be read, so the getters never return null.
     */
    private String method = "";
    private String uri = "";
    private final HashMap<String, String> queryParams = new HashMap<>();
    private final HashMap<String, String> headers = new HashMap<>();

    public HTTPClient(HTTPServer server, Socket socket, int index) {
        this.socket = socket;
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                throw new IOException("Empty request");
            }
            // e.g. "GET /?cmd=listPath&absolutePath=%2Fsdcard HTTP/1.1"
            String[] parts = requestLine.split(" ");
            method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            int query = target.indexOf('?');
            // For example, "GET /a%20b?x=1&y HTTP/1.1" gives method "GET", uri "/a b", x as "1"
            // and y as "".
            uri = URLDecoder.decode(query < 0 ? target : target.substring(0, query), "UTF-8");
            if (query >= 0) {
                for (String pair : target.substring(query + 1).split("&")) {
                    int equals = pair.indexOf('=');
                    // Empty pieces from "&&" or a trailing "&" are skipped; a repeated key keeps
                    // its last value.
                    if (!pair.isEmpty()) {
                        queryParams.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                    }
                }
            }
            String line;
            // Reading stops at the blank line that ends the headers, or at end of stream. Lines
            // with no colon, or with the colon first, are ignored.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // Names are stored lowercased so getHeader can match any case; a repeated
                    // header keeps its last value.
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
        } catch (Throwable e) {
            // Throwable also catches the IllegalArgumentException that URLDecoder throws on a
            // malformed percent escape, so such a request is closed like an unreadable one.
            e.printStackTrace();
            closeAll();
        }
    }

    public void closeAll() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        inputStream = null;
        outputStream = null;
    }

    /**
     * The header's value, whatever the case of its name; null when the request has none.
     */
    public String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    public String getMethod() {
        return method;
    }

    public HashMap<String, String> getRequestQueryParams() {
        return queryParams;
    }

    /**
     * The decoded path of the request, without its query.
     */
    public String getUri() {
        return uri;
    }

    /**
     * The date as an HTTP date, e.g. "Tue, 15 Nov 1994 08:12:31 GMT".
     */
    public String setDateFormat(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the day and month names in English.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    public boolean validStreams() {
        return inputStream != null && outputStream != null && !socket.isClosed();
    }

    /**
     * Call only while validStreams is true, since closeAll leaves outputStream null. Each call
     * flushes, so headers written earlier go out with it.
     */
    public void writeBody(String content) throws IOException {
        outputStream.write(content.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    /**
     * Writes the status line, then each header as its name (with its colon) and value.
     */
    public void writeHeaders(int statusCode, HashMap<String, String> replies) {
        StringBuilder builder = new StringBuilder("HTTP/1.1 " + statusCode + " " + new HTTPStatus(statusCode).getDescription() + "\r\n");
        for (Map.Entry<String, String> reply : replies.entrySet()) {
            // The key is written as given and then a space, so {"Content-Length:" to "12"} becomes
            // the line "Content-Length: 12". HashMap gives the headers no fixed order.
            builder.append(reply.getKey()).append(" ").append(reply.getValue()).append("\r\n");
        }
        builder.append("\r\n");
        // Nothing is flushed here; the headers are sent with the next writeBody.
        try {
            outputStream.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
