package com.miriria.m.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.miriria.m.R;
import com.miriria.m.model.index.Field;
import com.miriria.m.model.index.FieldType;

import java.util.ArrayList;

public class ScreenerListDialog extends ScreenerDialog {

	Screener screener;

	//=======================================================================

	public ScreenerListDialog (Screener screener, String caption) {
		super (screener, caption);

		this.screener = screener;
	}

	//=======================================================================

	public void popup (final EditText editText) {
		final ScreenerTagData screenerTagData = (ScreenerTagData) editText.getTag();
		final Field field = screenerTagData.getField();
		final String origValue = editText.getText().toString();

		ArrayList<String> valuesList = new ArrayList<>();
		screenerTagData.listSelectedPosition = -1;

		int p = -1;
		for (FieldType.ListItem listItem : field.getValues (screener.getFilterValue (field))) {
			String itemText = listItem.toString();
			p++;
			if (screenerTagData.listSelectedPosition == -1						// screenerTagData.listSelectedPosition is initialized to -1
			&&  itemText.equals (origValue)) {
				screenerTagData.listSelectedPosition = p;
			}
			valuesList.add (listItem.toString());
		}

		if (valuesList.size() == 0) {
			AlertDialog adlgNoItems = new AlertDialog.Builder (screener.ownerContext).create();
			adlgNoItems.setTitle (screenerTagData.getLabelCaption());
			adlgNoItems.setMessage (screener.ownerContext.getString (R.string.no_items_to_display));
			adlgNoItems.setButton (AlertDialog.BUTTON_POSITIVE, screener.ownerContext.getString (R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			adlgNoItems.show();
		}
		else {

			final String [] listItems = valuesList.toArray (new String [valuesList.size()]);

			// build dialog for popup list

			AlertDialog.Builder builder = new AlertDialog.Builder (screener.ownerContext);
			if (editText.getText().toString().isEmpty()) {
				builder.setTitle (screenerTagData.getLabelCaption());
			}
			else {																						// put the entered value in the title
				builder.setTitle (screenerTagData.getLabelCaption() + ": " + editText.getText());
			}
			builder.setSingleChoiceItems (listItems, screenerTagData.listSelectedPosition, new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int listSelectedPosition) {
					String value = listItems [listSelectedPosition].toString();

					editText.setText (value);
					screenerTagData.listSelectedPosition = listSelectedPosition;											// -1 means no value selected

					if (!editText.getText().toString().equals(origValue)) {
						// Was a change made?  If no change, take no action.
						screener.filterFieldIsChanged(screenerTagData.getField());
					}
					screener.gotoNextField (editText);
					dialog.cancel();
				}
			});

			// ---- standard button order:  positive, neutral, negative!  etc

			builder.setPositiveButton (screener.ownerContext.getString (R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int which) {
					screener.gotoNextField (editText);
					dialog.cancel();
				}
			});

			builder.setNegativeButton (screener.ownerContext.getString(R.string.clear), new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int which) {
					editText.setText ("");										// clear requested by user
					screener.filterFieldIsChanged(screenerTagData.getField());	// well, we know filter changed, because user requested it
					screener.gotoNextField (editText);
					dialog.cancel();
				}
			});

			// the "other" button is offered only for fields that are not strict
			if (!field.getType().isStrict()) {
				builder.setNeutralButton (screener.ownerContext.getString (R.string.other),
					new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int which) {
							acceptOtherListItem (screener.ownerContext, editText);
							dialog.cancel();
						}
					});
			}

			AlertDialog adlgList = builder.show();
			if (screenerTagData.listSelectedPosition == -1) {
				// nothing selected yet, so OK is not available
				adlgList.getButton (AlertDialog.BUTTON_POSITIVE).setEnabled (false);
			}
		}																// end of list items exist
	}																// end of popup

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	private void acceptOtherListItem (Context context, final EditText editText) {
		AlertDialog.Builder builder = new AlertDialog.Builder (context);
		final EditText edtTxt = new EditText (context);
		final ScreenerTagData screenerTagData = (ScreenerTagData) editText.getTag ();
		final Field field = screenerTagData.getField ();

		edtTxt.setSingleLine (true);
		builder.setMessage (screener.ownerContext.getString (R.string.other));
		builder.setTitle (screenerTagData.getLabelCaption ());
		builder.setView (edtTxt);

		// ---- standard button order:  positive, neutral, negative!  etc

		builder.setPositiveButton (screener.ownerContext.getString (R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				String value = edtTxt.getText().toString ();					// the manually entered value
				editText.setText (value);										// put in the manually entered value

				screener.filterFieldIsChanged (field);			// call method to set same condition as above (like clear button)

				screener.gotoNextField (editText);
				dialog.cancel ();
			}																										// end of onclick
		});																												// end of setPositiveButton

		// ---- standard button order:  positive, neutral, negative!  etc

		builder.setNegativeButton (screener.ownerContext.getString (R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				dialog.cancel ();
			}
		});
		builder.show ();
	}																														// end of acceptOtherListItem()

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
}
