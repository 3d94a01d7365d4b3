package unnamed;

public final class LevelParser {
	public static int startX = 0;
	public static int startY = 0;

	public static Stats loadLevel(int levelId) {

		String levelText = new String(ResourceLoader.loadBytesById(levelId));
		Stats stats = new Stats();

		parseLevelString(levelText, stats);
		GameState.keyHeld = false;

		return stats;
	}

	/**
	 * Expects '&'-separated key=value pairs: an ignored first value, then name, shot limit and goal,
	 * and last the grid, which has no trailing '&'.
	 */
	private static void parseLevelString(String raw, Stats data) {
		int eq = raw.indexOf("=");
		int amp = raw.indexOf("&");
		raw.substring(eq + 1, amp);
		raw = raw.substring(amp + 1);
		eq = raw.indexOf("=");
		amp = raw.indexOf("&");
		data.label = raw.substring(eq + 1, amp);
		raw = raw.substring(amp + 1);
		eq = raw.indexOf("=");
		amp = raw.indexOf("&");
		int shotLimit = Integer.parseInt(raw
				.substring(eq + 1, amp));
		raw = raw.substring(amp + 1);
		eq = raw.indexOf("=");
		amp = raw.indexOf("&");
		int goal = Integer.parseInt(raw.substring(eq + 1, amp));
		data.goal = goal;
		data.shotLimit = shotLimit;
		raw = raw.substring(amp + 1);
		String grid = raw.substring(raw.indexOf("=") + 1);
		int counter = 0;

		// Always reads a fixed 12 by 9 area, column by column with 9 cells per column, whatever
		// shot limit and goal were parsed.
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
					Enemy cell = new Enemy(x * 14 + GameState.centerOffsetX, y * 19 + GameState.centerOffsetY, tile);
					// Only these tile codes add to the counter stored as breakableTiles.
					if (tile == 49 || tile == 50 || tile == 51 || tile == 53
							|| tile == 54 || tile == 56 || tile == 57
							|| tile == 97)
						counter++;
					cell.column = x;
					cell.row = y;
					ObjectTable tileMap = data.tileMap;
					// y stays below 256, so every cell gets a distinct key. A repeated key only
					// replaces the payload.
					int key = (cell.column << 8) + cell.row;
					insert: while (true) {
						ListNode[] buckets = tileMap.buckets;
						int index = (key & 0x7fffffff) % buckets.length;
						for (ListNode entry = buckets[index]; entry != null; entry = entry.next) {
							if (entry.key == key) {
								entry.payload = cell;
								break insert;
							}
						}
						if (tileMap.size >= tileMap.threshold) {
							// grow the table and redistribute the existing entries
							int oldLength = tileMap.buckets.length;
							ListNode[] oldBuckets = tileMap.buckets;
							// Grows to 2n+1 buckets with a 3/4 load threshold, then retries so the
							// index is recomputed for the new array.
							int newLength = (oldLength << 1) + 1;
							ListNode[] newBuckets = new ListNode[newLength];
							tileMap.threshold = newLength * 3 >> 2;
							tileMap.buckets = newBuckets;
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
						entry.payload = cell;
						entry.next = buckets[index];
						buckets[index] = entry;
						++tileMap.size;
						break;
					}
				}
			}
		}

		data.breakableTiles = counter;

	}
}
