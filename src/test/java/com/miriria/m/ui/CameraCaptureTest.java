/*
 * Robolectric tests of taking pictures with the camera screen, run with shadowed camera, camera
 * profile, surface view and geocoder. CameraSession opens a new document and starts the preview,
 * ShadowDeviceCamera.pointAt sets the scene the camera sees (a page or bare desk), and runUntil
 * drives the clock until the asynchronous capture produces a page. The tests check the saved
 * original and the deskewed page, auto-capture and its outline, the fallback to manual deskewing,
 * the filtering screen, and the GPS properties. Other tests call the edge detection and the
 * ImageWorker directly with PictureData. brightness, outlined and waited are shared checks used by
 * several tests.
 */
package com.miriria.m.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.miriria.m.AppContext;
import com.miriria.m.FetchAddressIntentService;
import com.miriria.m.GlobalState;
import com.miriria.m.ImageColorMode;
import com.miriria.m.ImageWorker;
import com.miriria.m.PaperEdgeOverlayView;
import com.miriria.m.R;
import com.miriria.m.StandIn;
import com.miriria.m.camera.EdgesOverlayManager;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Page;
import com.miriria.m.opencv.OpenCVUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shadows.ShadowDeviceCamera;
import shadows.ShadowDeviceCameraProfile;
import shadows.ShadowDeviceGeocoder;
import shadows.ShadowDeviceSurfaceView;

import static com.miriria.m.ui.CameraSession.device;
import static com.miriria.m.ui.CameraSession.lastPage;
import static com.miriria.m.ui.CameraSession.runUntil;
import static com.miriria.m.ui.CameraSession.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Taking pictures with the camera screen and what becomes of them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceCameraProfile.class, ShadowDeviceSurfaceView.class,
        ShadowDeviceGeocoder.class})
public class CameraCaptureTest {

    @Test
    public void newDocumentOpensTheCameraAndTheShutterReturnsTheDeskewedPageToTheViewer() throws Exception {
        CameraSession s = new CameraSession(true).newDocument().previewing();
        assertNotNull(device().getPreviewDisplay());
        // A scene with a page on it; PageScene(false) shows no page.
        ShadowDeviceCamera.pointAt(new PageScene(true));
        s.shoot();
        // The picture is processed off the main thread, so the test drives the clock until the
        // page count reaches 1.
        runUntil(() -> s.pages() == 1);
        assertTrue(s.shutterSoundPlayed());

        Page page = lastPage();
        File dir = GlobalState.getCurrentBatch().getBatchFolder();
        Bitmap original = BitmapFactory.decodeFile(new File(dir, page.getOrigFileName()).getPath());
        Bitmap deskewed = BitmapFactory.decodeFile(new File(dir, page.getFileName()).getPath());
        // the whole picture, upright (the sensor lies sideways), and the page cut out of it
        Camera.Size picture = CameraSession.parameters().getPictureSize();
        // Width and height are swapped: a 1600x1200 picture is saved 1200 wide and 1600 high.
        assertEquals(picture.height, original.getWidth());
        assertEquals(picture.width, original.getHeight());
        // The cut-out is narrower than 80% of the original and taller than it is wide.
        assertTrue(deskewed.getWidth() < original.getWidth() * 0.8 && deskewed.getHeight() > deskewed.getWidth());
        // The whole picture includes the darker surroundings and averages below 180, while the
        // cut-out page averages above 220.
        assertTrue(brightness(original) < 180 && brightness(deskewed) > 220);
        // The batch file in the folder already lists the new page.
        assertEquals(1, Batch.loadFromLocalFolder(dir).getLastDocument().getPageCount());

        tap(CameraSession.button(s.camera, R.string.cap_finish));
        runUntil(s.camera::isFinishing);
    }

