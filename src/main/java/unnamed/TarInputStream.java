package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.obveren.junzip.ArchiveEntry;

/**
 * Reads a tar stream: 512-byte headers, each followed by its entry's data padded to the next
 * 512-byte boundary
 */
public class TarInputStream {
	private InputStream in;
	/** Bytes of the current entry's data not read yet */
	private long left = 0;
	/** Bytes from the end of the current entry's data to the next 512-byte boundary */
	private long padding = 0;

	public TarInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Skips what is left of the current entry, then reads the next header. Returns null at the
	 * end of the archive: an all-zero header, or no more bytes.
	 */
	public ArchiveItem getNextEntry() throws IOException {
		byte[] header = new byte[512];
		for (long n = left + padding; n > 0; n -= 512)
			readFully(header, (int) Math.min(n, 512));
		left = padding = 0;
		if (readFully(header, 512) < 512)
			return null;
		boolean empty = true;
		for (int i = 0; i < 512 && empty; i++)
			empty = header[i] == 0;
		if (empty)
			return null;
		String name = ArchiveEntry.readString(header, 0, 100);
		left = ArchiveEntry.parseOctal(header, 124, 12);
		padding = (512 - left % 512) % 512;
		// type flag '5' marks a directory
		return new TarEntry(name, header[156] == '5' || name.endsWith("/"));
	}

	/** Reads the current entry's data, -1 at its end */
	public int read(byte[] b, int off, int len) throws IOException {
		if (left <= 0)
			return -1;
		int read = in.read(b, off, (int) Math.min(len, left));
		if (read > 0)
			left -= read;
		return read;
	}

	public void close() throws IOException {
		in.close();
	}

	/** Reads up to len bytes into b, fewer only at the end of the stream */
	private int readFully(byte[] b, int len) throws IOException {
		int got = 0;
		for (int read; got < len && (read = in.read(b, got, len - got)) >= 0;)
			got += read;
		return got;
	}
}
