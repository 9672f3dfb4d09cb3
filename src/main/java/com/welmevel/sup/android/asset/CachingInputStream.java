/*
 * Wraps an input stream so that every byte a caller reads is also written to branch, giving a copy
 * of exactly what passed through. Closing first drains whatever is still unread into branch, so
 * branch receives the full stream even when the reader stops early.
 */
package com.welmevel.sup.android.asset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CachingInputStream extends InputStream {
    private static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
    private final InputStream in;
    private final OutputStream branch;

    public CachingInputStream(InputStream in, OutputStream branch) {
        this.in = in;
        this.branch = branch;
    }

    @Override
    public void close() throws IOException {
        try {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n = 0;
            // Stops at end of stream, and also on a zero count so the loop cannot spin.
            while (EOF != (n = read(buffer, 0, buffer.length)) && n > 0) {
                // drain the rest of the input; read() already copies it to the branch
            }
        } finally {
            // The finally block and closeQuiet close both streams even if draining or the first
            // close throws; their errors are dropped.
            closeQuiet(in);
            closeQuiet(branch);
        }
    }

    private static void closeQuiet(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }

    @Override
    public int read() throws IOException {
        int ch = in.read();
        if (EOF != ch) {
            branch.write(ch);
        }
        return ch;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Only the count actually read is copied, starting at offset; -1 copies nothing, and a
        // count of 0 writes zero bytes.
        int count = in.read(buffer, offset, length);
        if (EOF != count) {
            branch.write(buffer, offset, count);
        }
        return count;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Calls in directly rather than the three-argument read, so each byte is copied to branch
        // once.
        int count = in.read(buffer);
        if (EOF != count) {
            branch.write(buffer, 0, count);
        }
        return count;
    }
}
