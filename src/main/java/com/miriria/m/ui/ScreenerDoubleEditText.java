/*
 * A single-line screener field whose keyboard accepts signed decimal numbers, such as -3.5.
 */
package com.miriria.m.ui;

import android.content.Context;
import android.text.InputType;

class ScreenerDoubleEditText extends ScreenerStringEditText {

	public ScreenerDoubleEditText (Context context) {
		super (context);
	}

	public ScreenerDoubleEditText (Screener screener, String caption) {
		super (screener, caption, true);

		// This runs after the parent constructor, so it replaces the plain text input type set
		// there.
		setInputType (InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
}
