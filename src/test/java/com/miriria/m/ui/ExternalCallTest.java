/*
 * Robolectric tests of the app when a web page calls it: a miriria-capture URL is resolved through
 * the manifest's VIEW filter and opens DocViewerActivity on a transactional batch. Opening the
 * viewer sets GlobalState.trxWebServer listening on the loopback address. The tests talk to it
 * with a real HttpURLConnection, use the task id returned by /InitializeTask, and read JSON
 * answers with Genson. Pages come in as the camera would deliver them: a JPEG is written into the
 * camera's base directory and newImage is called. The checks cover settings from the URL
 * overriding the trx_ preferences, the status and image answers, terminateTask, port fallback,
 * refusal of unknown jobs, paths and tasks, and the server closing when the viewer is destroyed.
 */
package com.miriria.m.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;

import com.miriria.m.AppContext;
import com.miriria.m.GlobalState;
import com.miriria.m.ImageColorMode;
import com.miriria.m.R;
import com.miriria.m.StandIn;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Page;
import com.miriria.m.run.AppConfig;
import com.owlike.genson.Genson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * External calls: a web page opens the viewer with a miriria-capture URL and, with a real HTTP
 * client, collects the captured pages from the app's local web server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalCallTest {

    /**
     * Every test starts after StandIn.newProcess with a logged-in user.
     */
    @Before
    public void loggedIn() throws Exception {
        StandIn.newProcess();
        StandIn.loginDemo();
    }

    /** The viewer as the system starts it for the URL: the manifest's VIEW filter picks it. */
    static ActivityController<DocViewerActivity> open(String url) {
        // setup() takes the viewer through create, start and resume, as a launch from the URL
        // would.
        return Robolectric.buildActivity(DocViewerActivity.class, intent(url)).setup();
    }

    static Intent intent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager matches the intent against the manifest's filters. The explicit
        // class set next is whatever activity it picks, so a wrong filter sends the test
        // elsewhere.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
    }

    /** GET on the running server: the status code and the body. */
    static Object[] get(String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + GlobalState.trxWebServer.getListeningPort() + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        int code = c.getResponseCode();
        // For 4xx and 5xx codes HttpURLConnection throws from getInputStream, so those bodies are
        // read from the error stream. The "\A" delimiter makes next() return the whole body as one
        // token.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return new Object[]{code, new Scanner(in, "UTF-8").useDelimiter("\\A").next()};
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(String path) throws Exception {
        Object[] r = get(path);
        // The body is the assertion message, so a failed call shows what the server answered.
        assertEquals(r[1].toString(), 200, r[0]);
        return new Genson().deserialize(r[1].toString(), Map.class);
    }

    /** A page as the camera hands it to the viewer: a light sheet on a dark background. */
    static File capture(DocViewerActivity viewer, String prefix, int w, int h) throws Exception {
        // The camera is opened from the menu first. Its IData is then taken from the viewer's
        // global state, and its base directory receives the file.
        shadowOf(viewer).clickMenuItem(R.id.action_camera);
        CameraPreviewActivity.IData camera = (CameraPreviewActivity.IData)
                viewer.getGlobalState().getIData(CameraPreviewActivity.class);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // A dark sheet with a white rectangle inset by an eighth of each side: for 400 x 600 it
        // runs from (50, 75) to (350, 525).
        new Canvas(bmp).drawRect(w / 8, h / 8, w * 7 / 8, h * 7 / 8, paint);
        File file = new File(camera.getBaseDir(), Page.getTemplateFileName(prefix, true));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Announces the new page in GRAY mode with no extra values, as the camera does after
        // writing its file.
        camera.newImage(prefix, ImageColorMode.GRAY, new HashMap<String, String>());
        return file;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aUrlOpensTheViewerOnANewTransactionalBatchWithTheUrlsSettings() throws Exception {
        // These trx_ preferences are written before the cold start. The URL overrides colour mode
        // and deskew, and the filtering screen keeps its preference.
        prefs().edit().putString("trx_image_color_mode", "BW").putBoolean("trx_want_deskew", true)
                .putBoolean("trx_show_filtering_screen", true).commit();
        StandIn.newProcess();   // the page starts the app from cold
        DocViewerActivity viewer = open("miriria-capture://task?job=Invoices&camColorMode=gray&camDeskew=false").get();

        assertTrue(GlobalState.isExternalCall());
        Batch batch = GlobalState.getCurrentBatch();
        assertEquals(batch.getName(), viewer.getTitle().toString());
        // The job named in the URL becomes the batch's original job.
        assertEquals("10000000-0000-4000-8000-000000000001", batch.getOrigJobUuid());
        // A transactional batch lives under the transactional root, in a folder named by its uuid.
        assertEquals(new File(AppConfig.getRootDirForTransactional(), batch.getUuid()), batch.getBatchFolder());
        assertEquals(ImageColorMode.GRAY, AppContext.getImageColorModeToUse(true));
        assertFalse(AppContext.getWantDeskewToUse(true));
        assertTrue(AppContext.getShowFilteringScreenToUse(true));   // not in the URL: the trx_ preference
        // 19023 is the port taken when it is free. The root path then answers with the text
        // "Error: not supported".
        assertEquals(19023, GlobalState.trxWebServer.getListeningPort());
        assertEquals("Error: not supported", get("/")[1]);
    }

    @Test
    public void theCallerSeesThePagesAsTheyAreCapturedAndFetchesThem() throws Exception {
        DocViewerActivity viewer = open("miriria-capture://task?job=Invoices").get();
        String task = (String) json("/InitializeTask").get("taskID");
        // Before any capture, the status of the new task lists no images.
        assertEquals(0, ((List<?>) json("/getStatus?taskID=" + task).get("images")).size());

        File file = capture(viewer, "p1", 400, 600);
        // Waits until the page's width is known, so the status below already describes the
        // processed page.
        StandIn.waitUntil(() -> GlobalState.getCurrentBatch().getLastDocument().getPages().get(0).getImageWidth() > 0);
        Map<String, Object> status = json("/getStatus?taskID=" + task);
        assertEquals(false, status.get("isFinished"));
        Map<?, ?> image = (Map<?, ?>) ((List<?>) status.get("images")).get(0);
        // Genson reads untyped JSON integers as Long, hence 400L rather than 400.
        assertEquals(400L, image.get("width"));
        assertEquals(600L, image.get("height"));
        assertEquals("GRAY", image.get("colorMode"));
        assertNotNull(image.get("modified"));
        String page = "&pageUUID=" + image.get("pageUUID");

        // Without a width, getImage returns the captured file byte for byte.
        byte[] raw = Base64.decode((String) json("/getImage?taskID=" + task + page).get("imgBase64"), Base64.DEFAULT);
        assertArrayEquals(Files.readAllBytes(file.toPath()), raw);
        // With width=100 the image is scaled with its ratio kept: 400 x 600 becomes 100 x 150.
        byte[] jpeg = Base64.decode((String) json("/getImage?taskID=" + task + page + "&width=100").get("imgBase64"), Base64.DEFAULT);
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(100, thumb.getWidth());
        assertEquals(150, thumb.getHeight());

        // Upload marks the task finished instead of sending anything.
        shadowOf(viewer).clickMenuItem(R.id.action_upload);   // the user is done
        assertEquals(true, json("/getStatus?taskID=" + task).get("isFinished"));
        // A task id other than the current one gets 404 from both endpoints.
        assertEquals(404, get("/getStatus?taskID=other")[0]);
        assertEquals(404, get("/getImage?taskID=other" + page)[0]);
    }

    @Test
    public void terminateTaskDeletesTheBatchClosesTheViewerAndReturnsToTheCaller() throws Exception {
        // MainActivity is built first, so the app's own run is there once the external call ends.
        Robolectric.buildActivity(MainActivity.class).setup();
        // popupCaller=true is what makes the viewer move its task to the back when it closes.
        ActivityController<DocViewerActivity> c = open("miriria-capture://task?popupCaller=true");
        capture(c.get(), "p1", 200, 300);
        File folder = GlobalState.getCurrentBatch().getBatchFolder();
        int port = GlobalState.trxWebServer.getListeningPort();
        String task = (String) json("/InitializeTask").get("taskID");

        // terminateTask deletes the batch folder before it answers. The viewer finishes later,
        // hence the wait.
        assertEquals("OK", get("/terminateTask?taskID=" + task)[1]);
        assertFalse(folder.exists());
        StandIn.waitUntil(c.get()::isFinishing);
        // Destroying the viewer closes the server, so connecting to its old port is refused.
        c.pause().stop().destroy();
        assertTrue(shadowOf(c.get()).isTaskMovedToBack());
        assertFalse(GlobalState.isExternalCall());   // the app's own run is on top again
        try {
            new Socket("127.0.0.1", port).close();
            fail("the server still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void cameraSettingsDuringAnExternalCallAreTheTrxSettings() throws Exception {
        DocViewerActivity viewer = open("miriria-capture://task").get();
        shadowOf(viewer).clickMenuItem(R.id.action_camera);
        // Created, not started: starting opens the device's camera.
        CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class,
                shadowOf(viewer).getNextStartedActivity()).create().get();
        ArrayList<View> button = new ArrayList<>();
        // The settings button is found by its content description, the string cap_settings.
        camera.getWindow().getDecorView().findViewsWithText(button, camera.getString(R.string.cap_settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();

        Intent next = shadowOf(camera).getNextStartedActivity();
        SettingsTrxActivity settings = Robolectric.buildActivity(SettingsTrxActivity.class, next).setup().get();
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // During an external call the settings screen shows the trx_ keys and not the plain ones.
        assertNotNull(f.findPreference("trx_want_deskew"));
        assertNull(f.findPreference("want_deskew"));
    }

    @Test
    public void theServerTakesTheFirstFreePort() throws Exception {
        // Holding 19023 on the loopback address forces the server onto 12543. On that port the
        // root path answers 404. The try-with-resources frees 19023 afterwards.
        try (ServerSocket taken = new ServerSocket(19023, 50, InetAddress.getByName("127.0.0.1"))) {
            open("miriria-capture://task");
            assertEquals(12543, GlobalState.trxWebServer.getListeningPort());
            assertEquals(404, get("/")[0]);
        }
    }

    @Test
    public void urlValuesOverrideOnlyWhenValidAndNamesIgnoreCase() throws Exception {
        prefs().edit().putString("trx_image_color_mode", "GRAY").putBoolean("trx_want_deskew", false)
                .putBoolean("photo_show_filtering_screen", true).commit();
        // Names match in any case. The invalid values purple and maybe leave the GRAY and false
        // preferences in force. The valid bw and 0 override, and 0 turns off a filtering screen
        // the preference had on.
        open("miriria-capture://task?CAMCOLORMODE=purple&camDeskew=maybe&phoColorMode=bw&PhoFiltering=0");
        assertEquals(ImageColorMode.GRAY, AppContext.getImageColorModeToUse(true));
        assertFalse(AppContext.getWantDeskewToUse(true));
        // As the asserts pair them, the argument true reads the cam values and false the pho
        // values.
        assertEquals(ImageColorMode.BW, AppContext.getImageColorModeToUse(false));
        assertFalse(AppContext.getShowFilteringScreenToUse(false));
    }

    @Test
    public void aUrlForAJobTheAccountLacksOpensNothing() throws Exception {
        // finished in onCreate, so the system never shows it
        DocViewerActivity viewer = Robolectric.buildActivity(DocViewerActivity.class,
                intent("miriria-capture://task?job=Payroll")).create().get();
        assertTrue(viewer.isFinishing());
        assertEquals(viewer.getString(R.string.trx_no_job), ShadowToast.getTextOfLatestToast());
        assertNull(GlobalState.trxWebServer);

        // Without a login, even a URL naming no job finishes the viewer.
        AppConfig.logout();
        assertTrue(Robolectric.buildActivity(DocViewerActivity.class, intent("miriria-capture://task")).create().get().isFinishing());
        assertNull(GlobalState.trxWebServer);
    }

    @Test
    public void aRecreatedViewerStaysInTheExternalCall() throws Exception {
        ActivityController<DocViewerActivity> c = open("miriria-capture://task");
        int port = GlobalState.trxWebServer.getListeningPort();
        // After a recreate the viewer still belongs to the external call: upload sets
        // trxIsFinished.
        c.recreate();
        shadowOf(c.get()).clickMenuItem(R.id.action_upload);
        assertTrue(GlobalState.trxIsFinished);   // nothing goes to the server

        // Finishing and then destroying the viewer closes the server.
        c.get().finish();
        c.pause().stop().destroy();
        try {
            new Socket("127.0.0.1", port).close();
            fail("the server still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void theServerRefusesUnknownPathsAndTasks() throws Exception {
        DocViewerActivity viewer = open("miriria-capture://task").get();
        // Before /InitializeTask there is no task, and getStatus answers 500. An unknown path
        // answers 404.
        assertEquals(500, get("/getStatus?taskID=x")[0]);   // no task yet
        assertEquals(404, get("/other")[0]);
        json("/InitializeTask");
        // terminateTask with a wrong id still answers "OK" but leaves the viewer open and the
        // batch folder in place.
        assertEquals("OK", get("/terminateTask?taskID=other")[1]);
        StandIn.waitUntil(() -> true);
        assertFalse(viewer.isFinishing());
        assertTrue(GlobalState.getCurrentBatch().getBatchFolder().exists());
    }
}
