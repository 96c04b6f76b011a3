package com.miriria.m.util;

/**
 * Receives the result of an asynchronous operation.
 */
public interface Callback<T> {

    void callback(T result);

}
