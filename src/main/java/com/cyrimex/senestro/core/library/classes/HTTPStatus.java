/*
 * Maps a numeric HTTP status to the reason phrase that HTTPClient.writeHeaders puts on the status
 * line.
 */
package com.cyrimex.senestro.core.library.classes;

/**
 * A status code and its reason phrase.
 */
public class HTTPStatus {
    private final int code;

    public HTTPStatus(int code) {
        this.code = code;
    }

    public String getDescription() {
        switch (code) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 500:
                return "Internal Server Error";
            default:
                // Codes without a case still get a phrase; for example, 302 gives "Status 302".
                return "Status " + code;
        }
    }
}
