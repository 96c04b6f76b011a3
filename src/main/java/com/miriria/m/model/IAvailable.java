package com.miriria.m.model;

/**
 * Interface defining objcets whose availability can be defined (e.g. -- a page in a batch being uploaded is unavailable.)
 * 
 *
 */
public interface IAvailable {

	/**
	 * Marks whether the object may be used now, for example not while its batch is uploading.
	 */
	public boolean isAvailable();
	
}
