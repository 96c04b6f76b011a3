package com.miriria.m.rs;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

/**
 * ScriptC_resize represents the RenderScript script for nearest-neighbour resizing of an RGBA
 * image.
 * <p>
 * The kernel "nearest" has no input allocation: each output pixel (x, y) is read from gIn at
 * (min((int) (x * scale), gWidthIn - 1), min((int) (y * scale), gHeightIn - 1)).
 * </p>
 */
public class ScriptC_resize extends ScriptC {

    private static final String resourceName = "resize";
    /**
     * The export indexes follow the declaration order in the "resize" script.
     */
    private static final int mExportVarIdx_scale = 0;
    private float mExportVar_scale;

    /**
     * The inverse of the resize factor: it maps output coordinates back to input coordinates.
     */
    public synchronized void set_scale(float v) {
        setVar(mExportVarIdx_scale, v);
        mExportVar_scale = v;
    }

    private static final int mExportVarIdx_gIn = 1;
    private Allocation mExportVar_gIn;

    public synchronized void set_gIn(Allocation v) {
        setVar(mExportVarIdx_gIn, v);
        mExportVar_gIn = v;
    }

    private static final int mExportVarIdx_gWidthIn = 2;
    private int mExportVar_gWidthIn;

    public synchronized void set_gWidthIn(int v) {
        setVar(mExportVarIdx_gWidthIn, v);
        mExportVar_gWidthIn = v;
    }

    private static final int mExportVarIdx_gHeightIn = 3;
    private int mExportVar_gHeightIn;

    public synchronized void set_gHeightIn(int v) {
        setVar(mExportVarIdx_gHeightIn, v);
        mExportVar_gHeightIn = v;
    }

    private final static int mExportForEachIdx_nearest = 1;

    public void forEach_nearest(Allocation aout) {
        forEach_nearest(aout, null);
    }

    public void forEach_nearest(Allocation aout, Script.LaunchOptions sc) {
        // The output must have 4×8-bit elements; its size sets the launch dimensions.
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(mExportForEachIdx_nearest, null, aout, null, sc);
    }

    public ScriptC_resize(RenderScript rs) {
        // The script is found by name among the app's raw resources. getIdentifier returns 0 when
        // no resource matches.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 resourceName, "raw",
                 rs.getApplicationContext().getPackageName()));
    }

    private Element u8x4Element;

    public ScriptC_resize(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        u8x4Element = Element.U8_4(rs);
    }

}
