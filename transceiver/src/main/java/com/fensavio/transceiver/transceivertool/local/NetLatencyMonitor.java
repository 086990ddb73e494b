/*
 * Measures round-trip times to a list of targets and pushes them to a callback at a fixed period,
 * as a process-wide singleton. start validates the parameters in init, then starts a monitor
 * thread that launches one probe thread per target. Each probe sends a UDP echo when the target
 * has a port and a native ping when it has none, and stores its latest value in reportDataMap.
 * Each period the monitor reads every value in list order and passes the array to the callback,
 * with stale values shown as -1. All threads share isRunning, mFreq, mTimeout, contentBytes,
 * mIpList and reportDataMap; stop only clears isRunning, and the next start waits for the old
 * threads.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.cpp.NativeManager;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class NetLatencyMonitor {

    /**
     * The period of both the monitor's reports and each probe's send loop, in milliseconds.
     */
    private int mFreq = 1000;
    /**
     * Used as the UDP receive timeout and as the ping timeout; no parameter sets it.
     */
    private int mTimeout = 300;
    private boolean hasInit = false;
    /**
     * Volatile because start and stop write it on the caller's thread while the monitor and probe
     * threads read it.
     */
    private volatile boolean isRunning = false;
    private VmpCallback mCallback;
    private byte[] contentBytes;
    private static final String tag = "ENQSDK";
    private List<String> mIpList = new ArrayList<>();

    private NetLatencyMonitor() {
    }

    /**
     * Holder class: the JVM builds INSTANCE lazily and only once, on the first call to
     * getInstance.
     */
    private static class NetLatencyMonitorInstance {
        private static final NetLatencyMonitor INSTANCE = new NetLatencyMonitor();
    }

    public static NetLatencyMonitor getInstance() {
        return NetLatencyMonitorInstance.INSTANCE;
    }

    /**
     * Returns 1 if a run is active or the parameters are bad, -1 for a null callback, and 0 on
     * success; fields are assigned as each check passes, so a failed call can leave mFreq,
     * contentBytes or mIpList changed.
     */
    private int init(LocalTaskParam localParam, VmpCallback callback) {
        if (isRunning) {
            LogUtil.e(tag, "please stop monitor");
            return 1;
        }

        try {
            // A missing "freq" or "size" makes parseInt throw, which is caught and returns 1.
            int freq = Integer.parseInt(localParam.param.get("freq"));
            int size = Integer.parseInt(localParam.param.get("size"));
            // Periods under 100 ms fall back to 1000 ms; any other freq is used as given.
            mFreq = freq < 100 ? 1000 : freq;
            // e.g. size 2000 becomes 32, giving a 32-byte zero payload.
            if (size < 16 || size > 1400) {
                size = 32;
            }
            contentBytes = new byte[size];

        } catch (Exception e) {
            LogUtil.e(tag, "invalid param");
            return 1;
        }

        if (!localParam.param.containsKey("ipList")) {
            LogUtil.e(tag, "invalid param");
            return 1;
        }
        // A "content" value replaces the size-based buffer; only a value longer than the prefix
        // goes through NetUtil, and the bare prefix is sent as plain string bytes.
        if (localParam.param.containsKey("content")) {
            String prefix = "*#9527#";
            if (localParam.param.get("content").startsWith(prefix) && localParam.param.get("content").length() > prefix.length()) {
                contentBytes = NetUtil.generateBytesFromString(localParam.param.get("content").substring(prefix.length()));
            } else {
                contentBytes = localParam.param.get("content").getBytes();
            }
        }

        // Entries of seven characters or fewer are skipped. The list of an earlier run is dropped.
        mIpList.clear();
        String[] domains = localParam.param.get("ipList").split(";");
        for (String ip : domains) {
            if (ip.length() > 7) {
                mIpList.add(ip);
            }
        }

        // This check runs after the fields above are set, so a -1 return still leaves the new list
        // and payload in place.
        if (callback == null) {
            LogUtil.e(tag, "callback is null ");
            return -1;
        }
        mCallback = callback;
        hasInit = true;
        return 0;
    }

    public int start(LocalTaskParam localParam, VmpCallback callback) {
        // 上一轮刚被stop、线程还未退出时，先叫醒并等它(连同它的探测线程)退出
        if (!isRunning && monitorThread != null) {
            monitorThread.interrupt();
            try {
                monitorThread.join();
            } catch (InterruptedException e) {
                LogUtil.e(tag, "Exception:" + e.toString());
            }
        }

        int initCode = init(localParam, callback);
        if (initCode != 0) {
            return initCode;
        }
        // After the join above, the old thread is normally dead, so a new monitor thread is built
        // for this run.
        if (monitorThread == null || !monitorThread.isAlive()) {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Thread> probes = new ArrayList<>();
                    for (int i = 0; i < mIpList.size(); i++) {
                        String ip = "";
                        String port = "";
                        // For "host:7" this gives ip "host" and port "7"; the map key is the whole
                        // entry, which DetectRtt rebuilds as its mapIndex.
                        ip = mIpList.get(i).split(":")[0];
                        if (mIpList.get(i).split(":").length > 1) {
                            port = mIpList.get(i).split(":")[1];
                        }
                        // Each run gets a fresh ReportData whose time is 0, so the target reads as
                        // -1 until its probe stores a value.
                        reportDataMap.put(mIpList.get(i), new ReportData(ip));
                        probes.add(new Thread(new DetectRtt(ip, port)));
                        probes.get(i).start();
                    }
                    // Positions in res follow mIpList, so the callback's array lines up with the
                    // order of the input list.
                    long[] res = new long[mIpList.size()];

                    while (isRunning) {
                        try {
                            // The monitor sleeps first, so the first report comes one period after
                            // start.
                            Thread.sleep(mFreq);
                            for (int i = 0; i < mIpList.size(); i++) {
                                res[i] = reportDataMap.get(mIpList.get(i)).getRtt();
                            }
                            if (mCallback != null) {
                                // The callback gets text such as "[23, -1]", one value per kept
                                // target in milliseconds.
                                mCallback.notifySystemInfo(Arrays.toString(res));
                            }
                        } catch (Exception e) {
                            LogUtil.e(tag, "Exception:" + e.toString());
                        }
                    }
                    // The probes are woken from their sleep and waited for, so that none of them
                    // runs on into the next start.
                    for (Thread probe : probes) {
                        probe.interrupt();
                        // Joining is retried until the probe is dead, even if this thread is
                        // itself interrupted.
                        while (probe.isAlive()) {
                            try {
                                probe.join();
                            } catch (InterruptedException e) {
                                LogUtil.e(tag, "Exception:" + e.toString());
                            }
                        }
                    }
                }
            });
            // Set before the thread starts, so that the monitor's loop and the probes' loops do
            // not end at once.
            isRunning = true;
            monitorThread.start();
        }
        return 0;
    }

    public int stop() {
        // Threads exit after their current probe or sleep finishes; a start that follows wakes
        // them and waits for them.
        isRunning = false;
        return 0;
    }

    private Thread monitorThread;

    /**
     * The latest round-trip value for one target, written by its probe thread and read by the
     * monitor thread.
     */
    private class ReportData {
        private String ip;
        private long dataTime;
        private long rtt;
        public ReportData(String ip) {
            this.ip = ip;
        }

        /**
         * The time is stamped for -1 results too, so a failed ping reads as -1 right away.
         */
        public void refreshRttInfo(long rtt) {
            dataTime = System.currentTimeMillis();
            this.rtt = rtt;
        }

        // rtt older than one second counts as lost (-1)
        public long getRtt() {
            long res = -1;
            // e.g. a value stored at t=5000 is returned when read at t=5900 and becomes -1 after
            // t=6000.
            if (dataTime + 1000 >= System.currentTimeMillis()) {
                return rtt;
            }
            return res;
        }
    }

    /**
     * Keyed by the target entry string and kept across runs; each start replaces the entries of
     * its own targets.
     */
    private ConcurrentHashMap<String, ReportData> reportDataMap = new ConcurrentHashMap<>();

    private class DetectRtt implements Runnable {

        private String host = "";
        private String port = "";
        private String mapIndex = "";
        private String ip = "";

        public DetectRtt(String host, String port) {
            this.host = host;
            this.port = port;
            if (port != null && port.length() > 0) {
                mapIndex = String.format("%s:%s", host, port);
            } else {
                mapIndex = host;
            }
        }

        @Override
        public void run() {
            try {
                // The host is resolved once per probe thread; if that fails the thread ends and
                // its target stays at -1.
                ip = InetAddress.getByName(host).getHostAddress();
                // with a port: UDP echo; without: native ping
                if (port != null && port.length() > 0) {
                    SocketAddress serverAddress = new InetSocketAddress(ip, Integer.parseInt(port));
                    byte[] receiveBytes = new byte[1024];

                    if (contentBytes.length == 0) {
                        LogUtil.e(tag, "contentBytes generate error");
                    }
                    DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
                    DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
                    long start = 0;
                    long receive = 0;
                    long sleepTime = 0;
                    while (isRunning) {
                        // A new socket is made for each send and closed in finally, so each
                        // iteration stands on its own.
                        DatagramSocket udpSocket = new DatagramSocket();
                        udpSocket.setSoTimeout(mTimeout);
                        start = System.currentTimeMillis();
                        try {
                            if (!udpSocket.isConnected()) {
                                udpSocket.connect(serverAddress);
                            }
                            udpSocket.send(udpSendData);
                            udpSocket.receive(udpReceiveData);
                            receive = System.currentTimeMillis();
                            // On a timeout no value is stored, so the old value turns into -1 once
                            // it is older than one second.
                            reportDataMap.get(mapIndex).refreshRttInfo(receive - start);
                        } catch (Exception e) {
                            LogUtil.e(tag, "Exception:" + e.toString());
                            receive = System.currentTimeMillis();
                        } finally {
                            udpSocket.close();
                        }
                        // Keeps each probe at one per period, e.g. mFreq 1000 and a 40 ms reply
                        // gives a 960 ms sleep, while a 300 ms timeout gives 700.
                        sleepTime = mFreq - (receive - start);
                        if (sleepTime > 1) {
                            Thread.sleep(sleepTime);
                        }
                    }
                } else {
                    long start = 0;
                    long sleepTime = 0;
                    while (isRunning) {
                        start = System.currentTimeMillis();
                        String rttStr = NativeManager.getInstance().ping(ip, contentBytes, 1, 50, mTimeout);
                        // A null or empty result, or "-1.000", is recorded as lost.
                        if (rttStr == null || rttStr.length() < 1 || rttStr.compareToIgnoreCase("-1.000") == 0) {
                            reportDataMap.get(mapIndex).refreshRttInfo(-1);
                        } else {
                            try {
                                // e.g. "23.456;" becomes "23.456", then "23", and is stored as 23;
                                // the fraction is dropped.
                                rttStr = rttStr.replaceAll(";", "").split("\\.")[0];
                                reportDataMap.get(mapIndex).refreshRttInfo(Long.parseLong(rttStr));
                            } catch (Exception e) {
                                reportDataMap.get(mapIndex).refreshRttInfo(-1);
                            }
                        }
                        sleepTime = mFreq - (System.currentTimeMillis() - start);
                        if (sleepTime > 1) {
                            Thread.sleep(sleepTime);
                        }
                    }
                }
            } catch (Exception e) {
                // An interrupt from start during a sleep also lands here and ends the probe
                // thread.
                LogUtil.e(tag, "Exception:" + e.toString());
            }
        }
    }

}
