/*
 * Runs a full-screen MIDP canvas on its own thread. The constructor starts run(), which waits for
 * the first showNotify and then loops: it calls update(), passes any queued data to onData, drives
 * the music player and forces a synchronous repaint that calls render(). Show, hide and exit
 * events arrive through changeState, which either queues pendingState for that loop or tears the
 * app down, while the static state byte moves through startup (0, 1, 2, 3) and shutdown (4). Key
 * events fill 64 double-buffered slots, so subclasses read pressed, held and released bits per
 * frame. Static helpers cover big-endian buffer I/O, decimal formatting, record-store persistence
 * split over numbered stores, a string table and a dithered gradient.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class AppCanvas extends Canvas implements Runnable {
	
	/**
	 * Created lazily by drawGradient; the dither matrix itself is kept in the static
	 * ScratchBuffer.data.
	 */
	private static ScratchBuffer scratch;

	private static Thread renderThread;

	/**
	 * Lifecycle shared with the render thread: 0 until run starts, 1 while run waits for the first
	 * showNotify, 2 once shown, 3 while frames run, and 4 after exit, which stops every loop and
	 * makes changeState a no-op.
	 */
	private static volatile byte state;

	private long lastFrameTime;

	private MIDlet midlet;

	MusicPlayer musicPlayer;

	/**
	 * Single-slot mailbox filled by setPendingData and emptied by run, both under getLock(); a
	 * second fill before delivery replaces the first.
	 */
	private volatile boolean hasPendingData;

	private volatile int pendingType;

	private volatile byte[] pendingData;

    private Object lock;
    
    /**
     * Caller-supplied buffers for the read and write helpers; the cursors advance with each call
     * and nothing checks bounds, so a short buffer throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] readBuffer;
    public static byte[] writeBuffer;
    public static int readPos;
    public static int writePos;

    private boolean playbackInitialized;
    boolean playbackEnabled;
    private boolean playbackInitRequested;
    private byte[] textData;
    private char[] textOffsets;
    private TextRenderer textRenderer;
    private Object keyLock = new Object();
    /**
     * Maps slot index to device key code; slot 0 is never scanned, and a slot left at 0 cannot
     * match because setKeyState ignores code 0.
     */
    private static final int[] keyCodes;
    /**
     * keyState is what the isKey methods read for the current frame; keyStateNext collects events
     * from the UI thread until swapKeyStates exchanges the two.
     */
    private byte[] keyState = new byte[64];
    private byte[] keyStateNext = new byte[64];
    /**
     * Milliseconds the last frame took, clamped by run between minDelay and maxDelay and exposed
     * through getFrameTime.
     */
    private int frameTime;
    private int minDelay;
    private int maxDelay;
    private boolean firstFrame;
    /**
     * Milliseconds by which frames ran shorter than minDelay; run sleeps part of it off once it
     * passes 40.
     */
    private int frameDebt;
    private int slowDelay;
    private int fastDelay;
    /**
     * Size and offset of the rendered area inside the 240 by 204 region that paint covers.
     */
    private int viewWidth;
    private int viewHeight;
    private int offsetX;
    private int offsetY;
    /**
     * -1 when nothing is queued, otherwise 1 (hide) or 2 (show) for run to handle.
     */
    private volatile int pendingState;
    /**
     * Handshake between run and paint: run sets painting before repainting and paint clears it
     * after render; needsRedraw asks for the border bars, and repaintBorders latches that request
     * for the current paint.
     */
    private volatile boolean repaintBorders;
    private volatile boolean needsRedraw;
    private volatile boolean painting;
    private volatile long stateTime;
    private int lastState;
    volatile HttpDownloader loader;

	public abstract void render(Graphics g);

	public abstract void update();

	private Object getLock() {
		if (lock == null)
			lock = new Object();
		return lock;
	}

	/**
	 * Values of zero or less return at once; waits of 50 ms or more yield first, and an interrupt
	 * just ends the wait early.
	 */
	static void sleep(int ms) {
		if (ms > 0) {
			if (ms >= 50)
				Thread.yield();
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}
    }

	/**
	 * Stores value big-endian in four bytes at writePos, e.g. 258 becomes 00 00 01 02.
	 */
	public static void writeInt(int value) {
		writeBuffer[writePos++] = (byte)(value >> 24);
		writeBuffer[writePos++] = (byte)(value >> 16);
		writeBuffer[writePos++] = (byte)(value >> 8);
		writeBuffer[writePos++] = (byte)value;
    }

	/**
	 * Writes a two-byte big-endian length, then the low byte of each char, so chars above 255 lose
	 * their high byte; readString reverses this.
	 */
	public static void writeString(String str) {
		int length = str.length();
		short len = (short)length;
		writeBuffer[writePos++] = (byte)(len >> 8);
		writeBuffer[writePos++] = (byte)len;
		for (int i = 0; i < length; i++)
			writeBuffer[writePos++] = (byte)str.charAt(i);
    }

	/**
	 * Only the first byte keeps its sign, which becomes the sign of the result.
	 */
	public static int readInt() {
		return (readBuffer[readPos++] << 24)
				| ((readBuffer[readPos++] & 0xFF) << 16)
				| ((readBuffer[readPos++] & 0xFF) << 8)
				| (readBuffer[readPos++] & 0xFF);
    }

	public static String readString() {
		// The length is read as an unsigned 16-bit value, e.g. bytes 01 02 give 258.
		char len = (char)((readBuffer[readPos++] << 8) | (readBuffer[readPos++] & 0xFF));
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)(readBuffer[readPos + i] & 0xFF);
		readPos += len;
		return new String(chars);
    }

	/**
	 * Appends n in decimal with no padding by inserting at the buffer's current end.
	 */
	public static void appendInt(StringBuffer sb, int n) {
		appendIntPadded(sb, n, 0, sb.length());
    }

	/**
	 * Inserts digits at pos from least to most significant, each new digit going in front of the
	 * last, then zero-fills to at least pad digits; e.g. n=7, pad=2, pos=0 yields "07". A minus
	 * sign goes at pos with the digits after it. Values of 65536 or more are inserted whole, with
	 * no padding.
	 */
	private static void appendIntPadded(StringBuffer sb, int n, int pad, int pos) {
        if (n < 0) {
            n = -n;
			sb.insert(pos, '-');
			pos++;
        }
        if (n >= 65536) {
			sb.insert(pos, n);
			return;
		}
		// n / 10 computed by multiply and shift (valid below 65536)
		int quotient = n * 52429 >>> 19;
		// Remainder n - 10*quotient, with 10*quotient formed as quotient*8 + quotient*2; e.g. n=47
		// gives quotient 4 and digit 7.
		sb.insert(pos, (char) ((n - ((quotient << 3) + (quotient << 1))) + '0') );
		pad--;
		n = quotient;
        while (n != 0) {
			quotient = n * 52429 >>> 19;
			sb.insert(pos, (char) ((n - ((quotient << 3) + (quotient << 1))) + '0') );
			pad--;
			n = quotient;
        }
        while (pad > 0) {
			pad--;
			sb.insert(pos, '0');
        }
    }

	/**
	 * Concatenates every record of the stores named "10", "11", "12" and so on, in order, until
	 * the first missing name. Returns null if store "10" is absent, if listRecordStores returns
	 * null, or on any error, closing an open store first.
	 */
	public static byte[] loadRecords() {
		RecordStore st = null;
        try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String[] recNames = RecordStore.listRecordStores();
			int recId = 0;
            while (recNames != null) {
                // Builds "1" followed by recId, e.g. recId 2 gives "12".
                String rName = (new StringBuffer(String.valueOf(1))).append("").append(recId).toString();
				boolean recExist = false;
                for (int i = 0; i < recNames.length; i++) {
                    if (recNames[i].equals(rName)) {
					recExist = true;
                        break;
                    }
                }
                if (!recExist) {
                    if (recId != 0)
						return out.toByteArray();
					break;
				}
				
				st = RecordStore.openRecordStore(rName, false);
				int j, n;
				// Reads record ids 1 through n in order, appending each record's bytes.
				if (( n = st.getNumRecords()) > 0)
					for (j = 1; j <= n; j++)
						out.write(st.getRecord(j));
				
                st.closeRecordStore();
				st = null;
                recId++;
			}
			return null;
		} catch (Throwable e) {
		}
		
        if (st != null) {
            try {
				st.closeRecordStore();
            } catch (Throwable e) {
            }
        }
        return null;
	}

	/**
	 * Deletes every store whose name starts with "1", ignoring deletion errors, then unless data
	 * is null spreads data across stores "10", "11" and so on. Returns true when data is null or
	 * fully written, false on any write error.
	 */
	public static boolean saveRecords(byte[] data) {
		RecordStore st = null;
		String rName = (new StringBuffer(String.valueOf(1))).append("").toString();
        try {
			String[] recNames = RecordStore.listRecordStores();
            for (int i = 0; recNames != null && i < recNames.length; i++) {
                if (!recNames[i].startsWith(rName)) {
					continue;
				}
				
                RecordStore.deleteRecordStore(recNames[i]);
			} 
		} catch (Throwable e) {
		}
		
		boolean result = true;
        if (data != null) {
            try {
				int offset = 0;
				int recId = 0;
                while (data.length - offset > 0) {
					st = RecordStore.openRecordStore((new StringBuffer(String.valueOf(rName))).append(recId).toString(), true);
					// each store takes records until its space budget runs out; every record costs 40 bytes of overhead
					int maxStorage = 10369;
                    // E.g. 20000 bytes: store "10" takes 7392 and then 2897 bytes (10369 - 80 -
                    // 7392), and store "11" takes 7392 and then the last 2319.
                    while (data.length - offset > 0 && maxStorage > 40) {
						maxStorage -= 40;
						int length = data.length - offset;
                        // No single record holds more than 7392 bytes.
                        if (length > 7392) {
							length = 7392;
                        }
                        if (length > maxStorage) {
							length = maxStorage;
                        }
						st.addRecord(data, offset, length);
						offset += length;
						maxStorage -= length;
                    }
                    st.closeRecordStore();
					st = null;
                    recId++;
				} 
				// The loops only end with offset at data.length, so reaching this line returns
				// true.
				return offset == data.length;
			} catch (Throwable e) {
			}
			result = false;
        }

        if (st != null) {
            try {
				st.closeRecordStore();
            } catch (Throwable e) {
            }
        }
        return result;
	}

	/**
	 * Sets the playback flags once; later calls return at once, and synchronization keeps
	 * concurrent first calls from both setting them.
	 */
	final synchronized void initPlayback() {
        if (playbackInitialized) {
			return;
        }
        playbackInitialized = true;
		playbackEnabled = true;
		playbackInitRequested = true;
    }

	public final void requestPlaybackInit() {
        initPlayback();
        if (!playbackInitRequested ) {
			playbackInitRequested = true;
            initPlayback();
        }
    }

	/**
	 * Decodes entry id as UTF-8 from the bytes between textOffsets[id] and textOffsets[id+1]; a
	 * decoding error returns null, and with no table loaded the array access throws
	 * NullPointerException.
	 */
	public final String getString(int id) {
		char offset = textOffsets[id];
		int length = textOffsets[id + 1] - offset;
        if (textOffsets[0] != 0) {
			length -= 2;
        }
        try {
			return new String(textData, offset, length, "UTF-8");
		} catch (Exception e) {
			return null;
		}
    }

	/**
	 * Drops any previous table and calls ResourceLoader.release(); id -1 only unloads. The
	 * resource holds a short count N, then N entries, each a short byte length followed by that
	 * many bytes. Offsets get N+1 slots, the last marking the end, and the byte array is the
	 * resource size minus the 2(N+1) bytes of count and lengths. E.g. lengths 4, 0, 5 give offsets
	 * 0, 4, 4, 9. Errors are swallowed, leaving a partial or null table.
	 */
	public final void loadStringTable(int id) {
		textData = null;
		textOffsets = null;
		ResourceLoader.release();
        if (id == -1) {
            return;
        }
        try {
            DataInputStream in = ResourceLoader.openStream(id);
			textOffsets = new char[in.readShort() + 1];
			textData = new byte[ResourceLoader.getSize(id) - ( textOffsets.length << 1)];
			char offset = 0;
			int index;
			for (index = 0; index < textOffsets.length - 1; index++) {
				textOffsets[index] = offset;
				short length;
                if ((length = in.readShort()) > 0) {
					in.readFully(textData, offset, length);
                }
				offset += length;
			} 
			textOffsets[index] = offset;
		} catch (Exception e) {
		}
    }

	public static void fillBar(Graphics g, int x, int y, int height) {
		g.fillRect(x, y, 2, height);
    }

	/**
	 * The top edge is fixed at y = 1 whatever the caller passes.
	 */
	public static void drawFrame(Graphics g, int x, int width, int height) {
		g.drawRect(x, 1, width, height);
    }

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
    }

	public static void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

	public static void drawRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * Creates the renderer on first use; every text method below shares this one instance.
     */
    public final TextRenderer getTextRenderer() {
        if (textRenderer == null) {
			textRenderer = new TextRenderer();
        }
        return textRenderer;
    }

    public final void setGlyphs(SpriteFrame[] glyphs) {
        getTextRenderer().setGlyphs(glyphs);
    }

	public final int getTextHeight() {
        return getTextRenderer().getHeight();
    }

	/**
	 * Copies the text into the static TextRenderer.charBuffer, which measureWidth then reads.
	 */
	public final int measureText(String text) {
		int l = text.length();
        TextRenderer tr = getTextRenderer();
		TextRenderer.loadChars(text, 0, l);
        return tr.measureWidth(TextRenderer.charBuffer, 0, l);
    }

	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        TextRenderer tr = getTextRenderer();
		int l = text.length();
		TextRenderer.loadChars(text, 0, l);
        tr.drawText(g, TextRenderer.charBuffer, 0, l, x, y, anchor);
    }

	/**
	 * Formats into the reused numberBuffer with at least two digits, e.g. 5 draws as "05" and -3
	 * as "-03", then copies it into charBuffer after ensureCharBuffer makes room.
	 */
	public final void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        TextRenderer tr = getTextRenderer();
        if (TextRenderer.numberBuffer == null) {
            TextRenderer.numberBuffer = new StringBuffer(8);
        } else {
            TextRenderer.numberBuffer.setLength(0);
        }
        appendIntPadded(TextRenderer.numberBuffer, number, 2, 0);
		int l = TextRenderer.numberBuffer.length();
		TextRenderer.ensureCharBuffer(l);
		TextRenderer.numberBuffer.getChars(0, l, TextRenderer.charBuffer, 0);
        tr.drawText(g, TextRenderer.charBuffer, 0, l, x, y, anchor);
    }

	/**
	 * Fills width by height at the origin with a vertical gradient from RGB (40,168,248) on the
	 * top row to (200,232,248) on the bottom row, dithered to steps of 8. Only one strip up to 4
	 * pixels wide is computed, then drawn repeatedly across the width.
	 */
	public static void drawGradient(Graphics g, int width, int height) {
        if (scratch == null) {
			scratch = new ScratchBuffer();
        }

        // A zero size returns after only creating the scratch object.
        if (width == 0 || height == 0) {
            return;
        }
        if (ScratchBuffer.data == null) {
			// first chars are the dither matrix bytes, the rest carry extra bits packed seven per char
			String data = "\100\000\200\040\240\010\210\050\250\300\100\340\140\310\110\350\150\060\260\020\220\070\270\030\230\360\160\320\120\370\170\330\130\014\214\054\254\004\204\044\244\314\114\354\154\304\104\344\144\074\274\034\234\064\264\024\224\374\174\334\134\364\164\324\124";
            // The first char gives the matrix length, the next chars fill the matrix in order, and
            // any later chars OR one extra top bit into successive entries, seven entries per
            // char.
            byte[] matrix = new byte[data.charAt(0)];
			int bitIndex = 0;
            for (int i = 1; i < data.length(); i++) {
				char ch = data.charAt(i);
                if (i <= matrix.length) {
					matrix[i - 1] = (byte)ch;
                } else {
                    for (int k = 7; k > 0 && bitIndex < matrix.length; k--, bitIndex++) {
						matrix[bitIndex] = (byte)(matrix[bitIndex] | (byte)((ch << k) & 0x80));
                    }
                }
            }
			ScratchBuffer.data = matrix;
        }
        int remaining = width;
        int stripWidth = Math.min(4, width);
		int[] pixels = new int[stripWidth * height];
        for (int y = 0; y < height; y++) {
			int r0 = 40;
			int g0 = 168;
			int b0 = 248;
			int r1 = 200;
			int g1 = 232;
			int b1 = 248;
			// Math.max prevents division by zero when height is 1, which yields the top colour.
			int r = r0 + ( (r1 - r0) * y / Math.max(1, height - 1));
			int gr = g0 + ( (g1 - g0) * y / Math.max(1, height - 1));
			int b = b0 + ( (b1 - b0) * y / Math.max(1, height - 1));
			// Each channel splits into a multiple of 8 and a remainder from 0 to 7; scaled by 32
			// to 0..224, the remainder is compared with the threshold. E.g. r=45 gives r8=40 and
			// 160, so the pixel is 48 where the threshold is below 160 and 40 elsewhere.
			int rm = r & 0x7;
			int gm = gr & 0x7;
			int bm = b & 0x7;
			int r8 = r - rm;
			int g8 = gr - gm;
			int b8 = b - bm;
			rm <<= 5;
			gm <<= 5;
			bm <<= 5;
            for (int x = 0; x < stripWidth; x++) {
                // ordered dithering against an 8x8 threshold matrix
                int threshold = ScratchBuffer.data[x + ((y & 7) << 3)] & 0xFF;
				int r1d = r8 + ( (rm > threshold) ? 8 : 0 );
				int g1d = g8 + ( (gm > threshold) ? 8 : 0 );
				int b1d = b8 + ( (bm > threshold) ? 8 : 0 );
				// Adding 8 to a base of 248 gives 256, hence the clamp to 255.
				pixels[x + (y * stripWidth)] = (0xFF000000 | (((r1d > 255) ? 255 : r1d) << 16) | (((g1d > 255) ? 255 : g1d) << 8) | ((b1d > 255) ? 255 : b1d));
            }

        }

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
        // Narrowing the clip keeps the last strip from drawing past width when width is not a
        // multiple of 4; the caller's clip is restored afterwards.
        g.clipRect(0, 0, width, height);
		int x = 0;
        while (remaining > 0) {
            g.drawRGB(pixels, 0, stripWidth, x, 0, stripWidth, height, false);
            remaining -= stripWidth;
            x += stripWidth;
        }
        g.setClip(cx, cy, cw, ch);

        ResourceLoader.release();
    }

	/**
	 * The bits the isKey methods see change only when this runs.
	 */
	public final void swapKeyStates() {
        synchronized (keyLock) {
			byte[] temp = keyState;
			keyState = keyStateNext;
			keyStateNext = temp;
            for (int i = 0; i < 64; i++) {
				// Only the held bit carries into the next frame; counts and release bits start
				// fresh.
				keyStateNext[i] = (byte)(keyState[i] & 0x40);
                // A counted press also marks the key held for this frame. E.g. a press and release
                // inside one frame leave 0x81, which reads as pressed, held and released, and the
                // next frame starts at 0.
                if ((keyState[i] & 0x3F) != 0) {
                    keyState[i] = (byte)(keyState[i] | 0x40);
                }
            }
        }
    }

	/**
	 * True when at least one press arrived during the last frame.
	 */
	public final boolean isKeyPressed(byte key) {
        return checkKey(key, (byte)63);
    }

	public final boolean isKeyHeld(byte key) {
        return checkKey(key, (byte)64);
    }

	public final boolean isKeyReleased(byte key) {
        return checkKey(key, (byte)-128);
    }

	/**
	 * Slots outside 1..63 always read as false.
	 */
	private boolean checkKey(byte key, byte mask) {
        if (key == 0 || key < 0 || key >= 64) {
			key = -1;
        } else if (key < 0) {
			key = (byte)(63 - key);
        }

		byte keyBits = 0;
        if (key >= 0) {
            keyBits = keyState[key];
        }
        return (keyBits & mask) != 0;
    }

	protected void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
        super.keyPressed(keyCode);
    }

	protected void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
        super.keyReleased(keyCode);
    }

	protected void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

	// low 6 bits count presses, 0x40 marks held, 0x80 marks released
	private void setKeyState(int keyCode, boolean press) {
        if (keyCode == 0) {
            return;
        }
        synchronized (keyLock) {
            // Every slot is scanned, so a code listed in two slots updates both.
            for (int i = 1; i < 64; i++) {
                if (keyCodes[i] != keyCode) {
                    continue;
                }
                // A press while already held is ignored, so duplicate press events add no count; a
                // release registers only if the key was held, swapping the held bit for 0x80 and
                // keeping the count.
                if (!press || (keyStateNext[i] & 0x40) == 0) {
                    byte cnt = (byte)(keyStateNext[i] & 0x3F);
                    if (press) {
                        // The count stops at 63 so it stays within the low 6 bits.
                        if (cnt < 63) {
                            cnt++;
                        }
                        keyStateNext[i] = (byte)(64 | cnt);
                    } else if ((keyStateNext[i] & 0x40) != 0) {
                        keyStateNext[i] = (byte)(-128 | cnt);
                    }
                }
            }
        }
    }

	public final void setFastMode() {
        fastDelay = 100;
        updateTiming();
    }

	public final void setSlowMode() {
        slowDelay = 40;
        updateTiming();
    }

	public final int getFrameTime() {
        return frameTime;
    }

	/**
	 * E.g. after both setSlowMode and setFastMode the range is 40 to 100; after setSlowMode alone
	 * fastDelay is still 0, giving 0 to 40.
	 */
	private void updateTiming() {
        minDelay = Math.min(slowDelay, fastDelay);
        minDelay = Math.max(minDelay, 0);

        maxDelay = Math.max(slowDelay, fastDelay);
        maxDelay = Math.max(maxDelay, 1);
    }

	/**
	 * Draws only while run has set painting, so repaints outside its frame loop are skipped; a
	 * hidden canvas or null Graphics only requests a full redraw.
	 */
	public final void paint(Graphics g) {
		if (!isShown() || g == null) {
			needsRedraw = true;
            return;
        }
		if (!painting) {
			return;
		}

		// When the view is smaller than 240 by 204, black bars fill the margins on frames that
		// asked for a redraw, then drawing shifts by the offsets; e.g. viewHeight 200 gives
		// barHeight 2 (5 >>> 1).
		boolean hasBorders = 240 != viewWidth || 204 != viewHeight;
        if (hasBorders) {
            if (repaintBorders) {
				int barHeight = (204 - viewHeight + 1) >>> 1;
                g.setColor(0xFF000000);
                if (barHeight > 0) {
                    if (offsetY > 0) {
                        g.fillRect(0, 0, 240, offsetY);
                    }
                    g.fillRect(0, 204 - barHeight, 240, barHeight);
                }

				int barWidth = (240 - viewWidth + 1) >>> 1;
                if (barWidth > 0) {
                    if (offsetX > 0) {
                        g.fillRect(0, offsetY, offsetX, viewHeight);
                    }
                    g.fillRect(240 - barWidth, offsetY, barWidth, viewHeight);
                }
            }
            g.translate(offsetX, offsetY);
        }
        g.setClip(0, 0, viewWidth, viewHeight);
		render(g);

		// Clearing painting tells run's repaint loop that this frame is done.
		painting = false;
        // While a hide or show is queued, the whole region is painted white after undoing the
        // translation.
        if (pendingState == 1 || pendingState == 2) {
            g.setColor(0xFFFFFFFF);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 240, 204);
            g.fillRect(0, 0, 240, 204);
        }
    }

	/**
	 * State 3 tears down once: it sets state 4, drops the thread reference so run's inner loop
	 * breaks out, disposes music and ends the MIDlet. States 0, 1 and 2 reset input and timing:
	 * keys held now report a release next frame, all other slots clear, and the next frame skips
	 * catch-up. Other values do nothing here.
	 */
	public void onStateChange(int state) {
		if (state == 3) {
            if (AppCanvas.state == 4) {
                return;
            }
			AppCanvas.state = 4;
			AppCanvas.renderThread = null;
            if (musicPlayer != null ) {
				musicPlayer.dispose();
            }
			midlet.notifyDestroyed();
        }

		if (state == 0 || state == 1 || state == 2) {
			needsRedraw = true;
            firstFrame = true;
            synchronized (keyLock) {
				for (int i = 1; i < 64; i++) {
                    if ((keyState[i] & 0x40) != 0) {
						keyStateNext[i] = -128;
                    } else {
						keyStateNext[i] = 0;
                    }
					keyState[i] = 0;
				}
            }
        }
    }

	public final void hideNotify() {
        changeState(1);
    }

	/**
	 * Also ends run's startup wait, which loops while state is 1.
	 */
	public final void showNotify() {
        changeState(2);
        if (state < 2 ) {
			state = 2;
        }
    }

	/**
	 * Ignored after exit. Values 1 and 2 take effect only once frames run (state 3): they stop
	 * music and queue pendingState with a timestamp for run, and are dropped before that. Any
	 * other value goes straight to onStateChange.
	 */
	public final void changeState(int newState) {
        if (state == 4) {
            return;
        }
        if (newState == 3) {
            onStateChange(newState);
        } else if (newState == 1 || newState == 2) {
            if (state == 3) {
                if (newState == 1) {
                    if (musicPlayer != null) {
                        musicPlayer.stopPlayback();
                    }
                } else if (musicPlayer != null) {
                    musicPlayer.stopPlayback();
                }
                if (renderThread == null) {
                    pendingState = newState;
					stateTime = System.currentTimeMillis();
                } else {
                    // Written under the renderThread monitor so run's check-and-clear of
                    // pendingState cannot interleave with it.
                    synchronized (renderThread) {
                        pendingState = newState;
						stateTime = System.currentTimeMillis();
                    }
                }
            }
        } else {
            onStateChange(newState);
        }
    }

	/**
	 * A size change makes the next frame repaint the border bars.
	 */
	protected void sizeChanged(int w, int h) {
        needsRedraw = true;
    }

	public final void startTask(String url, String headers) {
        launchThread(url, headers);
    }

	/**
	 * Clears any undelivered data and the old loader reference, then starts a new HttpDownloader
	 * for url with the given headers and no body.
	 */
	private synchronized void launchThread(String url, String headers) {
        resetTask();
        loader = new HttpDownloader();
        loader.owner = this;
        loader.url = url;
        loader.requestHeaders = headers;
        loader.body = null;
        loader.start();
    }

	private synchronized void resetTask() {
        synchronized (getLock()) {
            hasPendingData = false;
			pendingData = null;
		}
        loader = null;
    }

	/**
	 * Runs on the render thread before update with the queued type and bytes; the bytes are null
	 * when an empty array was queued. Does nothing unless overridden.
	 */
	public void onData(int type, byte[] data) {
    }

	public final void run() {
		// Setting 1 releases the constructor's wait; the thread then idles until showNotify moves
		// state past 1.
		state = 1;
        while (state == 1 ) {
			sleep(50);
        }
		// State 3 marks the frame loop as running; onStateChange(0) then resets input and timing.
		state = 3;
        onStateChange(0);
        while (state != 4 ) {
            // Handles a queued hide or show before any frame: a hide is acknowledged by clearing
            // pendingState, while a show waits until the canvas is visible and then calls
            // onStateChange(2) and onStateChange(5).
            while (pendingState != -1) {

                // lastState makes onStateChange(1) run only once per pause.
                if (lastState != 1) {
                    onStateChange(1);
					lastState = 1;
                }
                Thread thr = renderThread;
                if (thr == null) break;
                synchronized (thr) {
                    if (pendingState == 1) {
						pendingState = -1;
                    }
                }

                while (pendingState == 2 && !isShown()) {
					sleep(50);
                }

                while (pendingState == 2 && isShown() ) {
					System.currentTimeMillis();
                    // Re-checked under the lock because changeState may have replaced the value;
                    // if it did, the loop condition is tested again.
                    synchronized (thr) {
                        if (pendingState != 2) {
                            continue;
                        }
						pendingState = -1;
                    }

                    onStateChange(2);
					lastState = 2;
                    onStateChange(5);
                }
            }
            if (!isShown()) {
				sleep(100);
                firstFrame = true;
            } else {

				long now = System.currentTimeMillis();

                // After startup, a resume or time hidden, the first frame reports minDelay and
                // drops any accumulated debt.
                if (firstFrame) {
					firstFrame = false;
					frameTime = minDelay;
					frameDebt = 0;
                } else {
					int elapsed = (int) (now - lastFrameTime);

					// delay is the frame time floored at minDelay, and drift is how much shorter
					// than minDelay the frame ran, capped at 250. E.g. minDelay 10 with frames 4
					// ms apart adds 6 per frame, so the seventh frame lifts debt to 42 and
					// triggers a sleep.
					int delay = Math.max(elapsed, minDelay);
					int spent = Math.max(elapsed, 0);

					int drift = Math.max(Math.min(delay - spent, 250), -250);
					frameDebt += drift;

                    // Past 40 ms the code adds the time already spent, sleeps an eighth of that
                    // total, then subtracts the time measured since the last frame, sleep
                    // included.
                    if (frameDebt > 40) {
						frameDebt -= -spent;
						sleep(frameDebt / 8);
                        now = System.currentTimeMillis();
						spent = Math.max((int) (now - lastFrameTime), 0);
						frameDebt -= spent;
                    }

					// E.g. a 300 ms stall with maxDelay 100 reports frameTime 100.
					frameTime = Math.min(delay, maxDelay);
                }

				lastFrameTime = now;
                // The unlocked read skips the lock when nothing is queued; the re-check under the
                // lock delivers each queued item once.
                if (hasPendingData) {
                    synchronized (getLock()) {
                        if (hasPendingData) {
							hasPendingData = false;
                            onData(pendingType, pendingData);
							pendingData = null;
                        }
                    }
                }
                update();
                // Exit sets state 4 through onStateChange(3); checking here stops the loop before
                // music and painting.
                if (state == 4) {
                    break;
                }
                if (musicPlayer != null && isShown()) {
                    musicPlayer.run();
                }
                sleep(20);
                if (state == 4) {
                    break;
                }
                if (isShown()) {
                    // Runs a synchronous paint and waits for paint to clear painting, giving up
                    // after 250 ms or if the canvas hides, in which case the next frame repaints
                    // the borders.
                    repaintBorders = needsRedraw;
					needsRedraw = false;
					painting = true;
					long startTime = System.currentTimeMillis();
                    do {
                        repaint();
                        serviceRepaints();
                        if (!painting) {
                            break;
                        }
						int waitTime = (int) (System.currentTimeMillis() - startTime);
                        if (waitTime > 250 || !isShown()) {
							needsRedraw = true;
                            break;
                        }
                        Thread.yield();
                        if (!painting) {
                            break;
                        }
						sleep(20);
                    } while (painting);
					// Clearing painting after a give-up makes a late system paint return without
					// rendering.
					painting = false;
                }
            }
            Thread.yield();
        }
    }

	/**
	 * Starts the render thread and blocks until run sets state to 1; timing starts with a 10 ms
	 * minimum and a 100 ms maximum.
	 */
	public AppCanvas(MIDlet midlet) {
		frameTime = 10;
		minDelay = 10;
		maxDelay = 100;
		pendingState = -1;
		lastState = 2;
		setFullScreenMode(true);
		System.currentTimeMillis();
		this.midlet = midlet;
		state = 0;
		(renderThread = new Thread(this)).start();
        while (state == 0) {
			sleep(50);
        }
		needsRedraw = true;
		viewWidth = 240;
		viewHeight = 204;
		// With the sizes set just above, both offsets come out 0.
		offsetX = (240 - viewWidth) / 2;
		offsetY = (204 - viewHeight) / 2;
        if (offsetX < 0) {
			offsetX++;
        }
        if (offsetY < 0) {
			offsetY++;
        }
		offsetX >>= 1;
		offsetY >>= 1;
    }

	/**
	 * Queues one item for run to pass to onData on the render thread, replacing any item not yet
	 * delivered; an empty array is stored as null.
	 */
	static void setPendingData(AppCanvas canvas, int type, byte buf[]) {
        synchronized (canvas.getLock()) {
            canvas.hasPendingData = true;
			canvas.pendingType = type;
			canvas.pendingData = (buf == null || buf.length != 0) ? buf : null;
        }
    }

	static {
		// Slot numbers are the key ids callers pass to the isKey methods; slots 16 to 25 hold
		// KEY_NUM0 to KEY_NUM9, and the other slots set here hold raw device codes.
		keyCodes = new int[64];
		keyCodes[1] = 1;
		keyCodes[2] = 2;
		keyCodes[3] = KEY_POUND;
		keyCodes[5] = 5;
		keyCodes[6] = 6;
		keyCodes[7] = 23;
		keyCodes[8] = 20;
		keyCodes[9] = -10;
		keyCodes[10] = KEY_STAR;
        for (int i = 0; i < 10; i++) {
			keyCodes[16 + i] = KEY_NUM0 + i;
        }
		keyCodes[27] = 21;
		keyCodes[29] = 22;
    }
}
