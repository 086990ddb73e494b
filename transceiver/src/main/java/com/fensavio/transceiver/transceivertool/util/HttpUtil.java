/*
 * Sends one HTTP request per call through HttpURLConnection. get, post and postForm all go through
 * request, which writes an optional UTF-8 body, accepts only status 200 and reads the whole reply
 * as text, while putFile streams a file as the body. open applies the method and both timeouts,
 * and every connection is disconnected in a finally block whatever the outcome.
 */
package com.fensavio.transceiver.transceivertool.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Returns the body text on HTTP 200 and null on any failure; putFile returns the status, 0 when no
 * response came.
 */
public class HttpUtil {
    private static final String TAG = "ENQSDK";
    /**
     * Timeouts are in milliseconds. The connect timeout applies to every call, while post's
     * timeoutMs can replace the read timeout for one call.
     */
    private int mConnectTimeout = 3000;
    private int mReadTimeout = 3000;

    public void setmConnectTimeout(int mConnectTimeout) {
        this.mConnectTimeout = mConnectTimeout;
    }

    public void setmReadTimeout(int mReadTimeout) {
        this.mReadTimeout = mReadTimeout;
    }

    public String get(String url) {
        return request("GET", url, null, null, mReadTimeout);
    }

    public String post(String url, String json) {
        return post(url, json, mReadTimeout);
    }

    /**
     * timeoutMs replaces only the read timeout; connecting is still bounded by mConnectTimeout.
     */
    public String post(String url, String json, int timeoutMs) {
        return request("POST", url, json, "application/json", timeoutMs);
    }

    public String postForm(String url, String form) {
        return request("POST", url, form, "application/x-www-form-urlencoded", mReadTimeout);
    }

    public int putFile(String url, String authorization, String path) {
        HttpURLConnection conn = null;
        try {
            conn = open("PUT", url, mReadTimeout);
            conn.setRequestProperty("Authorization", authorization);
            conn.setDoOutput(true);
            // The body is the raw file bytes with no Content-Type set. Any status, 403 as much as
            // 200, goes back to the caller to judge.
            try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(path)) {
                FileUtil.copy(in, out);
            }
            return conn.getResponseCode();
        } catch (Exception e) {
            LogUtil.e(TAG, "[HttpUtil.putFile] " + e.toString());
            return 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(String method, String url, int readTimeout) throws java.io.IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(mConnectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    private String request(String method, String url, String body, String contentType, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = open(method, url, timeoutMs);
            // With a null body, as for GET, no output stream is opened and no Content-Type is
            // sent.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, including other 2xx codes such as 204, is logged and
            // turned into null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.e(TAG, String.format("[HttpUtil] %s %s code:%d", method, url, conn.getResponseCode()));
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtil.copy(in, out);
                // The reply is decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, String.format("[HttpUtil] %s %s failed:%s", method, url, e.toString()));
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
