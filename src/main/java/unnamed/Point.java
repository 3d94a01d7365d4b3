package unnamed;

public final class Point
{
    public int        pointX;
    public int        pointY;

    public final void reset()
    {
        pointX = 0;
        pointY = 0;
    }

    public Point()
    {
        reset();
    }

    public Point(int tX, int tY)
    {
        pointX = tX;
        pointY = tY;
    }

    public final void set(int tX, int tY)
    {
        pointX = tX;
        pointY = tY;
    }

    /**
     * Copies the coordinates, so later changes to p do not affect this point.
     */
    public final void copyFrom(Point p)
    {
        pointX = p.pointX;
        pointY = p.pointY;
    }
}
