/*
 * Measures and empties the app's internal cache directory, plus the external cache directory when
 * the platform returns one. Both public methods get their directory list from cacheDirs and then
 * walk each tree recursively: sizeOf adds up file lengths for display, and delete removes a
 * directory's children before the directory itself.
 */
package Utils;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

public class DataCleanManager {

    /**
     * 应用缓存目录的大小, 如"0KB"、"1.5MB"
     */
    public static String getTotalCacheSize(Context context) {
        long size = 0;
        for (File dir : cacheDirs(context))
            size += sizeOf(dir);
        DecimalFormat format = new DecimalFormat("0.#");
        // Sizes step by 1024 and keep at most one decimal. For example, 1536 bytes gives kb 1.5
        // and returns "1.5KB", and 0 bytes returns "0KB".
        double kb = size / 1024.0;
        if (kb < 1024)
            return format.format(kb) + "KB";
        double mb = kb / 1024;
        if (mb < 1024)
            return format.format(mb) + "MB";
        return format.format(mb / 1024) + "GB";
    }

    /**
     * 清空应用的缓存目录
     */
    public static void clearAllCache(Context context) {
        for (File dir : cacheDirs(context)) {
            File[] files = dir.listFiles();
            // listFiles returns null for a missing or unreadable directory, so such a directory is
            // skipped. The cache roots themselves are kept, and only their contents are deleted.
            if (files != null)
                for (File file : files)
                    delete(file);
        }
    }

    private static File[] cacheDirs(Context context) {
        File external = context.getExternalCacheDir();
        return external == null ? new File[]{context.getCacheDir()} : new File[]{context.getCacheDir(), external};
    }

    private static long sizeOf(File file) {
        File[] files = file.listFiles();
        // A null listing marks a plain file (or an unreadable entry), so the entry's own length is
        // counted.
        if (files == null)
            return file.length();
        long size = 0;
        for (File f : files)
            size += sizeOf(f);
        return size;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                delete(f);
        file.delete();
    }
}
