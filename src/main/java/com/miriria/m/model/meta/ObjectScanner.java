package com.miriria.m.model.meta;

import com.miriria.m.model.UuidEntity;
import com.miriria.m.util.ILog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Object scanner:  recursively scans an object graph using
 * runtime reflection to select certain objects appearing in the graph.
 * <p>
 * Use {@link ObjectPicker} implementations to decide which
 * objects get selected, and {@link ObjectVisitor} implementations
 * to visit all the objects in the graph, good for introspection and
 * modification of objects in the graph at runtime.
 * <p>
 * Arrays, Collections and Maps are traversed; other objects are only
 * inspected field by field if their class belongs to the com.miriria.m
 * packages.  Static fields are ignored and non-public, non-static fields
 * are made accessible via the setAccessible method.
 */
@SuppressWarnings("rawtypes")
public class ObjectScanner {
	

	/**
	 * Cached classes and their declared fields
	 */
	private final static Map<Class, Set<Field>> FIELDS = new HashMap<Class, Set<Field>>();
	
	private final Object root;
	
	/**
	 * Both sets hold identity-based entries, so equal but distinct objects are tracked separately.
	 */
	private final Set<ObjectEntry> picked = new HashSet<ObjectEntry>();
	
	private final Set<ObjectEntry> visited = new HashSet<ObjectEntry>();

	private final ObjectPicker picker;

	/**
	 * Becomes true only after a scan finishes. The accessors below refuse to run while it is
	 * false.
	 */
	private boolean scanned;

	
	
	/**
	 * Create a new object scanner, but do not scan the object graph yet
	 * @param rootObject the root object
	 */
	public ObjectScanner(Object rootObject, ObjectPicker objectPicker)
	{
		scanned = false;
		root = rootObject;
		picker = objectPicker;
	}

	/**
	 * Same as {@link #ObjectScanner(Object, ObjectPicker)} but does not
	 * set any object picker.
	 * @param rootObject
	 */
	public ObjectScanner(Object rootObject)
	{
		this(rootObject, null);
	}
	
	/**
	 * Scan the object graph
	 * @param visitor an optional object visitor that will be called 
	 * for every object inspected field by field in the graph
	 */
	public void scan(ObjectVisitor visitor)
	{
		picked.clear();  //clear all invalidated data from previous runs
		visited.clear();
		// Reset before scanning, so if the scan throws, the accessors keep refusing the partial
		// results.
		scanned = false;
		if (picker != null)
			ILog.v("Starting Object Graph scan with ObjectPicker " + picker.getClass().getName());
		scanObject(root, visitor, "");
		ILog.v("Completed Object Graph scan, picked " + picked.size() + " objects.");
		scanned = true;
	}
	

	public void scan()
	{
		scan(null);
	}
	
	
	/**
	 * Get all picked objects.
	 */
	public Collection<Object> getPickedObjects()
	{
		if (!scanned)
			throw new IllegalStateException("ObjectScanner has not scanned the object graph yet! Call scan() first.");
		// Order follows HashSet iteration, not the order of the graph.
		List<Object> list = new ArrayList<Object>(picked.size());
		for (ObjectEntry objEntry : picked)
			list.add(objEntry.object);
		return list;
	}
	
	
	/**
	 * Get the state of all picked objects
	 * @param stateGetter StateGetter to use - cannot be null
	 * @return collection of object properties
	 */
	public Collection<Map<String, Object>> getPickedObjectsState(ObjectStateGetter stateGetter)
	{
		if (!scanned)
			throw new IllegalStateException("ObjectScanner has not scanned the object graph yet! Call scan() first.");
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>(picked.size());
		for (ObjectEntry objectEntry : picked) {
			// stateGetter must not be null; each picked object yields one state map.
			list.add(stateGetter.getObjectState(objectEntry.object));
		}
		return list;
	}
	
	/**
	 * Do some housekeeping on picked objects in this scanner's graph
	 * by setting them internal state to values from the specified state setter.
	 * @param stateSetter the ObjectStateSetter to use - cannot be null
	 */
	public void setStateOnPickedObjects(ObjectStateSetter stateSetter)
	{
		if (!scanned)
			throw new IllegalStateException("ObjectScanner has not scanned the object graph yet! Call scan() first.");
		for (ObjectEntry objEntry : picked)
			stateSetter.setObjectState(objEntry.object);
	}
	

