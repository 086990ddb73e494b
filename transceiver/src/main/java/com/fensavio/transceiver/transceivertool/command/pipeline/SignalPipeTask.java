/*
 * Runs one downlink signal command and fills a report map with its outcome. The constructor copies
 * the request parameters and seeds the report with empty fields; checkParamValid checks those
 * parameters; executeTask dispatches on the "signal" value. Two reserved signals switch the SDK's
 * file-backed debug log mode on or off. Any other signal goes as JSON to the callback registered
 * on TransceiverManager. The task's status, errorCode and result fields are the state the caller
 * reads back.
 */
package com.fensavio.transceiver.transceivertool.command.pipeline;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SignalPipeTask extends TNetCommandTask {
    /**
     * Copies dataJson into a new map, so the sensitiveInfo default added later never changes the
     * caller's map. Every report key is seeded with an empty string, so all keys exist even when
     * executeTask returns early.
     */
    public SignalPipeTask(String name, long taskID, String type, Map<String, String> dataJson, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        //请求参数
        this.data = new HashMap<>();
        this.data.putAll(dataJson);
        //上报的结果参数
        this.result  = new HashMap<>();
        this.result.put("taskScene",taskScene);
        this.result.put("taskid", String.valueOf(taskID));
        // Each task instance gets its own event_id when it is built, not when it runs.
        this.result.put("event_id",CosSigUtil.getUUID());
        this.result.put("event_type",name);
        this.result.put("client_addr","");
        this.result.put("network_type","");
        this.result.put("signal_name","");
        this.result.put("signal_time","");
        this.result.put("signal_result","");
        this.result.put("event_code","");
        this.result.put("event_total_time","");
    }

    @Override
    public void executeTask() {

        long executeTaskStart = System.currentTimeMillis();
        LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s: msg=%s,startTimeStamp=%d", taskID, "Begin",data.toString(),executeTaskStart));

        // This return comes before the try block, so the finally block never runs. The report
        // keeps event_code and event_total_time as empty strings here.
        if (!TransceiverManager.getInstance().getControlConfig().getSignalpipeAvailable()) {
            LogUtil.d("ENQSDK", "[SignalPipeTask.executeTask] failed,callback func is closed");
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            return;
        }

        long callbackStart;
        JSONObject jsonData = null;
        int callbackExecuteRes;
        // Returns inside this try still pass through finally. So the OS-version and missing-signal
        // failures do get event_code and total time recorded, but client_addr, network_type and
        // signal_name stay empty.
        try {
            //OS版本检查
            if (!checkOSVerion()) {
                LogUtil.e("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s", taskID, "Failed: CheckOSVerion fail"));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode =  ErrorCode.ERROR_OSVERSION_UNSUPPORT.getKey();
                return;
            }

            // 参数检查
            String signalCtx = data.get("signal");
            // A missing signal is reported with the auth-decrypt error code.
            if (signalCtx == null) {
                LogUtil.e("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s", taskID, "Failed: CheckContext fail"));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode =  ErrorCode.ERROR_AUTH_DECRYPT.getKey();
                return;
            }
            //检测信令，是否为sdk开启或关闭日志模式
            if (signalCtx.compareToIgnoreCase(ConfigConsts.SDK_OPEN_LOG)==0) {
                // compareToIgnoreCase returning 0 means the two strings are equal ignoring case,
                // so any casing of SDK_OPEN_LOG picks this branch.
                LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s", taskID, "signalCtx=" + signalCtx + ":sdk openSDKLogMode execute begin "));
                callbackStart = System.currentTimeMillis();
                callbackExecuteRes = openSDKLogMode();
                result.put("signal_time", String.valueOf(System.currentTimeMillis() - callbackStart));
                LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s", taskID, "signalCtx=" + signalCtx + ":sdk openSDKLogMode execute end "));
                // The helper's own code goes only into signal_result. errorCode is SUCCESS even
                // when the helper returned an IO or init error.
                result.put("signal_result", String.valueOf(callbackExecuteRes));
                this.errorCode =  ErrorCode.SUCCESS.getKey();
            } else if (signalCtx.compareToIgnoreCase(ConfigConsts.SDK_CLOSE_LOG) == 0) {
                LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s", taskID, "signalCtx=" + signalCtx + ":sdk closeSDKLogMode execute begin "));
                callbackStart = System.currentTimeMillis();
                callbackExecuteRes = closeSDKLogMode();
                result.put("signal_time", String.valueOf(System.currentTimeMillis() - callbackStart));
                LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s", taskID, "signalCtx=" + signalCtx + ":sdk closeSDKLogMode execute end "));
                result.put("signal_result", String.valueOf(callbackExecuteRes));
                this.errorCode =  ErrorCode.SUCCESS.getKey();
            } else {
                // With no callback registered, the task still reaches status DONE below. It
                // reports signal_time "0" and ERROR_PROCESS_NO_CMD both as signal_result and as
                // errorCode.
                if (TransceiverManager.getInstance().signalPipeCallback == null) {
                    LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s", taskID, "Fail:game callback unregisted "));
                    result.put("signal_time", "0");
                    result.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr());
                    this.errorCode =  ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
                }else {
                    //执行业务侧注册的回调接口
                    LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s", taskID, "signalCtx=" + signalCtx + ":game callback execute begin "));
                    callbackStart = System.currentTimeMillis();
                    // The callback receives a JSON string of the form {"signalpipe": <signal>}.
                    // The int it returns becomes signal_result.
                    jsonData = new JSONObject();
                    jsonData.put("signalpipe", signalCtx);
                    callbackExecuteRes = TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonData.toString());
                    result.put("signal_time", String.valueOf(System.currentTimeMillis() - callbackStart));
                    LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s", taskID, "signalCtx=" + signalCtx + ":game callback execute end "));
                    result.put("signal_result",String.valueOf(callbackExecuteRes));
                    this.errorCode =  ErrorCode.SUCCESS.getKey();
                }
            }

            // These fields are set only on paths that get past the three-way dispatch without
            // returning or throwing.
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("signal_name", signalCtx);
            this.status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode =  ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d"+" %s", taskID, "Fail:" + e.toString() + " "));
        } finally {
            LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d" + " %s", taskID, "End "));
            // Records whatever errorCode holds at this point, whether it came from success or from
            // a failure path above.
            result.put("event_code",String.valueOf(errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            result.put("event_total_time",String.valueOf(executeTaskEnd-executeTaskStart));
        }
    }

    //检查收到的下发参数
    @Override
    public boolean checkParamValid() {
        // The "type" key must be present, though its value may be null. The signal must be 1 to
        // 1024 characters, so a 1025-character signal is rejected. An absent or null sensitiveInfo
        // is replaced with an empty string, which changes data as a side effect.
        if (data == null ) {
            return false;
        }

        if (!data.containsKey("type")) {
            return false;
        }

        if (!data.containsKey("signal") || data.get("signal") == null || data.get("signal").length() < 1 || data.get("signal").length() > 1024) {
            return false;
        }
        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo","");
        }

        return true;
    }

    //检测系统版本是否支持，5.0以下不支持日志模式切换
    private boolean checkOSVerion() {

        boolean result = false;
        // LOLLIPOP is API level 21. Any lower level makes executeTask fail with
        // ERROR_OSVERSION_UNSUPPORT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {       //5.0及以上
            result = true;
        }

        return result;
    }

    //开启sdk日志模式
    private int openSDKLogMode() {

        //SDK层获取Context
        Context context = TransceiverManager.getInstance().getAppContext();
        // Returns an error code instead of throwing. executeTask stores it as signal_result.
        if (context == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        try {
            //在设备上创建存储日志信息的文件
            String appExFilesDir = FileUtil.getExFileDir(context);
            // The log file path is <external files dir>/ENQSDK/<DEBUG_LOG_FILE>. The directory is
            // created before the file, and closeSDKLogMode builds the same path, so the two must
            // stay in step.
            String logFilePath = String.format("%s/ENQSDK/%s", appExFilesDir, ConfigConsts.DEBUG_LOG_FILE);
            FileUtil.createDirs(String.format("%s/ENQSDK/", appExFilesDir));
            FileUtil.createFile(logFilePath);
           // Verbose logging is switched on only if checkDebugLogFile accepts the file. Otherwise
           // the method still falls through to return SUCCESS.
           if (LogUtil.checkDebugLogFile(logFilePath)) {
                LogUtil.d("ENQSDK", "found log file. logfile path: " + logFilePath);
                LogUtil.setLevel(Log.VERBOSE);
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", e.toString());
            return  ErrorCode.ERROR_SYSTEM_IO.getKey();
        }

        LogUtil.i("ENQSDK", "开启SDK日志模式成功");


        return ErrorCode.SUCCESS.getKey();
    }

    //关闭sdk日志模式
    private int closeSDKLogMode() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        try {
            String appExFilesDir = FileUtil.getExFileDir(context);
            // Same path as in openSDKLogMode, so this deletes the file that method created.
            String logFilePath = String.format("%s/ENQSDK/%s", appExFilesDir, ConfigConsts.DEBUG_LOG_FILE);
            File logfile = new File(logFilePath);
            //如果logfile文件存在，删除logfile文件
            if(logfile.exists())
            {
                // The result of delete is only logged. closeAllLogMode runs even if the deletion
                // failed or the file never existed.
                LogUtil.v("ENQSDK", String.valueOf(logfile.delete()));
            }
            LogUtil.closeAllLogMode();
            // Calls android.util.Log directly, so this line reaches logcat whatever level LogUtil
            // is left at.
            Log.i("ENQSDK", "关闭SDK日志模式成功");

        } catch (Exception e) {
            LogUtil.e("ENQSDK", e.toString());
            return  ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

}
