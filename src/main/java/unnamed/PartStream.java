package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The window [offset, offset + length) of a stream. When the stream supports marks, reset() goes back to the
 * start of the window (or to the last mark).
 */
public class PartStream extends FilterInputStream {
    private long remaining;
    private long markedRemaining;

    public PartStream(InputStream in, long offset, long length) throws IOException {
        super(in);
        for (long skip = offset; skip > 0; ) {
            long n = in.skip(skip);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new IOException("The stream ends before the part starts");
                }
                n = 1;
            }
            skip -= n;
        }
        this.remaining = length;
        this.markedRemaining = length;
        if (in.markSupported()) {
            in.mark(Integer.MAX_VALUE);
        }
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long done = in.skip(Math.min(n, remaining));
        remaining -= done;
        return done;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        markedRemaining = remaining;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        remaining = markedRemaining;
    }
}
