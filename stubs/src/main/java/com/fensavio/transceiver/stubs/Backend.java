/*
 * Stand-in for the SDK's backend, the server that commands the probing clients. An HTTPS server
 * (JDK HttpsServer, key in stubs/keystore.p12) that serves the paths the SDK calls, each answer
 * computed from its request: cloud control and the task list from the data files beside this
 * class, the caller's address, the custom pipe (IP attribution, or an echo), file tokens with the
 * PUT upload they name, QoS grants (start, query, stop) and QoS tokens.
 */
package com.fensavio.transceiver.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class Backend {
    private final HttpsServer server;
    private final String address;
    private final Set<String> fileTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> liveQos = ConcurrentHashMap.newKeySet();
    public final File uploadDir;

    public Backend(String host, int port, File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        address = port == 443 ? host : host + ":" + server.getAddress().getPort();
        uploadDir = Files.createTempDirectory("cos").toFile();
        server.createContext("/", this::handle);
    }

    //baseUrl的主机部分，非443端口时带端口
    public String getAddress() {
        return address;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        System.out.println("[Backend] " + exchange.getRequestMethod() + " " + path);
        int code = 200;
        String answer;
        if (path.equals("/cloudctrl/cloud_ctrl")) {
            answer = resource("cloud_ctrl.json");
        } else if (path.equals("/enq/probe_server")) {
            answer = resource("tasks.json").replace("${CALLER}", caller);
        } else if (path.equals("/enq/getip")) {
            answer = caller;
        } else if (path.equals("/enq/custompipe")) {
            answer = customPipe(new String(body, StandardCharsets.UTF_8), caller);
        } else if (path.equals("/enq/getfiletoken")) {
            String token = UUID.randomUUID().toString();
            fileTokens.add(token);
            answer = String.format("{\"code\":0,\"errmsg\":\"success\",\"data\":{\"authCodes\":\"%s\",\"cosHost\":\"%s/cos/%s\"}}",
                    token, address, UUID.randomUUID());
        } else if (path.startsWith("/cos/") && "PUT".equals(exchange.getRequestMethod())) {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            if (token != null && fileTokens.contains(token)) {
                Files.write(new File(uploadDir, path.substring(path.lastIndexOf('/') + 1)).toPath(), body);
                answer = "";
            } else {
                code = 403;
                answer = "wrong token";
            }
        } else if (path.startsWith("/enq/") && path.endsWith("Qos")) {
            answer = qos(path, new String(body, StandardCharsets.UTF_8));
        } else if (path.equals("/qos/token")) {
            answer = String.format("{\"result\":\"%s\"}", UUID.randomUUID());
        } else {
            code = 404;
            answer = "not served";
        }
        byte[] bytes = answer.replace("${BACKEND}", address).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    //startQos为每个ip授予新的实例id，queryQos查询实例是否仍有效，stopQos结束实例
    private String qos(String path, String body) {
        try {
            JSONObject request = new JSONObject(body);
            JSONObject data = new JSONObject();
            if (path.equals("/enq/startQos")) {
                JSONObject instances = new JSONObject();
                for (int i = 0; i < request.getJSONArray("ip").length(); i++) {
                    String id = UUID.randomUUID().toString();
                    liveQos.add(id);
                    instances.put(request.getJSONArray("ip").getString(i), id);
                }
                data.put("uuid", UUID.randomUUID().toString()).put("tag", request.getString("qosType")).put("qosDuration", 600)
                        .put("referIp", request.getJSONArray("ip")).put("qosIpInstanceIdMap", instances);
            } else {
                for (int i = 0; i < request.getJSONArray("instanceId").length(); i++) {
                    String id = request.getJSONArray("instanceId").getString(i);
                    data.put(id, liveQos.contains(id) ? "success" : "ended");
                    if (path.equals("/enq/stopQos")) {
                        liveQos.remove(id);
                    }
                }
            }
            return new JSONObject().put("code", 0).put("data", data).toString();
        } catch (Exception e) {
            return "{\"code\":-1,\"message\":\"" + e.getMessage() + "\"}";
        }
    }

    //cmdId 0x01查询IP归属，其他cmdId回显请求字段
    private static String customPipe(String body, String caller) {
        try {
            JSONObject request = new JSONObject(body);
            JSONObject answer = new JSONObject().put("code", 0).put("message", "success");
            if (!"0x01".equals(request.optString("cmdId"))) {
                for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    answer.put(key, request.get(key));
                }
                return answer.toString();
            }
            String ip = request.optString("cip").isEmpty() ? caller : request.optString("cip");
            InetAddress address = InetAddress.getByName(ip);
            String attribution = address.isLoopbackAddress() ? "loopback" : address.isSiteLocalAddress() ? "private" : "public";
            return answer.put("ip", ip).put("attribution", attribution).put("operator", attribution.equals("public") ? "unknown" : "none").toString();
        } catch (Exception e) {
            return "{\"code\":-1,\"message\":\"" + e.getMessage() + "\"}";
        }
    }

    private static String resource(String name) throws java.io.IOException {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
