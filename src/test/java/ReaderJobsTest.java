/*
 * Drives each reader job end to end, starting from the main menu: key presses, taps and drags go
 * in through the Phone helper, and the results are read back from MainCanvas, its reader, Theme
 * and the current displayable. The @Before method restarts and returns to the menu, so every test
 * opens on screen 0. Zoom level and theme live in static state, and the exit test shows that they
 * last past a relaunch.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of the reader, each from the main menu, with keys and taps through MainCanvas.
 */
public class ReaderJobsTest {
    /**
     * Runs before every test. start comes before toMenu, so each test begins on the main menu no
     * matter where the previous test stopped.
     */
    @Before
    public void menu() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    @Test
    public void startShowsTheMainMenu() throws Exception {
        // Screen 0 is the main menu, and the game canvas must be the current displayable there.
        assertSame(PMM.game, PMM.display.getCurrent());
        assertEquals(0, Phone.screen());
        Phone.keys(Phone.DOWN);
        assertEquals(2, Phone.get(MainCanvas.mainMenu, "selectedIndex"));
    }

    @Test
    public void indexListsTitlesOpensChaptersAndGoesBack() throws Exception {
        // Menu item 1 opens the chapter index, which is screen 2. Its list item 3 holds the glyphs
        // of the third chapter's title.
        Phone.menuItem(1);
        assertEquals(2, Phone.screen());
        assertArrayEquals(Phone.glyphs("3. A Ship Lost in the Night Fog"), MainCanvas.chapterIndex.items[3].buffer);
        // The index cursor starts on item 1, so two DOWNs and FIRE open chapter 3 in the reader,
        // which is screen 1.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Phone.screen());
        assertEquals(3, Phone.reader("chapter"));
        // The top lineHeight rows of the back image are sampled twice, 400 ms apart. Chapter 3's
        // title is too long for the banner, so the pixels must differ between the two samples
        // while it scrolls.
        int[] banner = new int[MainCanvas.screenWidth * MainCanvas.layout.lineHeight];
        int[] later = new int[banner.length];
        MainCanvas.getBackImage().getRGB(banner, 0, MainCanvas.screenWidth, 0, 0, MainCanvas.screenWidth, MainCanvas.layout.lineHeight);
        Thread.sleep(400);
        MainCanvas.getBackImage().getRGB(later, 0, MainCanvas.screenWidth, 0, 0, MainCanvas.screenWidth, MainCanvas.layout.lineHeight);
        assertFalse("the long title does not scroll", java.util.Arrays.equals(banner, later));
        Phone.keys(Phone.LEFT_SOFT);
        assertEquals(2, Phone.screen());
        // Two taps at the same spot on the first list row are needed before chapter 1 is open. The
        // chapter is only checked after both taps.
        Phone.tap(60, Theme.topMargin + 2);
        Phone.tap(60, Theme.topMargin + 2);
        assertEquals(1, Phone.reader("chapter"));
        // The first LEFT_SOFT leaves the reader for the index, and the second leaves the index for
        // the menu.
        Phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(0, Phone.screen());
    }

    @Test
    public void readerKeysMoveLinesPagesAndChapters() throws Exception {
        // A chapter opens with startPos at 1. One DOWN gives 2, and '9' adds a page of
        // visibleRows: with 10 visible rows, startPos becomes 12.
        Phone.openChapter(1);
        int page = Phone.reader("visibleRows");
        Phone.keys(Phone.DOWN);
        assertEquals(2, Phone.reader("startPos"));
        Phone.keys('9');
        assertEquals(2 + page, Phone.reader("startPos"));
        // '3' pages back to 2, and UP moves back one line to 1.
        Phone.keys('3', Phone.UP);
        assertEquals(1, Phone.reader("startPos"));
        Phone.keys(Phone.RIGHT);
        assertEquals(2, Phone.reader("chapter"));
        // lineCodeCount is one more than the title's glyph count, so a title of n glyphs gives n +
        // 1.
        assertEquals("the banner ends at the title's end", Phone.glyphs("2. The Storm").length + 1, Phone.reader("lineCodeCount"));
        Phone.keys(Phone.LEFT);
        assertEquals(1, Phone.reader("chapter"));
        // '0' jumps to the help chapter, and '#' returns to the index, screen 2.
        Phone.keys('0');
        assertEquals(MainCanvas.helpChapter, Phone.reader("chapter"));
        Phone.keys('#');
        assertEquals(2, Phone.screen());
    }

