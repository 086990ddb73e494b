/*
 * Opens a session against the backend at TransceiverManager.baseUrl. executeTask first fills the
 * manager's shared fields (localIp4 or localIp6, localDns4 or localDns6, randomUrl,
 * lastQueryTaskCloudTime). It then parses the task list into TaskConfig, stores each entry in
 * TaskCacheManager and hands a typed task to TransceiverManager.addTaskList. The constructor
 * presets every key of the result map so each report carries the same fields, and the finally
 * block fills them whatever the outcome.
 */
package com.fensavio.transceiver.transceivertool.command.autotask;

import android.util.Base64;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.command.detectnet.PingTask;
import com.fensavio.transceiver.transceivertool.command.pipeline.SignalPipeTask;
import com.fensavio.transceiver.transceivertool.command.syslog.SysLogTask;
import com.fensavio.transceiver.transceivertool.command.transferfile.TransferFileTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.json.TaskConfig;
import com.fensavio.transceiver.transceivertool.json.TaskConfigSub;
import com.fensavio.transceiver.transceivertool.json.TaskReq;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.TaskCacheManager;

import org.json.JSONObject;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * First task of every list: refreshes the network info, learns the client and local DNS
 * addresses, then fetches the server's task list and queues one task per entry, plus the cached
 * tasks that the answer did not hold.
 */
