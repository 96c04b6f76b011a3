/*
 * Shows a screen of photo-import settings for the number of photos passed in the "UriCount" extra,
 * ending with a Continue button. The activity stores that count in a static field before it
 * commits the settings fragment, because the fragment reads the field in its own onCreate to title
 * the continue entry. Back and Up both go through askToAbort, which asks for confirmation whenever
 * the count is above zero. Continue finishes the activity with RESULT_OK and a "result" extra of
 * 1.
 */
package com.miriria.m.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.miriria.m.GlobalState;
import com.miriria.m.R;
import com.miriria.m.util.GraphicUtil;

public class PhotoPrologueActivity extends BaseActionBarActivity {


    public static class PhotoPrologueFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_photo);
            // selectedCount is set by the activity before this fragment is committed; a count of
            // exactly 1 uses the singular word.
            String q = getString(selectedCount == 1? R.string.photo : R.string.photos);
            Preference pImportButton = findPreference("photo_continue");
            pImportButton.setTitle(getString(R.string.you_have_selected) + " " +selectedCount + " " + q);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The Continue button (48 dp and its 16 dp margins) lies over the list: the last setting scrolls clear of it.
            View list = view.findViewById(android.R.id.list);
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), (int) GraphicUtil.dpToPx(80));
        }

    }

    public static int selectedCount;
    public static GlobalState gs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_prologue);
        gs = getGlobalState();
        Intent intent = getIntent();
        // A missing extra defaults to one photo; the title appends "s" only when the count is
        // above 1.
        selectedCount = intent.getIntExtra("UriCount", 1);
        setTitle(String.format(getString(R.string.processing_photo), selectedCount, (selectedCount > 1)?"s":""));
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new PhotoPrologueFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            askToAbort();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        askToAbort();
    }
    private void askToAbort() {
        // With a count of zero or below the activity closes at once; otherwise the user must
        // confirm the abort, and choosing continue just dismisses the dialog.
        if(selectedCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(
                    String.format(getString(R.string.ask_photo_import_abort), getString(selectedCount == 1 ? R.string.photo : R.string.photos)));
            builder.setPositiveButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    PhotoPrologueActivity.this.finish();
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            finish();
        }
    }

    /**
     * The button text changes to the wait message as feedback, and the caller receives RESULT_OK
     * with result = 1 once the activity finishes.
     */
    public void onContinueClick(View v) {
        Button b = (Button)findViewById(R.id.prologue_continue);
        b.setText(R.string.please_wait);
        Intent data = new Intent();
        data.putExtra("result", 1);
        setResult(RESULT_OK, data);
        finish();
    }

}
