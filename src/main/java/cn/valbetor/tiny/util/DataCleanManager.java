package cn.valbetor.tiny.util;

import java.io.File;

public class DataCleanManager {

    /**
     * Deletes everything below dir; dir itself too when deleteThisPath is true.
     */
    public static void deleteFolderFile(File dir, boolean deleteThisPath) {
        if (dir == null || !dir.exists()) return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolderFile(child, true);
            }
        }
        if (deleteThisPath) {
            dir.delete();
        }
    }
}
