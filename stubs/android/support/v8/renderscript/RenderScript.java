package android.support.v8.renderscript;

import android.content.Context;

/**
 * STAND-IN: replaces android.support.v8.renderscript.RenderScript of the renderscript support
 * library, which is not served. This context only carries the application context; the stand-in
 * computes everything in plain Java on the calling thread.
 */
public class RenderScript {
    private final Context mApplicationContext;

    private RenderScript(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript(ctx.getApplicationContext());
    }

    public final Context getApplicationContext() {
        return mApplicationContext;
    }
}
