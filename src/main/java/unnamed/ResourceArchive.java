/*
 * Serves packed resources by int key: the bits above the low ten pick an archive chunk and the low
 * ten index an entry in it. Every public accessor first calls ensureChunk, which reads that
 * chunk's header file into size and flag tables and a data blob whenever the chunk differs from
 * the static currentChunk. Entries are then sliced from the blob by summing earlier sizes, or read
 * from their own file when nothing is buffered.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive
{
	/**
	 * -1 means no header is loaded and 0 means one was passed to loadHeader directly; otherwise it
	 * holds the chunk ensureChunk last switched to.
	 */
	private static int currentChunk = -1;
	
	private boolean hasAuxData;
	
	private boolean fullyBuffered;
	
	private int[] sizes;
	
	private byte[] dataBuffer;
	
	private byte[] flags;
	
	private static StringBuffer pathBuilder = new StringBuffer(8);
	
	public final Image getImage(int key)
	{
		ensureChunk(key);
		// Key 2053, for example, gives chunk 2 and index 5.
		int index = key & 1023;
		byte[] data = getData(index);
		int offset = getOffset(index);
		ResourceLoader.skipBytes(data, offset, null);
		Image image = ResourceLoader.createImage(data, offset, sizes[index]);
		ResourceLoader.skipBytes(data, offset, null);
		return image;
	}
	
	public final byte[] readBytes(int key)
	{
		ensureChunk(key);
		int index = key & 1023;
		ResourceLoader.collectGarbage();
		byte[] buffer = new byte[sizes[index]];
		
		// With the blob in memory the entry is copied out; otherwise it is read from its own file
		// named by chunkPath, and read failures are rethrown unchecked.
		if (fullyBuffered)
		{
			System.arraycopy(dataBuffer, getOffset(index), buffer, 0, buffer.length);
		}
		else
		{
			DataInputStream data = openResource(chunkPath(currentChunk, index));
			
			try
			{
				data.readFully(buffer, 0, buffer.length);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.toString());
			}
			finally
			{
				try
				{
					data.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}
		
		return buffer;
	}
	
	public final DataInputStream openStream(int key)
	{
		ensureChunk(key);
		int index = key & 1023;
		return ResourceLoader.newDataStream(getData(index), getOffset(index), sizes[index]);
	}
	
	/**
	 * Entries lie back to back in the blob: sizes {10, 20, 30} put index 2 at offset 30.
	 * Unbuffered data starts at 0.
	 */
	private int getOffset(int index)
	{
		int offset = 0;
		
		if (fullyBuffered)
			while (--index >= 0)
				offset += sizes[index];
		
		return offset;
	}
	
	public final byte getFlag(int key)
	{
		ensureChunk(key);
		return flags[key & 1023];
	}
	
	public final int getSize(int key)
	{
		ensureChunk(key);
		return sizes[key & 1023];
	}
	
	private byte[] getData(int index)
	{
		ensureChunk(index);
		return fullyBuffered ? dataBuffer : readBytes(index);
	}
	
	private void ensureChunk(int key)
	{
		int chunk;
		// Chunk-0 keys never trigger a load and use whatever tables are present.
		if ((chunk = key >> 10) != 0 && chunk != currentChunk)
		{
			// Clears the old tables so their memory can be reclaimed before the new blob is
			// allocated.
			loadHeader(null);
			
			if (chunk > 0)
			{
				try
				{
					ResourceLoader.collectGarbage();
					// Set before loading so loadHeader also reads the trailing blob; if the header
					// file is missing, the tables stay null while currentChunk still records the
					// chunk.
					fullyBuffered = true;
					hasAuxData = true;
					
					DataInputStream stream;
					if ((stream = openResource(chunkPath(chunk, -1))) != null)
					{
						loadHeader(stream);
						stream.close();
					}
					
					ResourceLoader.collectGarbage();
					ResourceLoader.collectGarbage();
				}
				catch (Exception ignored)
				{
				}
			}
			
			currentChunk = chunk;
		}
	}
	
	public final boolean loadHeader(DataInputStream stream)
	{
		sizes = null;
		flags = null;
		dataBuffer = null;
		ResourceLoader.collectGarbage();
		
		if (stream == null)
		{
			currentChunk = -1;
			return false;
		}
		else
		{
			currentChunk = 0;
		}
		
		boolean success;
		
		try
		{
			// The low bit of the first byte selects 2-byte (0) or 4-byte (1) sizes.
			int sizeWidth = (1 + (stream.read() & 1)) << 1;
			
			char entries = stream.readChar();
			byte[] buffer = new byte[sizeWidth * entries];
			stream.readFully(buffer);
			
			sizes = new int[entries];
			int pos = 0;
			
			// Sizes are big-endian: at width 2, bytes 0x01 0x2C give 256 + 44 = 300.
			for (int i = 0; i < entries; i++)
				for (int b = sizeWidth - 1; b >= 0; b--)
					sizes[i] = sizes[i] | (buffer[pos++] & 255) << (b << 3);
			
			flags = new byte[entries];
			stream.readFully(flags);
			
			if (hasAuxData)
			{
				dataBuffer = new byte[stream.readInt()];
				stream.readFully(dataBuffer);
			}
			
			success = true;
		}
		catch (Exception e)
		{
			// On failure, tables read before the error stay filled.
			success = false;
		}
		
		return success;
	}
	
	public final DataInputStream openResource(String path)
	{
		InputStream raw;
		return (raw = getClass().getResourceAsStream(path)) != null ? new DataInputStream(raw) : null;
	}
	
	/**
	 * Builds "/RP", the chunk, then "part" and the index unless key is -1 (the header), then
	 * ".rp", in one shared static buffer.
	 */
	private static String chunkPath(int chunk, int key)
	{
		pathBuilder.setLength(0);
		pathBuilder.append('/');
		pathBuilder.append("RP");
		AppCanvas.appendInt(pathBuilder, chunk);
		
		if (key != -1)
		{
			pathBuilder.append("part");
			AppCanvas.appendInt(pathBuilder, key);
		}
		
		pathBuilder.append('.');
		pathBuilder.append("rp");
		return pathBuilder.toString();
	}
}
