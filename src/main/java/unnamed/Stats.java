package unnamed;

/**
 * Per-level values read by the level screen; height is held at 1 or more by key input.
 */
public final class Stats {

	public int width;
	public int height;
	public String label;
	public int lives;

	public int score;
	public ObjectTable timer = new ObjectTable();
}
