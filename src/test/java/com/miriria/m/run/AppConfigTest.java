/*
 * Tests AppConfig's session handling (login, saving, restoring at a new start, logout and a
 * refused login), the job refresh callback, saving and loading a batch on disk, and a few model
 * utilities: job backup, setting a long id, replacing entities inside nested lists, and deleting
 * temp folders. Each test gets a new base directory in dir, so restartApp(dir) acts as a new start
 * of the app on the same files. The public static helpers newBatch and addPage build a batch with
 * a chosen document class and form type, plus page images on disk; RemoteTest uses them as well.
 */
package com.miriria.m.run;

import com.miriria.m.StandIn;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Job;
import com.miriria.m.model.Page;
import com.miriria.m.model.SessionInfo;
import com.miriria.m.model.Unique;
import com.miriria.m.model.index.DocumentClass;
import com.miriria.m.model.index.Field;
import com.miriria.m.model.index.FolderClass;
import com.miriria.m.model.index.FormType;
import com.miriria.m.model.meta.EntityPropertySetters;
import com.miriria.m.model.meta.ObjectScanner;
import com.miriria.m.network.RestException;
import com.miriria.m.util.Callback;
import com.miriria.m.util.FileUtils;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import server.StandInServer;

import static org.junit.Assert.*;

public class AppConfigTest {

    StandInServer server;
    File dir;

    @Before
    public void freshApp() throws Exception {
        server = StandIn.server();
        dir = StandIn.newBaseDir();
        StandIn.restartApp(dir);
    }

    @Test
    public void loginSavesTheSessionThatANewStartRestoresAndLogoutClears() throws Exception {
        AppConfig.login(server.getUrl(), "demo", "demo", "A.test.1");
        assertEquals("Demo User", AppConfig.getUser().getName());
        assertEquals("Invoices", AppConfig.getJobs().get(0).getName());

        // The restart reads the saved session back, so the user's uuid and the job's two document
        // classes come from disk, not from the server.
        StandIn.restartApp(dir);
        assertTrue(AppConfig.savedSessionExists());
        assertEquals("0c1d2e3f-0000-4000-8000-000000000001", AppConfig.getUser().getUuid());
        assertEquals(2, AppConfig.getJobs().get(0).getDocumentClasses().size());

        // Logout clears the user in memory, and after another restart no saved session is found.
        AppConfig.logout();
        assertNull(AppConfig.getUser());
        StandIn.restartApp(dir);
        assertFalse(AppConfig.savedSessionExists());
    }

    @Test
    public void aSessionSavedBeforeItsJobsIsRestored() throws Exception {
        AppConfig.login(server.getUrl(), "demo", "demo", "A.test.1");
        // A SessionInfo holding only the auth info, with no jobs. It is persisted to another
        // directory and must restore with the user name intact.
        SessionInfo session = new SessionInfo();
        session.setAuthInfo(AppConfig.getRemote().getAuthInfo());
        File other = StandIn.newBaseDir();
        session.persist(other);
        assertEquals("demo", SessionInfo.restore(other).getAuthInfo().getUser().getUserName());
    }

    @Test
    public void wrongPasswordIsRefusedAndNoSessionIsSaved() throws Exception {
        try {
            AppConfig.login(server.getUrl(), "demo", "wrong", "A.test.1");
            fail("login must fail");
        } catch (RestException e) {
            // The refused login surfaces as a RestException carrying the HTTP code 401.
            assertEquals(401, e.getResponseCode());
        }
        assertFalse(AppConfig.savedSessionExists());
    }

