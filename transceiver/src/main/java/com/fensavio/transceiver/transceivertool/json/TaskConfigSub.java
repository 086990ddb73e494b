/*
 * Parses one task entry: id, name, release time and the msg object, flattened into a string map.
 * On success the whole object is kept for generateJsonString. A missing releaseTime is filled with
 * the current time and written back into the object. A JSONException is logged and yields false.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

//Task的msg解析类
public class TaskConfigSub {
    public long taskID;
    public String name;
    public String taskType;
    public long releaseTime;
    /**
     * Keys with null values are skipped. Other values go in as strings via getString.
     */
    public HashMap<String,String> msg;
    public JSONObject rawObj;

    public TaskConfigSub(){
        taskType = "";
        msg = new HashMap<>();
    }

    public boolean parseJson(JSONObject jsonObj) {
        try {
            taskID = jsonObj.getLong("taskID");
            name = jsonObj.getString("name");

            //如果服务器未下发任务下发时间,则本地赋值时间
            if(!jsonObj.has("releaseTime")) {
                releaseTime = System.currentTimeMillis();
                // Writing the value back means rawObj, and so generateJsonString, carries the same
                // time that was assigned here.
                jsonObj.put("releaseTime",releaseTime);
            }else {
                releaseTime = jsonObj.getLong("releaseTime");
            }

            JSONObject msgJsonObj = jsonObj.getJSONObject("msg");

            Iterator<String> it = msgJsonObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (!msgJsonObj.isNull(key)){
                    msg.put(key, msgJsonObj.getString(key));
                    // The key is matched case-insensitively. If several keys differ only in case,
                    // the last one iterated wins.
                    if(key.compareToIgnoreCase("taskType")==0){
                        taskType = msgJsonObj.getString(key);
                    }
                }
            }

            // Set only on success, so after a failed parse generateJsonString returns null while
            // msg may already be partly filled. This keeps the caller's object, including the
            // added releaseTime.
            rawObj = jsonObj;

            return true;

        }
        catch (JSONException e) {
            LogUtil.e("ENQSDK", e.toString());
            return false;
        }
    }

    public String generateJsonString(){
        if(rawObj!=null){
            return rawObj.toString();
        }
        return null;
    }
}
