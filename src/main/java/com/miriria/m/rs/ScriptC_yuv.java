package com.miriria.m.rs;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

/**
 * ScriptC_yuv represents the RenderScript script that converts an NV21 camera frame to RGBA.
 * <p>
 * The kernel "yuvToRgb" writes each output pixel (x, y) from gIn: Y at y*width+x, then V and U
 * at frameSize+(y/2)*width+(x&~1) and the byte after it (BT.601, alpha 255).
 * </p>
 */
public class ScriptC_yuv extends ScriptC {

    private static final String resourceName = "yuv";
    /**
     * The export indexes follow the declaration order in the "yuv" script.
     */
    private static final int mExportVarIdx_gIn = 0;
    private Allocation mExportVar_gIn;

    public synchronized void set_gIn(Allocation v) {
        setVar(mExportVarIdx_gIn, v);
        mExportVar_gIn = v;
    }

    private static final int mExportVarIdx_width = 1;
    private int mExportVar_width;

    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }

    private static final int mExportVarIdx_height = 2;
    private int mExportVar_height;

    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }

    private static final int mExportVarIdx_frameSize = 3;
    private int mExportVar_frameSize;

    /**
     * The number of Y bytes, width*height; the V/U plane starts there.
     */
    public synchronized void set_frameSize(int v) {
        setVar(mExportVarIdx_frameSize, v);
        mExportVar_frameSize = v;
    }

    private final static int mExportForEachIdx_yuvToRgb = 1;

    public void forEach_yuvToRgb(Allocation ain, Allocation aout) {
        forEach_yuvToRgb(ain, aout, null);
    }

    public void forEach_yuvToRgb(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // The input has 8-bit elements and the output 4×8-bit elements. Their dimensions are not
        // compared here: both are width by height, the input an NV21 frame with its V/U plane.
        if (!ain.getType().getElement().isCompatible(u8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        forEach(mExportForEachIdx_yuvToRgb, ain, aout, null, sc);
    }

    public ScriptC_yuv(RenderScript rs) {
        // The script is found by name among the app's raw resources. getIdentifier returns 0 when
        // no resource matches.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 resourceName, "raw",
                 rs.getApplicationContext().getPackageName()));
    }

    private Element u8Element;
    private Element u8x4Element;

    public ScriptC_yuv(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        u8Element = Element.U8(rs);
        u8x4Element = Element.U8_4(rs);
    }

}
