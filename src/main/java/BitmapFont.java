/*
 * Measures and draws text for five font slots, using bitmap glyph atlases or a device Font
 * depending on each slot's mode. The static initializer fills metrics for system-font slots. A
 * bitmap slot must be loaded with load before use; until then drawText draws nothing for it and
 * getStringWidth returns 0. The id methods look text up in Game.textTable. The wrapping methods
 * split text with Game.wrapText and pass the lines to drawLines, which places each line and hands
 * it to drawText. All state lives in static arrays indexed by slot.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// bitmap rendering for fonts
class BitmapFont implements FontSource {
    /**
     * Per slot, one image per glyph cut from the atlas. It stays null until load finishes every
     * cell.
     */
    private static SpriteImage[][] glyphs;
    /**
     * Per slot, the characters in the same order as glyphs, so a character's position here is its
     * glyph index.
     */
    private static char[][] glyphChars;
    /**
     * Extra pixels added after each bitmap glyph. It stays 0 for slots the initializer fills,
     * because only load sets it.
     */
    private static int[] spacing;
    /**
     * Reference width: a space or an unmatched character advances by half of it. For system slots
     * it is the width of 'W'.
     */
    private static int[] glyphWidth;
    /**
     * Pixel height of one line, used for anchoring, for stepping between wrapped lines and for
     * wrapped-height totals.
     */
    public static int[] lineHeight;
    /**
     * Distance from the top of a line to its baseline, subtracted when text is anchored on
     * BASELINE.
     */
    private static int[] baseline;

    static {
        // There are five slots. fontSlotModes 1 takes system font metrics here, 0 loads a bitmap
        // via load, and -1 uses the default font for width and draws nothing.
        glyphs = new SpriteImage[5][];
        glyphChars = new char[5][];
        spacing = new int[5];
        glyphWidth = new int[5];
        lineHeight = new int[5];
        baseline = new int[5];

        // Only mode-1 slots are filled here. Bitmap slots get their metrics in load, and mode -1
        // slots keep zeros.
        for(int index = 0; index < 5; index++) {
            if(GameView.fontSlotModes[index] != 1) continue;

            // fontSlotStyles holds a pair per slot: the font index, then a palette resource or
            // colour, where -1 means none.
            int fontIndex = GameView.fontSlotStyles[index << 1];

            // Each font has a pair of fontOffsets entries, and both pad the line.
            int ascent = GameView.fontOffsets[fontIndex << 1];
            int descent = GameView.fontOffsets[(fontIndex << 1) + 1];

            // For example, a font height of 14 with offsets 2 and 1 gives a line height of 17.
            lineHeight[index] = GameView.fonts[fontIndex].getHeight() + descent + ascent;
            // Only the second offset shifts the baseline.
            baseline[index] = GameView.fonts[fontIndex].getBaselinePosition() + descent;
            glyphWidth[index] = GameView.fonts[fontIndex].charWidth('W');


        }
    }

    private static char bitmapGlyphs[] = {'č','Č','ž','Ž','ů','Ů','ř','Ř',
            'é','É','à','À','ó','Ó','ç','Ç','ã','Ã','á','Á','ú','Ú','í','Í','ñ',
            'Ñ','â','Â','ê','Ê','î','Í','ô','Ô','û','Û','ö','Ö','è','È','ò',
            'Ò','ü','Ü','ä','Ä','õ','Õ','ù','Ù' };

    /**
     * Returns at once for non-bitmap slots and for slots already loaded, so repeated calls are
     * cheap. Any exception is swallowed. That leaves glyphs null, so the slot draws nothing,
     * although metrics read before the failure stay set.
     */
    public static void load(int index) {
        if(GameView.fontSlotModes[index] != 0) return;
        if(glyphs[index] != null) return;

        try {
            int fontIndex = GameView.fontSlotStyles[index << 1];
            // fontResourceIds holds a pair per font: the atlas resource, then the metrics resource.
            int resourceIndex = GameView.fontResourceIds[(fontIndex << 1) + 1];

            byte[] data = Resources.readResourceById(resourceIndex);
            DataInputStream dataInputStream =  new DataInputStream(new ByteArrayInputStream(data));

            // The metrics resource starts with four signed bytes: spacing, reference width, line
            // height and the baseline distance from the bottom.
            spacing[index] = dataInputStream.readByte();
            glyphWidth[index] = dataInputStream.readByte();
            lineHeight[index] = dataInputStream.readByte();

            byte totalBaseline = dataInputStream.readByte();
            // For example, a line height of 12 with a stored value of 3 gives a baseline 9 pixels
            // from the top.
            baseline[index] = lineHeight[index] - totalBaseline;

            // read returns an unsigned byte, so the count ranges over 0..255 rather than going
            // negative above 127.
            int glyphsCount = dataInputStream.read();
            // readUTF reads a two-byte length and then the characters, which must follow glyph
            // order.
            String glyphCharList = dataInputStream.readUTF();
            glyphChars[index] = glyphCharList.toCharArray();

            byte[] widthData = new byte[glyphsCount];
            // Two shorts per glyph, x then y, locating its cell in the atlas.
            short[] positionData = new short[glyphsCount << 1];

            for(int iteratorIndex = 0; iteratorIndex < glyphsCount; iteratorIndex++) {
                widthData[iteratorIndex] = dataInputStream.readByte();
            }

            for(int iteratorIndex = 0; iteratorIndex < glyphsCount << 1; iteratorIndex++) {
                positionData[iteratorIndex] = dataInputStream.readShort();
            }

            int atlasIndex = GameView.fontResourceIds[fontIndex << 1];
            byte[] atlasData = Resources.readResourceById(atlasIndex);

            SpriteImage atlas = null;

            // load palette if needed
            int paletteIndex = GameView.fontSlotStyles[(index << 1) + 1];
            // With no palette the atlas bytes are decoded as stored. Otherwise applyPalette
            // rewrites them before decoding.
            if(paletteIndex == -1) {
                atlas = new SpriteImage(atlasData);
            } else {
                byte[] paletteData = Resources.readResourceById(paletteIndex);
                atlasData = Game.applyPalette(atlasData, paletteData);

                atlas = new SpriteImage(atlasData);
            }

            SpriteImage[] glyphImages = new SpriteImage[glyphsCount];

            for(int iteratorIndex = 0; iteratorIndex < glyphImages.length; iteratorIndex++) {
                byte cellWidth = widthData[iteratorIndex];
                short glyphX = positionData[iteratorIndex << 1];
                short glyphY = positionData[(iteratorIndex << 1) + 1];

                // Every cell uses its own width but the slot's full line height, so all glyphs
                // share one row height.
                SpriteImage glyphImage = new SpriteImage(atlas, glyphX, glyphY, cellWidth, lineHeight[index]);
                glyphImages[iteratorIndex] = glyphImage;
            }

            // Published only after every cell is built, so a failure partway through leaves the
            // slot unloaded.
            glyphs[index] = glyphImages;

            dataInputStream.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Linear search. It returns -1 whenever bitmapFontsOn is false.
     */
    private static int indexOf(int index, char ch) {
        if(!GameView.bitmapFontsOn) return -1;

        // The first match wins, so a character listed twice always maps to its earlier glyph.
        for(int iteratorIndex = 0; iteratorIndex < glyphChars[index].length; iteratorIndex++) {
            if(ch == glyphChars[index][iteratorIndex]) return iteratorIndex;
        }

        return -1;
    }

    /**
     * Mode -1 slots measure with the default font. Loaded bitmap slots sum their glyph advances,
     * and every other case uses fonts[0].
     */
    public static int getStringWidth(int index, String str) {
        if(GameView.fontSlotModes[index] == -1) {
            return Font.getDefaultFont().stringWidth(str);
        }

        if(GameView.bitmapFontsOn && GameView.fontSlotModes[index] == 0) {
            // A slot whose load failed draws nothing, so it measures nothing.
            if(glyphs[index] == null) return 0;
            char[] chars = str.toCharArray();
            int width = 0;
            int glyphIndex = 0;

            for(int iteratorIndex = 0; iteratorIndex < chars.length; iteratorIndex++) {
                char ch = chars[iteratorIndex];

                // A space adds half the reference width and no spacing.
                if(ch == ' ') {
                    width += glyphWidth[index] >> 1;
                } else {
                    // '@' stands for the icon sprite and adds its width without spacing, matching
                    // drawText.
                    if(ch == '@') {
                        width += Game.iconSprite.width;
                        continue;
                    }

                    if((glyphIndex = indexOf(index, ch)) == -1) {
                        width += glyphWidth[index] >> 1;
                        continue;
                    }

                    // Each glyph adds its width plus the slot spacing.
                    width += glyphs[index][glyphIndex].width + spacing[index];
                }
            }

            // This removes the spacing after the last glyph. For example, glyphs 5 and 6 wide with
            // spacing 1 give 5+1+6+1-1 = 12.
            return width - spacing[index];
        }

        // Measures the font that drawText draws with when no bitmap is used, fonts[0].
        Font font = GameView.fonts[0];

        return font.stringWidth(str);
    }

    /**
     * The first argument is ignored: text is always measured in slot 1.
     */
    public static int getStringWidthById(int unused, int key) {
        return getStringWidth(1, Game.textTable[key]);
    }

    public static int getWrappedHeightById(int index, int key, int width) {
        return getWrappedHeight(index, Game.textTable[key], width);
    }

    /**
     * Height is the wrapped line count times the line height. For example, 3 lines at 12 pixels
     * give 36.
     */
    public static int getWrappedHeight(int index, String str, int width) {
        String[] split = Game.wrapText(str, width, index);
        return lineHeight[index] * split.length;
    }

    /**
     * Draws the text table entry as a single unwrapped line.
     */
    public static void drawStringById(int index, Graphics g, int key, int x, int y, int anchor) {
        drawText(index, g, Game.textTable[key], x, y, anchor);
    }

    /**
     * Wraps the text table entry to width before drawing it as lines.
     */
    public static void drawTextById(int index, Graphics g, int key, int x, int y, int width, int anchor) {
        drawWrapped(index, g, Game.textTable[key], x, y, width, anchor);
    }

    public static void drawLines(int index, Graphics g, String[] split, int x, int y, int anchor) {
        // Vertical centring is done here for the whole block. For example, 3 lines at height 12
        // move y up 18, and each line is then drawn with TOP.
        if((anchor & Graphics.VCENTER) > 0) {
            anchor &= ~Graphics.VCENTER;
            y -= (split.length * lineHeight[index]) >> 1;
            anchor |= Graphics.TOP;
        }

        for(int iteratorIndex = 0; iteratorIndex < split.length; iteratorIndex++) {
            // Lines wholly above or below the current clip are not drawn, but y still advances, so
            // later lines keep their positions.
            if(y + lineHeight[index] >= g.getClipY() && y <= g.getClipY()+g.getClipHeight()) {
                String line = split[iteratorIndex];

                // A line starting with "$" is drawn in slot 1 without the "$", yet it still
                // advances by this slot's line height.
                if(line.startsWith("$")) {
                    drawText(1, g, line.substring(1), x, y, anchor);
                } else {
                    drawText(index, g, line, x, y, anchor);
                }
                y += lineHeight[index];
            }else{
                y += lineHeight[index];
            }
        }
    }

    public static void drawWrapped(int index, Graphics g, String str, int x, int y, int width, int anchor) {
        drawLines(index, g, Game.wrapText(str, width, index), x, y, anchor);
    }

    /**
     * Mode -1 slots draw nothing here, even though getStringWidth measures them with the default
     * font.
     */
    public static void drawText(int index, Graphics g, String str, int x, int y, int anchor) {
        if(GameView.fontSlotModes[index] == -1) return;

        if(GameView.bitmapFontsOn && GameView.fontSlotModes[index] == 0) {
            if(glyphs[index] == null) return;

            int len = str.length();
            char[] chars = str.toCharArray();
            int glyphIndex = 0;

            // The anchor is resolved by hand to a top-left point. For example, text 40 pixels wide
            // centred at x = 100 starts at 80.
            if((anchor & Graphics.HCENTER) > 0) x -= getStringWidth(index, str) >> 1;
            else if((anchor & Graphics.RIGHT) > 0) x -= getStringWidth(index, str);

            // BOTTOM and BASELINE are separate checks, so both subtractions apply when both bits
            // are set.
            if((anchor & Graphics.BOTTOM) > 0) y -= lineHeight[index];
            if((anchor & Graphics.BASELINE) > 0) y -= baseline[index];
            else if((anchor & Graphics.VCENTER) > 0) y -= lineHeight[index] >> 1;

            // The caller's clip is saved so each glyph can be clipped to its cell and the clip
            // restored afterwards.
            int orgClipX = g.getClipX();
            int orgClipY = g.getClipY();
            int orgClipW = g.getClipWidth();
            int orgClipH = g.getClipHeight();

            for(int iteratorIndex = 0; iteratorIndex < len; iteratorIndex++) {
                char ch = chars[iteratorIndex];

                if(ch == ' ') {
                    x += glyphWidth[index] >> 1;
                } else {
                    if(ch == '@') {
                        Game.iconSprite.drawSprite(g,x, y);
                        x+=Game.iconSprite.width;
                        continue;
                    }

                    // A character with no glyph is retried as its upper-case form, so a slot with
                    // only capitals still draws lower-case text.
                    if((glyphIndex = indexOf(index, ch)) == -1) {
                        if((ch=Character.toUpperCase(ch))!='?') {}

                        glyphIndex = indexOf(index, ch);
                    }

                    // Still unmatched, the character is drawn as a white filled box inside a
                    // half-width cell. The Graphics colour stays white afterwards.
                    if(glyphIndex == -1) {
                        g.setColor(0xffffff);
                        g.fillRect(x + 1, y + 1, (glyphWidth[index] >> 1) - 1, lineHeight[index] - 1);
                        x += glyphWidth[index] >> 1;
                    } else {
                        SpriteImage spriteImage = glyphs[index][glyphIndex];
                        // clipRect intersects with the current clip, so a glyph cannot draw
                        // outside either its cell or the caller's area.
                        g.clipRect(x, y, spriteImage.width, lineHeight[index]);

                        spriteImage.drawOffset(g, x, y);
                        g.setClip(orgClipX, orgClipY, orgClipW, orgClipH);

                        x += spriteImage.width + spacing[index];
                    }
                }
            }
        } else {
            // Every slot uses fonts[0] here, but vertical anchoring uses this slot's line height
            // and baseline.
            Font font = GameView.fonts[0];

            if((anchor & Graphics.HCENTER) > 0) x -= font.stringWidth(str) >> 1;
            else if((anchor & Graphics.RIGHT) > 0) x -= font.stringWidth(str);

            if((anchor & Graphics.BOTTOM) > 0) y -= lineHeight[index];
            if((anchor & Graphics.BASELINE) > 0) y -= baseline[index];
            else if((anchor & Graphics.VCENTER) > 0) y -= lineHeight[index] >> 1;

            // Here the second fontSlotStyles entry is a colour. -1 keeps the current colour.
            int color = GameView.fontSlotStyles[(index << 1) + 1];

            if(color != -1) {
                g.setColor(color);
            }

            g.setFont(font);
            // The anchor has already been applied to x and y, so the text is always placed
            // TOP|LEFT. It is shifted down by the second offset of font 0.
            g.drawString(str, x, y + GameView.fontOffsets[1], Graphics.TOP|Graphics.LEFT);
        }
    }
}
