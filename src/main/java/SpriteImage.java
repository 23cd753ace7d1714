import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an LCDUI image, either whole or as a sub-rectangle of a shared parent image (clipped),
 * with an optional software-scaled pixel copy.
 */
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
        // Sized for the largest scale setScale allows, 1536/1024 = 1.5x. For example, a 20x10
        // sprite gets 30*15 = 450 slots.
        scaledPixels = new int[(width * 1536 >> 10) * (height * 1536 >> 10)];
        // Must run before setScale, which reads pixels. The grab starts at the region origin, so
        // split cells read their own area.
        image.getRGB(pixels, 0, width, regionX, regionY, width, height);
        // -1 matches no real size, so the next setScale always rebuilds the scaled pixels.
        lastScaledWidth = lastScaledHeight = -1;
    }

    public SpriteImage(String s)
    {
        this(s, 0);
    }

    private SpriteImage(String s, int ignored)
    {
        try
        {
            byte abyte0[];
            if((abyte0 = Resources.readResource(s)) == null)
                throw new NullPointerException();
            decodeImage(abyte0);
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    public SpriteImage(byte abyte0[])
    {
        decodeImage(abyte0);
    }

    public SpriteImage(int i)
    {
        decodeImage(Resources.readResourceById(i));
    }

    private void decodeImage(byte abyte0[])
    {
        try
        {
            image = Image.createImage(abyte0, 0, abyte0.length);
            // Sizes are truncated to short. If decoding throws, the exception is swallowed,
            // leaving image null and both sizes 0.
            width = (short)image.getWidth();
            height = (short)image.getHeight();
        }
        catch(Exception e) { }
    }

    /**
     * Shares the parent's Image rather than copying pixels; i, j give the region origin within it.
     */
    public SpriteImage(SpriteImage image1, int i, int j, int width, int height)
    {
        this.width = (short)width;
        this.height = (short)height;
        image = image1.image;
        regionX = i;
        regionY = j;
        clipped = true;
    }

    public SpriteImage(int width, int height)
    {
        // The arguments are ignored; the image is always 80x30.
        this.width = 80;
        this.height = 30;
        image = Image.createImage(80, 30);
    }

    public final SpriteImage[] split(int i)
    {
        // Cuts into i equal cells of full height, dropping the leftover width % i columns. An i of
        // 0 throws ArithmeticException.
        int cellWidth = width / i;
        int cellHeight = height;
        int cellW = cellWidth;
        SpriteImage parentImage = this;
        int cellH = cellHeight;
        int cols = width / cellW;
        int rows;
        SpriteImage result[] = new SpriteImage[(rows = parentImage.height / cellH) * cols];
        int idx = 0;
        for(int row = 0; row < rows; row++)
            for(int col = 0; col < cols; col++)
                result[idx++] = new SpriteImage(parentImage, col * cellW, row * cellH, cellW, cellH);

        return result;
    }

    public static Image loadImage(String s)
    {
        try
        {
            return Image.createImage(Resources.openStream(s));
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public final void draw(Graphics graphics, int i, int j, int flip, int scale)
    {
        // Reads from the region origin with anchor 20 (TOP|LEFT).
        graphics.drawRegion(image, regionX, regionY, width, height, flip, i, j, 20);
    }

    public final void draw(Graphics graphics, int i, int j, int anchor)
    {
        if(clipped)
        {
            graphics.drawRegion(image, regionX, regionY, width, height, 0, i, j, anchor);
        } else
        {
            graphics.drawImage(image, i, j, anchor);
        }
    }

    public final void drawSprite(Graphics graphics, int i, int j)
    {
        draw(graphics, i, j, 0);
    }

    public final void drawOffset(Graphics graphics, int i, int j)
    {
        // Offsets by the region origin so the region's corner lands at i,j while the whole image
        // is drawn.
        graphics.drawImage(image, i - regionX, j - regionY, 20);
    }

    public final void drawScaledCentered(Graphics graphics, int i, int j, int i1)
    {
        // Uses the size from the last setScale, so setScale must be called first.
        int j1 = i - (scaledWidth >> 1);
        int k1 = j - (scaledHeight >> 1);
        if(scaledWidth == width && scaledHeight == height)
        {
            drawSprite(graphics, j1, k1);
        } else
        {
            graphics.drawRGB(scaledPixels, 0, scaledWidth, j1, k1, scaledWidth, scaledHeight, true);
        }
    }

    public final void setScale(int i)
    {
        // 10-bit fixed point, 1024 = 1.0. The cap keeps results within scaledPixels; for example,
        // 512 on a 40-wide sprite gives 20.
        if(i > 1536)
            i = 1536;
        scaledWidth = width * i >> 10;
        scaledHeight = height * i >> 10;
        // No rebuild when the size is unchanged, or at exactly 1:1, which is drawn unscaled
        // instead.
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
            int stepY = (srcHeight << 16) / absHeight;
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
                int accY = fracY + stepY;
                // Whole rows from the accumulator advance the source; the fraction stays in fracY.
                // For example, 10 rows to 20 gives stepY 0x8000, advancing every second row.
                srcRow += (accY >> 16) * srcWidth;
                fracY = accY & 0xffff;
            }

        }
    }
}
