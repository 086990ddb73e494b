package com.fensavio.transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    @Test
    public void initByXidThenOpenSDKLogFillsTheLogFile() {
        Context context = RuntimeEnvironment.getApplication();
        TransceiverManager manager = TransceiverManager.getInstance();
        manager.initByXid("xid-1", "https://127.0.0.1", context);
        assertEquals("127.0.0.1", manager.baseUrl);

        manager.openSDKLog();
        LogUtil.i("ENQSDK", "marker line");
        String log = FileUtil.getStringFromFile(new File(manager.getExFileDir(), "ENQSDK/enq.log").getPath());
        assertTrue(log, log.contains("marker line"));
        LogUtil.closeAllLogMode();
    }
}
