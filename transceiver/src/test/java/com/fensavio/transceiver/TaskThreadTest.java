/*
 * Exercises the manager's task thread and ping monitor with tasks whose outcome the test controls.
 * CountingTask returns a fixed check result and sets a chosen status after each run, and it writes
 * its run count into result so that a report can be matched by its runs value. The tests queue
 * these tasks through addTaskList, drive start and stop, and wait for TDataMaster events named
 * after the task type, such as ENQ_redo. Before each test, setUp turns on the task and
 * local-monitor switches.
 */
package com.fensavio.transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.tdatamaster.tdm.TDataMaster;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The task thread (stop, start, its handling of failed checks and of REDO) and the ping monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskThreadTest {
    private final TransceiverManager manager = TransceiverManager.getInstance();

    /** A task whose check and status are set by the test; it counts its runs. */
    private static class CountingTask extends TNetCommandTask {
        /**
         * Counts executeTask calls; the test thread reads it only after waiting on a report.
         */
        int runs = 0;
        final boolean valid;
        final int statusAfterRun;

        CountingTask(String type, boolean valid, int statusAfterRun) {
            this.type = type;
            this.valid = valid;
            this.statusAfterRun = statusAfterRun;
            // data and result are set here because executeTask writes into result.
            this.data = new HashMap<>();
            this.result = new HashMap<>();
        }

        @Override
        public void executeTask() {
            runs++;
            // The status set after each run decides what the thread does next; a REDO status
            // brings the task back for another run.
            status = statusAfterRun;
            result.put("runs", String.valueOf(runs));
        }

        @Override
        public boolean checkParamValid() {
            return valid;
        }
    }

    @Before
    public void setUp() throws Exception {
        manager.initByXid("xid-1", "https://127.0.0.1:1", RuntimeEnvironment.getApplication());
        manager.getControlConfig().parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverTask\":true,"
                + "\"transceiverLocalMonitor\":true},\"config\":{}}"));
    }

    @Test
    public void taskThreadEndsFailedChecksAndBoundsRedo() throws Exception {
        CountingTask invalid = new CountingTask("invalid", false, TaskStatus.DONE.getKey());
        CountingTask redo = new CountingTask("redo", true, TaskStatus.REDO.getKey());
        manager.addTaskList(-1, invalid);
        manager.addTaskList(-1, redo);
        assertEquals(0, manager.start());
        Map<String, String> report = TDataMaster.await("ENQ_invalid", 20000);
        assertEquals(String.valueOf(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey()), report.get("event_code"));
        // A task that fails its check is reported with the invalid-parameter code and is never
        // executed.
        assertEquals(0, invalid.runs);
        assertNotNull(TDataMaster.await("ENQ_redo", "runs", "3", 20000));
        Thread.sleep(500);
        // A task that asks for REDO every time runs three times and is then marked FAILED; the 500
        // ms wait confirms that no fourth run follows.
        assertEquals(3, redo.runs);
        assertEquals(TaskStatus.FAILED.getKey(), redo.status);
        assertEquals(0, manager.stop());
    }

    @Test
    public void stopAndStartFollowTheTaskSwitch() throws Exception {
        assertEquals(0, manager.start());
        // Even with no queued task, a start produces an ENQ_sdk report.
        assertNotNull(TDataMaster.await("ENQ_sdk", 20000));
        assertEquals(0, manager.stop());

        // A start right after a stop, while the stopped thread still finishes its task, runs the rest.
        final CountDownLatch running = new CountDownLatch(1);
        CountingTask slow = new CountingTask("slow", true, TaskStatus.DONE.getKey()) {
            @Override
            public void executeTask() {
                running.countDown();
                // Busy-waits about 1 s so that the stop and the start below both happen while this
                // task is still running.
                long end = System.currentTimeMillis() + 1000;
                while (System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                super.executeTask();
            }
        };
        CountingTask next = new CountingTask("next", true, TaskStatus.DONE.getKey());
        manager.addTaskList(-1, slow);
        manager.addTaskList(-1, next);
        assertEquals(0, manager.start());
        assertTrue(running.await(20, TimeUnit.SECONDS));
        assertEquals(0, manager.stop());
        assertEquals(0, manager.start());
        // After the quick stop and start, the queued task still runs and reports within 10 s.
        assertNotNull(TDataMaster.await("ENQ_next", 10000));
        assertEquals(0, manager.stop());

        manager.getControlConfig().parseJson(new JSONObject("{\"switch\":{\"transceiverTask\":false},\"config\":{}}"));
        // Once the task switch is off, start and stop both return -1.
        assertEquals(-1, manager.start());
        assertEquals(-1, manager.stop());
    }

    @Test
    public void pingMonitorCallsBackEachRoundUntilStopped() throws Exception {
        final BlockingQueue<String> rounds = new ArrayBlockingQueue<>(64);
        VmpCallback callback = new VmpCallback() {
            @Override
            public int notifySystemInfo(String json) {
                rounds.add(json);
                return 0;
            }
        };
        assertEquals(0, manager.startLocalMonitor("127.0.0.1", "match-7", callback));
        String round = rounds.poll(10, TimeUnit.SECONDS);
        // Each round is a list of values with three decimals, each ending in ";", such as
        // "0.123;"; the extendData "match-7" comes through in the ENQ_pingMonitor report.
        assertTrue(round, round.matches("(\\d+\\.\\d{3};)+"));
        assertEquals("match-7", TDataMaster.await("ENQ_pingMonitor", 10000).get("extendData"));
        // A start right after a stop monitors again.
        manager.stopLocalMonitor();
        assertEquals(0, manager.startLocalMonitor("127.0.0.1", "match-7", callback));
        rounds.clear();
        assertNotNull(rounds.poll(5, TimeUnit.SECONDS));
        assertNotNull(rounds.poll(5, TimeUnit.SECONDS));
        manager.stopLocalMonitor();
        // The first second lets a round already in flight at stop arrive before the clear; the
        // second second must then bring no round at all.
        Thread.sleep(1000);
        rounds.clear();
        Thread.sleep(1000);
        assertTrue(rounds.isEmpty());
    }
}
