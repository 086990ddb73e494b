/*
 * Parses a cloud-control JSON response into per-feature switches and reports each feature as
 * available only when the master transceiver switch is also on. parseJson accepts two layouts: an
 * envelope with ret whose data object holds switch and config, or a bare object holding switch and
 * config directly. A switch key that is absent leaves its field at the current value, so parsing
 * again on the same instance layers new values over old ones. All fields start false or zero, so
 * nothing is available until a parse sets transceiver to true.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file ControlConfig.java
 * @brief response of CloudControlApi,store and parse cloudControl config
 *
 */
public class ControlConfig {

    //1.all module swith
    private boolean transceiver = false;
    private boolean transceiverTask = false;
    private boolean transceiverSignalpipe = false;
    private boolean transceiverLocalTask = false;
    private boolean transceiverLocalMonitor = false;
    private boolean transceiverNetChange = false;
    private boolean transceiverLocation = false;
    private boolean transceiverStation = false;
    private boolean transceiverDbm = false;
    private boolean transceiverWifi = false;
    private boolean transceiverTaskCache = false;
    /**
     * Copied as-is from taskCacheConfig, with no range check; stays 0 until a parse reads it.
     */
    private long taskStorageTime = 0;

    public boolean parseJson(JSONObject jsonObj) {
        JSONObject dataJsonObj = null;
        try {
            JSONObject configJsonObj;
            JSONObject switchJsonObj ;
            // The presence of ret alone picks the envelope layout, so
            // {"ret":0,"switch":{},"config":{}} fails at getJSONObject("data") and returns false
            // even though the bare layout would have matched.
            if (jsonObj.has("ret")) {
                int ret = jsonObj.getInt("ret");
                if (ret != 0) {
                    return false;
                }

                // getJSONObject throws when data, switch or config is missing or not an object,
                // and the catch below turns that into false.
                dataJsonObj = jsonObj.getJSONObject("data");
                switchJsonObj = dataJsonObj.getJSONObject("switch");
                configJsonObj = dataJsonObj.getJSONObject("config");
            } else if(jsonObj.has("switch")&&jsonObj.has("config")){
                switchJsonObj = jsonObj.getJSONObject("switch");
                configJsonObj = jsonObj.getJSONObject("config");
            } else {
                LogUtil.e(ConfigConsts.LOG_TAG, "tgpacloud has no ret or switch,parse error");
                return false;
            }

            // getBoolean takes booleans and the strings "true" or "false" in any case; any other
            // value throws, which stops the parse and leaves all later switches unread.
            if (switchJsonObj.has("transceiver")) {
                transceiver = switchJsonObj.getBoolean("transceiver");
            }
            if (switchJsonObj.has("transceiverTask")) {
                transceiverTask = switchJsonObj.getBoolean("transceiverTask");
            }

            if (switchJsonObj.has("transceiverSignalpipe")) {
                transceiverSignalpipe = switchJsonObj.getBoolean("transceiverSignalpipe");
            }

            if (switchJsonObj.has("transceiverLocalTask")) {
                transceiverLocalTask = switchJsonObj.getBoolean("transceiverLocalTask");
            }

            if (switchJsonObj.has("transceiverLocalMonitor")) {
                transceiverLocalMonitor = switchJsonObj.getBoolean("transceiverLocalMonitor");
            }

            if (switchJsonObj.has("transceiverNetChange")) {
                transceiverNetChange = switchJsonObj.getBoolean("transceiverNetChange");
            }

            if (switchJsonObj.has("transceiverLocation")) {
                transceiverLocation = switchJsonObj.getBoolean("transceiverLocation");
            }

            if (switchJsonObj.has("transceiverStation")) {
                transceiverStation = switchJsonObj.getBoolean("transceiverStation");
            }

            if (switchJsonObj.has("transceiverDbm")) {
                transceiverDbm = switchJsonObj.getBoolean("transceiverDbm");
            }

            if (switchJsonObj.has("transceiverWifi")) {
                transceiverWifi = switchJsonObj.getBoolean("transceiverWifi");
            }

            // Needs "transceiverTaskCache" in switch and "taskCacheConfig" in config, and reads
            // "taskStorageTime" from taskCacheConfig. If that key is missing, getLong throws first,
            // so the cache switch is left unchanged.
            if(switchJsonObj.has("transceiverTaskCache")&&configJsonObj.has("taskCacheConfig")) {
                taskStorageTime = configJsonObj.getJSONObject("taskCacheConfig").getLong("taskStorageTime");
                // Read after taskStorageTime is assigned, so a non-boolean switch value throws
                // with the storage time already overwritten.
                transceiverTaskCache = switchJsonObj.getBoolean("transceiverTaskCache");
            }
        } catch (JSONException e) {
            // Fields assigned before the failing key keep their new values; nothing is rolled
            // back.
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * Each get...Available method pairs the master switch with its own flag, so turning
     * transceiver off disables every feature at once; for example transceiver=false with
     * transceiverTask=true gives false.
     */
    public boolean getTaskAvailable() {
        return (transceiver && transceiverTask);
    }

    public boolean getSignalpipeAvailable() {
        return (transceiver && transceiverSignalpipe);
    }

    public boolean getLocalTaskAvailable() {
        return (transceiver && transceiverLocalTask);
    }

    public boolean getLocalMonitorAvailable() {
        return (transceiver && transceiverLocalMonitor);
    }
    public boolean getNetChangeAvailable() {
        return (transceiver && transceiverNetChange);
    }

    public boolean getLocationAvailable() {
        return (transceiver && transceiverLocation);
    }

    public boolean getStationAvailable() {
        return (transceiver && transceiverStation);
    }

    public boolean getDbmAvailable() {
        return (transceiver && transceiverDbm);
    }

    public boolean getWifiAvailable(){
        return (transceiver&&transceiverWifi);
    }

    public boolean getTaskCacheAvailable(){
        return (transceiver&&transceiverTaskCache);
    }
    /**
     * Not gated by the master switch, unlike getTaskCacheAvailable.
     */
    public long getTaskStorageTime(){
        return taskStorageTime;
    }
}
