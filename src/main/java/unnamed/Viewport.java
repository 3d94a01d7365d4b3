package unnamed;

public final class Viewport
{
	public int x = 0;
	
	public int y = 0;
	
	public int height = 0;
	
	public Viewport()
	{
		reset(0);
	}
	
	/**
	 * Clears x and y and sets a new height.
	 */
	public final void reset(int height)
	{
		x = y = 0;
		this.height = height;
	}

	public final void copyFrom(Viewport other)
	{
		x = other.x;
		y = other.y;
		height = other.height;
	}
}
