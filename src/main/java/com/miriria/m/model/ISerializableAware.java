package com.miriria.m.model;

import java.util.Map;

/**
 * defines an interface with to SerializationManager, so that different methods can be
 * called before/after a serialization occurs to take custom actions on the object. 
 *
 */

public interface ISerializableAware {

	/**
	 * Called before serialization to scan all subordinates and save object instances into indices for mapping on deserialization
	 */
	public void beforeSerialization(); 

	/**
	 * action to be performed after the object is recreated during deserialization, may pertain to recreating references to in-memory objects
	 * from out-of-memory strings. During deserialization, objects marked with ISerializableAware have their afterDeserialization called
	 * automatically.
	 * @param entitiesByUuid 
	 */
	public void afterDeserialization(Map<String,UuidEntity> entitiesByUuid);
}
