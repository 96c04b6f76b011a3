/*
 * Holds app-wide state for the application process: a stack of running environments, each with its
 * own current batch and external-call flags, plus the batch list, a thumbnail cache, picture data
 * and per-interface data objects. The static helpers read the top of that stack, so
 * addRunningInstance must run before getCurrRunningEnv, getCurrentBatch, isExternalCall or
 * terminateTask, and deleteRunningInstance pops the stack again. A transaction task id is created
 * by newTrxTask and dropped when an instance is added or when an external environment is cleared.
 * It also starts the embedded TrxWebServer on the first port from a fixed list that starts, and
 * sends silent crash reports through ACRA.
 */
package com.miriria.m;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.LruCache;

import com.miriria.m.model.Batch;
import com.miriria.m.model.Job;
import com.miriria.m.run.AppConfig;
import com.miriria.m.ui.AboutBox;
import com.miriria.m.ui.DocViewerActivity;
import com.miriria.m.ui.PictureData;
import com.miriria.m.ui.UrlSettings;
import com.miriria.m.util.ObservableList;
import com.miriria.m.util.TrxWebServer;
import com.miriria.m.util.UuidUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

@org.acra.annotation.ReportsCrashes(

        formUri = "http://reports.example:82/acra-app/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "YOUR_REPORT_LOGIN",
        formUriBasicAuthPassword = "YOUR_REPORT_PASSWORD",
        reportType = org.acra.sender.HttpSender.Type.JSON,
        httpMethod = org.acra.sender.HttpSender.Method.PUT
)
public class GlobalState extends Application implements AppConfig.LogoutListener {

    public int CLOSE_DOCVIEWER_AFTER_UPLOAD = 0x2694;
    public boolean abortDeskew = false;
    public int docViewerCellBColor = Color.WHITE;
    public Bitmap signatureBitmap;
    public boolean indexingFirstTime;
    private Map<Class, Object> mDataInterfaces = new HashMap<>();
    private PictureData pictureData;
    private ObservableList<Batch> batches = new ObservableList<>();
    /**
     * The capacity of 10 counts entries, because LruCache's default sizeOf gives each entry a size
     * of one; the least recently used thumbnail is evicted first.
     */
    private LruCache<Batch, Bitmap> mBatchThumbsCache = new LruCache<>(10);

    /**
     * Used as a stack: the last element is the current environment, pushed by addRunningInstance
     * and popped by deleteRunningInstance.
     */
    private static ArrayList<RunningEnv> runningEnvList = new ArrayList<RunningEnv>();

    public static String trxTaskID = null;

    public static boolean trxIsFinished = false;

    public static TrxWebServer trxWebServer;

    /**
     * Sends a report of the throwable without crashing the app.
     */
    public static void logRemoteError(Throwable t) {
        ACRA.getErrorReporter().handleSilentException(t);
    }

    /**
     * The message becomes the text of the wrapping Exception and the caught NullPointerException
     * becomes its cause, and the result goes out as a silent report.
     */
    public static void logRemoteMessage(String msg) {
        try {
            // throw on purpose so the report carries a stack trace
            String s = null;
            s.substring(0);
        } catch (NullPointerException ouch) {
            ACRA.getErrorReporter().handleSilentException(new Exception(msg, ouch));
        }
    }

    public ObservableList<Batch> getBatches() {
        return batches;
    }

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        // Stored so that getContext can serve static callers; it stays null until onCreate runs.
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Pushes a new environment and drops any previous task id, so newTrxTask must follow if the
     * new instance needs an id.
     */
    public void addRunningInstance(Boolean isExtCall, UrlSettings urlSettings, Job job) {
        trxTaskID = null;
        runningEnvList.add(new RunningEnv(isExtCall, urlSettings, job));
    }

    public static void newTrxTask() {
        trxTaskID = UuidUtil.generateUuid();
        trxIsFinished = false;
    }

    public void deleteRunningInstance() {
        // The clearing runs before removal, so an external call's batch is deleted while its
        // environment is still reachable; on an empty stack get(-1) throws
        // IndexOutOfBoundsException.
        RunningEnv currRunningEnv = runningEnvList.get(runningEnvList.size() - 1);
        clearTrxTask(currRunningEnv);
        runningEnvList.remove(currRunningEnv);


    }

    /**
     * Unlike deleteRunningInstance, this keeps the environment on the stack and only drops its
     * batch, after clearTrxTask has deleted that batch for external calls.
     */
    public static void terminateTask() {
        RunningEnv currRunningEnv = runningEnvList.get(runningEnvList.size() - 1);
        clearTrxTask(currRunningEnv);
        currRunningEnv.batch = null;
    }

