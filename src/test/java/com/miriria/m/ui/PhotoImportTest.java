/*
 * Robolectric tests of adding photos from the gallery to a new document. The viewer's Add photos
 * item is answered with one or more temporary JPEGs and the prologue screen is continued.
 * Depending on the photo preferences, the deskew screen, the filtering screen, both or neither
 * then follow before the page is saved. Each test starts from the fresh batch and viewer of the
 * @Before method, drives each screen through the Screens helpers and waits on the looper until the
 * document has its page. The expected sizes follow from the corners Screens.PAGE draws in the
 * synthetic photo.
 */
package com.miriria.m.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.miriria.m.AppContext;
import com.miriria.m.ImageColorMode;
import com.miriria.m.PaperEdgeOverlayView;
import com.miriria.m.PaperEdges;
import com.miriria.m.R;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoImportTest {

    Batch batch;
    DocViewerActivity viewer;

    /**
     * Runs before each test, so every test gets a new empty batch as the current one and a viewer
     * already created, started and resumed on it.
     */
    @Before
    public void viewerOfANewDocument() throws Exception {
        batch = Screens.currentBatch();
        viewer = Robolectric.buildActivity(DocViewerActivity.class).setup().get();
    }

    /** Picks the photos in the gallery and continues on the prologue screen. */
    private void importPhoto(Bitmap... photos) throws Exception {
        shadowOf(viewer).clickMenuItem(R.id.action_add_photos);
        Intent pick = shadowOf(viewer).getNextStartedActivity();
        // The viewer must ask the gallery for content and allow several items, as the multi-photo
        // test relies on.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The first photo always goes in the result's data; further photos are added as ClipData
        // items after a raw item holding that same first Uri.
        Intent picked = new Intent().setData(Uri.fromFile(Screens.jpeg(photos[0])));
        if (photos.length > 1) {
            picked.setClipData(ClipData.newRawUri(null, picked.getData()));
            for (int i = 1; i < photos.length; i++) {
                picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(Screens.jpeg(photos[i]))));
            }
        }
        // Hands the pick back as if the gallery returned it, which makes the viewer start the
        // prologue screen.
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, picked);
        Screens.Started<PhotoPrologueActivity> prologue = Screens.next(viewer, PhotoPrologueActivity.class);
        prologue.get().findViewById(R.id.prologue_continue).performClick();
        // returned() hands the prologue's result to the viewer, which then goes on to the next
        // screen or saves the page.
        prologue.returned();
    }

    @Test
    public void aPhotoIsDeskewedAlongItsFoundEdgesAndBecomesAPage() throws Exception {
        // With automatic deskew acceptance and the filtering screen turned off, the deskew screen
        // shows and the page is saved right after it is accepted.
        Screens.prefs(AppContext.PREF_PHOTO_ACCEPT_AUTO_DESKEW, false);
        Screens.prefs(AppContext.PREF_PHOTO_SHOW_FILTERING_SCREEN, false);
        importPhoto(Screens.pagePhoto());

        Screens.Started<ImageDeskewActivity> deskew = Screens.next(viewer, ImageDeskewActivity.class);
        PaperEdgeOverlayView overlay = (PaperEdgeOverlayView) deskew.get().findViewById(R.id.edge_overlay);
        List<PointF> corners = overlay.getPaperEdges().getEdges();
        for (int i = 0; i < 4; i++) {
            // Found corners are fractions of the photo's size: the top right one at (630, 170)
            // should read about 0.829 and 0.170, each within 0.015.
            assertEquals(Screens.PAGE[i][0] / 760, corners.get(i).x, 0.015);
            assertEquals(Screens.PAGE[i][1] / 1000, corners.get(i).y, 0.015);
        }
        deskew.get().findViewById(R.id.btn_accept).performClick();
        deskew.returned();

        // The page is saved asynchronously after the deskew screen returns, so the test waits
        // until the document has it.
        Screens.settle(() -> batch.getLastDocument().getPageCount() == 1);
        Page page = batch.getLastDocument().getPages().get(0);
        assertEquals(Page.getTemplateFileName(page.getPrefix(), false), page.getFileName());
        // The original photo is kept next to the edited picture, which is stored under the
        // template name.
        assertTrue(new File(batch.getBatchFolder(), page.getOrigFileName()).exists());
        Bitmap saved = BitmapFactory.decodeFile(page.getImageFile().getAbsolutePath());
        // The sides from PAGE are about 482 (top), 491 (bottom), 721 (left) and 711 (right), so
        // the picture is about 480 by 710, within 6.
        assertEquals(480, saved.getWidth(), 6);   // the shorter sides of the page
        assertEquals(710, saved.getHeight(), 6);
        // Paper is drawn with red 235 and the desk with red 40, so red above 180 four pixels in
        // from a corner means the crop holds no desk.
        for (int[] p : new int[][]{{4, 4}, {saved.getWidth() - 5, 4}, {4, saved.getHeight() - 5}}) {
            assertTrue("page, not desk, at the corners", Color.red(saved.getPixel(p[0], p[1])) > 180);
        }

        PageView cell = (PageView) ((DraggableGridView) viewer.findViewById(R.id.page_grid)).getChildAt(0);
        Screens.settle(() -> !cell.isDisplayingPlaceholder());
        // The grid thumbnail must keep the saved picture's proportions, within 0.02.
        assertEquals(saved.getWidth() / (float) saved.getHeight(),
                cell.getBitmap().getWidth() / (float) cell.getBitmap().getHeight(), 0.02);
    }

    @Test
    public void aDraggedCornerGivesThePageItsShapeAndResetPutsTheDefaultBack() throws Exception {
        Screens.prefs(AppContext.PREF_PHOTO_ACCEPT_AUTO_DESKEW, false);
        Screens.prefs(AppContext.PREF_PHOTO_SHOW_FILTERING_SCREEN, false);
        importPhoto(Screens.pagePhoto());
        Screens.Started<ImageDeskewActivity> deskew = Screens.next(viewer, ImageDeskewActivity.class);
        PaperEdgeOverlayView overlay = (PaperEdgeOverlayView) deskew.get().findViewById(R.id.edge_overlay);

        // Drags the top right corner from where it was found at (630, 170) to (700, 60); the
        // overlay must then report it at 700/760 and 60/1000.
        Screens.drag(overlay, onScreen(overlay, 630, 170), onScreen(overlay, 700, 60));
        PointF topRight = overlay.getPaperEdges().getEdges().get(1);
        assertEquals(700 / 760f, topRight.x, 0.01);
        assertEquals(60 / 1000f, topRight.y, 0.01);
        deskew.get().findViewById(R.id.btn_reset).performClick();
        // Reset discards the dragged and found corners alike and puts back the MINUS_5 default.
        assertEquals(PaperEdges.MINUS_5.getEdges(), overlay.getPaperEdges().getEdges());

        // bottom-right from 5 % in to (570, 850): the bottom side becomes 541 px, the right 814 px
        Screens.drag(overlay, onScreen(overlay, 722, 950), onScreen(overlay, 570, 850));
        // With the default bottom left at (38, 950) and top right at (722, 50), the bottom side to
        // (570, 850) is about 541 px and the right side about 814 px, which the saved size must
        // match.
        deskew.get().findViewById(R.id.btn_accept).performClick();
        deskew.returned();

        Screens.settle(() -> batch.getLastDocument().getPageCount() == 1);
        Bitmap saved = BitmapFactory.decodeFile(batch.getLastDocument().getPages().get(0).getImageFile().getAbsolutePath());
        assertEquals(541, saved.getWidth(), 6);
        assertEquals(814, saved.getHeight(), 6);
    }

    @Test
    public void theFilteringScreenTurnsThePageGrayOrBlackAndWhiteAndBackToColour() throws Exception {
        // Without preference changes, the found edges are accepted without the deskew screen, and
        // the filtering screen opens on the deskewed picture.
        importPhoto(Screens.pagePhoto());   // found edges accepted, filtering screen on: the defaults
        Screens.Started<ImageFilteringActivity> filtering = Screens.next(viewer, ImageFilteringActivity.class);
        ImageFilteringActivity screen = filtering.get();
        Screens.settle(() -> screen.getCurrentBitmap() != null);
        // About 480 wide means the picture shown is already the deskewed page, not the 760-wide
        // photo.
        assertEquals(480, screen.getCurrentBitmap().getWidth(), 6);
        assertFalse(Screens.isGray(screen.getCurrentBitmap()));

        Screens.chooseFilter(screen, R.id.btn_gray);
        Screens.settle(() -> Screens.isGray(screen.getCurrentBitmap()));
        Screens.chooseFilter(screen, R.id.btn_color);
        Screens.settle(() -> !Screens.isGray(screen.getCurrentBitmap()));
        Screens.chooseFilter(screen, R.id.btn_bw);
        Screens.settle(() -> Screens.isBlackAndWhite(screen.getCurrentBitmap()));
        Screens.click(screen, R.string.cap_accept);
        filtering.returned();

        Screens.settle(() -> batch.getLastDocument().getPageCount() == 1);
        Page page = batch.getLastDocument().getPages().get(0);
        assertEquals(ImageColorMode.BW, page.getImageColorMode());
        assertEquals(Page.getTemplateFileName(page.getPrefix(), false), page.getFileName());
        Bitmap saved = BitmapFactory.decodeFile(page.getImageFile().getAbsolutePath());
        assertEquals(480, saved.getWidth(), 6);
        // Black and white pixels have equal R, G and B, so the black-and-white page also passes
        // isGray.
        assertTrue(Screens.isGray(saved));
    }

    @Test
    public void aFilterLeavesThePicturesOwnBitmapToThePicture() throws Exception {
        importPhoto(Screens.pagePhoto());
        Screens.Started<ImageFilteringActivity> filtering = Screens.next(viewer, ImageFilteringActivity.class);
        ImageFilteringActivity screen = filtering.get();
        Screens.settle(() -> screen.getCurrentBitmap() != null);
        // The reference is taken before any filter so the check can show that applying gray did
        // not recycle this bitmap.
        Bitmap picture = screen.getCurrentBitmap();   // the deskewed bitmap the picture holds
        Screens.chooseFilter(screen, R.id.btn_gray);
        Screens.settle(() -> Screens.isGray(screen.getCurrentBitmap()));
        assertFalse(picture.isRecycled());
    }

    @Test
    public void aPageThatFillsThePhotoStartsAtTheDefaultCornersAndGoesOnToFiltering() throws Exception {
        // textPage is white to its edges, so there is no desk for edge detection to find.
        importPhoto(Screens.textPage());   // no desk around the page: no edges to find
        Screens.Started<ImageDeskewActivity> deskew = Screens.next(viewer, ImageDeskewActivity.class);
        PaperEdgeOverlayView overlay = (PaperEdgeOverlayView) deskew.get().findViewById(R.id.edge_overlay);
        assertEquals(PaperEdges.MINUS_5.getEdges(), overlay.getPaperEdges().getEdges());
        deskew.get().findViewById(R.id.btn_accept).performClick();

        // The filtering screen is started by the deskew screen, so next() sends the deskew screen
        // to the background until filtering ends.
        Screens.Started<ImageFilteringActivity> filtering = Screens.next(deskew, ImageFilteringActivity.class);
        Screens.settle(() -> filtering.get().getCurrentBitmap() != null);
        // MINUS_5 cuts 5 % from each side, 45 px of 900, leaving 810.
        assertEquals(810, filtering.get().getCurrentBitmap().getWidth(), 2);   // 5 % off each side of 900
        Screens.click(filtering.get(), R.string.cap_accept);
        // Filtering hands its result back to the deskew screen first, and the deskew screen then
        // returns to the viewer.
        filtering.returned();
        deskew.returned();

        Screens.settle(() -> batch.getLastDocument().getPageCount() == 1);
        Bitmap saved = BitmapFactory.decodeFile(batch.getLastDocument().getPages().get(0).getImageFile().getAbsolutePath());
        assertEquals(810, saved.getWidth(), 2);
        // Cutting 5 % from each side of 1200 leaves 1080.
        assertEquals(1080, saved.getHeight(), 2);
    }

    @Test
    public void eachPickedPhotoShowsItsCountAndAnAbortDropsTheRest() throws Exception {
        Screens.prefs(AppContext.PREF_PHOTO_ACCEPT_AUTO_DESKEW, false);
        Screens.prefs(AppContext.PREF_PHOTO_SHOW_FILTERING_SCREEN, false);
        importPhoto(Screens.pagePhoto(), Screens.pagePhoto(), Screens.pagePhoto());

        Screens.Started<ImageDeskewActivity> first = Screens.next(viewer, ImageDeskewActivity.class);
        // The deskew screen numbers the photo it shows out of all the photos picked.
        assertEquals("Processing 1 of 3", progress(first.get()));
        first.get().findViewById(R.id.btn_accept).performClick();
        first.returned();
        Screens.Started<ImageDeskewActivity> second = Screens.next(viewer, ImageDeskewActivity.class);
        assertEquals("Processing 2 of 3", progress(second.get()));
        // Cancel asks for confirmation; the dialog's positive button aborts the import of this
        // photo and the ones after it.
        second.get().findViewById(R.id.btn_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        second.returned();

        // No screen opens for the third photo, and only the first one became a page.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals(1, batch.getLastDocument().getPageCount());
        assertEquals(1, ((DraggableGridView) viewer.findViewById(R.id.page_grid)).getChildCount());
    }

    @Test
    public void withNoScreenToShowAPhotoIsDeskewedPutInItsColourModeAndAddedAtOnce() throws Exception {
        Screens.prefs(AppContext.PREF_PHOTO_SHOW_FILTERING_SCREEN, false);
        // The colour mode preference is stored as the name of an ImageColorMode constant.
        Screens.prefs(AppContext.PREF_PHOTO_IMAGE_COLOR_MODE, "GRAY");
        importPhoto(Screens.pagePhoto());

        Screens.settle(() -> batch.getLastDocument().getPageCount() == 1);
        assertNull(shadowOf(viewer).getNextStartedActivity());
        Page page = batch.getLastDocument().getPages().get(0);
        assertEquals(ImageColorMode.GRAY, page.getImageColorMode());
        Bitmap saved = BitmapFactory.decodeFile(page.getImageFile().getAbsolutePath());
        assertEquals(480, saved.getWidth(), 6);
        assertTrue(Screens.isGray(saved));
        // No file named after the page's prefix with .lock may remain once the page has been
        // saved.
        assertFalse(new File(batch.getBatchFolder(), page.getPrefix() + ".lock").exists());
    }

    /**
     * The shown text is trimmed before it is compared.
     */
    private static String progress(Activity screen) {
        return ((TextView) screen.findViewById(R.id.filteringProgressDisplay)).getText().toString().trim();
    }

    /** Where a point of the 760x1000 photo is on the overlay. */
    private static float[] onScreen(PaperEdgeOverlayView overlay, float x, float y) {
        PaperEdges edges = overlay.getPaperEdges();
        float[] p = {x * edges.getWidth() / 760f, y * edges.getHeight() / 1000f};
        overlay.getEdgesMatrix().mapPoints(p);
        return p;
    }
}
