/*
 * Runs the app end to end under Robolectric. It starts the stub server, places the device and
 * launches SplashActivity, then keeps asking AppDriver for the next screen and prints each one.
 */
package com.calretor.attendance;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Starts the app: stubs/server, the server setting, the device near the seed's position, then
 * SplashActivity as Android launches it (the real DFApplication, hosted by Robolectric). Prints
 * each screen that comes up. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        StubServer server = AppDriver.startServer();
        AppDriver.placeDevice(AppDriver.LAT, AppDriver.LNG, "上海市黄浦区人民大道200号");
        // setup() takes the activity through create, start and resume.
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(screen);
        try {
            // The loop ends only when AppDriver.next throws AssertionError, which is taken to mean
            // there are no more screens; only then is the server stopped.
            while (true) {
                screen = AppDriver.next(screen);
                show(screen);
            }
        } catch (AssertionError noMoreScreens) {
            server.stop();
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " " + AppDriver.texts(screen));
    }
}
