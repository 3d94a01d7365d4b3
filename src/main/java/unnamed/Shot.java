package unnamed;

/**
 * A spark flying from a broken '2' tile. angle is a 16.16 heading; UiHelper.update sets dx and dy
 * from it each tick, and computeLine sets the tail.
 */
public final class Shot {
   public int x;
   public int y;
   public int angle;
   public int dx;
   public int dy;
   public int age;
   public int tailX;
   public int tailY;

   /**
    * dx, dy, age and the tail start at 0 until the first update.
    */
   public Shot(int x, int y, int angle) {
      this.x = x;
      this.y = y;
      this.angle = angle;
   }
}
