/*
 * Tests the client's network layer against the server returned by StandIn.server(): API version
 * choice, login, validation and list settings of index fields, database lookups, batch upload with
 * its per-page callback, a retry after a refused token, and rollback of an aborted upload. The
 * @Before method restarts the app in a new base directory, logs in, and saves a two-page batch in
 * the first job, built with the AppConfigTest helpers. Most tests work on that saved batch.
 * Progress plays the upload worker's per-page part and can throw on the second page to abort an
 * upload.
 */
package com.miriria.m.network;

import com.miriria.m.StandIn;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Document;
import com.miriria.m.model.Page;
import com.miriria.m.model.auth.RestVersions;
import com.miriria.m.model.index.DbAction;
import com.miriria.m.model.index.Field;
import com.miriria.m.model.index.FieldType;
import com.miriria.m.model.index.IndexClass;
import com.miriria.m.model.workflow.WFProcess;
import com.miriria.m.run.AppConfig;
import com.miriria.m.util.Serializer;

import org.junit.Before;
import org.junit.Test;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import server.StandInServer;

import static com.miriria.m.run.AppConfigTest.addPage;
import static com.miriria.m.run.AppConfigTest.newBatch;
import static org.junit.Assert.*;

public class RemoteTest {

    StandInServer server;
    Batch batch;

    @Before
    public void loggedInWithABatch() throws Exception {
        // The server is fetched first because the login on the next lines needs its URL.
        server = StandIn.server();
        // A new base directory per test, so the batch loaded in later tests is the one saved
        // below.
        StandIn.restartApp(StandIn.newBaseDir());
        AppConfig.login(server.getUrl(), "ada", "lovelace", "A.test.2");
        batch = newBatch(AppConfig.getJobs().get(0), "Invoice", "Supplier invoice");
        addPage(batch, "1");
        addPage(batch, "2");
        // The batch and its two page files are on disk before any test runs; the save-and-load
        // test and the upload read them from there.
        batch.saveToLocalFile();
    }

    /** What the upload worker does per page before the page is sent. */
    static class Progress implements BatchUploadProgress.Callback {
        /**
         * Counts the pages that reached the end of doPage; the upload test expects 2 for the
         * two-page batch.
         */
        int pages;
        /**
         * When set, doPage throws on the page whose 1-based position is 2, before it is counted.
         */
        boolean abortOnSecondPage;

        public void start() {}

        public void doPage(Page p, int current, int total) {
            if (abortOnSecondPage && current == 2) throw new BatchUploadProgress.AbortedException("abort");
            // The upload name is the page's file name, such as "1.original.jpeg", which the upload
            // test then finds in the envelope.
            p.setUploadFileName(p.getFileName());
            pages++;
        }

        public void doMeta() {}

        public void finish() {}
    }

    @Test
    public void theBasePathOfVersion10IsUsedWhenTheServerListsAnotherFirst() throws Exception {
        // This Remote puts a "2.0" entry before the server's own list, so the first version
        // offered is not the one the client must use. The login below succeeds only if
        // checkSupportedVersions picked version 1.0's base path rather than the first entry.
        Remote remote = new Remote() {
            @Override
            public RestVersions getRestApiVersions(String server) {
                RestVersions v = super.getRestApiVersions(server);
                v.getVersions().add(0, Serializer.deserialize("{\"version\":\"2.0\",\"basePath\":\"/server/rest/v2\"}",
                        RestVersions.ApiVersion.class));
                return v;
            }
        };
        remote.checkSupportedVersions(server.getUrl());
        assertEquals("Ada Admin", remote.login(server.getUrl(), "ada", "lovelace", "A.test.2").getUser().getName());
    }

