/*
 * Describes one frame cut from a shared image and draws it with a MIDP transform. setData fills
 * the anchor offset, source region, size and bounds from a 10-short record, and setImageForAll
 * gives a whole frame array the same loaded image, which draw needs. The transformed getters remap
 * the offset and size for the transform bits (0x4 swaps the axes, 0x2 and 0x1 mirror), so the
 * frame keeps its place relative to the anchor after rotation or mirroring.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame extends Drawable
{
    public short offsetX;
    public short offsetY;
    public short width;
    private short height;
    public short boundsLeft;
    public short boundsTop;
    public short boundsRight;
    public short boundsBottom;
    private short regionX;
    private short regionY;
    private Image image;

    // the 0x4 bit of the transform swaps the axes
    public static boolean isTransposed(int transform)
    {
        if ((transform & 0x4) != 0)
            return true;
        return false;
    }

    /**
     * With the 0x2 mirror, the offset becomes the negated far edge: offsetX -5 and width 10 give
     * -5, so a centred frame stays centred. When the axes are swapped, x comes from offsetY and
     * height, mirrored by bit 0x1.
     */
    public final int getTransformedX(int transform)
    {
        if ((transform & 0x4) != 0)
            if ((transform & 0x1) == 0)
                return offsetY;
            else
                return -(offsetY + height);
        if ((transform & 0x2) == 0)
            return offsetX;
        return -(offsetX + width);
    }

    /**
     * Mirrors getTransformedX with the roles reversed: swapped axes take y from offsetX and width,
     * mirrored by bit 0x2.
     */
    public final int getTransformedY(int transform)
    {
        if ((transform & 0x4) != 0)
            if ((transform & 0x2) == 0)
                return offsetX;
            else
                return -(offsetX + width);
        if ((transform & 0x1) == 0)
            return offsetY;
        return -(offsetY + height);
    }

    public final int getTransformedWidth(int transform)
    {
        if ((transform & 0x4) == 0)
            return width;
        return height;
    }

    public final int getTransformedHeight(int transform)
    {
        if ((transform & 0x4) == 0)
            return height;
        return width;
    }

    public final void draw(Graphics g, int x, int y, int transform)
    {
        int drawX = x + getTransformedX(transform);
        int drawY = y + getTransformedY(transform);
        short regionWidth = width;
        short regionHeight = height;
        // Frames with zero or negative size are skipped, since drawRegion cannot take an empty
        // region.
        if ((regionWidth <= 0) || (regionHeight <= 0))
            return;
        // drawX and drawY give the top-left corner.
        g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the image once and gives the same instance to every frame; frames draw nothing usable
     * until this has set their image.
     */
    static void setImageForAll(SpriteFrame[] frames, int imageId)
    {
        Image loaded = ResourceLoader.loadImage(imageId);
        for (int i = 0; i < frames.length; i++)
            frames[i].image = loaded;
    }

    /**
     * Expects at least ten values in this fixed order: offset, region origin, size, then bounds
     * left, top, right, bottom.
     */
    final void setData(short[] data)
    {
        offsetX = data[0];
        offsetY = data[1];
        regionX = data[2];
        regionY = data[3];
        width = data[4];
        height = data[5];
        boundsLeft = data[6];
        boundsTop = data[7];
        boundsRight = data[8];
        boundsBottom = data[9];
    }

    /**
     * Package-private, so only code in this package creates frames.
     */
    SpriteFrame()
    {
    }
}
