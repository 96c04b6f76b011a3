/*
 * Runs the sign-in screen. Server, port, username and SSL choice are restored from the preferences
 * in onStart and written back in onStop and on logout, while the password stays only in its field.
 * One button toggles on AppConfig.savedSessionExists: with a saved session it logs out, and
 * otherwise it checks the connection, validates input and calls AppConfig.login on a background
 * task with a progress dialog. A successful login closes the screen, and while a session exists
 * the input pane is disabled.
 */
package com.miriria.m.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.miriria.m.AppContext;
import com.miriria.m.R;
import com.miriria.m.network.UnsupportedProtocolExcpetion;
import com.miriria.m.run.AppConfig;
import com.miriria.m.util.ILog;
import com.miriria.m.util.ViewUtils;

import java.util.Arrays;
import java.util.List;

public class LoginActivity extends BaseActionBarActivity {

    public EditText mEdtServer;
    public EditText mEdtPort;
    public EditText mEdtUsername;
    public EditText mEdtPassword;
    public CheckBox mChkSSL;

    public Button mBtnLog;

    private ViewGroup mMiddlePane;

    /**
     * Preference keys for the remembered connection settings; the password key is only ever
     * removed.
     */
    private static final String PREF_SSL = "login_ssl";
    private static String PREF_SERVER = "login_server";
    private static String PREF_PORT = "login_port";
    private static String PREF_USERNAME = "login_username";
    private static String PREF_PASSWORD = "login_password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mMiddlePane = (ViewGroup)findViewById(R.id.middle_pane);

        mEdtServer = (EditText) findViewById(R.id.edtServer);
        mEdtPort = (EditText) findViewById(R.id.edtPort);
        mEdtUsername = (EditText) findViewById(R.id.edtUsername);
        mEdtPassword = (EditText) findViewById(R.id.edtPassword);
        mChkSSL = (CheckBox)findViewById(R.id.chkSSL);
        mBtnLog = (Button) findViewById(R.id.btnLog);

