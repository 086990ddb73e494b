/*
 * Checks a local task's parameters, then runs a background job that posts them to the custom pipe
 * endpoint. The job's result goes to the caller's callback and to the TDM report. exceuteLocalTask
 * returns SUCCESS as soon as the job is handed to the cached executor, so that code means only
 * that the job was queued. The actual outcome is the "code" inside the callback JSON. The worker
 * builds the POST body from the param map, sends it, and then, on every path, writes the callback
 * payload and the report.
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
import com.fensavio.transceiver.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONObject;

//CustomPipe任务
public class CustomPipe implements ILocalTask {
    //执行CustomPipe任务, 检查参数有效性, 生成异步任务获取回包,结果通过callback回调给客户
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {

        //检查参数有效性
        int paramCode = checkParam(extraData.param);
        // An invalid parameter is returned at once, with no callback and no report.
        if (paramCode != ErrorCode.SUCCESS.getKey()) {
            return paramCode;
        }

        // baseUrl is used as the host; the scheme is always https.
        String hostPath = String.format("https://%s/%s", TransceiverManager.getInstance().baseUrl, ConfigConsts.CUSTOMPIPE_LOCATION);
        //创建静态内部类对象
        AsyncTask asyncTask = new AsyncTask(hostPath, extraData, uuid, customPipeCallback);
        //通过线程池工具类，在新线程中请求网络
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);

        //表示返回成功
        return ErrorCode.SUCCESS.getKey();
    }

    //检查参数有效性
    @Override
    public int checkParam(HashMap<String, String> extraData) {
        // Requires the SDK to be initialised first.
        if (TransceiverManager.getInstance().getAppContext()== null) {
            LogUtil.e("ENQSDK", "please init first");
            // This check runs first, so an uninitialised SDK returns this code even when cmdId is
            // also bad.
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // Rejects a missing or null cmdId and any value shorter than two characters.
        if (extraData.get("cmdId") == null || !extraData.containsKey("cmdId") || extraData.get("cmdId").length() < 2) {
            // The null test comes first and short-circuits, so length() is never called on null.
            // For example, "a" has length 1 and is rejected, while "ab" passes.
            LogUtil.e("ENQSDK", "no cmdId");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Only initialisation and cmdId are checked; any other entries in the map go to
        // CustomPipeReq unchecked.
        return ErrorCode.SUCCESS.getKey();
    }

    // 创建静态内部类
    private static class AsyncTask implements Runnable {
        /**
         * Each field is set once by the constructor and then read on the executor thread.
         */
        private String urlPath;
        /**
         * Must be non-null: the request reads its param map, and the finally block reads type, cmd
         * and name.
         */
        private LocalTaskParam rawData;
        private VmpCallback customPipeCallback;
        /**
         * Used only as taskUuid in the report.
         */
        private String uuid;

        AsyncTask(String urlPath, LocalTaskParam rawData,String uuid,VmpCallback customPipeCallback) {
            this.urlPath = urlPath;
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
        }

        @Override
        public void run(){
            String res = null;
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            // This object is sent both as the callback's "data" and, as a string, as the report's
            // executeResult. It starts empty, so it serialises as "{}" if no request was sent or
            // an exception was thrown.
            JSONObject callbackData = new JSONObject();
            String resMsg = "";
            // Starts as SUCCESS and is changed only on a failure path.
            int resCode = ErrorCode.SUCCESS.getKey();
            long startTime = System.currentTimeMillis();
            try {
                // This call is inside the try, so if it throws, the result is
                // ERROR_TASK_FAIL_UNKNOWN.
                TransceiverManager.getInstance().refreshNetworkInfo();
                CustomPipeReq customPipeReq = new CustomPipeReq(rawData.param);
                String requestData = customPipeReq.generatePostParam();
                // Null means no HTTP call is made, but the finally block still sends the callback
                // and the report.
                if (requestData == null) {
                    LogUtil.e("ENQSDK", "generate requestData failed");
                    resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    resMsg = "generate requestData failed";
                } else {
                    HttpUtil postClient = new HttpUtil();

                    //设置超时时间
                    postClient.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
                    // Connect timeout 3 s, read timeout 1 s.
                    postClient.setmReadTimeout(ConfigConsts.MAX_HTTPTIME);

                    // A null return means no response, which is reported as ERROR_HTTP_RESP_NULL,
                    // not as an exception.
                    res = postClient.post(urlPath, requestData);

                    if (res == null) {
                        resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                        resMsg = "no response from remote svr";
                        LogUtil.i("ENQSDK", "response:null");
                        // "result" is always present after a request, as "" when there is no
                        // response; it is absent if building the request failed or an exception
                        // was thrown.
                        callbackData.put("result","");
                    } else {
                        callbackData.put("result", res);
                        LogUtil.i("ENQSDK", String.format("response:%s", res));
                    }
                }

            } catch (Exception e) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
            } finally {
                // The finally block runs on every path, so each task sends one callback and one
                // report. This inner try keeps a failure in either of them from leaving run().
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    // "data" holds the object, so the callback nests it, e.g.
                    // {"localTaskApi":{"code":0,"msg":"","param":...,"data":{"result":"..."},"cmd":...}}.
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);

                    // With no callback, the notification is skipped but the report is still sent.
                    if (customPipeCallback != null)
                        customPipeCallback.notifySystemInfo(jsonData.toString());

                    // Covers the refresh, request building, HTTP call and callback.
                    long executeTime = System.currentTimeMillis() - startTime;

                    final HashMap<String, String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    // Always empty for this task.
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    // This is "{}" when no request was sent, and {"result":""} when the server
                    // gave no response.
                    msg.put("executeResult", callbackData.toString());

                    ReportBase.getInstance().report2Tdm("localTaskApi",  msg);
                } catch (Exception e) {
                    LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