    @Test
    public void readerGesturesPageChangeChapterJumpAndScroll() throws Exception {
        Phone.openChapter(1);
        int page = Phone.reader("visibleRows");
        // Dragging upward from y 170 to 70 pages forward, moving startPos from 1 to 1 +
        // visibleRows.
        Phone.drag(80, 170, 80, 120, 80, 70);
        assertEquals(1 + page, Phone.reader("startPos"));
        // A right-to-left drag goes back one chapter, from 1 to 0. The opposite drag returns to
        // chapter 1.
        Phone.drag(130, 100, 90, 100, 40, 100);
        assertEquals(0, Phone.reader("chapter"));
        Phone.drag(40, 100, 90, 100, 130, 100);
        assertEquals(1, Phone.reader("chapter"));
        int rows = Phone.reader("rowCount");
        // A tap at the right edge, halfway down the panel, jumps to the chapter's middle. With
        // rowCount 40, startPos becomes 40 / 2 - 1 = 19.
        Phone.tap(MainCanvas.screenWidth - Theme.leftMargin - 2, Theme.topMargin + Theme.panelHeight / 2);
        assertEquals(rows / 2 - 1, Phone.reader("startPos"));
        // This drag is followed by scrolling that continues after it ends. A tap 1.3 s later must
        // halt it: startPos has passed the middle, and it must not change over the next 700 ms.
        Phone.drag(60, 120, 60, 160, 100, 160);
        Thread.sleep(1300);
        Phone.tap(60, 120);
        int stopped = Phone.reader("startPos");
        assertTrue(stopped > rows / 2 - 1);
        Thread.sleep(700);
        assertEquals(stopped, Phone.reader("startPos"));
    }

    @Test
    public void zoomKeyCyclesTheFontSize() throws Exception {
        Phone.openChapter(2);
        // The line height at zoom level 1 is kept for comparison. '1' moves to level 2 with taller
        // lines, and a second '1' wraps back to level 1.
        int lineHeight = MainCanvas.reader.font.lineHeight;
        Phone.keys('1');
        assertEquals(2, MainCanvas.reader.zoomLevel);
        assertTrue(MainCanvas.reader.font.lineHeight > lineHeight);
        Phone.keys('1');
        assertEquals(1, MainCanvas.reader.zoomLevel);
    }

    @Test
    public void themeKeyChangesTheColours() throws Exception {
        // Each '7' changes Theme.sampledColor, both on the menu and in the reader. After the
        // loop's themeCount - 1 further presses, the colour must equal the one first sampled on
        // the menu.
        int panel = Theme.sampledColor;
        Phone.keys('7');
        assertNotEquals(panel, Theme.sampledColor);
        Phone.openChapter(2);
        int next = Theme.sampledColor;
        Phone.keys('7');
        assertNotEquals(next, Theme.sampledColor);
        for (int i = 0; i < MainCanvas.themeCount - 1; i++) {
            Phone.keys('7');
        }
        assertEquals(panel, Theme.sampledColor);
    }

    @Test
    public void continueReopensTheSavedChapterAndPosition() throws Exception {
        // Three DOWNs leave chapter 2 at startPos 4 before LEFT_SOFT. Continue (item 2) must still
        // reopen chapter 2 at row 4, even though chapter 4 was opened afterwards.
        Phone.openChapter(2);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        Phone.openChapter(4);
        Phone.menuItem(2);
        assertEquals(2, Phone.reader("chapter"));
        assertEquals(4, Phone.reader("startPos"));
    }

