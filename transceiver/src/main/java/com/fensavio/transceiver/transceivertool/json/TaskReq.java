/*
 * Builds the JSON body of a task request from the caller's scene, identity fields held by
 * TransceiverManager, and manufacturer, model and OS release from Build. Unlike the QoS request,
 * version is taken as-is from TransceiverManager. gameid is fixed at "0" and accesstoken is empty.
 * All values are captured at construction, and generatePostParam only serializes them, returning
 * null on JSONException.
 */
package com.fensavio.transceiver.transceivertool.json;

import android.os.Build;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

//http请求数据结构体
public class TaskReq {
    /**
     * Field initializers run before the constructor body, so these reads and the ones in the
     * constructor form one snapshot taken at construction.
     */
    private String openid = TransceiverManager.getInstance().openid;
    private String xid = TransceiverManager.getInstance().xid;
    private String version= TransceiverManager.getInstance().version;
    private String appid = TransceiverManager.getInstance().appid;
    private String netprottype;
    private String netaccesstype;
    private String accesstoken;
    private String gameid = "0";
    private String scene;
    private String manufacturer;
    private String model;
    private String osversion;

    public TaskReq(String scene) {
        this.scene = scene;

        this.netprottype = TransceiverManager.getInstance().netprottype;
        this.netaccesstype = TransceiverManager.getInstance().netaccesstype;
        this.accesstoken = "";
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.osversion = Build.VERSION.RELEASE;


    }

    //生成POST请求的JSON字符串
    public String generatePostParam() {

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("version", version);
            jsonData.put("openid", openid);
            jsonData.put("xid",xid);
            jsonData.put("appid", appid);
            jsonData.put("netprottype", netprottype);
            jsonData.put("netaccesstype", netaccesstype);
            jsonData.put("accesstoken", accesstoken);
            jsonData.put("gameid", gameid);
            // A null scene makes org.json's put leave the key out.
            jsonData.put("scene", scene);
            jsonData.put("manufacturer", manufacturer);
            jsonData.put("model", model);
            jsonData.put("osversion", osversion);
        }
        catch (JSONException e) {
            LogUtil.e("ENQSDK", e.toString());
            return null;
        }
        return jsonData.toString();
    }

}