    @Test
    public void indexValuesAreValidatedAndReadBack() {
        Document doc = batch.getLastDocument();
        Field invoiceNo = doc.getIndexClass().getFieldByName("InvoiceNo");
        Field amount = doc.getIndexClass().getFieldByName("Amount");
        assertTrue(doc.isAtLeastOneFieldEmptyOrInvalid(true));   // the required number is empty

        // "a lot" is not a number, so the Amount field rejects it, while "12.5" passes.
        assertFalse(amount.isValid("a lot"));
        assertTrue(amount.isValid("12.5"));
        doc.setFieldValue(invoiceNo, "4711");
        doc.setFieldValue(amount, "12.5");
        // With the invoice number and the amount both set, no field is left empty or invalid.
        assertFalse(doc.isAtLeastOneFieldEmptyOrInvalid(true));
        assertEquals("4711", doc.getFieldValue(invoiceNo));
    }

    @Test
    public void aRegexOnAFieldThatIsNoListHoldsAfterLoading() {
        // Field type "t1" is a plain CHAR type with no list settings, and the Code field refers to
        // it by fieldTypeUuid. The regex [0-9]+ on the field must still apply after deserializing:
        // "4711" matches and "ab" does not.
        Serializer.MiriRia loaded = Serializer.deserialize("{\"fieldType\":[{\"uuid\":\"t1\",\"dataType\":\"CHAR\"}],"
                + "\"documentClass\":[{\"field\":[{\"name\":\"Code\",\"fieldTypeUuid\":\"t1\","
                + "\"regexValidation\":[{\"pattern\":\"[0-9]+\"}]}]}]}", Serializer.MiriRia.class);
        Field code = loaded.documentClasses.get(0).getFieldByName("Code");
        assertTrue(code.isValid("4711"));
        assertFalse(code.isValid("ab"));
    }

    @Test
    public void aListTypeDropsOnlyRepeatedItems() {
        FieldType gates = new FieldType();
        gates.enableList(Arrays.asList("code", "label"), 0, 1);
        gates.addValue(Arrays.asList("10", "Gate a"));
        gates.addValue(Arrays.asList("11", "Gate B"));   // other data, but the same hash code
        gates.addValue(Arrays.asList("11", "Gate B"));
        // List.hashCode is 31 times the first item's hash plus the second's. "11" hashes one
        // higher than "10", which adds 31, and 'B' is 31 below 'a', so both lists hash alike. A
        // count of 2 means the third, truly equal item was dropped and the colliding one was kept.
        assertEquals(2, gates.getDistinctValues().size());
    }

    @Test
    public void aCopiedDateTypeLeavesTheOriginalsPattern() {
        FieldType date = batch.getLastDocument().getIndexClass().getFieldByName("InvoiceDate").getType();
        assertEquals("yyyy-MM-dd", date.getImpliedDateTimePattern());
        // The clone gets a new pattern; the next assertion requires that this change leaves the
        // original's pattern untouched.
        date.clone().setDateTimePattern("dd.MM.yyyy");
        assertEquals("yyyy-MM-dd", date.getImpliedDateTimePattern());
    }

    @Test
    public void aTimestampWithTheDefaultPatternIsStoredWithItsTime() {
        FieldType stamp = new FieldType();
        stamp.setDataType(FieldType.FieldDataType.TIMESTAMP);
        // The TIMESTAMP data type must map to java.sql.Types.TIMESTAMP and not DATE, so the time
        // of day is stored too.
        assertEquals(Types.TIMESTAMP, stamp.getSqlType());
    }

    @Test
    public void dbLookupAnswersTheMatchingRows() throws Exception {
        Document doc = batch.getLastDocument();
        // The first database action of the document's index class. Its search field is the key in
        // the values map passed to runDbAction.
        DbAction lookup = doc.getIndexClass().getDbActions().get(0);
        Field supplierNo = lookup.getSearchField();
        Map<Field, Object> values = new HashMap<>();

        values.put(supplierNo, "1001");
        // Supplier number "1001" matches exactly one row, and the name column is read from row 0.
        DbAction.ITable one = DbAction.getResponseAsTable(AppConfig.getRemote().runDbAction(lookup, values));
        assertEquals(1, one.getRowCount());
        assertEquals("ACME Ltd", one.getValueAt(0, "supplierName"));

        values.put(supplierNo, "2000");
        // "2000" matches three rows, and "9999" matches none: an empty result comes back as a
        // table with zero rows and does not throw.
        assertEquals(3, DbAction.getResponseAsTable(AppConfig.getRemote().runDbAction(lookup, values)).getRowCount());
        values.put(supplierNo, "9999");
        assertEquals(0, DbAction.getResponseAsTable(AppConfig.getRemote().runDbAction(lookup, values)).getRowCount());
    }

