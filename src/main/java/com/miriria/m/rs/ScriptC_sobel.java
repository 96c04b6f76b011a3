package com.miriria.m.rs;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;
import android.support.v8.renderscript.Type;

/**
 * ScriptC_sobel represents the RenderScript script for the 3×3 neighbourhood filter of a grey
 * image.
 * <p>
 * The kernel "SimpleBlur" reads the 3×3 neighbourhood of each pixel from gIn (one byte per pixel,
 * clamped to width × height, with gTmp as float scratch space) and writes the result as a grey
 * RGBA pixel (v, v, v, 255).
 * </p>
 */
public class ScriptC_sobel extends ScriptC {

    private static final String resourceName = "sobel";
    /**
     * The export indexes follow the declaration order in the "sobel" script.
     */
    private static final int mExportVarIdx_gScript = 0;
    private Script mExportVar_gScript;

    public synchronized void set_gScript(Script v) {
        setVar(mExportVarIdx_gScript, v);
        mExportVar_gScript = v;
    }

    private static final int mExportVarIdx_gIn = 1;
    private Allocation mExportVar_gIn;

    public synchronized void set_gIn(Allocation v) {
        setVar(mExportVarIdx_gIn, v);
        mExportVar_gIn = v;
    }

    private static final int mExportVarIdx_gTmp = 2;
    private Allocation mExportVar_gTmp;

    public synchronized void set_gTmp(Allocation v) {
        setVar(mExportVarIdx_gTmp, v);
        mExportVar_gTmp = v;
    }

    private static final int mExportVarIdx_gOut = 3;
    private Allocation mExportVar_gOut;

    public synchronized void set_gOut(Allocation v) {
        setVar(mExportVarIdx_gOut, v);
        mExportVar_gOut = v;
    }

    private static final int mExportVarIdx_width = 4;
    private int mExportVar_width;

    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }

    private static final int mExportVarIdx_height = 5;
    private int mExportVar_height;

    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }

    private final static int mExportForEachIdx_SimpleBlur = 1;

    public void forEach_SimpleBlur(Allocation ain, Allocation aout) {
        forEach_SimpleBlur(ain, aout, null);
    }

    public void forEach_SimpleBlur(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // The input has 8-bit elements and the output 4×8-bit elements, with the same count, X,
        // Y, Z, faces and mipmaps. Otherwise the call throws before launching the kernel.
        if (!ain.getType().getElement().isCompatible(u8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t0, t1;
        t0 = ain.getType();
        t1 = aout.getType();

        if ((t0.getCount() != t1.getCount()) ||
                (t0.getX() != t1.getX()) ||
                (t0.getY() != t1.getY()) ||
                (t0.getZ() != t1.getZ()) ||
                (t0.hasFaces() != t1.hasFaces()) ||
                (t0.hasMipmaps() != t1.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(mExportForEachIdx_SimpleBlur, ain, aout, null, sc);
    }

    public ScriptC_sobel(RenderScript rs) {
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

    public ScriptC_sobel(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        u8Element = Element.U8(rs);
        u8x4Element = Element.U8_4(rs);
    }

}