        // The button label and the enabled state of the input pane both follow whether a session
        // is saved, so a signed-in user can only log out.
        mBtnLog.setText(getString(AppConfig.savedSessionExists() ? R.string.logout : R.string.login));
        ViewUtils.disableEnableControls(!AppConfig.savedSessionExists(), mMiddlePane);
        mEdtPassword.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ){
                // Enter or the D-pad centre on the password field acts like the log button; only
                // the key-down event triggers it, so one press starts one attempt.
                if( (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))
                        ) {
                    onLogClick(mBtnLog);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_about) {
            return getGlobalState().ShowAboutBox(this);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onLogClick(View v) {
        // A saved session takes priority, so logout works even offline; login needs a connection,
        // and without one a message is shown instead.
        if (AppConfig.savedSessionExists()) {
            doLogout();
        } else if (AppContext.isConnected()) {
            doLogin();
        }
        else {
            getGlobalState().showMessage(this, getString(R.string.app_name), getString(R.string.not_connected));
        }
    }

    public void onClearClick(View v) {
        setTextFieldValues(true);
    }

    public void onDemoClick(View v) {
        mEdtServer.setText(getString(R.string.demo_server));
        mEdtPort.setText(getString(R.string.demo_port));
        mEdtUsername.setText(getString(R.string.demo_username));
        mEdtPassword.setText(getString(R.string.demo_password));
        mChkSSL.setChecked(false);

        // Simulates a tap, so the demo values go through the same logout-or-login choice as a
        // manual press.
        mBtnLog.performClick();
    }

    private String edt2str(EditText edt) {
        return edt.getText().toString().trim();
    }

    private void doLogin( )
    {
        if(!AppContext.isConnected())
            Toast.makeText(this, getString(R.string.login_no_connection), Toast.LENGTH_LONG).show();

        if(!validateInput())
            return;

        // The pane is disabled while the request runs and re-enabled in onPostExecute whatever the
        // outcome.
        ViewUtils.disableEnableControls(false, mMiddlePane);
        (new AsyncTaskWithProgressDialog<String, Object, Exception>( this, getString(R.string.connecting)) {
            @Override
            protected Exception doInBackground(String... params) {
                try {
                    String server = edt2str(mEdtServer);
                    if (!server.startsWith("http")) {
                        server = (mChkSSL.isChecked() ? "https://" : "http://") + server;
                    }
                    String port = edt2str(mEdtPort);
                    if (!port.isEmpty() && !server.matches("^.*:\\d{2,5}/?")) {
                        server += ":" + port;
                    }

                    // The password is passed untrimmed, unlike the other fields; any exception is
                    // returned as the task result instead of being thrown.
                    AppConfig.login(server,
                            edt2str(mEdtUsername),
                            mEdtPassword.getText().toString(),
                            AppContext.getClientId(LoginActivity.this)
                    );
                } catch(Exception e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                super.onPostExecute(result);
                ViewUtils.disableEnableControls(true, mMiddlePane);
                if (result != null) {
                    // A protocol version mismatch gets its own message; every other failure shows
                    // a generic toast and is logged.
                    if (result instanceof UnsupportedProtocolExcpetion) {
                        AppContext.unsuppertedVersionMsg(context);
                    } else {
                        Toast.makeText(LoginActivity.this,
                                getString(R.string.login_failure), Toast.LENGTH_LONG)
                        .show();

                        ILog.e("Login failed", result);
                    }
                } else {
                    displayNextActivity();
                }
            }
        }).execute();
    }

    private boolean validateInput() {
        // Only server and username are required; the first empty one is named by its hint in the
        // toast and receives focus.
        List<EditText> requiredFields = Arrays.asList(mEdtServer, mEdtUsername);
        for (EditText edt : requiredFields) {
            if (edt2str(edt).isEmpty()) {
                Toast.makeText(this,
                        String.format(getString(R.string.please_fill), edt.getHint()),
                        Toast.LENGTH_SHORT).show();
                edt.requestFocus();
                return false;
            }
        }
        return true;
    }

    private void displayNextActivity()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void doLogout()
    {
        // Ends the session, drops the password, saves the remaining settings and returns the
        // screen to its editable login state.
        AppConfig.logout();
        mEdtPassword.setText("");
        saveToPreferences();
        ViewUtils.disableEnableControls(true, mMiddlePane);
        mBtnLog.setText(getString(R.string.login));
        getSupportActionBar().setDisplayHomeAsUpEnabled(AppConfig.savedSessionExists());
    }

    @Override
    protected void onStart() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(AppConfig.savedSessionExists());
        // Fields are reloaded from the preferences on every start, which the last onStop filled;
        // the password field keeps whatever text it has.
        setTextFieldValues(false);

        super.onStart();
    }

    private void setTextFieldValues(boolean clear) {
        SharedPreferences prefs = AppContext.getPreferences();
        mEdtServer.setText(clear ? "" : prefs.getString(PREF_SERVER, ""));
        mEdtPort.setText(clear ? "" : prefs.getString(PREF_PORT, ""));
        mEdtUsername.setText(clear ? "" : prefs.getString(PREF_USERNAME, ""));
        // The password is not kept in the preferences; the field keeps it while the screen lives.
        if (clear) {
            mEdtPassword.setText("");
        }
        // Clearing also unchecks SSL; otherwise SSL defaults to off when it was never saved.
        mChkSSL.setChecked(clear ? false : prefs.getBoolean(PREF_SSL, false));
    }

    @Override
    protected void onStop() {
        saveToPreferences();
        super.onStop();
    }

    private void saveToPreferences() {
        SharedPreferences.Editor edt = AppContext.getPreferences().edit();
        edt.putString(PREF_SERVER, edt2str(mEdtServer));
        edt.putString(PREF_USERNAME, edt2str(mEdtUsername));
        edt.remove(PREF_PASSWORD);
        edt.putString(PREF_PORT, edt2str(mEdtPort));
        edt.putBoolean(PREF_SSL, mChkSSL.isChecked());
        // commit writes synchronously, so the settings are stored before onStop returns.
        edt.commit();
    }

    @Override
    public void onBackPressed() {
        // Without a session, back moves the task to the background and keeps this screen; with one
        // it simply finishes.
        if( !AppConfig.savedSessionExists() )
            moveTaskToBack(true);
        else
            finish();
    }
}
