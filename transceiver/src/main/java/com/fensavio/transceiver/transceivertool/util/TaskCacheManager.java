/*
 * Keeps up to ten task configurations in a private SharedPreferences file, keyed by task id and
 * stored as JSON. init must run first: it turns caching on only when the control config allows it,
 * and it opens the store only when an app context exists. Until then every method returns early,
 * and getAllTask returns null. Only tasks of type "1" with a new id are added. getAllTask parses
 * each entry and returns those whose release time plus the storage time is still ahead, deleting
 * expired, empty or unparsable ones.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.json.TaskConfigSub;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 任务缓存管理，封装，SharedPreferences管理本地任务
 *
 */
public class TaskCacheManager {
    private final static String TAG = "ENQSDK";
    private TaskCacheManager()
    {
    }

    //单例模式中持有唯一的TaskCacheManager实例
    private static class TaskLocalManagerInstance
    {
        private static final TaskCacheManager INSTANCE = new TaskCacheManager();
    }
    //获取单例
    public static TaskCacheManager getInstance()
    {
        return TaskLocalManagerInstance.INSTANCE;
    }


    private boolean cacheAvailable = false;
    private SharedPreferences mContextSp;
    private SharedPreferences.Editor mSpEditor;
    /**
     * Stored in seconds and multiplied by 1000 in getAllTask, because release time is compared
     * with milliseconds. The default of 259200 is three days.
     */
    private long expiredTime = 3600*24*3; //default

    /**
     * 初始化本地缓存配置
     *
     */
    public void init() {

        if (TransceiverManager.getInstance().getControlConfig().getTaskCacheAvailable()) {
            cacheAvailable =true;
            expiredTime = TransceiverManager.getInstance().getControlConfig().getTaskStorageTime();


        }
        // With a null context, cacheAvailable stays true but the store stays null, which is why
        // each method also checks the preferences and editor.
        if (TransceiverManager.getInstance().getAppContext() != null && cacheAvailable) {
            //用于将数据存到本地文件，即为SharedPreferences，适合用于保存软件配置参数
            mContextSp = TransceiverManager.getInstance().getAppContext().getSharedPreferences("enqTaskList", Context.MODE_PRIVATE);
            mSpEditor = mContextSp.edit();
        }
    }


    /**
     * 添加taskid到缓存列表
     *
     */
    public void addTaskCache(String taskId, TaskConfigSub taskDetail) {

        if (!cacheAvailable ) {
            return;
        }
        if (mSpEditor == null) {
            return;
        }
        // Once ten entries exist, new tasks are dropped rather than replacing older ones.
        if (mContextSp.getAll().size() >= 10) {
            return;
        }
        if (taskDetail == null || (taskDetail.taskType.compareToIgnoreCase("1") != 0 )) {
            return;
        }
        // An existing id is kept unchanged, so adding it again does not refresh its JSON or
        // release time.
        if (mContextSp.contains(taskId)) {
            return;
        }
        mSpEditor.putString(taskId,taskDetail.generateJsonString());
        mSpEditor.commit();
    }

    /**
     * 删除taskId
     */
    public void delTask(String taskId) {
        if (!cacheAvailable || mSpEditor == null || mContextSp == null) {
            return;
        }
        if (mContextSp.contains(taskId)) {
            mSpEditor.remove(taskId);
            mSpEditor.commit();
            return;
        }
        return;
    }

    /**
     * 获取所有的本地有效任务
     *
     */
    public ArrayList<TaskConfigSub> getAllTask() {
        if (!cacheAvailable || mContextSp == null || mSpEditor == null) {
            return null;
        }

        long currentTime = System.currentTimeMillis();
        String key;
        String value;
        TaskConfigSub tmpTask;
       ArrayList<TaskConfigSub> retTask = new ArrayList<>();
        JSONObject tmpJson;
        for (String keyStr : mContextSp.getAll().keySet()) {
            key = keyStr;
            value = mContextSp.getString(key,"");
            if (value.length() < 1) {
                delTask(key);
                continue;
            }

            try {
                tmpTask =  new TaskConfigSub();
                tmpJson = new JSONObject(value);
                if (tmpTask.parseJson(tmpJson)) {
                    // Example: with the default 259200 seconds, a task released at time T is
                    // returned until T + 259,200,000 ms and deleted after that.
                    if (tmpTask.releaseTime + expiredTime * 1000 > currentTime ) {
                        retTask.add(tmpTask);
                    }else {
                        delTask(key);
                    }
                }else {
                    delTask(key);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return retTask;
    }
}
