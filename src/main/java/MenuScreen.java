/*
 * Draws and drives the top-level menu of eight items, each a 128-pixel-wide strip cut from one
 * sprite sheet. Keys, pointer events and frame ticks arrive through handleKeyEvent and
 * handleEvent; they move the 1-based selectedIndex with wrap-around and repaint. Activation
 * dispatches on the index to the reader, the two entry screens, the chapter index or exit. paint
 * relies on visibleItems, which only computeVisibleItems sets, so refresh is the entry point after
 * a size change. The static helpers for soft-key labels, soft-key codes and bottom-bar regions are
 * shared with other screens.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
{
    private Graphics graphics;
    private int selectedIndex;
    private int firstIndex;
    private int itemCount;
    private int visibleItems;
    private int itemHeight;
    /**
     * Row b-1 holds item b's label, row itemCount holds the label item 1 uses without extraOption,
     * and row itemCount+1 holds the highlight drawn behind the selected item. A load failure is
     * ignored and leaves it null.
     */
    private Image spriteSheet;

    public MenuScreen(Graphics gfx)
    {
        itemHeight = 28;
        selectedIndex = 1;
        firstIndex = 1;
        itemCount = 8;
        this.graphics = gfx;
        try
        {
            spriteSheet = Image.createImage("/gfx/m.bin");
        }
        catch (IOException ex)
        {
        }
    }

    final void computeVisibleItems()
    {
        // Fits whole rows between the top and bottom margins. Example: height 220, topMargin 30
        // and rows of 28 give (220-60)/28 = 5.
        visibleItems = (MainCanvas.screenHeight - 2 * Theme.topMargin) / itemHeight;
    }

    private void paint()
    {
        graphics.drawImage(Theme.bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int i = 0;
        // Centres the selection, pulls the window back so it ends at the last item, then clamps it
        // at 1. Example: 5 visible, selection 7 gives 7-2 = 5, then 4 because items 5..8 are only
        // four, so items 4..8 are shown.
        firstIndex = selectedIndex - (visibleItems - 1) / 2;
        while (itemCount - firstIndex + 1 < visibleItems)
        {
            --firstIndex;
        }
        if (firstIndex <= 0)
        {
            firstIndex = 1;
        }
        for (int b = firstIndex; i + 1 <= visibleItems & b <= itemCount; ++i, ++b)
        {
            // The highlight is drawn first so the label strip lands on top of it.
            if (b == selectedIndex)
            {
                graphics.drawRegion(spriteSheet, 0, (itemCount + 1) * itemHeight, 128, itemHeight, 0, MainCanvas.screenWidth / 2 - 128 / 2, Theme.topMargin + i * itemHeight, 0);
            }
            graphics.drawRegion(spriteSheet, 0, (!MainCanvas.extraOption & b == 1 ? itemCount : b - 1) * itemHeight, 128, 28, 0, MainCanvas.screenWidth / 2 - 128 / 2, Theme.topMargin + i * itemHeight, 0);
        }
        // The scroll bar appears only when some items are hidden; its thumb and offset scale the
        // visible pixel height by the share of items shown and skipped. Example: 5 of 8 visible at
        // 28 px gives a thumb of 5*140/8 = 87 and, with firstIndex 4, an offset of 3*140/8 = 52.
        if (visibleItems < itemCount)
        {
            final int size = visibleItems * (visibleItems * itemHeight) / itemCount;
            final int position = (firstIndex - 1) * (visibleItems * itemHeight) / itemCount;
            ScrollBar.drawScrollBar(graphics, size, position);
        }
        MainCanvas.layout.drawAlignedText(graphics, StringTable.bookTitle, StringTable.bookTitle.length - 1, Theme.topMargin, 0, MainCanvas.screenWidth - 2 * Theme.topMargin, 0, false);
        drawSoftKeys(graphics, -1, 1);
        PMM.game.repaint();
    }

    /**
     * Recomputes visibleItems first; show alone reuses the previous count.
     */
    public final void refresh()
    {
        computeVisibleItems();
        show();
    }

    public final void show()
    {
        MainCanvas.setScreen(0);
        paint();
    }

    /**
     * Maps each item number to its action, and values outside 1..8 do nothing. Exceptions
     * propagate to the caller.
     */
    private void activateSelected()
    {
        switch (selectedIndex)
        {
            case 1:
                // With the extra option, item 1 rebuilds the chapter index, and the finally block
                // shows it even if building the items throws.
                if (MainCanvas.extraOption)
                {
                    GameView view = MainCanvas.chapterIndex;
                    try
                    {
                        view.init = 1;
                        view.buildItems();
                    }
                    finally
                    {
                        view.showScreen();
                    }
                    break;
                }
                MainCanvas.reader.open(1, 0, 0, 10);
                return;
            case 2:
                MainCanvas.reader.restoreState(0, 0, 10);
                return;
            case 3:
                MainCanvas.searchEntry.setMode(0);
                return;
            case 4:
                MainCanvas.chapterEntry.setMode(0);
                return;
            case 5:
                MainCanvas.reader.open(MainCanvas.aboutChapter, 0, 0, 10);
                return;
            case 6:
                MainCanvas.reader.open(0, 0, 0, 10);
                return;
            case 7:
                MainCanvas.reader.open(MainCanvas.highestLevel + 1, 0, 0, 10);
                return;
            case 8:
                MainCanvas.exitApp();
                break;
            default:
                break;
        }
    }

    /**
     * Only action 1 (the right soft-key region or fire) activates. Any other value returns false,
     * which lets the pointer path treat the point as a list tap.
     */
    private boolean handleAction(int action)
    {
        if (action == 1)
        {
            activateSelected();
            return true;
        }
        return false;
    }

    /**
     * Moving up from item 1 wraps to the last item; selectNext wraps the other way.
     */
    private void selectPrevious()
    {
        if (selectedIndex > 1)
        {
            --selectedIndex;
        }
        else
        {
            selectedIndex = itemCount;
        }
        paint();
    }

    private void selectNext()
    {
        if (selectedIndex < itemCount)
        {
            ++selectedIndex;
        }
        else
        {
            selectedIndex = 1;
        }
        paint();
    }

    /**
     * Returns true only when the tap selected a different, existing item. A tap below the last
     * item clamps the selection to it and returns false. Example: topMargin 30, y 100 and
     * firstIndex 4 select 70/28 + 4 = item 6.
     */
    private boolean handleTouch(int x, int y)
    {
        if (Theme.contains(x, y))
        {
            final int n = selectedIndex;
            // Maps the tapped row to an item; a tap on the already-selected item activates it and
            // returns false, so the caller does not activate it again.
            selectedIndex = (y - Theme.topMargin) / itemHeight + firstIndex;
            if (n == selectedIndex)
            {
                try
                {
                    activateSelected();
                }
                catch (Exception ex)
                {
                }
                return false;
            }
            if (selectedIndex > itemCount)
            {
                selectedIndex = itemCount;
                paint();
                return false;
            }
            paint();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Type 1 first tries the bottom soft-key region and otherwise treats the point as a list tap,
     * which only selects a new item; type 2 selects and activates in one go. Types 3 and 4 step
     * the selection, 7 advances a frame and repaints, and other types are ignored. Exceptions from
     * activation are swallowed.
     */
    public final void handleEvent(int eventType, int x, int y)
    {
        switch (eventType)
        {
            case 1:
                try
                {
                    if (!handleAction(regionAt(x, y)))
                    {
                        handleTouch(x, y);
                    }
                }
                catch (Exception ex)
                {
                }
                return;
            case 2:
                try
                {
                    if (handleTouch(x, y))
                    {
                        activateSelected();
                    }
                }
                catch (Exception ex2)
                {
                }
                return;
            case 3:
                selectPrevious();
                break;
            case 4:
                selectNext();
                break;
            case 5:
                return;
            case 6:
                return;
            case 7:
                MainCanvas.advanceFrame();
                paint();
                return;
            default:
                return;
        }
    }

    /**
     * Each test is checked on its own, so one key can trigger more than one; fire or the right
     * soft key activates and skips the frame-advance check.
     */
    public final void handleKeyEvent(int keyCode, int gameAction)
    {
        if (gameAction == Canvas.DOWN)
        {
            selectNext();
        }
        if (gameAction == Canvas.UP)
        {
            selectPrevious();
        }
        if (gameAction == Canvas.FIRE | isRightSoftKey(keyCode))
        {
            handleAction(1);
            return;
        }
        if (keyCode == Canvas.KEY_NUM7)
        {
            MainCanvas.advanceFrame();
            paint();
        }
    }

    public static void drawSoftKeys(Graphics gfx, int leftLabelIndex, int rightLabelIndex)
    {
        // Centres one text line vertically in the bottom band of height topMargin. The left label
        // starts 10 px from the left edge; the right label ends 10 px from the right edge and uses
        // alignment 2. A negative index hides that label.
        int y = MainCanvas.screenHeight - Theme.topMargin + (Theme.topMargin - MainCanvas.layout.lineHeight) / 2;
        if (leftLabelIndex >= 0)
        {
            MainCanvas.layout.drawAlignedText(gfx, StringTable.softKeyLabels[leftLabelIndex], StringTable.softKeyLabels[leftLabelIndex].length - 1, 10, y, MainCanvas.layout.measureWidth(StringTable.softKeyLabels[leftLabelIndex]), 0, false);
        }
        if (rightLabelIndex >= 0)
        {
            MainCanvas.layout.drawAlignedText(gfx, StringTable.softKeyLabels[rightLabelIndex], StringTable.softKeyLabels[rightLabelIndex].length - 1, MainCanvas.screenWidth - 10 - MainCanvas.layout.measureWidth(StringTable.softKeyLabels[rightLabelIndex]), y, MainCanvas.layout.measureWidth(StringTable.softKeyLabels[rightLabelIndex]), 2, false);
        }
    }

    /**
     * Accepts either of two codes for the left soft key; isRightSoftKey does the same for its own
     * pair.
     */
    public static boolean isLeftSoftKey(int keyCode)
    {
        if (keyCode != -6 && keyCode != -21)
        {
            return false;
        }
        return true;
    }

    public static boolean isRightSoftKey(int keyCode)
    {
        if (keyCode != -7 && keyCode != -22)
        {
            return false;
        }
        return true;
    }

    /**
     * Only points below the bottom margin line count: the left third gives 0, the right third 1,
     * the middle 2, anything else -1. Example: width 240 gives n 80, so x 50 gives 0, 200 gives 1,
     * 120 gives 2, and exactly 80 or 160 gives -1.
     */
    public static int regionAt(int x, int y)
    {
        if (y > MainCanvas.screenHeight - Theme.topMargin)
        {
            int n = MainCanvas.screenWidth / 3;
            if (x < n)
            {
                return 0;
            }
            if (x > MainCanvas.screenWidth - n)
            {
                return 1;
            }
            if (x > n && x < n * 2)
            {
                return 2;
            }
        }
        return -1;
    }

    public MenuScreen()
    {
    }
}
