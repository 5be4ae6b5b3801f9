/*
 * Builds the chapter index. For each chapter 1..chapterCount it opens that chapter's resource and
 * skips the first byte. The codes that follow, up to the first line break, become the label, and
 * the chapter number is stored as the item's action. showScreen routes input to screen 2 and
 * paints the list in the theme's panel; confirming opens the reader at that chapter.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The chapter index: one item a chapter, labelled with the chapter's title, its first paragraph.
 */
public final class GameView extends ListScreen {
    public GameView(Graphics gfx) {
        super(gfx);
    }

    final void buildItems() {
        itemCount = MainCanvas.chapterCount;
        // Slot 0 stays empty because list items are 1-based.
        items = new ScrollBar[itemCount + 1];
        int[] title = new int[256];
        for (int chapter = 1; chapter <= itemCount; ++chapter) {
            int length = 0;
            try {
                InputStream in = getClass().getResourceAsStream(MainCanvas.chapterPath + chapter + ".bin");
                in.read();
                // Stops at 255, at 0, at end of stream (read returns -1) or after 256 codes, so a
                // longer title is cut.
                for (int code = in.read(); code != 255 & code > 0 & length < title.length; code = in.read()) {
                    title[length++] = code;
                }
                in.close();
            } catch (IOException ignored) {
            }
            items[chapter] = new ScrollBar(length);
            System.arraycopy(title, 0, items[chapter].buffer, 0, length);
            items[chapter].position = chapter;
        }
        // Runs after the items exist, resetting the selection to init and the window to item 1.
        super.buildItems();
    }

    final void selectIndex(int item) {
        // Sets which item is selected once the list is rebuilt.
        init = item;
        buildItems();
        showScreen();
    }

    public final void showScreen() {
        MainCanvas.setScreen(2);
        backgroundImage = Theme.bannerImage;
        originX = Theme.leftMargin;
        originY = Theme.topMargin;
        contentWidth = Theme.panelWidth;
        contentHeight = Theme.panelHeight;
        paintMenu();
    }

    final void onConfirm() {
        stopAnimator();
        // Mode 2: Back in the reader returns here.
        MainCanvas.reader.open(items[selected].position, 2, 0, 10);
    }

    final void onBack() {
        MainCanvas.mainMenu.refresh();
    }
}
