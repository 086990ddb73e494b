/*
 * Stand-in for the probe servers that NetworkInfo and UdpDetect talk to: UDP echo on 40000 (delay
 * and loss), UDP rate on 41000 (streams packets of the requested size for the requested ms) and
 * HTTP on 42000, where GET /testdownload streams bytes until the client closes.
 */
package com.fensavio.transceiver.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executors;

public class ProbeServers {
    private final DatagramSocket echo;
    private final DatagramSocket rate;
    private final HttpServer download;

    public ProbeServers(String host) throws Exception {
        InetAddress address = InetAddress.getByName(host);
        echo = new DatagramSocket(new InetSocketAddress(address, 40000));
        rate = new DatagramSocket(new InetSocketAddress(address, 41000));
        download = HttpServer.create(new InetSocketAddress(address, 42000), 0);
        download.setExecutor(Executors.newCachedThreadPool());
        download.createContext("/testdownload", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            byte[] chunk = new byte[16 * 1024];
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(chunk);
                }
            } catch (java.io.IOException closedByClient) {
                exchange.close();
            }
        });
    }

    public void start() {
        download.start();
        daemon(() -> {
            byte[] buffer = new byte[65536];
            while (!echo.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                echo.receive(packet);
                echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            }
        });
        daemon(() -> {
            byte[] buffer = new byte[65536];
            while (!rate.isClosed()) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                rate.receive(request);
                int size = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
                int duration = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
                SocketAddress sender = request.getSocketAddress();
                daemon(() -> stream(sender, Math.max(size, 1), duration));
            }
        });
    }

    private void stream(SocketAddress target, int size, int durationMs) throws Exception {
        byte[] payload = new byte[size];
        long end = System.currentTimeMillis() + durationMs;
        while (System.currentTimeMillis() < end && !rate.isClosed()) {
            rate.send(new DatagramPacket(payload, payload.length, target));
            Thread.sleep(1);
        }
    }

    public void stop() {
        echo.close();
        rate.close();
        download.stop(0);
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception stopped) {
                // The socket was closed by stop().
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