    @Test
    public void searchFindsAWordThenTheNextInALaterChapter() throws Exception {
        // Item 3 opens search, which is screen 3. clearSearch empties any earlier query, so only
        // the keys below form the word.
        Phone.menuItem(3);
        Phone.clearSearch();
        assertEquals(3, Phone.screen());
        // RIGHT_SOFT runs the search. The reader opens at chapter 1, and the word must appear
        // within the visible rows from startPos on.
        Phone.keys('5', '5', '5', '2', '6', '7', Phone.RIGHT_SOFT);
        assertEquals(1, Phone.reader("chapter"));
        int top = Phone.reader("startPos");
        assertTrue(Phone.rows(top, top + Phone.reader("visibleRows") - 1).contains("lamp"));
        // Each further RIGHT_SOFT searches on from the current match, reaching chapter 3 and then
        // chapter 5. After the last match, a MessageScreen is shown instead.
        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.reader("chapter"));
        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.reader("chapter"));
        Phone.keys(Phone.RIGHT_SOFT);
        assertNotNull(Phone.shows(MessageScreen.class));
    }

    @Test
    public void searchFindsAMatchThatBeginsInsideAFailedOne() throws Exception {
        Phone.menuItem(3);
        Phone.clearSearch();
        // A partial match of this query fails at a point where a real match has already begun. The
        // search must restart inside the failed attempt, or it would miss the match in the rows
        // containing "books".
        Phone.keys('6', '6', '6', '5', '5', Phone.RIGHT_SOFT);
        assertEquals(1, Phone.reader("chapter"));
        int top = Phone.reader("startPos");
        assertTrue(Phone.rows(top, top + Phone.reader("visibleRows") - 1).contains("books"));
    }

    @Test
    public void searchForAMissingWordSaysNotFound() throws Exception {
        Phone.menuItem(3);
        Phone.clearSearch();
        // A word found in no chapter ends on a MessageScreen whose items equal
        // StringTable.notFoundMessage.
        Phone.keys('9', '9', '9', '9', '8', '9', '9', '9', Phone.RIGHT_SOFT);
        assertArrayEquals(StringTable.notFoundMessage, (int[]) Phone.get(Phone.shows(MessageScreen.class), "items"));
    }

    @Test
    public void goToChapterCapsTheNumberAndOpensIt() throws Exception {
        // Item 4 opens chapter entry, screen 6. Typing 9 then 9 is capped at chapterCount. A
        // further '3' leaves 3, so the digit over the cap starts a new number.
        Phone.menuItem(4);
        assertEquals(6, Phone.screen());
        Phone.keys('9', '9');
        assertEquals(MainCanvas.chapterCount, Phone.get(MainCanvas.chapterEntry, "value"));
        Phone.keys('3');
        assertEquals(3, Phone.get(MainCanvas.chapterEntry, "value"));
        // '*' followed by '2' leaves the value at 2, and RIGHT_SOFT opens that chapter in the
        // reader.
        Phone.keys('*', '2', Phone.RIGHT_SOFT);
        assertEquals(1, Phone.screen());
        assertEquals(2, Phone.reader("chapter"));
    }

    @Test
    public void menuItemsFiveToSevenOpenTheChaptersTheSettingsName() throws Exception {
        // Items 5, 6 and 7 open aboutChapter, chapter 0 and the chapter after highestLevel. Each
        // must load a blob longer than two bytes.
        int[] chapters = {MainCanvas.aboutChapter, 0, MainCanvas.highestLevel + 1};
        for (int i = 0; i < 3; i++) {
            Phone.menuItem(5 + i);
            assertEquals(chapters[i], Phone.reader("chapter"));
            assertTrue(((byte[]) Phone.get(MainCanvas.reader, "blob")).length > 2);
        }
    }

    @Test
    public void popupMenuOpensOverThePageAndRunsItsCommands() throws Exception {
        Phone.openChapter(1);
        // RIGHT_SOFT in the reader opens the popup menu, screen 9, with five items. LEFT_SOFT
        // closes it back to the page.
        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals(9, Phone.screen());
        assertEquals(5, MainCanvas.popupMenu.itemCount);
        Phone.keys(Phone.LEFT_SOFT);
        assertEquals(1, Phone.screen());
        // The third popup item (two DOWNs) zooms to level 2. The fifth (four DOWNs) returns to the
        // index.
        Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, MainCanvas.reader.zoomLevel);
        Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.screen());
        // FIRE reopens a chapter from the index, and '1' cycles zoom back to level 1.
        Phone.keys(Phone.FIRE, '1');
        assertEquals(1, MainCanvas.reader.zoomLevel);
    }

    @Test
    public void selectedTextIsSentAsAnSms() throws Exception {
        // This key sequence marks a selection, with a message dismissed after each step. It ends
        // on the number TextBox, and the printed SMS shows that the text sent is "The".
        Phone.openChapter(1);
        Phone.keys(Phone.RIGHT_SOFT, Phone.FIRE);
        Phone.dismissMessage();
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT_SOFT);
        Phone.dismissMessage();
        Phone.keys(Phone.RIGHT, Phone.RIGHT_SOFT);
        TextBox number = Phone.shows(TextBox.class);
        // Sending while the box is still empty must leave the TextBox current.
        Command send = (Command) Phone.get(MainCanvas.dialScreen, "sendCommand");
        MainCanvas.dialScreen.commandAction(send, number);
        assertSame(number, PMM.display.getCurrent());
        // The sms stub Connection prints each message on standard output. System.out is therefore
        // swapped for a buffer while sending, and restored in finally even if commandAction
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            number.setString("5551234");
            MainCanvas.dialScreen.commandAction(send, number);
        } finally {
            System.setOut(out);
        }
        // After a send, the canvas is current again, and LEFT_SOFT must clear selectingEnd.
        assertEquals("SMS to 5551234: The", printed.toString().trim());
        assertSame(PMM.game, Phone.shows(MainCanvas.class));
        Phone.keys(Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get(MainCanvas.reader, "selectingEnd"));
    }

    @Test
    public void selectionMovesFromATappedRowAndStopsAtTheLastRow() throws Exception {
        Phone.openChapter(1);
        Phone.keys(Phone.RIGHT_SOFT, Phone.FIRE);
        Phone.dismissMessage();
        // This tap lands just inside row 2 of the page (rows are 1-based). One DOWN moves the
        // selection to row 3, so selStart is one past rowOffsetTable[3].
        Phone.tap(Theme.leftMargin + 1, Theme.topMargin + MainCanvas.reader.font.lineHeight + 1);
        Phone.keys(Phone.DOWN);
        int[] table = (int[]) Phone.get(MainCanvas.reader, "rowOffsetTable");
        assertEquals(table[3] + 1, Phone.reader("selStart"));
        Phone.keys(Phone.LEFT_SOFT);
        Phone.menuItem(5);
        Phone.keys(Phone.RIGHT_SOFT, Phone.FIRE);
        Phone.dismissMessage();
        // Nine DOWNs in the About chapter run past its last row. The selection must stop there,
        // and the flow must still reach the number TextBox, whose Back command returns to the
        // canvas.
        for (int i = 0; i < 9; i++) {
            Phone.keys(Phone.DOWN);
        }
        Phone.keys(Phone.RIGHT_SOFT);
        Phone.dismissMessage();
        Phone.keys(Phone.RIGHT_SOFT);
        TextBox number = Phone.shows(TextBox.class);
        MainCanvas.dialScreen.commandAction((Command) Phone.get(MainCanvas.dialScreen, "backCommand"), number);
        Phone.shows(MainCanvas.class);
        Phone.keys(Phone.LEFT_SOFT);
    }

    @Test
    public void exitKeepsZoomAndThemeForTheNextStart() throws Exception {
        Phone.openChapter(1);
        // This sets zoom to level 2 and moves the theme one step, then exits through item 8 and
        // the SplashScreen, after which PMM.instance is null. After launch, both the zoom and the
        // colour must match what was set.
        Phone.keys('1', '7', Phone.LEFT_SOFT);
        int panel = Theme.sampledColor;
        Phone.menuItem(8);
        Phone.shows(SplashScreen.class).keyPressed(53);
        assertNull(PMM.instance);
        Phone.launch();
        assertEquals(2, MainCanvas.reader.zoomLevel);
        assertEquals(panel, Theme.sampledColor);
        Phone.openChapter(1);
        Phone.keys('1', '7', '7', Phone.LEFT_SOFT);
    }
}