    @Test
    public void refreshJobsHandsTheServersJobsToTheCallback() throws Exception {
        AppConfig.login(server.getUrl(), "demo", "demo", "A.test.1");
        Thread.sleep(200); // the login itself does not start a refresh; a start-up one may still run
        // The callback may run on another thread, so the latch and the AtomicReference carry the
        // result to the test thread. The 10-second await fails the test instead of letting it
        // hang.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<List<Job>> got = new AtomicReference<>();
        AppConfig.refreshJobs(new Callback<List<Job>>() {
            @Override
            public void callback(List<Job> result) {
                got.set(result);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, got.get().size());
        assertEquals("10000000-0000-4000-8000-000000000001", got.get().get(0).getUuid());
        // After the refresh, the time of the last job update has been set.
        assertTrue(AppConfig.getLastJobsUpdate() > 0);
    }

    @Test
    public void aBatchWithPagesIsSavedAndLoadedBack() throws Exception {
        AppConfig.login(server.getUrl(), "demo", "demo", "A.test.1");
        Batch batch = newBatch(AppConfig.getJobs().get(0), "Invoice", "Supplier invoice");
        addPage(batch, "1");
        addPage(batch, "2");
        batch.saveToLocalFile();

        List<Batch> loaded = AppConfig.loadBatchesFromDisk(false);
        assertEquals(1, loaded.size());
        Batch b = loaded.get(0);
        // The batch read back equals the one saved, and it keeps its form type, page count and
        // file names.
        assertEquals(batch, b);
        assertEquals("Supplier invoice", b.getLastDocument().getFormType().getName());
        assertEquals(2, b.getPages().size());
        assertEquals("2.original.jpeg", b.getPages().get(1).getFileName());
        // With true, the same saved batch is not returned.
        assertTrue(AppConfig.loadBatchesFromDisk(true).isEmpty());
    }

    @Test
    public void aJobBackupKeepsTheFolderClassesItWasTakenWith() {
        Job job = new Job();
        job.getFolderClasses().add(new FolderClass());
        // The backup is taken before the list is cleared; keeping one folder class shows that it
        // does not share the job's list.
        Job backup = job.backup();
        job.getFolderClasses().clear();
        assertEquals(1, backup.getFolderClasses().size());
    }

    /**
     * The id setter takes a long while getId narrows to int, so the field is read directly in the
     * test.
     */
    public static class LongIdEntity implements Unique {
        long id;
        public int getId() { return (int) id; }
        public void setId(long id) { this.id = id; }
    }

    @Test
    public void aLongIdIsSetWholeEachTime() {
        LongIdEntity entity = new LongIdEntity();
        // Both ids are above Integer.MAX_VALUE (2147483647). The second call must overwrite the
        // first completely, leaving 5000000001 in the field.
        EntityPropertySetters.setId(entity, 5000000000L);
        EntityPropertySetters.setId(entity, 5000000001L);
        assertEquals(5000000001L, entity.id);
    }

    /**
     * Entities two list levels deep, to check that the scanner walks into nested lists.
     */
    static class Shelf {
        List<List<Field>> rows = new ArrayList<>();
    }

    @Test
    public void entitiesInNestedListsAreReplacedByTheSourcesOnes() {
        Field field = new Field();
        Shelf shelf = new Shelf();
        // The row holds a backup of the field, which is a different object from the source field;
        // after the scan it must be the source field itself.
        shelf.rows.add(new ArrayList<>(Collections.singletonList(field.backup())));
        ObjectScanner.replaceUuidEntityEqualObjects(shelf, Collections.singletonList(field));
        assertSame(field, shelf.rows.get(0).get(0));
    }

    @Test
    public void deletingATempDirSparesASiblingWhoseNameStartsTheSame() throws Exception {
        // "tmpdata" begins with the same letters as "tmp" but is not inside it.
        File tmp = new File(dir, "tmp"), sibling = new File(dir, "tmpdata");
        assertTrue(new File(tmp, "a").mkdirs() && new File(sibling, "b").mkdirs());
        String old = System.getProperty("java.io.tmpdir");
        // Temp-folder checks are made against java.io.tmpdir, so it is pointed at dir/tmp for this
        // test and restored in the finally block, which keeps it from leaking into other tests.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        try {
            // The sibling is refused with false, and its contents stay.
            assertFalse(FileUtils.deleteTempDir(sibling));
            assertTrue(new File(sibling, "b").exists());
            // tmp/a lies inside the temp folder, so it is deleted.
            assertTrue(FileUtils.deleteTempDir(new File(tmp, "a")));
        } finally {
            System.setProperty("java.io.tmpdir", old);
        }
    }

    public static Batch newBatch(Job job, String docClass, String formType) {
        // The form type is set only if a document class with the given name has a form type with
        // the given name; otherwise the last document keeps whatever createBatch gave it.
        Batch batch = job.createBatch();
        for (DocumentClass dc : job.getDocumentClasses()) {
            if (!dc.getName().equals(docClass)) continue;
            for (FormType ft : dc.getFormTypes()) {
                if (ft.getName().equals(formType)) batch.getLastDocument().setFormType(ft);
            }
        }
        // The batch is named after the form type, such as "Supplier invoice".
        batch.setName(formType);
        return batch;
    }

    public static Page addPage(Batch batch, String id) throws Exception {
        // For id "2" this gives "2.original.jpeg", the name the load test checks.
        String name = Page.getTemplateFileName(id, true);
        // The file's bytes are "image " plus the id; the upload test compares the server's copy of
        // page 2 to "image 2".
        java.nio.file.Files.write(new File(batch.getBatchFolder(), name).toPath(), ("image " + id).getBytes());
        Page page = new Page();
        page.setPrefix(id);
        // The original, current and source names all point to the same written file.
        page.setOrigFileName(name);
        page.setFileName(name);
        page.setSourceName(name);
        batch.getLastDocument().add(page);
        return page;
    }
}
