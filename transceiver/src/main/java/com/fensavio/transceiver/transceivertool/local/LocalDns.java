/*
 * Runs a DNS probe task for a given task uuid on a cached thread pool and reports what the remote
 * server answers. exceuteLocalTask only checks that the manager has an app context, then queues an
 * AsyncTask and returns at once. The task resolves a hostname built from the uuid, waits two
 * seconds, then sends that hostname to the configured server over HTTPS. Whether it succeeds or
 * fails, the result is wrapped as JSON under "localTaskApi" for the optional callback and also
 * sent to ReportBase.
 */
package com.fensavio.transceiver.transceivertool.local;

import android.util.Base64;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * dns解析
 */
public class LocalDns implements ILocalTask {
    /**
     * @param extraData       参数
     * @param uuid            本地任务uuid
     * @param customPipeCallback 管道信息回调接口
     * @return ErrorCode 键值
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        // Only the app context is checked; the contents of extraData.param are never read, so any
        // parameter map passes.
        int paramCode = checkParam(extraData.param);
        if (paramCode != ErrorCode.SUCCESS.getKey()) {
            return paramCode;
        }
        AsyncTask asyncTask = new AsyncTask(extraData, uuid, customPipeCallback);
        // SUCCESS here means only that the task was queued; the outcome of the probe arrives later
        // through the callback and the report.
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 参数校验
     * @param extraData 任务相关参数
     * @return ErrorCode 键值
     */
    @Override
    public int checkParam(HashMap<String, String> extraData) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("ENQSDK", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Holds the inputs of one probe; resCode stays SUCCESS unless the server gives a null response
     * or an exception is thrown.
     */
    private static class AsyncTask implements Runnable {
        private int resCode = ErrorCode.SUCCESS.getKey();
        private LocalTaskParam rawData;
        private VmpCallback customPipeCallback;
        private String uuid;

        AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback customPipeCallback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
        }
        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            String resMsg = "";
            long startTime = System.currentTimeMillis();
            JSONObject callbackData = new JSONObject();
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                // The hostname is unique per task, e.g. uuid "abc" gives "abc.dnsprobe.example";
                // the resolved address is discarded, and a failed lookup jumps to the catch and
                // skips the HTTP request.
                String randomUrl = String.format("%s.dnsprobe.example", uuid);
                InetAddress.getByName(randomUrl);
                // An interrupt during this pause is handled like any other failure, as
                // ERROR_TASK_FAIL_UNKNOWN.
                Thread.sleep(2 * 1000);
                HttpUtil getClient = new HttpUtil();
                getClient.setmConnectTimeout(3000);
                getClient.setmReadTimeout(3000);
                String enqDnsUrl = String.format(Locale.getDefault(), "https://%s/%s?domain=%s", TransceiverManager.getInstance().baseUrl, ConfigConsts.LDNS_LOCATION,
                        Base64.encodeToString(randomUrl.getBytes(), Base64.NO_WRAP));
                String res = getClient.get(enqDnsUrl);
                // A null body is recorded as ERROR_HTTP_RESP_NULL with an empty "result"; any
                // other body is passed on unparsed.
                if (res == null) {
                    LogUtil.e("ENQSDK", "remote server response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "no response from remote svr";
                    callbackData.put("result", "");
                } else {
                    callbackData.put("result", res);
                    LogUtil.i("ENQSDK", String.format("remote server response:%s", res));
                }
            } catch (Exception e) {
                // Covers the lookup, the sleep, the HTTP call and the JSON puts, so callbackData
                // may be empty or incomplete here.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
            } finally {
                // Running in finally means the callback and the report are sent on every path,
                // with the shape {"localTaskApi":{code,msg,param,data,cmd}}.
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonData.toString());
                    }
                    // The measured time includes the two-second pause and any HTTP timeouts.
                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    msg.put("executeResult", callbackData.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", msg);
                } catch (Exception e) {
                    LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
