/*
 * Makes a random UUID string and a file's MD5 digest in lowercase hex; when the file can't be
 * read, it logs the error and returns an empty string.
 */
package com.fensavio.transceiver.transceivertool.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

public class CosSigUtil {
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    //文件MD5，十六进制小写
    public static String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                md5.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            // %02x pads each byte to two digits and prints a negative byte as unsigned, so (byte)
            // -1 gives "ff" and the 16 digest bytes always make 32 characters.
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "[CosSigUtil.getFileMD5] " + e.toString());
            return "";
        }
    }
}
