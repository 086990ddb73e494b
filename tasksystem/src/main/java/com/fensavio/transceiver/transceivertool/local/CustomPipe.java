/*
 * Runs a local task that sends caller parameters as an HTTPS POST to the custompipe path on the
 * manager's base host and hands the outcome back. exceuteLocalTask validates with checkParam, then
 * starts a new thread running AsyncTask and returns SUCCESS at once, so SUCCESS means only that
 * the request was launched. On that thread AsyncTask builds the body with CustomPipeReq and posts
 * it. Its finally block then packs code, message, parameters and response under localTaskApi for
 * the callback and sends a report through ReportBase, so the result arrives on the worker thread,
 * not the calling one.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.CustomPipeReq;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class CustomPipe implements ILocalTask {

    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        // A validation error is returned synchronously and no thread starts, so the callback is
        // not invoked in that case.
        int ret = checkParam(extraData.param);
        if(ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }
        String hostPath = String.format("https://%s/%s", TransceiverManager.getInstance().baseUrl,
                ConfigConsts.CUSTOMPIPE_LOCATION);
        AsyncTask asyncHttpsPost = new AsyncTask(hostPath, extraData, uuid, customPipeCallback);
        new Thread(asyncHttpsPost).start();
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        // The app context is checked first, so an uninitialised manager yields
        // ERROR_DATA_INIT_INVALID before any parameter is examined.
        if(TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // The null test comes first so length() is never called on a missing cmdId; the value
        // needs at least two characters, so "7" fails and "07" passes.
        if(extraData.get("cmdId") == null ||!extraData.containsKey("cmdId")
                || extraData.get("cmdId").length() < 2 ) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no cmdId");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        //可以加其他过滤和校验
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Static, so it keeps no reference to the enclosing CustomPipe; it carries everything the
     * worker thread needs.
     */
    private static class AsyncTask implements Runnable {
        private String urlPath;
        private LocalTaskParam rawData;
        private VmpCallback customPipeCallback;
        private String uuid;
        AsyncTask(String urlPath, LocalTaskParam rawData, String uuid, VmpCallback customPipeCallback) {
            this.urlPath = urlPath;
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
        }

        @Override
        public void run() {
            String res = null;
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            String callbackData = "";
            String resMsg = "";
            // Starts as SUCCESS and is changed only on the failure paths below.
            int resCode = ErrorCode.SUCCESS.getKey();
            long startTime = System.currentTimeMillis();
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                CustomPipeReq customPipeReq = new CustomPipeReq(rawData.param);
                String requestData = customPipeReq.generatePostParam();
                if(requestData == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                    resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    resMsg = "generate requestData failed";
                } else
                {
                    HttpUtil postClient = new HttpUtil();
                    postClient.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
                    postClient.setmReadTimeout(ConfigConsts.MAX_HTTPTIME);
                    res = postClient.post(urlPath,requestData);
                    if(res==null){
                        resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                        resMsg = "no response from remote svr";
                        LogUtil.i(ConfigConsts.LOG_TAG, "response:null");
                    } else {
                        callbackData = res;
                        LogUtil.i(ConfigConsts.LOG_TAG,String.format("response:%s", res));
                    }
                }
            } catch (Exception e) {
                // Any exception from the network refresh, body building or posting ends up here,
                // with its text as msg.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg =e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG , String.format("Exception:%s", e.toString()));
            } finally {
                // The finally block runs on success and failure alike, so the callback and the
                // report happen for every outcome; this inner try stops a JSON or report error
                // from escaping the thread.
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    // org.json removes the key when the value is null, so with no response the
                    // callback JSON has no data entry at all.
                    detailData.put("data", res);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    if(customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonData.toString());
                    }

                    //report2Tdm 本地任务数据上报
                    long executeTime = (System.currentTimeMillis() - startTime);
                    HashMap<String,String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    // Holds "" rather than null when no response arrived.
                    msg.put("executeResult",callbackData);
                    ReportBase.getInstance().report2Tdm("localTaskApi",msg);
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG , String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }

}