    /**
     * Internal calls are left untouched: both the task id and the batch survive.
     */
    private static void clearTrxTask(RunningEnv currRunningEnv) {
//ako je externi poziv
        if (currRunningEnv.isExternalCall) {
            //resetiraj id taska
            trxTaskID =null;
            //obrisati batch
            if (currRunningEnv.batch!=null) {
                currRunningEnv.batch.delete();
            }
        }
    }

    public static boolean isExternalCall() {
        return getCurrRunningEnv().isExternalCall;
    }


    public static void assignPopupCaller(boolean popupCallerOnFinish) {
        getCurrRunningEnv().setPopupCallerOnFinish(popupCallerOnFinish);
    }

    /**
     * Short-circuits, so the popup flag is read only for external calls.
     */
    public static boolean mustPopupCaller() {
        return isExternalCall() && getCurrRunningEnv().getPopupCallerOnFinish();

    }

    public static RunningEnv getCurrRunningEnv() {
        return runningEnvList.get(runningEnvList.size() - 1);
    }

    public LruCache getBatchThumbsCache() {
        return mBatchThumbsCache;
    }

    public static Batch getCurrentBatch() {
        return GlobalState.getCurrRunningEnv().batch;
    }

    public void setCurrentBatch(Batch batch) {
        GlobalState.getCurrRunningEnv().batch = batch;
    }

    public void deleteBatch(Batch batch) {
        batch.delete();
        batches.remove(batch);
    }

    public void addBatch(Batch newBatch) {
        // The new batch becomes the top environment's current batch as well as joining the list.
        setCurrentBatch(newBatch);

        batches.add(newBatch);
    }

    public void upload(Batch batch) {
        try {
            // The batch leaves the list only when upload returns normally; any failure is logged
            // and rethrown unchecked, leaving the list as it was.
            UploadManager.getInstance().upload(batch);
            this.getBatches().remove(batch);
        } catch (Exception e) {
            Log.e("ITMC", "failed to upload document", e);
            throw new RuntimeException("failed to upload batch", e);
        }
    }



    public PictureData getPictureData() {
        return pictureData;
    }

    public void setPictureData(PictureData pictureData) {
        this.pictureData = pictureData;
    }

    /**
     * Returns null for a class that was never registered; setIData replaces any earlier object
     * stored for the same class.
     */
    public Object getIData(Class iFaceClass) {
        return mDataInterfaces.get(iFaceClass);
    }

    public void setIData(Class iFaceClass, Object newIData) {
        mDataInterfaces.put(iFaceClass, newIData);
    }

    public boolean ShowAboutBox(Activity activity) {
        AboutBox aboutBox = new AboutBox(activity);
        aboutBox.show();
        return true;
    }

    public void showMessage(Activity activity, String caption, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(caption);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * With addFlags set, the started activity is not kept in history once the user leaves it; the
     * caller's class name travels as an extra. Always returns true.
     */
    public boolean callSettingsActivity(Class<?> clazz, Activity currActivity, String fromClassName, boolean addFlags) {

        Intent intent = new Intent(currActivity, clazz);
        if (addFlags) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        intent.putExtra(AppContext.PREVIOUS_ACTIVITY_CLASS, fromClassName);
        currActivity.startActivity(intent);

        return true;
    }

    public static void startTrxWebServer(DocViewerActivity activity) {
        // Non-debug devices bind to loopback only, while an empty host selects the port-only
        // TrxWebServer constructor.
        boolean useLoopAddress = !AppContext.isDebugDevice(activity);
        String host = useLoopAddress ? "127.0.0.1" : "";
        int[] portOptions = {19023, 12543, 22301, 9873, 10024};

        int j = 0;

        // Tries the ports in order and stops at the first one that starts: if 19023 is taken,
        // start throws IOException and 12543 is tried next. If all five fail, trxWebServer holds
        // the last instance, which never started.
        while (j < portOptions.length) {
            int port = portOptions[j];
            if (startTrxWebServerForPort(activity, host, port)) {
                return;
            }
            j++;
        }
    }

    private static boolean startTrxWebServerForPort(DocViewerActivity activity, String host, int port) {
        boolean success = false;
        if (host.isEmpty()) {
            trxWebServer = new TrxWebServer(port);
        } else {
            trxWebServer = new TrxWebServer(host, port);
        }

        trxWebServer.parentActivity = activity;

        try {
            trxWebServer.start();
            Log.d("ITMC", "TrxWebServer started at " + host + ":" + port);
            success = true;
        } catch (IOException e) {
            Log.d("ITMC", "failed to start TrxWebServer at " + host + ":" + port, e);
            success = false;
        }

        return success;
    }

    @Override
    public void loggedOut() {
        // Empties only the in-memory list; the batches themselves are not deleted, as they would
        // be in deleteBatch.
        batches.clear();
    }





}