    @Test
    public void anIndexClassCopyAndBackupKeepTheirDbActions() {
        IndexClass form = new IndexClass();
        // A mutable list with one loaded action and one blank action, so both a filled and an
        // empty DbAction must survive the copies.
        form.setDbActions(new ArrayList<>(Arrays.asList(batch.getLastDocument().getIndexClass().getDbActions().get(0), new DbAction())));
        // A clone and a backup must both compare equal to the form, including its database
        // actions.
        assertTrue(form.clone().equalsWithIndexClass(form));
        assertTrue(form.backup().equalsWithIndexClass(form));
    }

    @Test
    public void uploadSendsEveryImageThenTheEnvelope() throws Exception {
        Progress progress = new Progress();
        AppConfig.getRemote().uploadBatch(batch, progress);

        // The transaction is found by the dtxnId that the upload left on the batch's process.
        StandInServer.Transaction trx = server.getTransaction(batch.getProcess().getDtxnId());
        assertEquals(2, progress.pages);
        // The server holds page 2's bytes exactly as addPage wrote them, under the page's file
        // name.
        assertArrayEquals("image 2".getBytes(), trx.getImages().get("2.original.jpeg"));
        assertEquals(1, trx.getBatches().size());
        // Exactly one envelope arrives, and it names the batch's uuid and the first page's file.
        String envelope = trx.getBatches().get(0).json;
        assertTrue(envelope.contains(batch.getUuid()));
        assertTrue(envelope.contains("\"fileName\":\"1.original.jpeg\""));
    }

    @Test
    public void aProcessWhoseStepHasParametersIsSavedWithTheBatch() throws Exception {
        // A process whose step carries a parameter list; saving the batch must not fail on the
        // nested parameters.
        batch.setProcess(Serializer.deserialize("{\"dtxnId\":7,\"step\":{\"name\":\"Create batch\","
                + "\"parameter\":[{\"name\":\"Queue\",\"value\":\"A\"}]}}", WFProcess.class));
        batch.saveToLocalFile();
        // The dtxnId of 7 survives the save and comes back with the batch read from disk.
        assertEquals(Integer.valueOf(7), AppConfig.loadBatchesFromDisk(false).get(0).getProcess().getDtxnId());
    }

    @Test
    public void aRefusedTokenMakesTheClientLogInAgainAndRetryOnce() throws Exception {
        // From here on, the server refuses the tokens it issued.
        server.expireTokens();
        AppConfig.getRemote().uploadBatch(batch, new Progress());

        assertEquals(1, server.getTransaction(batch.getProcess().getDtxnId()).getBatches().size());
        // The request log shows the refused first call (401). The single envelope above shows that
        // the client logged in again and the retried upload went through.
        assertTrue(server.getRequestLog().toString().contains("StartDataTransactionNoProcess 401"));
    }

    @Test
    public void anAbortedUploadRollsItsTransactionBack() throws Exception {
        Progress progress = new Progress();
        progress.abortOnSecondPage = true;
        try {
            AppConfig.getRemote().uploadBatch(batch, progress);
            fail("the upload must abort");
        } catch (BatchUploadProgress.AbortedException e) {
            // After the abort the batch has no process, but the exception carries it. Its
            // transaction stays on the server until rollbackDataTransaction removes it.
            assertNull(batch.getProcess());
            assertNotNull(server.getTransaction(e.process.getDtxnId()));
            AppConfig.getRemote().rollbackDataTransaction(e.process);
            assertNull(server.getTransaction(e.process.getDtxnId()));
        }
    }
}
