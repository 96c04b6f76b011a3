/*
 * Lists every form type offered by the configured jobs so the user can start a new document from
 * one. The inner adapter flattens the jobs held by AppConfig into one sorted row per job and form
 * type. A swipe, or a job list two or more whole days old when the screen opens, asks AppConfig to
 * refresh the jobs, and the result is handed back on the UI thread before the rows are rebuilt.
 * Tapping a row registers a batch with the global state and opens DocViewerActivity on the current
 * batch's folder.
 */
package com.miriria.m.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miriria.m.AppContext;
import com.miriria.m.ImageColorMode;
import com.miriria.m.R;
import com.miriria.m.TintableImageView;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Job;
import com.miriria.m.model.Page;
import com.miriria.m.model.index.DocumentClass;
import com.miriria.m.model.index.FormType;
import com.miriria.m.run.AppConfig;
import com.miriria.m.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewDocActivity extends BaseActionBarActivity {
	private ListAdapter mListAdapter; 
	private SwipeRefreshLayout swipeRefreshLayout;
	private TextView mTextWarn;
	private ColorStateList colorStateList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_new_doc);
		final ListView listView = (ListView) findViewById(R.id.newDocListView);
		AppContext.listViewBeutifier(listView);
		TextView tl = (TextView) findViewById(R.id.newDocLastRefresh);
		tl.setBackgroundColor(AppContext.listViewBackColor);
		tl.setTextColor(getResources().getColor(R.color.primary_dark));
		
		// mTextWarn must be looked up before the adapter is built, because the adapter's
		// constructor calls refresh, which sets this view's visibility.
		mTextWarn = (TextView) findViewById(R.id.text_warn); 
		mTextWarn.setVisibility(View.INVISIBLE);
		
		mListAdapter = new ListAdapter();
		listView.setAdapter(mListAdapter);
		
		// A single entry with an empty state set matches every view state, so the thumbnail tint
		// applied in getView is always the primary colour.
		colorStateList = new ColorStateList(
		        new int[][]{
		                new int[]{}
		        },
		        new int[]{
		                getResources().getColor(R.color.primary)
		        }
		);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				ListAdapter.Item item = (ListAdapter.Item) listView.getItemAtPosition(position);
				// createTestBatch returns true only when it has built and registered a batch from
				// the image folder; otherwise an empty batch for the tapped job and form type is
				// created, named after the form type, saved and registered here.
				boolean isTestBatch = createTestBatch(item);
				if(!isTestBatch) {
					Batch batch = item.job.createBatch();
					batch.getLastDocument().setFormType(item.ft);
					batch.setName(batch.getLastDocument().getFormType().getName());
					batch.setTag(AppContext.ASK_ZERO_PAGES_KEY, AppContext.ASK_ZERO_PAGES_MUST);
					batch.saveToLocalFile();
					getGlobalState().addBatch(batch);
				}
				// The viewer receives the folder of whichever batch the global state reports as
				// current, captured as a final local so the anonymous IData can return it later.
				final Batch current = getGlobalState().getCurrentBatch();
				getGlobalState().setIData(DocViewerActivity.class, new DocViewerActivity.IData() {
					@Override
					public File getBaseDir() {
						return current.getBatchFolder();
					}
				});
				Intent intent = new Intent(NewDocActivity.this, DocViewerActivity.class);
				// The camera opens on arrival only for an ordinary empty batch and only when the
				// capture preference is on; a test batch already holds its pages.
				intent.putExtra(AppContext.SHOW_CAMERA_ON_NEW_DOC, !isTestBatch && AppContext.getEnterCameraCapture());
				startActivity(intent);
			}
		});
		
		swipeRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.newDocSwipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				reloadList();
			}
		});

		// A day is 86,400,000 ms and the division truncates, so 36 hours gives 1 and no reload,
		// while 50 hours gives 2 and reloads; a stored time of 0 yields a huge difference and so
		// always reloads.
		long diffInMillies = System.currentTimeMillis() - AppConfig.getLastJobsUpdate();

		long diffDays = diffInMillies / (1000 * 60 * 60 * 24);

		if(diffDays > 1) {
			reloadList();
		}
	}

	/**
	 * Builds a batch from the JPEG files of a fixed folder, one page per file, and returns false
	 * when the folder is absent or a copy fails, letting the click handler fall back to an empty
	 * batch.
	 */
	private boolean createTestBatch(ListAdapter.Item item) {
		File df = new File("/storage/emulated/0/Android/itmc-images");
		if(!df.exists()) {
			return false;
		}
		Batch batch = item.job.createBatch();
		batch.getLastDocument().setFormType(item.ft);
		batch.setName(batch.getLastDocument().getFormType().getName());

		File[] files = df.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// The suffix test lowercases the name first, so "A.JPG" and "b.jpeg" both match.
				return filename.toLowerCase().endsWith("jpeg") || filename.toLowerCase().endsWith("jpg");
			}
		});
		try {
			// Files are numbered in the order listFiles returns them; the third file, for example,
			// gets prefix "3" and is copied under the template file name for "3".
			int pseudoNumber = 1;
			for(File imageFile: files) {
				String referenceName = Integer.toString(pseudoNumber++);
				File targetFile = new File(batch.getBatchFolder(), Page.getTemplateFileName(referenceName, true));
				FileUtils.copyFile(imageFile, targetFile);

				Page page = new Page();
				page.setPrefix(referenceName);
				page.setOrigFileName(targetFile.getName());
				page.setFileName(page.getOrigFileName());
				page.setSourceName(page.getOrigFileName());
				page.setImageColorMode(ImageColorMode.COLOR);
				batch.getLastDocument().add(page);
			}
			batch.saveToLocalFile();
			getGlobalState().addBatch(batch);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "failed to create test batch", e);
			return false;
		}
	}

	/**
	 * The refresh callback is moved onto the UI thread with runOnUiThread, because jobsRefreshed
	 * touches views.
	 */
	private void reloadList() {
		AppConfig.refreshJobs(new com.miriria.m.util.Callback<List<Job>>() {
			@Override
			public void callback(final List<Job> jobs) {
				NewDocActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NewDocActivity.this.jobsRefreshed(jobs);		
					}
				});
			}
		});
	}
	
	/**
	 * A null list means the refresh failed: the spinner stops and an error toast shows, while the
	 * rows keep their previous contents.
	 */
	public void jobsRefreshed(List<Job> jobs){
		swipeRefreshLayout.setRefreshing(false);
		if(jobs == null) {
			Toast.makeText(NewDocActivity.this, getString(R.string.doc_list_refresh_error), Toast.LENGTH_SHORT).show();
		} else {
			mListAdapter.refresh();
			mListAdapter.notifyDataSetChanged();
			Toast.makeText(NewDocActivity.this, getString(R.string.doc_list_refresh_ok), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_doc, menu);
		return super.onCreateOptionsMenu(menu); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
    
	class ListAdapter extends BaseAdapter {
		List items = new ArrayList();
		
		ListAdapter() {
			refresh();
		}

		/**
		 * Rebuilds the rows from AppConfig's current jobs, one per form type of each document
		 * class of each job, updates the last-refresh label, and shows the warning text only when
		 * there are no jobs.
		 */
		public void refresh() {
			TextView tl = (TextView) findViewById(R.id.newDocLastRefresh);
			items.clear();
			boolean anyJobs = !AppConfig.getJobs().isEmpty();
            if (anyJobs) {
                for (Job job : AppConfig.getJobs()) {
                    for (DocumentClass dc : job.getDocumentClasses()) {
                        for (FormType ft : dc.getFormTypes()) {
							Item item = new Item(job, ft);
							items.add(item);
                        }
                    }
                }
                Collections.sort(items, newDocItemComparator);
                long la = AppConfig.getLastJobsUpdate();
                // A stored update time of 0 shows an empty label rather than a date.
                if (la == 0) {
                    tl.setText("");
                } else {
                    Calendar dd = Calendar.getInstance();
                    dd.setTimeInMillis(la);
                    tl.setText(getString(R.string.last_updated) + ": " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(dd.getTime()));
                }
            } else {
				tl.setText("");
			}
			mTextWarn.setVisibility(anyJobs? View.INVISIBLE: View.VISIBLE);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are reused when the list passes one back, so every field is rewritten for the
		 * new position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.new_doc_row, null);
			}
			Item item = (Item) getItem(position);
			
			((TextView) convertView.findViewById(R.id.newDocRowFormTypeName)).setText(item.ft.getName());
			((TextView) convertView.findViewById(R.id.newDocRowDocumentClassName)).setText(item.ft.getDocClass().getName());
			((TextView) convertView.findViewById(R.id.newDocRowJobName)).setText(item.job.getName());
			// Display thumbnail
			TintableImageView thumbnail = (TintableImageView) convertView.findViewById(R.id.newDocThumbnail);
			thumbnail.setColorFilter(colorStateList);
			return convertView;
		}

		class Item {
			Job job;
			FormType ft;
			Item(Job job, FormType ft) {
				this.job = job;
				this.ft = ft;
			}
		}
	}
	
	/**
	 * Orders rows case-insensitively by form type name, then document class name, then job name;
	 * "invoice" and "Invoice" tie on the first key and are settled by the class name.
	 */
	static Comparator<ListAdapter.Item> newDocItemComparator = new Comparator<ListAdapter.Item>() 
	{
	    public int compare(ListAdapter.Item i1, ListAdapter.Item i2) 
	    {
	    	int c = i1.ft.getName().toUpperCase().compareTo(i2.ft.getName().toUpperCase());
	    	if(c == 0) {
	    		c = i1.ft.getDocClass().getName().toUpperCase().compareTo(i2.ft.getDocClass().getName().toUpperCase());
	    		if(c == 0) {
	    			c = i1.job.getName().toUpperCase().compareTo(i2.job.getName().toUpperCase());
	    		}
	    	}
	        return c;
	    }
	};
}
