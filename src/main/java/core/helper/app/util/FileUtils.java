package core.helper.app.util;

import java.io.File;

public class FileUtils {

    /**
     * Bytes of a file, or of everything a folder holds, counted recursively. 0 for null or a
     * missing path.
     */
    public static long getSize(File file) {
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /**
     * Deletes everything the folder holds, keeping the folder itself.
     */
    public static void deleteContents(File dir) {
        if (dir == null)
            return;
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                deleteContents(child);
            child.delete();
        }
    }
}
