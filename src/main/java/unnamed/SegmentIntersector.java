package unnamed;

public final class SegmentIntersector {
   private Point segmentStart = new Point();
   private Point segmentEnd = new Point();

   public SegmentIntersector() {
      this.segmentStart.reset();
      this.segmentEnd.reset();
   }

   public final void setSegment(Point start, Point end) {
      this.segmentStart.copyFrom(start);
      this.segmentEnd.copyFrom(end);
   }

   /**
    * Returns (-1, -1) when the segments are parallel or do not cross.
    */
   public static Point intersect(SegmentIntersector first, SegmentIntersector second) {
      Point result = new Point();
      result.set(-1, -1);
      Point ratio;
      (ratio = new Point()).set(-1, -1);
      int denominator;
      // toFixed scales one factor of every product, so the scale cancels in both ratios.
      if((denominator = (second.segmentEnd.y - second.segmentStart.y) * MathUtil.toFixed(first.segmentEnd.x - first.segmentStart.x) - (second.segmentEnd.x - second.segmentStart.x) * MathUtil.toFixed(first.segmentEnd.y - first.segmentStart.y)) != 0) {
         int crossX1 = (second.segmentEnd.x - second.segmentStart.x) * MathUtil.toFixed(first.segmentStart.y - second.segmentStart.y);
         int crossY1 = (second.segmentEnd.y - second.segmentStart.y) * MathUtil.toFixed(first.segmentStart.x - second.segmentStart.x);
         int crossX2 = (first.segmentEnd.x - first.segmentStart.x) * MathUtil.toFixed(first.segmentStart.y - second.segmentStart.y);
         int crossY2 = (first.segmentEnd.y - first.segmentStart.y) * MathUtil.toFixed(first.segmentStart.x - second.segmentStart.x);
         ratio.x = MathUtil.divide(crossX1 - crossY1, denominator);
         ratio.y = MathUtil.divide(crossX2 - crossY2, denominator);
      }

      // both ratios must lie within [0, 4096] for the segments to cross
      if(ratio.x >= 0 && ratio.x <= 4096 && ratio.y >= 0 && ratio.y <= 4096) {
         // The point is the start plus the ratio times the direction, back in whole units.
         result.x = first.segmentStart.x + MathUtil.toInt(ratio.x * (first.segmentEnd.x - first.segmentStart.x));
         result.y = first.segmentStart.y + MathUtil.toInt(ratio.x * (first.segmentEnd.y - first.segmentStart.y));
      }

      return result;
   }
}
