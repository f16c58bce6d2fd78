package ch.talnofen.tm.androidtimerecorder.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain file helpers.
 */
public class IOUtil {

    /**
     * Copies src to dst byte for byte, replacing dst if it exists.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            closeSilently(in);
            closeSilently(out);
        }
    }

    /**
     * Closes the given object, ignoring null and any IOException.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns true if the file was deleted.
     */
    public static boolean delete(File file) {
        return file.delete();
    }
}
