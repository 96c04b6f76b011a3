/*
 * Shows each row of the Screener's current result table as a card of label and value pairs. Each
 * view holder builds its TextViews and RelativeLayout rules once, when it is created. Binding a
 * holder to a row only refills the value texts. The columns come from the table itself for custom
 * SQL, or otherwise from the Screener's edit-text fields. Tapping a card passes the action, row
 * position and table to the Screener, then finishes the calling activity. The Screener, the
 * activity and the label colour are kept in static fields set by the constructor.
 */
package com.miriria.m.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miriria.m.R;
import com.miriria.m.model.index.DbAction;
import com.miriria.m.model.index.Field;
import com.miriria.m.util.GraphicUtil;
import com.miriria.m.util.ViewUtils;

import java.util.ArrayList;

public class DbActionAdapter extends RecyclerView.Adapter<DbActionAdapter.DbActionViewHolder> {
    /**
     * Static so that the static view holder can reach them; each new adapter overwrites them for
     * all instances.
     */
    private static Screener screener;
    private static Activity callingActivity;

    /**
     * One label and value pair. columnName is the table column whose value fills valTextView when
     * the card is bound.
     */
    public static class DbActionCardItem {
        TextView lblTextView;
        TextView valTextView;
        String columnName;
        RelativeLayout.LayoutParams lblLayoutParams, valLayoutParams;

        public DbActionCardItem(Context ctx, String field, String columnName) {
            this.columnName = columnName;
            lblLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            valLayoutParams =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lblTextView = new TextView(ctx);
            // Generated ids let the other items' RelativeLayout rules refer to this label.
            int lblId = getViewId();
            lblTextView.setId(lblId);
            lblTextView.setSingleLine();
            lblTextView.setText(field + ":");
            lblTextView.setTextAppearance(ctx, android.R.style.TextAppearance_DeviceDefault_Small);
            lblTextView.setTypeface(null, Typeface.BOLD);
            valTextView = new TextView(ctx);
            valTextView.setId(getViewId());
            valTextView.setSingleLine();
            // The value sits to the right of its own label and shares its baseline.
            valLayoutParams.addRule(RelativeLayout.RIGHT_OF, lblId);
            valLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, lblId);
            // Shows the view id as a placeholder until onBindViewHolder sets the real value.
            valTextView.setText("[" + valTextView.getId() + "]");

            valTextView.setGravity(Gravity.CENTER_VERTICAL);
            valTextView.setTextAppearance(ctx,android.R.style.TextAppearance_DeviceDefault_Small);

            // clrHalfPrimary is set by the adapter constructor; if no adapter has been built yet,
            // it is 0, which is transparent.
            lblTextView.setTextColor(clrHalfPrimary);
        }

