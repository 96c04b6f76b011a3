package android.support.v8.renderscript;

/**
 * STAND-IN: replaces android.support.v8.renderscript.BaseObj (renderscript support library, not
 * served). Common base of the RenderScript objects, so that Script.setVar can take any of them.
 */
public class BaseObj {
    final RenderScript mRS;

    BaseObj(RenderScript rs) {
        mRS = rs;
    }

    /** Frees the object's native memory; here its data are Java arrays, so there is none. */
    public void destroy() {
    }
}