public class AutoInitTask extends TNetCommandTask {
    public AutoInitTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.taskScene = taskScene;
        // msg is copied into a new map, so later changes to the caller's map do not reach data.
        this.data = new HashMap<>();
        this.data.putAll(msg);
        this.result = new HashMap<>();
        this.result.put("taskScene", taskScene);
        this.result.put("taskid", String.valueOf(taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("client_addr", "");
        this.result.put("local_dns", "");
        this.result.put("task_num", "0");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        long executeTaskStart = System.currentTimeMillis();
        TransceiverManager manager = TransceiverManager.getInstance();
        manager.refreshNetworkInfo();
        // Both lookups only log on failure, so the task list is still fetched without them, and
        // their results are in the manager before any task is queued.
        queryClientIp(manager);
        queryLocalDns(manager);
        try {
            HttpUtil postClient = new HttpUtil();
            String res = postClient.post(url(ConfigConsts.TASK_LOCATION), new TaskReq(taskScene).generatePostParam());
            // Set even when the answer is null.
            manager.lastQueryTaskCloudTime = System.currentTimeMillis();
            if (res == null) {
                LogUtil.e("ENQSDK", "[AutoInitTask] task list response:null");
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                status = TaskStatus.FAILED.getKey();
                // The return still runs finally, so a null answer reports event_code 2001 with
                // task_num 0.
                return;
            }
            TaskConfig taskConfig = new TaskConfig();
            taskConfig.parseJson(new JSONObject(res));
            // Cloud control may have arrived after TransceiverManager.init ran the cache's init.
            TaskCacheManager.getInstance().init();
            // servedIds only filters the cached tasks: a cached id that the answer also holds is
            // not queued again, but every entry of the answer is queued, repeats included.
            // Example: three served entries of known types plus one cached id absent from them
            // give task_num 4.
            HashSet<Long> servedIds = new HashSet<>();
            int taskNum = 0;
            for (TaskConfigSub sub : taskConfig.task) {
                servedIds.add(sub.taskID);
                TaskCacheManager.getInstance().addTaskCache(String.valueOf(sub.taskID), sub);
                taskNum += queueTask(sub);
            }
            ArrayList<TaskConfigSub> cached = TaskCacheManager.getInstance().getAllTask();
            if (cached != null) {
                for (TaskConfigSub sub : cached) {
                    if (!servedIds.contains(sub.taskID)) {
                        taskNum += queueTask(sub);
                    }
                }
            }
            result.put("task_num", String.valueOf(taskNum));
            // A nonzero code in the answer still queues and counts its tasks, but this task ends
            // FAILED with 2002.
            errorCode = taskConfig.code == 0 ? ErrorCode.SUCCESS.getKey() : ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
            status = taskConfig.code == 0 ? TaskStatus.DONE.getKey() : TaskStatus.FAILED.getKey();
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "[AutoInitTask] " + e.toString());
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            status = TaskStatus.FAILED.getKey();
        } finally {
            // A null value is reported as "".
            result.put("client_addr", manager.localIp4 != null ? manager.localIp4 : manager.localIp6);
            result.put("local_dns", manager.localDns4 != null ? manager.localDns4 : manager.localDns6);
            result.put("event_code", String.valueOf(errorCode));
            // The time also covers the getip and DNS queries, not only the list request.
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - executeTaskStart));
        }
    }

    private String url(String location) {
        return String.format("https://%s/%s", TransceiverManager.getInstance().baseUrl, location);
    }

    //服务器看到的客户端地址
    private void queryClientIp(TransceiverManager manager) {
        String ip = new HttpUtil().get(url(ConfigConsts.V6IP_LOCATION));
        if (ip == null || ip.trim().isEmpty()) {
            LogUtil.e("ENQSDK", "[AutoInitTask] getip response:null");
            return;
        }
        ip = ip.trim();
        if (ip.contains(":")) {
            manager.localIp6 = ip;
        } else {
            manager.localIp4 = ip;
        }
    }

    //本地DNS：解析随机域名后向服务器查询DNS出口地址
    private void queryLocalDns(TransceiverManager manager) {
        try {
            // A fresh UUID label makes each lookup ask for a name not asked for before.
            manager.randomUrl = String.format("%s.%s", CosSigUtil.getUUID(), ConfigConsts.LDNS_DOMAIN);
            // The address found is not used; if the name does not resolve, getByName throws and
            // the server is never asked.
            InetAddress.getByName(manager.randomUrl);
            String res = new HttpUtil().get(String.format(Locale.getDefault(), "%s?domain=%s", url(ConfigConsts.LDNS_LOCATION),
                    Base64.encodeToString(manager.randomUrl.getBytes(), Base64.NO_WRAP)));
            if (res == null) {
                LogUtil.e("ENQSDK", "[AutoInitTask] local dns response:null");
            } else if (InetAddress.getByName(res.trim()) instanceof Inet6Address) {
                manager.localDns6 = res.trim();
            } else {
                manager.localDns4 = res.trim();
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "[AutoInitTask] local dns failed:" + e.toString());
        }
    }

    private int queueTask(TaskConfigSub sub) {
        // Types match case-insensitively; a missing or unknown type is logged and returns 0, so
        // that entry is neither queued nor counted in task_num.
        String msgType = sub.msg.get("type");
        TNetCommandTask task;
        if ("ping".equalsIgnoreCase(msgType)) {
            task = new PingTask(sub.name, sub.taskID, msgType, sub.msg, taskScene);
        } else if ("log".equalsIgnoreCase(msgType)) {
            task = new TransferFileTask(sub.name, sub.taskID, msgType, sub.msg, taskScene);
        } else if ("logcat".equalsIgnoreCase(msgType)) {
            task = new SysLogTask(sub.name, sub.taskID, msgType, sub.msg, taskScene);
        } else if ("signalpipe".equalsIgnoreCase(msgType)) {
            task = new SignalPipeTask(sub.name, sub.taskID, msgType, sub.msg, taskScene);
        } else {
            LogUtil.e("ENQSDK", String.format(Locale.getDefault(), "[AutoInitTask] TaskId=%d unknown type:%s", sub.taskID, msgType));
            return 0;
        }
        TransceiverManager.getInstance().addTaskList(-1, task);
        return 1;
    }

    @Override
    public boolean checkParamValid() {
        // baseUrl must not be null here, or length throws.
        return TransceiverManager.getInstance().baseUrl.length() > 0;
    }
}
