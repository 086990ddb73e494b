/*
 * Callbacks for delay, rate, combined and bandwidth results, each returning an int status.
 */
package com.fensavio.transceiver.transceivertool.local;

import java.util.ArrayList;

public interface NetworkInfoCallback {
    public int notifyDelayInfo(ArrayList<NetworkInfo> _netList);
    public int notifyRateInfo(NetworkInfo networkInfo);
    public int notifyDelayAndRateInfo(String info);
    public int notifyBandwidth(String bandwidth);
}
