// Stand-in for the AMap location SDK (not served by any registry): receives each result of
// AMapLocationClient on the main thread.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
