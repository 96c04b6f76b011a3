/*
 * A single-method callback that receives a value of type T.
 */
package com.miriria.m.ui;

public interface CheckForUploadCallback<T> {

    void checkForUploadCallback(T content);
}
