/*
 * Builds a map of device readings chosen by the names in the given array: signal strength and cell
 * id come from the base-station manager, location from the location helper, and Wi-Fi strength
 * from WifiUtil. Unknown names are ignored, and a repeated name overwrites its earlier entry.
 */
package com.fensavio.transceiver.transceivertool.util;

import com.fensavio.transceiver.TransceiverManager;

import java.util.HashMap;

/**
 * 敏感信息业务
 *
 */
public class SensitiveInfoMaganer {

    public static HashMap<String, String> getGdprInfo(String[] infoParam  ) {
        HashMap<String, String> ret = new HashMap<>();
        for (String item : infoParam) {
            switch (item) {
                case "dbm":
                    ret.put("dbm",BaseStationManager.getInstance().getBaseStation().get("dbm"));
                    break;
                case "location":
                    ret.put("location", LocationUtil.getLocation(TransceiverManager.getInstance().getAppContext()).toString());
                    break;
                case "wifi":
                    ret.put("wifi",WifiUtil.getWifiInfo(TransceiverManager.getInstance().getAppContext()).get("strength"));
                    break;
                case "stationInfo":
                    ret.put("stationInfo",BaseStationManager.getInstance().getBaseStation().get("cid"));
                    break;
                default:
                    break;
            }
        }

        // An empty array gives an empty map. Values are passed through as their sources return
        // them, so Wi-Fi strength is an empty string when collection is off.
        return ret;
    }

}
