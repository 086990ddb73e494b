/*
 * Reads the current Wi-Fi connection into a map of strength, name, frequency and detail strings.
 * It returns the defaults (empty strings and frequency "2400") when collection is off in the
 * control config, when the context or Wi-Fi service is missing, when no network is connected, or
 * when any exception occurs.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.fensavio.transceiver.TransceiverManager;

import java.util.HashMap;

public class WifiUtil {
    private final static String TAG = "ENQSDK";

    /**
     * 获取当前连接的WIFI信息（强度、名称、频率、详情）
     */
    public static HashMap<String, String> getWifiInfo(Context context) {
        HashMap<String, String> ret = new HashMap<>();
        ret.put("strength", "");
        ret.put("name", "");
        ret.put("frequency", "2400");
        ret.put("detail", "");

        if (!TransceiverManager.getInstance().getControlConfig().getWifiAvailable()) {
            LogUtil.e(TAG, "WIFI信息采集模块关闭");
            return ret;
        }

        try {
            if (context != null) {
                // The Wi-Fi service is taken from the application context, not directly from the
                // context passed in.
                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return ret;
                }

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // A null BSSID is treated as no connected network, so the defaults are returned.
                if (wifiInfo == null || wifiInfo.getBSSID() == null) {
                    return ret;
                }
                ret.put("strength", String.valueOf(wifiInfo.getRssi()));
                ret.put("name", wifiInfo.getSSID());
                // Frequency and detail are read only on API 21 and up. On older devices frequency
                // stays at the "2400" default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ret.put("frequency", String.valueOf(wifiInfo.getFrequency()));
                    ret.put("detail", wifiInfo.toString());
                }
            }
        } catch (Exception ex) {
            //采集失败时返回默认值
            LogUtil.e(TAG, ex.toString());
        }
        return ret;
    }
}
