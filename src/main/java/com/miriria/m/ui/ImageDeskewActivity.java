/*
 * Shows a picture in a zoomable view with a draggable paper-edge overlay, lets the user reset,
 * auto-detect or accept the edges, then deskews the picture and moves on. Bitmaps and edges come
 * from an IData held by the base activity; DefaultIData adapts a PictureData and calls its
 * matching waitFor method before handing out a bitmap. On accept, the overlay's edges are copied
 * into the IData, the full-size original is deskewed on a background thread by processImage, and
 * then displayNextActivity finishes, opens the filtering screen or returns to the camera. When the
 * filtering screen is skipped, a preview-sized deskew is animated while the full-size work runs.
 */
package com.miriria.m.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;
import com.diegocarloslima.byakugallery.lib.TouchImageView;
import com.miriria.m.AppContext;
import com.miriria.m.HideableImageView;
import com.miriria.m.ImageColorMode;
import com.miriria.m.ImageWorker;
import com.miriria.m.PaperEdgeOverlayView;
import com.miriria.m.PaperEdges;
import com.miriria.m.R;
import com.miriria.m.opencv.OpenCVUtil;
import com.miriria.m.util.BitmapUtils;
import com.miriria.m.util.GraphicUtil;
import com.miriria.m.util.ViewUtils;

import java.io.File;
import java.io.IOException;

/**
 * Show image thumbnail, with adjustable paper edges and
 * a "accept" button.
 */
public class ImageDeskewActivity extends ImmersiveActivity {

	/**
	 * Extras key read as a String in onStart and passed to Boolean.parseBoolean, so only a string
	 * value such as "true" starts edge detection automatically; a missing key counts as "false".
	 */
	public static String PREF_DESKEW_ON_START = "pref_deskew_on_start";

	/**
	 * Interface through which the processed data is passed through from/to the original source
	 */
	public static interface IData {
		Bitmap getPreviewBitmap();

		PaperEdges getPaperEdges();

		Bitmap getOriginalBitmap();

		/**
		 * Called by processImage before a new deskew, so the previous deskewed bitmap is recycled
		 * before the next full-size one is made.
		 */
		void recyclePreviousDeskewedBitmap();

		/**
		 * Called by processImage right after the original has been deskewed; nothing in this
		 * activity reads the original after that call.
		 */
		void recycleOriginalBitmap();

		void setDeskewedBitmap(Bitmap deskewedBitmap);

		File getDeskewedFile();

		/**
		 * Called from onPause only when the activity is finishing with mDoComplete set.
		 */
		void complete();

		/**
		 * When this returns false, processImage leaves the deskewed bitmap without the color-mode
		 * filter even if the filtering screen is off.
		 */
		boolean applyImageColorMode();
	}

	/**
	 * Adapts a PictureData to IData: each bitmap getter first calls the matching waitFor method,
	 * and setDeskewedBitmap reports a storage failure back into PictureData instead of throwing
	 * it.
	 */
	static class DefaultIData implements IData {
		PictureData pictureData;

		public DefaultIData(PictureData pictureData) {
			this.pictureData = pictureData;
		}

		@Override
		public Bitmap getPreviewBitmap() {
			pictureData.waitForPreview();
			return pictureData.getPreview();
		}

		@Override
		public PaperEdges getPaperEdges() {
			return pictureData.getEdges();
		}

		@Override
		public Bitmap getOriginalBitmap() {
			pictureData.waitForOriginal();
			return pictureData.getOriginal(true);
		}

		@Override
		public void recyclePreviousDeskewedBitmap() {
			if (pictureData.getOriginalDeskewed(false, null) != null)
				pictureData.getOriginalDeskewed(false, null).recycle();
		}

		@Override
		public void recycleOriginalBitmap() {
			// The wait comes before the recycle, so the original is only recycled once
			// waitForOriginalSaved has returned.
			pictureData.waitForOriginalSaved();
			if (pictureData.getOriginal(false) != null)
				pictureData.getOriginal(false).recycle();
		}

		@Override
		public void setDeskewedBitmap(Bitmap deskewedBitmap) {
			// The result is marked FOUND before storing; if storing throws, the exception is
			// handed to PictureData along with a null bitmap.
			pictureData.setEdgesDetectionResult(PictureData.EdgeDetectionResult.FOUND);
			try {
				pictureData.setOriginalDeskewed(deskewedBitmap, null);
			}
			catch (Exception e) {
				pictureData.setOriginalDeskewed(null, e);
			}
		}

