/*
 * Shows the image color mode preference as three image buttons for color, gray and
 * black-and-white, and stores the chosen mode as the enum name string that AppContext compares
 * against. Each constructor loads the button layout as the preference's widget; onBindView looks
 * up the buttons and registers this object as their click listener. A click persists the matching
 * name under this preference's key, and updateButtons then reads the stored value back so only the
 * matching button shows as selected.
 */
package com.miriria.m;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class FilteringPreference extends Preference implements View.OnClickListener {
	  ImageButton mBtnColor, mBtnGray, mBtnBW;
	  private String mValue;
       
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public FilteringPreference(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
   	     	init();
        }
 
        public FilteringPreference(Context context, AttributeSet attrs,
                int defStyleAttr) {
            super(context, attrs, defStyleAttr);
    	     	init();
        }
 
        public FilteringPreference(Context context, AttributeSet attrs) {
            super(context, attrs);
    	     	init();
        }
 
        public FilteringPreference(Context context) {
            super(context);
    	     	init();
        }
 
     /**
      * The layout must contain image buttons with the ids btn_color, btn_gray and btn_bw, because
      * onBindView looks them up by those ids.
      */
     private void init() {
 		setWidgetLayoutResource(R.layout.filter_preference_buttons);

     	}
     /**
      * Reads the stored value with COLOR as the default, so an unset preference shows color
      * selected; a stored string matching none of the three names leaves no button selected. The
      * buttons are null until onBindView has run.
      */
     private void updateButtons () {
 		String  indexingMode = getPersistedString(AppContext.PREF_MODE_COLOR);
    	mBtnColor.setSelected(indexingMode.equals(AppContext.PREF_MODE_COLOR));
    	mBtnGray.setSelected(indexingMode.equals(AppContext.PREF_MODE_GRAY));
    	mBtnBW.setSelected(indexingMode.equals(AppContext.PREF_MODE_BW));
    }
    @Override
    protected void onBindView(View view) {

        super.onBindView(view);
         // Get the reference to button
            mBtnColor = (ImageButton) view.findViewById(R.id.btn_color);
            mBtnGray = (ImageButton) view.findViewById(R.id.btn_gray);
            mBtnBW = (ImageButton) view.findViewById(R.id.btn_bw);
            mBtnColor.setOnClickListener(this);
            mBtnGray.setOnClickListener(this);
            mBtnBW.setOnClickListener(this);
     		updateButtons();
    }

   
	/**
	 * A view that is none of the three buttons persists nothing, and the refresh just redraws the
	 * current state.
	 */
	@Override
	public void onClick(View v) {
	    if (v == mBtnBW) {
	    	persistString(AppContext.PREF_MODE_BW);
	    } else if (v == mBtnGray) {
	    	persistString(AppContext.PREF_MODE_GRAY); 	
	    } else  if (v == mBtnColor) {
	    	persistString(AppContext.PREF_MODE_COLOR);
	    }
	    updateButtons();
		
	}


}
