/*
 * Holds the parsed reply of a task config request: status code, message, ip and a list of
 * TaskConfigSub entries. parseJson reads the fields in order. A JSONException stops it and is only
 * logged, so fields read before the failure keep their new values and the rest keep their defaults
 * (code -1).
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//url下发的配置json解析
public class TaskConfig {
    public int code;
    public String message;
    public String ip;
    public List<TaskConfigSub> task;

    public TaskConfig(){
        code = -1;
        message = "";
        ip = "";
        task = new ArrayList<>();
    }

    /**
     * Appends to task instead of replacing it, so a second call adds duplicate entries. If an
     * element is not an object, the cast throws ClassCastException. A sub-entry whose parse
     * returned false is still added, with partial fields.
     */
    public void parseJson(JSONObject jsonObj) {
        try {
            code = jsonObj.getInt("code");

            message = jsonObj.getString("message");

            ip = jsonObj.getString("ip");


            JSONArray taskList = jsonObj.getJSONArray("task");

            for (int i = 0; i < taskList.length(); i++) {
                TaskConfigSub taskSub = new TaskConfigSub();
                taskSub.parseJson((JSONObject) taskList.get(i));

                task.add(taskSub);
            }
        }
        catch (JSONException e) {
            LogUtil.e("ENQSDK", e.toString());
        }
    }

}
