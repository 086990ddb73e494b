/*
 * Offers two device checks based on local data: a search for an su binary in fixed system
 * directories, and emulator detection from Build fields.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoUtil {
    private static final String[] suSearchPaths = {
            "/system/bin/",
            "/system/xbin/",
            "/system/sbin/",
            "/sbin/",
            "/vendor/bin/"
    };

    /**
     * Returns true at the first directory holding a regular file named su. The file is never run
     * or read.
     */
    public static boolean isRooted() {
        for (String path : suSearchPaths) {
            File file = new File(path + "su");
            if (file.isFile() && file.exists()){
                return true;
            }
        }

        return false;
    }

    /**
     * Checks return at the first match. The first group uses case-sensitive substring tests on
     * Build fields. The hardware test then lowercases Build.HARDWARE and needs an exact list
     * entry, so "Nox" matches but "nox_x86" does not. Model, manufacturer and board fall back to
     * further substring tests.
     */
    public static boolean isRunningOnEmulator() {
        if (Build.BRAND.contains("generic") || Build.DEVICE.contains("generic")
                || Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish") ||
                Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("vbox86p")
                || Build.DEVICE.contains("vbox86p")
                || Build.HARDWARE.contains("vbox86")) {
            return true;
        }

        List<String> flags = new ArrayList<>(20);
        flags.add("ttvm");
        flags.add("nox");
        flags.add("cancro");
        flags.add("intel");
        flags.add("vbox");
        flags.add("vbox86");
        flags.add("vbox86p");
        flags.add("android_x86");
        flags.add("sdk");
        flags.add("emulator");
        flags.add("netease");
        flags.add("android");
        flags.add("goldfish");
        flags.add("generic");
        flags.add("genymotion");

        String hardware = Build.HARDWARE;
        if (hardware != null && flags.contains(hardware.toLowerCase())) {
            return true;
        }

        String model = Build.MODEL;
        if (model != null && (model.contains("sdk") || model.contains("emulator"))) {
            return true;
        }

        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && (manufacturer.contains("emulator") || manufacturer.contains("netease"))) {
            return true;
        }

        String board = Build.BOARD;
        if (board != null && (board.contains("android") || board.contains("goldfish"))) {
            return true;
        }

        return false;
    }
}
