/*
 * Wraps an MIDP Image that is decoded from bytes or a resource, or is a rectangle of another
 * SpriteImage's image, and draws it with Graphics. split cuts a sprite into region sprites that
 * share the parent's Image. For scaled drawing, loadPixels copies the region's ARGB pixels once,
 * setScale resamples them nearest-neighbour into scaledPixels, and drawScaledCentered draws the
 * result. Scale is in 1/1024 steps, 1024 being actual size and 1536 the cap, so loadPixels must
 * run before setScale, and setScale before drawScaledCentered.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage implements Drawable, FontSource
{
    public Image image;
    public int width;
    public int height;
    private int offset = 0;
    private int regionX;
    private int regionY;
    private boolean clipped = false;
    private int[] pixels;
    private int[] scaledPixels;
    private int scaledWidth;
    private int scaledHeight;
    private int lastScaledWidth;
    private int lastScaledHeight;

    public final void loadPixels()
    {
        pixels = new int[width * height];
        // Sized for the largest scale setScale allows, 1.5 per side; a 40 by 20 sprite gets 60 *
        // 30 = 1800 ints.
        scaledPixels = new int[(width * 1536 >> 10) * (height * 1536 >> 10)];
        image.getRGB(pixels, 0, width, regionX, regionY, width, height);
        // -1 matches no real size, so the next setScale always resamples.
        lastScaledWidth = lastScaledHeight = -1;
    }

    public SpriteImage(String name)
    {
        this(name, 0);
    }

    private SpriteImage(String name, int ignored)
    {
        try
        {
            byte data[];
            // A missing resource becomes a NullPointerException instead of an empty sprite.
            if((data = Resources.readResource(name)) == null)
                throw new NullPointerException();
            decodeImage(data);
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    public SpriteImage(byte data[])
    {
        decodeImage(data);
    }

    public SpriteImage(int resourceId)
    {
        decodeImage(Resources.readResourceById(resourceId));
    }

    /**
     * Any failure, null data included, is swallowed, leaving image null and width and height 0;
     * the short casts cut sizes above 32767.
     */
    private void decodeImage(byte data[])
    {
        try
        {
            image = Image.createImage(data, 0, data.length);
            width = (short)image.getWidth();
            height = (short)image.getHeight();
        }
        catch(Exception e) { }
    }

    /**
     * Shares the parent's Image rather than copying pixels; x, y give the region origin within it.
     */
    public SpriteImage(SpriteImage parent, int x, int y, int width, int height)
    {
        this.width = (short)width;
        this.height = (short)height;
        image = parent.image;
        regionX = x;
        regionY = y;
        // Makes draw use drawRegion for just this rectangle instead of drawing the whole shared
        // image.
        clipped = true;
    }

    public SpriteImage(int width, int height)
    {
        this.width = 80;
        this.height = 30;
        image = Image.createImage(80, 30);
    }

    public final SpriteImage[] split(int count)
    {
        // Cuts into count equal cells of full height, dropping the leftover width % count columns.
        // A count of 0 throws ArithmeticException.
        int cellWidth = width / count;
        int cellHeight = height;
        // cols can be more than count: width 10 and count 4 give cellWidth 2 and 5 cells; a width
        // below count makes cellWidth 0, and this division throws.
        int cols = width / cellWidth;
        int rows;
        // rows is always 1 because cellHeight equals height.
        SpriteImage result[] = new SpriteImage[(rows = height / cellHeight) * cols];
        int idx = 0;
        for(int row = 0; row < rows; row++)
            for(int col = 0; col < cols; col++)
                result[idx++] = new SpriteImage(this, col * cellWidth, row * cellHeight, cellWidth, cellHeight);

        return result;
    }

    /**
     * Returns null on any failure instead of throwing.
     */
    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(Resources.openStream(name));
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public final void draw(Graphics graphics, int x, int y, int flip, int anchor)
    {
        // Reads from the region origin with the anchor TOP|LEFT.
        graphics.drawRegion(image, regionX, regionY, width, height, flip, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Either way the caller's anchor applies; region sprites draw only their rectangle of the
     * shared image.
     */
    public final void draw(Graphics graphics, int x, int y, int anchor)
    {
        if(clipped)
        {
            graphics.drawRegion(image, regionX, regionY, width, height, 0, x, y, anchor);
        } else
        {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    public final void drawSprite(Graphics graphics, int x, int y)
    {
        // In MIDP an anchor of 0 is taken as TOP|LEFT.
        draw(graphics, x, y, 0);
    }

    public final void drawOffset(Graphics graphics, int x, int y)
    {
        // Offsets by the region origin so the region's corner lands at x,y while the whole image
        // is drawn.
        graphics.drawImage(image, x - regionX, y - regionY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawScaledCentered(Graphics graphics, int centerX, int centerY, int anchor)
    {
        // Centres by half the scaled size; a scaledWidth of 30 puts left at centerX - 15.
        int left = centerX - (scaledWidth >> 1);
        int top = centerY - (scaledHeight >> 1);
        // At actual size the Image itself is drawn, because setScale does not resample in that
        // case.
        if(scaledWidth == width && scaledHeight == height)
        {
            drawSprite(graphics, left, top);
        } else
        {
            // Alpha processing is on, so transparent pixels stay transparent.
            graphics.drawRGB(scaledPixels, 0, scaledWidth, left, top, scaledWidth, scaledHeight, true);
        }
    }

    public final void setScale(int scale)
    {
        if(scale > 1536)
            scale = 1536;
        // With width 40, a scale of 768 gives 40 * 768 >> 10 = 30.
        scaledWidth = width * scale >> 10;
        scaledHeight = height * scale >> 10;
        // Skips resampling when the size is the cached one or the original; actual size leaves
        // lastScaledWidth alone, so scaledPixels still matches it afterwards.
        if(lastScaledWidth == scaledWidth && lastScaledHeight == scaledHeight || scaledWidth == width && scaledHeight == height)
            return;
        lastScaledWidth = scaledWidth;
        lastScaledHeight = scaledHeight;
        int src[] = pixels;
        int srcWidth = width;
        int srcHeight = height;
        int dst[] = scaledPixels;
        int dstWidth = scaledWidth;
        int dstHeight = scaledHeight;
        int dstStride = scaledWidth;
        int fracY = 0;
        int rowSkip = 0;
        if(dstWidth != 0 && dstHeight != 0)
        {
            int absWidth = Math.abs(dstWidth);
            int absHeight = Math.abs(dstHeight);
            // 16.16 fixed-point source steps per destination pixel
            int stepX = (srcWidth << 16) / absWidth;
            // 40 source columns onto 30 give stepX = (40 << 16) / 30 = 87381, about 1.333 source
            // pixels per output pixel.
            int stepY = (srcHeight << 16) / absHeight;
            // rowSkip moves dstIdx from the end of one written row to the start of the next; for
            // positive sizes the stride equals the width, so it is 0.
            if(dstWidth > 0 && dstHeight > 0)
                rowSkip = dstStride - absWidth;
            else if(dstWidth > 0 && dstHeight < 0)
                rowSkip = -dstStride - absWidth;
            else if(dstWidth < 0 && dstHeight > 0)
                rowSkip = dstStride + absWidth;
            else if(dstWidth < 0 && dstHeight < 0)
                rowSkip = -dstStride + absWidth;
            int srcRow = 0;
            int dstIdx = 0;
            for(int y = 0; y < absHeight; y++)
            {
                // srcRow is a flat index into pixels; srcX is the column in 16.16 form.
                int srcX = 0;
                for(int x = 0; x < absWidth; x++)
                {
                    dst[dstIdx] = src[srcRow + (srcX >> 16)];
                    dstIdx++;
                    srcX += stepX;
                }

                dstIdx += rowSkip;
                // The whole part of the vertical step advances srcRow by that many source rows and
                // the fraction carries on; 20 rows onto 15 give stepY 87381, so the first row
                // moves 1 row and carries 21845.
                int accY = fracY + stepY;
                srcRow += (accY >> 16) * srcWidth;
                fracY = accY & 0xffff;
            }

        }
    }
}
