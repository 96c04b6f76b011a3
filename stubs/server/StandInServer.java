// STAND-IN: this is not the real document server. It is a small local substitute that answers the
// REST calls the app makes under /server/rest (ApiVersions, LoginCredentials, Jobs,
// StartDataTransactionNoProcess, Image, Batch, RollbackDataTransaction, RunDbAction) and stores the
// crash reports ACRA sends, for tests and manual runs only.
package server;

import com.owlike.genson.Genson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the document server's REST API under {@value #BASE}. Users, jobs and lookup tables
 * come from users.json, jobs.json and lookup.json in the data directory. Tokens, transactions,
 * images and batch envelopes are kept in memory (and also written to a storage directory, if one
 * is set).
 */
public class StandInServer {

    public static final String BASE = "/server/rest";
    /** Where the app's crash reporter (ACRA, JSON over PUT) sends; each report goes to REPORTS/<id>. */
    public static final String REPORTS = "/acra-app/_design/acra-storage/_update/report";
    public static final String ACTIVITY_CREATE_BATCH = "com.miriria.batch.create";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final Set<String> AUTH_CALLS = new HashSet<>(Arrays.asList("Jobs",
            "StartDataTransactionNoProcess", "Image", "Batch", "RollbackDataTransaction", "RunDbAction"));

    private final Genson genson = new Genson();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();   // by userName
    private final Map<String, Object> lookup;                                       // by dbActionUuid
    private final byte[] jobsJson;
    private final Set<String> jobUuids = new HashSet<>();
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>(); // jwt -> user
    private final Map<Integer, Transaction> transactions = new ConcurrentHashMap<>(); // by dtxnId
    private final AtomicInteger sequence = new AtomicInteger();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, Object>> crashReports = new ConcurrentHashMap<>(); // by report id
    private volatile File storageDir;

    /** A Batch envelope accepted by POST Batch, as received. */
    public static class BatchPost {
        public final String stepActivity;
        public final String json;

        BatchPost(String stepActivity, String json) {
            this.stepActivity = stepActivity;
            this.json = json;
        }
    }

    /** One data transaction: the images and batch envelopes uploaded under one ProcTrxId. */
    public static class Transaction {
        public final int procId, nodeId, dtxnId;
        public final String jobUuid;
        private final Map<String, byte[]> images = new LinkedHashMap<>();
        private final List<BatchPost> batches = new ArrayList<>();

        Transaction(int procId, int nodeId, int dtxnId, String jobUuid) {
            this.procId = procId;
            this.nodeId = nodeId;
            this.dtxnId = dtxnId;
            this.jobUuid = jobUuid;
        }

        /** Uploaded images by ImgFilename, in upload order. */
        public synchronized Map<String, byte[]> getImages() {
            return new LinkedHashMap<>(images);
        }

        public synchronized List<BatchPost> getBatches() {
            return new ArrayList<>(batches);
        }
    }

    private static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // =========================================================================

