package com.miriria.m.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v8.renderscript.RenderScript;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.diegocarloslima.byakugallery.lib.TouchImageView;
import com.miriria.m.AppContext;
import com.miriria.m.ImageColorMode;
import com.miriria.m.ImageWorker;
import com.miriria.m.PaperEdges;
import com.miriria.m.R;
import com.miriria.m.lept.LeptUtil;
import com.miriria.m.opencv.OpenCVUtil;
import com.miriria.m.rs.RsBW;
import com.miriria.m.rs.RsGray;
import com.miriria.m.util.BitmapUtils;
import com.miriria.m.util.GraphicUtil;
import com.miriria.m.util.Holder;
import com.miriria.m.util.MemoryUtil;
import com.miriria.m.util.ThreadUtil;

import java.io.File;
import java.io.IOException;

public class ImageFilteringActivity extends ImmersiveActivity {
  /**
   * The main type of interface, enabling the Activity to get its state from a parent class or object.
   */
  public interface IData {
    /**
     * Gets the bitmap for the activity to filter.
     */
    Bitmap getBitmap();

    /**
     * Saves the bitmap back to the parent.
     */
    void saveBitmap(Bitmap bitmap, ImageColorMode imageColorMode) throws IOException;

    /**
     * Reverts the image back to the original.
     */
    void revert();

    /**
     * Activity is complete.
     */
    void complete();
  }

  private TouchImageView mTouchImageView;
  private boolean mDoComplete = false;
  private boolean mEditMode = false;
  private RenderScript mRS = null;
  private RsGray mFilterGray = null;
  private RsBW mFilterBW = null;
  /**
   * Created on the UI thread in onCreate, so posted runnables run on the UI thread.
   */
  private Handler mHandler = new Handler();

  /**
   * Current rotation in degrees, relative to the original bitmap.
   */
  private int mRotationDegrees = 0;
  private ImageColorMode mImageColorMode = null;

  private LinearLayout mToolbar2ndCapture = null;
  private LinearLayout mToolbar2ndEdit = null;

  /**
   * Set when leaving for deskew, and replaced with the deskewed result; shown by onStart instead
   * of the parent's bitmap.
   */
  private Bitmap mBitmapOverride = null;
  private ImageColorMode mImageColorModeOverride = null;
  /**
   * True while a deskew screen holds the displayed bitmap.
   */
  private boolean mDoNotRecycleCurrentBitmap = false;

  static String TAG = "ImageFilteringActivity";

  private TextView filteringProgressDisplay;
  private int photoCount;
  private int photoTotal;

