package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the entries of a zip or jar stream one after another; inflating is done by
 * java.util.zip.ZipInputStream
 */
public class ZipInputStream {
	private java.util.zip.ZipInputStream zis;

	public ZipInputStream(InputStream in) {
		this.zis = new java.util.zip.ZipInputStream(in);
	}

	/** Returns the next entry, or null at the end of the archive */
	public ArchiveItem getNextEntry() throws IOException {
		java.util.zip.ZipEntry entry = zis.getNextEntry();
		return entry == null ? null : new ArchiveItem(entry.getName(), entry.isDirectory());
	}

	/** Reads the current entry's data, -1 at its end */
	public int read(byte[] b, int off, int len) throws IOException {
		return zis.read(b, off, len);
	}

	public void close() throws IOException {
		zis.close();
	}
}
