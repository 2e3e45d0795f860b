// Stand-in for the AMap location SDK (not served by any registry): reports the device's location
// from Android's LocationManager (newest last known fix of gps, network, passive) and its address
// from android.location.Geocoder, on the main thread. Error code 12 without a location
// permission, 4 while there is no fix, 0 with a fix.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocationClientOption current = option;
            if (current.isOnceLocation()) {
                started = false;
            } else {
                handler.postDelayed(this, current.getInterval());
            }
            AMapLocation result = locate(current.isNeedAddress());
            if (listener != null) {
                listener.onLocationChanged(result);
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Starts locating; while already started (repeating), the running schedule is kept. */
    public void startLocation() {
        if (started) {
            return;
        }
        started = true;
        handler.post(deliver);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(deliver);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /**
     * Only reads the providers' last known locations and never requests a new one, unlike the AMap
     * SDK, which locates actively; the address comes from Android's Geocoder.
     */
    private AMapLocation locate(boolean needAddress) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AMapLocation denied = new AMapLocation("lbs");
            denied.setErrorCode(12);
            return denied;
        }
        Location best = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                Location fix = manager == null ? null : manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            } catch (RuntimeException e) { // unknown provider or permission withdrawn
            }
        }
        if (best == null) {
            AMapLocation none = new AMapLocation("lbs");
            none.setErrorCode(4);
            return none;
        }
        AMapLocation result = new AMapLocation(best.getProvider());
        result.set(best);
        result.setErrorCode(0);
        result.setAddress(needAddress ? address(best.getLatitude(), best.getLongitude()) : "");
        return result;
    }

    private String address(double lat, double lng) {
        try {
            List<Address> found = new Geocoder(context).getFromLocation(lat, lng, 1);
            if (found == null || found.isEmpty()) {
                return "";
            }
            Address a = found.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                if (a.getAddressLine(i) != null) {
                    sb.append(sb.length() > 0 ? " " : "").append(a.getAddressLine(i));
                }
            }
            return sb.toString();
        } catch (Exception e) { // no geocoder backend or no network
            return "";
        }
    }
}
