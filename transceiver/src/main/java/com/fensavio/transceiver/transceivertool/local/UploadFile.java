/*
 * Checks that a requested file lies inside the app's own directory, then, on a pooled thread, asks
 * the SDK server for upload credentials, zips the file, sends it to the returned host and reports
 * the outcome. exceuteLocalTask runs checkParam at once and returns its error code, or success
 * once the work is queued. AsyncTask.run does the work and stops at the first failure, recording
 * it in resCode and resMsg. Its finally block always sends one JSON callback and one report,
 * whether the upload succeeds or fails. parseResp must succeed before the upload, because it is
 * what fills cosUrl and cosAccessCode.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.CustomPipeReq;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Holds no state of its own, so each call builds a separate AsyncTask and concurrent uploads share
 * no fields.
 */
public class UploadFile implements ILocalTask {

    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, final VmpCallback customPipeCallback)
    {

        // 参数检测
        int resCode = checkParam(extraData.param);
        // When validation fails no background task is started, so the caller gets only this code
        // and no callback.
        if(resCode != ErrorCode.SUCCESS.getKey()){
            return resCode;
        }

        String reqUrl = String.format("https://%s/%s", TransceiverManager.getInstance().baseUrl, ConfigConsts.UPLOADFILE_LOCATION);
        final AsyncTask asyncTask = new AsyncTask(reqUrl, extraData, uuid, customPipeCallback);
        // 放到应用程序公共线程池 执行
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        // Success here only means the task was queued. The real upload result arrives later
        // through notifySystemInfo and the report.
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String,String> extraData)
    {
        // 参数 filename 检测
        if(TransceiverManager.getInstance().getAppContext() == null){
            LogUtil.e("ENQSDK","please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if(extraData.get("filename") != null){
            // Rejects empty or one-character values such as "" or "a" with the same code as a
            // missing key.
            if(extraData.get("filename").length() < 2){
                LogUtil.e("ENQSDK","no filename");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            String canonicalName;
            try {
                // The canonical path resolves "." and ".." segments, so a path like
                // appDir/../other is checked where it really points rather than by its text.
                canonicalName = new File(extraData.get("filename")).getCanonicalPath();
            } catch (IOException e) {
                LogUtil.e("ENQSDK","invalid filename");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            //只能上传本应用目录下的数据
            if (!FileUtil.isInAppDir(TransceiverManager.getInstance().getAppContext(), canonicalName)) {
                LogUtil.e("ENQSDK","can not upload other app data");
                return ErrorCode.ERROR_PRIVATE_FILE.getKey();
            }

        }else{
            // A missing "filename" key gives the same error code as a value that is too short.
            LogUtil.e("ENQSDK","no filename");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }


    private static  class AsyncTask implements Runnable {

        private String urlPath;
        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customPipeCallback;
        /**
         * Starts as success and only the failure branches overwrite it, so a run that reaches the
         * end untouched reports success.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();
        /**
         * cosUrl and cosAccessCode are set only by parseResp and are read by the upload step that
         * follows it.
         */
        private String cosUrl;
        private String cosAccessCode;

        AsyncTask(String url, LocalTaskParam rawData, String uuid, VmpCallback customPipeCallback) {
            super();
            this.urlPath = url;
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
        }

        @Override
        public void run() {

            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            String resMsg = "";
            long startTime = System.currentTimeMillis();
            String filePath = rawData.param.get("filename");

            // The do-while(false) lets each failure branch use break to skip the remaining steps,
            // while the finally block still runs on every exit path.
            do{

                try {

                    //文件是否存在
                    if (!FileUtil.checkFileExsits(filePath)) {
                        LogUtil.e("ENQSDK","src file is not existed");
                        resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                        resMsg = "src file is not existed";
                        break;
                    }

                    // 1. 计算文件大小以及md5值，并组装上报数据拼接请求参数
                    HashMap<String, String> tmpReq = new HashMap<>(rawData.param);
                    tmpReq.put("filesize", String.valueOf(FileUtil.getFileSize(filePath)));
                    tmpReq.put("md5", CosSigUtil.getFileMD5(filePath));

                    // 刷新网络

                    TransceiverManager.getInstance().refreshNetworkInfo();
                    CustomPipeReq customPipeReq = new CustomPipeReq(tmpReq);
                    String requestData = customPipeReq.generatePostParam();

                    // A null from generatePostParam is treated as a bad request, and no network
                    // call is made.
                    if (requestData == null) {
                        LogUtil.e("ENQSDK","generate requestData failed");
                        resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                        resMsg = "generate requestData failed";
                        break;
                    }
                    LogUtil.i("ENQSDK",String.format("request remote server Data:%s",requestData));

                    // 2. 请求服务器获取上传凭证
                    HttpUtil postClient = new HttpUtil();
                    // The credential request uses a 3000 ms connect timeout and a 1000 ms read
                    // timeout; the upload below uses 3000 ms for both.
                    postClient.setmConnectTimeout(3000);
                    postClient.setmReadTimeout(1000);

                    String res = postClient.post(urlPath, requestData);

                    // 3.解析响应
                    if (res == null) {
                        LogUtil.e("ENQSDK","remote server response:null");
                        resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                        resMsg = "no response from remote svr";
                        break;
                    }
                    // 响应中含上传凭证，不记录内容
                    LogUtil.i("ENQSDK", String.format("remote server response length:%d", res.length()));

                    // A false result means the response was not valid JSON, had a nonzero code, or
                    // lacked usable credentials.
                    if (!parseResp(res)) {
                        LogUtil.e("ENQSDK","remote server invalid response");
                        resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                        resMsg = "invalid response";
                        break;
                    }

                    //上传文件打包， 文件路径 :[files目录]/ENQSDK/upload/uploadFile_[UUID].zip
                    String zipDirPath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), "ENQSDK/upload");

                    if (!FileUtil.createDirs(zipDirPath)) {
                        LogUtil.e("ENQSDK","create dir failed");
                        resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                        resMsg = "create dir failed";
                        break;
                    }
                    // The zip name includes the task uuid, so different tasks never share a
                    // temporary file.
                    String zipFilePath = String.format("%s/uploadFile_%s.zip", zipDirPath, uuid);

                    // An existing zip for this uuid aborts the task instead of being overwritten.
                    if (FileUtil.checkFileExsits(zipFilePath)) {
                        LogUtil.e("ENQSDK","zipfile has been existed");
                        resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                        resMsg = "create dir failed";
                        break;
                    }

                    if (!FileUtil.compress(filePath, zipFilePath)) {
                        LogUtil.e("ENQSDK","zipfile has been existed");
                        resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                        resMsg = "create dir failed";
                        break;
                    }

                    HttpUtil putClient = new HttpUtil();
                    putClient.setmReadTimeout(3000);
                    putClient.setmConnectTimeout(3000);

                    // putFile's result is read as follows: 0 means no response, 200 means success,
                    // and any other value is reported as a COS auth failure.
                    int uploadCode = putClient.putFile(cosUrl, cosAccessCode, zipFilePath);

                    //无论成功与否 删除压缩文件
                    FileUtil.deleteFile(zipFilePath);

                    if (uploadCode == 0) {
                        LogUtil.d("ENQSDK","cosServer resp is null");
                        resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                        resMsg = "cosServer resp is null";
                        break;
                    }else if (uploadCode != 200) {
                        LogUtil.e("ENQSDK","cosServer response: auth fail");
                        resCode = ErrorCode.ERROR_AUTH_COS.getKey();
                        resMsg = "cosServer response: auth fail";
                        break;
                    }else{
                        LogUtil.d("ENQSDK","uplod file to cos, ok");
                    }

                } catch (Exception ex) {
                    // Any unexpected exception becomes the generic task failure, with the
                    // exception text as the message.
                    resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                    resMsg = ex.toString();
                    LogUtil.e("ENQSDK",String.format("Exception:%s",ex.toString()));
                } finally {

                    //构建SystemInfo回调
                    try {
                        // The result goes into "data" as a string, while "code" holds the same
                        // value as a number. For example, success gives
                        // {"localTaskApi":{"code":S,"msg":"","data":{"result":"S"},...}}, where S
                        // is the success key.
                        callbackData.put("result", String.valueOf(resCode));
                        detailData.put("code", resCode);
                        detailData.put("msg", resMsg);
                        detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                        detailData.put("data", callbackData);
                        detailData.put("cmd", rawData.cmd);
                        jsonData.put("localTaskApi", detailData);

                        // The callback is optional, but the report below is sent either way.
                        if (null != customPipeCallback) {
                            customPipeCallback.notifySystemInfo(jsonData.toString());
                        }

                        // Measured from the start of run, so it covers hashing, both network
                        // calls, compression and upload.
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
                        msg.put("executeResult", callbackData.toString());

                        // 上报数据
                        ReportBase.getInstance().report2Tdm("localTaskApi",msg);

                    } catch (Exception ex) {
                        LogUtil.e("ENQSDK",String.format("Exception:%s",ex.toString()));
                        ex.printStackTrace();
                    }
                }

            }while(false);
        }

        /**
         * Succeeds only when the server code is 0 and both authCodes and cosHost are at least two
         * characters long. As a side effect it fills both credential fields, which may be partly
         * set when it returns false; run then stops before reading them.
         */
        private boolean parseResp(String resp) {
            if (resp == null) {
                return false;
            }
            try {
                TaskConfig respConfig = new TaskConfig();
                JSONObject respJson = new JSONObject(resp);
                if (!respConfig.parseJson(respJson)) {
                    return false;
                }
                if (respConfig.code != 0) {
                    return false;
                }

                cosAccessCode = respConfig.data.get("authCodes");
                cosUrl = respConfig.data.get("cosHost");

                if (cosAccessCode == null || cosAccessCode.length() < 2) {
                    return false;
                }
                if (cosUrl == null || cosUrl.length() < 2) {
                    return false;
                }

                cosUrl = String.format("https://%s", cosUrl);

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

    }

    /**
     * code starts at -1 so that a config which was never parsed can never pass parseResp's code ==
     * 0 check.
     */
    static class TaskConfig {
        int code = -1;
        String message = "";
        HashMap<String, String> data;

        TaskConfig() {
            data = new HashMap<String, String>();
        }

        /**
         * Needs an int "code", a string "errmsg" and an object "data"; a missing or mistyped one
         * makes it return false. Fields parsed before the failure keep their new values.
         */
        boolean parseJson(JSONObject jsonObj) {
            try {
                code = jsonObj.getInt("code");
                message = jsonObj.getString("errmsg");
                JSONObject dataJsonObj = jsonObj.getJSONObject("data");
                Iterator<String> it = dataJsonObj.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    // Null-valued keys are left out, so data.get returns null for them, and
                    // parseResp treats that as a missing credential.
                    if (!dataJsonObj.isNull(key)) {
                        data.put(key, dataJsonObj.getString(key));
                    }
                }
            } catch (JSONException e) {
                LogUtil.e("ENQSDK",e.toString());
                return false;
            }
            return true;
        }
    }

}
