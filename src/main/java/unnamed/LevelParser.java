package unnamed;

public final class LevelParser {
	public static int startX = 0;
	public static int startY = 0;

	public static Stats loadLevel(int i) {

		String s = new String(ResourceLoader.loadBytesById(i));
		Stats stats = new Stats();

		parseLevelString(s, stats);
		GameState.placingTower = false;

		return stats;
	}

	/**
	 * Expects '&'-separated key=value pairs: an ignored first value, then name, width and height,
	 * and last the grid, which has no trailing '&'.
	 */
	private static void parseLevelString(String raw, Stats data) {
		int eq = raw.indexOf("=");
		int amp = raw.indexOf("&");
		raw.substring((int) eq + 1, (int) amp);
		raw = raw.substring((int) amp + 1);
		eq = raw.indexOf("=");
		amp = raw.indexOf("&");
		data.label = raw.substring((int) eq + 1, (int) amp);
		raw = raw.substring((int) amp + 1);
		eq = raw.indexOf("=");
		amp = raw.indexOf("&");
		int gridW = Integer.parseInt(raw
				.substring((int) eq + 1, (int) amp));
		raw = raw.substring((int) amp + 1);
		eq = raw.indexOf("=");
		amp = raw.indexOf("&");
		int gridH = Integer.parseInt(raw.substring((int) eq + 1, (int) amp));
		data.height = gridH;
		data.width = gridW;
		raw = raw.substring((int) amp + 1);
		int gidx = raw.indexOf("=") + 1;
		String grid = raw.substring((int) gidx);
		int counter = 0;

		// Always reads a fixed 12 by 9 area, column by column with 9 cells per column, whatever
		// width and height were parsed.
		for (int x = 0; x < 12; x++) {
			for (int y = 0; y < 9; y++) {
				char tile = grid.charAt(x * 9 + y);
				System.out.print(tile);
				// '4' marks the start cell and '0' an empty one. The start position leaves out the
				// centering offset that actors get.
				if (tile == 52) {
					startX = x * 14;
					startY = y * 19;

				} else if (tile != 48) {
					Enemy t = new Enemy(x * 14 + GameState.centerOffsetX, y * 19 + GameState.centerOffsetY, tile);
					// Only these tile codes add to the counter stored as score.
					if (tile == 49 || tile == 50 || tile == 51 || tile == 53
							|| tile == 54 || tile == 56 || tile == 57
							|| tile == 97)
						counter++;
					t.column = x;
					t.row = y;
					ObjectTable timer = data.timer;
					// y stays below 256, so every cell gets a distinct key. A repeated key only
					// replaces the payload.
					int key = (t.column << 8) + t.row;
					insert: while (true) {
						ListNode[] buckets = timer.buckets;
						int index = (key & 0x7fffffff) % buckets.length;
						for (ListNode entry = buckets[index]; entry != null; entry = entry.next) {
							if (entry.key == key) {
								entry.payload = t;
								break insert;
							}
						}
						if (timer.size >= timer.threshold) {
							// grow the table and redistribute the existing entries
							int oldLength = timer.buckets.length;
							ListNode[] oldBuckets = timer.buckets;
							// Grows to 2n+1 buckets with a 3/4 load threshold, then retries so the
							// index is recomputed for the new array.
							int newLength = (oldLength << 1) + 1;
							ListNode[] newBuckets = new ListNode[newLength];
							timer.threshold = newLength * 3 >> 2;
							timer.buckets = newBuckets;
							int n = oldLength;
							while (n-- > 0) {
								ListNode node = oldBuckets[n];
								while (node != null) {
									ListNode moved = node;
									node = node.next;
									int slot = (moved.key & 0x7fffffff) % newLength;
									moved.next = newBuckets[slot];
									newBuckets[slot] = moved;
								}
							}
							continue;
						}

						ListNode entry;
						(entry = new ListNode()).key = key;
						entry.payload = t;
						entry.next = buckets[index];
						buckets[index] = entry;
						++timer.size;
						break;
					}
				}
			}
		}

		data.score = counter;

	}
}
