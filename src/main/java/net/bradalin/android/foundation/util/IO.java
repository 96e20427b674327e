/*
 * Stream copying with optional progress reporting and cancellation; the shorter overloads pass
 * no-op Progressable and Cancellable objects into the one full copy loop.
 */
package net.bradalin.android.foundation.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {
    private final static int BUFFER_SIZE = 64*1024;

    private static Progressable dummyProgressable = new Progressable() {
        @Override
        public void progress(long bytes) {
        }
    };

    private static Cancellable dummyCancellable = new Cancellable() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    private IO() {}

    /**
     * Streams are neither flushed nor closed here. Returns true only when the end of the stream
     * was reached; a cancellation stops the loop and returns false, including one seen before the
     * first read, when r is still 0.
     */
    public static boolean copy(OutputStream os, InputStream is, Progressable progressable, Cancellable cancellable) throws IOException {
        long cnt = 0;
        int r = 0;

        try {
            byte[] buf = new byte[BUFFER_SIZE];

            while (!cancellable.isCancelled()) {
                r = is.read(buf);

                if (r < 0) {
                    break;
                } else if (r > 0) {
                    os.write(buf, 0, r);

                    // progress receives the running total, not the chunk size: after reads of
                    // 65536 and 100 bytes it gets 65536, then 65636.
                    cnt += r;

                    progressable.progress(cnt);
                }
            }
        } catch (OutOfMemoryError ex) {
            throw new IOException("OOM", ex);
        }

        return (r == -1);
    }

    public static boolean copy(OutputStream os, InputStream is, Cancellable cancellable) throws IOException {
        return copy(os, is, dummyProgressable, cancellable);
    }

    public static void copy(OutputStream os, InputStream is, Progressable progressable) throws IOException {
        copy(os, is, progressable, dummyCancellable);
    }

    public static void copy(OutputStream os, InputStream is) throws IOException {
        copy(os, is, dummyProgressable, dummyCancellable);
    }
}
