/*
 * Talks to a REST server over HttpURLConnection. It finds the base path the server offers for REST
 * version 1.0, logs in for a JWT, then lists jobs, opens and rolls back data transactions, runs
 * database actions and uploads batches of page images followed by the batch JSON.
 * checkSupportedVersions must run before login, because the login URL and later URLs are built
 * from serverBasePath; every get or post made while logged in carries authInfo's JWT. The public
 * operations pass their private counterparts to doWithLoginRetry, which logs in again and repeats
 * once on a 401 or 431 reply.
 */
package com.miriria.m.network;

import com.miriria.m.model.AuthInfo;
import com.miriria.m.model.Batch;
import com.miriria.m.model.JobsInfo;
import com.miriria.m.model.Page;
import com.miriria.m.model.auth.RestVersions;
import com.miriria.m.model.index.DbAction;
import com.miriria.m.model.index.Field;
import com.miriria.m.model.workflow.WFProcess;
import com.miriria.m.util.ILog;
import com.miriria.m.util.SafeMethods;
import com.miriria.m.util.Serializer;
import com.miriria.m.util.StreamUtil;

import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Remote {

    /**
     * Sent as Accept on every request and, with a charset suffix, as Content-Type for JSON posts.
     */
    private static String CONTENT_TYPE = "application/json";
    /**
     * getSupportedBasePath accepts only the version entry that equals this string exactly.
     */
    public static final String REST_VERSION = "1.0";
    public static final String INTERNAL_PREFIX = "com.miriria";

    /**
     * Used as the batch activity when every field of the last document passes validation.
     */
    public static final String ACTIVITY_INDEX = INTERNAL_PREFIX + ".index";
    public static final String ACTIVITY_SCAN = INTERNAL_PREFIX + ".scan";
    /**
     * Used both to open a data transaction and as the batch activity when the last document still
     * has an empty or invalid field.
     */
    public static final String ACTIVITY_CREATE_BATCH = INTERNAL_PREFIX + ".batch.create";

    public static final String PARAM_ACTIVITY = "StepActivity";
    public static final String PARAM_JOB_UUID = "JobUuid";
    public static final String PARAM_PROC_ID = "ProcessId";
    public static final String PARAM_PROC_TRX_ID = "ProcTrxId";
    public static final String PARAM_IMAGE_FILENAME = "ImgFilename";
    public static final String PARAM_SUSPEND = "SuspendStep";
    /**
     * A header name, not a query parameter; it carries the raw JWT with no scheme prefix.
     */
    public static final String PARAM_HEADER_AUTH = "Authorization";
    public static final String PARAM_PROC_VERSION = "ProcessVersion";

    private static final String TAG = "remote";

    public static int HTTP_OK = 200;
    public static int HTTP_NOT_LOGGED_IN = 401;  // Unauthorized
    /**
     * Together with 401, this is one of the two codes that make doWithLoginRetry log in again; any
     * other failure is rethrown.
     */
    private static int HTTP_AUTH_REFRESH_REQUIRED = 431;

    // =========================================================================
    // =========================================================================

    interface IExec {
        Object exec() throws Exception;
    }

    /**
     * Status and body text of one request; data stays empty until the body has been read.
     */
    static class RestResponse {
        int code = 0;
        String data = "";

        public RestResponse(int code, String data) {
            this.code = code;
            this.data = data;
        }

        public RestResponse(int code) {
            this(code, "");
        }
    }

    // =========================================================================

    public RestVersions getRestApiVersions(String serverBasePath) {
        // No parameters are passed, so the URL ends in a bare "?". Any failure, including a status
        // other than 200, is rethrown as RuntimeException.
        String baseUrl = String.format("%s/server/rest/ApiVersions", serverBasePath);
        try {
            RestResponse rr = get(baseUrl);
            ILog.d(TAG, rr.data);
            return Serializer.deserialize(rr.data, RestVersions.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the base path of the first entry whose version equals REST_VERSION, or null.
     * Example: entries 0.9 and 1.0 give the path of the 1.0 entry.
     */
    private String getSupportedBasePath(RestVersions rv) {
        for (RestVersions.ApiVersion av: rv.getVersions()) {
            if (av.getVersion().equals(REST_VERSION)) {
                ILog.d(TAG, ">>" + av.getBasePath() + "<<");
                return av.getBasePath();
            }
        }
        return null;
    }

    /**
     * Null before checkSupportedVersions and after logout.
     */
    private String serverBasePath;

    /**
     * Also true before any version check has run, because it only tests for null.
     */
    public boolean isUnsupportedVersion() {
    	return this.serverBasePath == null;
    }
    
    private AuthInfo authInfo;

    public void setAuthInfo(AuthInfo ai) {
        this.authInfo = ai;
    }

    public AuthInfo getAuthInfo() {
        return this.authInfo;
    }

    /**
     * doWithLoginRetry uses this to log in again, so it needs the password that the four-argument
     * login stored in authInfo.
     */
    public AuthInfo login() throws Exception {
        if (this.authInfo == null || this.authInfo.getUser() == null) {
            throw new RuntimeException("authInfo is null, cannot be used");
        }
        return this.login(
                this.authInfo.getServer(),
                this.authInfo.getUser().getUserName(),
                this.authInfo.getUser().getPassword(),
                this.authInfo.getClientId());
    }

	/**
	 * When the server lists no 1.0 entry, serverBasePath is left null and this throws.
	 */
	public void checkSupportedVersions(String server) {
        RestVersions v = getRestApiVersions(server);
        this.serverBasePath = getSupportedBasePath(v);
        if (this.serverBasePath == null) {
            throw new UnsupportedProtocolExcpetion("Unsupported protocol version");
        }
    }

    /**
     * Posts the credentials as a form body, with licDomain fixed to mobile. It then stores the
     * server, client id and password on the parsed AuthInfo so the no-argument login can reuse
     * them, and the result replaces authInfo.
     */
    public AuthInfo login(String server, String userName, String password, String clientId) throws Exception {
        String url = String.format("%s%s/LoginCredentials", server, this.serverBasePath);
        String data = null;
        ILog.d(TAG, "login()");
        String query = buildQueryString("username", userName, "password", password,
                "clientId", clientId, "licDomain", "mobile");
        ByteArrayInputStream bis = new ByteArrayInputStream(query.getBytes("utf8"));
        try {
            data = post(url, bis, "application/x-www-form-urlencoded").data;
        } catch (RestException e) {
            throw e;
        }
        authInfo = Serializer.deserialize(data, AuthInfo.class);
        authInfo.setServer(server);
        authInfo.setClientId(clientId);
        authInfo.getUser().setPassword(password);
        return authInfo;
    }

    /**
     * Clears both the token and the base path, so checkSupportedVersions must run again before the
     * next login.
     */
    public void logout() {
        authInfo = null;
        serverBasePath = null;
    }

    /**
     * A 401 or 431 reply repeats the whole upload after login; pages already flagged as uploaded
     * are skipped on the second run.
     */
    public void uploadBatch(final Batch b, final BatchUploadProgress.Callback cb) throws Exception {
        doWithLoginRetry(new IExec() {
            @Override
            public Object exec() throws Exception {
                _uploadBatch(b, cb);
                return null;
            }
        });
    }

    private void _uploadBatch(Batch b, BatchUploadProgress.Callback cb) throws  Exception {
        // The steps run in order: make sure a data transaction exists, send each page image and
        // its thumbnail, post the batch JSON, then write the ___uploading marker. Page flag files
        // let a rerun resume after the last finished page, and the marker makes any later call
        // return at once.
        assertLoggedIn();

        ILog.d(TAG, " uploadBatch: " + b.getUuid());
        File uploading = new File(b.getBatchFolder(), "___uploading");
        if (uploading.exists()) {
            // do nothing
            return;
        }

        cb = new BatchUploadProgress.SafeWrap(cb);   // prevent breaking the code if cb throws an exception

        cb.start();

        // The process is saved with the batch before any page is sent, so a retry or a later run
        // reuses the same transaction.
        WFProcess proc = b.getProcess();
        if (proc == null) {
            proc = startDataTransaction(b.getOrigJobUuid());
            b.setProcess(proc);
            b.saveToLocalFile();
        }

        try {
            // Example: three pages give doPage calls (p1,1,3), (p2,2,3), (p3,3,3).
            int i = 1;
            List<Page> pages = b.getPages();
            for (Page p : pages) {

                cb.doPage(p, i++, pages.size());

                File imageFile = p.getUploadImageFile();
                File uploadFlag = p.getUploadFlagFile();
                // The flag is created only after the image and the optional thumbnail have both
                // been sent, so a failure partway through a page resends that whole page next
                // time.
                if (!uploadFlag.exists()) {
                    assertLoggedIn();
                	_uploadBatchImage(imageFile, proc);
                    if (p.getThumbFile() != null && p.getThumbFile().exists()) {
                        assertLoggedIn();
                    	_uploadBatchImage(p.getThumbFile(), proc);
                    }
                    uploadFlag.createNewFile();
                }
            }
            // doMeta is reported before the batch JSON is posted; finish is reported only after
            // the marker is written.
            cb.doMeta();
            assertLoggedIn();
            _uploadBatchObject(b, proc);
            uploading.createNewFile();
            cb.finish();
        } catch (BatchUploadProgress.AbortedException e) {
            // forget the process and drop the upload marks of the pages
            b.setProcess(null);
            b.saveToLocalFile();
            // Only files ending in .uploaded are removed. Other exceptions skip this cleanup and
            // leave the page flags and the process in place.
            File[] uploadedMarks = b.getBatchFolder().listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.getName().endsWith(".uploaded");
                }
            });
            for (File f: uploadedMarks) {
                f.delete();
            }
            // A new exception is thrown so the caller learns which process was in use.
            throw new BatchUploadProgress.AbortedException(e.getMessage(), proc);
        }
    }

    /**
     * Each public wrapper like this runs its private counterpart through doWithLoginRetry and
     * casts the Object result back.
     */
    public JobsInfo getJobs() throws Exception {
        return (JobsInfo) this.doWithLoginRetry(new IExec() {
            @Override
            public Object exec() throws Exception {
                return _getJobs();
            }
        });
    }

    /**
     * The returned WFProcess supplies the procId and dtxnId for every later image and batch
     * upload.
     */
    public WFProcess startDataTransaction(final String jobUuid) throws Exception {
        return (WFProcess) this.doWithLoginRetry(new IExec() {
           public Object exec() throws Exception {
               return _startDataTransaction(jobUuid);
           }
        });
    }

    public void rollbackDataTransaction(final WFProcess proc) throws Exception {
        this.doWithLoginRetry(new IExec() {
            public Object exec() throws Exception {
                _rollbackDataTransaction(proc);
                return null;
            }
         });
    }

    /**
     * Logged in means holding a non-empty JWT; doWithLoginRetry blanks the JWT to make this false
     * before it logs in again.
     */
    public boolean isLoggedIn() {
        return this.authInfo != null
                && this.authInfo.getJwt() != null
                && !this.authInfo.getJwt().isEmpty();
    }

    /**
     * Throws a plain RuntimeException, which doWithLoginRetry rethrows without retrying.
     */
    public void assertLoggedIn() {
        if (!isLoggedIn()) {
            throw new RuntimeException("not logged in");
        }
    }

    public DbAction.Response runDbAction(final DbAction action, final Map<Field, Object> values)
            throws Exception {

        return (DbAction.Response) this.doWithLoginRetry(new IExec() {
            @Override
            public Object exec() throws Exception {
                return _runDbAction(action, values);
            }
        });
    }

    JobsInfo _getJobs() throws Exception {
        // The base URL comes from authInfo, so authInfo must be set before these private calls
        // run.
        String url = String.format("%s%s/Jobs", authInfo.getServer(), this.serverBasePath);
        ILog.d(TAG, " _getJobs()");
        String data = get(url).data;
        ILog.d(TAG, data);
        return Serializer.deserialize(data, JobsInfo.class);
    }

    WFProcess _startDataTransaction(String jobUuid) throws Exception {
        String url = String.format("%s%s/StartDataTransactionNoProcess",
                authInfo.getServer(), this.serverBasePath);
        ILog.d(TAG, " _startDataTransaction");
        String data = get(url, PARAM_JOB_UUID, jobUuid,
                PARAM_ACTIVITY, Remote.ACTIVITY_CREATE_BATCH).data;
        ILog.d(TAG, data);
        return Serializer.deserialize(data, WFProcess.class);
    }

    /**
     * The reply body is ignored; only a thrown error signals failure, since get rejects any status
     * other than 200.
     */
    void _rollbackDataTransaction(WFProcess proc) throws Exception {
        String url = String.format("%s%s/RollbackDataTransaction",
                authInfo.getServer(), this.serverBasePath);
        ILog.d(TAG, " _rollbackDataTransaction: " + proc.getDtxnId());
        get(url, PARAM_PROC_ID, String.valueOf(proc.getProcId()),
                PARAM_PROC_TRX_ID, String.valueOf(proc.getDtxnId()));
    }

    void _uploadBatchObject(Batch b, WFProcess proc) throws Exception {
    	ILog.d(TAG, " _uploadBatchObject: " + b.getUuid());
        String url = String.format("%s%s/Batch", authInfo.getServer(), this.serverBasePath);
        // A last document with any empty or invalid field is sent with the create activity; a
        // fully valid one is sent with the index activity.
        String activity = (b.getLastDocument().isAtLeastOneFieldEmptyOrInvalid(true))
            ? Remote.ACTIVITY_CREATE_BATCH
            : Remote.ACTIVITY_INDEX;
        // Example: procId 7 and dtxnId 12 give
        // ProcessId=7&ProcTrxId=12&StepActivity=com.miriria.index.
        String query = buildQueryString
                (
                        PARAM_PROC_ID, String.valueOf(proc.getProcId()),
                        PARAM_PROC_TRX_ID, String.valueOf(proc.getDtxnId()),
                        PARAM_ACTIVITY, activity
                );

        // Wraps the batch in a one-element list inside an envelope whose format version, 1.1, is
        // separate from REST_VERSION.
        Serializer.MiriRia envelope = new Serializer.MiriRia();
        envelope.version = "1.1";

        envelope.batches = new ArrayList<Batch>();
        envelope.batches.add(b);

        String json = Serializer.serialize(envelope);
        ILog.d(TAG, json);
        ByteArrayInputStream bis = new ByteArrayInputStream(json.getBytes("utf8"));
        post(url + "?" + query, bis, Remote.CONTENT_TYPE + "; charset=utf-8");
    }

    /**
     * Sends the file as image/tiff whatever its extension, with its bare name as ImgFilename; the
     * stream is closed even if the post fails.
     */
    void _uploadBatchImage(File image, WFProcess proc) throws Exception {

        ILog.d(TAG, " _uploadBatchImage: " + image.getAbsolutePath());
        String query = buildQueryString(
                PARAM_PROC_ID, String.valueOf(proc.getProcId()),
                PARAM_PROC_TRX_ID, String.valueOf(proc.getDtxnId()),
                PARAM_IMAGE_FILENAME, image.getName());

        String url = String.format("%s%s/Image?%s", authInfo.getServer(), this.serverBasePath, query);

        InputStream is = null;
        try {
            is = new FileInputStream(image);
            this.post(url, is, "image/tiff");
        } finally {
            SafeMethods.close(is);
        }
    }

    DbAction.Response _runDbAction(DbAction action, Map<Field, Object> values) throws Exception {
        DbAction.Request request = action.createRequest(values);
        ILog.d(TAG, " _runDbAction: " + request.getDbAction().getName());
        // With no arguments this yields an empty string, so the URL ends in "RunDbAction?" and the
        // request JSON goes in the body.
        String query = buildQueryString();
        String url = String.format("%s%s/RunDbAction?%s", authInfo.getServer(), this.serverBasePath, query);
        String json = Serializer.serialize(request);
        ILog.d(TAG, "DbActionRequest: " + json);
        ByteArrayInputStream bis = new ByteArrayInputStream(json.getBytes("utf8"));
        RestResponse d = post(url, bis, Remote.CONTENT_TYPE + "; charset=utf-8");
        ILog.d(TAG, d.data);
        return Serializer.deserialize(d.data, DbAction.Response.class);
    }


    /**
     * Runs exec at most twice. Before the first try it logs in if credentials exist but no JWT is
     * held. If the first try fails with 401 or 431, read from HttpConnectException or
     * RestException, it blanks the JWT, logs in, notifies the listener and runs exec again.
     * Exceptions from the second run are not caught.
     */
    private Object doWithLoginRetry(IExec exec) throws Exception {

        if (!isLoggedIn() && authInfo != null) {
            this.login();
            if (sessionListener != null) { sessionListener.sessionChanged(); }
        }

        try {
            return exec.exec();
        } catch (Exception e) {
            // Starts at 200, so an exception that carries no status falls into the rethrow branch.
            int responseCode = HTTP_OK;
            if (e instanceof HttpConnectException) {
                responseCode = ((HttpConnectException) e).getResponseCode();
            } else if (e instanceof RestException) {
                responseCode = ((RestException) e).getResponseCode();
            }
            if (responseCode == HTTP_NOT_LOGGED_IN || responseCode == HTTP_AUTH_REFRESH_REQUIRED) {
                String msg = String.format("Received %d response code from server: retrying...",
                		responseCode);
                ILog.i(TAG, msg);
            } else {
                throw e;
            }

            // With no authInfo there is nothing to log in with, yet exec still runs a second time
            // below.
            if (this.authInfo != null) {
                this.authInfo.setJwt("");
                this.login();
                if (sessionListener != null) { sessionListener.sessionChanged(); }
            }
        }

        return exec.exec();
    }

    void checkHttpResponseCode(HttpURLConnection conn) throws Exception {
        int responseCode = conn.getResponseCode();
        // Any status other than exactly 200, even another 2xx such as 204, becomes an
        // HttpConnectException with that code.
        if (responseCode != HTTP_OK) {
            ILog.v(TAG,  "http(s):get: received error data: " + responseCode);
            throw new HttpConnectException(responseCode);
        }
    }

    /**
     * Always appends "?" and the encoded pairs, even when there are none. The status is checked
     * before the body is read, so a returned response always has code 200 and the full body.
     */
    public RestResponse get(String baseUrl, String... param) throws Exception {

        String q = buildQueryString(param);
        String url = baseUrl + "?" + q;
        ILog.v(TAG, "http(s):get:url: " + url);
        URL u = new URL(url);

        InputStream is = null;
        String data = "";

        HttpURLConnection conn = null;
        RestResponse r = null;
        try {
            conn = (HttpURLConnection) u.openConnection();
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", Remote.CONTENT_TYPE);
            conn.setRequestProperty("charset", "utf-8");
            // The JWT is attached only when one is held, so the version check and other calls made
            // before login go out without it.
            if (isLoggedIn()) {
                conn.setRequestProperty(Remote.PARAM_HEADER_AUTH, authInfo.getJwt());
            }

            conn.connect();

            r = new RestResponse(conn.getResponseCode());
            checkHttpResponseCode(conn);

            try {
                is = conn.getInputStream();
                data = StreamUtil.toString(is);
                r.data = data;
                ILog.v(TAG, "http(s):get:data: " + ((data.length() < 100) ? data : data.substring(0, 100)));
            } catch (Exception e) {
                if (conn != null) {
                    // A failure to read the body is wrapped in RestException with the status, so
                    // doWithLoginRetry can inspect the code.
                    throw new RestException(conn.getResponseCode(), e);
                }
                throw e;
            } finally {
                SafeMethods.close(is);
            }
        } finally {
            SafeMethods.invoke(conn, "disconnect");
        }

        return r;
    }

    /**
     * Unlike get, this does not call checkHttpResponseCode. A status of 400 or above makes
     * HttpURLConnection.getInputStream throw, and that is wrapped into RestException with the
     * status. Extra params are appended only when given, because callers that already built a
     * query pass none.
     */
    RestResponse post(String url, InputStream is, String contentType, String... param) throws Exception {

        if (param.length > 0) {
            String q = buildQueryString(param);
            url += "?" + q;
        }
        ILog.v(TAG, "http(s):post:url: " + url);
        URL u = new URL(url);

        InputStream istr = null;
        String data = "";

        HttpURLConnection conn = null;
        RestResponse r = null;
        try {
            conn = (HttpURLConnection) u.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", Remote.CONTENT_TYPE);
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            conn.setRequestProperty("charset", "utf-8");
            if (isLoggedIn()) {
                conn.setRequestProperty(Remote.PARAM_HEADER_AUTH, this.authInfo.getJwt());
            }

            if (is != null) {
                OutputStream os = null;
                try {
                    os = conn.getOutputStream();
                    StreamUtil.copy(is, os);
                    os.flush();
                } finally {
                    SafeMethods.close(os);
                }
            }

            // Reading the status here sends the request and waits for the reply.
            r = new RestResponse(conn.getResponseCode());
            try {
                istr = conn.getInputStream();
                data = StreamUtil.toString(istr);
                r.data = data;
            } catch (Exception e) {
                if (conn != null) {
                    throw new RestException(conn.getResponseCode(), e);
                }
                throw e;
            } finally {
                SafeMethods.close(istr);
            }
        } finally {
            conn.disconnect();
        }

        return r;
    }

    /**
     * Treats the params as name/value pairs and URL-encodes each with the platform default
     * charset; a trailing odd name is dropped. Example: ("a","1","b","x y") gives a=1&b=x+y, and
     * no params give an empty string.
     */
    String buildQueryString(String... param) {
        StringBuilder sb = new StringBuilder();
        if (param != null && param.length > 0) {
            for (int i = 0; i < param.length / 2; i++) {
                int j = i * 2;
                sb.append(URLEncoder.encode(param[j]));
                sb.append('=');
                sb.append(URLEncoder.encode(param[j + 1]));
                sb.append('&');
            }
        }
        if (sb.length() > 0) {
            // Removes the '&' left after the last pair.
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    // ============

    public static interface SessionListener {
        /**
         * Called after each login that doWithLoginRetry performs; direct calls to login do not
         * call it.
         */
        void sessionChanged();
    }

    private SessionListener sessionListener;
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public SessionListener getSessionListener() {
        return sessionListener;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }
}
