/*
 * Base class for the job tests: before each test a fresh stub server is started, its clock is
 * fixed, and the device is placed at the seed's position; after each test the server stops and the
 * property pointing the app at it is cleared. Helpers start the app through the splash and log in
 * through the real login screen, returning the screen each step lands on, so subclasses chain
 * screens from there.
 */
package com.calretor.attendance;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A job test: stubs/server running, the device at the seed's place, server time a Tuesday 08:55. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected StubServer server;

    @Before
    public void startServer() {
        server = AppDriver.startServer();
        ZoneId zone = ZoneId.systemDefault();
        // A fixed clock makes every time the server stamps the same in each run, so tests can
        // match exact times on screen.
        server.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 15, 8, 55, 0, 0, zone).toInstant(), zone);
        AppDriver.placeDevice(AppDriver.LAT, AppDriver.LNG, "上海市黄浦区人民大道200号");
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps a later test from reaching this stopped server's address.
        System.clearProperty("attendance.server");
    }

    /** Starts the app and returns the screen it lands on after the splash. */
    protected <T extends Activity> T startApp() {
        // The splash is built and set up, then next waits for the screen it starts.
        return AppDriver.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Starts the app on a new device and logs in; returns the main screen. */
    protected MainActivity login(String name, String password) {
        LoginActivity login = startApp();
        return AppDriver.next(submitLogin(login, name, password));
    }

    /** Logs in as another member on this device through the login screen; returns the main screen. */
    protected static MainActivity switchUser(String name) {
        // Opens login directly, skipping the splash, so another member logs in on the same device;
        // the password is always 123456 here.
        LoginActivity login = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        return AppDriver.next(submitLogin(login, name, "123456"));
    }

    protected static LoginActivity submitLogin(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.et_Account)).setText(name);
        ((EditText) login.findViewById(R.id.et_Pwd)).setText(password);
        login.findViewById(R.id.btn_ok).performClick();
        return login;
    }
}
