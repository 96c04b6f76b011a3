/*
 * Checked exception carrying a message, a cause, or both, each constructor passing straight to
 * Exception.
 */
package com.miriria.m.model.meta;

/**
 * Object scan exception
 */
public class ObjectScanException extends Exception {
	
	public ObjectScanException(Throwable cause)
	{
		super(cause);
	}

	public ObjectScanException(String string, Throwable cause) {
		super(string, cause);
	}

	public ObjectScanException(String string) {
		super(string);
	}

}