	private void scanObject(Object obj, ObjectVisitor objectVisitor, String indent)
	{
		// Each nesting level adds one tab to the log prefix.
		indent += "\t";
		ILog.v(indent +"Scanning object " + obj);
		if (obj == null) {
			ILog.v(indent + "Object is null, no scanning");
			return;
		}
		
		//check if already visited.
		ObjectEntry objEntry = new ObjectEntry(obj);
		// The identity-based visited set stops cycles. An object reached along several paths is
		// scanned, picked and visited only once.
		if (!visited.add(objEntry)) {
			ILog.v(indent + "Object " + obj + " has already been visited, ignoring.");
			return;
		}
		ILog.v(indent + "Added an entry for " + obj);

		// Arrays, collections and maps are only walked; they are never picked or passed to the
		// visitor, only their elements can be.
		if (obj.getClass().isArray()) {
			
			// Primitive arrays hold no references, so there is nothing to scan.
			if (obj.getClass().getComponentType().isPrimitive()) {
				ILog.v(indent + "Ignoring array of primitive type " + obj.getClass().getComponentType());
				return;
			}
			
			int len = Array.getLength(obj);
			for (int i=0; i<len; i++)
				scanObject(Array.get(obj, i), objectVisitor, indent);

		} else if (obj instanceof Collection) {
			
			Collection coll = (Collection)obj;
			for (Object listObj : coll)
				scanObject(listObj, objectVisitor, indent);

		} else if (obj instanceof Map) {
			
			Map map = (Map)obj;
			for (Object o : map.entrySet()) {
				Map.Entry entry = (Map.Entry)o;
				// Keys are scanned as well as values.
				scanObject(entry.getKey(), objectVisitor, indent);
				scanObject(entry.getValue(), objectVisitor, indent);
			}

		} else if (obj.getClass().getName().startsWith("com.miriria.m")) {
			
			//apply picker if specified
			if (picker != null && picker.pickObject(obj)) {
				// Only objects whose class name starts with com.miriria.m can be picked.
				picked.add(objEntry);
				ILog.v(indent + "Picked object " + obj);
			}
			
			//call visitor if specified
			Set<Field> fields = getFieldsForClass(obj.getClass());
			ILog.v(indent + "Class " + obj.getClass().getName() + " and its super-classes declare " + fields.size() + " fields: " + fields);
			// The visitor runs before the fields are read below, so any values it writes into
			// fields are the ones scanned next.
			if (objectVisitor != null) {
				ILog.v(indent + "Calling ObjectVisitor for object " + obj);
				objectVisitor.visitObject(obj, fields);
			}

			//scan declared value fields
			for (Field field : fields) {
				Object value;
				try {
					// Any reflective error aborts the whole scan.
					value = field.get(obj);
				} catch (Exception e) {
					ILog.e("Error while acquiring value of field " + field, e);
					throw new RuntimeException(e);
				}
				ILog.v(indent + "Field " + field + " returned object " + value);
				if (value != null)
					scanObject(value, objectVisitor, indent);
			}
		} else {
			ILog.v(indent + "Ignoring object of class " + obj.getClass().getName());
		}
	}
	
	
	/**
	 * Wraps an object so the sets compare by reference (==) and identityHashCode, not by the
	 * object's own equals and hashCode.
	 */
	private static class ObjectEntry {
		private ObjectEntry(Object o) {
			object = o;
		}
		private final Object object;
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (obj == this) //same object
				return true;
			// The cast holds because these sets only ever contain ObjectEntry instances.
			ObjectEntry other = (ObjectEntry)obj;
			return object == other.object;  //compare pointers
		}
		@Override
		public int hashCode() {
			return System.identityHashCode(object);
		}
		
	}
	
	
	/***
	 * Get the cached set of declared fields for the specified class.  If the fields of the specified class
	 * have not been analysed before, will analyse them and store them 
	 * @param aClass
	 * @return set of declared fields
	 */
	private static Set<Field> getFieldsForClass(Class aClass)
	{
		synchronized (FIELDS) {
			Set<Field> fields = FIELDS.get(aClass);
			if (fields == null) {
				ILog.v("No fields have been cached for class " + aClass.getName());
				fields = new HashSet<Field>();
				// The set is cached before it is filled. The superclass recursion below reenters
				// the same lock, which Java allows.
				FIELDS.put(aClass, fields);
				
				for (Field field : aClass.getDeclaredFields()) {
					
					int modifiers = field.getModifiers();
					
					//skip static fields
					if (Modifier.isStatic(modifiers))
						continue;
	
					// Made accessible once, when cached, so field.get and field.set work on every
					// later scan.
					if (!Modifier.isPublic(modifiers) && !field.isAccessible()) {
						ILog.v("Field " + field + " is private, setting accessible.");
						field.setAccessible(true);
					}
					
					//store in cache
					ILog.v("Caching field " + field.getName() + " for class " + aClass.getName());
					fields.add(field);
				}
				// Superclass fields are merged in, so the set covers the whole hierarchy up to
				// Object. Each superclass's own set is cached as well.
				Class superClass = aClass.getSuperclass();
				if (superClass != null)
					fields.addAll(getFieldsForClass(superClass));
			}
			return fields;
		}
	}
	
	
	/**
	 * Copy UuidEntity objects' state (including 'uniqueId', 'version', etc) from one object
	 * graph to another.  Uses UUID values to locate corresponding objects in graph, and
	 * if found, will copy the id, version and any other state from source to destination.
	 * <p>
	 * Does NOT copy all fields from every object, just the state that is needed for attaching
	 * objects to persistence layer. 
	 * @param sourceGraph the source graph
	 * @param destinationGraph the destination graph
	 * @return the destination graph
	 */
	public static <T> T copyState(Object sourceGraph, T destinationGraph)
	{
		// The same any-id picker is used on both graphs. States are matched by uuid, and
		// destination objects with no matching source uuid are left unchanged.
		ObjectPicker uuidPicker = UniqueUuidEntities.picker(true);
		
		ObjectScanner source = new ObjectScanner(sourceGraph, uuidPicker);
		source.scan();
		
		Collection<Map<String, Object>> states = source.getPickedObjectsState(UniqueUuidEntities.getter());
		
		ObjectScanner dest = new ObjectScanner(destinationGraph, uuidPicker);
		dest.scan();
		
		// The raw cast lets the collected states fit the setter's Collection<Map<String, ?>>
		// parameter.
		dest.setStateOnPickedObjects(UniqueUuidEntities.setter((Collection) states));
				
		return destinationGraph;
	}
	

	/**
	 * Replace object with a uuid entity from pool if it has one.  Arrays, Collections
	 * and Maps have their contents replaced in place.
	 * @param obj the object
	 * @param pool map of entity uuid to entity instance
	 * @return the replacement object if it exists, or the original object if it isn't a UuidEntity 
	 * or has no corresponding UuidEntity in the pool
	 */
	private static Object _replaceFromPool(Object obj, Map<String,Object> pool)
	{
		if (obj == null)
			return null;
		// Containers get their elements replaced in place, as the worker's visitor does for a
		// field's container, nested containers included. A collection or map is rewritten only if
		// something changed. The container itself is returned unchanged.
		if (obj.getClass().isArray()) {
			int len = Array.getLength(obj);
			for (int i=0; i<len; i++)
				Array.set(obj, i, _replaceFromPool(Array.get(obj, i), pool));
			return obj;
		}
		if (obj instanceof Collection) {
			Collection collection = (Collection)obj;
			List list = new ArrayList(collection.size());
			boolean modified = false;
			for (Object element : collection) {
				Object replacement = _replaceFromPool(element, pool);
				modified |= element != replacement;
				list.add(replacement);
			}
			if (modified) {
				collection.clear();
				collection.addAll(list);
			}
			return obj;
		}
		if (obj instanceof Map) {
			Map map = (Map)obj;
			Map newMap = new HashMap();
			boolean modified = false;
			for (Object o : map.entrySet()) {
				Map.Entry entry = (Map.Entry)o;
				Object newKey = _replaceFromPool(entry.getKey(), pool);
				Object newValue = _replaceFromPool(entry.getValue(), pool);
				modified |= newKey != entry.getKey() || newValue != entry.getValue();
				newMap.put(newKey, newValue);
			}
			if (modified) {
				map.clear();
				map.putAll(newMap);
			}
			return obj;
		}
		if (obj instanceof UuidEntity) {
			UuidEntity entity = (UuidEntity)obj;
			// Matched by uuid; with no match the original object is kept.
			Object replacement = pool.get(entity.getUuid());
			return replacement != null ? replacement : obj;
		}
		return obj;
	}
	
	
	/**
	 * Creates a UUID-keyed map of all Unique UuidEntity objects the object graph contains.
	 * <p>
	 * In other words:  a map where the key is the uuid of an object, and the value is
	 * the object with the specified uuid.
	 * 
	 * @param graph graph of data from which to extract all UuidEntity objects
	 * @return a map of UUID->UuidEntity objects
	 */
	private static Map<String,Object> _uuidEntityPoolFromGraph(Object graph)
	{
		long t = System.currentTimeMillis();
		ObjectScanner scanner = new ObjectScanner(graph, UniqueUuidEntities.picker(true));
		scanner.scan();
		Map<String,Object> map = new HashMap<String, Object>();
		for (Object entity : scanner.getPickedObjects())
			map.put(((UuidEntity)entity).getUuid(), entity);
		ILog.v("_uuidEntityPoolFromGraph took " + (System.currentTimeMillis()-t) + " ms");
		return map;
	}
	
	
	/**
	 * Replace all UuidEntity objects in targetGraph with their corresponding objects from sourceGraph, matched by UUID
	 * <p>
	 * Mutates targetGraph.
	 * <p>
	 * 2 traversals of object graph are needed.
	 * 
	 * @param targetGraph target object graph for which objects will be replaced
	 * @param sourceGraph the source graph containing candidate objects for replacement
	 */
	public static void replaceUuidEntityEqualObjects(Object targetGraph, Object sourceGraph)
	{
		long t = System.currentTimeMillis();
		// First traversal builds the pool from the source; the worker then traverses the target.
		Map<String,Object> pool = _uuidEntityPoolFromGraph(sourceGraph);
		_replaceUuidEntityEqualObjects(targetGraph, pool);
		ILog.v("replaceUuidEntityEqualObjects took " + (System.currentTimeMillis()-t) + " ms");
	}
	
	/**
	 * worker
	 */
	private static void _replaceUuidEntityEqualObjects(Object targetGraph, final Map<String,Object> pool)
	{
		// With an empty pool nothing can be replaced, so the second traversal is skipped.
		if (pool.isEmpty()) {
			return;
		}
		// The picked set is not used here; all replacement happens in the visitor.
		ObjectScanner scanner = new ObjectScanner(targetGraph, UniqueUuidEntities.picker(true));
		scanner.scan(new ObjectVisitor() {
			@Override
			public void visitObject(Object obj, Set<Field> fields) {
				for (Field field : fields) {
					try {
						Object fieldValue = field.get(obj);
						if (fieldValue == null)
							continue;
						if (fieldValue.getClass().isArray()) {
							int len = Array.getLength(fieldValue);
							for (int i=0; i<len; i++)
								Array.set(fieldValue, i, _replaceFromPool(Array.get(fieldValue, i), pool));
						} else if (fieldValue instanceof Collection) {
							Collection collection = (Collection)fieldValue;
							// Replacements go into a copy. The original collection is rewritten
							// only if something changed, so unchanged collections are never
							// cleared.
							List list = new ArrayList(collection);
							ListIterator iterator = list.listIterator();
							boolean modified = false;
							while (iterator.hasNext()) {
								 Object element = iterator.next();
								 Object replacement = _replaceFromPool(element, pool);
								 if (element != replacement)
									 modified = true;
								 iterator.set(replacement);
							}
							if (modified) {
								// Rebuilt in the copy's order. A List keeps its order, while other
								// collections apply their own ordering rules.
								collection.clear();
								collection.addAll(list);
							}
						} else if (fieldValue instanceof Map) {
							Map map = (Map) fieldValue;
							// The new map is only scratch space. Entries go back into the original
							// map, which keeps its own type.
							Map newMap = new HashMap();
							boolean modified = false;
							for (Object o : map.entrySet()) {
								Map.Entry entry = (Map.Entry)o;
								Object key = entry.getKey();
								Object value = entry.getValue();
								Object newKey = _replaceFromPool(key, pool);
								Object newValue = _replaceFromPool(value, pool);
								if (newKey != key || newValue != value)
									modified = true;
								newMap.put(newKey, newValue);
							}
							if (modified) { //if replacement made
								map.clear();
								map.putAll(newMap);
							}
						} else if (fieldValue instanceof UuidEntity) {
							// The field is written even when the pool holds no replacement and the
							// value stays the same.
							Object newValue = _replaceFromPool(field.get(obj), pool);
							field.set(obj, newValue);
						}
					} catch (Exception e) {
						// Any reflective error aborts the scan.
						ILog.e("Error while acquiring value of field " + field, e);
						throw new RuntimeException(e);
					}
				}
			}
		});

		
	}
	

	
	
	/**
	 * Utility method that checks whether the UuidEntity objects contained within the specified graph are
	 * identical to the ones contained within another graph.
	 * <p>
	 * Objects are matched by UUID; objects without a counterpart of the same UUID in the second graph
	 * are skipped.  This method uses normal java equality (==) to compare objects and throws
	 * a RuntimeException if they differ.
	 * @param first
	 * @param second
	 */
	public static void checkMemoryEqualityOfUuidObjects(Object first, Object second)
	{
		// Both graphs are fully traversed, one time each.
		Map<String,Object> pool1 = _uuidEntityPoolFromGraph(first);
		Map<String,Object> pool2 = _uuidEntityPoolFromGraph(second);
		for (Map.Entry<String, Object> entry : pool1.entrySet()) {
			Object one = entry.getValue();
			Object two = pool2.get(entry.getKey());
			// Compared only when the uuid exists in both graphs and the object is not the first
			// graph's root.
			if (two != null)
				if (one != first && one != two) 
					throw new RuntimeException("Objects differ:\r\n" + one + "\r\n" + two);
		}
	}

	
	
}
