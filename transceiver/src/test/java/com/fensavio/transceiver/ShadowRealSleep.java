/*
 * Replaces SystemClock.sleep in Robolectric runs with a real Thread.sleep, so code that sleeps
 * between socket waits actually pauses; an interrupt sets the flag again and returns early.
 */
package com.fensavio.transceiver;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's SystemClock.sleep only advances its fake clock; the SDK's detect threads wait on
 * real sockets, so on a phone the sleep is real.
 */
@Implements(SystemClock.class)
public class ShadowRealSleep {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
