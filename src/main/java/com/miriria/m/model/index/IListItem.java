package com.miriria.m.model.index;

/**
 * Provides List items API for easy operation with list items
 */
public interface IListItem {
	
	/**
	 * Returns value with which will be actual list item instantiated in database
	 * @return value
	 */
	public String getValue();
	
	/**
	 * Returns description which is usually kept as information only for user and has no more value in database
	 * @return description
	 */
	public String getDescription();
}
