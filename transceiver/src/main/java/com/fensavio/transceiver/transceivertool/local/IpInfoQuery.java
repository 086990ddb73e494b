/*
 * Looks up operator and location data for an IP by running a CustomPipe local task with command id
 * 0x01, then passes a trimmed form of its answer to the caller's callback. The input is first
 * resolved to address text and placed in a request with the JSON shape that LocalTaskParam parses.
 * The nested reply is unwrapped in an anonymous callback.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class IpInfoQuery {

    /**
     * query operator's name and attribution by the value of remote server ip
     */
    public void queryIpOperatorAndAttribution(String ip, VmpCallback queryIpInfoCallBack){
        try {
            String realIp = "";
            // An empty ip skips resolution and sends an empty cip; ip must not be null, because
            // equals is called on it.
            if (!ip.equals("")) {
                try {
                    // Host names are accepted as well as literals, since getHostAddress yields the
                    // resolved address text either way.
                    InetAddress ips = InetAddress.getByName(ip);
                    //be sure that the inputted ip is true
                    realIp = ips.getHostAddress();
                }catch (Exception e){
                    LogUtil.i("ENQSDK", String.format("[IpInfoQuery.queryIpOperatorAndAttribution] parse ip error:%s", e.toString()));
                    JSONObject res = new JSONObject();
                    res.put("message", "parse ip error");
                    res.put("code", -1);
                    // A resolution failure answers the caller directly with code -1 and never
                    // starts the task.
                    queryIpInfoCallBack.notifySystemInfo(res.toString());
                    return;
                }
            }
            String taskUuid = CosSigUtil.getUUID();
            CustomPipe customPipeTask = new CustomPipe();

            JSONObject params = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("cmdId", "0x01");
            param.put("cip", realIp);
            params.put("type", "queryIpOperatorAndAttribution");
            params.put("cmd", "queryIpOperatorAndAttribution");
            params.put("name", "queryIpOperatorAndAttribution");
            params.put("param", param);

            LocalTaskParam localParam = new LocalTaskParam();
            // If the built JSON does not parse, the method returns silently and the callback is
            // never called.
            boolean res = localParam.parseJson(params);
            if(!res) {
                return;
            }
            int errorCode = customPipeTask.exceuteLocalTask(localParam, taskUuid, new VmpCallback(){
                @Override
                public int notifySystemInfo(String json) {
                    try {
                        // The reply is unwrapped in three levels: data and result are themselves
                        // JSON strings, so each is parsed again before message is read.
                        JSONObject localApiRes = new JSONObject(json).getJSONObject("localTaskApi");
                        String dataStr = localApiRes.getString("data");
                        JSONObject data = new JSONObject(dataStr);
                        String resultStr = data.getString("result");
                        JSONObject result = new JSONObject(resultStr);
                        String message = result.getString("message");
                        // Only a "success" message gets code 0 set here; results with any other
                        // message are passed on without code being set.
                        if (message.equals("success")){
                            result.put("code", 0);
                        }
                        if(result.has("ip")){
                            // The ip field is dropped from what the caller receives.
                            result.remove("ip");
                        }
                        queryIpInfoCallBack.notifySystemInfo(result.toString());
                    }catch (JSONException e) {
                        LogUtil.e("ENQSDK", String.format("[IpInfoQuery.queryIpOperatorAndAttribution] callback error:%s", e.toString()));
                        // An answer without its fields is an error, sent with code -1 too.
                        queryIpInfoCallBack.notifySystemInfo("{\"message\":\"query ip info error\",\"code\":-1}");
                    }
                    // This returns 0 whatever the outcome; the caller learns the result only
                    // through queryIpInfoCallBack.
                    return 0;}});

            // errorCode is only logged; a non-success start of the task does not notify the caller
            // from here.
            LogUtil.i("ENQSDK", String.format("[IpInfoQuery.queryIpOperatorAndAttribution] ip:%s, errorCode:%s, params:%s", realIp, errorCode, params.toString()));
        } catch (JSONException e){
            e.printStackTrace();
            // This catch only logs, so the caller's callback receives nothing on this path.
            LogUtil.e("ENQSDK", String.format("[IpInfoQuery.queryIpOperatorAndAttribution] ip:%s, error:%s", ip, e.toString()));
        }
    }
}
