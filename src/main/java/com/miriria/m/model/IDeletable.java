package com.miriria.m.model;

/**
 * Deleted is a secondary flag, so a deleted node can stay under its parent.
 */
public interface IDeletable {
	/**
	 * return the state on whether the batch has been deleted
	 * @return
	 */
	public boolean isDeleted();
	/**
	 * set the deleted state of a batch (secondary state, does not detract from the priamry state)
	 * @param deleted
	 */
	public void setDeleted(boolean deleted);
	
}
