/*
 * Measures round-trip delay, packet loss and download throughput to one host, each on a background
 * thread started by its own start method. Each thread first resolves _ip into _realIp and stops
 * silently if that fails. The delay thread takes _count samples with native ping when
 * icmpAvailable is set, or with UDP round trips otherwise, then runs a loss pass when
 * lossDetectAvailable is set. Rate and bandwidth threads count bytes received within a _duration
 * window over UDP and HTTP respectively. Stop methods clear a run flag that the loops check
 * between steps, and the getters turn the collected counters into averages, returning -1 when
 * there is nothing to average.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.transceivertool.cpp.NativeManager;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class NetworkInfo {
    /**
     * Host as given by the caller; _realIp holds its resolved address from the most recent start
     * method.
     */
    private String _ip = "";
    /**
     * Request length for the UDP rate probe; its low 16 bits are also written into the request
     * header.
     */
    private int _size = 32;
    /**
     * Number of delay samples, and the number of probes in the loss pass.
     */
    private int _count = 16;
    /**
     * Window in ms for the rate and bandwidth probes, also the rate socket's receive timeout and a
     * field of the rate request header.
     */
    private int _duration = 500;
    /**
     * Receive timeout in ms for each UDP delay or loss socket, and the timeout handed to native
     * ping.
     */
    private int _sotimeout = 200;
    /**
     * One entry per delay sample in ms, where -1 marks a failed or timed-out sample and -10 a ping
     * reply containing -10; only positive entries are averaged.
     */
    private ArrayList<Integer> _delayList = new ArrayList<Integer>();
    private Thread _detectNetThread;
    private Thread _detectRateThread;
    private Thread _detectBandwidthThread;
    /**
     * Cleared when a delay thread has resolved the host and set once udpDetectDelay returns; left
     * unchanged if resolution fails.
     */
    public boolean _delayDetectMainThreadFlag = false;
    /**
     * Set false when SendPkg starts and true only when it sends all its packets without being
     * stopped; the receive flag below follows ReceivePkg the same way.
     */
    public boolean _udpDetectLossThreadSendFlag = false;
    public boolean _udpDetectLossThreadRecvFlag = false;
    private String _clientIp = "";
    private String _realIp = "";
    /**
     * Loss counters, reset by each delay run and filled either from one multi-probe ping or by the
     * SendPkg and ReceivePkg threads.
     */
    private long detectSendNum = 0;
    private long detectRecvNum = 0;
    /**
     * Result in kbit/s of the last rate or bandwidth run, or -1 when its elapsed time was zero or
     * negative.
     */
    private long _rate = -1;
    private long _bandwidth = -1;
    /**
     * Bytes and elapsed ms up to the last chunk that arrived inside the window; getAvgBandwidth
     * divides the bandwidth pair.
     */
    private long rateTotalNum = 0;
    private long rateTotalTime = 0;
    private long bandwidthTotalNum = 0;
    private long bandwidthTotalTime = 0;
    /**
     * Run flags cleared by the stop methods and reset by the start methods; the probe loops check
     * them before each step.
     */
    private boolean delayCanRunable = true;
    private boolean rateCanRunable = true;
    private boolean bandwidthCanRunable = true;
    private final int DEFAULTRECEIVEBUFFERSIZE = 1024;
    private final int RATEPORT = 41000;
    private final int UDPPORT = 40000;

    /**
     * Sleep in ms after each loss packet, also part of the receiver's deadline.
     */
    private final int sendPkgInterval = 5;
    private final int receiveWaitTime = 3000;

    /**
     * Shared by every instance: the first selects native ping over UDP for delay and loss, the
     * second enables the loss pass.
     */
    public static boolean icmpAvailable = false;
    public static boolean lossDetectAvailable = false;

    /**
     * Fixed payload of every delay and loss datagram, also handed to native ping.
     */
    private byte[] contentBytes = {9,0,9,0,10,0,0,0,10,0,0,0,80,16,0,0,0,0,0,0,-122,71,-13,19
    };

    public NetworkInfo(String ip, int size, int count, int duration, int sotimeout) {
        _ip = ip;
        _size = size;
        _count = count;
        _duration = duration;
        _sotimeout = sotimeout;
    }

    public String getIp() {
        return _ip;
    }

    public String getRealIp() {
        return _realIp;
    }

    public String getClientIp() {
        return _clientIp;
    }

    /**
     * Averages positive samples only; for [20, -1, 30, -10] total is 50 over 2 samples, giving
     * 25.0, while a list with no positive sample gives -1.
     */
    public float getAvgDelay() {
        int total = 0;
        int count = 0;
        for (int delay : _delayList) {
            if(delay > 0){
                total += delay;
                count ++;
            }
        }
        if(total == 0){
            return -1;
        }
        if(count > 0){
            return (float)total / count;
        }
        else {
            return -1;
        }
    }

    /**
     * Loss ratio from the two counters, e.g. 16 sent and 12 received gives 4/16 = 0.25; no sends
     * or more replies than sends log the counters and return -1.
     */
    public float getAvgLoss() {
        if(detectSendNum > 0){
            if(detectSendNum >= detectRecvNum){
                return ((float)(detectSendNum - detectRecvNum))/detectSendNum;
            }
        }
        LogUtil.i("ENQSDK", String.format("[NetworkInfo.getAvgLoss] detectSendNum=%d,detectRecvNum=%d", detectSendNum, detectRecvNum));
        return -1;
    }

    // bytes * 8 / 1024 gives kbit, * 1000 / ms gives kbit per second
    public float getAvgBandwidth() {
        // For 128000 bytes over 500 ms: 128000*8/1024 = 1000 kbit, times 1000/500 gives 2000
        // kbit/s.
        if(bandwidthTotalTime > 0){
            return bandwidthTotalNum*8.0f/1024.0f*1000.0f/bandwidthTotalTime;
        }
        else {
            LogUtil.i("ENQSDK", String.format("[NetworkInfo.getAvgBandwidth] bandwidthTotalNum=%d,bandwidthTotalTime=%d", bandwidthTotalNum, bandwidthTotalTime));
            return -1;
        }
    }

    public void startDelayDetect() {
        final String threadName = String.format("transceiverDetectNetThread_%s", _ip);
        // Reset before the thread starts so an earlier stopDelayDetect does not end this run at
        // once.
        delayCanRunable = true;
        _detectNetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("ENQSDK", "[NetworkInfo.startDelayDetect] detect speedSvr start");
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i("ENQSDK", String.format("[NetworkInfo.startDelayDetect] parse ip[%s] error:%s", _ip, e.toString()));
                    return;
                }
                _delayDetectMainThreadFlag = false;
                // Cleared so that samples and counters from a previous run do not mix with this one.
                _delayList.clear();
                detectSendNum = 0;
                detectRecvNum = 0;
                // Blocks this thread until all samples and the optional loss pass finish or the
                // run is stopped.
                udpDetectDelay(_realIp, _size);
                _delayDetectMainThreadFlag = true;
                LogUtil.i("ENQSDK", "[NetworkInfo.startDelayDetect] detect speedSvr end");
            }
        }, threadName);
        _detectNetThread.start();
    }

    public void stopDelayDetect(){
        // Loops see the cleared flag at their next check; the interrupt can also cut short the
        // loss pass's polling sleep, whose catch ends that pass.
        delayCanRunable = false;
        if(_detectNetThread!=null&&_detectNetThread.isAlive()){
            _detectNetThread.interrupt();
        }
    }

    public boolean isFinishDetect() {
        return _delayDetectMainThreadFlag;
    }

    //ip realip avgdelay avgloss(-1/0.000)
    public String generateResult() {
        // Delay with two decimals and loss with four, so missing values print as -1.00 and
        // -1.0000.
        return String.format("%s %s %.2f %.4f", _ip, _realIp, getAvgDelay(), getAvgLoss());
    }

    //ip realip clientip delayList;
    public String generateDetail() {
        // The list prints through ArrayList.toString, e.g. "[20, -1, 30]".
        return String.format("%s %s %s %s;", _ip, _realIp, _clientIp, _delayList);
    }

    /**
     * Returns -1 when stopped mid-run and 0 otherwise; results go into _delayList and the loss
     * counters rather than the return value.
     */
    private long udpDetectDelay(String ip, int size) {
        // Both packets are built once and reused for every sample; replies longer than 1024 bytes
        // are cut to the buffer.
        DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
        SocketAddress serverAddress = new InetSocketAddress(ip, UDPPORT);
        byte[] receiveBytes = new byte[DEFAULTRECEIVEBUFFERSIZE];
        DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
        // Each completed iteration appends exactly one entry, since a parse or socket error is
        // caught and recorded as -1.
        for (int i = 0; i < _count; i++) {
            try {
                if(delayCanRunable == false){
                    LogUtil.e("ENQSDK", String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", ip));
                    return -1;
                }
                if(icmpAvailable == true){
                    String rtt = NativeManager.getInstance().ping(ip, contentBytes, 1, 5, _sotimeout);
                    if(rtt != null && rtt.contains(";") &&  rtt.contains(".")){
                        // A reply such as "23.456;" loses its semicolon and is cut at the dot,
                        // giving the whole-ms sample 23.
                        _delayList.add(Integer.parseInt(rtt.replaceAll(";", "").split("\\.")[0]));
                    }
                    else {
                        // A reply lacking ";" or "." is recorded as -10 if it contains "-10",
                        // otherwise as -1.
                        if(rtt != null && rtt.contains("-10")){
                            _delayList.add(-10);
                        }
                        else {
                            _delayList.add(-1);
                        }
                    }
                }
                else {
                    // A fresh socket per sample is closed by try-with-resources; a receive timeout
                    // throws and is recorded as -1 below.
                    try (DatagramSocket udpSocketDelay = new DatagramSocket()) {
                        udpSocketDelay.setSoTimeout(_sotimeout);
                        if (!udpSocketDelay.isConnected()) {
                            udpSocketDelay.connect(serverAddress);
                        }
                        udpSocketDelay.send(udpSendData);
                        // Taken after send returns, so the sample spans only the wait for the
                        // reply.
                        long delaySendTime = System.currentTimeMillis();
                        udpSocketDelay.receive(udpReceiveData);
                        _delayList.add((int)(System.currentTimeMillis() - delaySendTime));
                    }
                }
            } catch (Exception e) {
                _delayList.add(-1);
                LogUtil.e("ENQSDK", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", ip, e.toString()));
            }
        }
        // The loss pass runs only with a positive _count and lossDetectAvailable set.
        if(_count > 0){
            if(lossDetectAvailable == true){
                if(icmpAvailable) {
                    String rtt = NativeManager.getInstance().ping(ip, contentBytes, _count, 5, _sotimeout);
                    // Set before parsing, so an unusable reply leaves detectRecvNum at 0 and
                    // getAvgLoss reports 1.0.
                    detectSendNum = _count;
                    if(rtt != null && rtt.contains(";") &&  rtt.contains(".")){
                        // Drops the final character, then counts non-negative values, e.g.
                        // "12.3;-1;15.0;" counts 2 of 3.
                        rtt = rtt.substring(0, rtt.length()-1);
                        String[] rttArrays = rtt.split(";");
                        for(String item : rttArrays){
                            if(Float.parseFloat(item) >= 0)
                            {
                                detectRecvNum ++;
                            }
                        }
                    }
                    else {
                        if(rtt != null && rtt.contains("-10")){
                            LogUtil.e("ENQSDK", "[NetworkInfo.udpDetectDelay]detect loss by icmp error so return -10");
                        }
                        else {
                            LogUtil.e("ENQSDK", "[NetworkInfo.udpDetectDelay]detect loss by icmp unknow error, detetc result:" + rtt);
                        }
                    }
                    return 0;
                }
                else {
                    try {
                        @SuppressWarnings("resource")
                        DatagramSocket udpSocketLoss = new DatagramSocket();
                        udpSocketLoss.setSoTimeout(_sotimeout);
                        if (!udpSocketLoss.isConnected()) {
                            udpSocketLoss.connect(serverAddress);
                        }
                        // Sender and receiver share one connected socket and update the loss
                        // counters concurrently.
                        SendPkg sendPkg = new SendPkg();
                        sendPkg.setUdpSocket(udpSocketLoss);
                        new Thread(sendPkg).start();
                        ReceivePkg receivePkg = new ReceivePkg();
                        receivePkg.setUdpSocket(udpSocketLoss);
                        new Thread(receivePkg).start();
                        // Polling covers the receiver's deadline, _count*5+3000 ms plus one receive
                        // timeout, so the counters are final when this method returns.
                        for (int i = 0; i < (_count*sendPkgInterval + receiveWaitTime + _sotimeout)/100 + 1; i++) {
                            if(delayCanRunable == false){
                                LogUtil.e("ENQSDK", String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", ip));
                                return -1;
                            }
                            // Returns early once the receiver ends, e.g. when all _count replies
                            // arrived before the deadline.
                            if(receivePkg.getTaskStatus()){
                                LogUtil.i("ENQSDK", String.format("[NetworkInfo.udpDetectDelay]ip=%s receive pkg task has done", ip));
                                return 0;
                            }
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        LogUtil.e("ENQSDK", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", ip, e.toString()));
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Sends _count copies of the payload sendPkgInterval ms apart; a failed send is logged, not
     * counted, and skips that sleep.
     */
    private class SendPkg implements Runnable {
        private DatagramSocket udpSocket;
        void setUdpSocket(DatagramSocket udpSocket){
            this.udpSocket = udpSocket;
        }
        @Override
        public void run() {
            _udpDetectLossThreadSendFlag = false;
            DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
            int i = 0;
            for (i = 0; i < _count; i++) {
                if(delayCanRunable == false){
                    // i is the number of packets attempted before the stop.
                    LogUtil.i("ENQSDK", String.format("[NetworkInfo.SendPkg] interrupt[%s] delaySvr thread, stop send pkg,has send %d[%d] pkgs", _ip, i, _count));
                    return;
                }
                try {
                    udpSocket.send(udpSendData);
                    detectSendNum ++;
                    Thread.sleep(sendPkgInterval);
                } catch (Exception e) {
                    LogUtil.i("ENQSDK", String.format("[%s]send pkg fail:%s", _ip, e.toString()));
                }
            }
            LogUtil.i("ENQSDK", String.format("[NetworkInfo.SendPkg] nomal done [%s] delaySvr thread, done send pkg,has send %d[%d] pkgs", _ip, i, _count));
            _udpDetectLossThreadSendFlag = true;
        }
    }

    /**
     * Counts datagrams on the shared socket until the deadline passes or detectRecvNum reaches
     * _count; their content is not checked.
     */
    private class ReceivePkg implements Runnable {
        /**
         * Polled by udpDetectDelay to end its wait early.
         */
        private boolean delaytaskDone = false;
        private DatagramSocket udpSocket;
        void setUdpSocket(DatagramSocket udpSocket){
            this.udpSocket = udpSocket;
        }
        boolean getTaskStatus(){
            return delaytaskDone;
        }
        @Override
        public void run() {
            _udpDetectLossThreadRecvFlag = false;
            byte[] receiveBytes = new byte[DEFAULTRECEIVEBUFFERSIZE];
            DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
            int count = 0;
            long currentTime = System.currentTimeMillis();
            // E.g. _count 16 gives now + 80 + 3000 ms; the loop checks only between receives, so
            // it can run up to one receive timeout past this.
            long endTime = currentTime + _count*sendPkgInterval + receiveWaitTime;
            while (currentTime < endTime && detectRecvNum < _count) {
                count ++;
                if(delayCanRunable == false){
                    LogUtil.i("ENQSDK", String.format("[NetworkInfo.ReceivePkg] interrupt[%s] delaySvr thread, stop receive pkg,loop %d times,has receive %d[%d] pkgs", _ip, count, detectRecvNum, _count));
                    // When stopped, marks the task done and closes the socket but leaves
                    // _udpDetectLossThreadRecvFlag false.
                    delaytaskDone = true;
                    udpSocket.close();
                    return;
                }
                try {
                    udpSocket.receive(udpReceiveData);
                    detectRecvNum ++;
                } catch (Exception e) {
                    LogUtil.i("ENQSDK", String.format("at the [%d] time, receive ERROR:%s", count, e.toString()));
                }
                currentTime = System.currentTimeMillis();
            }
            // Closes the socket shared with SendPkg, which nothing else closes.
            try {
                if(udpSocket != null){
                    udpSocket.close();
                }
            } catch (Exception e) {
                LogUtil.e("ENQSDK", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", _ip, e.toString()));
            }
            delaytaskDone = true;
            _udpDetectLossThreadRecvFlag = true;
        }
    }

    /**
     * Sends one request and counts reply bytes for _duration ms, returning kbit/s or -1.
     */
    private long udpDetectRate(String ip, int size) {
        long start = System.currentTimeMillis();
        long end = System.currentTimeMillis();
        long receiveTotal = 0;
        int receiveCount = 0;
        try (DatagramSocket udpSocket = new DatagramSocket()) {
            // A receive that waits past _duration throws, and the outer catch leaves the loop with
            // end at the last reply.
            udpSocket.setSoTimeout(_duration);
            SocketAddress serverAddress = new InetSocketAddress(ip, RATEPORT);

            byte[] contentBytes = new byte[size];
            byte[] receiveBytes = new byte[DEFAULTRECEIVEBUFFERSIZE];

            // Header is size and duration as big-endian 16-bit values, e.g. 32 and 500 give 00 20
            // 01 F4; values over 32767 wrap in the short cast.
            byte[] header = intToBytesBig((short)size);
            contentBytes[0] = header[0];
            contentBytes[1] = header[1];
            header = intToBytesBig((short)_duration);
            contentBytes[2] = header[0];
            contentBytes[3] = header[1];
            long clientTime = System.currentTimeMillis();
            byte[] clientTimeArray = String.valueOf(clientTime).getBytes();
            // The clock value goes in as decimal ASCII from byte 4, so size must cover 4 plus its
            // digits or arraycopy throws, leaving cost 0 and the result -1.
            System.arraycopy(clientTimeArray, 0, contentBytes, 4, clientTimeArray.length);

            DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
            if (!udpSocket.isConnected()) {
                udpSocket.connect(serverAddress);
            }
            udpSocket.send(udpSendData);
            // Timing starts after the request is sent, so cost covers only the replies.
            start = System.currentTimeMillis();
            end = start;
            while (rateCanRunable == true) {
                DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
                udpSocket.receive(udpReceiveData);
                end = System.currentTimeMillis();
                receiveTotal += udpReceiveData.getLength();
                // The reply that crosses the window is added to the returned total but not to
                // rateTotalNum.
                if((end - start) > _duration){
                    break;
                }
                receiveCount++;
                rateTotalNum = receiveTotal;
                rateTotalTime = end - start;
            }
            try {
                if(udpSocket!=null){
                    udpSocket.close();
                }
            } catch (Exception e) {
                LogUtil.e("ENQSDK", String.format("[NetworkInfo.udpDetectRate]ip=%s %s", ip, e.toString()));
            }
        } catch (Exception e2) {
            LogUtil.e("ENQSDK", String.format("[NetworkInfo.udpDetectRate]ip=%s %s", ip, e2.toString()));
        }
        long cost = end - start;
        LogUtil.i("ENQSDK", String.format("[NetworkInfo.udpDetectRate]%s count=%d cost=%d total=%d", _realIp, receiveCount, cost, receiveTotal));
        if (cost > 0) {
            // Integer math truncates at each step, e.g. 64000 bytes in 500 ms gives 500 kbit, then
            // 500*1000/500 = 1000 kbit/s.
            return ((receiveTotal*8/1024)*1000)/cost; // kbit/s
        } else {
            return -1;
        }
    }

    /**
     * Reads an HTTP download in 1024-byte chunks until the window passes, the stream ends or the
     * run is stopped, returning kbit/s or -1.
     */
    private long httpDetectRate(String ip, int size) {
        long start = System.currentTimeMillis();
        long end = System.currentTimeMillis();
        long receiveTotal = 0;
        int receiveCount = 0;
        BufferedInputStream bis = null;
        try {
            String downloadUrl = String.format("http://%s:42000/testdownload", ip);
            URL url = new URL(downloadUrl);
            URLConnection ucon = url.openConnection();
            bis = new BufferedInputStream(ucon.getInputStream());

            byte[] buf = new byte[DEFAULTRECEIVEBUFFERSIZE];
            // Reset once the stream is open, so connection setup is not timed; if no chunk is
            // read, end predates start and -1 is returned.
            start = System.currentTimeMillis();
            while (bandwidthCanRunable == true) {
                int len = bis.read(buf);
                // The response ended before the duration window did.
                if (len < 0) {
                    break;
                }
                receiveTotal += len;
                end = System.currentTimeMillis();
                if((end - start) > _duration){
                    break;
                }
                receiveCount++;
                // Only chunks that arrive inside the window update the totals that getAvgBandwidth
                // uses.
                bandwidthTotalNum = receiveTotal;
                bandwidthTotalTime = end - start;
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        long cost = end - start;
        LogUtil.i("ENQSDK", String.format("[NetworkInfo.httpDetectRate]%s count=%d(循环次数),cost=%d(ms), total=%d(byte)", _realIp, receiveCount, cost, receiveTotal));
        if (cost > 0) {
            return ((receiveTotal*8/1024)*1000)/cost; // kbit/s
        } else {
            return -1;
        }
    }

    public void startRateDetect() {
        // Reset so that an earlier stopRateDetect does not end this run at once.
        rateCanRunable = true;
        final String threadName = String.format("transceiverDetectRateThread_%s", _ip);
        _detectRateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i("ENQSDK", String.format("[NetworkInfo.startRateDetect] parse ip error:%s", e.toString()));
                    return;
                }
                // Cleared so totals from a previous run are not reported if this one receives
                // nothing.
                rateTotalNum = 0;
                rateTotalTime = 0;
                LogUtil.i("ENQSDK", String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr start", _realIp));
                _rate = udpDetectRate(_realIp, _size);
                LogUtil.i("ENQSDK", String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr end", _realIp));
            }
        }, threadName);
        _detectRateThread.start();
    }

    public void stopRateDetect(){
        // The receive loop checks this flag only after each reply, so a stop can wait for the next
        // datagram or a timeout of up to _duration ms.
        rateCanRunable = false;
        if(_detectRateThread!=null&&_detectRateThread.isAlive()){
            _detectRateThread.interrupt();
            LogUtil.i("ENQSDK", String.format("[NetworkInfo.stopRateDetect] interrupu[%s] rateSvr thread", _realIp));
        }
    }

    public void startBandwidthDetect() {
        bandwidthCanRunable = true;
        final String threadName = String.format("transceiverDetectBandwidthThread_%s", _ip);
        _detectBandwidthThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i("ENQSDK", String.format("[NetworkInfo.startBandwidthDetect] parse ip error:%s", e.toString()));
                    return;
                }
                // Cleared so getAvgBandwidth reports -1, not stale values, if this run reads
                // nothing.
                bandwidthTotalNum = 0;
                bandwidthTotalTime = 0;
                LogUtil.i("ENQSDK", String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr start", _realIp));
                _bandwidth = httpDetectRate(_realIp, _size);
                LogUtil.i("ENQSDK", String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr end", _realIp));
            }
        }, threadName);
        _detectBandwidthThread.start();
    }

    public void stopBandwidthDetect(){
        // The read loop sees this between chunks; a blocked read is not ended by the flag.
        bandwidthCanRunable = false;
        if(_detectBandwidthThread!=null&&_detectBandwidthThread.isAlive()){
            _detectBandwidthThread.interrupt();
            LogUtil.i("ENQSDK", String.format("[NetworkInfo.stopBandwidthDetect] interrupu[%s] bandwidthSvr thread", _realIp));
        }
    }

    /**
     * Big-endian two-byte form, e.g. 500 gives 0x01, 0xF4.
     */
    private static byte[] intToBytesBig( short value )
    {
        byte[] src = new byte[2];
        src[0] = (byte) ((value >> 8) & 0xFF);
        src[1] = (byte) (value & 0xFF);
        return src;
    }
}
