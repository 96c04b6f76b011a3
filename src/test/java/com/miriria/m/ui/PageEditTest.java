/*
 * Robolectric tests of editing a page that is already in a document. Each screen test puts one
 * synthetic picture into a fresh batch, opens the viewer, selects the page and picks Edit page. It
 * then drives the filtering screen with helpers that click by content description and run the main
 * looper until a condition holds. editPageOf fills the shared fields, and the tests read them
 * afterwards to check the page's file name, colour mode, saved JPEG and grid thumbnail. Two tests
 * call the OpenCV helpers directly, after loading the native library, to pin down rotation
 * direction and binarization.
 */
package com.miriria.m.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.miriria.m.ImageColorMode;
import com.miriria.m.PaperEdgeOverlayView;
import com.miriria.m.R;
import com.miriria.m.lept.LeptUtil;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Page;
import com.miriria.m.opencv.OpenCVUtil;
import com.miriria.m.util.BitmapUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageEditTest {

    /**
     * Set by editPageOf for each test; the assertions after a screen finishes read the page
     * through these, so editPageOf must run first.
     */
    Batch batch;
    Page page;
    DocViewerActivity viewer;
    ImageFilteringActivity screen;

    /** Opens the viewer on a document with this one page, selects the page and picks Edit page. */
    private Screens.Started<ImageFilteringActivity> editPageOf(Bitmap picture) throws Exception {
        batch = Screens.currentBatch();
        page = Screens.addPage(batch, picture);
        viewer = Robolectric.buildActivity(DocViewerActivity.class).setup().get();
        // The click selects the page in the grid, which the Edit page menu item acts on.
        cell().performClick();
        shadowOf(viewer).clickMenuItem(R.id.action_edit_page);
        // Screens.next waits for the intent the viewer started and builds the filtering activity
        // from it; edit.finished() later ends it and lets the viewer resume.
        Screens.Started<ImageFilteringActivity> edit = Screens.next(viewer, ImageFilteringActivity.class);
        screen = edit.get();
        // The screen loads its picture asynchronously; without this wait getCurrentBitmap() can
        // still be null when the first check runs.
        Screens.settle(() -> screen.getCurrentBitmap() != null);
        return edit;
    }

    /**
     * The document holds just the one page added in editPageOf, so the grid's first child is its
     * cell.
     */
    private PageView cell() {
        return (PageView) ((DraggableGridView) viewer.findViewById(R.id.page_grid)).getChildAt(0);
    }

    /**
     * The rotate, orientation and deskew buttons sit on the second toolbar; Screens.click asserts
     * its target is shown, so the toolbar must be visible first.
     */
    private void moreTools() throws Exception {
        screen.findViewById(R.id.btn_edit_more).performClick();
        Screens.settle(() -> screen.findViewById(R.id.bottom_toolbar_2nd_edit).isShown());
    }

    @Test
    public void anEditedPageIsSavedAndTheGridShowsTheNewPicture() throws Exception {
        Screens.Started<ImageFilteringActivity> edit = editPageOf(Screens.pagePhoto());
        moreTools();
        Screens.click(screen, R.string.cap_rotate_cw);
        // pagePhoto is 760x1000, so a quarter turn gives 1000x760; a width of 1000 means the
        // rotation has been applied.
        Screens.settle(() -> screen.getCurrentBitmap().getWidth() == 1000);
        Screens.chooseFilter(screen, R.id.btn_gray);
        Screens.settle(() -> Screens.isGray(screen.getCurrentBitmap()));
        Screens.click(screen, R.string.cap_accept);
        edit.finished();

        // An edited page is stored under the template name (second argument false) instead of its
        // original file name.
        assertEquals(Page.getTemplateFileName(page.getPrefix(), false), page.getFileName());
        assertEquals(ImageColorMode.GRAY, page.getImageColorMode());
        Bitmap saved = BitmapFactory.decodeFile(page.getImageFile().getAbsolutePath());
        assertEquals(1000, saved.getWidth());
        assertEquals(760, saved.getHeight());
        // The thumbnail reloads asynchronously; waiting for a real, landscape bitmap tells the new
        // picture from the old portrait one.
        Screens.settle(() -> !cell().isDisplayingPlaceholder() && cell().getBitmap().getWidth() > cell().getBitmap().getHeight());
        assertTrue(Screens.isGray(cell().getBitmap()));
    }

    @Test
    public void theOrientationTestTurnsASidewaysPageOfTextUpright() throws Exception {
        // textPage is 900x1200, so the sideways copy is 1200 wide and 900 tall.
        Bitmap sideways = BitmapUtils.rotateBitmap(Screens.textPage(), -90, false);
        Screens.Started<ImageFilteringActivity> edit = editPageOf(sideways);
        moreTools();
        Screens.click(screen, R.string.cap_orientation_test);
        assertEquals(screen.getString(R.string.orientation) + ": 2", ShadowToast.getTextOfLatestToast());  // text turned left
        // Once the screen has turned the page upright it is 900 wide again, and the saved picture
        // is 1200 tall.
        Screens.settle(() -> screen.getCurrentBitmap().getWidth() == 900);
        Screens.click(screen, R.string.cap_accept);
        edit.finished();

        Bitmap saved = BitmapFactory.decodeFile(page.getImageFile().getAbsolutePath());
        assertEquals(1200, saved.getHeight());
        assertEquals(1, LeptUtil.detectOrientation(saved));   // L_TEXT_ORIENT_UP
    }

    @Test
    public void aQuarterTurnBackTurnsThePictureCounterClockwise() {
        OpenCVLoader.initDebug();
        // A 4x2 picture with one black pixel marks where the top left corner lands; after a
        // quarter turn the result is 2 wide and 4 tall.
        Bitmap picture = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        picture.setPixel(0, 0, Color.BLACK);   // the top left corner
        // false moves the top left corner to the top right (1, 0), a clockwise turn; true moves it
        // to the bottom left (0, 3).
        assertEquals(Color.BLACK, OpenCVUtil.rotate90(picture, false).getPixel(1, 0));
        assertEquals(Color.BLACK, OpenCVUtil.rotate90(picture, true).getPixel(0, 3));
    }

    @Test
    public void aGrayPictureBinarizesAsItsColourOneDoes() {
        OpenCVLoader.initDebug();
        Bitmap page = Screens.textPage();   // black text on white
        // Black text on white should give the same result whichever path the flag selects.
        assertTrue(OpenCVUtil.binarize(page, true).sameAs(OpenCVUtil.binarize(page, false)));
    }

    @Test
    public void acceptWithoutAChangeAndCancelLeaveThePageAsItWas() throws Exception {
        Screens.Started<ImageFilteringActivity> edit = editPageOf(Screens.pagePhoto());
        // Accepting with nothing changed keeps the original file name, so no edited copy replaces
        // it.
        Screens.click(screen, R.string.cap_accept);
        edit.finished();
        assertEquals(page.getOrigFileName(), page.getFileName());

        // The viewer is still showing the same page, so the menu item opens it for editing again.
        shadowOf(viewer).clickMenuItem(R.id.action_edit_page);
        edit = Screens.next(viewer, ImageFilteringActivity.class);
        screen = edit.get();
        Screens.chooseFilter(screen, R.id.btn_bw);
        Screens.settle(() -> Screens.isBlackAndWhite(screen.getCurrentBitmap()));
        // Cancel after a black-and-white filter must keep the colour mode and leave no template
        // file in the batch folder.
        Screens.click(screen, R.string.cancel);
        edit.finished();
        assertEquals(page.getOrigFileName(), page.getFileName());
        assertEquals(ImageColorMode.COLOR, page.getImageColorMode());
        assertFalse(new File(batch.getBatchFolder(), Page.getTemplateFileName(page.getPrefix(), false)).exists());
    }

    @Test
    public void afterBlackAndWhiteGrayAndColourStartAgainFromThePagesPictureKeepingTheTurn() throws Exception {
        Screens.Started<ImageFilteringActivity> edit = editPageOf(Screens.pagePhoto());
        moreTools();
        Screens.click(screen, R.string.cap_rotate_ccw);
        Screens.settle(() -> screen.getCurrentBitmap().getWidth() == 1000);
        // A copy of the turned picture, taken before any filter, is the reference for the later
        // return to colour.
        Bitmap turned = screen.getCurrentBitmap().copy(Bitmap.Config.ARGB_8888, false);
        Screens.chooseFilter(screen, R.id.btn_bw);
        Screens.settle(() -> Screens.isBlackAndWhite(screen.getCurrentBitmap()));
        Screens.chooseFilter(screen, R.id.btn_gray);
        // The gray result must not be black and white, showing gray is computed from the page's
        // picture rather than from the black-and-white one.
        Screens.settle(() -> Screens.isGray(screen.getCurrentBitmap()) && !Screens.isBlackAndWhite(screen.getCurrentBitmap()));
        assertEquals(1000, screen.getCurrentBitmap().getWidth());
        Screens.chooseFilter(screen, R.id.btn_color);
        Screens.settle(() -> screen.getCurrentBitmap() != null && !Screens.isGray(screen.getCurrentBitmap()));
        // Colour gives back exactly the turned picture, so the turn survives the filter changes.
        assertTrue(turned.sameAs(screen.getCurrentBitmap()));
        Screens.click(screen, R.string.cap_accept);
        edit.finished();
        Bitmap saved = BitmapFactory.decodeFile(page.getImageFile().getAbsolutePath());
        assertEquals(1000, saved.getWidth());
        assertEquals(ImageColorMode.COLOR, page.getImageColorMode());
    }

    @Test
    public void deskewFromTheEditToolsCropsThePageAlongItsFoundEdges() throws Exception {
        Screens.Started<ImageFilteringActivity> edit = editPageOf(Screens.pagePhoto());
        moreTools();
        Screens.click(screen, R.string.cap_deskew);
        Screens.Started<ImageDeskewActivity> deskew = Screens.next(edit, ImageDeskewActivity.class);
        PaperEdgeOverlayView overlay = (PaperEdgeOverlayView) deskew.get().findViewById(R.id.edge_overlay);
        // The first found corner should lie near PAGE's top left x of 150 in the 760-wide photo,
        // about 0.197, within 0.015.
        Screens.settle(() -> Math.abs(overlay.getPaperEdges().getEdges().get(0).x - 150 / 760f) < 0.015);
        deskew.get().findViewById(R.id.btn_accept).performClick();
        deskew.finished();
        // Waits until the deskewed picture replaces the old one; 480 is about the length of the
        // page's top side in pagePhoto.
        Screens.settle(() -> Math.abs(screen.getCurrentBitmap().getWidth() - 480) < 6);
        Screens.click(screen, R.string.cap_accept);
        edit.finished();

        Bitmap saved = BitmapFactory.decodeFile(page.getImageFile().getAbsolutePath());
        assertEquals(480, saved.getWidth(), 6);
        assertEquals(710, saved.getHeight(), 6);
    }
}
