/*
 * Drives the server connection screen under Robolectric against the server that StandIn provides.
 * Setup starts a fresh process state, gives the shadowed TelephonyManager a device id, builds the
 * activity and fills in the server URL and user name. Each test then types a password, presses
 * login and reads back the toast the screen shows, so both tests share one path and differ only in
 * the password and the expected text.
 */
package com.miriria.m.ui;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.miriria.m.R;
import com.miriria.m.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectTestActivityTest {

    ServerConnectTestActivity screen;

    @Before
    public void open() throws Exception {
        StandIn.newProcess();
        // the device's IMEI, which this screen sends as the client id
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        // setup() runs the activity up to resume and makes it visible, so its views exist before
        // the fields below are filled in.
        screen = Robolectric.buildActivity(ServerConnectTestActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.txtServer)).setText(StandIn.server().getUrl());
        ((TextView) screen.findViewById(R.id.txtUser)).setText("ada");
    }

    private String loginWith(String password) throws Exception {
        ((TextView) screen.findViewById(R.id.txtPass)).setText(password);
        screen.cmdLoginClick(null);
        // The login result arrives after cmdLoginClick returns, so waiting for any toast keeps the
        // read on the next line from seeing null.
        StandIn.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logsInAgainstTheServer() throws Exception {
        assertEquals("Logged in succesfully", loginWith("lovelace"));
    }

    @Test
    public void aWrongPasswordFails() throws Exception {
        assertEquals("Failed to log in", loginWith("wrong"));
    }
}
