/*
 * Small file helpers: createDir makes a directory path exist, and readBytes loads a whole file
 * into memory in 4 KB chunks. readBytesFromPath does the same from a path instead of a File.
 * Failures come back as false or null rather than as exceptions.
 */
package eldano.sinde.baselibrary.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * Creates the directory and its parents; a null path is ignored.
     */
    public static boolean createDir(String path) {
        if (path == null)
            return false;
        File dir = new File(path);
        // Also true when the directory already exists; false when the path is a file or mkdirs
        // fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The file's content, or null when it cannot be read.
     */
    public static byte[] readBytes(File file) {
        // Directories and missing files give null before any stream is opened.
        if (file == null || !file.isFile())
            return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // read returns -1 at the end of the file, and only the len bytes read each time are
            // copied.
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static byte[] readBytesFromPath(String path) {
        return path == null ? null : readBytes(new File(path));
    }
}