        /**
         * View.generateViewId exists only from API 17, so older devices use ViewUtils instead.
         */
        private int getViewId() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return ViewUtils.generateViewId();
            } else {
                return View.generateViewId();
            }
        }

        public void add(RelativeLayout rl) {
            rl.addView(lblTextView, lblLayoutParams);
            rl.addView(valTextView, valLayoutParams);
        }
    }

    private static int clrHalfPrimary;

    public DbActionAdapter(Activity activity, Screener screener) {
        super();
        this.callingActivity = activity;
        // Mixes white with the app's primary colour at 0.5; the result colours both the labels and
        // the card headers.
        this.clrHalfPrimary = GraphicUtil.mixTwoColors(Color.WHITE,
                activity.getResources().getColor(R.color.primary),
                0.5f);
        this.screener = screener;
    }


    @Override
    public int getItemCount() {
        return screener.currentITable.getRowCount();
    }

    @Override
    public void onBindViewHolder(DbActionViewHolder dbActionViewHolder, int position) {
        for (DbActionCardItem item : dbActionViewHolder.dbActionCardList) {
            // Values are looked up by column name, so several items mapped to one column all show
            // the same value.
            item.valTextView.setText(screener.currentITable.getValueAt(position, item.columnName).toString());
        }
    }

    @Override
    public DbActionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.dbaction_card, viewGroup, false);
        CardView cv = (CardView)itemView;
        RelativeLayout rl = (RelativeLayout)cv.findViewById(R.id.dbaction_row);
        View header = itemView.findViewById(R.id.card_header);
        header.setBackgroundColor(clrHalfPrimary);

        // The holder's layout is built from the action and table current at creation time; the
        // header TextView is passed as null.
        return new DbActionViewHolder(cv, rl, null, screener.currentDbAction, screener.currentITable);
    }

    public static class DbActionViewHolder extends RecyclerView.ViewHolder {
        protected TextView txtHeader;
        protected ArrayList<DbActionCardItem> dbActionCardList = new ArrayList<>();

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public DbActionViewHolder(CardView cv, RelativeLayout rl, TextView textView, DbAction dbAction, DbAction.ITable iTable) {
            super(cv);
            txtHeader = textView;
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row shown at the time of the click, not the
                    // position the holder was first bound to.
                    screener.dbActionSelection(dbAction, getAdapterPosition(), iTable);
                    callingActivity.finish();
                }
            });
            Context ctx = cv.getContext();
            int p20=20, p5=5;
            // For custom SQL, each table column yields one item per mapped field, or a single item
            // labelled with the column name when no field maps to it. Otherwise, each edit text
            // whose field maps to a column yields one item.
            if (screener.currentDbAction.isCustomSQL()) {
                for (int i = 0; i < iTable.getColumnCount(); i++){
                    String columnName = iTable.getColumnName(i);
                    if (dbAction.fieldsFromColumn(columnName).isEmpty()) {
                        dbActionCardList.add(new DbActionCardItem(ctx, columnName, columnName));
                    } else {
                        for (Field field : dbAction.fieldsFromColumn(columnName)) {
                            dbActionCardList.add(new DbActionCardItem(ctx, field.getName(), columnName));
                        }
                    }
                }
            } else {
                for (EditText et : screener.editTextList) {
                    String columnName = dbAction.columnFromField(((ScreenerTagData)et.getTag()).getField());
                    if (columnName != null) {
                        dbActionCardList.add(new DbActionCardItem(ctx, columnName, columnName));
                    }
                }
            }

            // labels are right-aligned to the widest label, values stacked left-aligned beside them
            int maxLblIdx = getLongestLabelIndex(dbActionCardList);
            // At least one item is required, since get(0) throws on an empty list. Only the widest
            // label gets a left margin; the other labels align their right edge with it.
            dbActionCardList.get(maxLblIdx).lblLayoutParams.setMargins(p20, p5, 0, 0);
            dbActionCardList.get(0).valLayoutParams.setMargins(p20, 0, 0, 0);
            // For example, with labels Id, Name and Zip, Name is the widest (index 1). Id aligns
            // right with Name. Name sits below Id, with its value aligned left under Id's value.
            // Zip sits below Name, aligns right with it, and its value aligns left with Name's
            // value.
            for (int i=0; i<dbActionCardList.size(); i++) {
                DbActionCardItem item = dbActionCardList.get(i);
                if (i == 0) {
                    item.lblLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, dbActionCardList.get(maxLblIdx).lblTextView.getId());
                } else if (i == maxLblIdx) {
                    item.lblLayoutParams.addRule(RelativeLayout.BELOW, dbActionCardList.get(i - 1).lblTextView.getId());
                    item.valLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, dbActionCardList.get(0).valTextView.getId());
                } else {
                    item.lblLayoutParams.addRule(RelativeLayout.BELOW, dbActionCardList.get(i-1).lblTextView.getId());
                    item.lblLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, dbActionCardList.get(maxLblIdx).lblTextView.getId());
                    item.valLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, dbActionCardList.get(i - 1).valTextView.getId());
                }
            }
            // The views are added only after every rule is set, because the rules refer to each
            // other's ids.
            for (int i=0; i<dbActionCardList.size(); i++) {
                dbActionCardList.get(i).add(rl);
            }
        }

        /**
         * Measures with a default Paint rather than the TextView's text size, which is enough to
         * compare widths. Ties keep the earlier index, and an empty list gives 0.
         */
        private int getLongestLabelIndex(ArrayList<DbActionCardItem> dbActionCardList) {
            float charWidth=0;
            int idx=0;
            Paint paint = new Paint();

            for (int i=0; i<dbActionCardList.size(); i++) {
                float charWidth2 = paint.measureText(dbActionCardList.get(i).lblTextView.getText().toString());
                if (charWidth2 > charWidth) {
                    charWidth = charWidth2;
                    idx=i;
                }
            }
            return idx;
        }
    }

}
