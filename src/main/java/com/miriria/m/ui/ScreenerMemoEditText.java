/*
 * A screener text field that allows several lines, because it passes false for singleLine.
 */
package com.miriria.m.ui;

import android.content.Context;

class ScreenerMemoEditText extends ScreenerStringEditText {

	/**
	 * Builds a field with no screener wiring: it gets no tag, no listeners and no list entry.
	 */
	public ScreenerMemoEditText (Context context) {
		super (context);
	}

	public ScreenerMemoEditText (Screener screener, String caption) {
		super (screener, caption, false);
	}

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
}
