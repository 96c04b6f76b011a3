/*
 * Marks a screener field with an error icon at its end whenever its text is invalid. The text is
 * invalid when it is empty and the field is required, or when the field's own check rejects it in
 * the screener's locale. The check runs before, during and after each edit. It also tells the
 * screener the filter changed whenever the widget is empty.
 */
package com.miriria.m.ui;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.miriria.m.R;
import com.miriria.m.model.index.Field;
import com.miriria.m.util.GraphicUtil;

/*******************************************************************
**	ScreenerTextWatcher is for drawing an error indicator in edit controls
**  on screen depending on validation
*/


public class ScreenerTextWatcher implements TextWatcher {

    private Screener screener;
    private EditText editText;
    private Drawable errorIndicator;
    private Field field;

    public ScreenerTextWatcher (Screener screener, EditText editText, Drawable errorIndicator) {
        this.screener = screener;
        this.editText = editText;
        // The field comes from the edit text's ScreenerTagData, so the tag must be set before the
        // watcher is built.
        this.field = ((ScreenerTagData) editText.getTag ()).getField ();
        this.errorIndicator = errorIndicator;
    }

    @Override
    public void onTextChanged (CharSequence s, int start, int before, int count) {
        String text = s.toString ();
        checkForErrorIndicator (text);
    }

    @Override
    public void beforeTextChanged (CharSequence s, int start, int count, int after) {
        // Here s still holds the text from before the edit, so this check sees the old value.
        String text = s.toString ();
        checkForErrorIndicator (text);
    }

    @Override
    public void afterTextChanged (Editable s) {
        String text = s.toString ();
        checkForErrorIndicator (text);
    }

    private void checkForErrorIndicator (String text) {
        // An empty optional field goes on to isValid, so whether blank counts as an error there
        // depends on that check.
        boolean error = (text.length () == 0 && field.isRequired ());
        if (!error) {

            error = !field.isValid (text, screener.getLocale ());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The relative end slot places the icon on the right in left-to-right layouts and on
            // the left in right-to-left ones.
            editText.setCompoundDrawablesRelative (null, null, error ? errorIndicator : null, null);

            // explicitly set the size of the error indicator
            errorIndicator.setBounds (0, 0, (int) GraphicUtil.dpToPx (24), (int) GraphicUtil.dpToPx (24));
        } else {
            // Older platforms have no relative slots, so this uses the right slot and a resource
            // at its own size.
            editText.setCompoundDrawablesWithIntrinsicBounds (0, 0, error ? R.drawable.ic_error_black_24dp : 0, 0);
        }

        // filter field is empty
        if (editText.getText().toString().isEmpty()) {
            // This reads the widget's current text, not the text argument, and runs from all three
            // callbacks, so one edit that leaves the field empty can call it up to three times.
            screener.filterFieldIsChanged (field);
        }
    }
}
