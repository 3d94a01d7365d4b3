/*
 * Static access to one shared ResourceArchive. Most methods pass straight through, while loadBytes
 * and loadSprites decode data themselves and return null on any failure. loadSprites unpacks a
 * frame table into SpriteFrame objects using the static buffers flags, sizes and values, which
 * every call shares and reuses.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	private static final ResourceArchive loader = new ResourceArchive();

	private static boolean flags[];
	private static byte sizes[];
	private static short values[];

	private ResourceLoader() {
	}

	public static byte[] loadBytes(String path) {
		byte data[] = null;

		try {
			InputStream loaderInputStream = loader.openResource(path);
			data = readStream(loaderInputStream);
			loaderInputStream.close();
		} catch (Exception exception) {
		}
		return data;
	}

	private static byte[] readStream(InputStream inputstream) {
		try {
			int len;
			// The buffer capacity comes from available(), or 1024 when that reports nothing; the
			// stream is then read one byte at a time until -1.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream(
					(len = inputstream.available()) > 0 ? len : 1024);
			int data;
			while ((data = inputstream.read()) != -1)
				outStream.write(data);
			return outStream.toByteArray();
		} catch (Exception exception) {
			return null;
		}
	}

	public static SpriteFrame[] loadSprites(int spriteID) {
		return loadSpriteFrames(spriteID);
	}

	private static SpriteFrame[] loadSpriteFrames(int id) {
		SpriteFrame[] frameArray;

		try {
			DataInputStream spriteInputStream = loader.openStream(id);

			// The header holds a char image id, a skipped byte, a length that counts the two
			// following chars (hence minus 4), flagBits and countBits, and then the packed data.
			char imageId = spriteInputStream.readChar();
			spriteInputStream.readByte();

			int dataLength = spriteInputStream.readShort() - 4;
			byte[] spriteData = new byte[dataLength];
			char flagBits = spriteInputStream.readChar();
			char countBits = spriteInputStream.readChar();

			spriteInputStream.readFully(spriteData);

			// shared decoding buffers are allocated on first use
			if (flags == null) {
				System.gc();
				flags = new boolean[20];
				sizes = new byte[10];
				values = new short[10];
			}

			int bitMask = 0x8000;

			int i = 0;

			// The top 4 bits of countBits go to flags[16..19], and the low 12 bits are the frame
			// count.
			for (i = 0; i < 4; i++) {
				flags[i + 16] = (bitMask & countBits) != 0;
				bitMask >>= 1;
			}

			int frameCount = countBits & 0xfff;
			int nextFlag = 5;
			int slot = 0;

			for (i = 0; i < 16; i++) {
				// flags[i] is true when bit i of flagBits is clear.
				flags[i] = !(1 == (flagBits >> i & 1));

			}
			// field sizes: 0 = absent, 1 = one byte, 2 = two bytes
			for (i = 0; i < 3; i++) {
				for (int j = 0; j < (i != 0 ? 4 : 2); j++) {
					sizes[slot++] = flags[i] ? flags[nextFlag++] ? (byte) 2 : (byte) 1
							: (byte) 0;
				}
			}

			System.gc();

			frameArray = new SpriteFrame[frameCount];
			for (i = 0; i < frameCount; i++)
				frameArray[i] = new SpriteFrame();

			SpriteFrame.setImageForAll(frameArray, imageId);

			for (i = 0; i < frameCount; i++) {

				// Each field stores all frames' values back to back. With 3 frames and one-byte
				// fields, frame 1 reads field 0 at position 1, and offset then moves to 1 + 2 = 3,
				// the start of field 1.
				int offset = 0;
				for (int n = 0; n < values.length; n++) {
					int value = 0;
					int shift = sizes[n] - 1;

					if (shift >= 0) {
						int pos = offset + (i << shift);
						if (shift == 0) {

							value = spriteData[pos] & 0xFF;
							// One-byte values of fields 0, 1, 6 and 7 are sign-extended; other
							// fields stay unsigned. Two-byte values are big-endian.
							if (n <= 1 || n == 6 || n == 7) {
								value = spriteData[pos];
							}
						} else {
							value = (spriteData[pos] & 0xFF) << 8
									| spriteData[pos + 1] & 0xFF;
						}
						offset = pos + ((frameCount - i) << shift);
					}
					values[n] = (short) value;

				}
				// The same values array is passed for every frame.
				frameArray[i].setData(values);

			}

		} catch (Exception exception) {
			frameArray = null;
		}
		return frameArray;
	}

	public static final Image createImage(byte data[], int offset, int length) {
		// Garbage collection runs both before and after the image is decoded.
		System.gc();
		Image created = Image.createImage(data, offset, length);
		System.gc();
		return created;
	}

	public static final Image loadImage(int id) {
		return loader.getImage(id);
	}

	public static final void skipBytes(byte data[], int offset, byte abyte1[]) {

	}

	public static final byte[] loadBytesById(int id) {
		return loader.readBytes(id);
	}

	public static final DataInputStream openStream(int id) {
		return loader.openStream(id);
	}

	public static final byte readType(int id) {
		return loader.getFlag(id);
	}

	public static final int getSize(int id) {
		return loader.getSize(id);
	}

	public static final void release() {
		loader.loadHeader(null);
	}

	public static final SpriteSheet loadData(int id) {
		return SpriteSheet.load(id);
	}

	public static final DataInputStream newDataStream(byte data[], int offset,
			int length) {
		return new DataInputStream(new ByteArrayInputStream(data, offset, length));
	}

	public static final void collectGarbage() {
		System.gc();
	}
}
