/*
 * A tree node that groups documents under a batch, and rebuilds its document list and folder-class
 * name and uuid from its children and index class just before serialization. Its index class is
 * assigned automatically only when the job defines exactly one folder class. Document creation is
 * handed to the parent batch.
 */
package com.miriria.m.model;

import com.miriria.m.model.index.FolderClass;
import com.miriria.m.model.index.IndexClass;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Folder extends WNode implements Cloneable, Serializable {

	private static final long serialVersionUID = 28871453954264114L;

	@JsonProperty("document")
	protected List<Document> documents = new ArrayList<Document>();

	@JsonProperty("folderClassName")
	protected String folderClassName;

	@JsonProperty("folderClassUuid")
	protected String folderClassUuid;

	public Folder() {
	}
	
	@Override
	public void beforeSerialization() {
		super.beforeSerialization();
		// folder has view of data
		documents = new ArrayList<Document>();
		// Rebuilt from the live children on each call, so tree changes made since the last
		// serialization are captured.
		documents.addAll(this.getChildren());
		
		IndexClass fldCls = getIndexClass();
		if (fldCls!=null) {
			folderClassName= fldCls.getName();
			folderClassUuid = fldCls.getUuid();
		}
	}
	
	@Override
	public boolean indexingRequired() {
		Set<FolderClass> folderClasses = getJob().getFolderClasses();
		// Example: two folder classes gives true; a single class with zero non-hidden fields gives
		// false.
		return (folderClasses.size()>1 || 
				(folderClasses.size()==1 && folderClasses.iterator().next().getNonHiddenFieldCount()>0));
	}
	
	@Override
	public IndexClass assignUniqueIndexClassOfFormTypeIfOne() {
		// performs the initial assigning of folder class based on job
		// if single folder class, then it can be automatically
		// assigned.
		if (getIndexClass()==null && getJob()!=null) {
			Set<FolderClass> folderClasses = getJob().getFolderClasses();
			if (folderClasses.size()==1) {
				setIndexClass(folderClasses.iterator().next());
			}
		}
		return getIndexClass();
	}
	
	public Document createDocument() {
		// The parent must be a Batch, or the cast fails.
		return ((Batch) getParent()).createDocument();
	}

	@Override
	public WNode clone() {
		return super.clone();
	}

	@Override
	public void afterDeserialization(Map<String, UuidEntity> entitiesByUuid) {
	}
	

}
