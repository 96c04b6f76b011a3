/*
 * A document class built on IndexClass that also owns a set of form types and a list of database
 * actions. After deserialization it links each form type back to this class and resolves each
 * action's search field and autofill fields by name through getFieldByName. clone deep-copies both
 * collections, passing the same clonedFields map to the superclass clone and to each form type's
 * clone.
 */
package com.miriria.m.model.index;

import com.miriria.m.model.UuidEntity;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentClass extends IndexClass implements Serializable {
	private static final long serialVersionUID = 7158411354434342308L;

	@JsonProperty("formType") protected Set<FormType> formTypes = new HashSet<>();
	@JsonProperty("dbAction") protected List<DbAction> dbActions = new ArrayList<>();
	
	
	@Override
	public void afterDeserialization(Map<String, UuidEntity> entitiesByUuid) {
		super.afterDeserialization(entitiesByUuid);
		// The superclass still runs first, but with a null map the form-type and action links are
		// left unresolved.
		if (entitiesByUuid == null)
			return;
		
		if (formTypes != null)
			for (FormType ft : formTypes)
				ft.setDocClass(this);
		
		for (DbAction da : dbActions) {
			da.setSearchField(getFieldByName(da.getSearchFieldName()));
			for (DbAction.ColumnFieldMap cf : da.fieldAutoFill)
				da.addAutoFillField(cf.column, getFieldByName(cf.fieldName));
		}
		
	}
	
	@Override
	public String toString() {
		String n = getName();
		// A blank or whitespace-only name is shown as "Unnamed document class".
		if (n == null || n.trim().length() == 0)
			n = "Unnamed document class";
		return n;
	}
	
	
	public Set<FormType> getFormTypes() {
		return formTypes;
	}
	
	void setFormTypes(Set<FormType> formTypes) {
		this.formTypes = formTypes;
	}
	
	public void addFormType(FormType formType) {
		formTypes.add(formType);
		formType.setDocClass(this);
	}
	
	@Override
	public List<DbAction> getDbActions() {
		// Callers get a read-only view backed by the live list.
		return Collections.unmodifiableList(dbActions);
	}
	

	@Override
	public DocumentClass clone() {
		HashMap<Field, Field> clonedFields = new HashMap<>(fields.size());
		
		DocumentClass ret = (DocumentClass) super.clone(clonedFields);
		ret.formTypes = new HashSet<>();
		for (FormType t : this.formTypes) {
			FormType t2 = t.clone(clonedFields);
			// Points each cloned form type at the clone instead of at this original.
			t2.setDocClass(ret);
			ret.formTypes.add(t2);
		}
		
		ret.dbActions = new ArrayList<DbAction>();
		// DbAction.clone copies its search field and both autofill collections, so the actions
		// share no mapping state with the original.
		for (DbAction da : dbActions)
			ret.dbActions.add(da.clone());
		
		return ret;
	}
}
