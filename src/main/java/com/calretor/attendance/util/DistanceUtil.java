/*
 * Computes the haversine great-circle distance on a sphere of mean radius 6371 km, returned as
 * whole metres.
 */
package com.calretor.attendance.util;

/**
 * Great-circle distance between two points given in degrees.
 */
public class DistanceUtil {
    private static final double EARTH_RADIUS = 6371000; // metres

    /**
     * Haversine distance in metres, rounded.
     */
    public static int calculateDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat2 - radLat1;
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // c is the central angle in radians. One degree of latitude gives c ≈ 0.017453, which is
        // about 111195 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (int) Math.round(EARTH_RADIUS * c);
    }
}
