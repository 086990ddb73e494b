/*
 * Runs the backend-facing jobs against a local Backend stub under Robolectric. setUp starts the
 * stub on a free port, initializes the manager, points its baseUrl at the stub and turns on the
 * transceiver switches through the control config. Every job answers asynchronously through the
 * callback, whose notifySystemInfo pushes the JSON into a queue that each test polls with a
 * timeout.
 */
package com.fensavio.transceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fensavio.transceiver.stubs.Backend;
import com.fensavio.transceiver.transceivertool.util.FileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * The jobs that ask the backend: custom pipe, file upload and the IP attribution queries.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {
    private Backend backend;
    private final TransceiverManager manager = TransceiverManager.getInstance();
    /**
     * Holds at most 8 answers; add throws if a test lets more pile up unread.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(8);
    private final VmpCallback callback = new VmpCallback() {
        @Override
        public int notifySystemInfo(String json) {
            answers.add(json);
            return 0;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getAddress then reports the one actually used.
        backend = new Backend("127.0.0.1", 0, new File("../stubs/keystore.p12"));
        backend.start();
        manager.initByXid("xid-1", "https://127.0.0.1", RuntimeEnvironment.getApplication());
        // Assigned after initByXid, so the stub's address, not the one passed to init, is what
        // stays in baseUrl.
        manager.baseUrl = backend.getAddress();
        manager.getControlConfig().parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverLocalTask\":true},\"config\":{}}"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private JSONObject localTask(String cmd, String param) throws Exception {
        // param is inserted into the request as raw JSON, so it must already be valid JSON.
        manager.localTaskApi(String.format("{\"type\":\"localTask\",\"cmd\":\"%s\",\"name\":\"t\",\"param\":%s}", cmd, param), callback);
        // A poll that times out gives null, and building the JSONObject from it then throws,
        // failing the test rather than waiting forever.
        return new JSONObject(answers.poll(20, TimeUnit.SECONDS)).getJSONObject("localTaskApi");
    }

    @Test
    public void customPipeHandsTheServerAnswerBack() throws Exception {
        JSONObject task = localTask("customepipe", "{\"cmdId\":\"0x09\",\"level\":\"7\"}");
        assertEquals(0, task.getInt("code"));
        // The sent level comes back inside data.result, a JSON string that has to be parsed a
        // second time.
        assertEquals("7", new JSONObject(task.getJSONObject("data").getString("result")).getString("level"));
    }

    @Test
    public void uploadLocalTaskPutsTheZippedFile() throws Exception {
        String file = FileUtil.getExFileDir(RuntimeEnvironment.getApplication()) + "/game/match.log";
        FileUtil.saveFile(file, "round 1 lost");
        JSONObject task = localTask("log", "{\"filename\":\"" + file + "\"}");
        assertEquals(task.toString(), 0, task.getInt("code"));
        // Exactly one file must reach the upload directory: a zip whose match.log entry holds the
        // saved text, named by bare file name as FileUtil.compress names entries.
        File[] uploaded = backend.uploadDir.listFiles();
        assertEquals(1, uploaded.length);
        try (ZipFile zip = new ZipFile(uploaded[0])) {
            assertArrayEquals("round 1 lost".getBytes(), zip.getInputStream(zip.getEntry("match.log")).readAllBytes());
        }
    }

    @Test
    public void ipQueriesTellTheAttribution() throws Exception {
        manager.queryIpOperatorAndAttribution("127.0.0.1", callback);
        JSONObject named = new JSONObject(answers.poll(20, TimeUnit.SECONDS));
        assertEquals(0, named.getInt("code"));
        assertEquals("loopback", named.getString("attribution"));
        manager.queryClientRealIpOperatorAndAttribution(callback);
        assertEquals("loopback", new JSONObject(answers.poll(20, TimeUnit.SECONDS)).getString("attribution"));

        // No answer from the backend still reaches the caller, as an error.
        backend.stop();
        manager.queryIpOperatorAndAttribution("127.0.0.1", callback);
        String failed = answers.poll(20, TimeUnit.SECONDS);
        // The raw answer is the assertion message, so a failure shows what actually came back.
        assertEquals(failed, -1, new JSONObject(failed).getInt("code"));
    }
}
