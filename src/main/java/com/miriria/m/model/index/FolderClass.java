/*
 * Index class for folders that adds no state of its own; cloning and comparison use the IndexClass
 * behaviour unchanged.
 */
package com.miriria.m.model.index;

import java.io.Serializable;

public class FolderClass extends IndexClass implements Serializable {

	private static final long serialVersionUID = -5500440490495286106L;
	
	@Override
	public FolderClass clone() {
		return (FolderClass) super.clone();
	}
	
	public boolean equalsWithFolderClass(FolderClass other) {
		return this.equalsWithIndexClass(other);
	}
}
