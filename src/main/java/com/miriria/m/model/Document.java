package com.miriria.m.model;

import com.miriria.m.model.index.DocumentClass;
import com.miriria.m.model.index.FormType;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds Page children. pages mirrors the children for JSON output and is rebuilt on each
 * serialization.
 */
public class Document extends WNode implements Cloneable, Serializable {

	private static final long serialVersionUID = -7604248575857026790L;

	@JsonProperty("page")
	protected List<Page> pages = new ArrayList<Page>();

	@JsonProperty("formTypeName")
	protected String formTypeName;
	@JsonProperty("formTypeUuid")
	protected String formTypeUuid;

	protected FormType formType;

	public Document() {
	}

	@Override
	public void beforeSerialization() {
        super.beforeSerialization();
		pages = new ArrayList<Page>();
		pages.addAll(this.getChildren());
		getIndexClass();
		if (formType != null) {
			formTypeName = formType.getName();
			formTypeUuid = formType.getUuid();
		}
	}

	/**
	 * Assign a the unique IndexClass of a FormType if only one. otherwise does
	 * nothing.
	 * 
	 * @return the assigned IndexClass
	 */
	@Override
	public DocumentClass assignUniqueIndexClassOfFormTypeIfOne() {
		// performs the initial assigning of ForType based on job
		// if single document class, then document class can be automatically
		// assigned.
		if (getFormType() == null && getJob() != null) {
			Set<DocumentClass> docClasses = getJob().getDocumentClasses();
			if (docClasses.size() == 1 && docClasses.iterator().next().getFormTypes().size() == 1) {
				setFormType(docClasses.iterator().next().getFormTypes().iterator().next());
			}
		}
		return getIndexClass();
	}

	/**
	 * Throws when no form type is set, because the index class comes from the form type.
	 */
	@Override
	public boolean indexingRequired() {
		DocumentClass idxClass = getIndexClass();
		if (idxClass == null) {
			throw new NullPointerException("Document should always have a DocumentClass assigned");
		}
		return (idxClass.getNonHiddenFieldCount() > 0);
	}

	public FormType getFormType() {
		return formType;
	}

	public void setFormType(FormType formType) {
		// Field values are cleared only when switching to a form type of a different document
		// class. formType must be non-null while one is already set.
		if (this.formType != null && this.formType.getDocClass() != formType.getDocClass()) {
			// remove current index field values
			getIdxFieldValues().clear();
		}
		this.formType = formType;
	}

	/**
	 * Null until a form type is assigned.
	 */
	@Override
	public DocumentClass getIndexClass() {
		if (formType == null)
			return null;
		return formType.getDocClass();
	}

	/**
	 * a clone on Document only occurs during a split-batch operation, where
	 * assumption is that cloned pages should be kept on their original support file
	 * base.
	 */
	@Override
	public WNode clone() {
		return super.clone();
	}

	/**
	 * clears index data just like in parents, then clears the FormType.
	 */
	@Override
	public void clearIndexData() {
		super.clearIndexData();
		this.formType = null;
	}

	@Override
	public void afterDeserialization(Map<String, UuidEntity> entitiesByUuid) {
	}

}
