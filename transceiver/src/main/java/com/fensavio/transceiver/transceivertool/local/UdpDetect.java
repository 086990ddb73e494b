/*
 * Runs a UDP round-trip probe against a host as a local task. checkParam validates the request map
 * and stores host, port, count, timeout and content in this object's fields, then exceuteLocalTask
 * hands an AsyncTask to the cached thread pool and returns at once. The worker resolves the host
 * on a side thread, sends probes through NetUtil.sendUDPClient, and turns the per-packet strings
 * into min, max and average RTT and a loss rate. Its finally block always builds a localTaskApi
 * JSON for the optional callback and a report map for ReportBase. The worker reads the outer
 * fields only when it runs, so a later checkParam call on the same instance changes what a queued
 * task probes.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;
import com.fensavio.transceiver.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UdpDetect implements ILocalTask{
    String host;
    /**
     * These defaults matter only where checkParam leaves a field alone: timeout stays 200 unless a
     * value from 2 to 1499 is given, while a successful check always overwrites port and count.
     */
    int port = 80,count = 3,timeout=200;
    String content = "123";
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData,String uuid,VmpCallback customPipeCallback){
        // On failure the error code is returned as is and no task is queued.
        int paramCode = checkParam(extraData.param);
        if(paramCode != ErrorCode.SUCCESS.getKey()){
            return paramCode;
        }
        AsyncTask asyncTask = new AsyncTask(extraData, uuid, customPipeCallback);
        // The returned success only means the parameters were accepted; the probe result arrives
        // later through the callback and the report.
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        return  ErrorCode.SUCCESS.getKey();
    }

    private class AsyncTask implements Runnable {
        private LocalTaskParam rawData;
        private VmpCallback customCallback;
        /**
         * Stays success unless DNS resolution fails or an exception is caught; the finally block
         * reads it.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();
        /**
         * Written by the resolver thread and read by the worker after its fixed wait.
         */
        private InetAddress targetIp;
        private String uuid ;
        AsyncTask(LocalTaskParam rawData,String uuid,VmpCallback customCallback){
            this.rawData = rawData;
            this.uuid = uuid;
            this.customCallback = customCallback;
        }
        @Override
        public void run(){
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            String resMsg = "";
            long startTime = System.currentTimeMillis();
            try{
                // 启动过程立即刷新网络
                TransceiverManager.getInstance().refreshNetworkInfo();
                // Resolving on its own thread lets the worker give up on a slow lookup: it sleeps
                // a full 2 seconds even if the lookup finishes sooner, then fails if the thread is
                // still alive or the lookup threw and left targetIp null.
                Thread domain2ip = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                domain2ip.start();
                Thread.sleep(1000 * 2);
                if (domain2ip.isAlive() || targetIp == null) {
                    LogUtil.e("ENQSDK","parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    resMsg = "detect failed response:null";
                    // Returning here still runs the finally block, so the callback and the report
                    // carry the DNS error code and empty data.
                    return;
                }
                // 向远端发送UDP探测包
                ArrayList<String> res = NetUtil.sendUDPClient(this.targetIp.getHostAddress(),port,count,content,timeout);
                // min uses 0 as "not yet set", so the first parsed RTT always replaces it.
                float min = 0, max = 0, avg = 0, totalrtt = 0;
                int icount = 0, loss = 0;
                String rawInfo = "";
                for(String rawItem : res){
                    // Empty or "-1" entries count as lost packets. They are copied into rawInfo
                    // unchanged and left out of the statistics.
                    if(rawItem.length() <1 || rawItem.compareToIgnoreCase("-1") == 0){
                        rawInfo = String.format("%s%s ", rawInfo,rawItem);
                    }else{
                        // A non-numeric entry throws here and ends up as an unknown task failure.
                        float itemFloat = Float.parseFloat(rawItem);
                        rawInfo = String.format("%s%.3f ", rawInfo,itemFloat);
                        icount+=1;
                        if(min >itemFloat|| min==0) {min =itemFloat;}
                        if(max <itemFloat) {max =itemFloat;}
                        totalrtt += itemFloat;
                    }
                }
                if(icount != 0){
                    avg = totalrtt/icount;
                }
                if(count != 0){
                    // Loss is measured against the requested count, not the list size, and integer
                    // division truncates it. For example, with count 3 and 2 replies, 100*1/3
                    // gives 33.
                    loss = 100*(count - icount) / count;
                }
                // Pads lost markers to three decimals like the parsed values. For example, res
                // ["10.5","-1","20"] gives "10.500 -1.000 20.000", with min 10.5, max 20.0, avg
                // 15.25 and loss 33.
                rawInfo = rawInfo.trim().replaceAll("-1", "-1.000");
                callbackData.put("ip", this.targetIp.getHostAddress());
                callbackData.put("raw_info", rawInfo);
                callbackData.put("min_rtt", String.valueOf(min));
                callbackData.put("max_rtt", String.valueOf(max));
                callbackData.put("avg_rtt", String.valueOf(avg));
                callbackData.put("pkg_loss_rate", String.valueOf(loss));
                callbackData.put("send_pkg", String.valueOf(count));
                callbackData.put("rece_pkg", String.valueOf(icount));

                LogUtil.i("ENQSDK",String.format("remote server response:%s",res));
            }catch (Exception e){
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("ENQSDK",String.format("Exception:%s",e.toString()));
            }finally {
                // Has its own try so that a failure while building the JSON or sending the report
                // is only logged and never escapes the pool thread.
                try{
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param",LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data",callbackData);
                    detailData.put("cmd",rawData.cmd);
                    jsonData.put("localTaskApi",detailData);
                    if (customCallback != null) {
                        customCallback.notifySystemInfo(jsonData.toString());
                    }
                    // Includes the fixed 2-second wait for DNS resolution.
                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String,String> msg = new HashMap<>();
                    msg.put("type",rawData.type);
                    msg.put("cmd",rawData.cmd);
                    msg.put("name",rawData.name);
                    msg.put("param",LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid",uuid);
                    msg.put("invokeCode","");
                    msg.put("executeCode",String.valueOf(resCode));
                    msg.put("executeTime",String.valueOf(executeTime));
                    msg.put("executeResult",callbackData.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi",msg);
                }catch (Exception e) {
                    LogUtil.e("ENQSDK",String.format("Exception:%s",e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Checks run in order and the first failure returns at once. Fields stored by earlier checks,
     * such as host, stay set even when a later check fails. The caller's map is also changed when
     * count is missing.
     */
    @Override
    public int checkParam(HashMap<String,String> extraData){
        // 检测是否已初始化
        if(TransceiverManager.getInstance().getAppContext() == null){
            LogUtil.e("ENQSDK","please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // 检测host值
        if(extraData.get("host") == null || extraData.get("host").length() < 4){
            LogUtil.e("ENQSDK","invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        host = extraData.get("host");
        // 检测port是否合规
        try{
            // A missing port makes parseInt throw, so it is rejected like a non-numeric one. Only
            // 1 to 65535 is accepted.
            int port = Integer.parseInt(extraData.get("port"));
            if(port > 65535 || port <1 ){
                LogUtil.e("ENQSDK","invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.port = port;
        }catch (Exception e){
            LogUtil.e("ENQSDK","invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // 检测count是否合规
        try{
            // A missing count is written into the caller's map as "1". Accepted values run from 1
            // to 200.
            if(!extraData.containsKey("count")){
                extraData.put("count","1");
            }
            int count = Integer.parseInt(extraData.get("count"));
            if(count > 200 || count <1 ){
                LogUtil.e("ENQSDK","invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.count = count;
        }catch (Exception e){
            LogUtil.e("ENQSDK","invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // 检测timeout是否合规
        try{
            // Timeout is optional: a missing, non-numeric or out-of-range value keeps the current
            // timeout and returns no error.
            int timeout = Integer.parseInt(extraData.get("timeout"));
            if(timeout < 1500 && timeout >1){
                this.timeout = timeout;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // 检测content是否合规
        if(extraData.get("content") == null || extraData.get("content").length() < 2 ||
                extraData.get("content").length() > 60000){
            // Content is required, with a length from 2 to 60000 characters.
            LogUtil.e("ENQSDK","invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        content = extraData.get("content");
        return  ErrorCode.SUCCESS.getKey();
    }
}
