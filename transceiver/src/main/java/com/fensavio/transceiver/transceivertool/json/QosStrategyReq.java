/*
 * Collects identity, device and network fields and turns them, with per-IP probe results, into the
 * JSON body of a POST. The constructor takes one snapshot from TransceiverManager, Build and
 * DeviceInfoUtil, and stores mdatetime and nonce from QosService in qosParam. generatePostParam
 * reads other values at call time: base station, inner IP, security token and ping event ids. Each
 * netData entry is paired with the ips entry at the same index. A JSONException makes it return
 * null.
 */
package com.fensavio.transceiver.transceivertool.json;

import android.os.Build;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.local.PingMonitor;
import com.fensavio.transceiver.transceivertool.local.QosService;
import com.fensavio.transceiver.transceivertool.util.BaseStationManager;
import com.fensavio.transceiver.transceivertool.util.DeviceInfoUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//http请求数据结构体
public class QosStrategyReq {
    private String openid;
    private String xid;
    private String version;
    private String appid;
    private String netprottype;
    private String netaccesstype;
    private String model;
    private String brand;
    private String mobiletype;
    private String isroot;
    private String osversion;
    private String ostype;
    private String qosType;
    /**
     * Filled once, in the constructor. If QosService throws there, this stays partly filled or
     * empty and is still sent.
     */
    private JSONObject qosParam = new JSONObject();

    /**
     * Must be non-null, because generatePostParam iterates it without a check. It also limits how
     * many netData entries are paired.
     */
    private ArrayList<String> ips;
    /**
     * Each entry is a semicolon-separated list of RTT samples for the IP at the same index in ips.
     */
    private ArrayList<String> netData;
    private ArrayList<String> exterData;

    public QosStrategyReq(ArrayList<String> ips, ArrayList<String> netData, ArrayList<String> exterData){
        this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
        this.version = TransceiverManager.getInstance().version;
        this.appid = TransceiverManager.getInstance().appid;
        this.netprottype = TransceiverManager.getInstance().netprottype;
        this.netaccesstype = TransceiverManager.getInstance().netaccesstype;
        this.model = Build.MODEL;
        this.brand = Build.BRAND;
        this.osversion = Build.VERSION.RELEASE;
        // Overrides the version read from TransceiverManager above, so this request always carries
        // ConfigConsts.VERSION.
        this.version = ConfigConsts.VERSION;
        // The boolean results are sent as the strings "true" or "false".
        this.mobiletype = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        this.isroot = String.valueOf(DeviceInfoUtil.isRooted());
        this.ostype = "android";
        this.ips = ips;
        this.netData = netData;
        this.exterData = exterData;
        // Read once here, so config changes made after construction do not reach this request.
        this.qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();

        // A failure here is only printed, so construction still succeeds with whatever qosParam
        // already holds.
        try {
            this.qosParam.put("mdatetime",QosService.getInstance().getMdatetime());
            this.qosParam.put("nonce",QosService.getInstance().getNonce());
        }catch (Exception e){
            e.printStackTrace();
        }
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
            jsonData.put("model", model);
            jsonData.put("brand", brand);
            jsonData.put("mobiletype",mobiletype);
            jsonData.put("isroot", isroot);
            jsonData.put("osversion",osversion);
            jsonData.put("ostype", ostype);
            // The base station map is read when this method runs. If it has no entry, the value is
            // null, and org.json's put then leaves the key out.
            jsonData.put("dbm", BaseStationManager.getInstance().getBaseStation().get("dbm"));
            jsonData.put("cid",BaseStationManager.getInstance().getBaseStation().get("cid"));
            jsonData.put("srcIp",NetUtil.getInnerIPAddress());
            jsonData.put("srcPublicIp", TransceiverManager.getInstance().localIp4);
            // These three keys are always present, as empty strings.
            jsonData.put("srcIpv6","");
            jsonData.put("deviceId","");
            jsonData.put("phoneNum","");
            jsonData.put("ctccToken", QosService.getInstance().getSecurityToken());
            jsonData.put("qosType", qosType);
            jsonData.put("qosParam", qosParam);
            jsonData.put("rttEventId", PingMonitor.getInstance().getRttEventId());
            jsonData.put("monitorEventId", PingMonitor.getInstance().getMonitorEventId());

            JSONArray ipArray = new JSONArray();

            for (String ip : ips){
                ipArray.put(ip);
            }
            jsonData.put("ip", ipArray);

            if(netData !=null) {
                JSONArray netDataList = new JSONArray();
                // Stops at the shorter list, so entries in either list without a partner at the
                // same index are dropped.
                for (int i = 0; i < netData.size() && i < ips.size(); i++) {
                    JSONObject dataItem = new JSONObject();

                    JSONArray rttArray = new JSONArray();
                    String rawData = netData.get(i);
                    float rtt = 0;
                    int count = 0;
                    // Empty pieces from doubled or trailing semicolons are skipped. For
                    // "12.5;13.5;" the loop sums 26.0 and counts 2. A piece that is not a number
                    // throws NumberFormatException, which the JSONException handler does not
                    // catch.
                    for (String item :rawData.split(";")){
                        if (item.length()<1)
                            continue;
                        rtt += Float.parseFloat(item);
                        rttArray.put(Float.parseFloat(item));
                        count++;
                    }

                    // This is the expected sample count, from integer division. For example,
                    // duration 10000 and freq 1000 give 10. A freq of zero throws
                    // ArithmeticException.
                    int totalCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration()/
                            TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                    if (totalCount>0) {
                        // Loss is the share of expected samples that are missing: 8 of 10 gives
                        // about 0.2. If more samples arrive than expected, the value goes
                        // negative. When totalCount is 0 the key is omitted.
                        dataItem.put("loss", String.valueOf(1.0f - (float) count / totalCount));
                    }

                    // With no valid samples the rtt key is left out, which avoids dividing by
                    // zero. 26.0 over 2 gives "13.0".
                    if (count>0) {
                        dataItem.put("rtt", String.valueOf(rtt / count));
                    }

                    dataItem.put("rawData",rttArray);
                    dataItem.put("duration", String.valueOf(TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration()));
                    dataItem.put("freq", String.valueOf(TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq()));

                    dataItem.put("ip", ips.get(i));

                    netDataList.put(dataItem);
                }
                jsonData.put("netData", netDataList);
            }

            if(exterData !=null) {
                JSONArray exterDataList = new JSONArray();
                jsonData.put("exterData", exterDataList);
            }

        }
        catch (JSONException e) {
            // Callers must handle a null result.
            LogUtil.e("ENQSDK", e.toString());
            return null;
        }
        return jsonData.toString();
    }
}
