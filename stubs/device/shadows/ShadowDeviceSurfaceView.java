package shadows;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * STAND-IN (not part of the app): the display's surface behind a SurfaceView. Robolectric's
 * ShadowSurfaceView never creates one, so its holder's callbacks never hear of it; here, as on a
 * phone, the surface is created on the main looper after the view is attached to its window:
 * surfaceCreated, then surfaceChanged with the view's size.
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        final FakeSurfaceHolder holder = getFakeSurfaceHolder();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                    cb.surfaceCreated(holder);
                    cb.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                }
            }
        });
    }
}
