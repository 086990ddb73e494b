/*
 * Loads a native probe library once, when the class is first initialized, and records in a static
 * flag whether the load worked. One lazily created instance then exposes the probes: ping,
 * multi-socket ping, loss ping, traceroute, and a continuous ping that addPing starts with a
 * callback and removePing stops by IP. Each probe method checks the flag first. It then picks the
 * address family from the IP text and forwards its arguments unchanged to a private native method.
 * The native results come back to the caller as they are.
 */
package com.fensavio.transceiver.transceivertool.cpp;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

/**
 * Singleton wrapper around the native probe calls. The string probes return "" and addPing returns
 * false whenever the library is missing or the call fails, so an empty result means "no data", not
 * an empty report.
 */
public class NativeManager {
    /**
     * Values passed as ipType to the native methods. The probe wrappers choose between them only
     * by whether the IP string contains a dot.
     */
    public static final int IPV4 = 0;
    public static final int IPV6 = 1;

    // 从第一次被引用时才加载so库,此时transceiver未加载,再根据库是否加载成功(是否存在)来具体调用接口
    private static boolean transceiverLibAvailable = false;

    static {
        // 在类加载时检测ENQ库是否存在
        try {
            // "transceiver" is tried first and "gcloudcore" only if it fails. Either one counts as
            // available, so whichever loads must provide these native methods.
            System.loadLibrary("transceiver");
            // The flag is set only in this static block, so a failed load is never retried for the
            // life of the class loader. A library added later stays unused.
            transceiverLibAvailable = true;
            LogUtil.i(ConfigConsts.LOG_TAG,"load transceiver so success");
        } catch (UnsatisfiedLinkError e) {
            LogUtil.d(ConfigConsts.LOG_TAG,"load transceiver so failed, try to load gcloudcore");
            try {
                System.loadLibrary("gcloudcore");
                transceiverLibAvailable = true;
                LogUtil.i(ConfigConsts.LOG_TAG,"load gcloudcore so success");
            } catch (UnsatisfiedLinkError ee) {
                LogUtil.e(ConfigConsts.LOG_TAG,String.format("load gcloudcore so failed:%s", ee.toString()));
                // Every public method checks this flag before going native. Calling a native
                // method with no library loaded would throw UnsatisfiedLinkError.
                transceiverLibAvailable = false;
            }
        }
    }

    private static NativeManager instance = null;
    /**
     * Created on first call and reused after that.
     */
    public static NativeManager getInstance() {
        // The instance holds no state of its own; the library flag is static and shared.
        if (instance == null) {
            instance = new NativeManager();
        }
        return instance;
    }

    private NativeManager() {
        // avoid being instantiated
    }

    public String ping(String ip,
                       byte[] cookie,
                       int count,
                       int interval,
                       int timeout) {
        // Same as the six-argument form with sock set to -1.
        return ping(ip, cookie, count, interval, timeout, -1);
    }

    public String ping(String ip,
                       byte[] cookie,
                       int count,
                       int interval,
                       int timeout,
                       int sock) {

        // Returning here before the try keeps the native method from being reached at all when
        // neither library loaded.
        if (!transceiverLibAvailable) {
            LogUtil.i(ConfigConsts.LOG_TAG,"transceiverLib not available");
            return "";
        }

        try {
            int ipType = IPV4;
            if (!ip.contains(".")) {
                ipType = IPV6;
            }
            return runPing(ipType, ip, cookie, count, interval, timeout, sock);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Same flag check, family choice and empty-string fallback as ping. The socket count and
     * per-socket packet size go to the native side unchanged.
     */
    public String multiSocketPing(String ip,
                                  byte[] cookie,
                                  int socketNum,
                                  int pktSizePerSocket,
                                  int timeout) {

        if (!transceiverLibAvailable) {
            LogUtil.i(ConfigConsts.LOG_TAG,"transceiverLib not available");
            return "";
        }

        try {
            int ipType = IPV4;
            if (!ip.contains(".")) {
                ipType = IPV6;
            }
            return runMultiSocketPing(ipType, ip, cookie, socketNum, pktSizePerSocket, timeout);
        } catch (Throwable e) {
            return "";
        }
    }
    
    /**
     * Same pattern as ping. Argument order differs between this wrapper and its native call only
     * in name, not position: pktSize, timeout, count.
     */
    public String lossPing(String ip,
            byte[] cookie,
            int pktSize,
            int timeout,
            int count) {
    	
        if (!transceiverLibAvailable) {
            LogUtil.i(ConfigConsts.LOG_TAG,"transceiverLib not available");
            return "";
        }
        
        try {
            int ipType = IPV4;
            if (!ip.contains(".")) {
                ipType = IPV6;
            }
            return runLossPing(ipType, ip, cookie, pktSize, timeout, count);
        } catch (Throwable e) {
            return "";
        }
    }
    
    /**
     * Traceroute follows the same guard and family choice. timeout, count, pktT and ttl are
     * forwarded in that order without range checks.
     */
    public String tracert(String ip,
            byte[] cookie,
            int timeout,
            int count,
            int pktT,
            int ttl) {
    	
        if (!transceiverLibAvailable) {
            LogUtil.i(ConfigConsts.LOG_TAG,"transceiverLib not available");
            return "";
        }
        
        try {
            int ipType = IPV4;
            if (!ip.contains(".")) {
                ipType = IPV6;
            }
            return runTracert(ipType, ip, cookie, timeout, count, pktT, ttl);
        } catch (Throwable e) {
            return "";
        }
    }


    /**
     * Starts a continuous probe whose results arrive through cb from native code. A true result
     * only means the native call reported success. A null ip or a thrown error yields false.
     */
    public boolean addPing(String ip,
                           byte[] cookie,
                           int pktSize,
                           int timeout,
                           NativeCallback cb) {

        if (!transceiverLibAvailable) {
            LogUtil.i(ConfigConsts.LOG_TAG,"transceiverLib not available");
            return false;
        }

        try {
            int ipType = IPV4;
            if (!ip.contains(".")) {
                ipType = IPV6;
            }
            return runContinuePing(ipType, ip, cookie, pktSize, timeout, cb);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Unlike the other wrappers, it picks no address family. Only the ip string is passed down.
     */
    public void removePing(String ip) {

        if (!transceiverLibAvailable) {
            LogUtil.i(ConfigConsts.LOG_TAG,"transceiverLib not available");
            return;
        }

        // Not wrapped in try, so anything the native call throws reaches the caller.
        stopContinuePing(ip);
    }

    /**
     * Declared as instance natives, so the library must export JNI functions bound to this class
     * and these exact signatures.
     */
    private native String runPing(int ipType,
                                  String ip,
                                  byte[] cookie,
                                  int count,
                                  int interval,
                                  int timeout,
                                  int sock);

    private native String runMultiSocketPing(int ipType,
                                             String ip,
                                             byte[] cookie,
                                             int socketNum,
                                             int pktSizePerSocket,
                                             int timeout);

    private native boolean runContinuePing(int ipType,
                                           String ip,
                                           byte[] cookie,
                                           int pktSize,
                                           int timeout,
                                           NativeCallback cb);

    private native void stopContinuePing(String ip);
    
    private native String runLossPing(int ipType,
            String ip,
            byte[] cookie,
            int pktSize,
            int timeout,
            int count);
    
    private native String runTracert(int ipType,
            String ip,
            byte[] cookie,
            int timeout,
            int count,
            int pktT,
            int ttl);

    private native int createICMPSock(int ipType);
    private native boolean closeICMPSock(int fd);
}
