/*
 * Unchecked exception that carries the HTTP status that made a request fail. Remote throws it for
 * any reply other than 200 and reads the code back to decide whether to log in again and retry.
 */
package com.miriria.m.network;

public class HttpConnectException extends RuntimeException {

    private int responseCode = 0;

    // =========================================================================

    public HttpConnectException(int responseCode) {
        super();
        this.responseCode = responseCode;
    }

    public HttpConnectException(int responseCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.responseCode = responseCode;
    }

    public HttpConnectException(int responseCode, String detailMessage) {
        super(detailMessage);
        this.responseCode = responseCode;
    }

    public HttpConnectException(int responseCode, Throwable throwable) {
        super(throwable);
        this.responseCode = responseCode;
    }

    // =========================================================================

    public int getResponseCode() { return responseCode; }

    @Override
    public String toString() {
        // Example: code 404 with message "x" gives "Invalid http data code: 404: x"; with a null
        // or empty message the suffix is left off.
        String msg = "Invalid http data code: " + responseCode;
        if (getMessage() != null && !getMessage().isEmpty()) {
            msg += ": " + getMessage();
        }
        return msg;
    }
}
