/*
 * Formats the current time with a SimpleDateFormat pattern that the caller supplies.
 */
package com.fensavio.transceiver.transceivertool.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Builds a new formatter on each call, using Locale.CHINA and the default time zone.
     */
    public static String getCurrentTime(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        Date date = new Date();
        return format.format(date);
    }

    /**
     * Holds pattern strings that callers pass to getCurrentTime.
     */
    public enum DatePattern {
        PATTERN2("yyyy-MM-dd HH:mm:ss");

        private String format;

        DatePattern(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }
    }

}