		@Override
		public File getDeskewedFile() {
			return pictureData.getOriginalDeskewedFile();
		}

		@Override
		public void complete() {
			pictureData.waitForOriginalSaved();
			pictureData.complete();
		}

		@Override
		public boolean applyImageColorMode() {
			// Always true here, so with this adapter processImage applies the color mode whenever
			// the filtering screen is off.
			return true;
		}
	}

	static String TAG = "ImagePreview";
	private TouchImageView mTouchImageView = null;
	private PaperEdgeOverlayView mOverlayView;
	HideableImageView mPicturePreview, mPictureViewBelow;
	View mFadeView;
	/**
	 * Set only in displayNextActivity's last branch and cleared in onStart; onPause calls
	 * IData.complete() only when finishing with this set.
	 */
	private boolean mDoComplete = false;
	private ImageButton cancelImageButton;
	private ImageButton resetImageButton;
	private ImageButton deskewImageButton;
	private ImageButton acceptImageButton;
	private TextView deskewProgressDisplay;
	/**
	 * Copied from the extras in onCreate and forwarded to the filtering screen as "PhotoCount" and
	 * "PhotoTotal".
	 */
	private int photoCount;
	private int photoTotal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ImageDeskewActivity.onCreate()");
		setContentView(R.layout.activity_image_deskew);

		mTouchImageView = (TouchImageView) findViewById(R.id.touch_image_view);
		mOverlayView = (PaperEdgeOverlayView) findViewById(R.id.edge_overlay);
		mOverlayView.setManualDeskewMode(true);
		mOverlayView.setEdgesColor(getResources().getColor(R.color.primary));

		// After each layout of the image view, the overlay picks up its image matrix so the edges
		// stay aligned with the picture.
		mTouchImageView.addOnLayoutChangeListener(new OverlayViewOnLayoutChangeListener());
		mPicturePreview = (HideableImageView) findViewById(R.id.picture_preview);
		mPictureViewBelow = (HideableImageView) findViewById(R.id.picture_preview_below);
		mFadeView = findViewById(R.id.fade_view);

		mHandler = new Handler();

		cancelImageButton = (ImageButton) findViewById(R.id.btn_cancel);
		resetImageButton = (ImageButton) findViewById(R.id.btn_reset);
		deskewImageButton = (ImageButton) findViewById(R.id.btn_deskew);
		acceptImageButton = (ImageButton) findViewById(R.id.btn_accept);

		Bundle extras = getIntent().getExtras();

		deskewProgressDisplay = (TextView) findViewById(R.id.filteringProgressDisplay);

