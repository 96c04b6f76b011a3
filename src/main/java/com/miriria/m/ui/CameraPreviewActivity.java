/*
 * Runs a back-camera preview that feeds frames to paper-edge detection and takes pictures either
 * from the shutter button or, in auto mode, once edges have stayed detected long enough for the
 * progress wheel to complete. onStart checks permissions and starts CameraStartUpThread, which
 * opens the camera, blocks on two ConditionVariables (startCamera opens one, surfaceCreated the
 * other), applies the parameters, starts the preview and reports each stage to MainHandler on the
 * main thread. A shutter click goes through the focus manager to capture(), and
 * JpegPictureCallback wraps the JPEG in a PictureData, hands it to ImageWorker, then either
 * animates the result in place or opens a deskew or filtering activity. mCameraState is shared by
 * the main thread, camera callbacks and the startup thread, and it gates taps, the shutter and the
 * back key. onPause joins the startup thread and releases the camera, and the finish button waits
 * for every pending save before calling IData.finished.
 */
package com.miriria.m.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.media.CameraProfile;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.miriria.m.AppContext;
import com.miriria.m.GlobalState;
import com.miriria.m.HideableImageView;
import com.miriria.m.ImageColorMode;
import com.miriria.m.ImageWorker;
import com.miriria.m.PaperEdgeOverlayView;
import com.miriria.m.PaperEdges;
import com.miriria.m.R;
import com.miriria.m.ShutterButton;
import com.miriria.m.camera.CameraDisabledException;
import com.miriria.m.camera.CameraErrorCallback;
import com.miriria.m.camera.CameraHardwareException;
import com.miriria.m.camera.CameraHolder;
import com.miriria.m.camera.CameraManager;
import com.miriria.m.camera.EdgesOverlayManager;
import com.miriria.m.camera.FocusOverlayManager;
import com.miriria.m.camera.LocationManager;
import com.miriria.m.camera.PreviewFrameLayout;
import com.miriria.m.camera.SoundPoolPlayer;
import com.miriria.m.util.ApiHelper;
import com.miriria.m.util.BitmapUtils;
import com.miriria.m.util.CameraUtil;
import com.miriria.m.util.GraphicUtil;
import com.miriria.m.util.PermissionHelper;
import com.miriria.m.util.ProfileUtil;
import com.miriria.m.util.ViewUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the listener for its own shutter button, focus overlay manager, location manager, pie
 * renderer, preview surface and preview frame layout, so their callbacks arrive as the overridden
 * methods below; CameraStartUpThread and several camera callbacks reach it through mHandler
 * instead.
 */
