package com.miriria.m.model.meta;

import com.miriria.m.model.Unique;
import com.miriria.m.model.UuidEntity;
import com.miriria.m.model.VersionedEntity;
import com.miriria.m.util.ILog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Entity property setters.  Reflection code for specialised invoking of 
 * 'setId', 'setVersion', etc on domain model objects.
 */
public class EntityPropertySetters {
	

	/**
	 * Cached setter methods for individual classes
	 * <p>
	 * Key is "[className]::[setterName][argumentTypes]"
	 * <p>
	 * Synchronize on the map when accessing it
	 */
	private static final Map<String, Method> setters = new HashMap<String, Method>();
	
	
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private EntityPropertySetters(){}

	
    /**
     * Invoke setId on Unique object using reflection.  If the
     * method is not found, try to find the setId(long) method
     * as well.
     * <p>
     * If it fails throw RuntimeException
     * @param id
     */
	public static void setId(Unique unique, long id)
	{
		// A non-zero current id is only logged; it is still overwritten.
		if (unique.getId() !=0)
			ILog.v("Setting Id on Unique object with non-zero current value");
		try {
			Method setter;
			try {
				// setId(int) is tried first and the long is narrowed to its low 32 bits, e.g.
				// 4294967297 becomes 1.
				setter = getSetter(unique, "setId", Integer.TYPE);
				setter.invoke(unique, (int)id);				
			} catch (NoSuchMethodException e) {
				ILog.v("Method setId(int) not found in class " + unique.getClass().getName() +", attempting to find setId(long)...");
				try {
					setter = getSetter(unique, "setId", Long.TYPE);
					setter.invoke(unique, id);					
				} catch (NoSuchMethodException e2) {
					ILog.e("Failed to find both setId(int) and setId(long) in class " + unique.getClass().getName(), e2);
					throw new RuntimeException("Could not find either setId(int) or setId(long) in class " + unique.getClass().getName(), e2);
				}
			}
		} catch (RuntimeException e) {
			// Rethrown as is, so the RuntimeException raised above for a missing setter is not
			// wrapped a second time by the generic handler below.
			throw e;
		} catch (Exception e) {			
			// Reflective failures such as IllegalAccessException or InvocationTargetException from
			// the setter are wrapped with the class name.
			throw new RuntimeException("Error while trying to invoke setId() on class " + unique.getClass().getName(), e);
		}
	}
	
	
	/**
	 * Looks up setUuid(String) in the runtime class or a superclass. A missing method or a failed
	 * call becomes a RuntimeException.
	 */
	public static void setUuid(UuidEntity uuidEntity, String value)
	{
		ILog.v("Setting uuid on object of class " + uuidEntity.getClass().getName());
		try {
			Method setter = getSetter(uuidEntity, "setUuid", String.class);
			setter.invoke(uuidEntity, value);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Could not find method setUuid(String) in class "
					+ uuidEntity.getClass().getName(), e);
		} catch (Exception e) {
			throw new RuntimeException("Error while invoking setUuid(String) on object of class "
					+ uuidEntity.getClass().getName(), e);
		}
	}
	
	/**
	 * The parameter must be the primitive int, so a setVersion(Integer) method is not found.
	 */
	public static void setVersion(VersionedEntity versionedEntity, int version)
	{
		try {
			Method setter = getSetter(versionedEntity, "setVersion", Integer.TYPE);
			setter.invoke(versionedEntity, version);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Could not find method setVersion(int) in class "
					+ versionedEntity.getClass().getName(), e);
		} catch (Exception e) {
			throw new RuntimeException("Error while invoking setVersion(int) on object of class "
					+ versionedEntity.getClass().getName(), e);
		}
	}
    
	
    
    /**
     * Get setter method for specified domain object.  Setter method is
     * cached per class and setter name.
     * @param domainObject the instance on which to call this method
     * @param setterName e.g. "setBbb"
     * @param argumentTypes the exact types of arguments expected, e.g. Integer.TYPE
     * @return the setter method
     * @throws NoSuchMethodException if a setterName argumentTypes is not found in the class
     * @see Class#getDeclaredMethod(String, Class...)
     * @see Method#getModifiers()
     * @see Modifier#isPublic(int)
     * @see Class#getSuperclass()
     * @see Method#invoke(Object, Object...)
     */
    private static Method getSetter(Object domainObject, String setterName, Class... argumentTypes) throws NoSuchMethodException
    {
    	// The whole lookup holds the cache lock, so concurrent callers do not race on the HashMap
    	// or resolve the same key twice.
    	synchronized (setters) {
    		
	        // The key holds the argument types, so each overload of a name is cached on its own.
	        String classAndSetterName = domainObject.getClass().getName() + "::" + setterName + Arrays.toString(argumentTypes);
	        //try to get the setter from the cache
	        Method setter = setters.get(classAndSetterName);
	        
	        if (setter == null)  {
	        	
		        Class aClass = domainObject.getClass();
		        NoSuchMethodException ex = null;
		        // getDeclaredMethod sees non-public methods but not inherited ones, so the search
		        // climbs the superclass chain one class at a time.
		        while (setter == null) {
		        	//try to find the method in the most specialised class or one of its super-classes
		        	try {
		        		
		        		setter = aClass.getDeclaredMethod(setterName,  argumentTypes);
		        		// Access is granted once, before caching, so later invokes on the cached
		        		// Method pass access checks.
		        		if (!Modifier.isPublic(setter.getModifiers())) {
		        			setter.setAccessible(true);
		        		}
		        		
		        		
		        		//store method in the method cache
		        		setters.put(classAndSetterName, setter);

			        	//found the method on aClass...
		        	} catch (final NoSuchMethodException e) {
		        		//method not found, will search super-class...		        		
		        		ILog.v("Could not find method " + setterName + "(" + argumentTypes + ") in class " + aClass + ", will search in super-class..");
		        		ex = e;
		        		aClass = aClass.getSuperclass();
		        		// Past Object with no match, the last NoSuchMethodException propagates.
		        		// Nothing is cached, so a later call searches again.
		        		if (aClass == null) {
		        			ILog.e("Could not find method " + setterName + "(" + argumentTypes + ") in class " + domainObject.getClass().getName() 
		        					+ " or in any of its super-classes", ex);
		        			throw ex;
		        		}
		        	} 
		        }
	        }
	        return setter;
    	}
    }
	
}
