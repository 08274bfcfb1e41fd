package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This input stream notifies its position to any interested transfer trackers in the form of the number of bytes
 * transferred since marked. This allows a transfer tracker to see the progress of the input stream as it is read.
 * 
 * 
 */
public class ProgressInputStream extends InputStream {

	private static final Log log = LogFactory.getLog(ProgressInputStream.class);

	private final TransferMonitor positionTracker;

	private InputStream source = null;

	private long bytesSinceMark = 0;

	private long markPosition = 0;

	/**
	 * Creates a new instance of an input stream that tracks the progress of the input stream.
	 * 
	 * @param inputStream The stream which bytes will actually be read from
	 * @param positionTracker The transfer tracker that is interested to see any bytes that this input stream will pull
	 *            from the source
	 * @throws FileNotFoundException
	 */
	public ProgressInputStream(InputStream inputStream, TransferMonitor positionTracker)
		throws FileNotFoundException {
		super();
		source = inputStream;
		this.positionTracker = positionTracker;
	}

	/**
	 * Notify the tracker of the number of bytes read by this stream since the last mark.
	 * A cancelled transfer is reported as an IOException.
	 * @throws IOException
	 */
	private void reportPosition() throws IOException
	{
		try {
			this.positionTracker.updatePosition(this.bytesSinceMark);
		} catch (TransferCanceledException e) {
			// InputStream methods can only throw IOException, so a cancel is passed on as one
			// carrying the same message.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public void reset() throws IOException {
		// Reports the count read since the mark before rewinding, so the tracker sees those bytes
		// before the count drops to zero. A cancelled transfer stops here, before the source
		// moves.
		this.reportPosition();
		// The source itself is never marked. After its reset, the loop skips markPosition bytes to
		// reach this stream's mark. It repeats because skip may move fewer bytes than asked.
		this.source.reset();
		for(long skipBytes = this.markPosition; skipBytes > 0; 
				skipBytes -= this.source.skip(skipBytes));
		if (log.isDebugEnabled())
			log.debug("Reset to mark point " + this.markPosition + " after returning " + bytesSinceMark + " bytes");
		this.bytesSinceMark=0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		// we always support marks
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public void mark(int readLimit) {
		// markPosition is the offset of the mark from the source's reset point. For example, mark
		// after reading 100 bytes, read 50 more, then mark again: markPosition becomes 150.
		this.markPosition += this.bytesSinceMark;
		bytesSinceMark=0;
		if (log.isDebugEnabled())
			log.debug("Input stream marked at " + this.markPosition + " bytes");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		this.reportPosition();
		return this.source.available();
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		this.source.close();
		// Reports the final count after the source is closed.
		this.reportPosition();
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		// Reports before reading, so the tracker always sees the count as it stood after the
		// previous call.
		this.reportPosition();
		int ret = this.source.read();
		// The -1 returned at end of stream is not a byte and is not counted.
		if(ret!=-1)this.bytesSinceMark++;
		return ret;
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long bytesToSkip) throws IOException {
		this.reportPosition();
		long ret = this.source.skip(bytesToSkip);
		this.bytesSinceMark += ret;
		return ret;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] buffer, int off, int len) throws IOException {
		this.reportPosition();
		int ret = this.source.read(buffer, off, len);
		// Only byte counts are added; -1 at end of stream leaves the count as it is.
		if(ret!=-1)this.bytesSinceMark += ret;
		return ret;
	}

}
