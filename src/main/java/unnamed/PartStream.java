package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The window [offset, offset + length) of a stream.
 */
public class PartStream extends FilterInputStream {
    private long remaining;
    private long skip;

    public PartStream(InputStream in, long offset, long length) {
        super(in);
        this.skip = offset;
        this.remaining = length;
    }

    private void skipToStart() throws IOException {
        while (skip > 0) {
            long n = in.skip(skip);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new IOException("The stream ends before the part starts");
                }
                n = 1;
            }
            skip -= n;
        }
    }

    @Override
    public int read() throws IOException {
        skipToStart();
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
        skipToStart();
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
        skipToStart();
        long done = in.skip(Math.min(n, remaining));
        remaining -= done;
        return done;
    }

    @Override
    public int available() throws IOException {
        return skip > 0 ? 0 : (int) Math.min(in.available(), remaining);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
