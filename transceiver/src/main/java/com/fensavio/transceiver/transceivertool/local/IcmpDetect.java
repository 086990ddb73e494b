/*
 * Runs an ICMP ping as a local task. checkParam validates the param map and stores host, count,
 * size, timeout and interval in this object's fields. exceuteLocalTask then hands an AsyncTask to
 * the cached thread pool, and the task reads those shared fields when it runs. The task resolves
 * the host on a side thread, calls the native ping with a buffer of size bytes, and turns the
 * semicolon-separated times it gets back into min, max, average and loss figures. Its finally
 * block sends the JSON result to the callback and reports it, so checkParam must succeed before
 * the task is queued.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.cpp.NativeManager;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONObject;

public class IcmpDetect implements ILocalTask {

    String host = "";
    /**
     * The default of 3 lasts only until checkParam runs: a map without "count" gets "1" written
     * into it, so after a successful check this field is 1.
     */
    int count = 3;
    /**
     * This default is likewise replaced, by 16, when the map has no "size".
     */
    int size = 32;
    /**
     * Timeout and interval keep these defaults when their map value is missing, unparsable or out
     * of range.
     */
    int timeout = 1000;
    int interval = 10;

    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        // Validation fills the fields that the worker reads, so it must run first; any non-success
        // code is returned and nothing is queued.
        int paramCode = checkParam(extraData.param);
        if(paramCode != ErrorCode.SUCCESS.getKey()) {
            return paramCode;
        }
        AsyncTask asyncTask = new AsyncTask(extraData, uuid, customPipeCallback);
        // Success is returned as soon as the task is queued; the ping outcome arrives later, only
        // through the callback and the report.
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        if(TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("ENQSDK","please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if(extraData == null) {
            LogUtil.e("ENQSDK","extraData is null");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // Hosts shorter than four characters are rejected: "a.b" fails while "a.bc" passes.
        if(extraData.get("host") == null || extraData.get("host").length() < 4) {
            LogUtil.e("ENQSDK","invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        host = extraData.get("host");

        try {
            if(!extraData.containsKey("count")) {
                // A missing count is written back into the caller's map as "1", so the parse below
                // always has a value.
                extraData.put("count", "1");
            }
            int count = Integer.parseInt(extraData.get("count"));
            // The accepted range is 1 to 200 inclusive; a non-number throws NumberFormatException
            // and reaches the catch with the same error.
            if(count > 200 || count < 1) {
                LogUtil.e("ENQSDK","invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.count = count;
        }catch (Exception e){
            LogUtil.e("ENQSDK","invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            if (!extraData.containsKey("size")) {
                extraData.put("size", String.valueOf(16));
            }
            int size = Integer.parseInt(extraData.get("size"));
            // Payload size must be 16 to 1472 inclusive; an absent key means 16.
            if (size > 1472 || size < 16) {
                LogUtil.e("ENQSDK", "invalid size");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.size = size;
        }catch (Exception e){
            LogUtil.e("ENQSDK","invalid size");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        //get timeout, 默认1秒
        try {
            // A missing key makes parseInt(null) throw, which is caught and leaves the field
            // unchanged; only values strictly between 1 and 1000 are taken, so 1000 itself keeps
            // the default.
            int timeout = Integer.parseInt(extraData.get("timeout"));
            if(timeout < 1000 && timeout > 1){
                this.timeout = timeout;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //get interval, 默认10毫秒
        try {
            int interval = Integer.parseInt(extraData.get("interval"));
            // The same pattern applies here: only 2 to 1499 replace the 10 ms default, and
            // anything else is ignored rather than rejected.
            if(interval < 1500 && interval > 1){
                this.interval = interval;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Worker that performs one ping and delivers its outcome; resCode starts as success and each
     * failure path overwrites it.
     */
    private class AsyncTask implements Runnable {
        private LocalTaskParam rawData;
        private VmpCallback customCallback;
        private String uuid;
        private InetAddress targetIp;
        private int resCode =  ErrorCode.SUCCESS.getKey();


        AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback customCallback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customCallback = customCallback;
        }

        @Override
        public void run() {
            String resMsg = "";
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            long startTime = System.currentTimeMillis();

            try {
                //获取网络信息
                TransceiverManager.getInstance().refreshNetworkInfo();

                //目标地址解析
                Thread domain2ip = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Resolution runs on its own thread so that a slow lookup cannot hold
                            // this worker beyond the fixed wait below.
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                domain2ip.start();
                // This always waits a flat 2 seconds, even when resolution finishes sooner; a
                // thread still running, or a failed lookup that leaves targetIp null, counts as a
                // DNS error.
                Thread.sleep(2000);
                if(domain2ip.isAlive() || targetIp == null) {
                    LogUtil.e("ENQSDK", "parse host timeout or failed");
                    resCode =  ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    resMsg = "detect failed response:null";
                    // Returning here still runs the finally block, so the callback and report go
                    // out with the DNS error code and an empty data object.
                    return;
                }

                byte data[] = new byte[size];
                // The native ping gets the resolved address text and a zero-filled buffer of size
                // bytes; its reply is parsed below as a semicolon-separated list of times.
                String res = NativeManager.getInstance().ping(targetIp.getHostAddress(), data, count, interval, timeout);
                if (res == null) {
                    String tip = "detect failed response:null";
                    LogUtil.e("ENQSDK", tip);
                    resCode =  ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = tip;
                    return;
                }

                float minTime = 0;
                float maxTime = 0;
                float avgTime = 0;
                float sumTime = 0;
                int recve = 0;
                int loss = 0;

                for (String item: res.split(";")) {
                    // Empty pieces and "-1.000" entries are skipped as replies not received, so
                    // they count toward loss but not toward the times.
                    if (item.length() < 1 || item.compareToIgnoreCase("-1.000") == 0) {
                        continue;
                    }
                    float t = Float.parseFloat(item);

                    recve++;
                    // Zero doubles as "no minimum yet", so the first parsed time always becomes
                    // the minimum.
                    if (minTime > t || minTime == 0) {
                        minTime = t;
                    }
                    if (maxTime < t) {
                        maxTime = t;
                    }
                    sumTime += t;
                }
                if(recve != 0) {
                    // With no replies the average stays 0 instead of dividing by zero.
                    avgTime = sumTime / recve;
                }
                if(count != 0) {
                    // Loss is an integer percentage truncated toward zero: count 3 with 2 replies
                    // gives (3-2)*100/3 = 33, reported as "33.0".
                    loss = (count - recve) * 100 / count;
                }

                callbackData.put("ip", targetIp.getHostAddress());
                // raw_info keeps every entry, including the -1.000 ones, with the semicolons
                // turned into spaces.
                callbackData.put("raw_info", res.replaceAll(";", " ").trim());
                callbackData.put("min_rtt", String.valueOf(minTime));
                callbackData.put("max_rtt", String.valueOf(maxTime));
                callbackData.put("avg_rtt", String.valueOf(avgTime));
                callbackData.put("pkg_loss_rate", String.valueOf((float) loss));
                callbackData.put("send_pkg", String.valueOf(count));
                callbackData.put("rece_pkg", String.valueOf(recve));

                LogUtil.i("ENQSDK", String.format("remote server response:%s", res));

            } catch (Exception e) {
                // Any exception, including a malformed time in Float.parseFloat, becomes the
                // unknown-failure code with the exception text as msg.
                resCode =  ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("ENQSDK", String.format("Exceptin:%s\n", e.toString()));
            } finally {
                //结果回调
                try{
                    // The envelope is {"localTaskApi": {code, msg, param, data, cmd}}; data holds
                    // only the keys that were filled before any failure.
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    if(customCallback != null) {
                        customCallback.notifySystemInfo(jsonData.toString());
                    }

                    //上报
                    long taskExecuteTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(taskExecuteTime));
                    msg.put("executeResult", callbackData.toString());
                    // The report is sent even when no callback was given; any failure while
                    // building or sending it is only logged.
                    ReportBase.getInstance().report2Tdm("localTaskApi",  msg);
                }catch (Exception e) {
                    LogUtil.e("ENQSDK", String.format("Exceptin:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

    }
}
