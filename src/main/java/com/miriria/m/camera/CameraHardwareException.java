/*
 * Checked exception that carries the given Throwable as its cause.
 */
package com.miriria.m.camera;

public class CameraHardwareException extends Exception {
  public CameraHardwareException(Throwable e) {
    super(e);
  }
}
