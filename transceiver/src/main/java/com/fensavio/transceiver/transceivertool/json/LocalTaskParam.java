/*
 * Describes one local task as type, cmd, name, action and a string-to-string param map, and
 * converts between it and JSON. parseJson fills an instance from JSON, and generateJsonStr writes
 * one back with the same keys.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalTaskParam {
    public String type;
    public String cmd;
    public String name;
    public String action;
    public HashMap<String,String> param;

    /**
     * Defaults are empty strings and action "start", which parseJson keeps when the input has no
     * action key.
     */
    public LocalTaskParam() {
        this.type = "";
        this.cmd = "";
        this.name = "";
        this.action = "start";
        this.param = new HashMap<String, String>();
    }

    /**
     * type, cmd, name and the param object are required; a missing one throws JSONException and
     * returns false, leaving any fields read before it changed. Param entries whose value is JSON
     * null are skipped. param is not cleared first, so reusing an instance merges keys from
     * earlier parses.
     */
    public boolean parseJson(JSONObject jsonObj) {

        try {
            this.type = jsonObj.getString("type");
            this.cmd = jsonObj.getString("cmd");
            this.name = jsonObj.getString("name");
            
            if (jsonObj.has("action")) {
            	this.action = jsonObj.getString("action");
            }

            JSONObject dataJsonObj = jsonObj.getJSONObject("param");

            Iterator<String> it = dataJsonObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (!dataJsonObj.isNull(key)) {
                    this.param.put(key, dataJsonObj.getString(key));
                }
            }

            return true;
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return false;
        }

    }

    /**
     * Writes every field, so a round trip through parseJson keeps the action.
     */
    public static String generateJsonStr(LocalTaskParam src) {

        JSONObject jsonData = null;
        jsonData = new JSONObject();

        try {
            jsonData.put("cmd", src.cmd);
            jsonData.put("type", src.type);
            jsonData.put("name", src.name);
            jsonData.put("action", src.action);

            // The map becomes a nested object under "param", which is the key parseJson reads it
            // from.
            JSONObject param = new JSONObject(src.param);
            jsonData.put("param", param);
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return null;
        }

        return jsonData.toString();

    }

}
