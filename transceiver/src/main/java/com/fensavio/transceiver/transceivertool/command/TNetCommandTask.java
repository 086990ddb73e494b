/*
 * Keeps one task's identity, input map, result map and outcome. Subclasses supply executeTask and
 * checkParamValid, and checkState, checkExecuteNum and checkPramaResult read or set status so that
 * a task can be ended FAILED. reportResult sends the result map under the task's type.
 */
package com.fensavio.transceiver.transceivertool.command;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * Base of every task that the task thread runs. The thread picks any task whose status is still
 * pending, so each task ends DONE or FAILED, at the latest after MAX_EXECUTE_COUNT runs.
 */
public abstract class TNetCommandTask {
    public String name;
    public String type;
    public String taskScene;
    public long taskID;
    public HashMap<String, String> data;
    public HashMap<String, String> result;
    public int status = TaskStatus.TODO.getKey();
    public int errorCode = ErrorCode.SUCCESS.getKey();

    private int executeNum = 0;

    public abstract void executeTask();

    public abstract boolean checkParamValid();

    //任务是否仍待执行
    public boolean checkState() {
        return status == TaskStatus.TODO.getKey() || status == TaskStatus.DOING.getKey() || status == TaskStatus.REDO.getKey();
    }

    //执行次数超过上限则任务失败
    public boolean checkExecuteNum() {
        // With MAX_EXECUTE_COUNT at N, calls 1 to N return true and call N+1 marks the task
        // FAILED; the log shows N, the runs already done, and errorCode is left as it was.
        executeNum++;
        if (executeNum > ConfigConsts.MAX_EXECUTE_COUNT) {
            LogUtil.e("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d executed %d times, so fail", taskID, executeNum - 1));
            status = TaskStatus.FAILED.getKey();
            return false;
        }
        return true;
    }

    //参数校验失败则任务失败
    public boolean checkPramaResult() {
        // On failure errorCode becomes 1002 and, when a result map exists, it is written as
        // event_code so the report carries the reason.
        if (!checkParamValid()) {
            LogUtil.e("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d invalid params:%s", taskID, data));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            if (result != null) {
                result.put("event_code", String.valueOf(errorCode));
            }
            return false;
        }
        return true;
    }

    public void reportResult() {
        // Tasks without a result map report nothing.
        if (result != null) {
            ReportBase.getInstance().report2Tdm(type, result);
        }
    }
}