    /** Mean of the grey levels of a 10x10 grid of points. */
    static int brightness(Bitmap b) {
        int sum = 0;
        for (int i = 0; i < 100; i++) {
            // Sample k of 10 per axis lies at (2k+1)/20 of the size, the centre of each grid cell:
            // for an 800-wide image, x runs 40, 120, ... up to 760.
            int c = b.getPixel(b.getWidth() * (i % 10 * 2 + 1) / 20, b.getHeight() * (i / 10 * 2 + 1) / 20);
            // The grey level is the plain mean of the three channels, so at most 255; 100 samples
            // sum to at most 25500.
            sum += (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
        }
        return sum / 100;
    }

    @Test
    public void autoCaptureOutlinesThePageAndTakesItWithoutATap() throws Exception {
        CameraSession s = new CameraSession(true).newDocument().previewing();
        // The camera starts in auto-capture mode, which hides the shutter button.
        assertEquals(View.GONE, s.camera.findViewById(R.id.shutter_button).getVisibility());
        ShadowDeviceCamera.pointAt(new PageScene(true));
        View overlay = s.camera.findViewById(R.id.edge_overlay);
        // First the outline must appear while no page exists yet, then the page arrives without a
        // tap.
        runUntil(() -> s.pages() == 0 && outlined(overlay));
        runUntil(() -> s.pages() == 1);
        assertTrue(s.shutterSoundPlayed());
    }

    /**
     * The overlay is drawn over the page (a point near its middle, off the overlay's grid lines)
     * and not over the desk (the overlay's corner).
     */
    static boolean outlined(View overlay) {
        Bitmap bmp = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        // The overlay is drawn into a bitmap so its pixels can be read.
        overlay.draw(new Canvas(bmp));
        // For a 720x1280 overlay, the page point is (324, 512) and the desk point is (3, 1277),
        // three pixels in from the lower left corner.
        return Color.alpha(bmp.getPixel(bmp.getWidth() * 45 / 100, bmp.getHeight() * 40 / 100)) > 0
                && Color.alpha(bmp.getPixel(3, bmp.getHeight() - 3)) == 0;
    }

    /** The camera screen's edge detection on 640x480 preview frames, switched on. */
    static EdgesOverlayManager edgeDetection(List<Boolean> found) {
        // Loads OpenCV's native library, which the edge detection needs before it handles frames.
        OpenCVLoader.initDebug();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        EdgesOverlayManager edges = new EdgesOverlayManager(screen, new PaperEdgeOverlayView(screen, null));
        edges.setPreviewImageSize(640, 480);
        // Each detection result, found or not, is appended to the list.
        edges.setEdgesListener(found::add);
        edges.setEnabled(true);
        return edges;
    }

    @Test
    public void aFrameThatCannotBeConvertedDoesNotStopTheEdgeDetection() throws Exception {
        List<Boolean> found = new ArrayList<>();
        EdgesOverlayManager edges = edgeDetection(found);
        // A 640x480 NV21 frame needs 640*480*3/2 = 460800 bytes, so 100 bytes cannot be converted.
        edges.onPreviewFrame(new byte[100], null);   // not a 640x480 frame
        byte[] frame = new PageScene(true).nv21(640, 480);
        // Good frames are fed repeatedly until one reports a page. This can only pass if the bad
        // frame left the detection running.
        runUntil(() -> {
            edges.onPreviewFrame(frame, null);
            return found.contains(true);
        });
    }

    @Test
    public void aPreviewFrameBecomesThePictureTheCameraSees() {
        OpenCVLoader.initDebug();
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        OpenCVUtil.yuvToBmp(new PageScene(true).nv21(640, 480), 640, 480, bmp);
        // The page in the middle comes out strongly red, and the corner shows dark desk.
        assertTrue(Color.red(bmp.getPixel(320, 240)) > 200 && Color.red(bmp.getPixel(5, 5)) < 80);
    }

    @Test
    public void switchingToManualStopsAnAutoCaptureUnderWay() throws Exception {
        CameraSession s = new CameraSession(true).newDocument().previewing();
        ShadowDeviceCamera.pointAt(new PageScene(true));
        // The wait ends once an auto-capture is under way, seen either as the outline or as a
        // picture already taken.
        runUntil(() -> outlined(s.camera.findViewById(R.id.edge_overlay)) || s.shutterSoundPlayed());
        // Tapping the auto button switches to manual mode.
        tap(s.camera.findViewById(R.id.btn_auto));
        long end = System.currentTimeMillis() + 3000;
        // Three seconds of wall time, during which a capture still pending would have fired.
        runUntil(() -> System.currentTimeMillis() > end);
        assertFalse(s.shutterSoundPlayed());
        // In manual mode the shutter button is shown again.
        assertEquals(View.VISIBLE, s.camera.findViewById(R.id.shutter_button).getVisibility());
    }

    @Test
    public void aPictureWithoutAPageGoesToTheManualDeskewScreen() throws Exception {
        CameraSession s = new CameraSession(true).newDocument().previewing();
        ShadowDeviceCamera.pointAt(new PageScene(false));
        s.shoot();
        // With no page to cut out, the camera starts another screen instead of adding a page.
        runUntil(() -> shadowOf(s.camera).peekNextStartedActivity() != null);
        Intent next = shadowOf(s.camera).getNextStartedActivity();
        assertEquals(ImageDeskewActivity.class.getName(), next.getComponent().getClassName());
        // The deskew screen is told that the camera called it.
        assertEquals(AppContext.CALLING_IS_CAMERA, next.getStringExtra(AppContext.PREVIOUS_ACTIVITY_CLASS));
    }

    @Test
    public void withTheFilteringScreenOnThePictureIsFilteredBeforeItBecomesAPage() throws Exception {
        CameraSession s = new CameraSession(true);
        // The preference is set before newDocument opens the camera screen.
        AppContext.getPreferences().edit().putBoolean(AppContext.PREF_SHOW_FILTERING_SCREEN, true).commit();
        s.newDocument().previewing();
        ShadowDeviceCamera.pointAt(new PageScene(true));
        s.shoot();
        runUntil(() -> shadowOf(s.camera).peekNextStartedActivity() != null);
        // Starts the filtering screen from the intent the camera issued.
        ActivityController<ImageFilteringActivity> filtering = CameraSession.start(s.camera, ImageFilteringActivity.class);
        tap(CameraSession.button(filtering.get(), R.string.cap_accept));
        // accepted, it goes back to the camera, clearing the screens above it
        runUntil(() -> shadowOf(filtering.get()).peekNextStartedActivity() != null);
        Intent back = shadowOf(filtering.get()).getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), back.getComponent().getClassName());
        // The return intent clears the screens above the camera.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        filtering.get().finish();
        // Closing the filtering screen lets the camera finish adding the page.
        filtering.pause().stop().destroy();
        runUntil(() -> s.pages() == 1);
    }

    @Test
    public void theLocationOfAPictureGoesWithItsPage() throws Exception {
        CameraSession s = new CameraSession(true);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Stephansplatz 1");
        address.setAddressLine(1, "1010 Wien");
        // The geocoder will answer with this two-line address.
        ShadowDeviceGeocoder.knows(address);
        s.newDocument().previewing();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setAltitude(171);
        fix.setTime(1700000000000L);
        Context app = RuntimeEnvironment.getApplication();
        // Delivers a GPS location to the app before the shot.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowDeviceCamera.pointAt(new PageScene(true));
        s.shoot();
        runUntil(() -> {
            // the system runs the services the app starts
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                // Runs the address service on each started service intent, so the address lookup
                // finishes inside the test.
                Robolectric.buildIntentService(FetchAddressIntentService.class, service).create().startCommand(0, 1);
            }
            return s.pages() == 1;
        });
        Map<String, String> p = lastPage().getProperties();
        assertEquals("48.2082", p.get(Page.PROP_GPS_LATITUDE));
        assertEquals("16.3738", p.get(Page.PROP_GPS_LONGITUDE));
        // The altitude is a double, so 171 becomes "171.0".
        assertEquals("171.0", p.get(Page.PROP_GPS_ALTITUDE));
        // The location time is in milliseconds and the property is in seconds: 1700000000000 /
        // 1000 = 1700000000.
        assertEquals("1700000000", p.get(Page.PROP_GPS_TIMESTAMP));
        assertEquals("GPS", p.get(Page.PROP_GPS_PROCESSING_METHOD));
        // The address lines are joined with CR LF.
        assertEquals("Stephansplatz 1\r\n1010 Wien", p.get(Page.PROP_GPS_ADDRESS));
    }

    /** The image worker of a new process, with neither deskew nor filtering: pictures are saved. */
    static ImageWorker imageWorker() throws Exception {
        StandIn.newProcess();
        AppContext.init(RuntimeEnvironment.getApplication());
        ImageWorker.setupInstance(false, false, false, ImageColorMode.COLOR);
        return ImageWorker.getInstance();
    }

    // A portrait preview size passed to each addPicture call.
    static final Point PREVIEW = new Point(720, 1280);

    /** What wait threw (null: nothing), run on another thread while the clock runs. */
    static Throwable waited(Runnable wait) throws Exception {
        // A one-element array, so the lambda can store what it caught.
        Throwable[] thrown = {null};
        Thread t = new Thread(() -> {
            try {
                wait.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        t.start();
        // The clock is driven while the thread waits. Once isAlive returns false, the thread's
        // write to thrown[0] is visible here.
        runUntil(() -> !t.isAlive());
        return thrown[0];
    }

    @Test
    public void twoPicturesTakenOneAfterTheOtherAreEachSavedAsThemselves() throws Exception {
        File dir = StandIn.newBaseDir();
        PictureData page = new PictureData(dir, new PageScene(true).jpeg(800, 600));
        PictureData desk = new PictureData(dir, new PageScene(false).jpeg(800, 600));
        imageWorker().addPicture(dir, page, RuntimeEnvironment.getApplication(), PREVIEW);
        // Two pictures queued one after the other on the same worker, a page and a bare desk.
        ImageWorker.getInstance().addPicture(dir, desk, RuntimeEnvironment.getApplication(), PREVIEW);
        assertNull(waited(page::waitForOriginalSaved));
        assertNull(waited(desk::waitForOriginalSaved));
        // Each original must hold its own scene: the page's averages above 100 and the desk's
        // below 60.
        assertTrue(brightness(BitmapFactory.decodeFile(page.getOriginalFile().getPath())) > 100);
        assertTrue(brightness(BitmapFactory.decodeFile(desk.getOriginalFile().getPath())) < 60);
    }

    @Test
    public void aPictureThatCannotBeDecodedReportsItsFailure() throws Exception {
        File dir = StandIn.newBaseDir();
        // The bytes are not a JPEG, so decoding fails.
        PictureData pd = new PictureData(dir, "not a JPEG".getBytes());
        imageWorker().addPicture(dir, pd, RuntimeEnvironment.getApplication(), PREVIEW);
        assertNotNull(waited(pd::waitForPreview).getCause());   // the decode's failure, not the wait's time-out
    }

    @Test
    public void aPictureThatCannotBeWrittenReportsTheWriteError() throws Exception {
        File gone = new File(StandIn.newBaseDir(), "deleted");   // the folder is no more
        PictureData pd = new PictureData(gone, new PageScene(true).jpeg(800, 600));
        imageWorker().addPicture(gone, pd, RuntimeEnvironment.getApplication(), PREVIEW);
        // The folder does not exist, so writing the original fails with an IOException as the
        // cause.
        assertTrue(waited(pd::waitForOriginalSaved).getCause() instanceof IOException);
    }
}
