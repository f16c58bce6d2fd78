/*
 * Round-trips text through UTF-8, GZIP and Base64, and back again in reverse order. compress and
 * decompress are static and share no state. Each call builds its own streams in memory, so no file
 * or socket is involved.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Packs the long ';'/':'-separated transfer strings: UTF-8, GZIP, then Base64 without line
 * breaks. Failures are thrown as IllegalStateException, so callers need no checked exception.
 */
public class StringCompressor {

    /**
     * Returns null for null.
     */
    public static String compress(String text) {
        if (text == null) {
            return null;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Closing the GZIP stream writes the trailer; toByteArray must come after close or the
            // output is incomplete.
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
            gzipOutputStream.close();
            // NO_WRAP keeps the result on one line for embedding in transfer strings.
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException("compress failed", e);
        }
    }

    /**
     * Reverse of compress. Returns null for null.
     */
    public static String decompress(String compressed) {
        if (compressed == null) {
            return null;
        }
        try {
            // Bad Base64 input raises IllegalArgumentException, which the catch below wraps as
            // well.
            byte[] bytes = Base64.decode(compressed, Base64.DEFAULT);
            // Input that is valid Base64 but not GZIP fails here with an IOException.
            GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB chunks until end of stream, so output of any length is collected.
            while ((read = gzipInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            gzipInputStream.close();
            return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("decompress failed", e);
        }
    }
}
