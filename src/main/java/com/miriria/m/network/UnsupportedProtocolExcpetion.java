/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.miriria.m.network;

public class UnsupportedProtocolExcpetion extends RuntimeException {
    public UnsupportedProtocolExcpetion(String message) {
        super(message);
    }
}
