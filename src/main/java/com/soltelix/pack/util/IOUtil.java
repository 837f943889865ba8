/*
 * Stream helpers: readString drains a stream into UTF-8 text, close swallows close errors, and
 * readUrlString combines them so the URL's stream is closed even when reading throws.
 */
package com.soltelix.pack.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class IOUtil {

    private IOUtil() {
    }

    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4 KiB chunks into a growing buffer, so the only size limit is memory.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decodes once at the end, so a multibyte character split across two chunks still comes
        // out whole.
        return out.toString("UTF-8");
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    public static String readUrlString(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            return readString(in);
        } finally {
            // Runs on success and failure alike; a close error cannot hide the result or the read
            // exception.
            close(in);
        }
    }
}
