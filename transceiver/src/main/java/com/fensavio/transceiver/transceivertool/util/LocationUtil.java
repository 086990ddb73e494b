/*
 * Caches the newest last-known location across the enabled providers and formats it as text.
 * refreshLocation must run first, since getLocation only reads the static cache and ignores its
 * context.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.fensavio.transceiver.TransceiverManager;

import java.util.Locale;

public class LocationUtil {
    /**
     * Shared by both methods and never cleared, so an old fix is still reported after the control
     * switch is turned off.
     */
    private static Location lastLocation = null;

    //仅在云控开启且有定位权限时读取最后已知位置
    public static void refreshLocation(Context context) {
        if (context == null || !TransceiverManager.getInstance().getControlConfig().getLocationAvailable()) {
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // A fix replaces the cache only when it is strictly newer, so a refresh that finds
                // only older readings keeps the current one.
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "[LocationUtil.refreshLocation] " + e.toString());
        }
    }

    //"纬度,经度,时间"，没有位置时为""
    public static String getLocation(Context context) {
        Location location = lastLocation;
        if (location == null) {
            return "";
        }
        // Locale.US keeps the decimal point a dot; latitude 1.5, longitude 2.25 and time 1000 give
        // "1.500000,2.250000,1000".
        return String.format(Locale.US, "%f,%f,%d", location.getLatitude(), location.getLongitude(), location.getTime());
    }
}
