/*
 * Stand-in for the event reporter that ReportBase finds through reflection. It prints each event
 * on one line and keeps it; reportBinary writes the bytes to a file named after the event.
 */
package com.tdatamaster.tdm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TDataMaster {
    private static final TDataMaster INSTANCE = new TDataMaster();
    public static final List<Map<String, String>> events = new ArrayList<>();
    public static final File binaryDir = new File(System.getProperty("java.io.tmpdir"), "tdm-binary");
    private final String uid = UUID.randomUUID().toString();

    public static TDataMaster getInstance() {
        return INSTANCE;
    }

    public String getTDMUID() {
        return uid;
    }

    public void reportEvent(int srcId, String eventName, Map<String, String> info) {
        Map<String, String> event = new HashMap<>(info);
        event.put("event_name", eventName);
        synchronized (events) {
            events.add(event);
        }
        System.out.println("[TDataMaster] " + srcId + " " + eventName + " " + info);
    }

    public void reportBinary(int srcId, String name, byte[] data, int length) {
        binaryDir.mkdirs();
        File file = new File(binaryDir, name.replace('/', '_'));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println("[TDataMaster] " + srcId + " binary " + name + " " + length + " bytes -> " + file);
    }

    //等待名为eventName的事件出现，返回最新的一个，超时返回null
    public static Map<String, String> await(String eventName, long timeoutMs) throws InterruptedException {
        return await(eventName, "event_name", eventName, timeoutMs);
    }

    //等待名为eventName且key为value的事件
    public static Map<String, String> await(String eventName, String key, String value, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                for (int i = events.size() - 1; i >= 0; i--) {
                    if (eventName.equals(events.get(i).get("event_name")) && value.equals(events.get(i).get(key))) {
                        return events.get(i);
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
