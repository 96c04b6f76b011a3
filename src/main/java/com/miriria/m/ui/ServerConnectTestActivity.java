/*
 * A test screen for logging in to a server. A button reads the server, user and password from the
 * layout and starts a LoginTask. The task shows a progress dialog, pauses three seconds, then
 * calls login off the main thread. login checks supported versions, logs in through Remote with
 * the device id, and sets up AppConfig. onPostExecute shows a toast for success or failure. The
 * screen can also create a spool/Batches directory under the app's files directory. _doLogin is a
 * separate raw HTTP form post for credentials.
 */
package com.miriria.m.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miriria.m.AppContext;
import com.miriria.m.R;
import com.miriria.m.model.AuthInfo;
import com.miriria.m.network.Remote;
import com.miriria.m.run.AppConfig;
import com.miriria.m.util.ILog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ServerConnectTestActivity extends Activity {

    /**
     * Log tag for the Log.d and Log.e calls in this activity.
     */
    static String TAG = "MiriRia";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout must contain txtLog, txtUser, txtPass and txtServer, which the click handler
        // looks up by id.
        setContentView(R.layout.activity_server_connect_test);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    // ========================================================================


    public void cmdCreateFileClick(View view) {
        File authFile;

        // The path is relative to internal storage. mkdirs also creates the missing parent
        // directories, and its boolean result is ignored, so a failure passes silently.
        authFile = new File(getFilesDir(), "spool/Batches/");
        authFile.mkdirs();
        ILog.d("getFilesDir(): " + getFilesDir().toString());
    }


    public void cmdLoginClick(View view) {
        TextView lg = (TextView) findViewById(R.id.txtLog);
        lg.setText("Just clicked");

        String u = ((TextView) findViewById(R.id.txtUser)).getText().toString();
        String p = ((TextView) findViewById(R.id.txtPass)).getText().toString();
        String s = ((TextView) findViewById(R.id.txtServer)).getText().toString();

        try {
            ILog.d("starting task");
            (new LoginTask()).execute(s,u,p);
            ILog.d("started task");
        } catch (Exception e) {
            // This catches only errors in starting the task. Errors inside the task are caught in
            // doInBackground. A new task is built on each click because an AsyncTask can execute
            // only once.
            Log.e(TAG, "failed to login: " + e);
        }
    }




    // ========================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Returning true marks the settings item as handled, though it does nothing.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ========================================================================


    AuthInfo login (String server, String user, String pass) {
        // Null is the failure result, and onPostExecute turns it into the failure toast.
        AuthInfo authInfo = null;
        Remote remote = new Remote();

        try {
            // If the version check throws, the login is skipped and null is returned.
            remote.checkSupportedVersions(server);
            authInfo = remote.login (server, user, pass, AppContext.getDeviceId(this));
            // AppConfig is set up only when both remote calls finish without an exception.
            AppConfig.init (this.getFilesDir ());
        } catch (Exception e) {
            Log
            .e(TAG, "failed to login: " + e);
            e.printStackTrace ();
        }

        return authInfo;
        }

    public String _doLogin(String user, String pass, String server) throws Exception {
        HttpClient httpClient = new DefaultHttpClient();
        URI uri = null;

        Log.d(TAG, String.format("doLogin: u: %s, s: %s", user, server));
        String url = String.format("http://%s/server/rest/LoginCredentials", server);
        uri = new URI(url);

        Log.d(TAG, "Attempting to connect to: " + uri.toString ());

        HttpPost httpPost = new HttpPost(uri);

        httpPost.addHeader("Accept", "application/json");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("username", user));
        nameValuePairs.add(new BasicNameValuePair("password", pass));
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // This is a blocking network call, which Android forbids on the main thread.
        HttpResponse response = httpClient.execute(httpPost);
        StatusLine statusLine = response.getStatusLine();
        Log.d(TAG, "statusLine: " + statusLine);

        // Only status 200 returns a body. Any other code, other 2xx codes included, throws.
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            // ByteArrayOutputStream.toString decodes with the platform default charset.
            String responseString = out.toString();
            out.close();
            Log.d(TAG, "response: " + responseString);
            return responseString;
        } else {
            //Closes the connection.
            response.getEntity().getContent().close();
            // The response content is closed first, so the connection is released before the
            // reason phrase is thrown.
            throw new IOException(statusLine.getReasonPhrase());
        }
    }

    // ========================================================================

    class LoginTask extends AsyncTask<String, Void, AuthInfo> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        ProgressDialog prgDlg;

        protected void onPostExecute (AuthInfo authInfo) {
            prgDlg.dismiss();

            String loginResult;
            if (authInfo == null) {
                loginResult = "Failed to log in";
            } else {
                loginResult = "Logged in succesfully";
            }

            Toast toast = Toast.makeText(ServerConnectTestActivity.this, loginResult, Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        protected void onPreExecute() {
            prgDlg = ProgressDialog.show(ServerConnectTestActivity.this, "Logging in",
                    "One moment please...",true);
        }

        @Override
        protected AuthInfo doInBackground(String... stringParams) {
            AuthInfo authInfo = null;

            try {
                // sleep is static, so it pauses the worker thread for 3000 ms. An interruption
                // lands in the catch and yields null.
                Thread.currentThread().sleep(3000);
                authInfo = login(stringParams[0],stringParams[1],stringParams[2]);
            }
            catch (Exception e) {
                e.printStackTrace ();
            }
            return authInfo;
        }
    }
}
