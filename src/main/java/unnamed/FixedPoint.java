/*
 * Integer helpers for 16.16 fixed-point numbers, where 65536 stands for 1.0, plus a small point
 * holder with speed and direction fields.
 */
package unnamed;

public final class FixedPoint {
   int x;
   int y;
   int speed = 0;
   int dx = 0;
   int dy = 0;

   public FixedPoint(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public static int truncInt(int value) {
      // Drops the fraction toward zero: -1.5 (-98304) plus 65535 gives -32769, which shifts to -1.
      return value >= 0?value >> 16:value + 0xFFFF >> 16;
   }

   public static int multiply(int left, int right) {
      return (int)((long)left * right >> 16);
   }

   public static int divide(int dividend, int divisor) {
      return (int)(((long)dividend << 16) / divisor);
   }

   public static int absolute(int value) {
      int sign = value >> 31;
      return value + sign ^ sign;
   }

   public static int sqrt(int value) {
      int root = value + 65536 >> 1;

      for(int i = 0; i < 8; ++i) {
         root = root + divide(value, root) >> 1;
      }

      return root;
   }

   private FixedPoint() {
   }
}
