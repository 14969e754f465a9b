/*
 * Wraps a RandomAccessFile so that reads and close share one lock, since each read is a seek
 * followed by a read that must not interleave with another.
 */
package app.install;

import java.io.IOException;
import java.io.RandomAccessFile;

import kotlin.Unit;

public final class RandomAccessReader {
	public final RandomAccessFile file;
	public final Object lock;

	public RandomAccessReader(RandomAccessFile file) {
		this.file = file;
		this.lock = new Object();
	}

	// close
	public final void close() {
		synchronized (this.lock) {
			try {
				// Close failures are ignored; later reads hit an IOException and return null.
				this.file.close();
			} catch (IOException ignored) {}

			Unit unit = Unit.INSTANCE;
		}
	}

	// readAt
	public final byte[] readAt(long offset, int length) {
		synchronized (this.lock) {
			// A negative offset or length, a range past the end of the file, or an I/O error all
			// return null; a zero length within bounds returns an empty array.
			if (offset < 0L || length < 0) {
				return null;
			}

			byte[] fileBytes = null;
			long count = length;
			long end = offset + count;

			try {
				if (end <= this.file.length()) {
					fileBytes = new byte[length];
					this.file.seek(offset);
					this.file.readFully(fileBytes);

					return fileBytes;
				}
			} catch (IOException ignored) {
				return null;
			}

			return fileBytes;
		}
	}
}
