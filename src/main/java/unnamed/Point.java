/*
 * A mutable integer x/y pair; the no-argument constructor and reset set it to zero, and set and
 * copyFrom overwrite both fields in place.
 */
package unnamed;

public final class Point
{
    public int        x;
    public int        y;

    public final void reset()
    {
        x = 0;
        y = 0;
    }

    public Point()
    {
        reset();
    }

    public Point(int tX, int tY)
    {
        x = tX;
        y = tY;
    }

    public final void set(int tX, int tY)
    {
        x = tX;
        y = tY;
    }

    public final void copyFrom(Point p)
    {
        x = p.x;
        y = p.y;
    }
}
