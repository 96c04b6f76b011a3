/*
 * Keeps exported variables in a map by slot rather than handing them to a native script as the
 * library does, and its kernel launch and invokable calls always throw, since no compiled code
 * runs here.
 */
package android.support.v8.renderscript;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN: replaces android.support.v8.renderscript.Script (renderscript support library, not
 * served). Exported variables are kept by slot. The stand-in has no compiled kernels, so
 * forEach and invoke on a script throw; the intrinsics do their work in their own forEach.
 */
public class Script extends BaseObj {

    public static final class KernelID extends BaseObj {
        final Script mScript;
        final int mSlot;
        final int mSig;

        KernelID(RenderScript rs, Script s, int slot, int sig) {
            super(rs);
            mScript = s;
            mSlot = slot;
            mSig = sig;
        }
    }

    public static final class FieldID extends BaseObj {
        final Script mScript;
        final int mSlot;

        FieldID(RenderScript rs, Script s, int slot) {
            super(rs);
            mScript = s;
            mSlot = slot;
        }
    }

    public static final class LaunchOptions {
    }

    private final Map<Integer, Object> mVars = new HashMap<>();

    Script(RenderScript rs) {
        super(rs);
    }

    public void setVar(int index, float v) {
        mVars.put(index, v);
    }

    public void setVar(int index, int v) {
        mVars.put(index, v);
    }

    public void setVar(int index, long v) {
        mVars.put(index, v);
    }

    public void setVar(int index, BaseObj o) {
        mVars.put(index, o);
    }

    protected FieldID createFieldID(int slot, Element e) {
        return new FieldID(mRS, this, slot);
    }

    protected KernelID createKernelID(int slot, int sig, Element ein, Element eout) {
        return new KernelID(mRS, this, slot, sig);
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
        throw new RSRuntimeException("No compiled kernel for slot " + slot);
    }

    protected void invoke(int slot, FieldPacker v) {
        throw new RSRuntimeException("No compiled invokable for slot " + slot);
    }
}
