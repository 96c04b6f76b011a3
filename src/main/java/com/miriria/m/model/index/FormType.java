/*
 * Names and describes a form and links it to a document class. clone and backup return the
 * superclass copy cast to FormType, and the overloads without arguments pass a null field map.
 * Equality compares only the name and the description.
 */
package com.miriria.m.model.index;

import com.miriria.m.model.AbstractUuidEntity;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

public class FormType extends AbstractUuidEntity implements Serializable {

	private static final long serialVersionUID = 8519238020638898914L;
	
	@JsonProperty("name")
	protected String name;
	@JsonProperty("description")
	protected String description;
	
	/**
	 * Not compared by equalsWithFormType.
	 */
	protected DocumentClass docClass;
	
	@Override
	public FormType clone() {
		return this.clone(null);
	}
	
	FormType clone(Map<Field, Field> modifiedFields) {
		return (FormType) super.clone();
	}
	
	@Override
	public FormType backup() {
		return this.backup(null);
	}
	
	FormType backup(Map<Field, Field> modifiedFields) {
		return (FormType) super.backup();
	}
	
	/**
	 * Only name and description decide the result, with null equal to null; docClass and uuid play
	 * no part.
	 */
	public boolean equalsWithFormType(FormType other) {
		if (other == null) {
			return false;
		}
		if ((this.name == null ? other.name != null : !this.name.equals(other.name))) {
			return false;
		}
		if ((this.description == null ? other.description != null : !this.description.equals(other.description))) {
			return false;
		}
		return true;
	}
	
	public FormType() {}
	
	public FormType(String name, String description) {
		this.setName(name);
		this.setDescription(description);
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
	
	public DocumentClass getDocClass() {
		return docClass;
	}

	public void setDocClass(DocumentClass docClass) {
		this.docClass = docClass;
	}

	@Override
	public String toString() {
		// Returns null when no name has been set.
		return this.getName();
	}
}
