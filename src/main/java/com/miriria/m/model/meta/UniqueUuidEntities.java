package com.miriria.m.model.meta;

import com.miriria.m.model.Job;
import com.miriria.m.model.Unique;
import com.miriria.m.model.UuidEntity;
import com.miriria.m.model.VersionedEntity;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides pickers, setters and getters for objects that implement both UuidEntity and Unique interfaces
 * <p>
 * Also provides utility methods for other object dispatching operations involving UuidEntity and Unique interfaces
 */
public class UniqueUuidEntities {
	
	/**
	 * ObjectPicker that only picks objects with zero IDs.
	 * 
	 * @see ObjectPicker#pickObject(Object)
	 */
	private final static ObjectPicker pickerZeroIDs = new Picker(false);
	
	/**
	 * ObjectPicker that picks objects with any IDs.
	 * 
	 * @see ObjectPicker#pickObject(Object)
	 */
	private final static ObjectPicker pickerAllIDs = new Picker(true);

	/**
	 * ObjectStateGetter instance used for Unique and UuidEntity objects.
	 * 
	 * Retrieves the 'uniqueId', 'uuid', 'version', 'jobInstanceId' and 'jobLastModified' properties.
	 */
	private static final ObjectStateGetter getter = new ObjectStateGetter() {
		
		@Override
		public Map<String, Object> getObjectState(Object object) {
			// The keys here must match those read by Setter. The object must implement both
			// UuidEntity and Unique, or a cast fails.
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("uuid", ((UuidEntity)object).getUuid());
			// Setter reads this through Number, so an int or a long id both work.
			result.put("uniqueId", ((Unique)object).getId());
			if (object instanceof VersionedEntity)
				result.put("version", ((VersionedEntity)object).getVersion());
			if (object instanceof Job) {
				Job job = (Job)object;
				result.put("jobInstanceId", job.getInstanceId());
				result.put("jobLastModified", job.getLastModified());
			}
			return result;
		}
	};

	private UniqueUuidEntities() { }
	

	/**
	 * Get a predefined object picker which picks instances of Unique and UuidEntity 
	 * with any id, or only those whose id is 0
	 * @param allIds true if objects with any ID should be picked, false if only objects with a zero ID
	 * @return the ObjectPicker designed to pick Unique and UuidEntity instances
	 */
	public static ObjectPicker picker(boolean allIds)
	{
		// Returns shared, stateless instances.
		return allIds ? pickerAllIDs : pickerZeroIDs;
	}
	

	/**
	 * Same as {@link #picker(boolean)} with argument <code>false</code>
	 * @return the ObjectPicker designed to pick instances of Unique having a zero ID.
	 */
	public static ObjectPicker picker()
	{
		return picker(false);
	}

	public static ObjectStateGetter getter()
	{
		return getter;
	}
	
	
	/**
	 * Get a ObjectStateSetter for Unique and UuidEntity objects, using states previously
	 * collected with {@link #getter()}, matched by uuid.
	 * @param states list of states
	 * @return the ObjectStateSetter
	 */
	public static ObjectStateSetter setter(Collection<Map<String, ?>> states)
	{
		return new Setter(states);
	}
	


	
	
	/**
	 * ObjectDispatcher operation used by {@link UniqueUuidEntities#setter(Collection)}
	 */
	private static class Setter implements ObjectStateSetter {

		private final Map<String, Map<String, ?>> uuidMap;

		private Setter(Collection<Map<String, ?>> states) 
		{
			// Sized for the 0.75 load factor so the map does not rehash, e.g. 6 states give ceil(6
			// / 0.75) = 8.
			uuidMap = new HashMap<String, Map<String,?>>((int)Math.ceil(states.size() / 0.75d));
			// If two states share a uuid, the later one wins.
			for (Map<String, ?> state : states)
				uuidMap.put((String)state.get("uuid"), state);
		}
		

		@Override
		public void setObjectState(Object object) 
		{
			UuidEntity uuidEntity = (UuidEntity)object;
			Map<String,?> state = uuidMap.get(uuidEntity.getUuid());
			if (state != null) {
				// Objects whose uuid has no state are left unchanged.
				EntityPropertySetters.setId((Unique)object, ((Number)state.get("uniqueId")).longValue());
				
				//set version if it is a versioned entity
				if (object instanceof VersionedEntity) {
					// Expects an Integer under "version". The getter stores it only when the
					// source object was a VersionedEntity.
					EntityPropertySetters.setVersion((VersionedEntity)object, (Integer)state.get("version"));
				}
				
				//Jobs
				if (object instanceof Job) {
					Job job = (Job)object;
					// These values come from a source state that was a Job.
					job.setInstanceId((Integer)state.get("jobInstanceId"));
					job.setLastModified((Date)state.get("jobLastModified"));
				}
			}
			return;
		}
		
	};
	
	
	private static class Picker implements ObjectPicker {
		boolean allIDs = false;
		
		
		public Picker(boolean allIDs) {
			super();
			this.allIDs = allIDs;
		}
		
		@Override
		public boolean pickObject(Object obj) {
			// Only objects implementing both UuidEntity and Unique can be picked; all others
			// return false.
			if (obj instanceof UuidEntity) {
				((UuidEntity)obj).getUuid();
				if (obj instanceof Unique) {
					if (allIDs) {
						return true;
					}
					else if (((Unique)obj).getId()==0)
						return true;
				}
			}
			return false;
		}
	}
	
	
	
	
	
	public static interface IDoRemote {
		
		/**
		 * Execute remotely
		 * @param xml
		 */
		public String doRemote(String xml);
	}
	
	
	

	
	
	
}
