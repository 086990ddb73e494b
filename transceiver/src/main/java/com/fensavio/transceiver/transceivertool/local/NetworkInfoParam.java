/*
 * Carries the probe settings as one builder-made value: target hosts, sample count, payload size,
 * window, wait time, socket timeout and session id. Builder starts from fixed defaults, so callers
 * set only what differs, and build copies those values into a new instance.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.transceivertool.util.CosSigUtil;

import java.util.ArrayList;

public class NetworkInfoParam {
    public ArrayList<String> getIps() {
        return ips;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }

    public int getDuration() {
        return duration;
    }

    public int getWaittime() {
        return waittime;
    }

    public int getSotimeout() {
        return sotimeout;
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    private ArrayList<String> ips = new ArrayList<String>();
    private int count;
    private int size;
    private int duration;
    private int waittime;
    private int sotimeout;
    private String localSessionId;

    /**
     * Reachable only through Builder.build.
     */
    private NetworkInfoParam(Builder builder) {
        size = builder.size;
        count = builder.count;
        duration = builder.duration;
        // Takes the builder's list by reference, and replaces the field's empty list with null
        // when ips was never set.
        ips = builder.ips;
        waittime = builder.waittime;
        sotimeout = builder.sotimeout;
        localSessionId = builder.localSessionId;
    }

    public static class Builder {
        private int size = 32;
        /**
         * Defaults to 10 probes, fewer than NetworkInfo's own field default of 16.
         */
        private int count = 10;
        private int duration = 500;
        private int waittime = 10000;
        private int sotimeout = 200;
        private ArrayList<String> ips;
        /**
         * Each Builder gets its id from CosSigUtil.getUUID unless localSessionId overrides it.
         */
        private String localSessionId = CosSigUtil.getUUID();

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder ips(ArrayList<String> ips) {
            this.ips = ips;
            return this;
        }

        public Builder waittime(int waittime) {
            this.waittime = waittime;
            return this;
        }

        public Builder sotimeout(int sotimeout) {
            this.sotimeout = sotimeout;
            return this;
        }

        public Builder localSessionId(String localSessionId) {
            this.localSessionId = localSessionId;
            return this;
        }

        public NetworkInfoParam build() {
            return new NetworkInfoParam(this);
        }
    }
}