  static String PREF_USER_ROTATION = "user_rotation";
  static String PREF_USER_COLOR_MODE = "user_color_mode";


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_filtering);

    mTouchImageView = (TouchImageView)findViewById(R.id.touch_image_view);
    mTouchImageView.setMaxScale(3);
    mToolbar2ndCapture = (LinearLayout)findViewById(R.id.bottom_toolbar_2nd_capture);
    mToolbar2ndEdit = (LinearLayout)findViewById(R.id.bottom_toolbar_2nd_edit);
    // Initialize the toolbars.
    mToolbar2ndCapture.setVisibility(View.INVISIBLE);
    mToolbar2ndEdit.setVisibility(View.INVISIBLE);

    Bundle extras = getIntent().getExtras();

    filteringProgressDisplay = (TextView)findViewById(R.id.filteringProgressDisplay);
    photoCount = extras.getInt("PhotoCount");
    photoTotal = extras.getInt("PhotoTotal");

    // A total of 0, which is also what a missing extra gives, hides the progress counter.
    if (photoTotal == 0) {
      filteringProgressDisplay.setVisibility(View.INVISIBLE);
    } else {
      filteringProgressDisplay.setText(String.format(getString(R.string.processing) + " ", photoCount, photoTotal));
      filteringProgressDisplay.setVisibility(View.VISIBLE);
    }

    enableImmersiveMode();
  }

  @SuppressWarnings("unchecked")
  @Override
  public IData getIData() {
    return (IData)super.getIData();
  }

  /**
   * Gets the main bitmap from the view model for this activity.
   */
  private Bitmap getBitmap() {
    return getIData() == null ? null : getIData().getBitmap();
  }

  /**
   * Gets the bitmap override for this activity. If null or recycled, returns null.
   */
  private Bitmap getBitmapOverride() {
    return mBitmapOverride != null && !mBitmapOverride.isRecycled() ? mBitmapOverride : null;
  }

  /**
   * Gets the current bitmap from the image view. May return null.
   */
  Bitmap getCurrentBitmap() {
    if (mTouchImageView.getDrawable() == null) {
      return null;
    } else {
      return ((BitmapDrawable) mTouchImageView.getDrawable()).getBitmap();
    }
  }

  /**
   * Shows a new bitmap in the image view, recycling the old one.
   */
  private void showBitmap(Bitmap bitmap) {
    Bitmap current = getCurrentBitmap();
    // Re-showing the same bitmap would otherwise recycle the bitmap just handed to the view.
    if (bitmap == current) {
      return;
    }
    GraphicUtil.setLayerType(mTouchImageView, bitmap);
    mTouchImageView.clearAnimation();
    mTouchImageView.setImageBitmap(bitmap);
    mTouchImageView.invalidate();
    // Recycle only after the view holds the new bitmap, so it never draws a recycled one.
    safeRecycle(current);
    Log.d(TAG, "Available memory: " + MemoryUtil.getFreeAvailableMemory());
  }

  /**
   * Clears the current bitmap (null), recycling the old one.
   */
  private void clearBitmap() {
    // Blocks until the view is cleared on the UI thread. This lets background work, as in
    // onGrayClick, drop the displayed bitmap before allocating a new one.
    ThreadUtil.runOnUiThreadAndWait(this, new Runnable() {
      @Override
      public void run() {
        showBitmap(null);
      }
    });
  }

  private void safeRecycle(Bitmap bitmap) {
    if (bitmap != null && !bitmap.isRecycled()) {
      // The parent's bitmap (in any mode) and the override are reused by onStart, onColorClick,
      // onGrayClick and onPause, and the parent still owns its bitmap, so they must outlive the
      // view showing them.
      if (bitmap == getBitmap() || bitmap == getBitmapOverride()) {
        // Don't recycle the original bitmap! Or its replacement!
        return;
      }
      Log.e(TAG, "RECYCLING BITMAP: " + bitmap);
      bitmap.recycle();
    }
  }

  private void setupToolbars(boolean editMode) {
    findViewById(R.id.btn_filter).setVisibility(View.VISIBLE);
    findViewById(R.id.btn_color).setVisibility(View.VISIBLE);
    findViewById(R.id.btn_gray).setVisibility(View.VISIBLE);
    findViewById(R.id.btn_bw).setVisibility(View.VISIBLE);
    if (editMode) {
      findViewById(R.id.btn_edit_more).setVisibility(View.VISIBLE);
      findViewById(R.id.btn_deskew).setVisibility(View.GONE);
      findViewById(R.id.btn_revert).setVisibility(View.GONE);
      // Check the options set in the Bundle
      Bundle extras = getIntent().getExtras();

      if (extras != null) {
        // Gray mode hides the gray and color buttons; BW hides the filter button. Other modes
        // leave every button visible.
        switch (mImageColorMode) {
          case GRAY:
            findViewById(R.id.btn_gray).setVisibility(View.GONE);
            findViewById(R.id.btn_color).setVisibility(View.GONE);
            break;
          case BW:
            findViewById(R.id.btn_filter).setVisibility(View.GONE);

        }
      }

    } else {
      findViewById(R.id.btn_edit_more).setVisibility(View.GONE);
      findViewById(R.id.btn_deskew).setVisibility(View.VISIBLE);
      findViewById(R.id.btn_revert).setVisibility(View.GONE);
    }
  }

  /**
   * Returns true if this activity was directly launched by the DocumentViewer activity.
   */
  private boolean previousActivityIsDocViewer() {
    // A missing key defaults to an empty string, so the check is false rather than null.
    return getIntent().getExtras().getString("previous_activity_class", "").equals("DOCVIEWER");
  }

  /**
   * Returns true if this activity was directly launched by the PhotoActivity.
   */
  private boolean previousActivityIsPhoto() {
    return getIntent().getExtras().getString("previous_activity_class", "").equals("PHOTO");
  }

  /**
   * Returns true if this activity was directly launched by the PhotoDeskewActivity.
   */
  private boolean previousActivityIsPhotoDeskew() {
    return getIntent().getExtras().getString("previous_activity_class", "").equals("PHOTODESKEW");
  }

  /**
   * Returns true if this activity was directly launched by the CameraActivity.
   */
  private boolean previousActivityIsCamera() {
    return getIntent().getExtras().getString("previous_activity_class", "").equals("CAMERA");
  }

  @Override
  public void onResume() {
    Log.i(TAG, "Resume");
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();

    mDoNotRecycleCurrentBitmap = false;

    mEditMode = previousActivityIsDocViewer();

    mDoComplete = false;

    final Holder<Bitmap> bmp = new Holder<Bitmap>();
    try {
      // After returning from deskew in edit mode, the override holds the bitmap that deskew
      // produced and takes priority over the parent's bitmap.
      bmp.set(mBitmapOverride != null ? mBitmapOverride : getBitmap());
    } catch (Exception e) {
      Log.e(TAG, "failed to load bitmap");
      Toast.makeText(ImageFilteringActivity.this, getString(R.string.can_not_load_image), Toast.LENGTH_LONG).show();
      finish();
    }

    if (mEditMode) {
      // Start with no rotation.
      mRotationDegrees = 0;
      // Start with the current image color mode.
      if (mImageColorModeOverride != null) {
        mImageColorMode = mImageColorModeOverride;
      } else {
        mImageColorMode = ImageColorMode.valueOf(getIntent().getExtras()
            .getString("image_color_mode", ImageColorMode.COLOR.name()));
      }
      mImageColorModeOverride = null;
      // Display the raw bitmap (no edits at the beginning).
      showBitmap(bmp.get());
    }

    // Set up the bottom toolbars.
    setupToolbars(mEditMode);

    if (!mEditMode) {
      // Get the latest user-selected rotation.
      mRotationDegrees = AppContext.getPreferences().getInt(PREF_USER_ROTATION, 0);
      // Get the latest user-selected Color Mode.
      String app_default_color_mode = AppContext.getPreferences().getString(PREF_USER_COLOR_MODE, "");
      // If this is not valid, get the Global App (displayed image) Color Mode.
      mImageColorMode = ImageColorMode.valueOf(app_default_color_mode, ImageWorker.getInstance().getImageColorMode());

      // This is a regular task to filter/tune the image with progress dialog etc.
      new AsyncTaskWithProgressDialog<Object,Object,Bitmap>(this, getString(R.string.working)) {
        @Override
        protected Bitmap doInBackground(Object... objects) {
          Bitmap result = bmp.get();
          result = BitmapUtils.rotateBitmap(result, mRotationDegrees, false);
          result = BitmapUtils.applyImageColorMode(getApplicationContext(), result, mImageColorMode, false);
          return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
          showBitmap(result);
          super.onPostExecute(result);
        }

      }.execute();
    }
  }

  private void displayImageDeskewActivity() {
    // Defined below.
    ImageDeskewActivity.IData data;
    // Start and create
    Intent intent = new Intent(ImageFilteringActivity.this, ImageDeskewActivity.class);
    // No-history means the deskew activity leaves the back stack as soon as the user moves away
    // from it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.putExtra("previous_activity_class","FILTERING");

    intent.putExtra("PhotoCount",photoCount);
    intent.putExtra("PhotoTotal",photoTotal);

    if (mEditMode) {
      intent.putExtra(ImageDeskewActivity.PREF_DESKEW_ON_START, "true");
      // Let's use the current bitmap (which may be rotated or B&W).
      final Bitmap bmp = getCurrentBitmap();
      // Get the scale between the image and the screen.
      final Point screen = GraphicUtil.getScreenSize();
      final float scale = Math.max((float)screen.x / bmp.getWidth(), (float)screen.y / bmp.getHeight());

      // Set the override bitmap and color mode here, so we can reinstate them in onStart.
      mBitmapOverride = bmp;
      mImageColorModeOverride = mImageColorMode;
      // Save this data in the global state, NOT keeping the parent data, using the current bitmap.
      data = new ImageDeskewActivity.IData() {
        // Keep these edges around as a field, so that we can allow them to persist beyond onPause/onResume.
        PaperEdges edges = new PaperEdges();

        @Override
        public Bitmap getOriginalBitmap() {
          return bmp;
        }

        @Override
        public Bitmap getPreviewBitmap() {
          return bmp;
        }

        @Override
        public PaperEdges getPaperEdges() {
          return edges;
        }

        @Override
        public void setDeskewedBitmap(Bitmap bitmap) {
          // The deskewed result becomes the override that onStart shows next.
          mBitmapOverride = bitmap;
        }

        @Override
        public File getDeskewedFile() {
          return null;
        }

        @Override
        public boolean applyImageColorMode() {
          return false;
        }

        @Override
        public void recyclePreviousDeskewedBitmap() {
        }

        @Override
        public void recycleOriginalBitmap() {
          bmp.recycle();
        }

        @Override
        public void complete() {
          safeRecycle(bmp);
        }

      };
      // Keeps onPause from recycling the displayed bitmap, which the deskew data still holds.
      // onStart resets this flag.
      mDoNotRecycleCurrentBitmap = true;
    } else {
      // Use the GlobalState and keep the original bitmap.
      data = new ImageDeskewActivity.DefaultIData(getGlobalState().getPictureData());
    }
    // Start and create
    getGlobalState().setIData(ImageDeskewActivity.class, data);

    startActivity(intent);
  }

  public void onAcceptClick(View v) {
    // In edit mode, saving happens only when the displayed bitmap is no longer the parent's.
    // Outside edit mode it always saves.
    boolean bmpModified = mEditMode ? getBitmap() != getCurrentBitmap() : true;

    if (bmpModified) {
      new AsyncTaskWithProgressDialog<Object,Object,Object>(this, getString(R.string.saving)) {

        @Override
        protected Object doInBackground(Object... objects) {
          try {
            getIData().saveBitmap(getCurrentBitmap(), mImageColorMode);
          } catch (IOException e) {
            return e;
          }
          return null;
        }

        @Override
        protected void onPostExecute(Object resObj) {
          super.onPostExecute(resObj);
          boolean res = resObj == null;

          if (!res) {
            Exception e = ((Exception)resObj);
            Toast.makeText(
                ImageFilteringActivity.this,
                getString(R.string.fail_to_save_image) + ": " + e.getMessage(),
                Toast.LENGTH_SHORT).show();
          } else {
            displayNextActivity();
          }
        }
      }.execute();
    } else {
      displayNextActivity();
    }
  }

  private void displayNextActivity() {

    // Read by onPause, which calls IData.complete() only when the activity is finishing.
    mDoComplete = true;
    if (mEditMode) {
      finish();
    } else {
      // Go to the next activity for a new capture
      if (previousActivityIsPhoto()) {
        finish();
      } else if(previousActivityIsPhotoDeskew()){
        //go all the way back to photo
        getGlobalState().abortDeskew = true;
        finish();
      } else {
        displayCameraPreviewActivity();
      }
    }
  }

  private void displayCameraPreviewActivity(){
    Intent cameraPreviewIntent = new Intent(ImageFilteringActivity.this, CameraPreviewActivity.class);
    // Clear-top reuses an existing camera preview in the stack and drops the activities above it.
    cameraPreviewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(cameraPreviewIntent);
  }



  /**
   * Cancel clicked: abort the edit operation.
   */
  public void onCancelClick(View v) {
    // Set flag: Complete means Abort.
    if (mEditMode) {
      // In edit mode a cancel also ends in complete(), the same as accept.
      mDoComplete = true;
    }
    // See which activity called it.
    final String previous = getIntent().getExtras().getString("previous_activity_class", "");
    if (previous.equals("CAMERA")) {
      // This is from Capture.
      askOperationAbort(false);
    } else if (previous.equals("DESKEW") || previous.equals("PHOTO")) {
      askOperationAbort(true);
    } else {
      finish();
    }
  }

  private void askOperationAbort(Boolean doAbort) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    if (previousActivityIsPhoto()) {
      builder.setMessage(getString(R.string.ask_import_abort));
    } else {
      builder.setMessage(getString(R.string.ask_capture_abort));
    }
    final boolean needsCanceledResult = doAbort;
    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Only the abort path sets result code 1235 with extra "result" = 1. Otherwise the caller
        // gets whatever result code was set before.
        if (needsCanceledResult) {
          Intent intent = new Intent();
          intent.putExtra("result", 1);
          setResult(AppContext.CANCEL_CAPTURE_RESULT, intent);
        }

        finish();
      }
    });
    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * The RenderScript context and filter are created once and reused; each call resizes the filter
   * to the given bitmap.
   */
  private RsGray getGrayRsFilter(Bitmap bitmap) {
    if (mRS == null) {
      mRS = RenderScript.create(this);
    }

    if (mFilterGray == null) {
      mFilterGray = new RsGray(mRS);
    }

    mFilterGray.reset(bitmap.getWidth(), bitmap.getHeight());

    return mFilterGray;
  }

  private RsBW getBWRsFilter(Bitmap bitmap) {
    if (mRS == null) {
      mRS = RenderScript.create(this);
    }

    if (mFilterBW == null) {
      mFilterBW = new RsBW(mRS);
    }

    mFilterBW.reset(bitmap.getWidth(), bitmap.getHeight());

    return mFilterBW;
  }

  /**
   * Reverts the output back to the COLOR mode.
   */
  public void onColorClick(View v) {
    // See if we need to start with the 1st toolbar
    onFilterClick(null);
    // Apply the new Image Color Mode.
    ImageWorker.getInstance().setImageColorMode(ImageColorMode.COLOR);
    // If COLOR was selected and rotation is 0, return early.
    if (mImageColorMode == ImageColorMode.COLOR && mRotationDegrees == 0 && getCurrentBitmap() != null) {
      // No change from COLOR.
      return;
    }

    // See if there's an override bitmap to use.
    final Bitmap bmp = getBitmapOverride() == null ? getBitmap() : getBitmapOverride();

    // If the rotation = 0, just show the bitmap.
    if (mRotationDegrees == 0) {
      showBitmap(bmp);
    } else {
      // Clear the image if we are reapplying the rotation to the original bitmap.
      if (getCurrentBitmap() != null && needToClearBitmapFirst(getCurrentBitmap(), 2)) {
        clearBitmap();
      }
      // Reapply the rotation.
      AsyncTaskWithProgressDialog task = createRotateTask(mRotationDegrees, bmp, true);
      task.execute();
    }

    // Remember COLOR.
    mImageColorMode = ImageColorMode.COLOR;
  }

  public void onGrayClick(View v) {
    onFilterClick(null);
    ImageWorker.getInstance().setImageColorMode(ImageColorMode.GRAY);
    // See if we need to move on
    if (mImageColorMode == ImageColorMode.GRAY) {
      return;
    }

    new AsyncTaskWithProgressDialog<Object,Object,Bitmap>(this, getString(R.string.working)) {
      Bitmap curBmp;

      @Override
      protected Bitmap doInBackground(Object... objects) {
        curBmp = getCurrentBitmap();
        curBmp = curBmp == null ? getBitmap() : curBmp;
        // Binarized pixels cannot yield gray, so gray is rebuilt from the parent's bitmap, and the
        // saved rotation is applied again.
        if (mImageColorMode == ImageColorMode.BW) {
          // If the image was earlier transformed to BW, reset it!
          if (needToClearBitmapFirst(getCurrentBitmap(), 2)) {
            clearBitmap();
          }
          curBmp = getBitmap();
          if (mRotationDegrees != 0) {
            Bitmap bmp2 = BitmapUtils.rotateBitmap(curBmp, mRotationDegrees, false);
            safeRecycle(curBmp);
            curBmp = bmp2;
          }
        }

        return getGrayRsFilter(curBmp).process(curBmp);
      }

      @Override
      protected void onPostExecute(final Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Show the result after a short delay.
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // Clear the original bitmap, since we made a new one.
            safeRecycle(curBmp);
            showBitmap(bitmap);
            mImageColorMode = ImageColorMode.GRAY;
          }
        }, 100);
      }
    }.execute();
  }

  public void onBWClick(View v) {
    onFilterClick(null);
    ImageWorker.getInstance().setImageColorMode(ImageColorMode.BW);
    // See if we need to move on
    if (mImageColorMode == ImageColorMode.BW) {
      return;
    }

    new AsyncTaskWithProgressDialog<Object,Object,Bitmap>(this, getString(R.string.working)) {
      Bitmap curBmp;

      @Override
      protected Bitmap doInBackground(Object... objects) {
        curBmp = getCurrentBitmap();
        curBmp = curBmp == null ? getBitmap() : curBmp;
        // Binarizes whatever is on screen, so any rotation or gray already applied carries over.
        return OpenCVUtil.binarize(curBmp, false);
      }

      @Override
      protected void onPostExecute(Bitmap bitmap) {

        // The source, unless it is the parent's bitmap, is recycled before the result is shown.
        // showBitmap then finds a recycled current bitmap and skips it.
        safeRecycle(curBmp);
        System.gc();
        showBitmap(bitmap);
        mImageColorMode = ImageColorMode.BW;

        super.onPostExecute(bitmap);
      }
    }.execute();
  }

  private AsyncTaskWithProgressDialog createRotateTask(final int degrees, final Bitmap rotBmp, final boolean display) {
    return new AsyncTaskWithProgressDialog<Object, Object, Bitmap>(this, getString(R.string.working)) {
      @Override
      protected Bitmap doInBackground(Object... objects) {
        Bitmap bmp = BitmapUtils.rotateBitmap(rotBmp, degrees, false);
        return bmp;
      }

      @Override
      protected void onPostExecute(Bitmap bitmap) {
        safeRecycle(rotBmp);

        if (display) {
          safeRecycle(getCurrentBitmap());
          System.gc();
          showBitmap(bitmap);
        }
        System.gc();
        super.onPostExecute(bitmap);
      }
    };
  }


  public void onRotateCWClick(View v) {
    rotateImageStart(90);
  }

  public void onRotateCCWClick(View v) {
    rotateImageStart(-90);
  }

  private void rotateImageStart(final int degrees) {
    AnimationListenerAdapter l = new AnimationListenerAdapter() {
      @Override
      public void onAnimationEnd(Animation animation) {
        rotateImage(degrees);
      }
    };
    // When there is no zoom to reset, no animation runs and the listener never fires, so rotate
    // right away.
    if (!mTouchImageView.resetZoomWithAnimation(l)) {
      rotateImage(degrees);
    }
  }

  /**
   * Queues up the image to rotate, and waits for the animation to complete before showing the new image.
   */
  private void rotateImage(final int degrees) {
    // Java's % keeps the sign, so the stored angle stays between -270 and 270; for example 270 +
    // 90 gives 0, and 0 - 90 gives -90 rather than 270.
    mRotationDegrees = (mRotationDegrees + degrees) % 360;

    // Disambiguous - see which one completes last.
    final Object dispSem = new Object();
    final Bitmap oldBmp = getCurrentBitmap();
    final Holder<Bitmap> rotBmp = new Holder(null);
    final Animation anim = rotateImageViewWithAnimation(mTouchImageView, degrees);
    anim.setAnimationListener(new AnimationListenerAdapter() {
      @Override
      public void onAnimationEnd(Animation animation) {
        synchronized (dispSem) {
          // Show the rotated bitmap if its computation has already finished.
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              // The holder is still empty when the rotation has not finished; onPostExecute will
              // show it then.
              if (rotBmp.get() != null) {
                safeRecycle(oldBmp);
                showBitmap(rotBmp.get());
                // Emptying the holder keeps the same result from being shown and the old bitmap
                // recycled a second time.
                rotBmp.set(null);
              }
            }
          });
        }
      }
    });
    // Schedule the image rotation in the background.
    new AsyncTaskWithProgressDialog<Object,Object,Bitmap>(this, getString(R.string.working)) {

      @Override
      protected Bitmap doInBackground(Object... objects) {
        return BitmapUtils.rotateBitmap(oldBmp, degrees, false);
      }

      @Override
      protected void onPostExecute(Bitmap bitmapResult) {
        synchronized (dispSem) {
          // If the animation has already ended, show the result now. Otherwise park it in the
          // holder for the animation-end callback to show.
          if (anim.hasEnded()) {
            safeRecycle(oldBmp);
            showBitmap(bitmapResult);
          } else {
            rotBmp.set(bitmapResult);
          }
        }
        super.onPostExecute(bitmapResult);
      }
    }.execute();
  }

  private Animation rotateImageViewWithAnimation(ImageView imageView, float finalRotDeg) {
    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    Matrix currentMatrix = mTouchImageView.getImageMatrix();

    float values[] = new float[9];
    currentMatrix.getValues(values);
    float bw = bitmap.getWidth();
    float bh = bitmap.getHeight();
    float rw = bitmap.getWidth() * values[ Matrix.MSCALE_X ];
    float rh = bitmap.getHeight() * values[ Matrix.MSCALE_X ];

    float xScale = values[ Matrix.MSCALE_X ];
    float yScale = values[ Matrix.MSCALE_X ];

    float imageViewWidth = mTouchImageView.getWidth();
    float imageViewHeight = mTouchImageView.getHeight();

    // After a 90-degree turn the bitmap's height spans the view's width. This picks the scale that
    // fits the turned image. Example: bitmap 1000x2000 in a 1000x1500 view gives 2 < 0.67, which
    // is false, so the scale is 1000 / 2000 = 0.5.
    float scaleDifRot = bh / bw < imageViewWidth / imageViewHeight ? (imageViewHeight / bw) : (imageViewWidth / bh);

    // The animation scales relative to what is already on screen. Dividing by the current matrix
    // scale turns the absolute fit into a relative one: 0.5 / 0.75 ≈ 0.67.
    float imageRelativeScaleDif = scaleDifRot / values[ Matrix.MSCALE_X ];

    scaleDifRot = imageRelativeScaleDif;

    RotateAnimation rotate = new RotateAnimation(0f, finalRotDeg, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    ScaleAnimation scale = new ScaleAnimation(1f, scaleDifRot, 1f, scaleDifRot, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    AnimationSet set = new AnimationSet(true);

    Interpolator interpolator = new AccelerateDecelerateInterpolator();

    set.addAnimation(rotate);
    set.addAnimation(scale);

    set.setInterpolator(interpolator);
    set.setDuration(400);
    // Fill-after holds the turned pose until showBitmap clears the animation and swaps in the
    // rotated bitmap; without it the old image would snap back for a moment.
    set.setFillAfter(true);

    mTouchImageView.startAnimation(set);

    return set;
  }

  /**
   * Detects the orientation of the displayed bitmap and rotates it upright.
   */
  public void onTestClick(View v) {
    int result = LeptUtil.detectOrientation(getCurrentBitmap());
    Toast.makeText(this, String.format(getString(R.string.orientation) + ": %d", result), Toast.LENGTH_SHORT).show();

    if (result > 1) {
      // A result of 1 or less means no turn. Otherwise each step above 1 adds 90 degrees, and 270
      // becomes -90 so the image turns the short way. Example: 4 gives 270, which becomes -90.
      int angle = (result - 1) * 90;
      if (angle == 270) {
        angle = -90;
      }
      // Accumulate the angle in the rotateImage() method.
      rotateImage(angle);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returns true without inflating anything, so the menu is shown empty.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    switch (id) {
      case R.id.action_accept:
        onAcceptClick(null);
        break;
      case R.id.action_deskew:
        onDeskewClick(null);
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // One-time actions required at activity destruction, or synchronous destruction.
    if (isFinishing()) {
      // Runs only when finishing. The parent's bitmap is detached from the view but never recycled
      // here, because the parent still owns it.
      if (!mDoNotRecycleCurrentBitmap && mTouchImageView.getDrawable() != null && mTouchImageView.getDrawable() instanceof BitmapDrawable) {
        final Bitmap current = ((BitmapDrawable) mTouchImageView.getDrawable()).getBitmap();
        mTouchImageView.setImageDrawable(null);
        if (getBitmap() != current) {
          current.recycle();
        }
      }
      final Bitmap over = getBitmapOverride();
      // The override is recycled unless it is the parent's bitmap; getBitmapOverride already
      // returns null for a recycled one.
      if (over != null && over != getBitmap()) {
        over.recycle();
      }

      if (mDoComplete) {
        getIData().complete();
      }
    }

    // Save the current rotation and image color mode.
    SharedPreferences.Editor editor = AppContext.getPreferences().edit();
    // Saved on every pause, not only on finish, so the next non-edit start restores the last
    // rotation and color mode. This relies on onStart having already set mImageColorMode.
    editor.putInt(PREF_USER_ROTATION, mRotationDegrees);
    editor.putString(PREF_USER_COLOR_MODE, mImageColorMode.name());
    editor.commit();

    super.onPause();
  }

  /**
   * After this, a non-edit start falls back to rotation 0 and the global color mode.
   */
  public static void clearLastUserPrefs() {
    SharedPreferences.Editor editor = AppContext.getPreferences().edit();
    editor.remove(PREF_USER_ROTATION);
    editor.remove(PREF_USER_COLOR_MODE);
    editor.commit();
  }

  public void onRevertClick(View v) {
    // See if we need to start with the 1st toolbar
    if (mToolbar2ndEdit.getVisibility() == View.VISIBLE) {
      onEditMoreClick(null);
    }

    // Prompt user whether to really revert
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.ask_revert));
    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        doRevert();
      }
    });
    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  private void doRevert() {
    // The current bitmap is dropped and recycled before revert() runs, so the old and the reverted
    // images are not held in memory together.
    showBitmap(null);

    // Perform!
    new AsyncTaskWithProgressDialog(this, getString(R.string.reverting)) {
      @Override
      protected Object doInBackground(Object... objects) {
        getIData().revert();
        return null;
      }

      @Override
      protected void onPostExecute(Object o) {
        final Bitmap bitmap = getBitmap();
        // Hardware layers are used only when both sides are at most 2048 pixels; larger bitmaps
        // use a software layer.
        boolean hw = bitmap.getWidth() <= 2048 &&
            bitmap.getHeight() <= 2048;
        mTouchImageView.setLayerType(hw ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);

        // Clear out the settings.
        mRotationDegrees = 0;
        // A revert resets both edits, matching the unedited bitmap now on screen.
        mImageColorMode = ImageColorMode.COLOR;

        showBitmap(bitmap);
        // Set up and reset the bottom toolbars.
        setupToolbars(mEditMode);

        super.onPostExecute(o);
      }
    }.execute();
  }

  public void onDeskewClick(View v) {
    // See if we need to start with the 1st toolbar
    if (mToolbar2ndEdit.getVisibility() == View.VISIBLE) {
      onEditMoreClick(null);
    }

    // Check who called it
    if (getIntent().getExtras().getString("previous_activity_class", "").equals("DESKEW")) {
      finish();
    } else {
      displayImageDeskewActivity();
    }
  }

  public void onEditMoreClick(View v) {
    if (mToolbar2ndCapture.getVisibility() == View.VISIBLE) {
      animateToolbar(mToolbar2ndCapture);
    }
    animateToolbar(mToolbar2ndEdit);
  }

  public void onFilterClick(View v) {
    if (mToolbar2ndEdit.getVisibility() == View.VISIBLE) {
      animateToolbar(mToolbar2ndEdit);
    }
    animateToolbar(mToolbar2ndCapture);
  }

  /**
   * A running fade is cancelled and this method is posted again, so the next fade starts from a
   * settled visibility.
   */
  private void animateToolbar(final View tlb) {
    // Test the state
    Animation a = tlb.getAnimation();
    if (a != null && !a.hasEnded()) {
      a.cancel();
      // Let it get cancelled, then call this method again.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          animateToolbar(tlb);
        }
      });
      return;
    }

    AnimationListenerAdapter l = new AnimationListenerAdapter() {
      @Override
      public void onAnimationEnd(Animation animation) {
        // Visibility flips only when the fade ends; fill-after keeps the faded alpha until the
        // animation is cleared.
        boolean vis = tlb.getVisibility() == View.VISIBLE;
        tlb.setVisibility(vis ? View.INVISIBLE : View.VISIBLE);
        // Clear the animation
        tlb.clearAnimation();
      }
    };

    boolean vis = tlb.getVisibility() == View.VISIBLE;
    Animation anim = vis ?
        new AlphaAnimation(1, 0) :
        new AlphaAnimation(0, 1);
    anim.setAnimationListener(l);
    anim.setInterpolator(new AccelerateDecelerateInterpolator());
    anim.setFillAfter(true);
    anim.setDuration(400);

    tlb.startAnimation(anim);
  }

  /**
   * Returns true for any non-null bitmap; mode does not affect the result.
   */
  private boolean needToClearBitmapFirst(Bitmap bmp, int mode) {
    return bmp != null;
  }
}