		// in case the user performed multiple captures
		if (previousActivityIsPhoto() || isComingFromFilteringScreen()) {
			if (extras != null) {
				photoCount = extras.getInt("PhotoCount");
				photoTotal = extras.getInt("PhotoTotal");
				// Bundle.getInt returns 0 for a missing key, so a missing count also hides the
				// progress text; otherwise, for example, 2 and 5 are formatted into the processing
				// string.
				if (photoCount == 0) {
					deskewProgressDisplay.setVisibility(View.INVISIBLE);
				} else {
					deskewProgressDisplay.setText(String.format(getString(R.string.processing) + " ", photoCount, photoTotal));
					deskewProgressDisplay.setVisibility(View.VISIBLE);
				}
			}
		}
		// user captured only one photo
		else {
			deskewProgressDisplay.setVisibility(View.INVISIBLE);
		}
		super.enableImmersiveMode();

	}

	@Override
	public IData getIData() {
		return (IData) super.getIData();
	}

	private Bitmap getBitmap() {
		return getIData().getPreviewBitmap();
	}

	void displayImage() {

		// The old edges are cleared first, so if the preview is null the method returns with an
		// empty overlay rather than stale edges.
		mOverlayView.setPaperEdges(null);
		mOverlayView.invalidate();

		Bitmap bitmap = getBitmap();
		if (bitmap == null)
			return;
		Log.d(TAG, String.format("ImagePreviewActivity.displayImage(): %d x %d", bitmap.getWidth(), bitmap.getHeight()));
		GraphicUtil.setLayerType(mTouchImageView, bitmap);
		mTouchImageView.setImageBitmap(bitmap);

		PaperEdges paperEdges = getIData().getPaperEdges();
		// A clone of MINUS_5 is used, so later edits in the overlay change only the copy and not
		// the shared constant.
		if (paperEdges == null || paperEdges.isEmpty())
			paperEdges = PaperEdges.MINUS_5.clone();
		// The edges are sized to the preview bitmap, so their coordinates are in preview pixels.
		paperEdges.setWidth(bitmap.getWidth());
		paperEdges.setHeight(bitmap.getHeight());

		Log.d(TAG, "imageMatrix: " + mTouchImageView.getImageMatrix());
		// The overlay draws the edges through the image view's matrix, so they follow its zoom and
		// pan.
		mOverlayView.setEdgesMatrix(mTouchImageView.getImageMatrix());
		mOverlayView.setPaperEdges(paperEdges);
		mOverlayView.invalidate();
	}

	public void onCancelClick(View view) {
		String activityClass = getIntent().getExtras().getString("previous_activity_class", "");
		// abort capture
		if (previousActivityIsCamera())
			askOperationAbort(getString(R.string.ask_capture_abort));
			// abort photo import
		else if (previousActivityIsPhoto())
			askOperationAbort(getString(R.string.ask_import_abort));
		else
			finish();
	}

	private boolean previousActivityIsCamera() {
		return getIntent().getExtras().getString("previous_activity_class", "").equals("CAMERA");
	}

	private boolean previousActivityIsPhoto() {
		return getIntent().getExtras().getString("previous_activity_class", "").equals("PHOTO");
	}

	private void askOperationAbort(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// "Yes" returns CANCEL_CAPTURE_RESULT to the caller and finishes; "No" only closes the
		// dialog and leaves the screen as it was.
		builder.setPositiveButton(
			getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent returnIntent = new Intent();
					setResult(AppContext.CANCEL_CAPTURE_RESULT, returnIntent);
					finish();
				}
			}
		);
		builder.setNegativeButton(
			getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}
		);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void onResetClick(View view) {
		// Copies MINUS_5's values into the overlay's own edge object instead of replacing it, so
		// the reference shared with the overlay stays the same.
		mOverlayView.getPaperEdges().set(PaperEdges.MINUS_5, false);
		mOverlayView.invalidate();
	}

	public void onDeskewClick(View view) {
		// Runs detection on the bitmap currently shown, which must be a BitmapDrawable; this is
		// also called from onStart with a null view.
		final Bitmap bmp = ((BitmapDrawable) mTouchImageView.getDrawable()).getBitmap();
		new AsyncTaskWithProgressDialog<Object, Object, PaperEdges>(this, getString(R.string.detecting)) {
			@Override
			protected PaperEdges doInBackground(Object[] paramArrayOfParams) {
				return OpenCVUtil.detectPaperEdges(bmp, true);
			}

			@Override
			protected void onPostExecute(PaperEdges paperEdges) {
				super.onPostExecute(paperEdges);
				// When no edges are found, only a toast is shown and the user's current edges stay
				// as they are.
				if (paperEdges == null)
					Toast.makeText(getApplicationContext(), getString(R.string.no_edges_found), android.widget.Toast.LENGTH_SHORT).show();
				else {
					mOverlayView.getPaperEdges().set(paperEdges, false);
					mOverlayView.invalidate();
				}
			}
		}.execute();
	}

	public void onAcceptClick(View view) {
		// Copies the overlay's edges into the IData edges that processImage and
		// onAcceptClick_Complete read later.
		getIData().getPaperEdges().set(mOverlayView.getPaperEdges(), true);

		// if NOT showing the filtering view -> apply the image color mode and save the image
		if (!ImageWorker.getInstance().getShowFilteringScreen() && !isComingFromFilteringScreen()) {
			onAcceptClick_Complete();
		} else {
			AsyncTaskWithProgressDialog<Object, Object, Bitmap> asyncTask = new AsyncTaskWithProgressDialog<Object, Object, Bitmap>(this, getString(R.string.deskewing)) {
				@Override
				protected Bitmap doInBackground(Object... objects) {
					processImage(getIData(), ImageDeskewActivity.this);
					return null;
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					super.onPostExecute(bitmap);
					displayNextActivity();
				}
			};
			// getOriginalBitmap waits for the original in DefaultIData; if that same bitmap is on
			// screen, the view is emptied first because processImage recycles the original.
			if (((BitmapDrawable) mTouchImageView.getDrawable()).getBitmap().equals(getIData().getOriginalBitmap()))
				mTouchImageView.setImageBitmap(null);
			asyncTask.execute();
		}
	}

	private void onAcceptClick_Complete() {
		// All four buttons are disabled so no second accept or cancel can start while the deskew
		// runs.
		ViewUtils.setImageButtonEnabled(false, cancelImageButton);
		ViewUtils.setImageButtonEnabled(false, resetImageButton);
		ViewUtils.setImageButtonEnabled(false, deskewImageButton);
		ViewUtils.setImageButtonEnabled(false, acceptImageButton);

		if (previousActivityIsPhoto()) {
			// add a suffix to the on screen text string
			deskewProgressDisplay.setText(deskewProgressDisplay.getText() + " ... " + getString(R.string.please_wait_low));
		}
		AsyncTaskWithProgressDialog<Object, Object, Bitmap[]> asyncTask = new AsyncTaskWithProgressDialog<Object, Object, Bitmap[]>(this, getString(R.string.deskewing)) {
			@Override
			protected Bitmap[] doInBackground(Object... objects) {
				// Works on the small preview bitmap: index 0 holds the plain deskew and index 1
				// the color-mode result shown in the animation.
				Bitmap deskewed = OpenCVUtil.deskewImage(getIData().getPreviewBitmap(), getIData().getPaperEdges(), false);
				return new Bitmap[]{
					deskewed,
					BitmapUtils.applyImageColorMode(getApplicationContext(), deskewed, ImageWorker.getInstance().getImageColorMode(), false)
				};
			}

			@Override
			protected void onPostExecute(Bitmap[] bitmaps) {
				super.onPostExecute(bitmaps);
				// The full-size processing starts here as a second task;
				// showPicturePreviewAnimated polls its status and moves on only once it has
				// finished.
				AsyncTask<Object, Object, Object> asyncTask2 = new AsyncTask() {
					@Override
					protected Object doInBackground(Object[] params) {
						processImage(getIData(), ImageDeskewActivity.this);
						return null;
					}
				};
				asyncTask2.execute();
				showPicturePreviewAnimated(bitmaps[0], bitmaps[1], asyncTask2);
			}
		};
		asyncTask.execute();
	}

	/**
	 * Runs on a background thread, in this order: empty the image view (posted to the UI thread),
	 * recycle the old deskewed bitmap, deskew the original with the accepted edges, recycle the
	 * original, optionally apply the color mode, store the result, and save it as JPEG if a file
	 * is set.
	 */
	private void processImage(final IData iData, final Context context) {
		clearTouchImageView();
		iData.recyclePreviousDeskewedBitmap();
		Bitmap deskewed = OpenCVUtil.deskewImage(iData.getOriginalBitmap(), iData.getPaperEdges(), false);
		iData.recycleOriginalBitmap();
		// When the filtering screen is shown, the color mode is left for that screen to apply.
		if (!ImageWorker.getInstance().getShowFilteringScreen()) {
			if (iData.applyImageColorMode())
				deskewed = BitmapUtils.applyImageColorMode(context, deskewed, ImageWorker.getInstance().getImageColorMode(), true);
		}
		iData.setDeskewedBitmap(deskewed);
		if (iData.getDeskewedFile() != null) {
			ImageWorker.getInstance().saveBitmapSync(iData.getDeskewedFile(), deskewed, AppContext.DEFAULT_JPEG_COMPRESSION, null);
		}
	}

	private void showPicturePreviewAnimated(final Bitmap previewDeskewed, final Bitmap previewProcessed, final AsyncTask processTask) {
		// The bottom controls are disabled and a dim layer fades to 0.8 alpha over 200 ms while
		// the deskewed preview expands.
		ViewUtils.disableEnableControls(false, (ViewGroup) findViewById(R.id.bottom_layout));
		Animation fadeView = new AlphaAnimation(0, 0.8f);
		fadeView.setDuration(200);
		mFadeView = findViewById(R.id.fade_view);
		mFadeView.startAnimation(fadeView);
		mFadeView.setVisibility(View.VISIBLE);

		mPicturePreview.setImageBitmap(previewDeskewed);
		mPicturePreview.setHideVerticallyPerc(0);
		Animation expand = AnimationUtils.loadAnimation(this, R.anim.expand);
		final Runnable completeRunnable = new Runnable() {
			@Override
			public void run() {
				displayNextActivity();
			}
		};
		expand.setAnimationListener(new AnimationListenerAdapter() {
										// When the animation ended; the wait for the
										// processing is timed from here.
										long endedAt = 0;

										@Override
										public void onAnimationEnd(final Animation animation) {
											// The full-size processing may still run: this is
											// tried again every 100 ms until it has finished,
											// so the UI thread never blocks on it below.
											if (endedAt == 0)
												endedAt = System.currentTimeMillis();
											if (processTask.getStatus() != AsyncTask.Status.FINISHED) {
												mHandler.postDelayed(new Runnable() {
													@Override
													public void run() {
														onAnimationEnd(animation);
													}
												}, 100);
												return;
											}
											// A different bitmap means the color mode produced a
											// new one: it is placed below, and the top view is
											// wiped away by animating hideVerticallyPerc from 0 to
											// 1 over 1000 ms.
											if (previewDeskewed != previewProcessed) {
												mPictureViewBelow.setImageBitmap(previewProcessed);
												long startTime = endedAt;
												try {
													// The full-size processing started in
													// onAcceptClick_Complete has finished, so this
													// returns at once. A failure is only logged, and
													// the flow still moves on.
													processTask.get();
												} catch (Exception e) {
													e.printStackTrace();
												}
												long endTime = System.currentTimeMillis();
												long taskDuration = endTime - startTime;
												// If the polling took 300 ms, timeToWait is 700 and
												// the next screen opens after 1700 ms; at 1500 ms or
												// more it is 0 and the delay is 1000 ms.
												long timeToWait = Math.max(0, 1000 - taskDuration);
												mHandler.postDelayed(completeRunnable, 1000 + timeToWait);
												ObjectAnimator animator = ObjectAnimator.ofFloat(mPicturePreview, "hideVerticallyPerc", 0, 1);
												animator.setDuration(1000);
												animator.start();
											} else {
												try {
													processTask.get();
												} catch (Exception e) {
													e.printStackTrace();
												}
												// With no color change there is no wipe, so the next
												// screen simply opens 1000 ms after the processing
												// ends.
												mHandler.postDelayed(completeRunnable, 1000);
											}
										}
									}
		);
		mPicturePreview.startAnimation(expand);
	}

	private boolean isComingFromFilteringScreen() {
		// Unlike the camera and photo checks, this one returns false when there are no extras.
		if (getIntent().getExtras() == null)
			return false;
		return getIntent().getExtras().getString("previous_activity_class", "").equals("FILTERING");
	}

	public void displayNextActivity() {

		// Returning from the filtering screen only finishes; otherwise the filtering screen opens,
		// or the capture ends here.
		if (isComingFromFilteringScreen()) {
			finish();
		} else if (ImageWorker.getInstance().getShowFilteringScreen()) {

			// Reads the full-size deskewed bitmap from the global PictureData; on an exception it
			// hands that exception back to PictureData and returns null.
			ImageFilteringActivity.IData idata = new ImageFilteringActivity.IData() {
				@Override
				public Bitmap getBitmap() {
					Bitmap bmp = null;
					try {
						bmp = getGlobalState().getPictureData().getOriginalDeskewed(true, null);
					} catch (Exception e) {
						getGlobalState().getPictureData().getOriginalDeskewed(true, e);
					}
					return bmp;
				}

				@Override
				public void saveBitmap(Bitmap bitmap, ImageColorMode imageColorMode) throws IOException {
					BitmapUtils.saveToFileAsJpeg(bitmap, AppContext.DEFAULT_JPEG_COMPRESSION, getGlobalState().getPictureData().getOriginalDeskewedFile());
					getGlobalState().getPictureData().setImageColorMode(imageColorMode);
				}

				@Override
				public void revert() {
					// no-op
				}

				@Override
				public void complete() {
					getGlobalState().getPictureData().complete();
				}
			};
			// Registered under the filtering class before the start, so that screen can fetch it
			// from the global state.
			getGlobalState().setIData(ImageFilteringActivity.class, idata);
			Intent displayFilteredActivity = new Intent(this, ImageFilteringActivity.class);

			// set intent tag
			if (previousActivityIsPhoto())
				displayFilteredActivity.putExtra("previous_activity_class", "PHOTODESKEW");
			else
				displayFilteredActivity.putExtra("previous_activity_class", "DESKEW");

			displayFilteredActivity.putExtra("PhotoCount", photoCount);
			displayFilteredActivity.putExtra("PhotoTotal", photoTotal);
			// Request code 1235 is the one onActivityResult checks.
			startActivityForResult(displayFilteredActivity, 1235);
		} else {
			// With mDoComplete set, onPause completes the IData when this activity finishes. With
			// FLAG_ACTIVITY_CLEAR_TOP, if CameraPreviewActivity is already in the task, the
			// activities above it, this one included, are finished.
			mDoComplete = true;
			if (previousActivityIsPhoto()) {
				finish();
			} else {
				Intent intent = new Intent(this, CameraPreviewActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	/**
	 * a result from the FILTERING activity is received
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancel from the filtering screen also closes this screen; any other result keeps
		// it open.
		if (requestCode == 1235) {
			if (resultCode == AppContext.CANCEL_CAPTURE_RESULT)
				finish();
		}
	}

	@Override
	protected void onPause() {
		// Cleanup runs only when the activity is finishing, so a pause that does not finish keeps
		// the image and edges.
		if (isFinishing()) {
			clearTouchImageView();
			mOverlayView.setPaperEdges(null);
			mPicturePreview.setImageBitmap(null);
			mPicturePreview.setVisibility(View.INVISIBLE);
			mPictureViewBelow.setImageBitmap(null);
			mPictureViewBelow.setVisibility(View.INVISIBLE);
			mFadeView.setVisibility(View.INVISIBLE);
			if (mDoComplete)
				getIData().complete();
		}
		super.onPause();
	}

	/**
	 * Clear image reference from TouchImageView.
	 */
	private void clearTouchImageView() {
		// Posted to the UI thread because processImage calls this from a background thread.
		runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  if (mTouchImageView != null && mTouchImageView.getDrawable() != null) {
								  // A tiled drawable is also detached from its callback and the
								  // shared tile cache is cleared before the view drops it.
								  if (mTouchImageView.getDrawable() instanceof TileBitmapDrawable) {
									  final TileBitmapDrawable tileBitmapDrawable = (TileBitmapDrawable) mTouchImageView.getDrawable();
									  tileBitmapDrawable.setCallback(null);
									  tileBitmapDrawable.detach();
									  TileBitmapDrawable.clearCache();
								  }
								  mTouchImageView.setImageDrawable(null);
							  }
						  }
					  }

		);
	}

	private Handler mHandler;

	@Override
	protected void onStart() {
		super.onStart();
		// Reset on every start, so only a later pass through displayNextActivity's last branch can
		// complete the IData.
		mDoComplete = false;
		displayImage();

		// auto-launch the deskewing on start
		if (Boolean.parseBoolean(getIntent().getExtras().getString(PREF_DESKEW_ON_START, "false"))) {
			// Called from onStart on the UI thread, so runOnUiThread runs detection right away
			// after the image and edges are set.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onDeskewClick(null);
				}
			});
		}
	}

	@Override
	public void onResume() {
		// finish if the deskew operation was aborted
		if (getGlobalState().abortDeskew) {
			// The global flag is consumed once: it is cleared before finishing, so the next deskew
			// screen is not closed by it.
			getGlobalState().abortDeskew = false;
			finish();
		}
		super.onResume();
	}

	/**
	 * cleanup for memory management
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Walks the layout depth-first, detaching every background's callback and then removing
		// each group's children.
		unbindDrawables(findViewById(R.id.root_view));
	}

	/**
	 * free resources allocated to the view
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated here; the accept item is handled in onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_accept)
			onAcceptClick(null);

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies the touch view's current image matrix to the overlay after every layout; the log line
	 * runs only when the two matrices differ.
	 */
	private final class OverlayViewOnLayoutChangeListener implements View.OnLayoutChangeListener {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (!mTouchImageView.getImageMatrix().equals(mOverlayView.getEdgesMatrix())) {
				Log.d(TAG, "imageMatrix (2): " + mTouchImageView.getImageMatrix());
			}
			mOverlayView.setEdgesMatrix(mTouchImageView.getImageMatrix());
		}
	}
}
