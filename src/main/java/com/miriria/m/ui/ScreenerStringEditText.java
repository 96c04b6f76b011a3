/*
 * A typed screener field whose label doubles as the hint. It joins the screener's view group and
 * edit-text list, tagged with ScreenerTagData. Its first focus replays the saved pre-screener db
 * actions. Later focus shows the keyboard, and every focus runs the screener's enter processing.
 * Losing focus hides the keyboard and runs exit processing.
 */
package com.miriria.m.ui;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miriria.m.GlobalState;

class ScreenerStringEditText extends EditText {

	/**
	 * This constructor skips all screener wiring, so the field has no tag, listeners or list
	 * entry.
	 */
	public ScreenerStringEditText (Context context) {
		super (context);
	}

	public ScreenerStringEditText (Screener screener, String caption, boolean singleLine) {
		super (screener.ownerContext);
		TextView txtLabel = screener.createLabel (caption);

		setHint (caption);
		if (singleLine) {
			setSingleLine (true);
		}

		setOnFocusChangeListener (new View.OnFocusChangeListener() {
			public void onFocusChange (View view, boolean hasFocus) {

				if (hasFocus) {

					if (screener.isJustStarted) {
						// This is the first focus.  Don't pop up the keyboard;
						// replay the saved db actions instead.
						screener.isJustStarted = false;

						for (ScreenerDbStackItem setupItem : screener.preScreenerDbStackList) {
							// Node-level actions search with the saved value of their search field.
							setupItem.fieldText = GlobalState.getCurrentBatch().getLastDocument().getFieldValue (setupItem.dbAction.getSearchField());
							screener.currScreenerDbStackList.add (setupItem);
						}
						// The queue is woken only after every saved item has been appended.
						screener.wakeUpDbStack (screener.currScreenerDbStackList);
					}
					else {
						screener.showKeyboard();						// show keyboard for user to enter value
					}

					screener.currFocusedEditText = (EditText) view;
					// This runs after currFocusedEditText is set, so enter processing can see
					// which field holds focus.
					screener.onEnterDbActionProcessing (
						(ScreenerTagData) view.getTag(),
						((EditText) view).getText().toString());
				}
				else {
					screener.hideKeyboard(view);					// hide the keyboard
					screener.onExitDbActionProcessing (
						(ScreenerTagData) view.getTag(),
						((EditText) view).getText().toString());
					screener.currFocusedEditText = null;
				}
			}
		});

		screener.viewGroup.addView (this);
		setTag (new ScreenerTagData (txtLabel));

		// The numeric and password subclasses call setInputType after this constructor returns, so
		// their type wins over this one.
		setInputType (singleLine ? InputType.TYPE_CLASS_TEXT
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		screener.editTextList.add (this);
	}

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
}
