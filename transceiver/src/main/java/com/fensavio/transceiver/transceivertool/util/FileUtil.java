/*
 * Wraps java.io file work on string paths: finding the app's file directory, checking that a path
 * stays inside the app's own directories, reading, writing, creating, deleting and zipping. Most
 * helpers catch exceptions, log them under one tag and return false, null or zero instead of
 * throwing. copy is the one shared stream loop, and HttpUtil also uses it for request and response
 * bodies.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers on plain paths.
 */
public class FileUtil {
    private static final String TAG = "ENQSDK";

    //外部文件目录，没有则用内部目录
    public static String getExFileDir(Context context) {
        if (context == null) {
            return null;
        }
        // Falls back to internal storage when external storage is unavailable, so the result is
        // null only for a null context or when neither directory resolves.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir == null ? null : dir.getAbsolutePath();
    }

    //路径是否在本应用自己的目录内：内部数据目录，或外部存储的应用文件、缓存目录
    public static boolean isInAppDir(Context context, String path) {
        try {
            File[] appDirs = {new File(context.getApplicationInfo().dataDir), context.getExternalFilesDir(null), context.getExternalCacheDir()};
            // Canonical paths resolve ".." and symlinks before the comparison, so a path like
            // dir/../other is judged by where it really points.
            String target = new File(path).getCanonicalPath();
            for (File dir : appDirs) {
                // The added separator stops a sibling whose name only starts with the directory's
                // name from matching, and it makes the directory itself count as outside. A null
                // context or path throws and ends in false.
                if (dir != null && target.startsWith(dir.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "[FileUtil.isInAppDir] " + e.toString());
        }
        return false;
    }

    public static boolean checkFileExsits(String path) {
        return path != null && new File(path).exists();
    }

    public static String getStringFromFile(String path) {
        byte[] content = file2ByteArray(path);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    public static boolean saveFile(String path, String text) {
        // createFile first makes any missing parent directories; the stream then truncates an
        // existing file rather than appending to it.
        createFile(path);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "[FileUtil.saveFile] " + e.toString());
            return false;
        }
    }

    public static boolean createDirs(String path) {
        File dir = new File(path);
        // True when the directory already exists; false when the path is an existing plain file,
        // since mkdirs then fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    //创建文件，父目录不存在时一并创建
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            if (file.getParentFile() != null) {
                createDirs(file.getParent());
            }
            return file.exists() || file.createNewFile();
        } catch (Exception e) {
            LogUtil.e(TAG, "[FileUtil.createFile] " + e.toString());
            return false;
        }
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // A missing file counts as deleted; a non-empty directory is not removed and gives false.
        return !file.exists() || file.delete();
    }

    //压缩单个文件或目录下的所有文件
    public static boolean compress(String src, String zip) {
        File source = new File(src);
        // Only the top level of a directory is read: subdirectories are skipped by the isFile test
        // below. Entries are named by bare file name, so game/match.log is stored as match.log.
        File[] files = source.isDirectory() ? source.listFiles() : new File[]{source};
        if (!source.exists() || files == null) {
            return false;
        }
        createFile(zip);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                // Skips the archive itself when it already existed inside the source directory and
                // so shows up in the listing.
                if (!file.isFile() || file.getAbsolutePath().equals(new File(zip).getAbsolutePath())) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "[FileUtil.compress] " + e.toString());
            return false;
        }
    }

    public static byte[] file2ByteArray(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (Exception e) {
            LogUtil.e(TAG, "[FileUtil.file2ByteArray] " + e.toString());
            return null;
        }
    }

    static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        // read returns -1 at the end of the stream, which stops the loop; the caller owns and
        // closes both streams.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }
}
