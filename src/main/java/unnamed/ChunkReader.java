package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body of unknown length from a stream, one chunk at a time: readChunk leaves count bytes
 * at offset in buffer, or sets ended once the stream has no more.
 */
final class ChunkReader {
	private final InputStream stream;
	boolean ended;
	int count;
	int offset;
	byte[] buffer = new byte[1024];

	ChunkReader(InputStream stream) {
		this.stream = stream;
	}

	void readChunk() throws IOException {
		// Reads into the free space after the bytes already kept; a full buffer asks for 0 bytes
		// and so reads nothing without setting ended.
		int read = stream.read(buffer, offset + count, buffer.length - offset - count);
		// -1 means end of stream; count keeps the bytes read so far.
		if (read < 0) {
			ended = true;
		} else {
			count += read;
		}
	}
}