public class CameraPreviewActivity extends ImmersiveActivity implements
        ShutterButton.OnShutterButtonListener, FocusOverlayManager.Listener,
        LocationManager.Listener, PieRenderer.PieListener, SurfaceHolder.Callback, PreviewFrameLayout.OnSizeChangedListener, LayoutChangeNotifier.Listener {

    private static final String TAG = "CameraPreviewActivity";
    /**
     * Bit flags for setCameraParameters: 1 selects updateCameraParametersInitialize and 4
     * (UPDATE_PARAM_PREFERENCE) selects updateCameraParametersPreference.
     */
    private static final int UPDATE_PARAM_INITIALIZE = 1;
    /**
     * All bits set, so -1 & 1 and -1 & 4 are both non-zero and both parameter groups run.
     */
    private static final int UPDATE_PARAM_ALL = -1;
    private static final int UPDATE_SECURE_ALBUM_ITEM = 13;
    /**
     * Milliseconds passed to CameraHolder.keep in onPauseAfterSuper, just before closeCamera
     * releases the holder.
     */
    private static final int KEEP_CAMERA_TIMEOUT = 1000; // ms

    private static final int UPDATE_PARAM_ZOOM = 2;
    private static final int UPDATE_PARAM_PREFERENCE = 4;
    /**
     * 2 * 60 * 1000 = 120000 ms after the last user interaction before the keep-screen-on flag is
     * cleared.
     */
    private static final int SCREEN_DELAY = 2 * 60 * 1000;
    /**
     * A MainHandler message code, not a duration; it shares the message space with the codes below
     * and with SETUP_PREVIEW.
     */
    private static final int CLEAR_SCREEN_DELAY = 3;

    /**
     * Message codes for MainHandler; CameraStartUpThread sends CAMERA_OPEN_DONE,
     * START_PREVIEW_DONE, CHECK_DISPLAY_ROTATION and the two failure codes, and onPauseAfterSuper
     * purges most of them.
     */
    private static final int FIRST_TIME_INIT = 2;
    private static final int CHECK_DISPLAY_ROTATION = 5;
    private static final int SHOW_TAP_TO_FOCUS_TOAST = 6;
    private static final int SWITCH_CAMERA = 7;
    private static final int SWITCH_CAMERA_START_ANIMATION = 8;
    private static final int CAMERA_OPEN_DONE = 9;
    private static final int START_PREVIEW_DONE = 10;
    private static final int OPEN_CAMERA_FAIL = 11;
    private static final int CAMERA_DISABLED = 12;

    /**
     * Pictures shown by the in-place animation whose files may still be saving; added on the main
     * thread, removed by doComplete's background task and iterated by onFinishClick's background
     * task, so a copy-on-write list lets iteration run over a snapshot while other threads change
     * it.
     */
    private List<PictureData> mPictureDataPendingSave = new CopyOnWriteArrayList<>();

    /**
     * Values of mCameraState, together with FOCUSING and SWITCHING_CAMERA below; shutter, tap and
     * back-key handling compare against them.
     */
    private static final int PREVIEW_STOPPED = 0;
    private static final int IDLE = 1;
    private static final int SNAPSHOT_IN_PROGRESS = 3;
    /**
     * Set by onFinishClick so a second click is ignored, cleared again in onResume; while set, the
     * end of the picture animation leaves the controls disabled.
     */
    private AtomicBoolean finishing = new AtomicBoolean(false);

    /**
     * Used as a MainHandler message code (sent by restartCameraPreview and purged on pause), not
     * as a camera state.
     */
    private static final int SETUP_PREVIEW = 1;
    /**
     * Set by autoFocus while a focus request runs; AutoFocusCallback puts the state back to IDLE.
     */
    private static final int FOCUSING = 2;
    private static final int SWITCHING_CAMERA = 4;

    private static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 4;

    /**
     * Starts true and is only false between onResume and onPause; shutter, tap, autofocus and JPEG
     * callbacks check it so results arriving after pausing are dropped.
     */
    private boolean mPaused = true;

    /**
     * General camera error callback, installed by startPreview; capture() passes
     * mTakePictureErrorCallback to takePicture2 instead.
     */
    private final Camera.ErrorCallback mErrorCallback = new CameraErrorCallback();
    private final Camera.ErrorCallback mTakePictureErrorCallback = new TakePictureErrorCallback();

    /**
     * Callback objects created once and reused for every capture; only the JPEG callback is
     * created per capture so it can carry that capture's location.
     */
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final PostViewPictureCallback mPostViewPictureCallback = new PostViewPictureCallback();
    private final RawPictureCallback mRawPictureCallback = new RawPictureCallback();
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    /**
     * Held as Object and null unless ApiHelper.HAS_AUTO_FOCUS_MOVE_CALLBACK is set;
     * updateAutoFocusMoveCallback casts it, and its caller only runs it under that same flag.
     */
    private final Object mAutoFocusMoveCallback =
            ApiHelper.HAS_AUTO_FOCUS_MOVE_CALLBACK
                    ? new AutoFocusMoveCallback()
                    : null;

    private int previewWidth = 300;
    private int previewHeight = 168;

    /**
     * Set by the OPEN_CAMERA_FAIL and CAMERA_DISABLED messages; once either is true,
     * onResumeAfterSuper returns at once and never starts another startup thread.
     */
    private boolean mOpenCameraFail;
    private boolean mCameraDisabled;

    private PieRenderer mPieRenderer;

    /**
     * Created during construction on the main thread with no looper argument, so it binds to the
     * main looper and every message sent from CameraStartUpThread or camera callbacks is handled
     * on the main thread.
     */
    private MainHandler mHandler = new MainHandler();
    /**
     * Working copy of the camera parameters; after some setParameters calls it is replaced by
     * getParameters so later steps see the values the driver actually kept.
     */
    private Camera.Parameters mParameters;
    /**
     * Snapshot read once per camera open in initializeCapabilities; the capability flags and the
     * FocusOverlayManager constructor use it.
     */
    private Camera.Parameters mInitialParams;
    private CameraManager.CameraProxy mCameraDevice;

    private RelativeLayout mMainLayout;
    private FrameLayout mShutterControlsLayout;
    private PreviewSurfaceView mPreviewSurfaceView;
    /**
     * Written by the surface callbacks on the main thread and read by CameraStartUpThread in
     * startPreview, hence volatile; null whenever no surface exists.
     */
    private volatile SurfaceHolder mCameraSurfaceHolder;


    private boolean mFirstTimeInitialized;
    private boolean mContinousFocusSupported;

    /**
     * Opened by startCamera and never closed in this class, so after the first startCamera later
     * startup threads pass it at once; a ConditionVariable stays open until close() is called.
     */
    ConditionVariable mStartPreviewPrerequisiteReady = new ConditionVariable();
    /**
     * Opened by surfaceCreated; the startup thread blocks on it before startPreview so the preview
     * display holder is set by then.
     */
    ConditionVariable mStartPreviewSurfaceReady = new ConditionVariable();
    /**
     * Non-null while a startup thread may still run; START_PREVIEW_DONE, the two failure messages
     * and waitCameraStartUpThread clear it, and surfaceCreated and onResumeAfterSuper test it.
     */
    CameraStartUpThread mCameraStartUpThread;

    /**
     * Written only through setCameraState, from the main thread, camera callbacks and the startup
     * thread.
     */
    private int mCameraState = PREVIEW_STOPPED;
    private boolean mFocusAreaSupported;
    private boolean mMeteringAreaSupported;
    private boolean mAeLockSupported;
    private boolean mAwbLockSupported;

    // The display rotation in degrees.
    private int mDisplayRotation;
    /**
     * Orientation for the current display rotation, while mCameraDisplayOrientation is computed
     * with rotation 0 and so does not follow the display rotation.
     */
    private int mDisplayOrientation;
    // The value for android.hardware.Camera.setDisplayOrientation.
    private int mCameraDisplayOrientation;
    private int mJpegRotation;
    /**
     * Set when the startup thread has started the preview; CHECK_DISPLAY_ROTATION keeps polling
     * while less than 5000 ms have passed since then.
     */
    private long mOnResumeTime;
    private int mCameraId;
    /**
     * Always set to "auto" in updateCameraParametersPreference, then compared with the driver's
     * scene mode.
     */
    private String mSceneMode;

    /**
     * Created once per activity by the startup thread and kept across camera reopenings;
     * initializeFocusManager only clears its queued messages when it already exists.
     */
    private FocusOverlayManager mFocusManager;
    private PaperEdgeOverlayView mEdgeOverlayView;
    private PaperEdges mPaperEdges = null;
    /**
     * Its aspect ratio comes from the picture size, its size changes arrive in onSizeChanged, and
     * its width and height give the preview size passed to ImageWorker for each picture.
     */
    private PreviewFrameLayout mPreviewFrameLayout;

    private GestureDetector mDetector;

    private RenderOverlay mRenderOverlay;
    private ImageView mFlashButton;
    private Button mAutoButton;
    private ShutterButton mShutterButton;

    /**
     * Receives preview frames as the camera's preview callback (see startPreview) and reports
     * detection results to the current EdgesListener.
     */
    private EdgesOverlayManager mEdgesManager;
    private LocationManager mLocationManager;
    /**
     * Its full-circle event fires a simulated shutter press and click, wired in
     * initializeFirstTime.
     */
    private ProgressWheel mAutoCaptureProgressWheel;
    private boolean savedPreviewBitmap = false;
    private PermissionHelper mPermissionHelper;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        GraphicUtil.init(getApplicationContext());
        // Passing this works because the activity, through its base class, is a system UI
        // visibility listener for the decor view.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        setContentView(R.layout.camera_preview);
        mRenderOverlay = (RenderOverlay) findViewById(R.id.render_overlay);
        mPicturePreview = (HideableImageView) findViewById(R.id.picture_preview);
        mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnShutterButtonListener(this);

        mAutoButton = (Button) findViewById(R.id.btn_auto);
        mFlashButton = (ImageView) findViewById(R.id.button_flash);

        mEdgeOverlayView = (PaperEdgeOverlayView) findViewById(R.id.edge_overlay);
        // Edge outline color is GraphicUtil's blend of white and the app's primary color with
        // factor 0.2; the wheel below uses the accent color the same way.
        mEdgeOverlayView.setEdgesColor(GraphicUtil.mixTwoColors(Color.WHITE, getResources().getColor(R.color.primary), .2f));
        mEdgesManager = new EdgesOverlayManager(this, mEdgeOverlayView);
        mAutoCaptureProgressWheel = (ProgressWheel) findViewById(R.id.auto_capture_progress_bar);
        mAutoCaptureProgressWheel.setBarColor(GraphicUtil.mixTwoColors(Color.WHITE, getResources().getColor(R.color.accent), .2f));

        mPermissionHelper = new PermissionHelper(this);

        // Must run after mAutoButton and mFlashButton are looked up, because it sets the auto
        // button's visibility and the flash icon.
        initializeMiscControls();
        mLocationManager = new LocationManager(this, this);
        super.enableImmersiveMode();

        // Turns single taps delivered to onTouchEvent into this activity's onSingleTapUp with
        // integer view coordinates, always reporting the preview surface view as the source.
        mDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
                CameraPreviewActivity.this.onSingleTapUp(mPreviewSurfaceView, (int) ev.getX(), (int) ev.getY());
                return true;
            }
        });

        File dir = getExternalFilesDir(null);
        if ( dir != null)
        Log.d(TAG, "Saving directory: " + dir.getAbsolutePath());

        // Uses this fixed directory when the app can list and write in it, else internal files.
        // Every onCreate deletes names ending in "jpg" there: "a.jpg" is removed, "a.JPG" is kept.
        File dirToUse = new File("/storage/emulated/0/Android");
        if (!dirToUse.canRead() || !dirToUse.canWrite())
            dirToUse = getFilesDir();

        // Configures the ImageWorker singleton from the current AppContext settings on every
        // onCreate, before any picture is handed to it by JpegPictureCallback.
        ImageWorker.setupInstance(
                AppContext.getWantDeskewToUse(true),
                AppContext.getAcceptAutoDeskewToUse(true),
                AppContext.getShowFilteringScreenToUse(true),
                AppContext.getImageColorModeToUse(true));

        deleteAllJpegFiles(dirToUse);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; the camera starts only when all permissions are already granted,
        // otherwise onRequestPermissionsResult decides after the user answers.
        checkForPermissions();
    }

    private void startCamera() {
        // Only the back camera is used; mCameraId also indexes CameraHolder's camera info and
        // selects the JPEG quality profile.
        mCameraId = CameraHolder.instance().getBackCameraId();
        mCameraStartUpThread = new CameraStartUpThread();
        mCameraStartUpThread.start();
        // Opened after the thread starts; the thread opens the camera first and only then blocks
        // on this variable, so opening the device is not delayed by it.
        mStartPreviewPrerequisiteReady.open();
    }

    private void checkForPermissions() {
        mPermissionHelper.checkPermissions();
        // May show the system permission dialog, whose answer arrives in
        // onRequestPermissionsResult rather than here.
        mPermissionHelper.askForPermissionsIfNeeded();
        if (mPermissionHelper.hasAllPermissions()) {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, new PermissionHelper.OnPermissionResponseListener() {
            @Override
            public void onPermissionsDenied(List<String> mPermissionsDenied) {
                // Only a denied CAMERA permission ends the activity; if only other permissions
                // were denied the camera still starts.
                if (mPermissionsDenied.contains(Manifest.permission.CAMERA)) {
                    // Camera is required!
                    finish();
                } else {
                    startCamera();
                }
            }

            @Override
            public void onPermissionsGranted() {
                startCamera();
            }
        });
    }

    private void initializeFirstTime() {
        // FIRST_TIME_INIT is sent on every resume until this flag is set, so the guard keeps the
        // listener and auto-mode setup from running twice.
        if (mFirstTimeInitialized) return;

        mLocationManager.recordLocation(true);

        // The wheel completing acts like a full shutter press: focus down, focus up, then click,
        // each step on the UI thread with a 10 ms sleep between, so the focus manager sees the
        // same order as from the physical button.
        mAutoCaptureProgressWheel.setFullCircleListener(new ProgressWheel.FullCircleListener() {
            @Override
            public void complete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraPreviewActivity.this.onShutterButtonFocus(true);
                        try {
                            Thread.currentThread().sleep(10);
                        } catch (Exception e) {

                        }
                        CameraPreviewActivity.this.onShutterButtonFocus(false);
                        try {
                            Thread.currentThread().sleep(10);
                        } catch (Exception e) {

                        }
                        CameraPreviewActivity.this.onShutterButtonClick();
                    }
                });
            }
        });

        // Restores the saved auto-capture choice; setAutoCaptureMode still forces manual mode when
        // deskew is not wanted.
        setAutoCaptureMode(AppContext.getAutoMode());
        mFirstTimeInitialized = true;
    }

    public void onAutoClick(View v) {
        // The button shows the mode a click switches to (setAutoCaptureMode labels it "manual"
        // while auto is on), so text equal to the auto label means switching to auto; in manual
        // mode the click turns auto on.
        setAutoCaptureMode(getResources().getString(R.string.auto_allcaps).equals(mAutoButton.getText()));
    }


    private void setAutoCaptureMode(boolean autoMode) {
        String manual = getResources().getString(R.string.manual_allcaps);
        String auto = getResources().getString(R.string.auto_allcaps);
        // Auto capture depends on edge detection, so with deskew not wanted the mode is saved and
        // shown as manual whatever was asked.
        autoMode = autoMode && AppContext.getWantDeskewToUse(true);
        mAutoButton.setText(autoMode ? manual : auto);
        AppContext.saveAutoMode(autoMode);


        // In auto mode the shutter hides and a fresh EdgesListener drives the wheel; in manual
        // mode the listener is removed, the shutter returns and any shown wheel shrinks away.
        if (autoMode) {
            mShutterButton.hideWithAnimation();
            mEdgesManager.setEdgesListener(new EdgesListener());
        } else {
            mEdgesManager.setEdgesListener(null);
            mShutterButton.showWithAnimation();
            hideAutoCaptureIndicator();
        }
    }

    private void initializeSecondTime() {
        // On later resumes only location recording is turned back on; the auto-capture wiring from
        // initializeFirstTime is kept.
        mLocationManager.recordLocation(true);
    }

    private void initializeMiscControls() {
        mPreviewFrameLayout = (PreviewFrameLayout) findViewById(R.id.preview_frame_layout);
        mShutterControlsLayout = (FrameLayout) findViewById(R.id.camera_shutter_controls);

        mMainLayout = (RelativeLayout) findViewById(R.id.main_layout);

        mPreviewFrameLayout.setOnSizeChangedListener(this);
        mPreviewFrameLayout.setOnLayoutChangeListener(this);

        mPreviewSurfaceView = (PreviewSurfaceView) findViewById(R.id.preview_surface_view);
        mPreviewSurfaceView.getHolder().addCallback(this);

        ToggleButton tb = (ToggleButton) findViewById(R.id.btn_toggle_edge_detection);
        // Edge toggle appears only when deskew is wanted, and shows as checked only if the saved
        // preference is also on; the auto button follows the toggle's visibility.
        tb.setVisibility(AppContext.getWantDeskewToUse(true) ? View.VISIBLE : View.GONE);
        tb.setChecked(AppContext.getPrefPreviewEdgeDetect() && AppContext.getWantDeskewToUse(true));
        mAutoButton.setVisibility(tb.getVisibility());
        updateFlashOnScreenIndicator();
    }

    private void deleteAllJpegFiles(File dir) {
        if (dir == null)
            return;
        File filesToDelete[] = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String s) {
                return s != null && s.endsWith("jpg");
            }
        });
        // listFiles returns null when the directory cannot be listed, leaving nothing to delete;
        // each delete's result is not checked.
        if (filesToDelete != null) {
            for (File f: filesToDelete) {
                f.delete();
            }
        }
    }

    private void startDebug1() {
        startActivity(new Intent(this, MainActivity.class));
    }

    private void startDebug() {


        ProfileUtil.start();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile("/storage/emulated/0/Android/sample2.jpg", options);
        ProfileUtil.trace("loaded bmp");
        bitmap = BitmapUtils.rotateBitmap(bitmap, 90, false);
        ProfileUtil.trace("rotated bmp");
        startActivity(new Intent(this, ImageDeskewActivity.class));
        ProfileUtil.trace("started activity");

    }


    /**
     * FocusOverlayManager.Listener request; the state stays FOCUSING until AutoFocusCallback
     * reports back.
     */
    @Override
    public void autoFocus() {
        Log.e(TAG, "autoFocus()");
        mCameraDevice.autoFocus(mAutoFocusCallback);
        setCameraState(FOCUSING);
    }

    /**
     * Returns to IDLE and reapplies the preference group so the focus mode, areas and AE/AWB locks
     * match the focus manager again.
     */
    @Override
    public void cancelAutoFocus() {
        Log.e(TAG, "cancelAutoFocus()");
        mCameraDevice.cancelAutoFocus();
        setCameraState(IDLE);
        setCameraParameters(UPDATE_PARAM_PREFERENCE);
    }

    /**
     * Called by the focus manager after it changes areas or locks; the preference group copies
     * them into mParameters and applies them.
     */
    @Override
    public void setFocusParameters() {
        setCameraParameters(UPDATE_PARAM_PREFERENCE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated: " + holder);
        mCameraSurfaceHolder = holder;
        mStartPreviewSurfaceReady.open();
        // With a camera already open and no startup thread running, a recreated surface is
        // attached here directly and the preview is set up again if it had stopped; otherwise the
        // startup thread uses the holder after the variable above opens.
        if (mCameraDevice != null && mCameraStartUpThread == null) {
            mCameraDevice.setPreviewDisplayAsync(holder);
            if (mCameraState == PREVIEW_STOPPED) {
                setupPreview();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d(TAG, "surfaceChanged:" + holder + " width=" + width + ". height=" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed: " + holder);
        // Clears the holder before stopping, so a preview started afterwards gets a null holder
        // until surfaceCreated runs again.
        mCameraSurfaceHolder = null;
        stopPreview();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // The focus manager maps taps using the new layout size, so it is updated before the
        // button placement.
        if (mFocusManager != null) mFocusManager.setPreviewSize(width, height);

        int viewHeight = mMainLayout.getHeight();
        int previewHeight = mPreviewFrameLayout.getHeight();
        int buttonHeight = mShutterControlsLayout.getHeight();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mShutterControlsLayout.getLayoutParams();
        // Controls go below the preview only if both fit: main 1920, preview 1440 and buttons 400
        // give 1840 < 1920, so BELOW is set; with a 1600 preview, 2000 does not fit and anchor 0
        // drops the rule so the controls overlay the preview.
        if (previewHeight + buttonHeight < viewHeight)
            params.addRule(RelativeLayout.BELOW, R.id.preview_frame_layout);
        else
            params.addRule(RelativeLayout.BELOW, 0);

        // Posted so the layout request runs after the current size-change callback has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mShutterControlsLayout.requestLayout();
            }
        });
    }

    private void initializeCapabilities() {
        // Read once per camera open; every capability flag below comes from this same snapshot.
        mInitialParams = mCameraDevice.getParameters();
        mFocusAreaSupported = CameraUtil.isFocusAreaSupported(mInitialParams);
        mMeteringAreaSupported = CameraUtil.isMeteringAreaSupported(mInitialParams);
        mAeLockSupported = CameraUtil.isAutoExposureLockSupported(mInitialParams);
        mAwbLockSupported = CameraUtil.isAutoWhiteBalanceLockSupported(mInitialParams);
        // Continuous-picture support decides both the focus mode set in
        // updateCameraParametersInitialize and whether the autofocus move callback is registered.
        mContinousFocusSupported = mInitialParams.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        mVideoStabilizationSupported = mInitialParams.isVideoStabilizationSupported();

    }

    private void initializeFocusManager() {
        // Create FocusManager object. startPreview needs it.
        // if mFocusManager not null, reset it to avoid leak reference of listener.
        if (mFocusManager != null) {
            // Reused managers keep their state; only pending messages are dropped before the new
            // camera session.
            mFocusManager.removeMessages();
        } else {
            CameraHolder holder = CameraHolder.instance();
            android.hardware.Camera.CameraInfo info = holder.getCameraInfo()[mCameraId];
            String[] defaultFocusModes = getResources().getStringArray(
                    R.array.pref_camera_focusmode_default_array);
            mFocusManager = new FocusOverlayManager(getApplicationContext(), AppContext.getPreferences(),
                    defaultFocusModes,
                    mInitialParams,
                    this,
                    false,
                    getMainLooper());
        }
    }

    private void initializeAfterCameraOpen() {
        // The pie renderer is created once; initializeRenderOverlay adds it to the overlay and
        // hands it to the focus manager as the focus renderer.
        if (mPieRenderer == null) {
            mPieRenderer = new PieRenderer(this);
            mPieRenderer.setPieListener(this);
        }
        initializeRenderOverlay();

        // Uses mParameters' picture size, so it depends on setCameraParameters having run on the
        // startup thread before CAMERA_OPEN_DONE was sent.
        setPreviewFrameLayoutAspectRatio();

        // Gives the focus manager the surface view's current size; onSizeChanged updates it again
        // when the frame layout resizes.
        mFocusManager.setPreviewSize(mPreviewSurfaceView.getWidth(), mPreviewSurfaceView.getHeight());
    }


    private void initializeRenderOverlay() {
        if (mPieRenderer != null) {
            mRenderOverlay.addRenderer(mPieRenderer);
            mFocusManager.setFocusRenderer(mPieRenderer);
        }
        mRenderOverlay.requestLayout();
    }

    @Override
    public void showGpsOnScreenIndicator(boolean hasSignal) {
    }

    @Override
    public void hideGpsOnScreenIndicator() {
    }

    void setPreviewFrameLayoutAspectRatio() {
        // Set the preview frame aspect ratio according to the picture size.
        Camera.Size size = mParameters.getPictureSize();

        // Width over height of the picture size: 4000 x 3000 gives about 1.33, so the frame layout
        // takes the picture's shape rather than the preview's.
        mPreviewFrameLayout.setAspectRatio((double) size.width / size.height);
    }

    /**
     * @param updateSet bit mask of UPDATE_PARAM_* flags selecting which
     *                  parameter groups are refreshed before the parameters
     *                  are applied to the camera.
     */
    private void setCameraParameters(int updateSet) {
        if ((updateSet & UPDATE_PARAM_INITIALIZE) != 0) {
            updateCameraParametersInitialize();
        }

        if ((updateSet & UPDATE_PARAM_PREFERENCE) != 0) {
            updateCameraParametersPreference();
        }

        // Runs for any updateSet, so 0 just reapplies the current mParameters; values set inside
        // the groups after their own setParameters calls reach the driver here.
        mCameraDevice.setParameters(mParameters);
    }

    private void updateCameraParametersInitialize() {
        // Reset preview frame rate to the maximum.
        List<Integer> frameRates = mParameters.getSupportedPreviewFrameRates();
        // Supported rates may be null, in which case the rate is left as is; otherwise the highest
        // wins, e.g. [15, 24, 30] gives 30.
        if (frameRates != null) {
            Integer max = Collections.max(frameRates);
            mParameters.setPreviewFrameRate(max);
        }

        // Raw string parameter written straight into the driver's parameter set.
        mParameters.set("recording-hint", "false");

        if (mContinousFocusSupported) {
            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        if (mVideoStabilizationSupported) {
            mParameters.setVideoStabilization(true);
        }
    }

    private void updateCameraParametersPreference() {
        // Focus mode is applied and read back first, so the lock, area and size steps below start
        // from what the driver accepted.
        String focusMode = mFocusManager.getFocusMode();
        mParameters.setFocusMode(focusMode);
        mCameraDevice.setParameters(mParameters);
        // Reading back replaces the working copy, so anything set on the old copy but not yet
        // applied is lost at this point.
        mParameters = mCameraDevice.getParameters();

        setAutoExposureLockIfSupported();
        setAutoWhiteBalanceLockIfSupported();
        setFocusAreasIfSupported();
        setMeteringAreasIfSupported();

        if (mContinousFocusSupported && ApiHelper.HAS_AUTO_FOCUS_MOVE_CALLBACK) {
            updateAutoFocusMoveCallback();
        }

        updateParametersPictureSize();

        mSceneMode = "auto";
        // Scene mode is written only when the driver's value differs from "auto"; a null scene
        // mode also counts as different.
        if (mParameters.getSceneMode() == null || !mParameters.getSceneMode().equals(mSceneMode)) {
            mParameters.setSceneMode(mSceneMode);
            mCameraDevice.setParameters(mParameters);
            // Setting scene mode will change the settings of flash mode, white
            // balance, and focus mode. Here we read back the parameters, so we can
            // know those settings.
            mParameters = mCameraDevice.getParameters();
        }

        // JPEG quality comes from the platform's high-quality profile for this camera id.
        int jpegQuality = CameraProfile.getJpegEncodingQualityParameter(mCameraId,
                CameraProfile.QUALITY_HIGH);
        mParameters.setJpegQuality(jpegQuality);

        // For the following settings, we need to check if the settings are
        // still supported by latest driver, if not, ignore the settings.

        // Set exposure compensation
        int value = 0;
        int max = mParameters.getMaxExposureCompensation();
        int min = mParameters.getMinExposureCompensation();
        // Compensation is always 0, applied only if the driver's range contains 0: min -12 and max
        // 12 accept it, a range without 0 is just logged.
        if (min <= 0 && max >= 0)
            mParameters.setExposureCompensation(value);
        else
            Log.w(TAG, "invalid exposure range: " + value);

        String flashMode = AppContext.getFlashMode();

        List<String> supportedFlash = mParameters.getSupportedFlashModes();
        // The saved flash mode is used when the driver lists it; onFlashButtonClick calls this
        // whole method to pick up a newly saved mode.
        if (CameraUtil.isSupported(flashMode, supportedFlash)) {
            mParameters.setFlashMode(flashMode);
        } else {
            // When the driver reports no flash modes or no current mode, the saved mode becomes
            // "no-flash"; updateFlashOnScreenIndicator matches none of auto, on or off for it and
            // hides the button, and runOnUiThread is needed because this can run on the startup
            // thread.
            if (supportedFlash == null || mParameters.getFlashMode() == null) {
                AppContext.saveFlashMode("no-flash");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFlashOnScreenIndicator();
                    }
                });
            }
        }

        // Set white balance parameter.
        if (CameraUtil.isSupported(Camera.Parameters.WHITE_BALANCE_AUTO, mParameters.getSupportedWhiteBalance())) {
            mParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
    }

    private void updateParametersPictureSize() {
        // No saved picture size means first use on this install: choose one and save it together
        // with the supported list; otherwise the saved size is restored when the driver's current
        // one differs.
        String pictureSizeOld = AppContext.getPreferences().getString("picture_size", null);

        if (pictureSizeOld == null) {

            // Set the most ideal picture size for taking pictures.
            List<Camera.Size> sizes = mParameters.getSupportedPictureSizes();
            AppContext.saveCameraSupportedPictureSizes(sizes);
            int width = getWindow().getDecorView().getWidth();
            if (width <= 0) {
                Log.e(TAG, "Decor width is " + width + ", did not expect that...");
            }
            // Decor view width over height; a portrait decor of 1080 x 1920 gives 0.5625.
            double previewAspectRatio = ((double) getWindow().getDecorView().getWidth()) / (double) getWindow().getDecorView().getHeight();

            double minAspectRatio = previewAspectRatio;
            // If isWidthForHeight reports true for the camera display orientation the ratio is
            // inverted, so 0.5625 becomes about 1.78.
            if (GraphicUtil.isWidthForHeight(mCameraDisplayOrientation)) minAspectRatio = 1.0 / previewAspectRatio;
            Camera.Size size = CameraUtil.getOptimapPictureSize(sizes, minAspectRatio);
            mParameters.setPictureSize(size.width, size.height);
            AppContext.savePictureSize(CameraUtil.cameraSizeToString(size));
        } else {
            if (!pictureSizeOld.equals(CameraUtil.cameraSizeToString(mParameters.getPictureSize()))) {
                // The saved string is parsed back into width and height before being applied.
                Point pictureSize = CameraUtil.cameraSizeStringToPoint(pictureSizeOld);
                mParameters.setPictureSize(pictureSize.x, pictureSize.y);
            }
        }


        Camera.Size size = mParameters.getPictureSize();
        List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();

        // Upper bound for the preview size search: the smaller of the decor height and the picture
        // height, e.g. decor 1920 and picture 4000 x 3000 give 1920 with target ratio 1.33.
        int maxViewWidth = Math.min(getWindow().getDecorView().getHeight(), size.height);
        String optimalPreviewSize = CameraUtil.cameraSizeToString(
                CameraUtil.getOptimalPreviewSize2(sizes, maxViewWidth, size.width / (double) size.height));

        AppContext.savePreviewSize(optimalPreviewSize);

        // The chosen size is saved every time, but applied to the camera and read back only when
        // it differs from the current preview size.
        if (!CameraUtil.cameraSizeToString(mParameters.getPreviewSize()).equals(optimalPreviewSize)) {
            Point previewSize = CameraUtil.cameraSizeStringToPoint(optimalPreviewSize);
            mParameters.setPreviewSize(previewSize.x, previewSize.y);
            mCameraDevice.setParameters(mParameters);
            mParameters = mCameraDevice.getParameters();
        }

        Log.d(TAG, "PreviewSize: " + CameraUtil.cameraSizeToString(mParameters.getPreviewSize()));
        Log.d(TAG, "PictureSize: " + CameraUtil.cameraSizeToString(mParameters.getPictureSize()));

        // Edge detection gets the preview size the driver finally kept, since the frames it
        // receives have that size.
        mEdgesManager.setPreviewImageSize(mParameters.getPreviewSize().width, mParameters.getPreviewSize().height);
    }

    @TargetApi(16)
    private void updateAutoFocusMoveCallback() {
        // The move callback is registered only while the focus mode is continuous-picture and
        // cleared in any other mode.
        if (mParameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            mCameraDevice.setAutoFocusMoveCallback(
                    (Camera.AutoFocusMoveCallback) mAutoFocusMoveCallback);
        else
            mCameraDevice.setAutoFocusMoveCallback(null);
    }

    @TargetApi(16)
    private void setAutoExposureLockIfSupported() {
        if (mAeLockSupported) {
            // Both AE and AWB locks follow the focus manager's single lock value; startPreview
            // resets it to false first.
            mParameters.setAutoExposureLock(mFocusManager.getAeAwbLock());
        }
    }

    @TargetApi(16)
    private void setAutoWhiteBalanceLockIfSupported() {
        if (mAwbLockSupported) {
            mParameters.setAutoWhiteBalanceLock(mFocusManager.getAeAwbLock());
        }
    }

    @TargetApi(14)
    private void setFocusAreasIfSupported() {
        if (mFocusAreaSupported) {
            // The area list may be null; it is still passed to the driver and only non-null lists
            // are logged.
            List<Camera.Area> areas = mFocusManager.getFocusAreas();
            mParameters.setFocusAreas(areas);
            if (areas != null) {
                for (Camera.Area a : areas)
                    Log.e(TAG, "focusArea: " + a.rect);
            }
        }
    }

    @TargetApi(14)
    private void setMeteringAreasIfSupported() {
        if (mMeteringAreaSupported) {
            mParameters.setMeteringAreas(mFocusManager.getMeteringAreas());
        }
    }


    private void setCameraState(int state) {
        mCameraState = state;
    }

    private void setupPreview() {
        // Touch focus is reset before the preview starts so an earlier tap area is not reapplied;
        // the state becomes IDLE only after startPreview.
        mFocusManager.resetTouchFocus();
        startPreview();
        setCameraState(IDLE);
        startFaceDetection();
    }

    private void startPreview() {
        // startPreview runs on the startup thread and, through setupPreview, on the main thread.
        mCameraDevice.setErrorCallback(mErrorCallback);
        // A preview that is still running is stopped first, which also sets PREVIEW_STOPPED and
        // notifies the focus manager.
        if (mCameraState != PREVIEW_STOPPED) stopPreview();

        // Every preview frame goes to the edges manager; detection is enabled only if the
        // preference is on and deskew is wanted.
        mCameraDevice.setPreviewCallback(mEdgesManager);
        mEdgesManager.setEnabled(AppContext.getPrefPreviewEdgeDetect() && AppContext.getWantDeskewToUse(true));
        // A fresh listener replaces any earlier one even in manual mode; the listener returns
        // early while auto mode is off, so there it only tracks failCount.
        mEdgesManager.setEdgesListener(new EdgesListener());

        // In continuous-picture mode any pending autofocus is cancelled before the parameters are
        // reapplied.
        if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mFocusManager.getFocusMode())) {
            mCameraDevice.cancelAutoFocus();
        }

        // AE/AWB locks are released before the full parameter update so
        // setAutoExposureLockIfSupported and setAutoWhiteBalanceLockIfSupported write false.
        mFocusManager.setAeAwbLock(false);
        setCameraParameters(UPDATE_PARAM_ALL);

        // Uses the rotation-0 orientation computed by setDisplayOrientation, which the startup
        // thread runs before its first startPreview.
        mCameraDevice.setDisplayOrientation(mCameraDisplayOrientation);
        Log.d(TAG, "mCamerSurfaceHolder: " + mCameraSurfaceHolder);
        mCameraDevice.setPreviewDisplayAsync(mCameraSurfaceHolder);

        Log.d(TAG, "startPreview");
        // Asynchronous start; the focus manager is told right after the request is issued.
        mCameraDevice.startPreviewAsync();

        mFocusManager.onPreviewStarted();
    }

    private void stopPreview() {
        // The device is only touched while open and running; edge detection is turned off first so
        // no frames are analysed during teardown.
        if (mCameraDevice != null && mCameraState != PREVIEW_STOPPED) {
            Log.d(TAG, "stopPreview");
            mEdgesManager.setEnabled(false);
            mCameraDevice.stopPreview();
        }
        // Runs even without a camera, so the state is always PREVIEW_STOPPED afterwards.
        setCameraState(PREVIEW_STOPPED);
        if (mFocusManager != null) mFocusManager.onPreviewStopped();
    }

    void waitCameraStartUpThread() {
        try {
            if (mCameraStartUpThread != null) {
                // cancel() sets the flag and interrupts; the thread checks the flag between
                // stages, and join waits for it to return.
                mCameraStartUpThread.cancel();
                mCameraStartUpThread.join();
                mCameraStartUpThread = null;
                // Marking the state IDLE makes the stopPreview in onPauseAfterSuper actually stop
                // the camera even if the thread was cancelled before START_PREVIEW_DONE arrived.
                setCameraState(IDLE);
            }
        } catch (InterruptedException ex) {
            // ignore
        }
    }

    @TargetApi(14)
    private void closeCamera() {
        if (mCameraDevice != null) {
            // Listeners and callbacks are detached before the holder releases the device so none
            // fire into this activity afterwards.
            mCameraDevice.setZoomChangeListener(null);
            if (ApiHelper.HAS_FACE_DETECTION) {
                mCameraDevice.setFaceDetectionListener(null);
            }
            mCameraDevice.setErrorCallback(null);
            mCameraDevice.setPreviewCallback(null);

            // Releasing through CameraHolder rather than the proxy; the state and focus manager
            // are then reset so a later resume starts from PREVIEW_STOPPED.
            CameraHolder.instance().release();
            mCameraDevice = null;
            setCameraState(PREVIEW_STOPPED);
            mFocusManager.onCameraReleased();
        }
    }

    private void resetScreenOn() {
        // Removes a pending clear message and the flag right away, used when pausing.
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOnAwhile() {
        // Removing the pending message first restarts the 120 s countdown on each call instead of
        // stacking messages.
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, SCREEN_DELAY);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each user interaction restarts the keep-screen-on countdown unless the activity is
        // finishing.
        if (!isFinishing()) keepScreenOnAwhile();
    }

    public void onPauseAfterSuper() {
        // Joins the startup thread first so it no longer touches mCameraDevice or mParameters
        // while the camera is closed below.
        waitCameraStartUpThread();
        if (mCameraDevice != null) CameraHolder.instance().keep(KEEP_CAMERA_TIMEOUT);
        // Reset the focus before the preview stops.
        if (mCameraDevice != null && mCameraState != PREVIEW_STOPPED)
            mCameraDevice.cancelAutoFocus();
        stopPreview();

        closeCamera();
        resetScreenOn();

        if (mLocationManager != null) mLocationManager.recordLocation(false);

        // Dropping queued messages keeps a delayed SETUP_PREVIEW or a late startup message from
        // reaching a closed camera.
        mHandler.removeMessages(SETUP_PREVIEW);
        mHandler.removeMessages(FIRST_TIME_INIT);
        mHandler.removeMessages(CHECK_DISPLAY_ROTATION);
        mHandler.removeMessages(SWITCH_CAMERA);
        mHandler.removeMessages(SWITCH_CAMERA_START_ANIMATION);
        mHandler.removeMessages(CAMERA_OPEN_DONE);
        mHandler.removeMessages(START_PREVIEW_DONE);
        mHandler.removeMessages(OPEN_CAMERA_FAIL);
        mHandler.removeMessages(CAMERA_DISABLED);

        if (mFocusManager != null) mFocusManager.removeMessages();

    }

    public void onResumeAfterSuper() {
        // No restart after an open failure or disabled camera. A thread is started only if none is
        // running, the preview is stopped and the camera may be used (on a first run the user's
        // answer to the permission request starts it).
        if (mOpenCameraFail || mCameraDisabled) return;

        if (mCameraState == PREVIEW_STOPPED && mCameraStartUpThread == null
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The prerequisite variable is still open from startCamera, so this thread blocks only
            // on the surface variable.
            mCameraStartUpThread = new CameraStartUpThread();
            mCameraStartUpThread.start();
        }

        // If first time initialization is not finished, put it in the
        // message queue.
        if (!mFirstTimeInitialized) {
            mHandler.sendEmptyMessage(FIRST_TIME_INIT);
        } else {
            initializeSecondTime();
        }
        // Sets the keep-screen-on flag for 120 s on each resume.
        keepScreenOnAwhile();
    }

    @Override
    public void onPause() {
        // Set before super.onPause so callbacks arriving while pausing are already ignored.
        mPaused = true;
        super.onPause();
        onPauseAfterSuper();
    }

    @Override
    public void onResume() {
        mPaused = false;
        // Clears the finish guard and re-enables the controls that onFinishClick, capture() or a
        // dropped JPEG left disabled.
        finishing.set(false);
        ViewUtils.disableEnableControls(true, getWindow().getDecorView());

        super.onResume();
        onResumeAfterSuper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IData getIData() {
        // Casts whatever the base class holds to this class's IData; another type would throw
        // ClassCastException here.
        return (IData) super.getIData();
    }

    public void onSettingsButtonClick(View view) {
        // The settings screen depends on GlobalState.isExternalCall(); "CAMERA" tells it which
        // screen launched it.
        Class clazz = GlobalState.isExternalCall() ? SettingsTrxActivity.class : SettingsActivity.class;
        getGlobalState().callSettingsActivity(clazz, this, "CAMERA", true);

    }

    public void onFinishClick(View view) {
        //this will avoid double click
        if (finishing.get()) return;
        // Controls are disabled before the guard is set; onResume re-enables them if the activity
        // comes back.
        ViewUtils.disableEnableControls(false, getWindow().getDecorView());
        finishing.set(true);

        // Waits off the main thread for every pending picture's deskewed and original saves before
        // reporting finished.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    for (PictureData pd : mPictureDataPendingSave) {
                        pd.waitForOriginalDeskewedSaved();
                        pd.waitForOriginalSaved();
                    }
                } finally {
                    // The list is cleared in finally, so it ends up empty even if a wait throws.
                    mPictureDataPendingSave.clear();
                }


                // finished() and finish() run on the main thread through mHandler, after all waits
                // have returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getIData().finished();
                        finish();
                    }

                });
                return null;
            }

        }.execute();
    }


    @Override
    public void onBackPressed() {
        // Back is ignored unless the camera is idle, e.g. during a snapshot or a running focus.
        if (isCameraIdle())
            onFinishClick(null);
    }


    public void onPictureSizeClick(View v) {
        Log.e(TAG, "Setting mode to auto");
        // Writes auto focus mode and applies it; the next preference update replaces it with the
        // focus manager's mode.
        mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCameraDevice.setParameters(mParameters);
    }

    public void onEdgeDetectButtonClick(View v) {
        ToggleButton tb = (ToggleButton) v;
        mEdgesManager.setEnabled(tb.isChecked());
        // Turning detection off also forces manual mode, since auto capture needs edge results,
        // and hides the auto button.
        if (!tb.isChecked()) {
            setAutoCaptureMode(false);
        }
        mAutoButton.setVisibility(tb.isChecked() ? View.VISIBLE : View.GONE);

        SharedPreferences.Editor editor = AppContext.getPreferences().edit();
        editor.putBoolean("preview_edge_detect", tb.isChecked());
        // commit() writes the preference synchronously on the main thread.
        editor.commit();

        String msg = getString(R.string.edge_detection) + " "
                + getString(tb.isChecked() ? R.string.enabled : R.string.disabled);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void onFlashButtonClick(View v) {
        List<String> list = new ArrayList<>();
        List<String> supportedFlashModes = mParameters.getSupportedFlashModes();
        // Cycles auto, off, on among the modes the driver supports: with all three, "off" (index
        // 1) goes to "on", and "on" (index 2) gives (2 + 1) % 3 = 0, back to "auto".
        for (String flashMode : Arrays.asList(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON)) {
            if (supportedFlashModes.contains(flashMode))
                list.add(flashMode);
        }
        String flashMode = mParameters.getFlashMode();
        // A current mode missing from the list gives -1, so the next index is 0 and the first
        // supported mode is chosen.
        int pos = list.indexOf(flashMode);
        AppContext.saveFlashMode(list.get((pos + 1) % list.size()));
        // Sets the new flash mode in mParameters; capture() applies mParameters before each
        // picture.
        updateCameraParametersPreference();
        updateFlashOnScreenIndicator();
    }

    private void updateFlashOnScreenIndicator() {
        if (mFlashButton == null) return;
        String flashMode = AppContext.getFlashMode();
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
            mFlashButton.setImageResource(R.drawable.ic_flash_auto_white_24dp);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
            mFlashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);
        } else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            mFlashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
        } else {
            // Any other saved value, such as "no-flash", hides the button.
            mFlashButton.setVisibility(View.GONE);
        }
    }


    private boolean canTakePicture() {
        return isCameraIdle();
    }

    @Override
    public void onShutterButtonFocus(boolean pressed) {
        Log.e(TAG, "onShutterButtonFocus: " + pressed);
        // Ignored while paused, during a snapshot or with the preview stopped; a press also needs
        // an idle camera, but a release is always forwarded.
        if (mPaused || mCameraState == SNAPSHOT_IN_PROGRESS || mCameraState == PREVIEW_STOPPED)
            return;
        if (pressed && !canTakePicture()) return;

        if (pressed) {
            mFocusManager.onShutterDown();
        } else {
            mFocusManager.onShutterUp();
        }
    }

    @Override
    public void onShutterButtonClick() {
        Log.e(TAG, "onShutterButtonClick");
        if (mPaused ||
                mCameraState == SWITCHING_CAMERA ||
                mCameraState == PREVIEW_STOPPED) return;

        Log.v(TAG, "onShutterButtonClick: mCameraState=" + mCameraState);
        // Does not capture directly; the focus manager decides when to take the picture, and
        // capture() below is this activity's FocusOverlayManager.Listener method.
        mFocusManager.doSnap();
    }

    public void _onShutterButtonClick() {
        savePreviewSnapshot();
        takePicture();

        try {
            TimeUnit.MILLISECONDS.sleep(300);
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean capture() {

        // Refuses with no camera or while a snapshot is running; the false result goes back to the
        // focus manager.
        if (mCameraDevice == null || mCameraState == SNAPSHOT_IN_PROGRESS) {
            return false;
        }

        // Set rotation and gps data.
        mParameters.setRotation(mCameraDisplayOrientation);

        Location loc = mLocationManager.getCurrentLocation();
        // The current location is written into the camera parameters and the same Location is kept
        // in the new JPEG callback.
        CameraUtil.setGpsParameters(mParameters, loc);
        mCameraDevice.setParameters(mParameters);

        // Besides the callbacks, takePicture2 receives the current camera state, the focus state
        // and the capture error callback.
        mCameraDevice.takePicture2(mShutterCallback, mRawPictureCallback,
                mPostViewPictureCallback, new JpegPictureCallback(loc), mCameraState, mFocusManager.getFocusState(), mTakePictureErrorCallback);
        // SNAPSHOT_IN_PROGRESS blocks further shutter presses and taps until setupPreview sets
        // IDLE again.
        setCameraState(SNAPSHOT_IN_PROGRESS);

        // Controls stay disabled until the picture animation ends, the capture error callback runs
        // or the JPEG handling fails.
        ViewUtils.disableEnableControls(false, getWindow().getDecorView());
        return true;
    }

    private void takePicture() {
        new AsyncTask() {
            @Override
            protected Void doInBackground(Object[] objects) {
                return null;
            }
        }.execute();

    }

    private void savePreviewSnapshot() {
        ProfileUtil.start();

        ProfileUtil.trace("retrieved last previewReady bitmap");
    }

    private void showPicturePreviewAnimated(Bitmap bmp) {

        // A dimming layer fades to 0.8 alpha over 400 ms behind the picture and is faded out again
        // when the collapse animation ends.
        View fadeView = findViewById(R.id.fade_view);
        Animation fadeInAnimation = new AlphaAnimation(0, 0.8f);
        fadeInAnimation.setDuration(400);
        fadeView.startAnimation(fadeInAnimation);
        fadeView.setVisibility(View.VISIBLE);



        final ImageView iv = (ImageView) findViewById(R.id.picture_preview_below);
        final PictureData pd = ((GlobalState)getApplicationContext()).getPictureData();
        mPicturePreview.setImageBitmap(bmp);
        mPicturePreview.setHideVerticallyPerc(0);
        // Two animations in sequence: expand shows the picture, collapse then hides it and
        // restarts the preview.
        final Animation expandAnimation = AnimationUtils.loadAnimation(this, R.anim.expand);
        final Animation animCollapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse);
        expandAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Color mode collapses after a fixed 1000 ms; other modes first wait for the
                // processed preview, then show it in the view below.
                if (AppContext.getImageColorModeToUse(true) == ImageColorMode.COLOR) {
                    animCollapse.setStartOffset(1000);
                    mPicturePreview.startAnimation(animCollapse);
                } else {
                    long t1 = System.currentTimeMillis();


                    // Blocks the main thread until the preview processing is done, and that time
                    // is deducted from the first second of the delay below.
                    pd.waitForPreviewProcess();
                    Bitmap bmp;

                    if (pd.getPreviewGray() != null) bmp = pd.getPreviewGray();
                    else bmp = pd.getPreviewBW();
                    long elapsed = System.currentTimeMillis()-t1;
                    Log.e(TAG, "elapsed: " + elapsed);
                    iv.setImageBitmap(bmp);
                    // Offset is max(0, 1000 - elapsed) + 1000: elapsed 300 ms gives 1700 ms,
                    // elapsed 1500 ms gives 1000 ms.
                    animCollapse.setStartOffset(Math.max(0, 1000 - elapsed) + 1000);

                    iv.startAnimation(animCollapse);

                    // Animates the top preview's hideVerticallyPerc from 0 to 1 over 1000 ms while
                    // the processed image sits below.
                    ObjectAnimator oAnim = ObjectAnimator.ofFloat(mPicturePreview, "hideVerticallyPerc", 0, 1);
                    oAnim.setDuration(1000);
                    oAnim.start();
                }
            }
        });

        animCollapse.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Restart is queued first; the images are then cleared and the global picture is
                // handed to doComplete before being cleared.
                restartCameraPreview();
                mPicturePreview.setImageBitmap(null);
                mPicturePreview.setVisibility(View.INVISIBLE);
                iv.setImageBitmap(null);
                iv.setVisibility(View.INVISIBLE);
                doComplete(getGlobalState().getPictureData());
                getGlobalState().setPictureData(null);
                // If finish was requested meanwhile, the controls stay disabled.
                if (!finishing.get()) {
                    ViewUtils.disableEnableControls(true, getWindow().getDecorView());
                }
                Animation fadeOutAnimation = new AlphaAnimation(0.8f, 0);
                fadeOutAnimation.setDuration(200);
                fadeView.startAnimation(fadeOutAnimation);
                fadeOutAnimation.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        fadeView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        mPicturePreview.startAnimation(expandAnimation);
    }

    private void doComplete(final PictureData pd) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // Waits off the main thread for both saves; only then is the picture removed from
                // the pending list and completed.
                pd.waitForOriginalSaved();
                pd.waitForOriginalDeskewedSaved();
                mPictureDataPendingSave.remove(pd);
                // complete() runs on the main thread; for pictures from JpegPictureCallback it
                // calls IData.newImage before the base completion, so newImage sees saved files.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pd.complete();
                    }
                });
                return null;
            }
        }.execute();
    }


    /**
     * Fades the view out, swaps the bitmap when the fade-out ends, then fades it back in.
     */
    public static void imageViewAnimatedChange(Context c, final ImageView v, final Bitmap new_image) {
        final Animation out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        out.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setImageBitmap(new_image);
                v.startAnimation(in);
            }
        });
        v.startAnimation(out);
    }

    private void restartCameraPreview() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // SETUP_PREVIEW is sent at once when ApiHelper.CAN_START_PREVIEW_IN_JPEG_CALLBACK
                // is set, otherwise 300 ms later; the outer post moves the decision onto
                // mHandler's thread first.
                if (ApiHelper.CAN_START_PREVIEW_IN_JPEG_CALLBACK) {
                    mHandler.sendEmptyMessage(SETUP_PREVIEW);
                } else {
                    mHandler.sendEmptyMessageDelayed(SETUP_PREVIEW, 300);

                }
            }
        });
    }

    private final class ShutterCallback implements Camera.ShutterCallback {

        @Override
        public void onShutter() {
            Log.d(TAG, "ShutterCallback.onPictureTaken()");
            // The startup thread disables the camera's own shutter sound, so this optional sound
            // is the only one.
            if (AppContext.getPrefCaptureSoundsAudible()) {
                SoundPoolPlayer soundPoolPlayer = SoundPoolPlayer.getInstance(CameraPreviewActivity.this.getApplicationContext());
                soundPoolPlayer.play(1);
            }
            // Edge detection stops at the shutter so frames during capture are not analysed; the
            // next startPreview re-enables it from the preferences.
            mEdgesManager.setEnabled(false);
        }
    }

    private final class PostViewPictureCallback implements
            Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }

    }

    private final class RawPictureCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] rawData, Camera camera) {
            if (!savedPreviewBitmap) {
                savedPreviewBitmap = true;
            }
            Log.d(TAG, "RawPictureCallback.onPictureTaken()");
        }
    }


    private final class JpegPictureCallback implements Camera.PictureCallback {

        Location mLocation;

        public JpegPictureCallback(Location loc) {
            mLocation = loc;
        }

        Bitmap rotate(byte[] data, int rotation) {
            long t1 = System.currentTimeMillis();

            // Decodes the whole JPEG before rotating it.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

            bmp = BitmapUtils.rotateBitmap(bmp, rotation, false);
            Log.d(TAG, String.format("rotated image in %d ms", (System.currentTimeMillis() - t1)));

            return bmp;
        }

        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            try {
                Log.d(TAG, "JpegPictureCallback.onPictureTaken()");

                // A picture arriving after onPause is dropped; onResume re-enables the controls
                // disabled by capture().
                if (mPaused) {
                    Log.d(TAG, "JpegPictureCallback: mPaused: true");
                    return;
                }

                // Orientation is read once so the preview-size adjustment below uses the value in
                // force for this picture.
                final int orientation = mCameraDisplayOrientation;
                mFocusManager.updateFocusUI(); // Ensure focus indicator is hidden.
                // The subclass's complete() reports the file prefix, color mode and properties to
                // IData.newImage before the base completion runs.
                final PictureData pictureData = new PictureData(getIData().getBaseDir(), data) {
                    @Override
                    public void complete() {
                        getIData().newImage(getFilePrefix(), getImageColorMode(), getProperties());
                        super.complete();
                    }
                };

                Location gpsLocation = mLocationManager.getCurrentLocation();
                // GPS data and the geocoder result go into the picture's own properties.
                CameraUtil.setGpsParameters(pictureData.getProperties(), gpsLocation);
                CameraUtil.resolveLocationWithGeocoder(CameraPreviewActivity.this, gpsLocation, pictureData.getProperties());
                pictureData.setImageColorMode(AppContext.getImageColorModeToUse(true));
                // The picture becomes the global current one, which the animation, doComplete and
                // the next activities read back.
                getGlobalState().setPictureData(pictureData);

                final Point previewSize = new Point(mPreviewFrameLayout.getWidth(), mPreviewFrameLayout.getHeight());
                // Size of the preview frame, adjusted by GraphicUtil for the orientation read
                // above.
                GraphicUtil.setWidthForHeightIfNeeded(previewSize, orientation);

                boolean showFiltering = AppContext.getShowFilteringScreenToUse(true);

                // Processing starts under the IData's base directory.
                ImageWorker.getInstance().addPicture(getIData().getBaseDir(), pictureData, getApplicationContext(), previewSize);

                // Blocks this callback until the preview is ready when deskew is wanted or the
                // filtering screen is off, before edgesDetected() is read below.
                if (AppContext.getWantDeskewToUse(true) || ! showFiltering) {
                    pictureData.waitForPreview();
                }

                // ImageWorker picks the next screen from whether edges were detected; the three
                // branches below match its possible classes.
                Class nextActivity = ImageWorker.getInstance().getNextActivity(pictureData.edgesDetected());
                Log.d(TAG, "nextActivity: " + nextActivity.getSimpleName());

                //whatever next step is, we reset user prefs for image filtering activity, we dont want changes
                //to be permanent on first screen
                ImageFilteringActivity.clearLastUserPrefs();

                // With nothing more to do the picture is queued and animated in place on the main
                // thread; the two other branches start a new activity without restarting the
                // preview here, and onPause then closes the camera while onResumeAfterSuper
                // reopens it on return.
                if (nextActivity == NothingToDoActivity.class) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPictureDataPendingSave.add(pictureData);
                            // Trigger the animation to show the image picked
                            showPicturePreviewAnimated(pictureData.getPreviewDeskewed() != null ? pictureData.getPreviewDeskewed() : pictureData.getPreview());
                        }
                    });

                } else if (nextActivity == ImageDeskewActivity.class) {
                    displayImageDeskewActivity();
                } else if (nextActivity == ImageFilteringActivity.class) {
                    displayImageFilteringActivity();
                }

            } catch (Exception e) {
                // On any failure the controls come back and the preview restarts.
                ViewUtils.disableEnableControls(true, getWindow().getDecorView());
                restartCameraPreview();
                Log.e(TAG, "error saving jpeg", e);
            }
        }
    }

    private void displayImageFilteringActivity() {
        ImageFilteringActivity.IData iData = new ImageFilteringActivity.IData() {
            @Override
            public Bitmap getBitmap() {
                // Waits for the original; without a found edge result the original is returned as
                // is.
                PictureData pd = getGlobalState().getPictureData();
                pd.waitForOriginal();
                if (pd.getEdgesDetectionResult() != PictureData.EdgeDetectionResult.FOUND) {
                    return pd.getOriginal(true);
                }

                try {
                    // A failed deskew is retried once with the caught exception passed in; a
                    // second failure propagates to the caller.
                    return pd.getOriginalDeskewed(true, null);
                } catch (Exception e) {
                    // retry with exception
                    return pd.getOriginalDeskewed(true, e);
                }
            }

            @Override
            public void saveBitmap(Bitmap bitmap, ImageColorMode colorMode) throws IOException {
                // The edited bitmap is written over the picture's deskewed file, then its color
                // mode is recorded.
                BitmapUtils.saveToFileAsJpeg(bitmap, AppContext.DEFAULT_JPEG_COMPRESSION, getGlobalState().getPictureData().getOriginalDeskewedFile());
                getGlobalState().getPictureData().setImageColorMode(colorMode);
            }

            @Override
            public void complete() {
                // Completes the global picture, which for pictures from JpegPictureCallback also
                // calls IData.newImage.
                getGlobalState().getPictureData().complete();
            }

            @Override
            public void revert() {

            }
        };
        // The callbacks are registered in GlobalState under the target class before the activity
        // starts.
        getGlobalState().setIData(ImageFilteringActivity.class, iData);
        Intent intent = new Intent(this, ImageFilteringActivity.class);
        intent.putExtra("previous_activity_class", "CAMERA");
        startActivity(intent);
    }

    private void displayImageDeskewActivity() {
        // Deskewing works on the current global picture through ImageDeskewActivity's default
        // callbacks.
        getGlobalState().setIData(ImageDeskewActivity.class, new ImageDeskewActivity.DefaultIData(getGlobalState().getPictureData()));
        Intent intent = new Intent(this, ImageDeskewActivity.class);
        intent.putExtra("previous_activity_class", "CAMERA");
        startActivity(intent);
    }

    private void setDisplayOrientation() {
        mDisplayRotation = CameraUtil.getDisplayRotation(this);
        mDisplayOrientation = CameraUtil.getDisplayOrientation(mDisplayRotation, mCameraId);
        // Rotation 0 is used here, so the orientation given to the camera, the focus manager and
        // edge detection stays the same whatever the display rotation.
        mCameraDisplayOrientation = CameraUtil.getDisplayOrientation(0, mCameraId);
        if (mFocusManager != null) {
            mFocusManager.setDisplayOrientation(mCameraDisplayOrientation);
        }
        if (mEdgesManager != null) {
            mEdgesManager.setPreviewImageOrientation(mCameraDisplayOrientation);
        }
    }


    private boolean isCameraIdle() {
        // Idle when IDLE or stopped, or when the focus manager reports focus complete and no
        // camera switch is recorded, e.g. FOCUSING with focus completed counts as idle.
        return mCameraState == IDLE || mCameraState == PREVIEW_STOPPED ||
                ((mFocusManager != null) && mFocusManager.isFocusCompleted()
                        && (mCameraState != SWITCHING_CAMERA));
    }

    public void onSingleTapUp(View view, int x, int y) {
        if (mPaused || mCameraDevice == null || !mFirstTimeInitialized ||
                mCameraState == SNAPSHOT_IN_PROGRESS ||
                mCameraState == SWITCHING_CAMERA ||
                mCameraState == PREVIEW_STOPPED) {
            return;
        }

        // Check if metering area or focus area is supported.
        if (!mFocusAreaSupported && !mMeteringAreaSupported)
            return;

        // Reached only when the camera is open, first initialization is done, the state allows it
        // and focus or metering areas are supported.
        mFocusManager.onSingleTapUp(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touch events reaching the activity go to the gesture detector, whose result is returned
        // as handled or not.
        return mDetector.onTouchEvent(ev);
    }

    @Override
    public void startFaceDetection() {
    }

    @Override
    public void stopFaceDetection() {
    }


    @Override
    public void onPieOpened(int centerX, int centerY) {
    }

    @Override
    public void onPieClosed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Sent by restartCameraPreview after the picture animation, a capture error or a
                // failed JPEG step.
                case SETUP_PREVIEW: {
                    setupPreview();
                    break;
                }

                case CHECK_DISPLAY_ROTATION: {
                    // Set the display orientation if display rotation has changed,
                    // re-checking for a few seconds after the camera started.
                    if (CameraUtil.getDisplayRotation(CameraPreviewActivity.this) != mDisplayRotation) {
                        // Only a changed display rotation recomputes the orientations.
                        setDisplayOrientation();
                    }
                    if (SystemClock.uptimeMillis() - mOnResumeTime < 5000) {
                        mHandler.sendEmptyMessageDelayed(CHECK_DISPLAY_ROTATION, 100);
                    }

                    break;
                }

                // Runs on the main thread after the startup thread has applied the parameters, so
                // view work uses the sizes chosen there.
                case CAMERA_OPEN_DONE: {
                    initializeAfterCameraOpen();
                    break;
                }

                case START_PREVIEW_DONE: {
                    // Clearing the reference lets surfaceCreated attach a recreated surface
                    // directly and lets onResumeAfterSuper start a new thread.
                    mCameraStartUpThread = null;
                    setCameraState(IDLE);
                    // Without surface texture support the holder is attached once more after the
                    // preview has started.
                    if (!ApiHelper.HAS_SURFACE_TEXTURE) {
                        mCameraDevice.setPreviewDisplayAsync(mCameraSurfaceHolder);
                    }
                    startFaceDetection();
                    break;
                }

                case OPEN_CAMERA_FAIL: {
                    mCameraStartUpThread = null;
                    // The flag stays set for this instance, so onResumeAfterSuper never retries
                    // opening the camera.
                    mOpenCameraFail = true;
                    CameraUtil.showErrorAndFinish(CameraPreviewActivity.this,
                            R.string.cannot_connect_camera);
                    break;
                }

                case CAMERA_DISABLED: {
                    mCameraStartUpThread = null;
                    mCameraDisabled = true;
                    CameraUtil.showErrorAndFinish(CameraPreviewActivity.this,
                            R.string.camera_disabled);
                    break;
                }

                case FIRST_TIME_INIT: {
                    // Posted from onResumeAfterSuper until the first run sets
                    // mFirstTimeInitialized.
                    initializeFirstTime();
                    break;
                }

                case CLEAR_SCREEN_DELAY: {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                }
            }
        }
    }

    private class CameraStartUpThread extends Thread {
        // volatile because it is read by this other thread.
        private volatile boolean mCancelled;

        /**
         * Sets the flag and interrupts; run() checks the flag between its stages.
         */
        public void cancel() {
            mCancelled = true;
            interrupt();
        }

        public boolean isCanceled() {
            return mCancelled;
        }

        @Override
        public void run() {
            try {
                // A thread cancelled before it ran does nothing.
                if (mCancelled) return;
                Log.d(TAG, "CameraStartupThread");

                // Opening can throw CameraHardwareException or CameraDisabledException, which
                // become the failure messages at the end.
                mCameraDevice = CameraUtil.openCamera(
                        CameraPreviewActivity.this, mCameraId);
                // The device's shutter sound is disabled; ShutterCallback plays its own sound if
                // the preference allows.
                mCameraDevice.enableShutterSound(false);
                mParameters = mCameraDevice.getParameters();

                // Blocks until startCamera opens the prerequisite variable; once open it stays
                // open for later threads.
                mStartPreviewPrerequisiteReady.block();

                // Capabilities must be read before the focus manager, which takes mInitialParams
                // in its constructor.
                initializeCapabilities();

                if (mFocusManager == null) initializeFocusManager();
                if (mCancelled) return;

                // Orientation is set before the parameters because updateParametersPictureSize
                // reads mCameraDisplayOrientation to choose the aspect ratio.
                setDisplayOrientation();
                setCameraParameters(UPDATE_PARAM_ALL);
                // View setup runs on the main thread while this thread goes on to wait for the
                // surface.
                mHandler.sendEmptyMessage(CAMERA_OPEN_DONE);
                if (mCancelled) return;

                // Wait until the preview surface is ready before starting preview.
                mStartPreviewSurfaceReady.block();
                // The surface variable is open here, so the holder was set by surfaceCreated at
                // least once.
                startPreview();
                mHandler.sendEmptyMessage(START_PREVIEW_DONE);
                // Starts the 5000 ms window in which CHECK_DISPLAY_ROTATION keeps polling.
                mOnResumeTime = SystemClock.uptimeMillis();
                mHandler.sendEmptyMessage(CHECK_DISPLAY_ROTATION);
            } catch (CameraHardwareException e) {
                mHandler.sendEmptyMessage(OPEN_CAMERA_FAIL);
            } catch (CameraDisabledException e) {
                mHandler.sendEmptyMessage(CAMERA_DISABLED);
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom) {

    }

    /**
     * Callbacks from whatever started this screen, fetched through getIData.
     */
    public interface IData {
        /**
         * Called for each completed picture with its file prefix, color mode and properties.
         */
        void newImage(String fileName, ImageColorMode colorMode, Map<String, String> customProperties);
        /**
         * Called once the finish button's wait for pending saves is over.
         */
        void finished();
        /**
         * Base directory for the PictureData and ImageWorker processing of each new picture.
         */
        File getBaseDir();
    }


    /**
     * Runs the recovery on the main thread: controls re-enabled, preview restarted, failure toast
     * shown.
     */
    class TakePictureErrorCallback implements android.hardware.Camera.ErrorCallback {
        @Override
        public void onError(int error, Camera camera) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.disableEnableControls(true, getWindow().getDecorView());
                    restartCameraPreview();
                    Toast.makeText(getApplicationContext(), getString(R.string.fail_to_take_picture), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @TargetApi(16)
    private final class AutoFocusMoveCallback
            implements android.hardware.Camera.AutoFocusMoveCallback {
        @Override
        public void onAutoFocusMoving(
                boolean start, Camera camera) {
            // Forwards each start and stop of continuous-focus movement to the focus manager.
            mFocusManager.onAutoFocusMoving(start);
        }
    }

    private final class AutoFocusCallback implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean focused, Camera camera) {
            // Results arriving after onPause are dropped.
            if (mPaused) return;

            // The state returns to IDLE before the focus manager reacts, so a capture it triggers
            // does not find SNAPSHOT_IN_PROGRESS or FOCUSING.
            setCameraState(IDLE);
            // Whether the shutter is still held is passed along with the focus result.
            mFocusManager.onAutoFocus(focused, mShutterButton.isPressed());
        }
    }

    /**
     * Set in initializeCapabilities; when true, updateCameraParametersInitialize turns video
     * stabilization on.
     */
    private boolean mVideoStabilizationSupported;
    /**
     * Top image of the picture animation, filled and cleared by showPicturePreviewAnimated.
     */
    private HideableImageView mPicturePreview;


    private void hideAutoCaptureIndicator() {
        // An already hidden wheel is left alone, so repeated misses start no second shrink
        // animation.
        if (mAutoCaptureProgressWheel.getVisibility() == View.GONE) return;

        mAutoCaptureProgressWheel.clearAnimation();

        // Shrinks the wheel to zero scale over 200 ms and sets it GONE only when that animation
        // ends.
        ObjectAnimator mX = ObjectAnimator.ofFloat(mAutoCaptureProgressWheel, "scaleX", 1, 0);
        ObjectAnimator mY = ObjectAnimator.ofFloat(mAutoCaptureProgressWheel, "scaleY", 1, 0);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(mX, mY);
        set.setInterpolator(new AccelerateInterpolator());
        set.setDuration(200);
        set.start();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAutoCaptureProgressWheel.setVisibility(View.GONE);
            }
        });
        // The full circle is cancelled right away, not at the end of the shrink animation.
        mAutoCaptureProgressWheel.cancelFullCircle();
    }

    /**
     * Drives the auto-capture wheel from edge detection. One frame without edges (failCount >= 1)
     * hides the wheel. After a detection, the wheel appears only if edges are still detected and
     * auto mode still on 500 ms later. `showing` keeps a second delayed show from being queued
     * while one is pending or shown.
     */
    class EdgesListener implements EdgesOverlayManager.EdgesListener {
        AtomicBoolean showing = new AtomicBoolean(false);
        int delay = 500;
        int failCount = 0;

        @Override
        public void edgesDetected(boolean detected) {

            // The counter is updated before the early return, so it keeps counting even with no
            // wheel or auto mode off.
            failCount = detected ? 0 : failCount + 1;
            // Manual mode ignores detection results here, which is why startPreview can attach
            // this listener in either mode.
            if (mAutoCaptureProgressWheel == null || !AppContext.getAutoMode()) return;
            if (detected && !showing.get()) {
                showing.set(true);
                // After the first detection `showing` stays true until a miss resets it, so a
                // continuous run of detections queues one delayed show.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Auto mode is checked again: switched to manual meanwhile, nothing is shot.
                        if (!mEdgesManager.isEdgesDetected() || !AppContext.getAutoMode()) return;
                        // Clears any running animation before scaling the wheel up from 0 with an
                        // overshoot over 200 ms.
                        mAutoCaptureProgressWheel.clearAnimation();
                        ObjectAnimator mX = ObjectAnimator.ofFloat(mAutoCaptureProgressWheel, "scaleX", 0, 1);
                        ObjectAnimator mY = ObjectAnimator.ofFloat(mAutoCaptureProgressWheel, "scaleY", 0, 1);

                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(mX, mY);
                        set.setInterpolator(new OvershootInterpolator());
                        set.setDuration(200);
                        set.start();

                        mAutoCaptureProgressWheel.setVisibility(View.VISIBLE);
                        // A completed circle reaches the full-circle listener from
                        // initializeFirstTime, which presses and clicks the shutter.
                        mAutoCaptureProgressWheel.doFullCircle();
                    }
                }, delay);
            } else if (failCount >= 1) {
                // Resetting the counter and `showing` lets the next detection queue a new show.
                failCount = 0;
                hideAutoCaptureIndicator();
                showing.set(false);
            }
        }
    }
}
