/*
 * Callback reporting that an item moved from oldIndex to newIndex.
 */
package com.miriria.m.ui;

interface OnRearrangeListener {
	public void onRearrange(int oldIndex, int newIndex);
}
