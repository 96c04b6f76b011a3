/*
 * Shows the home screen as one list that merges local work batches with items in the upload queue,
 * and routes taps, long-press menus and the floating add button to other screens. onStart checks
 * for a saved session, loads batches from disk when none are in memory, and registers one shared
 * listener on both the batch list and the upload queue so that any change rebuilds the adapter on
 * the UI thread; onStop removes it again. UploadManager progress callbacks are posted to the UI
 * thread and update only the on-screen row of the item concerned. ListAdapter flattens both
 * sources into one list with header and footer rows, and ViewHolder caches each row's views by
 * view type.
 */
package com.miriria.m.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miriria.m.AppContext;
import com.miriria.m.R;
import com.miriria.m.TintableImageView;
import com.miriria.m.UploadManager;
import com.miriria.m.UploadManager.QueueItem;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Job;
import com.miriria.m.run.AppConfig;
import com.miriria.m.util.BitmapUtils;
import com.miriria.m.util.Callback;
import com.miriria.m.util.GraphicUtil;
import com.miriria.m.util.ObservableList;
import com.miriria.m.util.Utils;
import com.miriria.m.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActionBarActivity implements UploadManager.ProgressListener, CheckForUploadCallback<Batch> {

	private static String TAG = "ITMC";
		    
	/**
	 * One listener is shared by the batch list and the upload queue. It is added in onStart and
	 * removed in onStop. Changes may be reported off the main thread, so the refresh is posted to
	 * the UI thread, and the null check skips refreshes while mListAdapter is unset.
	 */
	private ObservableList.ObservableListDataAdapter listChangeListener = 
		new ObservableList.ObservableListDataAdapter() {
			@Override
			public void listUpdated() {
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mListAdapter != null) {
							mListAdapter.refresh();
						}
					}
				});
			}					
		};	
			
	/**
	 * Shown only when both queues are empty; ListAdapter.refresh sets its visibility each time it
	 * rebuilds the rows.
	 */
	private View mNoDocWarn;
	/**
	 * Assigned in onStart only when a saved session exists and null until then, which is why
	 * refresh and onStop check it before use.
	 */
	private UploadManager mUploadManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Initialised first, before the layout and the AppContext helper calls below that depend
		// on it.
		AppContext.init(getApplicationContext());
		
		// The shared date and time formats follow the device locale and its 12/24-hour setting;
		// the casts assume the returned DateFormat objects are SimpleDateFormat instances.
		ViewUtils.sdfDate = 
				(SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext());
		ViewUtils.sdfTime = 
				(SimpleDateFormat) DateFormat.getTimeFormat(getApplicationContext());
		
		AppConfig.addLogoutListener(getGlobalState());
		
		setContentView(R.layout.main);
		
		AppContext.forceOverflowMenuShow(this);
		
		// With no jobs known yet, the add button first fetches them through
		// refreshJobsAndAddNewDoc; otherwise it opens the new-document screen directly.
		new FloatingActionButton.Builder(this)
			.withDrawable(getResources().getDrawable(R.drawable.ic_add_white_24dp))
			.withButtonColor(getResources().getColor(R.color.accent))
			.withGravity(Gravity.BOTTOM | Gravity.END)
			.withMargins(0, 0, 16, 30)
			.create()
			.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppConfig.getJobs() == null || AppConfig.getJobs().isEmpty()) {
						refreshJobsAndAddNewDoc();
					} else {
						doNewDoc();
					}
				}});
		
		// Must be looked up before the adapter is built below, because the ListAdapter constructor
		// calls refresh, which sets this view's visibility.
		mNoDocWarn = findViewById(R.id.no_doc_warn);
		mNoDocWarn.setVisibility(View.INVISIBLE);
		
		mListView = (ListView)findViewById(R.id.docListView);
		AppContext.listViewBeutifier(mListView);
		
		findViewById(R.id.main_layout).setBackgroundColor(AppContext.listViewBackColor);
		
		// The constructor refreshes at once; mUploadManager is still null here, so only batches
		// are listed until onStart refreshes again.
		mListAdapter = new ListAdapter();
		mListView.setAdapter(mListAdapter);
		
		// Tapping a batch makes it current and gives DocViewerActivity an IData whose base
		// directory is that batch's folder. Tapping an upload item only shows a notice, and header
		// or footer rows do nothing.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				Object item = mListView.getItemAtPosition(position);
				if (item instanceof Batch) {
					getGlobalState().setCurrentBatch((Batch)item);
					// The folder is captured in a final local, so the IData keeps returning this
					// batch's folder even if the current batch changes later.
					final File batchFolder = getGlobalState().getCurrentBatch().getBatchFolder();
					DocViewerActivity.IData idata = new DocViewerActivity.IData() {
						@Override
						public File getBaseDir() {
							return batchFolder;
						}
					};
					getGlobalState().setIData(DocViewerActivity.class, idata);
					startActivity(new Intent(MainActivity.this, DocViewerActivity.class));
				}
				else if (item instanceof QueueItem) {
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					alertDialog.setTitle(getString(R.string.app_name));
					alertDialog.setMessage(getString(R.string.ask_is_uploading));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					alertDialog.show();
				}				
			}
		});
		
		// A long press anchors the popup menu on the row's title view. It returns true in every
		// case, so the press is consumed.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				Object item = mListView.getItemAtPosition(position);
				// getTitleView returns null for header and footer rows, so those rows get no menu.
				View itemView = (View) getTitleView(position);
				if (itemView != null) {
					if (item instanceof Batch) {
						 popupBatchMenu((Batch)item, itemView);
					}
					else if (item instanceof QueueItem) {
						popupQueueItemMenu((QueueItem)item, itemView);
					}
				}
				return true;
			}
		});
		
		// Registered here and removed in onPause only when the activity is finishing.
		getGlobalState().addRunningInstance(false, null, null);
	}
	
  /**
   * Runs the asynchronous job refresh from a background thread and parks that thread on a
   * ConditionVariable until the refresh callback opens it, so onPostExecute sees the refreshed
   * jobs. If there are still no jobs, a dialog is shown; otherwise the new-document screen opens.
   */
  private void refreshJobsAndAddNewDoc() {
		new AsyncTaskWithProgressDialog (this, getString(R.string.refreshing)) {
			@Override
			protected Object doInBackground(Object... params) {
				final ConditionVariable condWait = new ConditionVariable();
				AppConfig.refreshJobs(new Callback<List<Job>>() {
					@Override
					public void callback(List<Job> result) {
						condWait.open();
					}});
				// block() has no timeout, so onPostExecute runs only after refreshJobs has invoked
				// its callback. The list passed to the callback is ignored, and AppConfig.getJobs
				// is read afterwards instead.
				condWait.block();
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (AppConfig.getJobs() == null || AppConfig.getJobs().isEmpty()) {
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					alertDialog.setTitle(getString(R.string.app_name));
					alertDialog.setMessage(getString(R.string.no_document_classes_defined));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					alertDialog.show();
				} else {
					doNewDoc();
				}
			}
		}.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Without a saved session the login screen starts, no listeners are registered and
		// mUploadManager keeps its previous value.
		if (!AppConfig.savedSessionExists()) {
			Log.d(TAG, "no session exists, redirecting to login screen");
			displayLoginActivity();
		}
		else {
			mUploadManager = UploadManager.getInstance();
			mUploadManager.addProgressListener(this);
			
			// on first run display the existing batches
			if (getGlobalState().getBatches().size() == 0) {
				// Loading only when the list is empty keeps later starts from adding the disk
				// batches a second time.
				getGlobalState().getBatches().addAll(AppConfig.loadBatchesFromDisk(false));
			}
			
			getGlobalState().getBatchThumbsCache().evictAll();
			// Added on every start and removed on every stop, so there is one registration while
			// the activity is visible.
			getGlobalState().getBatches().addObservableListDataListener(listChangeListener);
			UploadManager.getInstance().getQueue().addObservableListDataListener(listChangeListener);
			// The listener reports only changes made after it is registered, so an explicit
			// refresh picks up anything that changed while the activity was stopped.
			mListAdapter.refresh();
		}
	}

	private void displayLoginActivity() {
	    startActivity(new Intent(MainActivity.this, LoginActivity.class));
	}
	
	@Override
	public void onPause() {
		// The instance is deregistered only when the activity is really finishing, not on an
		// ordinary pause such as opening another screen.
		if (isFinishing()) {
			getGlobalState().deleteRunningInstance();
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the menu; this adds items to the action bar, if present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@SuppressWarnings({ "static-method" })
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_about:
			return getGlobalState().ShowAboutBox(this);

		case R.id.action_settings:
			return getGlobalState().callSettingsActivity(SettingsActivity.class, this, AppContext.CALLING_IS_MAIN, false);
			
		case R.id.action_account:		
			return doAccount();

		case R.id.action_logout: 
			return doLogout();

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Reuses the login screen for account handling and always reports the item as handled.
	 */
	public boolean doAccount() {
		displayLoginActivity();
        return true;
	}

	/** Called when the user clicks the New Doc button */
	private boolean doNewDoc() {
		startActivity(new Intent(this, NewDocActivity.class));
		return true;
	}

	/**
	 * Asks for confirmation first. On yes, uploads are shut down before the session is logged out
	 * and the login screen opens. The method returns true immediately, without waiting for the
	 * answer.
	 */
	private boolean doLogout() {
		AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);
		dialogBuild.setMessage(getString(R.string.ask_continue_logout));
		dialogBuild.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UploadManager.getInstance().shutdown();
				logout();
				displayLoginActivity();
			}
		});
		dialogBuild.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = dialogBuild.create();
		alert.show();
		return true;
	}
	
	/**
	 * AppConfig.logout runs on an AsyncTask, but get() then blocks the calling thread until it
	 * completes, so the login screen starts only after logout has finished. Any failure is only
	 * logged, and the login screen is still shown.
	 */
	private void logout() {
		AsyncTask<Void,Void,Void> logout = new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				AppConfig.logout();
				return null;
			}
		};
		logout.execute();
		try {
			logout.get();
		} catch (Exception e) {
			Log.e(TAG, "error during logout", e);
		}
	}
	
	@Override
	public void onResume() {
		// Refreshes only once some batch has been made current by a tap or a long press.
		if (getGlobalState().getCurrentBatch() != null) {
			mListAdapter.refresh();
		}
		super.onResume();
	}
	
	@Override
	public void onStop() {
		// The upload queue's registration is removed only if onStart obtained the manager.
		getGlobalState().getBatches().removeObservableListDataListener(listChangeListener);
		if (mUploadManager != null) {
			mUploadManager.getQueue().removeObservableListDataListener(listChangeListener);
		}
		super.onStop();
	}

	/**
	 * Flattens both queues into one row list. For example, 2 batches and 1 upload item give [work
	 * header, b1, b2, upload header, q1, footer], which is 6 rows. With both queues empty only the
	 * footer remains and the warning becomes visible.
	 */
	class ListAdapter extends BaseAdapter {
		private static final int TYPE_DOC_ROW_WORK = 0;
		private static final int TYPE_DOC_ROW_UPLOAD = 1;
		private static final int TYPE_DOC_ROW_HEADER = 2;
		private static final int TYPE_DOC_ROW_FOOTER = 3;
	    /**
	     * Type ids run from 0 to 3, and ListView recycling needs getViewTypeCount to exceed the
	     * highest id, hence footer plus one.
	     */
	    private static final int TYPE_MAX_COUNT = TYPE_DOC_ROW_FOOTER + 1;
	    
		/**
		 * Rebuilt in full by each refresh. The counts hold the source sizes and feed the header
		 * captions.
		 */
		ArrayList<Object> all = new ArrayList<Object>();
		int workCount = 0;
		int uploadCount = 0;
		
		ListAdapter() {
			refresh();
		}

		public void refresh() {
			all.clear();
			notifyDataSetChanged();
			
			workCount = getGlobalState().getBatches().size();
			if (workCount > 0) {
				all.add(new HeaderItem(getResources().getString(R.string.work_queue)));
				all.addAll(getGlobalState().getBatches());
			}
			// The upload count is zero while mUploadManager is null, as in the call from the
			// constructor during onCreate.
			uploadCount = (mUploadManager == null) ? 0 : mUploadManager.getQueue().size();
			if (uploadCount > 0) {
				all.add(new HeaderItem(getResources().getString(R.string.upload_queue)));
				all.addAll(mUploadManager.getQueue());
			}
			// Because the footer is always appended, getCount is never zero.
			all.add(new FooterItem()); // allow fab to have a space at the end
			
			notifyDataSetChanged();
			
			mNoDocWarn.setVisibility((workCount!=0 || uploadCount!=0) ? View.INVISIBLE: View.VISIBLE);
		}
		
		public int getPosition(Object object) {
			return all.indexOf(object);
		}

		@Override
		public int getCount() {
			return all.size();
		}

		@Override
		public Object getItem(int i) {
			// An out-of-range index yields null, and getItemViewType then throws, because null
			// matches none of the row types.
			return (i<all.size()) ? all.get(i) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, so ids are not stable across refreshes.
			return position;
		}

		@Override
	    public int getViewTypeCount() {
	        return TYPE_MAX_COUNT;
	    }

		@Override
	    public int getItemViewType(int position) {
			Object o = getItem(position);

			if (o instanceof Batch)
				return TYPE_DOC_ROW_WORK;
	        
	        if (o instanceof QueueItem)
	        	return TYPE_DOC_ROW_UPLOAD;

	        if (o instanceof HeaderItem)
	        	return TYPE_DOC_ROW_HEADER;

	        if (o instanceof FooterItem)
	        	return TYPE_DOC_ROW_FOOTER;

	        // Reached for any other object, including the null returned for an out-of-range
	        // position.
	        throw new RuntimeException("unknown view type");
	    }

		/**
		 * The title is a format string whose placeholder getView fills with the document count;
		 * getView also compares it with the work_queue text to tell which queue it heads.
		 */
		class HeaderItem {
			String title;
			public HeaderItem(String title) {
				this.title = title;
			}
		}
		
		/**
		 * A marker type with no data; getView renders it as the holder's invisible spacer view.
		 */
		class FooterItem {
		}
		
		/**
		 * Checks the last document in a fixed order: no pages first, then any empty or invalid
		 * field, otherwise ready.
		 */
		private String getWorkStateLegend(Batch batch) {
			if (batch.getLastDocument().getPageCount() == 0) {
				return getString(R.string.empty_document);
			}
			else if (batch.getLastDocument().isAtLeastOneFieldEmptyOrInvalid(true)) {
				return getString(R.string.indexing_is_required);
			}
			else {
				return getString(R.string.ready_to_upload);
			}		
		}
		
		/**
		 * Uses the same order of checks as getWorkStateLegend so text and color agree; both
		 * failing cases are red.
		 */
		private int getWorkStateBackgroundResource(Batch batch) {
			if (batch.getLastDocument().getPageCount() == 0) {
				return R.drawable.rounded_corners_red;
			} 
			else if (batch.getLastDocument().isAtLeastOneFieldEmptyOrInvalid(true)) {
				return R.drawable.rounded_corners_red;
			}
			else {
				return R.drawable.rounded_corners_green; 
			}		
		}

		/**
		 * Examples: 0 gives the no_pages text, 1 gives "1 " plus the page text, and 3 gives "3 "
		 * plus the pages text.
		 */
		private String getPageLegend(int n) {
			if (n == 0) {
				return getString(R.string.no_pages);
			}
			else if (n == 1) {
				return n + " " + getString(R.string.page);
			}
			else {
				return n + " " + getString(R.string.pages);
			}
		}
		
		/**
		 * Sets the activity's isConnectionError as a side effect and returns the status text,
		 * which is empty when uploads can proceed. The WiFi-only rule is checked first, so with
		 * that setting and no WiFi the no-WiFi text wins even when mobile data is available.
		 */
		private String checkConnectionStatus() {
			isConnectionError = false;
			String status = "";			
			if (AppContext.getUploadWiFiOnly() && !AppContext.isWiFiAvail()) {
				isConnectionError = true;
				status = getString(R.string.suspended_no_wifi);
			} 
			else if (!AppContext.isWiFiAvail() && !AppContext.is3GAvail()) {
				isConnectionError = true;
				status = getString(R.string.suspended_no_connection);
			} 
			return status;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// A recycled view is reused only when its holder's type matches this row's type;
			// otherwise a new holder is made and the matching layout is inflated. The cast assumes
			// every recycled view carries a ViewHolder tag.
			if (convertView != null && ((ViewHolder) convertView.getTag()).itemType == getItemViewType(position)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder(getResources());
				holder.itemType = getItemViewType(position);
			
				switch (holder.itemType) {
					case TYPE_DOC_ROW_WORK:
		                convertView = getLayoutInflater().inflate(R.layout.doc_row_work, null);
						holder.docRowWorkThumbnail = (ImageView)convertView.findViewById(R.id.docRowWorkThumbnail);
						holder.docRowWorkTitle = (TextView)convertView.findViewById(R.id.docRowWorkTitle);
						holder.docRowWorkFormTypeName = (TextView)convertView.findViewById(R.id.docRowWorkFormTypeName);
						holder.docRowWorkState = (TextView)convertView.findViewById(R.id.docRowWorkState);
						holder.docRowWorkPages = (TextView)convertView.findViewById(R.id.docRowWorkPages);
		                break;
		
					case TYPE_DOC_ROW_UPLOAD:
		                convertView = getLayoutInflater().inflate(R.layout.doc_row_upload, null);
						holder.docRowLayout = (RelativeLayout) convertView.findViewById(R.id.doc_row_layout);
						holder.docRowUploadThumbnail = (ImageView)convertView.findViewById(R.id.docRowUploadThumbnail);
						holder.docRowUploadTitle = (TextView)convertView.findViewById(R.id.docRowUploadTitle);
						holder.docRowUploadFormTypeName = (TextView)convertView.findViewById(R.id.docRowUploadFormTypeName);
						holder.docRowUploadState = (TextView)convertView.findViewById(R.id.docRowUploadState);
						holder.docRowUploadPages = (TextView)convertView.findViewById(R.id.docRowUploadPages);
						holder.docRowUploadProgressBar = (ProgressBar)convertView.findViewById(R.id.docRowUploadProgressBar);
		                break;
		
					case TYPE_DOC_ROW_HEADER:
						convertView = getLayoutInflater().inflate(R.layout.doc_row_header, null);
						holder.headerTextView = (TextView) convertView.findViewById(R.id.docRowHeadText);
						holder.headerThumbnail = (TintableImageView) convertView.findViewById(R.id.docRowHeadThumbnail);
		                break;
					
					case TYPE_DOC_ROW_FOOTER:
						// The footer is not inflated but uses the holder's own empty View, which
						// has a 100 dp minimum height; it is made unfocusable and invisible so it
						// only reserves space.
						convertView = holder.emptyView;
						convertView.setFocusable(false);
						convertView.setVisibility(View.INVISIBLE);
						break;
				}
				
				if (convertView != null) {
					// The tag is what lets the type check at the top of getView reuse this view
					// later.
					convertView.setTag(holder);
				}
			}
						
			Object o = getItem(position);
					
			if (o instanceof Batch) {
				final Batch batch = (Batch)o;
				holder.docRowWorkThumbnail.setScaleType(ImageView.ScaleType.CENTER);
         		loadThumb(holder.docRowWorkThumbnail, batch);
         		holder.docRowWorkTitle.setText(batch.getName());
         		holder.docRowWorkFormTypeName.setText(batch.getLastDocument().getFormType().getDocClass().getName());
         		holder.docRowWorkState.setText(getWorkStateLegend(batch));
         		holder.docRowWorkState.setBackgroundResource(getWorkStateBackgroundResource(batch));
         		holder.docRowWorkState.setTextColor(Color.WHITE);
         		// The created_on format receives the page legend and the formatted creation date
         		// or time.
         		holder.docRowWorkPages.setText(
         				String.format(getString(R.string.created_on), 
         						getPageLegend(batch.getLastDocument().getPageCount()),
         						ViewUtils.formatDateOrTime(batch.getCreateDate())));
			}
			else if (o instanceof QueueItem) {
				final QueueItem qitem = (QueueItem)o;
         		holder.docRowUploadThumbnail.setScaleType(ImageView.ScaleType.CENTER);
	         	loadThumb(holder.docRowUploadThumbnail, qitem.batch);
	         	holder.docRowUploadTitle.setText(qitem.batch.getName());
	         	holder.docRowUploadFormTypeName.setText(qitem.batch.getLastDocument().getFormType().getDocClass().getName());
	         	holder.docRowUploadPages.setText(String.format(getString(R.string.created_on), 
	     				getPageLegend(qitem.batch.getLastDocument().getPageCount()), 
	     				ViewUtils.formatDateOrTime(qitem.batch.getCreateDate())));
	         	
	         	holder.docRowUploadState.setTextColor(Color.WHITE);
	         	// Upload rows get their state and progress from the same helper the progress
	         	// callbacks use, here with the item's stored percent.
	         	updateUploadQueueItemProgressIndicatorsVisibility(convertView, qitem, qitem.percent);
			}
			else if (o instanceof HeaderItem) {
				HeaderItem header = (HeaderItem)o;
				// Decides which queue the header belongs to by comparing its title with the
				// work_queue text, so the two header texts must differ.
				boolean inWorkQueue = getResources().getString(R.string.work_queue).equals(header.title);
				int count = (inWorkQueue)?workCount:uploadCount;
				// Refreshes isConnectionError before the upload header's enabled state reads it
				// below.
				checkConnectionStatus();
				holder.headerTextView.setText(
						String.format(header.title, count + " " + (count==1?getString(R.string.document):getString(R.string.documents))));
				holder.headerTextView.setTextColor(getResources().getColor(R.color.primary));
				holder.headerThumbnail.setImageDrawable(getResources().getDrawable(inWorkQueue ? R.drawable.ic_description_white_24dp : R.drawable.ic_cloud_upload_white_24dp));
				// The work header is always enabled; the upload header is disabled on a connection
				// error, and the color state list then tints it with disabledHeaderColor.
				holder.headerThumbnail.setEnabled(inWorkQueue ? true : !isConnectionError);
				holder.headerThumbnail.setColorFilter(holder.headerThumbnailState);
			}
			
			return convertView;
		}
	}
	
	private ListView mListView;
	private ListAdapter mListAdapter;
    /**
     * Written by checkConnectionStatus and read right after each call by getView and the progress
     * helper; it is only current immediately after that call.
     */
    private boolean isConnectionError;

	
	/**
	 * Caches the views of one row. Only the fields for its itemType are filled, and the others
	 * stay null.
	 */
	class ViewHolder {
		int itemType;
		/**
		 * A blend of white and primary_dark with factor 0.4 from GraphicUtil.mixTwoColors, used as
		 * the disabled tint of the header icon.
		 */
		int disabledHeaderColor = GraphicUtil.mixTwoColors(0xFFFFFFFF, getResources().getColor(R.color.primary_dark), 0.4f);
		View emptyView = new View(MainActivity.this);
		ColorStateList headerThumbnailState;
		
		RelativeLayout docRowLayout;
		ImageView docRowWorkThumbnail;
		ImageView docRowUploadThumbnail;
		TextView docRowWorkTitle;
		TextView docRowUploadTitle;
		TextView docRowWorkFormTypeName;
		TextView docRowUploadFormTypeName;
		TextView docRowWorkState;
		TextView docRowUploadState;
		TextView docRowWorkPages;
		TextView docRowUploadPages;
		TextView headerTextView;
		TintableImageView headerThumbnail;
		ProgressBar docRowUploadProgressBar;
		
		ViewHolder(Resources resources) {
			// The first matching state set wins. Enabled views get primary_dark, and the empty set
			// matches every other state, so disabled views get disabledHeaderColor.
			headerThumbnailState = new ColorStateList(
		            new int[][]{
		                new int[]{android.R.attr.state_enabled},
		                new int[]{}
		            },
		            new int[] {
		            	resources.getColor(R.color.primary_dark),
		            	disabledHeaderColor
		            }
		     );
			emptyView.setMinimumHeight((int)GraphicUtil.dpToPx(100));
		}
	}

	private Map<ImageView,Batch> imageViewQueue = Collections.synchronizedMap(new LinkedHashMap<ImageView,Batch>());
	private static Bitmap holderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	/**
	 * A 1x1 bitmap that Picasso shows when a thumbnail fails to load.
	 */
	private static Bitmap emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	
	@SuppressWarnings("deprecation")
	private void loadThumb(ImageView imageView, Batch batch) {
		int maxSize = (int) GraphicUtil.dpToPx(80);
		
		boolean thereArePages = batch.getLastDocument().getPageCount() > 0;
		
		File file = thereArePages ? batch.getLastDocument().getPages().get(0).getImageFile() : new File("");
		
		Point imgSize = thereArePages ? BitmapUtils.getImageSize(file) : new Point(0, 0);
		
		((TintableImageView)imageView).setDrawImageBorder(thereArePages);
		
		if (thereArePages) {
			Picasso.with(this)
				.load(file)
				.placeholder(R.drawable.ic_autorenew_white_24dp)
				.resize(
						imgSize.x<=imgSize.y?0:maxSize,
						imgSize.y<imgSize.x?0:maxSize)
			 	.error(new BitmapDrawable(emptyBitmap))
			 	.into(imageView);
		}
		else {
			// With no pages, a transparent color is loaded so a recycled view does not keep
			// showing another batch's thumbnail.
			Picasso.with(this).load(android.R.color.transparent).into(imageView);
		}
	}
	
	/**
	 * Offers no menu for items already aborted. Move-to-work-queue aborts the upload without
	 * deleting and re-adds the batch when the abort succeeds; delete goes through the confirmation
	 * dialog.
	 */
	private void popupQueueItemMenu(final QueueItem queueItem, View anchor) {
		if (anchor == null) {
			return;
		}
		
		if (queueItem.aborted) {
			return;
		}
		
		PopupMenu popupMenu = new PopupMenu(this, anchor);
		
		Menu menu = popupMenu.getMenu();
		menu.add(0, 1, 0, getString(R.string.move_to_work_queue));
		menu.add(0, 2, 0, Utils.toUpperCaseFirstLetter(getString(R.string.delete)));

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
			public boolean onMenuItemClick(MenuItem item) {
		    	switch (item.getItemId()) {
				case 1:
					try {
						boolean isAborted = mUploadManager.abortUpload(queueItem, false);
						if (isAborted) {
							getGlobalState().addBatch(queueItem.batch);
						}
						// A negative percent makes the progress helper keep the bar's value and
						// only update visibility and status text.
						updateUploadProgress(queueItem, -1);
					} catch (IOException e) {
						Toast.makeText(MainActivity.this, getString(R.string.fail_to_work_queue), Toast.LENGTH_SHORT).show();
					}
					break;
					
				case 2:
					deleteDocument(queueItem.batch.getName(), queueItem);
					break;
		    	}
				return true;
		    }
		});

		popupMenu.show();
	}

	/**
	 * Marks the batch as current before showing the menu. The indexing entry appears only when
	 * indexingRequired is true, and upload goes through AppContext.checkForUpload with this
	 * activity as the callback.
	 */
	private void popupBatchMenu(final Batch batch, View anchor) {
		if (anchor == null) {
			return;
		}
		
		getGlobalState().setCurrentBatch(batch);
		PopupMenu popupMenu = new PopupMenu(this, anchor);
		
		Menu menu = popupMenu.getMenu();
		if (batch.getLastDocument().indexingRequired()) {
			menu.add(0, 1, 0, getString(R.string.indexing));
		}
		menu.add(0, 2, 0, getString(R.string.upload));
		menu.add(0, 3, 0, Utils.toUpperCaseFirstLetter(getString(R.string.delete)));

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
			public boolean onMenuItemClick(MenuItem item) {
		    	switch (item.getItemId()) {
				case 1:
					return doIndexing();
					
				case 2:
					AppContext.checkForUpload(MainActivity.this, batch, MainActivity.this);
					break;
					
				case 3:
					deleteDocument(batch.getName(), batch);
					break;
		    	}
				return true;
		    }
		});

		popupMenu.show();
	}

	/**
	 * For a batch, the confirmed delete calls batch.delete and removes it from the observed batch
	 * list, which triggers the registered listener's rebuild. For a queue item, it aborts the
	 * upload with deletion and shows a toast when abortUpload returns false or throws.
	 */
	private void deleteDocument(String title, final Object batchOrQueue) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle("\"" + title + "\"");
		alert.setMessage(getString(R.string.ask_to_delete_document));
		
		alert.setPositiveButton(Utils.toUpperCaseFirstLetter(getString(R.string.delete)), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (batchOrQueue instanceof Batch) {
					Batch batch = (Batch)batchOrQueue;
					batch.delete();
					getGlobalState().getBatches().remove(batch);
					dialog.dismiss();
				} else {
					QueueItem queueItem = (QueueItem)batchOrQueue;
					dialog.dismiss();
					try {
						boolean isDeleted = UploadManager.getInstance().abortUpload(queueItem, true);
						if (!isDeleted) {
							Toast.makeText(MainActivity.this, getString(R.string.fail_do_delete_document), Toast.LENGTH_SHORT).show();
						}
					} catch (IOException e) {
						Toast.makeText(MainActivity.this, getString(R.string.fail_do_delete_document), Toast.LENGTH_SHORT).show();
					}					
				}
			}
		});

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.create().show();
	}

	@Override
	public void checkForUploadCallback(Batch batch) {
		getGlobalState().upload(batch);
	}

	/** Called when the user clicks the Indexing button */
	private boolean doIndexing() {
		// The flag is set before IndexingActivity starts. The result comes back with the
		// CLOSE_DOCVIEWER_AFTER_UPLOAD request code.
		getGlobalState().indexingFirstTime = true;
		startActivityForResult(new Intent(this, IndexingActivity.class), getGlobalState().CLOSE_DOCVIEWER_AFTER_UPLOAD);
		return true;
	}

	@Override
	public void newItem(final QueueItem queueItem) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				newItemUI(queueItem);
			}
		});
	}
	
	@Override
	public void start(final QueueItem item) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListAdapter.refresh();
			}
		});
		updateUploadProgress(item, 0.0f);
	}
	
	@Override
	public void progress(final QueueItem item, float percent) {
		updateUploadProgress(item,  percent);
	}
	
	@Override
	public void finish(final QueueItem queueItem) {
		updateUploadProgress(queueItem, 1.0f);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if (queueItem.aborted && !queueItem.delete && !queueItem.sent) {
					if (mUploadManager.getBatchFromQueue(queueItem.batch) == null) {
						if (!getGlobalState().getBatches().contains(queueItem.batch)) {
							getGlobalState().addBatch(queueItem.batch);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Turns an adapter position into a child index by subtracting the first visible position; for
	 * example, first 5 and position 7 give child 2. It returns null for header and footer rows.
	 */
	private Object getTitleView(int position) {
		
		int first = mListView.getFirstVisiblePosition();
		
		View parent = mListView.getChildAt(position-first);
	
		Object obj = mListView.getItemAtPosition(position);
		
		if (obj instanceof Batch) 
			return parent.findViewById(R.id.docRowWorkTitle);
	
		if (obj instanceof QueueItem) 
			return parent.findViewById(R.id.docRowUploadTitle);
		
		return null;
	}
	
	/**
	 * Scans only the visible rows, comparing items by identity, and rebinds the matching row
	 * through the adapter before updating its indicators. Rows off screen are skipped and pick up
	 * their state from the item's percent when getView binds them later.
	 */
	private void updateUploadProgress(final QueueItem queueItem, final float percent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				int first = mListView.getFirstVisiblePosition();
				int last = mListView.getLastVisiblePosition();
	
				View parent = null;
				for (int i=first; i<=last; i++) {
					if (queueItem == mListView.getItemAtPosition(i)) {
						View child = mListView.getChildAt(i-first);
						parent = mListView.getAdapter().getView(i, child, mListView);
						break;
					}
				}
				if (parent != null)
					updateUploadQueueItemProgressIndicatorsVisibility(parent, queueItem, percent);
			}
		});
	}

	/**
	 * Rows without a progress bar, meaning every row but upload rows, return at once. For an
	 * active item the bar shows the rounded percent, and a negative value keeps the old one. For
	 * an inactive item a connection problem is reported before the item's last error, and
	 * otherwise the waiting text is shown.
	 */
	private void updateUploadQueueItemProgressIndicatorsVisibility(View convertView, QueueItem queueItem, float percent) {
		ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.docRowUploadProgressBar);
		if (progressBar == null)
			return;
		
		TextView progressText = (TextView)convertView.findViewById(R.id.docRowUploadProgressText);
		TextView stateText = (TextView)convertView.findViewById(R.id.docRowUploadState);
		
		if (queueItem.active) {
			if (percent >= 0.0f) {
				int perc = Math.round(percent*100.0f);
				progressBar.setProgress(perc);
				progressText.setText(String.valueOf(perc)+"%");
			}
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(getString(queueItem.aborted ? R.string.aborting_status : R.string.uploading));
			ViewUtils.setBackground(stateText, getResources().getDrawable(R.drawable.rounded_corners_green));
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);
			stateText.setVisibility(View.VISIBLE);
			String status = mListAdapter.checkConnectionStatus();
			if (isConnectionError) {
				stateText.setText(status);
				ViewUtils.setBackground(stateText, getResources().getDrawable(R.drawable.rounded_corners_primary));
			}
			else {
				if (queueItem.lastError != null) {
					stateText.setText(getString(R.string.error_status));
					ViewUtils.setBackground(stateText, getResources().getDrawable(R.drawable.rounded_corners_red));
				}
				else {
					stateText.setText(getString(R.string.waiting_status));
					ViewUtils.setBackground(stateText, getResources().getDrawable(R.drawable.rounded_corners_green));
				}
			}
		}
	}
	
	private void newItemUI(QueueItem queueItem) {
	}
}
