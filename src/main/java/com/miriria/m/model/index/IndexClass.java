/*
 * Holds an ordered list of fields plus name, description, db actions and availability, with a
 * case-insensitive name lookup that is rebuilt lazily. setFields and addField mark that lookup
 * dirty, and getFieldByName rebuilds it under a lock on the map before reading. clone and backup
 * copy every field and db action, then point each copied field's filter field at the matching copy
 * through a map from original to copy. equalsWithIndexClass compares fields and db actions by
 * position.
 */
package com.miriria.m.model.index;

import com.miriria.m.model.AbstractVersionedEntity;
import com.miriria.m.model.IAvailable;
import com.miriria.m.model.ISerializableAware;
import com.miriria.m.model.UuidEntity;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexClass extends AbstractVersionedEntity implements Comparable, IAvailable, ISerializableAware, Serializable {
	
	private static final long serialVersionUID = 6013726820852236104L;

	@JsonProperty("field")
	protected List<Field> fields = new ArrayList<>();
	/**
	 * Keys are lower-cased field names; the map also serves as the lock for rebuilding the lookup.
	 */
	private transient Map<String, Field> namesToFields = new HashMap<>();
	/**
	 * Starts true, so the first lookup builds the map.
	 */
	private transient volatile boolean fieldMapDirty = true;
	@JsonProperty
	protected String name = "";
	@JsonProperty
	protected String description = "";
	
	protected List<DbAction> dbActions = new ArrayList<>();
	
	protected boolean available = true;

	public boolean isAvailable() {
		return this.available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}
	
	public List<DbAction> getDbActions() {
		return dbActions;
	}

	public void setDbActions(List<DbAction> dbActions) {
		this.dbActions = dbActions;
	}
	
	/**
	 * Creates a field mapping for the given DbAction; currently always empty.
	 * @param dbAction
	 * @return empty field map
	 */
	private Map<Field, Field> createFieldMapFromDbAction(DbAction dbAction) {
		return new HashMap<>();
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Example: a field named "Invoice No" is stored as "invoice no" and found by "INVOICE NO". Of
	 * two names differing only in case, the later field wins. Edits made through the list from
	 * getFields do not mark the map dirty, so the lookup can miss them until setFields or addField
	 * is called.
	 */
	public Field getFieldByName(String name) {
        synchronized(namesToFields) {
	        if (fieldMapDirty) {
	            namesToFields.clear();
	            for (Field field : fields) {
	                String key = field.getName().toLowerCase();
	                namesToFields.put(key, field);
	            }
                fieldMapDirty = false;
	        }
	        return namesToFields.get(name.toLowerCase());
        }
	}
	public List<Field> getFields() {
		return fields;
	}
	public void setFields(List<Field> fields) {
		this.fields = fields;
		fieldMapDirty = true;
	}
	public void addField(Field field) {
		this.fields.add(field);
		fieldMapDirty = true;
	}
	
	public int getFieldCount() {
		return this.fields.size();
	}
	
	public int getNonHiddenFieldCount() {
		int counter = 0;
		for (Field field: this.getFields()) {
			if (!field.isHidden()) {
				counter += 1;
			}
		}
		return counter;
	}
	
	@Override
	public String toString() {
		return this.getName();
	}
	
	@Override
	public IndexClass clone() {
		return this.clone(null);
	}
	
	/**
	 * A caller may pass a map to receive every original field paired with its copy. A filter field
	 * outside this class's fields is mapped to null unless that map already holds it.
	 */
	IndexClass clone(Map<Field, Field> modifiedFields) {
		IndexClass ret = (IndexClass) super.clone();
		//prepare maps
		if (modifiedFields == null) {
			modifiedFields = new HashMap<>(this.fields.size());
		}
		//fields
		ret.fields = new ArrayList<>(this.fields.size());
		// A fresh lookup map keeps the copy from sharing the original's cache and lock.
		ret.namesToFields = new HashMap<>();
		ret.fieldMapDirty = true;
		for (Field field: this.fields) {
			Field clonedField = field.clone();
			modifiedFields.put(field, clonedField);
			ret.fields.add(clonedField);
		}
		// A second pass is needed because a filter field may come later in the list than the field
		// that uses it, so its copy does not exist yet during the first pass.
		Field filterField;
		for (Field field: ret.fields) {
			filterField = field.getFilterField();
			if (filterField != null) {
				field.setFilterField(modifiedFields.get(filterField));
			}
		}
		//dbActions
		ret.dbActions = new ArrayList<>(this.dbActions.size());
		for (DbAction dbAction: this.dbActions) {
			ret.dbActions.add(dbAction.clone());
		}
		
		return ret;
	}
	
	@Override
	public IndexClass backup() {
		return this.backup(null);
	}
	
	/**
	 * Same steps as clone, using backup for each field and db action.
	 */
	public IndexClass backup(Map<Field, Field> modifiedFields) {
		IndexClass ret = (IndexClass) super.backup();
		//prepare maps
		if (modifiedFields == null) {
			modifiedFields = new HashMap<>(this.fields.size());
		}
		//fields
		ret.fields = new ArrayList<>(this.fields.size());
		ret.namesToFields = new HashMap<>();
		ret.fieldMapDirty = true;
		// Same original-to-copy mapping as in clone, filled with backed-up fields.
		for (Field field: this.fields) {
			Field clonedField = field.backup();
			modifiedFields.put(field, clonedField);
			ret.fields.add(clonedField);
		}
		Field filterField;
		for (Field field: ret.fields) {
			filterField = field.getFilterField();
			if (filterField != null) {
				field.setFilterField(modifiedFields.get(filterField));
			}
		}
		//dbActions
		ret.dbActions = new ArrayList<>(this.dbActions.size());
		for (DbAction dbAction: this.dbActions) {
			ret.dbActions.add((DbAction) dbAction.backup());
		}
		
		return ret;
	}
	
	/**
	 * Returns true if field type is used by this index class orelse false.
	 * @param fieldType
	 * @return true if field type is used by this index class orelse false
	 */
	public boolean usesFieldType(FieldType fieldType) {
		return this.usesFieldType(fieldType.getId());
	}
	
	/**
	 * Matches by type id and calls getType on each field, so every field needs a type.
	 */
	public boolean usesFieldType(int id) {
		for (Field field: this.getFields()) {
			if (field.getType().getId() == id) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(Object o) {
		return this.toString().compareTo(o.toString());
	}
	
	/**
	 * Replaces all fields field types with same field types from sharedFieldTypes if are same.
	 * 
	 * @param sharedFieldTypes
	 */
	public void replaceWithSharedInstances(List<FieldType> sharedFieldTypes) {
		for (Field field: this.getFields()) {
			int idx = sharedFieldTypes.indexOf(field.getType());
			if (idx >= 0) {
				field.setType(sharedFieldTypes.get(idx));
			}
		}
	}
	
	/**
	 * Requires the exact same runtime class; fields and db actions must match in order, each
	 * compared in depth with its own equalsWith method.
	 */
	public boolean equalsWithIndexClass(IndexClass other) {
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		if (this.fields != other.fields) {
			if (this.fields == null || other.fields == null) {
				return false;
			}
			if (this.fields.size() != other.fields.size()) {
				return false;
			}
			for (int i = 0; i < this.fields.size(); i++) {
				Field f1 = this.fields.get(i);
				Field f2 = other.fields.get(i);
				if (f1 == f2 || (f1 != null && f2 != null && f1.equalsWithField(f2))) {
					//OK
				} else {
					return false;
				}
			}
		}
		if ((this.name == null ? other.name != null : !this.name.equals(other.name))) {
			return false;
		}
		if ((this.description == null ? other.description != null : !this.description.equals(other.description))) {
			return false;
		}
		if (this.dbActions != other.dbActions) {
			if (this.dbActions == null || other.dbActions == null) {
				return false;
			}
			if (this.dbActions.size() != other.dbActions.size()) {
				return false;
			}
			for (int i = 0; i < this.dbActions.size(); i++) {
				DbAction f1 = this.dbActions.get(i);
				DbAction f2 = other.dbActions.get(i);
				if (f1 == f2 || (f1 != null && f2 != null && f1.equalsWithDbAction(f2))) {
					//OK
				} else {
					return false;
				}
			}
		}
		if (this.available != other.available) {
			return false;
		}
		return true;
	}

	@Override
	public void beforeSerialization() {

	}

	@Override
	public void afterDeserialization(Map<String, UuidEntity> entitiesByUuid) {
		
	}

	public void addDbAction(DbAction dbAction) {
		

	}
}
