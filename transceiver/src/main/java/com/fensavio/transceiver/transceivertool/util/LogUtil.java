/*
 * Routes every log call through write, which sends the message to logcat and, when enabled,
 * appends it with a timestamp to a debug log file. The level and the file path are volatile
 * statics set by setLevel and checkDebugLogFile and cleared together by closeAllLogMode. Both must
 * be set, in either order, before file output starts.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The level is a set of log modes: 2 (Log.VERBOSE) opens the file mode once checkDebugLogFile has
 * found the debug log file, 7 opens every mode, logcat output of all messages included. With no
 * mode open only warnings and errors reach logcat. Messages are appended to the debug log file only
 * while it exists: logging never creates it, so a deleted file stays deleted.
 */
public class LogUtil {
    private static final int FILE_MODE = Log.VERBOSE;
    private static final int ALL_MODE = 7;

    private static volatile int level = 0;
    private static volatile String logFilePath = null;

    public static boolean checkDebugLogFile(String path) {
        // The path is taken only if it already names a regular file; otherwise the previous path
        // stays in place.
        if (path != null && new File(path).isFile()) {
            logFilePath = path;
            return true;
        }
        return false;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void closeAllLogMode() {
        level = 0;
        logFilePath = null;
    }

    public static void v(String tag, String msg) {
        write(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    private static void write(int priority, String tag, String msg) {
        if (msg == null) {
            msg = "null";
        }
        // Log.WARN is 5, so warnings and errors always reach logcat; at level 2 a debug message
        // (priority 3) goes only to the file.
        if (level >= ALL_MODE || priority >= Log.WARN) {
            Log.println(priority, tag, msg);
        }
        // Read once into a local, so a concurrent closeAllLogMode can't null the path between the
        // check and the write.
        String path = logFilePath;
        if (level >= FILE_MODE && path != null && new File(path).isFile()) {
            // The class lock makes appends from different threads happen one at a time, so their
            // lines don't interleave.
            synchronized (LogUtil.class) {
                try (FileWriter writer = new FileWriter(path, true)) {
                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
                    writer.write(String.format("%s %s %s\n", time, tag, msg));
                } catch (Exception ignored) {
                    // A failed write only loses this line.
                }
            }
        }
    }
}
