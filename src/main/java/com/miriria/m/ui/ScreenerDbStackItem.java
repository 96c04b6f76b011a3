/*
 * Queue entry for one DbAction: fieldText is the text to search, and lastSearchStr is the text
 * last run, starting empty.
 */
package com.miriria.m.ui;

import com.miriria.m.model.index.DbAction;

class ScreenerDbStackItem {
    DbAction dbAction;
    String lastSearchStr;
    String fieldText;

    ScreenerDbStackItem(DbAction dbAction) {
        this.dbAction = dbAction;
        lastSearchStr = "";
    }
}
