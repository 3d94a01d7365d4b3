package unnamed;

/**
 * Per-level values read by the level screen; goal is held at 1 or more by key input.
 */
public final class Stats {

	public int shotLimit;
	public int goal;
	public String label;
	public int percent;

	public int breakableTiles;
	public ObjectTable tileMap = new ObjectTable();
}
