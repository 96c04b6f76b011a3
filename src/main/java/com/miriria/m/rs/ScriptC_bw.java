/*
 * Java binding to the compiled bw RenderScript script, loaded from the raw resource of that name
 * in the application's package. It keeps cached copies of three float globals, sr, sg and sb. It
 * exposes the prepareBwFilter invokable, which packs three unsigned 32-bit values. It launches
 * bwFilterKernel over a pair of U8_4 allocations after checking their element types and
 * dimensions.
 */
package com.miriria.m.rs;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;
import android.support.v8.renderscript.Type;

/**
 * ScriptC_bw represents a RenderScript script for black and white image processing.
 * <p>
 * It provides access to variables and kernel functions to manipulate and process images.
 * </p>
 */
public class ScriptC_bw extends ScriptC {

    private static final String resourceName = "bw";
    private static final int mExportVarIdx_sr = 0;
    /**
     * Cached copy returned by get_sr; it holds only what set_sr wrote, not any change the script
     * makes itself.
     */
    private float mExportVar_sr = 0.0f;

    /**
     * Writes the script global first and then the cache; synchronized so concurrent setters cannot
     * leave the two disagreeing.
     */
    public synchronized void set_sr(float v) {
        setVar(mExportVarIdx_sr, v);
        mExportVar_sr = v;
    }

    public float get_sr() {
        return mExportVar_sr;
    }

    public FieldID getFieldID_sr() {
        return createFieldID(mExportVarIdx_sr, null);
    }

    private static final int mExportVarIdx_sg = 1;
    private float mExportVar_sg = 0.0f;

    public synchronized void set_sg(float v) {
        setVar(mExportVarIdx_sg, v);
        mExportVar_sg = v;
    }

    public float get_sg() {
        return mExportVar_sg;
    }

    public FieldID getFieldID_sg() {
        return createFieldID(mExportVarIdx_sg, null);
    }

    private static final int mExportVarIdx_sb = 2;
    private float mExportVar_sb = 0.0f;

    public synchronized void set_sb(float v) {
        setVar(mExportVarIdx_sb, v);
        mExportVar_sb = v;
    }

    public float get_sb() {
        return mExportVar_sb;
    }

    public FieldID getFieldID_sb() {
        return createFieldID(mExportVarIdx_sb, null);
    }

    private static final int mExportFuncIdx_prepareBwFilter = 0;

    /**
     * Refers to the same forEach slot used by the launch methods, for building script groups.
     */
    public KernelID getKernelID_bwFilterKernel() {
        return createKernelID(mExportForEachIdx_bwFilterKernel, 3, null, null);
    }

    public void forEach_bwFilterKernel(Allocation ain, Allocation aout) {
        forEach_bwFilterKernel(ain, aout, null);
    }

    public void forEach_bwFilterKernel(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // Both allocations need four unsigned bytes per cell, as RGBA_8888 has; otherwise
        // RSRuntimeException is thrown before launch.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t0, t1;
        t0 = ain.getType();
        t1 = aout.getType();

        // Input and output must agree in cell count, in each of X, Y and Z, and in their face and
        // mipmap flags.
        if ((t0.getCount() != t1.getCount()) ||
                (t0.getX() != t1.getX()) ||
                (t0.getY() != t1.getY()) ||
                (t0.getZ() != t1.getZ()) ||
                (t0.hasFaces() != t1.hasFaces()) ||
                (t0.hasMipmaps() != t1.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(mExportForEachIdx_bwFilterKernel, ain, aout, null, sc);
    }

    /**
     * Index shared by getKernelID_bwFilterKernel and the forEach launch.
     */
    private final static int mExportForEachIdx_bwFilterKernel = 1;

    public ScriptC_bw(RenderScript rs) {
        // Looks up the raw resource id by name at runtime; getIdentifier returns 0 when no such
        // resource exists.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 resourceName, "raw",
                 rs.getApplicationContext().getPackageName()));
    }

    private FieldPacker fpF32;
    private Element f32Element;
    private Element u8x4Element;

    public ScriptC_bw(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        f32Element = Element.F32(rs);
        // These writes touch only the Java-side caches, not the script; sr keeps its 0.0f
        // initializer.
        mExportVar_sg = 0.0f;
        mExportVar_sb = 0.0f;
        u8x4Element = Element.U8_4(rs);
    }

    public void invoke_prepareBwFilter(long r, long g, long b) {
        // 12 bytes hold three 32-bit slots in r, g, b order, each long written as an unsigned
        // 32-bit value; RsBW passes 50, 50, 50.
        FieldPacker fP = new FieldPacker(12);
        fP.addU32(r);
        fP.addU32(g);
        fP.addU32(b);
        invoke(mExportFuncIdx_prepareBwFilter, fP);
    }

}
