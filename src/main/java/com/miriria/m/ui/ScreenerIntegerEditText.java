/*
 * A single-line screener field whose keyboard accepts signed whole numbers, such as -42, but no
 * decimal point.
 */
package com.miriria.m.ui;

import android.content.Context;
import android.text.InputType;

class ScreenerIntegerEditText extends ScreenerStringEditText {

	public ScreenerIntegerEditText (Context context) {
		super (context);
	}

	public ScreenerIntegerEditText (Screener screener, String caption) {
		super (screener, caption, true);

		// This runs after the parent constructor, so it replaces the text input type set there.
		setInputType (InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
}
