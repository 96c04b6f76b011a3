/*
 * A single-line screener field whose keyboard input is masked as a password.
 */
package com.miriria.m.ui;

import android.content.Context;
import android.text.InputType;

class ScreenerPasswordEditText extends ScreenerStringEditText {

	public ScreenerPasswordEditText (Context context) {
		super (context);
	}

	public ScreenerPasswordEditText (Screener screener, String caption) {
		super (screener, caption, true);

		// This runs after the parent constructor, so it replaces the plain text input type set
		// there.
		setInputType (InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
}
