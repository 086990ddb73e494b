package com.fensavio.transceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import com.fensavio.transceiver.stubs.ProbeServers;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.local.NetworkInfo;
import com.fensavio.transceiver.transceivertool.local.NetworkInfoCallback;
import com.fensavio.transceiver.transceivertool.local.NetworkInfoParam;
import com.tdatamaster.tdm.TDataMaster;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealSleep.class)
public class DetectTest {
    private ProbeServers probes;
    /**
     * Holds at most 8 results; add throws inside the callback if more arrive unread.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(8);
    private final NetworkInfoCallback callback = new NetworkInfoCallback() {
        public int notifyDelayInfo(ArrayList<NetworkInfo> netList) { return offer(netList); }
        public int notifyRateInfo(NetworkInfo networkInfo) { return offer(networkInfo); }
        public int notifyDelayAndRateInfo(String info) { return offer(info); }
        public int notifyBandwidth(String bandwidth) { return offer(bandwidth); }
    };
    private final TransceiverManager manager = TransceiverManager.getInstance();

    private int offer(Object result) {
        results.add(result);
        return 0;
    }

    /**
     * The shared baseline is one loopback IP, 64-byte packets, 3 probes, duration 500, waittime
     * 5000 and sotimeout 500; tests change single fields on top of it.
     */
    private static NetworkInfoParam.Builder loopback() {
        return new NetworkInfoParam.Builder().ips(new ArrayList<>(Arrays.asList("127.0.0.1")))
                .size(64).count(3).duration(500).waittime(5000).sotimeout(500).localSessionId("session-1");
    }

