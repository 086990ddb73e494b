package com.fensavio.transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalTaskApiTest {
    @Test
    public void pingLocalTaskMeasuresLoopback() throws Exception {
        TransceiverManager manager = TransceiverManager.getInstance();
        manager.initByXid("xid-1", "https://127.0.0.1", RuntimeEnvironment.getApplication());
        manager.getControlConfig().parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverLocalTask\":true},\"config\":{}}"));
        final BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);
        manager.localTaskApi("{\"type\":\"localTask\",\"cmd\":\"ping\",\"name\":\"p\",\"param\":{\"host\":\"127.0.0.1\",\"count\":\"3\",\"size\":\"32\"}}",
                new VmpCallback() {
                    @Override
                    public int notifySystemInfo(String json) {
                        answers.add(json);
                        return 0;
                    }
                });
        String answer = answers.poll(20, TimeUnit.SECONDS);
        JSONObject task = new JSONObject(answer).getJSONObject("localTaskApi");
        assertEquals(answer, 0, task.getInt("code"));
        assertEquals(answer, "3", task.getJSONObject("data").getString("rece_pkg"));
    }
}
