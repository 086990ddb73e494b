/*
 * Tracks QoS acceleration granted per IP, keeps those records in memory and mirrors them to a JSON
 * file under the app's external files directory. It cancels or queries them through HTTPS POST
 * calls to the manager's base URL. addQosInfo stores records, and every change to the map is
 * followed by rsyncQosRecord, which rewrites the whole file as {"qos":{"record":[...]}}.
 * clearHistoryQos reads that same file back, cancels entries that are still running and then
 * empties it. The instance from getInstance also holds a security token, nonce and timestamp set
 * together by refreshSecurityToken, plus an event id and tag that the cancel paths reset.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.DateUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosService {

    /**
     * The nested holder defers building the shared instance until getInstance first touches it,
     * and the JVM's class-initialisation lock makes that creation happen once.
     */
    private static class QosServiceInstance {
        private static final QosService INSTANCE = new QosService();
    }

    public static QosService getInstance() {
        return QosServiceInstance.INSTANCE;
    }

    /**
     * Filled only by a successful refreshSecurityToken, and null until then.
     */
    private String securityToken;

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * Regenerated together with securityToken on each successful refresh, so the token, nonce and
     * mdatetime getters all describe the same token fetch.
     */
    private String nonce;
    private String mdatetime;
    /**
     * Asks the server to cancel any QoS left in the persisted file from earlier, then empties the
     * file. Only the file is read; IpQoSInfoMap is left as it is.
     */
    public void clearHistoryQos() {
        String localFile = String.format("%s/%s",
                FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()),
                ConfigConsts.QOSLOCALFILE);
        if(FileUtil.checkFileExsits(localFile)){
            LogUtil.i("ENQSDK", "try to init qos record by file");

            try{
                String localRes = FileUtil.getStringFromFile(localFile);
                JSONObject localObj = new JSONObject(localRes);
                JSONObject qosCfg = localObj.getJSONObject("qos");
                JSONArray qosRecord = qosCfg.getJSONArray("record");
                // Stored end times are in seconds, so the current time is cut to seconds for the
                // comparison below.
                long currentTime = System.currentTimeMillis() / 1000;
                for (int i =0; i <qosRecord.length();i++) {
                    long endTime = qosRecord.getJSONObject(i).getLong("endTimeStamp");
                    // A record missing a field fails on its own and is logged, so the loop still
                    // reaches the records after it.
                    try{
                        String correlationId = qosRecord.getJSONObject(i).getString("correlationId");
                        String qosType = qosRecord.getJSONObject(i).getString("qosType");
                        // 仅在qos未过期和参数有内容时处理
                        if((endTime > currentTime ) && !correlationId.equals("") && !qosType.equals("")){
                            // The cancel request is sent while this log text is built, so removing
                            // or reshaping the log call would also drop the cancellation. The
                            // result code is what gets logged.
                            LogUtil.i("ENQSDK", String.format("[qos delete]%s %s %s",
                                    "ip:"+qosRecord.getJSONObject(i).getString("ip"),
                                    correlationId,
                                    cancelQosByCorrelationId(correlationId, qosType)));
                        }
                    }catch (Exception e){
                        LogUtil.e("ENQSDK", "ip:"+qosRecord.getJSONObject(i).getString("ip")+",error:"+e.toString());
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.e("ENQSDK", e.toString());
            } finally {
                // Runs whether reading succeeded or not, so an unreadable file is still replaced
                // by an empty object and is not retried next time.
                try {
                    FileUtil.saveFile(localFile, "{}");
                    this.qosEventId = "";
                    this.qosEventTag = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("ENQSDK", e.toString());
                }
            }
        }
    }

    /**
     * Both are reset to empty by clearHistoryQos and cancelQosAll; otherwise they change only
     * through the setters.
     */
    private String qosEventId = "";
    private String qosEventTag = "";

    public String getQosEventId() {
        return qosEventId;
    }

    public String getQosEventTag() {
        return qosEventTag;
    }

    public void setQosEventId(String qosEventId) {
        this.qosEventId = qosEventId;
    }

    public void setQosEventTag(String qosEventTag) {
        this.qosEventTag = qosEventTag;
    }

    /**
     * Keyed by IP. Each value holds correlationId, qosType and endTimeStamp in epoch seconds, as
     * built in addQosInfo. No method here synchronises access to it.
     */
    private final HashMap<String, JSONObject> IpQoSInfoMap = new HashMap<>();

    /**
     * Asks the server to cancel only when the query reports the instance as active. Either way the
     * entry is dropped and the file rewritten, even if the JSON reads failed.
     */
    public void clearQosByIp(String ip){
        if(IpQoSInfoMap.containsKey(ip)){
            try {
               if(queryQosByCorrelationId(IpQoSInfoMap.get(ip).getString("correlationId"),
                       IpQoSInfoMap.get(ip).getString("qosType"))){
                   cancelQosByCorrelationId(IpQoSInfoMap.get(ip).getString("correlationId"),
                           IpQoSInfoMap.get(ip).getString("qosType"));
               }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e("ENQSDK", String.format("clear ip history error:%s", e.toString()));
            }
            IpQoSInfoMap.remove(ip);
            rsyncQosRecord();
        }
    }

    public boolean isQosByIp(String ip) {
        if(IpQoSInfoMap.containsKey(ip)){
            try{
                // Seconds are scaled to milliseconds. For example, endTimeStamp 1700 gives
                // 1,700,000, so the IP counts as accelerated while currentTimeMillis is below
                // that.
                long endTime = IpQoSInfoMap.get(ip).getLong("endTimeStamp")*1000;
                return System.currentTimeMillis() < endTime;
            }catch (Exception e){
                LogUtil.e("ENQSDK", e.toString());
                return false;
            }
        }
        return false;
    }

    /**
     * True as soon as any stored entry is still before its end time; an empty map gives false.
     */
    public boolean isQosByDevice() {
        for(String item: IpQoSInfoMap.keySet()){
            try{
                long endTime = IpQoSInfoMap.get(item).getLong("endTimeStamp")*1000;
                if(System.currentTimeMillis() < endTime)
                    return true;
            }catch (Exception e){
                LogUtil.e("ENQSDK", e.toString());
                return false;
            }
        }
        return false;
    }

    /**
     * Fetches a token with 3-second connect and read timeouts and reports the call, with its cost
     * in milliseconds, to qosApiMonitor before parsing. Returns true only when the body parses as
     * JSON with a result field.
     */
    public boolean refreshSecurityToken() {
        HashMap<String, String> msg = new HashMap<>();
        msg.put("function", "qos189gettoken");
        msg.put("method", "GET");
        long startTime = System.currentTimeMillis();
        String url = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
        HttpUtil getClient = new HttpUtil();
        getClient.setmConnectTimeout(3000);
        getClient.setmReadTimeout(3000);
        String result = getClient.get(url);
        msg.put("costTime", String.valueOf(System.currentTimeMillis() - startTime));
        // 关联上次测速记录及流程ID
        msg.put("rttEventId", PingMonitor.getInstance().getRttEventId());
        msg.put("monitorUuid", PingMonitor.getInstance().getMonitorEventId());
        // Both outcomes are reported to qosApiMonitor. Any non-null body is reported as code
        // "200", whatever its content, with its length in place of the body.
        if (result == null) {
            LogUtil.e("ENQSDK", "response is null");
            msg.put("respMsg", "");
            msg.put("respCode", "");
            ReportBase.getInstance().report2Tdm("qosApiMonitor", msg);
            return false;
        } else {
            // 响应中含有token，日志和上报中只记录长度
            LogUtil.i("ENQSDK", "response length is " + result.length());
            msg.put("respCode", "200");
            msg.put("respMsg", "response length is " + result.length());
            ReportBase.getInstance().report2Tdm("qosApiMonitor", msg);
        }
        try{
            JSONObject ret = new JSONObject(result);
            if(!ret.has("result"))
                return false;
            securityToken = ret.getString("result");
            // The nonce is a random UUID with dashes removed and letters upper-cased, giving 32
            // hex characters.
            nonce = UUID.randomUUID().toString().replace("-","").toUpperCase();
            mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
        }catch (Exception e){
            LogUtil.e("ENQSDK", e.toString());
            return false;
        }
        return true;
    }

    /**
     * The event tag and id are cleared first, so they are reset even when no QoS is held.
     */
    public void cancelQosAll() {
        // 标识置空
        this.qosEventTag = "";
        this.qosEventId = "";

        if (IpQoSInfoMap.size() <= 0) {
            // 更新本地缓存
            rsyncQosRecord();
            return;
        }
        JSONObject cancelQoSResultObj = new JSONObject();
        // Each IP gets the server's code, or -3 when its stored record can't be read, and all
        // codes are logged together as one JSON object. The entries are cleared whatever the codes
        // were.
        for (Map.Entry<String, JSONObject> entry : IpQoSInfoMap.entrySet()) {
            JSONObject qosInfo = entry.getValue();
            String resultCode;
            try {
                resultCode = cancelQosByCorrelationId(qosInfo.getString("correlationId"),
                        qosInfo.getString("qosType"));
                cancelQoSResultObj.put(entry.getKey(), resultCode);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    cancelQoSResultObj.put(entry.getKey(), "-3");
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    LogUtil.e("ENQSDK", e.toString());
                }
            }
        }
        LogUtil.i("ENQSDK", "cancelQoSResult:" + cancelQoSResultObj.toString());
        IpQoSInfoMap.clear();
        // 更新本地缓存
        rsyncQosRecord();
    }

    /**
     * 记录各ip的qos信息并同步到本地文件
     *
     * @param ipInstanceIdMap ip与对应唯一标识
     * @param duration        加速时长
     */
    public ArrayList<String> addQosInfo(HashMap<String, String> ipInstanceIdMap, int duration) {
        // Null or empty maps and durations outside 1..3600 seconds are rejected with null.
        // Otherwise the method returns the IPs that were stored.
        if (ipInstanceIdMap == null || ipInstanceIdMap.size() < 1 || duration < 1 || duration > 3600) {
            String msg = "check param failed";
            LogUtil.e("ENQSDK", msg);
            return null;
        } else {
            ArrayList<String> accRes = new ArrayList<>();
            for (String key : ipInstanceIdMap.keySet()) {
                // The end time is set 30 seconds before the granted duration runs out. For
                // example, at 1,000,000 s with duration 600 it is 1,000,570. A duration of 30 or
                // less gives an end time no later than now, so isQosByIp returns false straight
                // away.
                long endTimeStamp = System.currentTimeMillis() / 1000 + duration - 30;
                JSONObject qosInfo = new JSONObject();
                try {
                    qosInfo.put("correlationId", ipInstanceIdMap.get(key));
                    qosInfo.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                    qosInfo.put("endTimeStamp", endTimeStamp);

                    // An IP that is already present is overwritten, so only its newest record is
                    // kept and later cancelled.
                    IpQoSInfoMap.put(key, qosInfo);
                    accRes.add(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            rsyncQosRecord();
            return accRes;
        }
    }

    /**
     * True only when the POST returns a body whose code is 0 and whose data maps this
     * correlationId to the string success. A null body, another code, a missing key or any
     * exception gives false.
     */
    private boolean queryQosByCorrelationId(String correlationId,  String qosType) {
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);
        String urlPath = String.format("https://%s/%s",TransceiverManager.getInstance().baseUrl,ConfigConsts.QUERY_QOS);
        HttpUtil postClient = new HttpUtil();
        JSONObject jsonData = new JSONObject();
        try{
            JSONArray correlationIdArray = new JSONArray();
            for (String item: correlationIdList){
                correlationIdArray.put(item);
            }
            jsonData.put("instanceId", correlationIdArray);
            jsonData.put("qosType", qosType);
            String result = postClient.post(urlPath, jsonData.toString(), 10000);
            if(result == null)
                return false;

            JSONObject obj = new JSONObject(result);
            if(obj.getInt("code") != 0){
                return false;
            }
            JSONObject data = obj.getJSONObject("data");
            if(!data.getString(correlationId).equals("success")){
                return false;
            }
        }catch (Exception e){
            String msg = String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIdList.toString(), e.toString());
            LogUtil.e("ENQSDK", msg);
            return false;
        }
        return true;
    }

    private String cancelQosByCorrelationId(String correlationId, String qosType) {
        ArrayList<String> correlationIds = new ArrayList<>();
        correlationIds.add(correlationId);
        return cancelQosByCorrelationId(correlationIds, qosType);
    }

    /**
     * Returns the server's code as a string, or -2 when no body comes back or the request or
     * parsing fails. Callers log or collect this code rather than act on it.
     */
    private String cancelQosByCorrelationId(ArrayList<String> correlationIdList, String qosType) {
        String urlPath = String.format("https://%s/%s",TransceiverManager.getInstance().baseUrl,ConfigConsts.STOP_QOS);
        HttpUtil postClient = new HttpUtil();
        JSONObject jsonData = new JSONObject();
        try{
            JSONArray correlationIdArray = new JSONArray();
            for (String item: correlationIdList){
                correlationIdArray.put(item);
            }
            jsonData.put("instanceId", correlationIdArray);
            jsonData.put("qosType", qosType);
            String result = postClient.post(urlPath, jsonData.toString(), 10000);
            if(result == null)
                return "-2";

            JSONObject obj = new JSONObject(result);
            return String.valueOf(obj.getInt("code"));
        }catch (Exception e){
            String msg = String.format("[QosService.cancelQosByCorrelationId]correlationId=[%s]拆除异常, message=[%s]", correlationIdList.toString(), e.toString());
            LogUtil.e("ENQSDK", msg);
            return "-2";
        }
    }

    public String getNonce() {
        return nonce;
    }

    public String getMdatetime() {
        return mdatetime;
    }

    //更新本地qos记录
    private void rsyncQosRecord(){
        // Rebuilds the whole file from IpQoSInfoMap each time, so an empty map writes
        // {"qos":{"record":[]}}. The layout matches what clearHistoryQos reads.
        String localFile = String.format("%s/%s",
                FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()),
                ConfigConsts.QOSLOCALFILE);
        FileUtil.createFile(localFile);
        if(!FileUtil.checkFileExsits(localFile)){
            FileUtil.createFile(localFile);
        }
        try{
            LogUtil.i("ENQSDK", "try to init qos record by file");

            JSONObject res2Write = new JSONObject();
            JSONObject qosCfg = new JSONObject();
            JSONArray qosRecordArray = new JSONArray();

            for(String key: IpQoSInfoMap.keySet()){
                JSONObject qosRecordItem = new JSONObject();
                qosRecordItem.put("ip",key);
                qosRecordItem.put("correlationId",IpQoSInfoMap.get(key).getString("correlationId"));
                qosRecordItem.put("qosType",IpQoSInfoMap.get(key).getString("qosType"));
                qosRecordItem.put("endTimeStamp",IpQoSInfoMap.get(key).getString("endTimeStamp"));
                qosRecordArray.put(qosRecordItem);
            }

            qosCfg.put("record", qosRecordArray);
            res2Write.put("qos",qosCfg);

            // The file is overwritten, not appended to, so entries removed from the map also
            // disappear from disk.
            FileUtil.saveFile(localFile, res2Write.toString());

        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e("ENQSDK", e.toString());
        }
    }
}
