/*
 * Uploads a batch holding a photo page and a text page set to black and white, then inspects what
 * the server from StandIn received. The colour page must arrive as a JPEG with a 400-pixel-wide
 * thumbnail. The BW page must arrive as a single-bit CCITT G4 TIFF whose black pixels match the
 * source's dark ones. tiffTags reads just enough of the TIFF header for the size and format
 * checks, and native graphics mode lets Bitmap encode and decode real pixels.
 */
package com.miriria.m.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.miriria.m.ImageColorMode;
import com.miriria.m.R;
import com.miriria.m.StandIn;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import server.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPicturesTest {

    @Test
    public void aBlackAndWhitePageReachesTheServerAsA1BitTiffAndAColourPageAsJpegWithItsThumbnail() throws Exception {
        Batch batch = Screens.currentBatch();
        Screens.addPage(batch, Screens.pagePhoto());
        Page bw = Screens.addPage(batch, Screens.textPage());
        bw.setImageColorMode(ImageColorMode.BW);
        batch.saveToLocalFile();

        DocViewerActivity viewer = Robolectric.buildActivity(DocViewerActivity.class).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.action_upload);
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {   // indexing not completed: upload anyway
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        StandInServer server = StandIn.server();
        // Waits until the upload has a process and its server transaction holds at least one batch
        // envelope before the images are read.
        Screens.settle(() -> batch.getProcess() != null
                && !server.getTransaction(batch.getProcess().getDtxnId()).getBatches().isEmpty());
        Map<String, byte[]> images = server.getTransaction(batch.getProcess().getDtxnId()).getImages();

        byte[] jpeg = images.get("1.original.jpeg");
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        byte[] thumb = images.get("thumb-400.1.original.jpeg");
        assertEquals(400, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());

        byte[] tif = images.get("2.original.tif");
        Map<Integer, Integer> tiff = tiffTags(tif);
        assertEquals(900, (int) tiff.get(256));   // width
        assertEquals(1200, (int) tiff.get(257));  // height
        assertEquals(1, (int) tiff.get(258));     // bits per sample
        assertEquals(4, (int) tiff.get(259));     // compression: CCITT G4
        BufferedImage text = ImageIO.read(new ByteArrayInputStream(tif));
        Bitmap page = Screens.textPage();
        int black = 0;
        int differ = 0;
        // Samples every second pixel both ways, 450 by 600 = 270,000 points. A point is dark in
        // the source when its green channel is under 128, and black in the TIFF when it reads as
        // opaque black.
        for (int y = 0; y < 1200; y += 2) {
            for (int x = 0; x < 900; x += 2) {
                boolean dark = Color.green(page.getPixel(x, y)) < 128;
                black += dark ? 1 : 0;
                differ += dark != (text.getRGB(x, y) == 0xFF000000) ? 1 : 0;
            }
        }
        // Needs at least 5000 dark samples, with fewer than one in twenty of them mismatching; for
        // example, 8000 dark samples allow up to 399 differences.
        assertTrue("the text is black in the TIFF", black > 5000 && differ < black / 20);
        assertFalse(images.containsKey("thumb-400.2.original.jpeg"));
        // Only the JPEG, its thumbnail and the TIFF arrive: the BW page gets no thumbnail.
        assertEquals(3, images.size());
    }

    /** The SHORT and LONG values of the first IFD of a TIFF file, by tag. */
    static Map<Integer, Integer> tiffTags(byte[] tiff) {
        ByteBuffer b = ByteBuffer.wrap(tiff);
        // 'I' starts the little-endian "II" header; anything else is read as big-endian.
        b.order(tiff[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // 42 at offset 2 is the TIFF magic number, and offset 4 holds where the first IFD starts.
        assertEquals(42, b.getShort(2));
        int ifd = b.getInt(4);
        Map<Integer, Integer> tags = new HashMap<>();
        for (int i = 0; i < b.getShort(ifd); i++) {
            // Each IFD entry is 12 bytes after the 2-byte entry count: tag, type, value count,
            // then the value field at offset 8.
            int entry = ifd + 2 + i * 12;
            int type = b.getShort(entry + 2);
            // Type 3 is SHORT, whose value sits in the first two bytes of the field; other types
            // read all four bytes as an int. Masking with 0xFFFF keeps tags and SHORT values
            // unsigned.
            tags.put(b.getShort(entry) & 0xFFFF, type == 3 ? b.getShort(entry + 8) & 0xFFFF : b.getInt(entry + 8));
        }
        return tags;
    }
}
