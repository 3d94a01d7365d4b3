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
      new Point();
      result.set(-1, -1);
      Point ratio;
      (ratio = new Point()).set(-1, -1);
      int denominator;
      // The first segment's differences go through ceilInt, so they are treated as 16.16 values
      // while the second segment's stay raw.
      if((denominator = (second.segmentEnd.pointY - second.segmentStart.pointY) * MathUtil.ceilInt(first.segmentEnd.pointX - first.segmentStart.pointX) - (second.segmentEnd.pointX - second.segmentStart.pointX) * MathUtil.ceilInt(first.segmentEnd.pointY - first.segmentStart.pointY)) != 0) {
         int crossX1 = (second.segmentEnd.pointX - second.segmentStart.pointX) * MathUtil.ceilInt(first.segmentStart.pointY - second.segmentStart.pointY);
         int crossY1 = (second.segmentEnd.pointY - second.segmentStart.pointY) * MathUtil.ceilInt(first.segmentStart.pointX - second.segmentStart.pointX);
         int crossX2 = (first.segmentEnd.pointX - first.segmentStart.pointX) * MathUtil.ceilInt(first.segmentStart.pointY - second.segmentStart.pointY);
         int crossY2 = (first.segmentEnd.pointY - first.segmentStart.pointY) * MathUtil.ceilInt(first.segmentStart.pointX - second.segmentStart.pointX);
         ratio.pointX = MathUtil.divide(crossX1 - crossY1, denominator);
         ratio.pointY = MathUtil.divide(crossX2 - crossY2, denominator);
      }

      // both ratios must lie within [0, 4096] for the segments to cross
      if(ratio.pointX >= 0 && ratio.pointX <= 4096 && ratio.pointY >= 0 && ratio.pointY <= 4096) {
         // The point is the start plus the ratio times the direction; absolute() drops the
         // direction's sign.
         result.pointX = first.segmentStart.pointX + MathUtil.absolute(ratio.pointX * (first.segmentEnd.pointX - first.segmentStart.pointX));
         result.pointY = first.segmentStart.pointY + MathUtil.absolute(ratio.pointX * (first.segmentEnd.pointY - first.segmentStart.pointY));
      }

      return result;
   }
}
