package android.support.v8.renderscript;

import android.content.res.Resources;

/**
 * STAND-IN: replaces android.support.v8.renderscript.ScriptC (renderscript support library, not
 * served). The stand-in cannot run compiled RenderScript bitcode, so construction fails the way
 * the real runtime fails when a script's bitcode cannot be loaded.
 */
public class ScriptC extends Script {

    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
        super(rs);
        throw new RSRuntimeException("Loading of ScriptC script failed.");
    }
}
