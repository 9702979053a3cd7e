package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads the decompressed bytes of a gzip stream
 */
public class GzipInputStream extends GZIPInputStream {

	public GzipInputStream(InputStream in) throws IOException {
		super(in);
	}
}
