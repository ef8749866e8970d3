/*
 * Deletes files and directory trees depth first, and reports whether external storage is mounted
 * for reading and writing.
 */
package za.co.lannelor.util;

import android.os.Environment;

import java.io.File;

/**
 * Helpers for files and external storage.
 */
public class StorageUtils {

    /**
     * Deletes a file, or a directory with everything in it. A missing file is left as it is.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete fails on a non-empty directory. A null listFiles
        // result, as on a read error, skips straight to the delete, whose result is ignored.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * @return true when external storage is mounted for reading and writing
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
