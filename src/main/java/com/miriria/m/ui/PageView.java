/*
 * Draws one page thumbnail as a draggable tile in DraggableGridView. Until the page image is
 * decoded, the view shows a shared placeholder bitmap that spins and is tinted. The decoding runs
 * on a static thread pool sized to the processor count. An AsyncDrawable carries a weak link from
 * the view to its pending BitmapWorkerTask, so a new load for another page cancels the old one,
 * and a stale result is never shown. Once the image is in place, onDraw adds a border, a selection
 * overlay with a check mark in editing mode, and a round badge with the 1-based page number,
 * taking its selected and editing flags from the IState it was given.
 */
package com.miriria.m.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.miriria.m.R;
import com.miriria.m.model.Page;
import com.miriria.m.util.BitmapUtils;
import com.miriria.m.util.GraphicUtil;
import com.miriria.m.util.ProfileUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PageView extends ImageView implements DraggableGridView.IDraggable  {

	public interface IState {
		boolean isSelected();
		boolean isEditing();
	}
	
	private static String TAG = "PageView";
	private static Bitmap mPlaceHolderBitmap = null;
	private static Bitmap mCheckBitmap = null;

	final float OUTER_RADIUS = GraphicUtil.dpToPx(10);
	final float INNER_RADIUS = OUTER_RADIUS - GraphicUtil.dpToPx(2);
	
	private static Paint mCheckPaint = new Paint();
	private Paint mPaint = null;
	public static float PREVIEW_SIZE = 500;
	
	private Page mPage = null;
	private IState mState = null;
	public PageView(Context ctx, Page page, IState state) {
		super(ctx);

		// With a null page the view stays a plain ImageView: canDrag returns false and onDraw only
		// calls the superclass.
		if(page == null) {
			return;
		}
		// The two static bitmaps are shared by every PageView and loaded once, under the class
		// lock so concurrent constructors do not race.
		synchronized (getClass()) {
			if (mPlaceHolderBitmap == null) {
				mPlaceHolderBitmap = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.ic_autorenew_white_24dp)).getBitmap();
			}
			if (mCheckBitmap == null) {
				mCheckBitmap = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.ic_done_white_48dp)).getBitmap();
			}
		}
		setImageBitmap(mPlaceHolderBitmap);
		invalidate();
		mState = state;
		mPage = page;
		mPaint = new Paint();
        mClrPlaceholder = GraphicUtil.mixTwoColors(Color.WHITE,  getResources().getColor(R.color.primary), 0.80f);
        
        // The paint fields are declared further down, but their initialisers run before this
        // constructor body, so they are already set here.
        mBorderPaint.setColor(getResources().getColor(R.color.accent));
        mBorderPaint.setAlpha(255); 
        mBorderPaint.setStrokeWidth(mStrokeWidth);
        mBorderPaint.setStrokeJoin(Paint.Join.ROUND);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        
        mFillPaint.setColor(getResources().getColor(R.color.accent));
        mFillPaint.setAlpha(100);
        mFillPaint.setStyle(Paint.Style.FILL);

        loadBitmap(page, this);
	}

	
	
	private Paint mBorderPaint = new Paint();
	private Paint mFillPaint = new Paint();
	private float mStrokeWidth = GraphicUtil.dpToPx(1);
	@Override
	public boolean canDrag() {
		return mPage != null;
	}
	
	public void reload() {
		if (mPage != null) {
			loadBitmap(mPage, this);
		}
	}

	public Page getPage() {
		return mPage;
	}
	
	/**
	 * Works while loading too, because AsyncDrawable is a BitmapDrawable wrapping the placeholder
	 * bitmap, which is how isDisplayingPlaceholder detects a pending load.
	 */
	Bitmap getBitmap() {
		if(mPage == null){
			return null;
		}
		BitmapDrawable bd = (BitmapDrawable) getDrawable();
		return bd.getBitmap();
	}
	
	boolean isDisplayingPlaceholder() {
		return getBitmap() == mPlaceHolderBitmap;
	}
	
	/**
	 * Maps the drawable's bounds through the image matrix to get the rectangle the scaled image
	 * actually covers inside the view.
	 */
	private RectF getImageRect() {
		Rect rect = this.getDrawable().getBounds();
		RectF rectf = new RectF(rect);
		this.getImageMatrix().mapRect(rectf);
		return rectf;
	}
	private long phase = 0;
	private int degrees = 0;
	private int mClrPlaceholder = Color.WHITE;
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(mPage == null) {
			super.onDraw(canvas);
		} else if(isDisplayingPlaceholder()) {
		    	canvas.save();
		    	// Each frame turns the placeholder 10 degrees further about the view centre and
		    	// schedules another draw 10 ms later, so it spins until the real bitmap replaces
		    	// it.
		    	canvas.rotate(degrees+=10, getWidth()/2, getHeight()/2);
		    	setColorFilter(mClrPlaceholder);
		        super.onDraw( canvas );
		        canvas.restore();
		        this.postInvalidateDelayed(10);
		} else {
			setColorFilter(null); // clear formerly applied filter i.e. placeholder's one
			super.onDraw(canvas);
			RectF rcImg = new RectF(getImageRect());
			float dpd = GraphicUtil.dpToPx(1);
			float cr = dpd/2;
			// Insetting by half the 1 dp stroke keeps the centred border stroke wholly inside the
			// image.
			rcImg.inset(cr, cr);
			mBorderPaint.setColor(getResources().getColor(mState.isEditing() ? R.color.accent : R.color.primary));
			canvas.drawRect(rcImg, mBorderPaint);
			
			if(mState.isSelected() && mState.isEditing()) {
				canvas.drawRect(rcImg, mFillPaint);
		        
				float x = (this.getWidth() - mCheckBitmap.getWidth()) / 2;
				float y = (this.getHeight() - mCheckBitmap.getHeight()) / 2;
				canvas.drawBitmap(mCheckBitmap, x, y, mCheckPaint);
			}
			
			
			// The badge centre sits OUTER_RADIUS plus 2 dp in from the image's right and top
			// edges; a white circle 1 dp larger is drawn first to ring the coloured one, and
			// getNodeIndex is shown plus one, so index 0 reads "1".
			float orx = rcImg.right-OUTER_RADIUS-2*dpd;
			float ory = rcImg.top+OUTER_RADIUS+2*dpd;
			paintCircle(canvas, Color.WHITE, orx, ory, OUTER_RADIUS+dpd);
			paintCircle(canvas, getResources().getColor(mState.isSelected() ? R.color.accent : R.color.primary), orx, ory, OUTER_RADIUS);
			paintText(canvas, orx, ory, Integer.toString(mPage.getNodeIndex()+1), Color.WHITE);
		}
	}
	
	private void paintCircle(Canvas canvas, int color, float x, float y, float radius) {
		mPaint.setAntiAlias(true);
        mPaint.setColor(color);
        canvas.drawCircle(x, y, radius, mPaint);
    }
	private void paintText(Canvas canvas, float cx, float cy, String text, int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTextSize(GraphicUtil.dpToPx(10));
		paint.setAntiAlias(true);
		
		Rect rc = new Rect();
		paint.getTextBounds(text, 0, text.length(), rc);
		// Text bounds are relative to the baseline origin, so subtracting their exact centre puts
		// the middle of the glyphs on (cx, cy).
		canvas.drawText(text, cx-rc.exactCenterX(), cy-rc.exactCenterY(), paint);
	}
	
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}
		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
	
	@Override
	public void setImageDrawable(Drawable aDrawable){
		super.setImageDrawable(aDrawable);
		// The placeholder is centred at its own size rather than scaled, while a real thumbnail is
		// fitted inside the view.
		if (isDisplayingPlaceholder()){
		    setScaleType(ScaleType.CENTER);
		} else {
		    setScaleType(ScaleType.FIT_CENTER);
		}
	}
	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	private static ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_CORES);
	public void loadBitmap(Page page, ImageView imageView) {
		// cancelPotentialWork returns false only when a task for this very page is already
		// attached, which avoids a duplicate decode.
		if (cancelPotentialWork(page, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), mPlaceHolderBitmap, task);
			// The AsyncDrawable must be set before the task starts, so getBitmapWorkerTask can
			// find the task for cancellation and for the check in onPostExecute.
			imageView.setImageDrawable(asyncDrawable);
			task.executeOnExecutor(executor, page);
		}
	}
	
	public boolean cancelPotentialWork() {
		return cancelPotentialWork(this.mPage, this);
	}
	
	public static boolean cancelPotentialWork(Page page, ImageView imageView) {
		BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			// Pages are compared by identity; a task's page is assigned only once doInBackground
			// begins, so a task still queued counts as a different page and is cancelled and
			// replaced.
			if(bitmapWorkerTask.page != null && bitmapWorkerTask.page == page) {
				return false;
			} else {
				bitmapWorkerTask.cancel(true);
			}
		}
		return true;
	}
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}	
	
	class BitmapWorkerTask extends AsyncTask<Page, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		private Page page;
		@Override
		protected Bitmap doInBackground(Page... sqs) {
			page = sqs[0];
			// Missing dimensions are read from the file once and stored on the page, so later
			// loads skip that step.
			if(page.getImageWidth() <= 0 || page.getImageHeight() <= 0) {
				Point sz = BitmapUtils.getImageSize(page.getImageFile());
				page.setImageWidth(sz.x);
				page.setImageHeight(sz.y);
			}
			// The scale is the tighter of the two fits to PREVIEW_SIZE; a 2000 x 1500 image gives
			// min(0.25, 0.333) = 0.25 as the input to computeSampleSize.
			int sampleSize = BitmapUtils.computeSampleSize(Math.min(PREVIEW_SIZE/page.getImageWidth(), PREVIEW_SIZE/page.getImageHeight()));
			ProfileUtil.start();
			BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inSampleSize = sampleSize;
        	options.inPreferQualityOverSpeed = false;
			try {
				return BitmapFactory.decodeFile(page.getImageFile().getAbsolutePath(), options);
			} catch(Exception e) {
				Log.e(TAG, "failed to load thumb", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task drops its result even if decoding finished.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// The bitmap is applied only while the view still exists and its drawable still
				// points at this task, so a view since given another page is not overwritten;
				// setImageBitmap then replaces the AsyncDrawable and clears that link.
				if (this == bitmapWorkerTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
				PageView.this.invalidate();
			} else {
				Log.e(TAG, "Failed to load page thumbnail");
			}
		}
	}
}
