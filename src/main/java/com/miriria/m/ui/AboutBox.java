package com.miriria.m.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miriria.m.AppContext;
import com.miriria.m.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>This class displays the AboutBox screen.
 */
public class AboutBox extends Dialog {
    private Context mContext = null;

            /**
             * Displays the various info for about box
             * @param context
             */
    public AboutBox(Context context) {
        super(context);
        mContext = context;

        // show no titlebar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.aboutbox);

        ImageView image = (ImageView) findViewById(R.id.about_image);
        image.setOnClickListener(new View.OnClickListener() {
            // The count and last tap time live in this listener instance and are not reset when
            // the dialog closes.
            int count = 0;
            long now = 0;
            @Override
            public void onClick(View v) {
                // A gap over 1000 ms restarts the count: taps at 0, 400, 800, 1200 and 1600 ms
                // trigger on the fifth, while a 1200 ms pause starts again at one.
                if (System.currentTimeMillis() - now > 1000) count = 0;
                now = System.currentTimeMillis();
                if (++count == 5) {
                    String deviceId = AppContext.getDeviceId(mContext);
                    String msg = "Device id: " + splitDeviceId(deviceId);


                    // The array is copied into a list, extended and written back because arrays
                    // cannot grow; triggering again adds the same id again.
                    List<String> deviceIds = new ArrayList<String>(Arrays.asList(AppContext.DEBUG_DEVICE_IDS));
                    deviceIds.add(deviceId);
                    AppContext.DEBUG_DEVICE_IDS = deviceIds.toArray(new String[]{});
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    count = 0;
                }
            }
        });


        //update the version info

        TextView info_textview = (TextView) findViewById(R.id.info_text);
        String versionName = getVersionName(context);

        String copyright = mContext.getString(R.string.copyright_str);
        String htmlString =  "<br>Version " + versionName + "<br>" +  copyright +
                "<br><b>" + mContext.getString(R.string.web_str) + "</b>"+
                "<br><b>" + mContext.getString(R.string.email_str) + "</b>" +
                "<br><br>";

        info_textview.setText(Html.fromHtml(htmlString));
        info_textview.setLinkTextColor(context.getResources().getColor(R.color.primary));

        // Linkify runs after the HTML text is set, turning the URLs and email addresses in the
        // shown strings into links in the primary color.
        Linkify.addLinks(info_textview, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    }

    /**
     * Prefixes every four-character chunk with a dash and then drops the first dash: "abcdefghij"
     * gives "abcd-efgh-ij"; an empty id gives "".
     */
    private String splitDeviceId(String deviceId) {
        String retval = "";
        if (deviceId.length() > 0) {
            int offset = 0;
            int length = deviceId.length();
            while (offset < length) {

                retval += "-" + deviceId.substring(offset,Math.min(offset + 4,length));
                offset += 4;
            }
            return retval.substring(1);
        }
        else return "";
    }

    /**
     * Joins the raw resource's lines with no separator between them and returns null if reading
     * fails.
     */
    private String readRawTextFile(int id) {
        InputStream inputStream = mContext.getResources().openRawResource(id);

        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buf.readLine()) != null) text.append(line);
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * Gets the version name of application
     */
    String getVersionName(Context context) {

        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // The dialog still opens when the package lookup fails, showing "Unknown" as the
            // version.
            versionName = "Unknown";
        }
        return versionName;
    }

}
