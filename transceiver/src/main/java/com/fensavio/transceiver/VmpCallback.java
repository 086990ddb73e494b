/*
 * The int returned reaches the reports, as signal_result for a signal pipe.
 */
package com.fensavio.transceiver;

/**
 * Implemented by the host app; receives signal pipe, local task and monitor results as JSON text.
 */
public interface VmpCallback {
    int notifySystemInfo(String json);
}
