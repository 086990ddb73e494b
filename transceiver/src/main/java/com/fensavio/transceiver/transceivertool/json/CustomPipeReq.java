/*
 * Builds a JSON request body from caller-supplied key/value pairs plus device, OS and identity
 * fields. The constructor captures device facts, the package name and the manager's openid and xid
 * once. generatePostParam reads netprottype and netaccesstype from TransceiverManager at call
 * time. So later changes to those two show up in the output, while changes to openid or xid after
 * construction do not.
 */
package com.fensavio.transceiver.transceivertool.json;

import android.os.Build;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.DeviceInfoUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPipeReq {
    private HashMap<String, String> customData;
    private String brand = Build.BRAND;
    private String model = Build.MODEL;
    private String osVersion = Build.VERSION.RELEASE;
    private String osType = "android";
    private String mobileType;
    private String isRoot;
    private String openid;
    private String xid;
    private String appid;

    public CustomPipeReq(HashMap<String, String> customData) {
        mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        isRoot = String.valueOf(DeviceInfoUtil.isRooted());
        // TransceiverManager's app context must already be set, since getPackageName is called on
        // it here.
        appid = TransceiverManager.getInstance().getAppContext().getPackageName();

        this.customData = customData;
        openid = TransceiverManager.getInstance().openid;
        xid = TransceiverManager.getInstance().xid;
    }

    /**
     * Returns the JSON text, or null if a JSONException occurs. The fixed fields are put after the
     * custom data, so a custom key such as "brand" or "model" is overwritten. A custom "ostype",
     * by contrast, replaces the value put first.
     */
    public String generatePostParam() {
        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("ostype", osType);
            JSONObject tempObject = new JSONObject(customData);

            Iterator<String> it = tempObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (!tempObject.isNull(key)) {
                    jsonData.put(key, tempObject.getString(key));
                }
            }

            Iterator<String> mapKey = customData.keySet().iterator();
            while (mapKey.hasNext()) {
                String keyItem = mapKey.next();
                jsonData.put(keyItem, customData.get(keyItem));
            }

            jsonData.put("osversion", osVersion);
            jsonData.put("brand", brand);
            jsonData.put("model", model);
            jsonData.put("mobiletype", mobileType);
            jsonData.put("isroot", isRoot);
            jsonData.put("openid", openid);
            jsonData.put("xid", xid);
            jsonData.put("appid", appid);
            jsonData.put("netprottype",TransceiverManager.getInstance().netprottype);
            jsonData.put("netaccesstype",TransceiverManager.getInstance().netaccesstype);
            
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return null;
        }

        return jsonData.toString();
    }
}
