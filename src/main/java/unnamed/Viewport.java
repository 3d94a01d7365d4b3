package unnamed;

public final class Viewport
{
	public int index = 0;
	
	public int total = 0;
	
	public int limit = 0;
	
	public Viewport()
	{
		reset(0);
	}
	
	/**
	 * Clears index and total and sets a new limit.
	 */
	public final void reset(int limit)
	{
		index = total = 0;
		this.limit = limit;
	}
}
