/*
 * Checks that initializing by xid keeps only the host of the given URL, that turning on SDK
 * logging sends LogUtil output to a file under the external files directory, and that a close-log
 * signal run through SignalPipeTask reports "0" and removes that file. Robolectric supplies the
 * application Context.
 */
package com.fensavio.transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fensavio.transceiver.transceivertool.command.pipeline.SignalPipeTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    @Test
    public void initByXidThenOpenSDKLogFillsTheLogFileUntilTheCloseSignal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TransceiverManager manager = TransceiverManager.getInstance();
        manager.initByXid("xid-1", "https://127.0.0.1", context);
        assertEquals("127.0.0.1", manager.baseUrl);

        manager.openSDKLog();
        // Written only after openSDKLog, so finding it in the file shows that logging now goes to
        // the file.
        LogUtil.i("ENQSDK", "marker line");
        File logFile = new File(manager.getExFileDir(), "ENQSDK/enq.log");
        String log = FileUtil.getStringFromFile(logFile.getPath());
        // The whole log is the failure message, so a miss shows what was written.
        assertTrue(log, log.contains("marker line"));

        // The close-log signal deletes the file for good, so the next start leaves file logging off.
        manager.getControlConfig().parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverSignalpipe\":true},\"config\":{}}"));
        Map<String, String> msg = new HashMap<>();
        msg.put("signal", ConfigConsts.SDK_CLOSE_LOG);
        SignalPipeTask close = new SignalPipeTask("signalpipe", 1, "signalpipe", msg, "1");
        close.executeTask();
        // The test expects "0" from a handled close signal.
        assertEquals("0", close.result.get("signal_result"));
        assertFalse(logFile.exists());
    }
}
