/*
 * Test screen that opens CameraPreviewActivity with an IData callback kept in the global state.
 * Each new image appends its file prefix to the results text, and finishing replaces that text
 * with the names of the jpg and jpeg files in the capture directory, which comes from getDir.
 */
package com.miriria.m.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.miriria.m.AppContext;
import com.miriria.m.ImageColorMode;
import com.miriria.m.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;

public class CameraCaptureTestActivity extends BaseActionBarActivity {
    TextView mResults;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture_test);
        mResults = (TextView)findViewById(R.id.text_results);
        // Initialises AppContext with the application context before the camera screen can be
        // opened.
        AppContext.init(getApplicationContext());
    }

    public void onCaptureClick(View v) {
        // getBaseDir and finished both call getDir, so the listing reads the same directory the
        // images are saved to.
        CameraPreviewActivity.IData data = new CameraPreviewActivity.IData() {
            @Override
            public File getBaseDir() {
                return getDir();
            }

            @Override
            public void newImage(String filePrefix, ImageColorMode colorMode, Map<String, String> tags) {
                Log.e(BaseActionBarActivity.TAG, "newImage(prefix)");
                mResults.setText(mResults.getText() + "\r\n" + filePrefix);
            }

            @Override
            public void finished() {
                Log.e(BaseActionBarActivity.TAG, "finished()");
                // Matches any name ending in "jpg" or "jpeg" (the pictures are saved as .jpeg).
                // The resulting list replaces the prefixes shown so far.
                File[] files = getDir().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return (filename!=null) && filename.matches(".*jpe?g");
                    }
                });
                StringBuilder sb = new StringBuilder();
                // listFiles returns null if the directory cannot be listed, which leaves the
                // results text empty.
                if (files != null) {
                    for (File f : files) {
                        sb.append(f.getName());
                        sb.append("\r\n");
                    }
                }
                mResults.setText(sb.toString());
            }
        };

        // The callback is stored under the CameraPreviewActivity class before that activity is
        // started.
        getGlobalState().setIData(CameraPreviewActivity.class, data);
        startActivity(new Intent(this, CameraPreviewActivity.class));
    }

    /**
     * Returns the fixed shared-storage path when the app can list and write in it, otherwise the
     * app's internal files directory. The external files directory is only logged.
     */
    File getDir() {
        File ret = getExternalFilesDir(null);
        if (ret != null) {
            Log.d(TAG, "Saving directory: " + ret.getAbsolutePath());
        }

        ret = new File("/storage/emulated/0/Android");

        if (!ret.canRead() || !ret.canWrite()) {
            // The app's internal files directory is the fallback when the shared path is not both
            // readable and writable.
            ret = getFilesDir();
        }
        return ret;
    }
}
