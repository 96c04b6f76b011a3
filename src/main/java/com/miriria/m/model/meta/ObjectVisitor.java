package com.miriria.m.model.meta;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Visit objects in an object graph.  This is used by the {@link ObjectScanner}
 * 
 * @see ObjectPicker
 */
public interface ObjectVisitor {
	
	/**
	 * Visit a new object
	 * <p>
	 * If this method throws a runtime exception, the processing
	 * will stop.
	 * 
	 * @param obj the current object
	 * @param fields the declared fields in the object's class and its super-class(es)
	 * @see Field#get(Object)
	 * @see Field#set(Object, Object)
	 */
	public void visitObject(Object obj, Set<Field> fields);
	

}
