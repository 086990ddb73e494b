/*
 * Keeps one process-wide record of default-network changes. register attaches a callback that, on
 * every gain or loss, adds a timestamp and the access type from NetUtil.getNetworkState.
 * getNetworkChangeInfo then reports the entries inside a time window. Every method that touches
 * the lists or the callback field is synchronized, because the callbacks can arrive on a different
 * thread from register's.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.fensavio.transceiver.TransceiverManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 监听默认网络变化，记录每次变化的时间和新的接入类型
 */
public class NetworkChangeMonitor {
    private NetworkChangeMonitor() {
    }

    /**
     * Holder class: the instance is created on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class NetworkChangeMonitorInstance {
        private static final NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();
    }

    public static NetworkChangeMonitor getInstance() {
        return NetworkChangeMonitorInstance.INSTANCE;
    }

    /**
     * Parallel lists: index i in both describes one change; they only grow and are never cleared.
     */
    private final ArrayList<Long> changeTimes = new ArrayList<>();
    private final ArrayList<String> changeStates = new ArrayList<>();
    private ConnectivityManager.NetworkCallback callback = null;

    public synchronized void register() {
        final Context context = TransceiverManager.getInstance().getAppContext();
        // A second register while a callback is live does nothing, and the cloud-control switch
        // must be on at registration time.
        if (callback != null || context == null || !TransceiverManager.getInstance().getControlConfig().getNetChangeAvailable()) {
            return;
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                record(NetUtil.getNetworkState(context));
            }

            @Override
            public void onLost(Network network) {
                // The state is read when the loss is delivered, so it describes the network left
                // afterwards, such as NONE.
                record(NetUtil.getNetworkState(context));
            }
        };
        try {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(callback);
        } catch (Exception e) {
            // Cleared on failure so that a later register can try again.
            callback = null;
            LogUtil.e("ENQSDK", "[NetworkChangeMonitor.register] " + e.toString());
        }
    }

    public synchronized void unregister() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (callback == null || context == null) {
            return;
        }
        try {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(callback);
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "[NetworkChangeMonitor.unregister] " + e.toString());
        }
        // Cleared even if unregistering threw, so register can attach a fresh callback afterwards.
        callback = null;
    }

    private synchronized void record(String state) {
        changeTimes.add(System.currentTimeMillis());
        changeStates.add(state);
    }

    //时间窗口内的网络变化，没有则为""
    public synchronized String getNetworkChangeInfo(long startMs, long endMs) {
        StringBuilder info = new StringBuilder();
        for (int i = 0; i < changeTimes.size(); i++) {
            long time = changeTimes.get(i);
            // Both ends are inclusive: with changes at 1000 (WIFI) and 2500 (4G), the window from
            // 0 to 2000 gives "1000:WIFI;".
            if (time >= startMs && time <= endMs) {
                info.append(String.format(Locale.US, "%d:%s;", time, changeStates.get(i)));
            }
        }
        return info.toString();
    }
}
