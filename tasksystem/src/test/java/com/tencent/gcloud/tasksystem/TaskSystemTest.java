/*
 * Starts the SDK against a Backend on a free port, then checks report by report what the served
 * tasks produced, including the value the host callback returns.
 */
package com.tencent.gcloud.tasksystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.stubs.Backend;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.tdatamaster.tdm.TDataMaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskSystemTest {
    @Test
    public void startRunsEveryServedTaskAndReportsIt() throws Exception {
        Backend backend = new Backend("127.0.0.1", 0, new File("../stubs/keystore.p12"));
        backend.start();
        Application app = RuntimeEnvironment.getApplication();
        FileUtil.saveFile(FileUtil.getExFileDir(app) + "/transfer/report.txt", "transfer me");
        // add throws IllegalStateException if a fifth signal arrives while four are still queued.
        final BlockingQueue<String> signals = new ArrayBlockingQueue<>(4);
        TransceiverManager.getInstance().registerCallback(new VmpCallback() {
            @Override
            public int notifySystemInfo(String json) {
                signals.add(json);
                return 7;
            }
        });

        TaskSystem.Instance.init(app);
        TaskSystem.Instance.start("openid-1", "https://" + backend.getAddress());

        Map<String, String> init = TDataMaster.await("ENQ_sdk", 20000);
        assertNotNull(init);
        // Backend's getip answers with the caller's address; it holds no ':', so AutoInitTask
        // keeps it as IPv4 and reports it as client_addr.
        assertEquals("127.0.0.1", init.get("client_addr"));
        assertEquals("4", init.get("task_num"));
        Map<String, String> ping = TDataMaster.await("ENQ_ping", 20000);
        assertEquals("3", ping.get("rece_pkg"));
        assertEquals("{\"signalpipe\":\"game-signal-102\"}", signals.poll(20, TimeUnit.SECONDS));
        // 7 is the value the callback above returns.
        assertEquals("7", TDataMaster.await("ENQ_signalpipe", 20000).get("signal_result"));
        assertEquals("0", TDataMaster.await("ENQ_log", 20000).get("event_code"));
        assertTrue(new File(TDataMaster.binaryDir, "report_104").isFile());
        Map<String, String> logcat = TDataMaster.await("ENQ_logcat", "threads_status", "done", 20000);
        assertEquals("logcat_103", logcat.get("server_path"));
        backend.stop();
    }
}