    /** Binds 127.0.0.1:port (0 = any free port) and reads the data files; call start() next. */
    public StandInServer(int port, File dataDir) throws IOException {
        Map<String, Object> userFile = readJson(new File(dataDir, "users.json"));
        for (Object u : list(userFile.get("user"))) {
            users.put((String) map(u).get("userName"), map(u));
        }
        lookup = readJson(new File(dataDir, "lookup.json"));
        jobsJson = Files.readAllBytes(new File(dataDir, "jobs.json").toPath());
        for (Object job : list(parse(jobsJson).get("job"))) {
            jobUuids.add((String) map(job).get("uuid"));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The server URL S as the app's login screen wants it, e.g. http://127.0.0.1:8080. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** When set, images and batch envelopes are also written to dir/txn-<dtxnId>/. */
    public void setStorageDir(File dir) {
        this.storageDir = dir;
    }

    /** Forgets every issued token, so the next authorised call answers 401. */
    public void expireTokens() {
        tokens.clear();
    }

    /** The transaction with this ProcTrxId, or null (never started, or rolled back). */
    public Transaction getTransaction(int dtxnId) {
        return transactions.get(dtxnId);
    }

    /** One entry per request: "METHOD path status", e.g. "GET /server/rest/Jobs 401". */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** The crash reports received so far, by report id. */
    public Map<String, Map<String, Object>> getCrashReports() {
        return crashReports;
    }

    // =========================================================================

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        Object reply;
        try {
            // Read the whole body first, so an early 401 still lets the client finish its upload.
            byte[] in = readAll(ex.getRequestBody());
            reply = path.startsWith(REPORTS + "/") ? storeCrashReport(method, path, in)
                    : route(ex, method, path.startsWith(BASE + "/") ? path.substring(BASE.length() + 1) : "", in);
        } catch (HttpError e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error(e.toString());
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply
                : genson.serialize(reply).getBytes(StandardCharsets.UTF_8);
        // Logged before replying, so a client that has its answer also finds the request logged.
        requestLog.add(method + " " + path + " " + status);
        System.out.printf("[stand-in] %s %s %s -> %d (%d bytes)%n",
                new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()), method, ex.getRequestURI(), status, out.length);
        ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object storeCrashReport(String method, String path, byte[] in) {
        expect(method, "PUT");
        crashReports.put(path.substring(REPORTS.length() + 1), parse(in));
        return object("ok", true);
    }

    private Object route(HttpExchange ex, String method, String call, byte[] in) {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        if (call.equals("ApiVersions")) {
            expect(method, "GET");
            return object("apiVersion", Collections.singletonList(object("version", "1.0", "basePath", BASE)));
        }
        if (call.equals("LoginCredentials")) {
            expect(method, "POST");
            return login(parseForm(new String(in, StandardCharsets.UTF_8)));
        }
        if (!AUTH_CALLS.contains(call)) {
            throw new HttpError(404, "no such call: " + ex.getRequestURI().getPath());
        }
        String jwt = ex.getRequestHeaders().getFirst("Authorization");
        if (jwt == null || !tokens.containsKey(jwt)) {
            throw new HttpError(401, "not logged in");
        }
        switch (call) {
            case "Jobs":
                expect(method, "GET");
                return jobsJson;
            case "StartDataTransactionNoProcess":
                expect(method, "GET");
                return startTransaction(q.get("JobUuid"));
            case "Image":
                expect(method, "POST");
                return storeImage(transaction(q), q.get("ImgFilename"), in);
            case "Batch":
                expect(method, "POST");
                return storeBatch(transaction(q), q.get("StepActivity"), in);
            case "RollbackDataTransaction":
                expect(method, "GET");
                return rollback(q);
            default: // RunDbAction
                expect(method, "POST");
                return runDbAction(parse(in));
        }
    }

    private Object login(Map<String, String> form) {
        Map<String, Object> user = users.get(form.get("username"));
        if (user == null || !String.valueOf(user.get("password")).equals(form.get("password"))) {
            throw new HttpError(401, "wrong user name or password");
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String jwt = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(jwt, user);
        return object("jwt", jwt, "user", object("uuid", user.get("uuid"), "id", user.get("id"),
                "name", user.get("name"), "userName", user.get("userName")));
    }

    private Object startTransaction(String jobUuid) {
        if (!jobUuids.contains(jobUuid)) {
            throw new HttpError(400, "unknown JobUuid: " + jobUuid);
        }
        int n = sequence.incrementAndGet();
        Transaction t = new Transaction(n, 500 + n, 1000 + n, jobUuid);
        transactions.put(t.dtxnId, t);
        return object("procId", t.procId, "nodeId", t.nodeId, "dtxnId", t.dtxnId,
                "step", object("name", "Create batch", "activity", ACTIVITY_CREATE_BATCH));
    }

    private Object storeImage(Transaction t, String name, byte[] in) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new HttpError(400, "bad ImgFilename: " + name);
        }
        synchronized (t) {
            t.images.put(name, in);
        }
        save(t, name, in);
        return object("fileName", name, "size", in.length);
    }

    private Object storeBatch(Transaction t, String stepActivity, byte[] in) {
        Map<String, Object> envelope = parse(in);
        if (!"1.1".equals(envelope.get("version")) || list(envelope.get("batch")).isEmpty()) {
            throw new HttpError(400, "expected {\"version\":\"1.1\",\"batch\":[...]}");
        }
        List<String> fileNames = new ArrayList<>();
        for (Object b : list(envelope.get("batch"))) {
            collectPageFiles(map(b), fileNames);
            for (Object folder : list(map(b).get("folder"))) {
                collectPageFiles(map(folder), fileNames);
            }
        }
        synchronized (t) {
            List<String> missing = new ArrayList<>();
            for (String f : fileNames) {
                if (!t.images.containsKey(f)) {
                    missing.add(f == null ? "(page without fileName)" : f);
                }
            }
            if (!missing.isEmpty()) {
                throw new HttpError(400, "images not uploaded in transaction " + t.dtxnId + ": " + missing);
            }
            t.batches.add(new BatchPost(stepActivity, new String(in, StandardCharsets.UTF_8)));
            save(t, "batch-" + t.batches.size() + ".json", in);
        }
        return object("pages", fileNames.size());
    }

    private void collectPageFiles(Map<String, Object> node, List<String> out) {
        for (Object doc : list(node.get("document"))) {
            for (Object page : list(map(doc).get("page"))) {
                out.add((String) map(page).get("fileName"));
            }
        }
    }

    private Object rollback(Map<String, String> q) {
        Transaction t = transactions.remove(intParam(q, "ProcTrxId"));
        File dir = storageDir;
        if (t != null && dir != null) {
            File[] files = new File(dir, "txn-" + t.dtxnId).listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
            new File(dir, "txn-" + t.dtxnId).delete();
        }
        return object("rolledBack", t != null);
    }

    /** Answers the lookup rows whose key column equals the search value (case-insensitive). */
    private Object runDbAction(Map<String, Object> request) {
        Object table = lookup.get(request.get("dbActionUuid"));
        if (table == null) {
            throw new HttpError(400, "unknown dbActionUuid: " + request.get("dbActionUuid"));
        }
        Map<String, Object> tbl = map(table);
        String searchField = (String) tbl.get("searchField");
        String fieldName = null, value = null;
        for (Object fv : list(request.get("fieldValue"))) {
            String name = (String) map(fv).get("fieldName");
            if (fieldName == null || name != null && name.equalsIgnoreCase(searchField)) {
                fieldName = name;
                value = (String) map(fv).get("value");
            }
        }
        String keyColumn = tbl.containsKey("keyColumn") ? (String) tbl.get("keyColumn") : fieldName;
        List<Object> columns = list(tbl.get("column"));
        int key = -1;
        for (int i = 0; i < columns.size(); i++) {
            if (String.valueOf(map(columns.get(i)).get("name")).equalsIgnoreCase(keyColumn)) {
                key = i;
            }
        }
        List<Object> rows = new ArrayList<>();
        for (Object row : list(tbl.get("row"))) {
            List<Object> cells = list(map(row).get("value"));
            if (value != null && key >= 0 && key < cells.size() && value.equalsIgnoreCase(String.valueOf(cells.get(key)))) {
                rows.add(row);
            }
        }
        return object("column", columns, "row", rows);
    }

    // =========================================================================

    private Transaction transaction(Map<String, String> q) {
        Transaction t = transactions.get(intParam(q, "ProcTrxId"));
        if (t == null || t.procId != intParam(q, "ProcessId")) {
            throw new HttpError(400, "unknown transaction: ProcessId=" + q.get("ProcessId") + " ProcTrxId=" + q.get("ProcTrxId"));
        }
        return t;
    }

    private void save(Transaction t, String name, byte[] data) {
        File dir = storageDir;
        if (dir == null) {
            return;
        }
        File txnDir = new File(dir, "txn-" + t.dtxnId);
        try {
            Files.createDirectories(txnDir.toPath());
            Files.write(new File(txnDir, name).toPath(), data);
        } catch (IOException e) {
            throw new HttpError(500, "cannot store " + name + ": " + e);
        }
    }

    private static void expect(String method, String wanted) {
        if (!method.equals(wanted)) {
            throw new HttpError(405, "use " + wanted);
        }
    }

    private static int intParam(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(q.get(name));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad " + name + ": " + q.get(name));
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null) {
            return params;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                throw new HttpError(400, "bad parameter: " + pair);
            }
        }
        return params;
    }

    private Map<String, Object> parse(byte[] json) {
        try {
            return map(genson.deserialize(new String(json, StandardCharsets.UTF_8), Map.class));
        } catch (RuntimeException e) {
            throw new HttpError(400, "bad JSON: " + e.getMessage());
        }
    }

    private Map<String, Object> readJson(File file) throws IOException {
        return parse(Files.readAllBytes(file.toPath()));
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.<String, Object>emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    /** An ordered JSON object from alternating keys and values. */
    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> error(String message) {
        return object("error", message);
    }

    // =========================================================================

    /** Usage: StandInServer [port (8080, 0 = any)] [dataDir (stubs/server)] [storageDir]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server");
        final StandInServer server = new StandInServer(port, dataDir);
        if (args.length > 2) {
            server.setStorageDir(new File(args[2]));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.start();
        System.out.println("Stand-in server listening on " + server.getUrl() + BASE
                + " (users: " + server.users.keySet() + ", data: " + dataDir.getAbsolutePath() + ")");
    }
}
