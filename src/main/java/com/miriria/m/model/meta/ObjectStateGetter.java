package com.miriria.m.model.meta;

import java.util.Map;

/**
 * Get the state of an object as a map where keys are property names and values
 * are property values.  There is no rigid contract specifying what property keys
 * should be used.  Use in conjunction with {@link ObjectStateSetter}
 * implementations as they must use the same keys.
 */
public interface ObjectStateGetter {
	
	/**
	 * Get the state of an object
	 * @param aObject object instance (must not be null)
	 * @return Map of properties
	 */
	public Map<String, Object> getObjectState(Object aObject);
	
}
