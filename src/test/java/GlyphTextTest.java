/*
 * Tests StreamUtil's glyph reordering, range reversal and decoding, and BitmapFont's loading,
 * aligned drawing and word wrap. It runs on the started phone so MainCanvas.layout and the screen
 * size are set. Drawing goes into a 176 by 40 off-screen image, and only return values are
 * checked.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Glyph order, the text of glyph codes, and the bitmap font: its files, aligned and wrapped text.
 */
public class GlyphTextTest {
    private static Graphics graphics;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        graphics = Image.createImage(176, 40).getGraphics();
    }

    @Test
    public void rightToLeftGlyphsAreReversedAndLeftToRightRunsKeepTheirOrder() {
        int[] line = {10, 20, 190, 191, 151, 192, 30, 40, 99};
        // Count 8 leaves the 99 at index 8 alone; 190, 191, 151 and 192 stay one run while 10, 20,
        // 30 and 40 are reversed around it.
        StreamUtil.reorderLine(line, line, 8);
        assertArrayEquals(new int[]{40, 30, 190, 191, 151, 192, 20, 10, 99}, line);
        int[] glyphs = new int[3];
        StreamUtil.reorderGlyphs(new int[]{3, 60, 61}, glyphs, 2);
        assertArrayEquals(new int[]{61, 60, 3}, glyphs);
    }

    @Test
    public void chapterNumberDigitsAreTakenLeastSignificantFirstThenReversed() {
        int[] digits = {0, 165, 164, 163, 0};
        // 165, 164 and 163 are the digits 3, 2 and 1 under the 162 base; swapping indexes 1 and 3
        // gives 1, 2, 3.
        StreamUtil.reverseRange(digits, 1, 3);
        assertArrayEquals(new int[]{0, 163, 164, 165, 0}, digits);
    }

    @Test
    public void decodedTextLeavesOutPicturesAndGlyphsWithoutACharacter() {
        int[] word = Phone.glyphs("Go, 7!");
        byte[] blob = new byte[word.length + 6];
        for (int i = 0; i < word.length; ++i) {
            blob[i + 1] = (byte) word[i];
        }
        // Index 0 lies before the decoded range, so this 255 adds no line break.
        blob[0] = (byte) 255;
        // The marker 253 and the 190 after it are skipped together, 60 has no character, and the
        // last 255 gives the trailing newline.
        blob[word.length + 1] = (byte) 253;
        blob[word.length + 2] = (byte) 190;
        blob[word.length + 3] = 60;
        blob[word.length + 4] = (byte) 255;
        assertEquals("Go, 7!\n", StreamUtil.decodeRange(blob, 1, word.length + 5));
    }

    @Test
    public void fontFilesGiveLineHeightWidthsAndZeroAdvanceMarks() throws Exception {
        BitmapFont font = new BitmapFont();
        int lines = font.loadFont(MainCanvas.scaleLevel + 3);
        // loadFont returns how many whole lines fit the screen height.
        assertEquals(MainCanvas.screenHeight / font.lineHeight, lines);
        InputStream in = getClass().getResourceAsStream("/gfx/font" + MainCanvas.scaleLevel + ".bin");
        assertEquals(in.read(), font.lineHeight);
        for (int glyph = 1; glyph <= 247; ++glyph) {
            in.skip(2);
            int width = in.read();
            // Glyphs 125 to 136 load with zero width whatever the file holds.
            assertEquals("glyph " + glyph, glyph > 124 && glyph < 137 ? 0 : width, font.glyphWidths[glyph]);
        }
        assertEquals(1, font.glyphWidths[0] + font.glyphWidths[254] + font.glyphWidths[255] - 2);
        font.loadFont(0);
        // Fonts 0 and 1 share a line height, since layout loaded font 1.
        assertEquals(MainCanvas.layout.lineHeight, font.lineHeight);
    }

    @Test
    public void alignedTextSaysWhenItIsCutOff() {
        BitmapFont font = MainCanvas.layout;
        int[] text = Phone.glyphs("Lighthouse");
        int width = font.measureWidth(text);
        // The exact measured width fits, giving false; one pixel less cuts the text off, giving
        // true.
        assertFalse(font.drawAlignedText(graphics, text, text.length - 1, 0, 0, width, 0, false));
        assertTrue(font.drawAlignedText(graphics, text, text.length - 1, 0, 0, width - 1, 0, false));
        assertFalse(font.drawAlignedText(graphics, text, text.length - 1, 0, 0, width, 2, true));
        assertTrue(font.drawAlignedText(graphics, text, text.length - 1, 0, 0, width - 1, 1, true));
        // With align 3 even a 1-pixel box reports no cut-off.
        assertFalse(font.drawAlignedText(graphics, text, text.length - 1, 0, 0, 1, 3, false));
    }

    @Test
    public void wrappedTextMovesAWordThatDoesNotFitToTheNextLine() {
        BitmapFont font = MainCanvas.layout;
        int[] text = Phone.glyphs("keeper lighthouse keeper");
        int all = font.measureWidth(text) + 3;
        // Three spare pixels fit the whole line; six fewer push the last word down.
        assertEquals(font.lineHeight, font.drawWrappedText(graphics, text, text.length, 0, 0, all));
        assertEquals(2 * font.lineHeight, font.drawWrappedText(graphics, text, text.length, 0, 0, all - 6));
        assertEquals(3 * font.lineHeight, font.drawWrappedText(graphics, text, text.length, 0, 0, font.measureWidth(Phone.glyphs("keeper ")) + 1));
        int[] word = Phone.glyphs("lighthouselighthouselighthouselighthouse");
        assertEquals(font.lineHeight, font.drawWrappedText(graphics, word, word.length, 0, 0, font.measureWidth(word)));
    }
}
