/*
 * An IOException that also records a numeric response code; each of the four constructors takes
 * the code first, passes any message and cause to the matching IOException constructor, and stores
 * the code for getResponseCode.
 */
package com.miriria.m.network;

import java.io.IOException;

/**
 * Custom exceptions with reference to the response code
 */
public class RestException extends IOException {
    private int responseCode = 0;

    public RestException(int responseCode) {
        super();
        this.responseCode = responseCode;
    }

    public RestException(int responseCode, String detailMessage) {
        super(detailMessage);
        this.responseCode = responseCode;
    }

    public RestException(int responseCode, String message, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public RestException(int responseCode, Throwable cause) {
        super(cause);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
