/*
 * Checks the parsing and parameter rules of the config classes and tasks, plus a few utilities.
 * Config objects and tasks are built directly, and their parseJson or checkParamValid results are
 * asserted; some tasks are also executed inline. Only the folder-splitting upload goes through
 * addTaskList and start, and its TDataMaster reports are awaited. Before each test, setUp
 * re-initializes the manager with a loopback base URL.
 */
package com.fensavio.transceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensavio.transceiver.stubs.ProbeServers;
import com.fensavio.transceiver.transceivertool.command.detectnet.PingTask;
import com.fensavio.transceiver.transceivertool.command.syslog.SysLogTask;
import com.fensavio.transceiver.transceivertool.command.transferfile.TransferFileTask;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.json.ControlConfig;
import com.fensavio.transceiver.transceivertool.json.IcmpConfig;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.json.QosConfig;
import com.fensavio.transceiver.transceivertool.json.TaskConfigSub;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;
import com.fensavio.transceiver.transceivertool.util.ThreadPoolManager;
import com.tdatamaster.tdm.TDataMaster;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * The rules and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final TransceiverManager manager = TransceiverManager.getInstance();

    @Before
    public void setUp() {
        manager.initByXid("xid-1", "https://127.0.0.1:1", RuntimeEnvironment.getApplication());
    }

    /**
     * Pairs are read as key, value in turn, so msg("a","1","b","2") gives {a=1, b=2}. An odd count
     * throws on the last key, and a repeated key keeps its later value.
     */
    private static HashMap<String, String> msg(String... pairs) {
        HashMap<String, String> msg = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            msg.put(pairs[i], pairs[i + 1]);
        }
        return msg;
    }

    @Test
    public void controlConfigReadsBothShapesUnderTheMasterSwitch() throws Exception {
        ControlConfig wrapped = new ControlConfig();
        // Both the {"ret":0,"data":{...}} wrapper and the bare shape are accepted. With the master
        // transceiver switch off, the task stays unavailable even though transceiverTask is true.
        assertTrue(wrapped.parseJson(new JSONObject("{\"ret\":0,\"data\":{\"switch\":{\"transceiver\":true,\"transceiverTask\":true},\"config\":{}}}")));
        assertTrue(wrapped.getTaskAvailable());
        ControlConfig bare = new ControlConfig();
        assertTrue(bare.parseJson(new JSONObject("{\"switch\":{\"transceiver\":false,\"transceiverTask\":true},\"config\":{}}")));
        assertFalse(bare.getTaskAvailable());
        // A non-zero ret is rejected, and so is a switch object with no config.
        assertFalse(new ControlConfig().parseJson(new JSONObject("{\"ret\":1,\"data\":{}}")));
        assertFalse(new ControlConfig().parseJson(new JSONObject("{\"switch\":{}}")));
        ControlConfig switchedOff = new ControlConfig();
        // A feature whose switch is off reports as unavailable or returns a null config, even when
        // its config is present.
        assertTrue(switchedOff.parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverQos\":false,\"transceiverIcmpParams\":false},"
                + "\"config\":{\"qos\":{\"qosType\":\"qCloud\"},\"icmpConfig\":{\"sendCount\":\"4\"}}}")));
        assertFalse(switchedOff.getQosAvailable());
        assertNull(switchedOff.getIcmpConfig());
    }

    @Test
    public void qosAndIcmpConfigsCheckTheirValues() throws Exception {
        assertTrue(new QosConfig().parseJson(new JSONObject("{\"qosType\":\"qCloud\",\"detectFreq\":5,\"detectTimeout\":1000,\"detectDuration\":60000}")));
        // detectFreq 2001 and detectTimeout 99 fail the range checks, and a config without qosType
        // fails as well.
        assertFalse(new QosConfig().parseJson(new JSONObject("{\"qosType\":\"qCloud\",\"detectFreq\":2001}")));
        assertFalse(new QosConfig().parseJson(new JSONObject("{\"qosType\":\"qCloud\",\"detectTimeout\":99}")));
        assertFalse(new QosConfig().parseJson(new JSONObject("{\"detectFreq\":100}")));
        IcmpConfig icmp = new IcmpConfig();
        assertTrue(icmp.parseJson(new JSONObject("{\"sendCount\":\"4\"}")));
        assertEquals(4, icmp.getSendCount());
        // Only sendCount was given, so 500 and 1000 are the values filled in for soTimeout and
        // freq.
        assertEquals(500, icmp.getSoTimeout());
        assertEquals(1000, icmp.getFreq());
    }

    @Test
    public void localTaskParamAndTaskConfigSubParse() throws Exception {
        LocalTaskParam param = new LocalTaskParam();
        assertTrue(param.parseJson(new JSONObject("{\"type\":\"localTask\",\"cmd\":\"ping\",\"name\":\"n\",\"param\":{\"host\":\"h\",\"x\":null}}")));
        // action was absent and defaults to "start", and the null-valued key "x" is dropped from
        // param. A request without a name is rejected.
        assertEquals("start", param.action);
        assertFalse(param.param.containsKey("x"));
        assertFalse(new LocalTaskParam().parseJson(new JSONObject("{\"type\":\"localTask\",\"cmd\":\"ping\",\"param\":{}}")));
        TaskConfigSub sub = new TaskConfigSub();
        assertTrue(sub.parseJson(new JSONObject("{\"taskID\":5,\"name\":\"n\",\"msg\":{\"TaskType\":\"1\",\"count\":3}}")));
        // TaskType is lifted out of msg into taskType, the numeric count 3 is stored as the string
        // "3", and releaseTime is set during parsing. A missing name is rejected.
        assertEquals("1", sub.taskType);
        assertEquals("3", sub.msg.get("count"));
        assertTrue(sub.releaseTime > 0);
        assertFalse(new TaskConfigSub().parseJson(new JSONObject("{\"taskID\":5,\"msg\":{}}")));
    }

    @Test
    public void pingTaskDefaultsAndSystemPingParsing() throws Exception {
        // Unlike the local ping cmd, which rejects count 201, this task accepts count 500: it is
        // replaced by 3 and the change is noted in fixedParam as "count:3".
        PingTask task = new PingTask("ping", 9, "ping", msg("type", "ping", "host", "127.0.0.1", "count", "500", "size", "1"), "start");
        assertTrue(task.checkParamValid());
        assertTrue(task.result.get("fixedParam"), task.result.get("fixedParam").contains("count:3"));
        // executeTask runs on the test thread and pings loopback for real, so three replies, no
        // loss and a numeric ttl are expected.
        task.executeTask();
        assertEquals(TaskStatus.DONE.getKey(), task.status);
        assertEquals(3.0, Double.parseDouble(task.result.get("rece_pkg")), 0.0);
        assertEquals("0.0", task.result.get("pkg_loss_rate"));
        assertTrue(task.result.get("ttl"), task.result.get("ttl").matches("\\d+"));
        // Without a host, the check fails.
        assertFalse(new PingTask("ping", 9, "ping", msg("type", "ping"), "start").checkParamValid());

        // Linux ping gives no errors field for packets lost without an ICMP error.
        Method parse = PingTask.class.getDeclaredMethod("parseDetailFromPing", String.class);
        parse.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> lossy = (Map<String, String>) parse.invoke(task,
                "--- 10.0.0.1 ping statistics ---\n4 packets transmitted, 3 received, 25% packet loss, time 605ms\n");
        assertEquals("3.0", lossy.get("rece_pkg"));
        assertEquals("25.0", lossy.get("pkg_loss_rate"));
    }

    @Test
    public void transferFileTaskGuardsPathsAndSplitsFolders() throws Exception {
        String dir = FileUtil.getExFileDir(RuntimeEnvironment.getApplication());
        // These parameters are shared by every transfer task here; each variant only appends its
        // own logPath and extra keys through concat.
        String[] base = {"type", "log", "authCode", "a", "authCodes", "x;;a;;b", "url", "u", "destName", "d"};
        TransferFileTask outside = new TransferFileTask("log", 1, "log", msg(concat(base, "logPath", "/etc/passwd")), "start");
        // An absolute path outside the app passes checkParamValid; the private-file refusal only
        // comes from executeTask.
        assertTrue(outside.checkParamValid());
        outside.executeTask();
        assertEquals(ErrorCode.ERROR_PRIVATE_FILE.getKey(), outside.errorCode);
        // A relative path that climbs with ".." is refused the same way.
        TransferFileTask parent = new TransferFileTask("log", 1, "log", msg(concat(base, "logPath", "../x")), "start");
        assertTrue(parent.checkParamValid());
        parent.executeTask();
        assertEquals(ErrorCode.ERROR_PRIVATE_FILE.getKey(), parent.errorCode);
        File shared = new File(System.getProperty("java.io.tmpdir"), RuntimeEnvironment.getApplication().getPackageName() + "-shared");
        FileUtil.saveFile(shared + "/other.log", "not the app's");
        // A regex pattern over files in a temp directory that carries the package name in its name
        // is still refused as a private file.
        TransferFileTask named = new TransferFileTask("log", 1, "log", msg(concat(base, "logPath", shared + "/.*\\.log")), "start");
        assertTrue(named.checkParamValid());
        named.executeTask();
        assertEquals(ErrorCode.ERROR_PRIVATE_FILE.getKey(), named.errorCode);
        // This message has no destName, which is one of the shared keys, and the check fails.
        assertFalse(new TransferFileTask("log", 1, "log", msg("type", "log", "logPath", "p", "authCode", "a", "authCodes", "a", "url", "u"), "start").checkParamValid());

        FileUtil.saveFile(dir + "/split/one.txt", "one");
        FileUtil.saveFile(dir + "/split/two.txt", "two");
        manager.getControlConfig().parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverTask\":true},\"config\":{}}"));
        // maxFileNum 2 over a folder holding two files leads to two uploads, reported with
        // server_path d_1 and d_2; with tdm-binary, d_2 is written as a file under
        // TDataMaster.binaryDir.
        manager.addTaskList(-1, new TransferFileTask("log", 2, "log", msg(concat(base, "logPath", "split", "maxFileNum", "2", "method", "tdm-binary")), "start"));
        manager.start();
        assertEquals("d_1", TDataMaster.await("ENQ_log", "server_path", "d_1", 20000).get("server_path"));
        assertEquals("0", TDataMaster.await("ENQ_log", "server_path", "d_2", 20000).get("event_code"));
        assertTrue(new File(TDataMaster.binaryDir, "d_2").isFile());
    }

    private static String[] concat(String[] base, String... more) {
        // Copies base and then more into a new array, leaving base untouched for the next variant.
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    public void sysLogTaskFillsItsDefaults() {
        SysLogTask task = new SysLogTask("logcat", 3, "logcat", msg("authCode", "a", "url", "u", "destName", "d", "duration", "0"), "start");
        assertTrue(task.checkParamValid());
        // duration "0" is replaced by 3600, and type_filter and method are filled with "base:" and
        // "tdm-binary"; without authCode, the check fails.
        assertEquals("3600", task.data.get("duration"));
        assertEquals("base:", task.data.get("type_filter"));
        assertEquals("tdm-binary", task.data.get("method"));
        assertFalse(new SysLogTask("logcat", 3, "logcat", msg("url", "u", "destName", "d"), "start").checkParamValid());
    }

    @Test
    public void cachedPoolRunsTasksSideBySide() throws Exception {
        // The barrier opens only when both runnables are waiting at the same time. A pool that ran
        // them one after the other would let each await time out after 5 s, so met would never
        // reach zero.
        final CyclicBarrier both = new CyclicBarrier(2);
        final CountDownLatch met = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            assertTrue(ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new Runnable() {
                @Override
                public void run() {
                    try {
                        both.await(5, TimeUnit.SECONDS);
                        met.countDown();
                    } catch (Exception e) {
                        // The other task never ran alongside this one.
                    }
                }
            }));
        }
        assertTrue(met.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void upload2TdmChecksMethodAndHost() {
        ReportBase report = ReportBase.getInstance();
        // Method "ftp" is refused as unsupported; with cos-put, the hosts "short" and
        // "elsewhere.example.com" are refused as invalid parameters.
        assertEquals(ErrorCode.ERROR_REPORTER_METHOD_UNSUPPORT.getKey(), report.upload2Tdm("f", "d", "h", "s", "ftp"));
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), report.upload2Tdm("f", "d", "short", "s", "cos-put"));
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), report.upload2Tdm("f", "d", "elsewhere.example.com", "s", "cos-put"));
    }

    @Test
    public void netUtilRoundTripsAndHex() throws Exception {
        ProbeServers probes = new ProbeServers("127.0.0.1");
        probes.start();
        // Two sends to the probe with a 500 ms timeout give two answers, each a number with three
        // decimals.
        ArrayList<String> answered = NetUtil.sendUDPClient("127.0.0.1", 40000, 2, "hi", 500);
        probes.stop();
        assertEquals(2, answered.size());
        assertTrue(answered.get(0), answered.get(0).matches("\\d+\\.\\d{3}"));
        // The probe is stopped by now, so the single send goes unanswered and is recorded as -1.
        assertEquals("[-1]", NetUtil.sendUDPClient("127.0.0.1", 40000, 1, "hi", 200).toString());
        // Each pair of hex digits becomes one signed byte: "0a" is 10, "ff" is -1 and "00" is 0.
        assertArrayEquals(new byte[]{10, -1, 0}, NetUtil.generateBytesFromString("0aff00"));
    }
}
