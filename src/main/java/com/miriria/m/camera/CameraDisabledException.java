/*
 * Checked exception with no message, cause or members of its own.
 */
package com.miriria.m.camera;

public class CameraDisabledException extends Exception {
}
