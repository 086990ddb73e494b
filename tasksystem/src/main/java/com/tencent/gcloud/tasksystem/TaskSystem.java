/*
 * Keeps an Android context from init and, on start, hands it with an openid and base URL to the
 * shared TransceiverManager, then starts it.
 */
package com.tencent.gcloud.tasksystem;

import android.content.Context;

import com.fensavio.transceiver.TransceiverManager;

public class TaskSystem {
    public static TaskSystem Instance = new TaskSystem();

    private Context mContext = null;

    public void init(Context ctx) {
        mContext = ctx;
    }

    /**
     * Call init first, or mContext is still null when it is passed on here.
     */
    public void start(String openid, String baseUrl) {
        TransceiverManager.getInstance().init(openid, baseUrl, mContext);
        TransceiverManager.getInstance().start();
    }
}
