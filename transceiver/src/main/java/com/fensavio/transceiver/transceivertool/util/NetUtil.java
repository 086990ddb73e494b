/*
 * Gathers the device's network facts. It reads the access type from the active network's transport
 * and radio type, and the IP stack and local addresses from link properties or an interface scan;
 * it also does DNS lookups and measures UDP round-trip times. getInterfaceAddresses is the shared
 * scan behind getNetworkProtocol and getInnerIPAddress, and getLocalIp falls back to it. Failures
 * are logged and become UNKNOWN, an empty string or a short list, except in
 * generateBytesFromString, which lets its exceptions through.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.fensavio.transceiver.TransceiverManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class NetUtil {
    private static final String TAG = "ENQSDK";

    //接入类型：WIFI、2G、3G、4G、5G，无网络为NONE，无法判断为UNKNOWN
    public static String getNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // Null capabilities mean there is no active network.
            if (caps == null) {
                return "NONE";
            }
            // Wi-Fi is tested before cellular, so a network with both transports reports WIFI; any
            // other transport, such as Ethernet, ends in UNKNOWN.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "WIFI";
            }
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "UNKNOWN";
            }
            // Any exception from the telephony lookup, such as a missing permission, is caught
            // below and gives UNKNOWN.
            switch (getDataNetworkType(context)) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN, cellular service carried over Wi-Fi, is counted as 4G.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "UNKNOWN";
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "[NetUtil.getNetworkState] " + e.toString());
            return "UNKNOWN";
        }
    }

    private static int getDataNetworkType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : tm.getDataNetworkType();
    }

    //本机接口具备的协议栈：4、6或46
    public static String getNetworkProtocol() {
        boolean v4 = false;
        boolean v6 = false;
        for (InetAddress address : getInterfaceAddresses()) {
            if (address instanceof Inet4Address) {
                v4 = true;
            } else if (address instanceof Inet6Address && !address.isLinkLocalAddress()) {
                v6 = true;
            }
        }
        return (v4 ? "4" : "") + (v6 ? "6" : "");
    }

    public static boolean is5GConnected() {
        try {
            Context context = TransceiverManager.getInstance().getAppContext();
            // Uses the manager's stored app context, not a parameter; a missing context or any
            // exception means false.
            return context != null && getDataNetworkType(context) == TelephonyManager.NETWORK_TYPE_NR;
        } catch (Exception e) {
            return false;
        }
    }

    //当前网络分配给本机的IPv4地址，取不到时用网卡地址
    public static String getLocalIp(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties properties = cm.getLinkProperties(cm.getActiveNetwork());
            if (properties != null) {
                for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                    // The first IPv4 link address wins; an IPv6-only link falls through to the
                    // interface scan, which may return "".
                    if (linkAddress.getAddress() instanceof Inet4Address) {
                        return linkAddress.getAddress().getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "[NetUtil.getLocalIp] " + e.toString());
        }
        return getInnerIPAddress();
    }

    //本机非回环IPv4地址
    public static String getInnerIPAddress() {
        for (InetAddress address : getInterfaceAddresses()) {
            // Takes the first IPv4 in interface enumeration order, so on a device with several
            // interfaces that order decides the result.
            if (address instanceof Inet4Address) {
                return address.getHostAddress();
            }
        }
        return "";
    }

    private static ArrayList<InetAddress> getInterfaceAddresses() {
        ArrayList<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        addresses.add(address);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "[NetUtil.getInterfaceAddresses] " + e.toString());
        }
        return addresses;
    }

    public static boolean isIPv4(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    public static ArrayList<String> getIPByLocalDns(String host) {
        ArrayList<String> ips = new ArrayList<>();
        try {
            // Returns every address the resolver gives, IPv4 and IPv6 alike, or an empty list when
            // the lookup fails.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                ips.add(address.getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "[NetUtil.getIPByLocalDns] " + e.toString());
        }
        return ips;
    }

    //count次UDP往返，每次的RTT(ms)，超时为"-1"
    public static ArrayList<String> sendUDPClient(String host, int port, int count, String content, int timeoutMs) {
        ArrayList<String> res = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // The timeout applies to each receive, so a lost reply costs at most timeoutMs and is
            // recorded as "-1" before the next send.
            socket.setSoTimeout(timeoutMs);
            InetAddress target = InetAddress.getByName(host);
            byte[] data = content.getBytes();
            // 65536 bytes holds any UDP datagram, so no reply is cut short; only a reply's arrival
            // is checked, not its content or sender.
            byte[] buffer = new byte[65536];
            for (int i = 0; i < count; i++) {
                long start = System.nanoTime();
                socket.send(new DatagramPacket(data, data.length, target, port));
                try {
                    socket.receive(new DatagramPacket(buffer, buffer.length));
                    // The nanosecond difference divided by 1,000,000 gives milliseconds with three
                    // decimals; for example, 12345678 ns becomes "12.346".
                    res.add(String.format(Locale.US, "%.3f", (System.nanoTime() - start) / 1000000.0));
                } catch (SocketTimeoutException timeout) {
                    res.add("-1");
                }
            }
        } catch (Exception e) {
            // Other failures, such as an unknown host, end the loop, so the list can hold fewer
            // than count entries.
            LogUtil.e(TAG, "[NetUtil.sendUDPClient] " + e.toString());
        }
        return res;
    }

    //十六进制文本转字节
    public static byte[] generateBytesFromString(String hex) {
        // Two characters make one byte, so "0aff" gives {0x0a, (byte) 0xff}. An odd last character
        // is ignored, and a non-hex pair throws NumberFormatException to the caller.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
