/*
 * Base AsyncTask that shows a non-cancelable, indeterminate progress dialog with a spinning
 * ProgressWheel before the background work and dismisses it when the task finishes or is
 * cancelled. Subclasses supply the background work; showProgressDialog(false) before execute
 * suppresses the dialog, and setMessage changes the text while it is shown.
 */
package com.miriria.m.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.miriria.m.R;

/**
 * Simple AsyncTask with a ProgressDialog
 * <p/>
 * <p/>
 * Please read documentation for AsyncTask
 */
public abstract class AsyncTaskWithProgressDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    CustomProgressDialog dialog;
    Context context;
    String message = "";
    String title = "";
    /**
     * Read only in onPreExecute, so changing it after the task has started has no effect.
     */
    private boolean showProgressDialog = true;

    /**
     * @param context
     * @param message to be shown in the ProgressDailog
     */
    public AsyncTaskWithProgressDialog(Context context, String message) {
        this.message = message;
        this.context = context;
    }

    /**
     * @param showProgressDialog set boolean to show/hide ProgressDialog
     */
    public void showProgressDialog(boolean showProgressDialog) {
        this.showProgressDialog = showProgressDialog;
    }

    @Override
    protected void onPreExecute() {
        if (showProgressDialog) {
            dialog = new CustomProgressDialog(context, message);
            dialog.show();
        }

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Result result) {
        if (dialog != null)
            dialog.dismiss();
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task skips onPostExecute, so the dialog is dismissed here.
        if (dialog != null)
            dialog.dismiss();
        super.onCancelled();
    }


    /**
     * Works only after onPreExecute created the dialog and its onCreate set the wheel; as it
     * changes a view, call it on the UI thread, for example from onProgressUpdate.
     */
    public void setMessage(String message){
        dialog.prg.setText(message);
    }

    class CustomProgressDialog extends ProgressDialog {

        private ProgressWheel prg;

        /**
         * The message argument is not used; onCreate reads the outer task's message field instead.
         */
        public CustomProgressDialog(Context context, String message) {
            super(context);
            this.setIndeterminate(true);
            this.setCancelable(false);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.custom_progress_dialog);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            prg = (ProgressWheel) findViewById(R.id.progress_bar);
            prg.setText(message);
        }

        @Override
        public void show() {
            // The window is shown as not focusable so it does not take focus before the activity's
            // system UI visibility is copied onto it; the flag is cleared afterwards so the dialog
            // can take focus.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            super.show();
            // The wheel is assigned in onCreate, which super.show triggers, so spinning must start
            // after it.
            prg.spin();
            if (context instanceof Activity) {
                copySystemUiVisibility((Activity) context);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        @SuppressLint("NewApi")
        private void copySystemUiVisibility(Activity context) {
            // The visibility flags are copied only on KitKat and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                getWindow().getDecorView().setSystemUiVisibility(context.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public void dismiss() {
            // The wheel is stopped before the dialog goes away.
            prg.stopSpinning();
            super.dismiss();
        }
    }

}
