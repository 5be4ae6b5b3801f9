/*
 * Draws text given as arrays of glyph codes with a bitmap font. loadFont must run first: it reads
 * a one-row atlas image and a byte table of offsets and widths, and it sets lineHeight. Every
 * drawing method cuts glyphs from the atlas through drawGlyph, moving the pen by glyphWidths while
 * drawing glyphBaseWidths pixels. The methods lay glyphs out as a centred boxed label, as an
 * aligned line that reports overflow, or as word-wrapped lines.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image atlas;
    private int[] glyphOffsets = new int[256];
    /**
     * Advance per glyph code; it may be 0 where the drawn width is not.
     */
    short[] glyphWidths = new short[256];
    private short[] glyphBaseWidths = new short[256];
    int lineHeight;

    BitmapFont() {
    }

    public final int loadFont(int size) {
        try {
            // The size is clamped to 1..scaleLevel: with scaleLevel 3, size 5 loads font3 and size
            // 0 loads font1.
            if (size > MainCanvas.scaleLevel) {
                size = MainCanvas.scaleLevel;
            }

            if (size <= 0) {
                size = 1;
            }

            this.atlas = null;
            this.atlas = Image.createImage("/gfx/font" + size + ".fnt");
            InputStream in = this.getClass().getResourceAsStream("/gfx/font" + size + ".bin");
            this.lineHeight = in.read();

            try {
                for (short glyph = 1; glyph <= 247; ++glyph) {
                    // Each entry is three bytes, and the offset is base 100, so bytes 3 and 45
                    // give x = 345.
                    this.glyphOffsets[glyph] = 100 * in.read() + in.read();
                    this.glyphWidths[glyph] = (short) in.read();
                    this.glyphBaseWidths[glyph] = this.glyphWidths[glyph];
                    // Codes 125 to 136 are drawn but do not advance, so the next glyph is drawn
                    // over them.
                    if (glyph > 124 && glyph < 137) {
                        this.glyphWidths[glyph] = 0;
                    }
                }
            } catch (Exception ignored) {
            }

            in.close();
            // Codes outside the table are fixed at one pixel wide.
            this.glyphBaseWidths[0] = this.glyphWidths[0] = 1;
            this.glyphBaseWidths[254] = this.glyphWidths[254] = 1;
            this.glyphBaseWidths[255] = this.glyphWidths[255] = 1;
            // Returns how many whole lines fit on screen, e.g. 320 / 14 = 22.
            return MainCanvas.screenHeight / this.lineHeight;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        graphics.drawRegion(this.atlas, this.glyphOffsets[glyph], 0, this.glyphBaseWidths[glyph], this.lineHeight, 0, x, y, 0);
    }

    public final int measureWidth(int[] text) {
        int width = 0;

        for (int index = 0; index <= text.length - 1; ++index) {
            width += this.glyphWidths[text[index]];
        }

        return width;
    }

    public final void drawBoxedText(Graphics graphics, int[] text, int x, int y, int width, int height, boolean filled) {
        graphics.setStrokeStyle(0);
        graphics.drawRect(x, y, width, height);
        if (filled) {
            graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        }

        int textWidth = 0;
        int last = text.length - 1;

        for (int index = 0; index <= last; ++index) {
            textWidth += this.glyphWidths[text[index]];
        }

        // A 60 pixel wide box holding 40 pixels of text starts the pen 10 pixels in.
        int penX = x + (width - textWidth) / 2;
        int penY = y + (height - this.lineHeight) / 2;

        for (int index = 0; index <= last; ++index) {
            int glyphWidth = this.glyphWidths[text[index]];
            this.drawGlyph(graphics, text[index], penX, penY);
            // The bound is tested after drawing, so the first glyph that starts past the right
            // edge is still drawn.
            if (penX - x > width) {
                return;
            }

            penX += glyphWidth;
        }

    }

    public final boolean drawAlignedText(Graphics graphics, int[] text, int lastIndex, int x, int y, int width, int align, boolean reorder) {
        int[] glyphs = new int[lastIndex + 1];
        if (reorder) {
            // Draws a copy filled by StreamUtil.reorderGlyphs instead of text.
            StreamUtil.reorderGlyphs(text, glyphs, lastIndex);
        } else {
            glyphs = text;
        }

        int penX;
        switch (align) {
            case 0:
                penX = x;
                // The pen advances before the bound test: with width 50 and three 20 pixel glyphs,
                // the third puts it 60 past x, so two glyphs are drawn and true is returned.
                for (int index = 0; index <= lastIndex; ++index) {
                    penX += this.glyphWidths[glyphs[index]];
                    if (penX - x > width) {
                        break;
                    }

                    this.drawGlyph(graphics, glyphs[index], penX - this.glyphWidths[glyphs[index]], y);
                }

                if (penX - x > width) {
                    return true;
                } else {
                    return false;
                }
            case 1:
            // Both values right-align, laying glyphs out leftward from x + width; true means one
            // of them did not fit.
            case 2:
                penX = x + width;
                for (int index = lastIndex; index >= 0; --index) {
                    penX -= this.glyphWidths[glyphs[index]];
                    if (penX - x < 0) {
                        break;
                    }

                    this.drawGlyph(graphics, glyphs[index], penX, y);
                }

                if (penX - x < 0) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    public final int drawWrappedText(Graphics graphics, int[] text, int length, int x, int y, int width) {
        int index = 0;
        // A word takes slots 1..count, and it holds at most all of the text.
        int[] word = new int[length + 1];
        int penX = x;
        int penY = y;

        do {
            int count = 0;
            int wordWidth = 0;
            int glyph;
            // glyph 151 ends a word
            do {
                // The glyph is read before index is tested, so length must be at least 1.
                glyph = text[index++];
                ++count;
                word[count] = glyph;
                wordWidth += this.glyphWidths[glyph];
            } while (glyph != 151 && index < length);

            // move to the next line when the word does not fit into the rest of the line
            if (width - (penX - x) < wordWidth) {
                penX = x;
                penY += this.lineHeight;
            }

            for (int position = 1; count >= position; ++position) {
                this.drawGlyph(graphics, word[position], penX, penY);
                penX += this.glyphWidths[word[position]];
            }
        } while (index < length);

        // Height used below y: three lines of 12 pixels give 36.
        return penY + this.lineHeight - y;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
