/*
 * Base for screener fields whose value is set only through a popup that each subclass supplies in
 * popup. Typing is blocked, and the field joins the screener's view group and edit-text list,
 * tagged with ScreenerTagData for its label. On gaining focus it runs the screener's enter
 * processing and opens the popup, except on the very first focus, which only clears isJustStarted.
 * Losing focus runs exit processing and clears currFocusedEditText.
 */
package com.miriria.m.ui;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public abstract class ScreenerDialog extends EditText {

	Screener screener;

	//=======================================================================

	public ScreenerDialog (Screener screener, String caption) {
		super (screener.ownerContext);

		this.screener = screener;
		final ScreenerDialog editText = this;
		TextView txtLabel = screener.createLabel (caption);

		// TYPE_NULL together with a null key listener stops keyboard input, so only popup code
		// changes the text.
		setInputType (InputType.TYPE_NULL);
		setKeyListener (null);
		setSingleLine (true);

	    setOnFocusChangeListener (new View.OnFocusChangeListener() {
			public void onFocusChange(View focusedView, boolean hasFocus) {
				if (hasFocus) {
					if (screener.isJustStarted) {
						screener.isJustStarted = false;
					}
					else {
						screener.onEnterDbActionProcessing ((ScreenerTagData) focusedView.getTag(), ((EditText) focusedView).getText().toString());
						popup (editText);					// user is entering the field - assist by popping up
					}
					screener.currFocusedEditText = (EditText) focusedView;
				}
				else {
					screener.onExitDbActionProcessing ((ScreenerTagData) focusedView.getTag(), ((EditText) focusedView).getText().toString());
					screener.currFocusedEditText = null;
				}
		    }
	    });

		// Clicking a field that already has focus fires no focus change, so a click needs its own
		// popup trigger.
		setOnClickListener (new OnClickListener() {
			@Override
			public void onClick (View view) {
				popup (editText);
			}
		});

		screener.viewGroup.addView (this);
		// The focus listener casts getTag() to ScreenerTagData, so the tag has to be set before
		// the field first gains focus.
		setTag (new ScreenerTagData (txtLabel));
		screener.editTextList.add (this);
	}

	//=======================================================================

	abstract void popup (EditText editText);

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
}
