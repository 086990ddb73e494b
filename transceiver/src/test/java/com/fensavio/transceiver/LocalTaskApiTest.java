/*
 * Drives the manager's JSON local-task entry point end to end on loopback. Each request string
 * goes to localTaskApi together with a callback that queues every answer, and the test polls that
 * queue for the reply. Before each test, setUp initializes the manager and turns on the
 * transceiver, local task, local monitor and signal pipe switches, so every call here runs with
 * those features on. The tests cover ping and udp runs, rejected parameters, a dns failure,
 * periodic monitor answers and the single registration of the signal-pipe callback.
 */
package com.fensavio.transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import com.fensavio.transceiver.stubs.ProbeServers;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalTaskApiTest {
    private final TransceiverManager manager = TransceiverManager.getInstance();
    /**
     * ArrayBlockingQueue.add throws IllegalStateException once 64 answers sit unread, so that
     * failure would surface inside the callback.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(64);
    private final VmpCallback callback = new VmpCallback() {
        @Override
        public int notifySystemInfo(String json) {
            answers.add(json);
            return 0;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Init comes first, and the switch JSON is then parsed into the manager's control config
        // so that the requests below are handled.
        manager.initByXid("xid-1", "https://127.0.0.1", RuntimeEnvironment.getApplication());
        manager.getControlConfig().parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverLocalTask\":true,"
                + "\"transceiverLocalMonitor\":true,\"transceiverSignalpipe\":true},\"config\":{}}"));
    }

    private JSONObject call(String cmd, String param) throws Exception {
        // The param string is pasted in raw, so it must already be a JSON object literal; for
        // example, cmd "dns" with "{}" gives
        // {"type":"localTask","cmd":"dns","name":"t","param":{}}.
        manager.localTaskApi(String.format("{\"type\":\"localTask\",\"cmd\":\"%s\",\"name\":\"t\",\"param\":%s}", cmd, param), callback);
        // This waits up to 20 s; a null answer after the timeout makes the test fail when it is
        // parsed.
        String answer = answers.poll(20, TimeUnit.SECONDS);
        // An invocation error arrives as a JSON string under localTaskApi, a task's answer as an object.
        Object task = new JSONObject(answer).get("localTaskApi");
        // For example, {"localTaskApi":"{\"code\":1}"} and {"localTaskApi":{"code":1}} both come
        // back as the object {"code":1}.
        return task instanceof String ? new JSONObject((String) task) : (JSONObject) task;
    }

    @Test
    public void pingLocalTaskMeasuresLoopback() throws Exception {
        manager.localTaskApi("{\"type\":\"localTask\",\"cmd\":\"ping\",\"name\":\"p\",\"param\":{\"host\":\"127.0.0.1\",\"count\":\"3\",\"size\":\"32\"}}",
                callback);
        String answer = answers.poll(20, TimeUnit.SECONDS);
        JSONObject task = new JSONObject(answer).getJSONObject("localTaskApi");
        // The whole answer is used as the failure message so that a wrong code shows the full
        // reply.
        assertEquals(answer, 0, task.getInt("code"));
        assertEquals(answer, "3", task.getJSONObject("data").getString("rece_pkg"));
    }

    @Test
    public void udpLocalTaskEchoesThroughTheProbe() throws Exception {
        // The probe is stopped in finally so that a failed assertion does not leave it running
        // into later tests.
        ProbeServers probes = new ProbeServers("127.0.0.1");
        probes.start();
        try {
            JSONObject task = call("udp", "{\"host\":\"127.0.0.1\",\"port\":\"40000\",\"count\":\"2\",\"timeout\":\"500\",\"content\":\"hello\"}");
            assertEquals(task.toString(), 0, task.getInt("code"));
            assertEquals(task.toString(), "2", task.getJSONObject("data").getString("rece_pkg"));
        } finally {
            probes.stop();
        }
    }

    @Test
    public void dnsLocalTaskEndsInItsDnsFailureBranch() throws Exception {
        // An empty param still ends in the task-failure code rather than the invalid-parameter
        // code that the next test sees.
        JSONObject task = call("dns", "{}");
        assertEquals(ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey(), task.getInt("code"));
    }

    @Test
    public void localTaskChecksRejectBadParameters() throws Exception {
        int invalid = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        // Ping count 201, udp port 70000, udp content "h" with count 1 and an unknown cmd each
        // answer with the invalid-parameter code.
        assertEquals(invalid, call("ping", "{\"host\":\"127.0.0.1\",\"count\":\"201\"}").getInt("code"));
        assertEquals(invalid, call("udp", "{\"host\":\"127.0.0.1\",\"port\":\"70000\",\"count\":\"1\",\"timeout\":\"500\",\"content\":\"hi\"}").getInt("code"));
        assertEquals(invalid, call("udp", "{\"host\":\"127.0.0.1\",\"port\":\"40000\",\"count\":\"1\",\"timeout\":\"500\",\"content\":\"h\"}").getInt("code"));
        assertEquals(invalid, call("nosuchcmd", "{}").getInt("code"));
        // The file name carries the package name, but the path lies under the system temp dir, and
        // the log cmd refuses it as a private-file error.
        String elsewhere = System.getProperty("java.io.tmpdir") + "/" + RuntimeEnvironment.getApplication().getPackageName() + ".log";
        assertEquals(ErrorCode.ERROR_PRIVATE_FILE.getKey(), call("log", "{\"filename\":\"" + elsewhere + "\"}").getInt("code"));
    }

    @Test
    public void localMonitorCallsBackEveryPeriodUntilStopped() throws Exception {
        String monitor = "{\"type\":\"localMonitor\",\"cmd\":\"icmp\",\"name\":\"m\",\"action\":\"%s\",\"param\":{\"ipList\":\"127.0.0.1\",\"freq\":\"300\",\"size\":\"32\"}}";
        manager.localTaskApi(String.format(monitor, "start"), callback);
        // 1600 ms covers about five 300 ms periods, and the assertion asks for at least four to
        // leave room for startup.
        Thread.sleep(1600);
        manager.localTaskApi(String.format(monitor, "stop"), callback);
        int periods = answers.size();
        assertTrue("periods " + periods, periods >= 4);
        // The first answer must be a one-element array of digits, such as "[1]".
        assertTrue(answers.peek(), answers.peek().matches("\\[\\d+\\]"));
        Thread.sleep(700);
        // Over 700 ms after the stop, at most one more answer may arrive, which allows for a round
        // already in flight when stop was called.
        assertTrue(answers.size() <= periods + 1);

        // A start right after a stop monitors the same list again, once.
        manager.localTaskApi(String.format(monitor, "start"), callback);
        manager.localTaskApi(String.format(monitor, "stop"), callback);
        // Clearing after the quick start and stop leaves only what the last start produces; here a
        // negative value is accepted as well.
        answers.clear();
        manager.localTaskApi(String.format(monitor, "start"), callback);
        String again = answers.poll(5, TimeUnit.SECONDS);
        manager.localTaskApi(String.format(monitor, "stop"), callback);
        assertTrue(again, again != null && again.matches("\\[-?\\d+\\]"));
    }

    @Test
    public void signalPipeCallbackRegistersOnceAndUnregisters() {
        VmpCallback other = new VmpCallback() {
            @Override
            public int notifySystemInfo(String json) {
                return 1;
            }
        };
        // Unregistering first keeps a callback left by an earlier test from taking the place of
        // the one registered here.
        manager.unRegisterCallback();
        manager.registerCallback(callback);
        manager.registerCallback(other);
        // A second registerCallback does not replace the first: the signal-pipe callback stays the
        // one registered first.
        assertTrue(manager.signalPipeCallback == callback);
        manager.unRegisterCallback();
        assertTrue(manager.signalPipeCallback == null);
    }
}
