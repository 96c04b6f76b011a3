package com.miriria.m.model.meta;

/**
 * Reset the state of an object by specifying properties 
 */
public interface ObjectStateSetter {
	
	/**
	 * Set the state of an object
	 * @param object object instance (must not be null)
	 */
	public void setObjectState(Object object);
	
}
