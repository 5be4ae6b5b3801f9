/*
 * Checks how the reader lays out chapter 1. rowOffsetTable maps each 1-based row to the offset of
 * its first byte in the chapter blob, or to a negative code for one slice of a picture. The tests
 * compare these entries with glyph widths, the byte that ends each row, and the pixels drawn on
 * the back image. The last test works on the Position record store directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The reader's rows: where they break, how they are justified, the rows of a picture, and the
 * records that keep the reading position.
 */
public class ReaderLayoutTest {
    /**
     * Filled from the reader once chapter 1 is open. A negative entry marks a picture slice.
     */
    private int[] table;
    private byte[] blob;

    @Before
    public void chapterOne() throws Exception {
        Phone.start();
        Phone.openChapter(1);
        table = (int[]) Phone.get(MainCanvas.reader, "rowOffsetTable");
        blob = (byte[]) Phone.get(MainCanvas.reader, "blob");
    }

    @Test
    public void rowsBreakAfterAWordAndPicturesTakeRowsOfTheirOwn() throws Exception {
        BitmapFont font = MainCanvas.reader.font;
        int rows = Phone.reader("rowCount");
        int pictures = 0;
        for (int row = 1; row < rows; ++row) {
            // Picture slices are checked together with the picture row that starts them.
            if (table[row] < 0) {
                continue;
            }
            // Byte 253 starts a picture, and the next byte is its number. Each of the height /
            // lineHeight slice rows after it is coded -(number * 1000 + part * lineHeight):
            // picture 2 at lineHeight 12 gives -2012, then -2024. Text resumes after the slices.
            if ((blob[table[row]] & 255) == 253) {
                int number = blob[table[row] + 1];
                int height = Image.createImage("/ix/i" + number + ".bin").getHeight();
                for (int part = 1; part <= height / font.lineHeight; ++part) {
                    assertEquals(-(number * 1000 + part * font.lineHeight), table[row + part]);
                }
                assertTrue(table[row + height / font.lineHeight + 1] > 0);
                ++pictures;
            } else {
                // A separator that ends the row may stand past the edge.
                int last = blob[table[row + 1] - 1] & 255;
                // A trailing 151 is kept out of the width, and every other byte's glyph width
                // counts.
                int width = last == 151 ? -font.glyphWidths[151] : 0;
                for (int i = table[row]; i < table[row + 1]; ++i) {
                    width += font.glyphWidths[blob[i] & 255];
                }
                assertTrue("row " + row + " is too wide", width <= Theme.panelWidth);
                assertTrue("row " + row + " ends inside a word", last == 151 || last == 255);
            }
        }
        // Exactly one picture is expected, and the entry after the last row is the offset of the
        // blob's last byte.
        assertEquals(1, pictures);
        assertEquals(blob.length - 1, table[rows]);
    }

    /** Rows within a paragraph reach the right edge of the text; a paragraph's last row does not. */
    @Test
    public void rowsAreJustifiedExceptAtTheEndOfAParagraph() throws Exception {
        int lineHeight = MainCanvas.reader.font.lineHeight;
        int right = Theme.leftMargin + Theme.panelWidth;
        Image page = MainCanvas.getBackImage();
        int[] line = new int[Theme.panelWidth];
        int justified = 0;
        int ragged = 0;
        // The scan stops before a row whose next entry is a picture slice.
        for (int row = 1; row <= Phone.reader("visibleRows") && table[row + 1] > 0; ++row) {
            int edge = 0;
            for (int y = 0; y < lineHeight; ++y) {
                page.getRGB(line, 0, line.length, Theme.leftMargin, Theme.topMargin + (row - 1) * lineHeight + y, line.length, 1);
                for (int x = 0; x < line.length; ++x) {
                    // Any pixel not in the panel colour counts as ink. edge is the rightmost ink x
                    // across all the row's scan lines.
                    if ((line[x] & 0xFFFFFF) != (Theme.sampledColor & 0xFFFFFF)) {
                        edge = Math.max(edge, Theme.leftMargin + x);
                    }
                }
            }
            // A row ending in 255 closes a paragraph and must stop over 6 px short of the right
            // edge. Every other row must reach within 3 px of it.
            if ((blob[table[row + 1] - 1] & 255) == 255) {
                assertTrue("row " + row + " is stretched", edge < right - 6);
                ++ragged;
            } else {
                assertTrue("row " + row + " is not justified", edge >= right - 3);
                ++justified;
            }
        }
        // At least three justified rows and one ragged row must have been seen, so an empty scan
        // cannot pass.
        assertTrue(justified > 2 & ragged > 0);
    }

    @Test
    public void positionRecordsAreRewrittenInPlaceAndIgnoredWhenMalformed() throws Exception {
        // Opening the store first makes sure it exists, since deleteRecordStore throws for a store
        // that is missing.
        FrameTimer.closeStore(FrameTimer.openStore("Position"));
        RecordStore.deleteRecordStore("Position");
        // Leaving chapters writes the position. Record 1 holds the chapter and record 2 the row,
        // each rewritten in place, so the store keeps exactly two records.
        Phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.openChapter(3);
        Phone.keys(Phone.LEFT_SOFT);
        RecordStore store = RecordStore.openRecordStore("Position", false);
        assertEquals(2, store.getNumRecords());
        assertEquals("3", FrameTimer.getRecord(store, 1));
        assertEquals("1", FrameTimer.getRecord(store, 2));
        // An extra record malforms the store. Continue must then ignore it, opening chapter 1 at
        // startPos 1 rather than chapter 3.
        store.addRecord(new byte[]{'4'}, 0, 1);
        store.closeRecordStore();
        Phone.menuItem(2);
        assertEquals(1, Phone.reader("chapter"));
        assertEquals(1, Phone.reader("startPos"));
        // About is shorter than a page, so its top row is its first.
        Phone.menuItem(5);
        assertEquals(1, Phone.reader("startPos"));
        RecordStore.deleteRecordStore("Position");
    }
}