    @Before
    public void setUp() throws Exception {
        probes = new ProbeServers("127.0.0.1");
        probes.start();
        manager.initByXid("xid-1", "https://127.0.0.1", RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        probes.stop();
    }

    @Test
    public void delayDetectionMeasuresEveryIpAndReports() throws Exception {
        assertEquals(ErrorCode.SUCCESS.getKey(), manager.detectNetDelayInfo(loopback().build(), callback));
        @SuppressWarnings("unchecked")
        ArrayList<NetworkInfo> infos = (ArrayList<NetworkInfo>) results.poll(10, TimeUnit.SECONDS);
        assertEquals("127.0.0.1", infos.get(0).getIp());
        // The detail must end in one bracket holding exactly three numbers, one per probe for
        // count 3.
        assertTrue(infos.get(0).generateDetail(), infos.get(0).generateDetail().matches(".*\\[\\d+, \\d+, \\d+\\];"));
        // The report for this run is found by its localSessionId and must carry event code "0".
        assertEquals("0", TDataMaster.await("ENQ_detect", "event_id", "session-1", 5000).get("event_code"));

        // A second run of the same probe starts from empty samples.
        NetworkInfo twice = new NetworkInfo("127.0.0.1", 64, 3, 500, 500);
        twice.startDelayDetect();
        Thread.sleep(1500);
        // The same object is started again; if the first run's samples were kept, the bracket
        // would hold six numbers and the pattern would fail.
        twice.startDelayDetect();
        Thread.sleep(1500);
        assertTrue(twice.generateDetail(), twice.isFinishDetect() && twice.generateDetail().matches(".*\\[\\d+, \\d+, \\d+\\];"));
    }

    @Test
    public void cancelStopsDelayDetectionBeforeItsCallback() throws Exception {
        // 20 probes with a 1 s socket timeout and a 20 s wait can't finish inside the 3 s poll
        // below, so a null poll shows the cancel stopped the callback.
        manager.detectNetDelayInfo(loopback().count(20).sotimeout(1000).waittime(20000).build(), callback);
        manager.cancelDetectDelay();
        assertNull(results.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void delayAndLossDetectionCountsLoss() throws Exception {
        manager.detectDelayAndPkgLossInfo(loopback().build(), callback);
        @SuppressWarnings("unchecked")
        ArrayList<NetworkInfo> infos = (ArrayList<NetworkInfo>) results.poll(20, TimeUnit.SECONDS);
        // Loopback loses nothing, so the average loss must be exactly zero.
        assertEquals(0.0f, infos.get(0).getAvgLoss(), 0.0f);
    }

    @Test
    public void bandwidthDetectionDownloadsFromTheProbe() throws Exception {
        manager.detectBandwidthInfo(loopback().build(), callback);
        JSONObject answer = new JSONObject((String) results.poll(10, TimeUnit.SECONDS));
        assertTrue(answer.toString(), answer.getJSONObject("data").getDouble("bandwidth") > 0);

        // A download that ends inside the window counts what came.
        probes.stop();
        // The detection fetches /testdownload from this port, which becomes free only after
        // probes.stop.
        HttpServer shortDownload = HttpServer.create(new InetSocketAddress("127.0.0.1", 42000), 0);
        shortDownload.createContext("/testdownload", exchange -> {
            // Length 0 makes HttpServer send a chunked body of unknown length: 20 chunks of 16
            // KiB, 320 KiB in all, sent with 5 ms pauses before the body closes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 20; i++) {
                    out.write(new byte[16 * 1024]);
                    out.flush();
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        });
        shortDownload.start();
        try {
            manager.detectBandwidthInfo(loopback().build(), callback);
            answer = new JSONObject((String) results.poll(10, TimeUnit.SECONDS));
            assertTrue(answer.toString(), answer.getJSONObject("data").getDouble("bandwidth") > 0);
        } finally {
            shortDownload.stop(0);
        }
    }

    @Test
    public void delayAndBandwidthDetectionProbesTheLocalAddressAndTheTarget() throws Exception {
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        manager.detectDelayAndBandwidthInfo(loopback().build(), callback);
        JSONObject answer = new JSONObject((String) results.poll(10, TimeUnit.SECONDS));
        assertTrue(answer.toString(), answer.getBoolean("result") && answer.getJSONObject("data").getDouble("bandwidth") > 0);
        // The report for this job lists both methods, "http,icmp", and must carry code "0".
        assertEquals("0", TDataMaster.await("ENQ_detect", "method", "http,icmp", 5000).get("event_code"));
    }

    @Test
    public void rateDetectionCallsBackPerIp() throws Exception {
        manager.detectNetRateInfo(loopback().size(200).build(), callback);
        NetworkInfo info = (NetworkInfo) results.poll(10, TimeUnit.SECONDS);
        // The NetworkInfo passed back must carry the probed address as its real IP.
        assertEquals("127.0.0.1", info.getRealIp());

        // The rate probe runs again after a stop (NetworkInfo has no getter for the rate).
        NetworkInfo again = new NetworkInfo("127.0.0.1", 200, 3, 300, 500);
        again.startRateDetect();
        Thread.sleep(600);
        again.stopRateDetect();
        again.startRateDetect();
        Thread.sleep(1000);
        // Reads the private long _rate; a positive value after stopRateDetect and a second
        // startRateDetect shows that the probe runs again.
        Field rate = NetworkInfo.class.getDeclaredField("_rate");
        rate.setAccessible(true);
        assertTrue(String.valueOf(rate.get(again)), (long) rate.get(again) > 0);
    }

    @Test
    public void detectionsRejectParametersOutOfRange() {
        int invalid = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        // Each call changes one field from the accepted baseline, so the rejection comes from that
        // value alone: size 31, waittime 1999, sotimeout 1501, duration 30001 for bandwidth and
        // duration 199 for rate.
        assertEquals(invalid, manager.detectNetDelayInfo(loopback().size(31).build(), callback));
        assertEquals(invalid, manager.detectNetDelayInfo(loopback().waittime(1999).build(), callback));
        assertEquals(invalid, manager.detectDelayAndPkgLossInfo(loopback().sotimeout(1501).build(), callback));
        assertEquals(invalid, manager.detectBandwidthInfo(loopback().duration(30001).build(), callback));
        assertEquals(invalid, manager.detectNetRateInfo(loopback().duration(199).build(), callback));
        // Rejected requests return the error code and must leave the queue empty, so no callback
        // ran.
        assertFalse(results.iterator().hasNext());
    }
}
