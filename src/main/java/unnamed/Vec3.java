/*
 * Mutable integer 3D vector that starts at zero and changes in place by copying or adding another
 * vector component by component.
 */
package unnamed;

public final class Vec3 {
   public int x;
   public int y;
   public int z;

   public final void reset() {
      this.x = 0;
      this.y = 0;
      this.z = 0;
   }

   public Vec3() {
      this.reset();
   }

   public final void copyFrom(Vec3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   public final void add(Vec3 other) {
      this.x += other.x;
      this.y += other.y;
      this.z += other.z;
   }
}
