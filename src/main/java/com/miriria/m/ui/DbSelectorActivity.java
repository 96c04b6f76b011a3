/*
 * Lists the current Screener's matches as a vertical stack of cards. The Screener comes from
 * getIData on the base activity. The title and subtitle show the action name, the search field and
 * the searched value. Cards are supplied by DbActionAdapter, which finishes this activity when a
 * card is tapped.
 */
package com.miriria.m.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.miriria.m.R;
import com.miriria.m.model.index.DbAction;

public class DbSelectorActivity extends BaseActionBarActivity {

    /**
     * The data object behind getIData must implement this interface, or the cast in getIData
     * throws ClassCastException.
     */
    public interface IData {
        Screener getScreener();
    }

    @Override
    public IData getIData() {
        return (IData)super.getIData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db_selector);
        final DbAction currentDbAction = getIData().getScreener().currentDbAction;
        setTitle(currentDbAction.getName());

        // The R.string.matches format receives the search field name first, then the current
        // search value.
        getSupportActionBar().setSubtitle(String.format(getString(R.string.matches), currentDbAction.getSearchFieldName(), getIData().getScreener().currentSearchFieldValue));
        final RecyclerView cardListA = (RecyclerView) findViewById(R.id.cardListA);
        // Tells RecyclerView that changes to its items never change its own size.
        cardListA.setHasFixedSize(true);
        final LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        cardListA.setLayoutManager(llm);

        DbActionAdapter adapter = new DbActionAdapter(this, getIData().getScreener());
        cardListA.setAdapter(adapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_db_selector, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
