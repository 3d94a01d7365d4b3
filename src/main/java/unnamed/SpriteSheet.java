/*
 * Loads a sprite sheet's frame, group, draw-op, point and duration tables from a packed binary
 * resource, and draws groups. The stream is column-ordered: each field is read for all entries
 * before the next field, and readPacked fills in the sprite index and x and y shifts that paint
 * unpacks. setSprites must supply the SpriteFrame array before paint. load keeps the stream in the
 * static input field and clears it afterward, so loads must not overlap.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {
   private SpriteFrame[] sprites;
   int[] frameCodes;
   byte[] frameIds;
   int[] frameExtras;
   private char[] pointStarts;
   private int[] groupRanges;
   private int[] drawOps;
   private int[] pointData;
   private char[] pointTags;
   char[] durations;
   private static DataInputStream input;

   SpriteSheet() {
   }

   public final int getFrameCode(int index) {
      // Returns the low 10 bits, the count from readRanges: start 5, count 3 and extra 2 pack to
      // (5 << 16) | (2 << 10) | 3, which gives 3.
      return this.frameCodes[index] & 1023;
   }

   public final void paint(Graphics graphics, int group, int x, int y) {
      int range;
      // The op start sits in the high 16 bits and the op count in the low 8, while bits 8 to 15
      // hold the point count. A range of (12 << 16) | (4 << 8) | 3 draws ops 12, 13 and 14.
      int op = (range = this.groupRanges[group]) >>> 16;

      for(int end = op + (range & 255); op < end; ++op) {
         int code;
         // Each op packs a sprite index in bits 22 to 31, a signed 10-bit x shift in bits 12 to
         // 21, a signed 10-bit y shift in bits 2 to 11, and a 2-bit draw mode.
         int dx = (code = this.drawOps[op]) << 10 >> 22;
         int dy = code << 20 >> 22;
         SpriteFrame sprite = this.sprites[code >>> 22];
         // The shift is undone after drawing because several ops can use the same SpriteFrame
         // object.
         sprite.offsetX += dx;
         sprite.offsetY += dy;
         sprite.draw(graphics, x, y, code & 3);
         sprite.offsetX -= dx;
         sprite.offsetY -= dy;
      }

   }

   public final void setSprites(SpriteFrame[] sprites) {
      this.sprites = sprites;
   }

   static SpriteSheet load(int resourceId) {
      System.gc();
      SpriteSheet sheet = new SpriteSheet();

      try {
         (input = ResourceLoader.openStream(resourceId)).read();
         int value = input.readChar();
         sheet.frameCodes = new int[value];
         // readRanges leaves each code as start << 16 | count; the 6 bits ORed in at bits 10 to 15
         // sit between the count and the start.
         int frameTotal = readRanges(sheet.frameCodes);

         for(int i = 0; i < value; ++i) {
            sheet.frameCodes[i] |= (63 & readSigned()) << 10;
         }

         sheet.frameIds = new byte[frameTotal];
         sheet.frameExtras = new int[frameTotal];

         for(int i = 0; i < frameTotal; ++i) {
            value = readUnsigned();
            // The low 8 bits become the id and the rest go to frameExtras, where readPacked then
            // adds higher fields.
            sheet.frameIds[i] = (byte)value;
            sheet.frameExtras[i] = value >> 8;
         }

         readPacked(sheet.frameExtras);
         char groupCount = input.readChar();
         sheet.pointStarts = new char[groupCount];
         sheet.groupRanges = new int[groupCount];
         int opCount = readRanges(sheet.groupRanges);
         sheet.drawOps = new int[opCount];
         int shift = 0;

         // two-bit values are packed four to a byte
         for(int i = 0; i < opCount; ++i) {
            if(shift == 0) {
               value = readUnsigned();
               shift = 8;
            }

            shift -= 2;
            // The first op takes the top two bits of its byte, so byte 0xE4 yields 3, 2, 1 and 0.
            sheet.drawOps[i] = 3 & value >> shift;
         }

         readPacked(sheet.drawOps);
         int pointCount = 0;

         for(int i = 0; i < groupCount; ++i) {
            int count = readUnsigned();
            // Each group's point count goes into bits 8 to 15 of its range, and pointStarts
            // records the group's first index in pointData.
            sheet.groupRanges[i] |= count << 8;
            sheet.pointStarts[i] = (char)pointCount;
            pointCount += count;
         }

         sheet.pointData = new int[pointCount];
         sheet.pointTags = new char[pointCount];
         int point = 0;

         while(point < pointCount) {
            // pointData holds a signed value in bits 21 to 31, a second signed value in bits 10 to
            // 20 and an unsigned value in the low bits.
            sheet.pointData[point++] = readSigned() << 21;
         }

         point = 0;

         int slot;
         while(point < pointCount) {
            sheet.pointData[point++] |= readSigned() << 21 >>> 11;
         }

         point = 0;

         while(point < pointCount) {
            sheet.pointData[point++] |= readUnsigned();
         }

         point = 0;

         while(point < pointCount) {
            // pointTags keeps the first value from bit 6 up and the second in the low 6 bits.
            sheet.pointTags[point++] = (char)(readUnsigned() << 6);
         }

         point = 0;

         while(point < pointCount) {
            slot = point++;
            sheet.pointTags[slot] = (char)(sheet.pointTags[slot] | readUnsigned());
         }

         char durationCount = input.readChar();
         sheet.durations = new char[durationCount];

         for(int i = 0; i < durationCount; ++i) {
            sheet.durations[i] = (char)readUnsigned();
         }
      } catch (Exception e) {
      }

      // A failed read still returns the sheet with the tables built so far.
      input = null;
      return sheet;
   }

   private static int readUnsigned() throws IOException {
      int value;
      // Byte 255 escapes to a 16-bit unsigned value: the bytes 255, 1, 0 read as 256.
      return (value = input.read()) == 255?input.readChar():value;
   }

   private static int readSigned() throws IOException {
      byte value;
      // Byte -128 escapes to a 16-bit signed value.
      return (value = input.readByte()) == -128?input.readShort():value;
   }

   /**
    * Stores the running start << 16 | count for each entry and returns the total: counts 3, 2, 4
    * give 3, (3 << 16) | 2 and (5 << 16) | 4, and return 9.
    */
   private static int readRanges(int[] ranges) throws IOException {
      int total = 0;

      for(int i = 0; i < ranges.length; ++i) {
         int count = readUnsigned();
         ranges[i] = total << 16 | count;
         total += count;
      }

      return total;
   }

   /**
    * Adds 10 bits at bit 22, then 10 signed bits at bit 12, then 10 signed bits at bit 2, which is
    * the layout paint decodes.
    */
   private static void readPacked(int[] values) throws IOException {
      int length = values.length;
      int index = 0;

      while(index < length) {
         values[index++] |= readUnsigned() << 22;
      }

      index = 0;

      while(index < length) {
         values[index++] |= readSigned() << 22 >>> 10;
      }

      index = 0;

      while(index < length) {
         values[index++] |= readSigned() << 22 >>> 20;
      }

   }

   /**
    * Returns its argument unchanged; keepY does the same.
    */
   public static int keepX(int value) {
      return value;
   }

   public static int keepY(int value) {
      return value;
   }
}
