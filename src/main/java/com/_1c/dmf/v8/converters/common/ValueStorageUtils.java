/*
 * Converts text to and from a value storage: toValueStorage deflates the UTF-8 bytes with a
 * default Deflater, and fromValueStorage inflates them back, so each reverses the other.
 */
package com._1c.dmf.v8.converters.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A value storage holds text as deflated UTF-8 bytes.
 */
public final class ValueStorageUtils {

    private ValueStorageUtils() {
    }

    public static byte[] toValueStorage(final String text) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
            // finish() marks the input as complete, so the loop below runs until the whole
            // compressed stream, trailer included, has been produced.
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                // Each pass yields at most 1024 bytes, so long text takes several passes.
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            // end() releases the native zlib memory even when an exception is thrown.
            deflater.end();
        }
    }

    /**
     * Reverses toValueStorage; bytes that are not a value storage throw IllegalArgumentException.
     */
    public static String fromValueStorage(final byte[] bytes) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(bytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // A zero count while the inflater wants more input or a dictionary means the bytes
                // stop early; without this check the loop would never end on truncated data.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("bytes are not a complete value storage");
                }
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("bytes are not a value storage", e);
        } finally {
            inflater.end();
        }
    }
}
