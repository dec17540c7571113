/*
 * Wraps a mime type string and, for text-like types, can add a UTF-8 charset to it in place.
 */
package com.cyrimex.senestro.core.library.classes;

/**
 * A response's mime type.
 */
public class HTTPMime {
    private String mime;

    public HTTPMime(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }

    /**
     * Adds "; charset=utf-8" to a text type that names no charset yet.
     */
    public HTTPMime tryUTF8() {
        // The checks are case-sensitive: "application/json" becomes "application/json;
        // charset=utf-8", while "image/png" stays as it is.
        boolean text = mime.startsWith("text/") || mime.endsWith("json") || mime.endsWith("javascript") || mime.endsWith("xml");
        if (text && !mime.contains("charset")) {
            mime = mime + "; charset=utf-8";
        }
        // Returning the same object lets the call be chained, as in new
        // HTTPMime(m).tryUTF8().getMime().
        return this;
    }
}
