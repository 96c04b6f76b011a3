package com.miriria.m.model.meta;

/**
 * Decide which objects to 'pick' in an object graph what matches certain criteria.
 * <p>
 * If any method from this interface throws a runtime exception, the processing
 * will stop.
 * 
 * @see ObjectScanner
 */
public interface ObjectPicker {
	
	/**
	 * Should the specified object be included in the picked objects collection
	 * @param obj the object to check
	 * @return true if object should be included, false otherwise
	 */
	public boolean pickObject(Object obj);
	

}
