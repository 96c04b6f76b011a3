/*
 * Holds the app's process-wide static state: the base directory layout, the persisted session
 * (auth info, jobs info and last jobs update time) and the shared Remote. init must be called
 * first, since most accessors call checkInit and throw before it. init creates the base and cache
 * directories and restores the session from the cache directory; if the saved session has both
 * auth and jobs info, it also sets up the user's directories and starts a background jobs refresh.
 * login and logout replace the session and persist it, and the Remote's session listener copies
 * changed auth info back into the session and saves it. Per-user directories named by the user
 * uuid hold the spool and batch directories, and marker files inside each batch directory decide
 * whether it is loaded or deleted.
 */
package com.miriria.m.run;

import com.miriria.m.model.AuthInfo;
import com.miriria.m.model.Batch;
import com.miriria.m.model.BatchPersistConst;
import com.miriria.m.model.Job;
import com.miriria.m.model.JobsInfo;
import com.miriria.m.model.SessionInfo;
import com.miriria.m.model.auth.User;
import com.miriria.m.network.Remote;
import com.miriria.m.util.Callback;
import com.miriria.m.util.FileUtils;
import com.miriria.m.util.ILog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppConfig {

    static String TAG = "AppConfig";

    /**
     * Sub-dirs of application directory for specific types of spool files
     */
    public static final String SPOOL_SUBDIR = "spool";
    public static final String BATCHES_SUBDIR = "batches";
    public static final String CACHE_DIR = "cache";
    public static final String TRANSACTIONAL_SUBDIR = "transactional";

    /**
     * The per-user directories are set only by initWithUser and stay null until a user is known,
     * which is why the batch methods check batchesDir for null.
     */
    private static File userAppDir;
    private static File transitDir;
    private static File spoolDir;
    private static File batchesDir;
    private static File mBaseAppDir;
    private static File cacheDir;

    private static SessionInfo mSessionInfo;
    private static User user;

    private static SessionListener sessionListener = new SessionListener();
    private static Remote mRemote = new Remote();
    static {
        // Wires the listener into the shared Remote when the class loads, so any auth change the
        // Remote reports is copied into the session and saved.
        mRemote.setSessionListener(sessionListener);
    }

    /**
     * Set to true by the refresh thread when the user uuid after fetching jobs differs from the
     * one read before; nothing here resets it.
     */
    private static boolean userChangeError = false;

    /**
     * True while a refresh thread is running; it is read and written inside a lock on
     * refreshingSessionSem so the check-and-set in refreshJobs is atomic.
     */
    private static AtomicBoolean refreshingSession = new AtomicBoolean(false);
    private static final Object refreshingSessionSem = new Object();


    private static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * A second call is ignored even if it passes a different baseDir, so the directory layout is
     * fixed by the first call.
     */
    public static void init(File baseDir) {
        if (initialized){
            ILog.i("AppConfig already initialized, ignoring init");
            return;
        }
        mBaseAppDir = baseDir;

        if (!mBaseAppDir.exists()) {
            mBaseAppDir.mkdirs();
        }
        
        try {
            // Android's media scanner skips folders that hold a .nomedia file; failing to create
            // it is only logged and init continues.
            File noMedia = new File(mBaseAppDir, ".nomedia");
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        }
        catch (Exception e) {
            ILog.e(TAG, "failed to create .nomedia file", e);
        }
        

        cacheDir = new File(baseDir, CACHE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // restore returning null leaves a fresh, empty SessionInfo, for which savedSessionExists
        // is false.
        mSessionInfo = SessionInfo.restore(cacheDir);
        if (mSessionInfo == null) {
            mSessionInfo = new SessionInfo();
        }

        // Set before the saved-session check, because savedSessionExists and initWithUser call
        // checkInit and would throw otherwise.
        initialized = true;

        if (savedSessionExists()) {
            initWithUser(mSessionInfo.getAuthInfo().getUser());
            refreshJobs(null);

        }
    }

    /**
     * A session counts as saved only when both jobs info and auth info are present; logout
     * replaces the session with an empty one, which fails this check.
     */
    public static boolean savedSessionExists() {
        checkInit();
        return mSessionInfo.getJobsInfo() != null
                && mSessionInfo.getAuthInfo() != null;
    }

    public static User getUser() {
        checkInit();
        if (!savedSessionExists())
            return null;

        return mSessionInfo.getAuthInfo().getUser();
    }

    /**
     * Returns null when there is no saved session but an empty list when the session exists and
     * its jobs info has no job list, so callers can tell the two apart.
     */
    public static List<Job> getJobs() {
        checkInit();
        if (!savedSessionExists())
            return null;

        List<Job> jobs = mSessionInfo.getJobsInfo().getJobs();
        if (jobs == null) jobs = Collections.emptyList();

        return jobs;
    }

    public static long getLastJobsUpdate() {
        return mSessionInfo.getLastJobsUpdate();
    }

    /**
     * Deletes each batch subdirectory that contains a ___delete marker file; a failure on one
     * directory is logged and the rest are still processed.
     */
    public static void removeDeletedBatches() {
        if (batchesDir == null || !batchesDir.exists()) return;
        File[] batchDirs = batchesDir.listFiles();

        for (File dir : batchDirs) {
            try {
                if (!dir.isDirectory()) continue;

                File deleteMarker = new File (dir, "___delete");
                if (deleteMarker.exists()) {
                    ILog.d(TAG, "deleting batch directory: " + dir.getName());
                    FileUtils.deleteDir(dir);
                }
            } catch (Exception e) {
                ILog.e(TAG, "failed to delete dir: " +dir.getName() , e);
            }
        }
    }

    /**
     * Loads only directories that hold batch.dat and no ___delete marker, then filters on the
     * ___transit marker: with loadTransient true only marked directories are loaded, with false
     * only unmarked ones. A directory with batch.dat and ___transit is returned for true and
     * skipped for false; a failing directory is logged and skipped.
     */
    public static List<Batch> loadBatchesFromDisk(boolean loadTransient) {
        long start = System.currentTimeMillis();
        List<Batch> tempBatches = new ArrayList<Batch>();

        if (batchesDir == null) {
            return tempBatches;
        }
        if (batchesDir.exists()) {
            File[] batchDirs = batchesDir.listFiles();

            for (File dir : batchDirs) {
                try {
                    if (!dir.isDirectory())
                        continue;

                    File dataFile = new File(dir, "batch.dat");
                    File transitMarker = new File(dir, "___transit");
                    File deleteMarker = new File(dir, "___delete");

                    if (dataFile.exists() && !deleteMarker.exists())
                        if ((loadTransient && transitMarker.exists())
                                || (!loadTransient && !transitMarker.exists())) {
                            tempBatches.add(Batch.loadFromLocalFolder(dir));
                        }
                } catch (Exception e) {
                    ILog.e(TAG, "failed to load batch from dir: " + dir.getName(), e);
                }
            }
        }

        ILog.d(TAG, String.format("loadBatchesFromDisk(%s) in %d ms", batchesDir.getName(), System.currentTimeMillis() - start));
        return tempBatches;
    }

    public static void setAuthInfo(AuthInfo authInfo) {
        mSessionInfo.setAuthInfo(authInfo);
    }

    public static void setJobsInfo(JobsInfo jobsInfo) {
        mSessionInfo.setJobsInfo(jobsInfo);
    }

    public static void saveSession() throws IOException {
        checkInit();
        mSessionInfo.persist(cacheDir);
    }

    private static void checkInit() {
        if (!initialized) {
            throw new RuntimeException("call init() first");
        }
    }

    public interface LogoutListener {
        public void loggedOut();
    }


    /**
     * The callback gets null at once when there is no saved session. If a refresh is already
     * running, the call returns without starting a thread and cb is never invoked.
     */
    public static void refreshJobs(final Callback<List<Job>> cb) {
        ILog.d(TAG, "refresh job requested");
        if (!savedSessionExists()) {
            if (cb != null) cb.callback(null);
            return;
        }


        Runnable run = new Runnable() {

            @Override
            public void run() {
                List<Job> jobs = null;
                try {
                    ILog.d(TAG, "refresh jobs started");
                    mRemote.setAuthInfo(mSessionInfo.getAuthInfo());
                    try {
                        mRemote.checkSupportedVersions(mSessionInfo.getAuthInfo().getServer());
                        // The uuid is captured before getJobs so it can be compared afterwards
                        // with the user in the Remote's auth info, which the Remote may replace
                        // during the call.
                        String uuid = mSessionInfo.getAuthInfo().getUser().getUuid();
                        mSessionInfo.setJobsInfo(mRemote.getJobs());
                        mSessionInfo.setLastJobsUpdate(System.currentTimeMillis());
                        // The jobs and the update time are persisted before the list is read, so a
                        // failure to save leaves jobs null for the callback.
                        saveSession();

                        if (mSessionInfo.getJobsInfo() != null)
                            jobs = mSessionInfo.getJobsInfo().getJobs();

                        if (jobs == null) jobs = Collections.emptyList();

                        if (!mRemote.getAuthInfo().getUser().getUuid().equals(uuid)) {
                            //PANIC
                            ILog.e(TAG, "User uuid changed! This is not expected. User will need to manually log-out");
                            userChangeError = true;
                        }
                    } catch (Exception ex) {
                        ILog.e(TAG, "refresh jobs failed", ex);
                    }

                } finally {
                    ILog.d(TAG, "refresh jobs completed");

                    // The flag is cleared in finally so a failed refresh does not block later
                    // ones, and before the callback so the callback can itself start a new
                    // refresh.
                    synchronized (refreshingSessionSem) {
                        refreshingSession.set(false);
                    }
                    if (cb != null)
                        cb.callback(jobs);

                }
            }
        };

        // The runnable is built first, but the thread starts only if no refresh is running.
        synchronized (refreshingSessionSem) {
            if (refreshingSession.get()) {
                return;
            } else {
                refreshingSession.set(true);
            }
        }

        new Thread(run, "Refresh Jobs thread").start();

    }

    static class SessionListener implements Remote.SessionListener {

        @Override
        public void sessionChanged() {
            try {
                ILog.d(TAG, "AuthData changed, saving session");
                mSessionInfo.setAuthInfo(mRemote.getAuthInfo());
                saveSession();
            } catch (Exception ex) {
                ILog.e(TAG, "failed to save session", ex);
            }
        }
    };


    /**
     * Any existing session is logged out first. Version check, login and getJobs all throw on
     * failure, and the session is persisted only through initWithUser at the end.
     */
    public static void login(String server, String userName, String password,
                             String authChecksum) throws Exception {
        checkInit();
        if (savedSessionExists()) {
            logout();
        }

        mRemote.checkSupportedVersions(server);
        AuthInfo authInfo = mRemote.login(server, userName, password,
                authChecksum);

        mSessionInfo.setAuthInfo(authInfo);
        mSessionInfo.setJobsInfo(mRemote.getJobs());

        initWithUser(mSessionInfo.getAuthInfo().getUser());

    }

    /**
     * addLogoutListener keeps duplicates out, so each listener is called once per logout.
     */
    private static List<LogoutListener> logoutListeners = new ArrayList<AppConfig.LogoutListener>();

    public static void addLogoutListener(LogoutListener l) {
        if (!logoutListeners.contains(l)) logoutListeners.add(l);
    }

    /**
     * Each listener's exception is logged so the remaining listeners are still called.
     */
    private static void fireLogoutEvent() {
        for (LogoutListener l : logoutListeners) {
            try {
                l.loggedOut();
            } catch (Exception e) {
                ILog.e(TAG, "error calling logout listener", e);
            }
        }
    }

    public static void removeLogoutListener(LogoutListener l) {
        logoutListeners.remove(l);
    }

    /**
     * Listeners are fired while the old session is still in place; only afterwards is it replaced
     * by an empty one and persisted, so a restart finds no saved session.
     */
    public static void logout() {
        checkInit();
        mRemote.logout();

        fireLogoutEvent();
        mSessionInfo = new SessionInfo();

        try {
            saveSession();
        } catch (Exception e) {
            ILog.e(TAG, "failed to persist empty sessions", e);
        }
    }

    public static Remote getRemote() {
        return mRemote;
    }

    /**
     * Uses mkdir rather than mkdirs, so the order matters: the base directory exists from init and
     * userAppDir is created before its spool and batches subdirectories.
     */
    public static void initWithUser(User user) {
        checkInit();

        if (user == null) {
            throw new NullPointerException("user cannot be null");
        }

        AppConfig.user = user;

        String uuid = user.getUuid();

        //user's app dir is based on uuid
        userAppDir = new File(mBaseAppDir, uuid);
        if (!userAppDir.exists()) {
            userAppDir.mkdir();
        }

        spoolDir = new File(userAppDir, SPOOL_SUBDIR);
        if (!spoolDir.exists()) {
            spoolDir.mkdir();
        }

        //batch directory is based on uuid
        batchesDir = new File(userAppDir, BATCHES_SUBDIR);
        if (!batchesDir.exists()) {
            batchesDir.mkdir();
        }

        BatchPersistConst.init(batchesDir, spoolDir);

        try {
            saveSession();
        } catch (Exception e) {
            ILog.e(TAG, "failed to persist session info... user will need to relogin next time", e);
        }

        // Marked batches are deleted on a separate thread so initWithUser returns without waiting
        // for the file deletes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                removeDeletedBatches();
            }
        }).start();



    }


    /**
     * Transactional directories sit directly under the base directory, not under the user's uuid
     * directory, and are not created here.
     */
    public static File getRootDirForTransactional() {
        return new File(mBaseAppDir, TRANSACTIONAL_SUBDIR);
    }

    public static File getBatchDirForTransactional(Batch b) {
        // For example, a batch with uuid u maps to base/transactional/u.
        return new File(mBaseAppDir, TRANSACTIONAL_SUBDIR + "/" + b.getUuid());
    }
}
