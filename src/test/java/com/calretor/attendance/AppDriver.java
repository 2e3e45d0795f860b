/*
 * Helpers that let tests act as a user on a Robolectric device: starting the stub server and
 * pointing the app at it, placing the device, waiting, launching the activities a screen starts,
 * and reading visible texts and list rows. waitFor underlies every wait: it advances the main
 * looper in 100 ms steps with short real sleeps, so answers from HTTP threads can post their
 * results. settle adds a quiet period over the HTTP pool and the looper. GeocoderShadow keeps the
 * address placeDevice sets in a static field, so only one placed address exists at a time.
 */
package com.calretor.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.StubServer;

/** Runs the app as a user would: the backend replacement, the device's place, waits and screens. */
public final class AppDriver {
    /** The seed's position. */
    public static final double LAT = 31.2304, LNG = 121.4737;

    private AppDriver() {
    }

    /** Starts stubs/server on a free port and points the app at it. */
    public static StubServer startServer() {
        // Port 0 lets the server take a free port; its origin is exported as the property the app
        // is pointed at.
        StubServer server = StubServer.start(0);
        System.setProperty("attendance.server", server.origin());
        return server;
    }

    /** Grants location and puts the device at lat/lng with that street address. */
    public static void placeDevice(double lat, double lng, String address) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and the GPS provider is enabled with a last known
        // fix at the given point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address a = new Address(Locale.CHINA);
        a.setAddressLine(0, address);
        // The geocoder shadow answers this address for any position.
        GeocoderShadow.address = a;
    }

    /** Runs the main looper until cond holds, while HTTP answers arrive; fails after 15 s. */
    public static void waitFor(BooleanSupplier cond) {
        // The deadline is wall time, so a condition that never holds fails the test rather than
        // hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each round first advances looper time by 100 ms, so delayed posts such as countdown
            // ticks also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /**
     * Runs the main looper until for 300 ms no HTTP request is in flight and nothing waits on the
     * looper (the JSON handlers parse an answer on a thread of their own, then post it).
     */
    public static void settle() {
        // The looper cannot see work on the HTTP client's pool, so active and queued tasks are
        // read from the executor directly.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncHttpHelper.client.getThreadPool();
        // A one-element array lets the lambda move the start of the quiet period; any active task,
        // queued task or pending message resets it. Example: if the last answer is handled at
        // t=1000, settle returns on the first check at or after t=1300.
        long[] quietSince = {System.currentTimeMillis()};
        waitFor(() -> {
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] >= 300;
        });
    }

    /** Waits for the activity that from starts and brings it up as Android would. */
    public static <T extends Activity> T next(Activity from) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Draining the for-result list too keeps a later nextForResult from picking up this same
        // start.
        shadowOf(from).getNextStartedActivityForResult(); // every start is kept on both lists
        return launch(intent[0]);
    }

    /** The activity that from started for a result, brought up. */
    public static <T extends Activity> T nextForResult(Activity from) {
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
            return r != null && (intent[0] = r.intent) != null;
        });
        // Drains the plain list for the same reason next drains the for-result one.
        shadowOf(from).getNextStartedActivity();
        return launch(intent[0]);
    }

    /** Taps a row of a list (an XListView's first data row is position 1) and brings up what it opens. */
    public static <T extends Activity> T openRow(Activity host, ListView list, int position) {
        // The row view is built from the adapter and passed in, so the click works even when the
        // row is not laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return next(host);
    }

    /** Each data row's visible texts, joined by " | ". */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // A list with header or footer views wraps its data adapter; unwrapping it leaves those
        // rows out, so index 0 is the first data row.
        ListAdapter data = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        for (int i = 0; data != null && i < data.getCount(); i++) {
            out.add(String.join(" | ", texts(data.getView(i, null, list))));
        }
        return out;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must be explicit.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume and makes it visible.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a user sees on the activity, in order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible views under root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible view hides its whole subtree, so its children are not visited; empty texts
        // are skipped.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again rather than lost.
            Thread.currentThread().interrupt();
        }
    }

    /** The device's geocoder: answers the address that placeDevice set. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Static because Robolectric creates the shadow instances itself; while it is null the
         * geocoder answers an empty list.
         */
        static Address address;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> list = new ArrayList<>();
            if (address != null) {
                list.add(address);
            }
            return list;
        }
    }
}
