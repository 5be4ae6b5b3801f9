import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of items drawn in a box over a background image. Items are 1-based; each ScrollBar holds
 * a label in buffer and its action in position.
 */
public abstract class ListScreen {
    Graphics graphics;
    int originX;
    int originY;
    int contentWidth;
    int contentHeight;
    Image backgroundImage;
    ScrollBar[] items;
    int itemCount;
    int selected;
    // The item selected when the list is built.
    int init = 1;
    private int firstIndex = 1;
    private FrameTimer animator;

    ListScreen(Graphics gfx) {
        this.graphics = gfx;
        // Labels that are cut off scroll 2 pixels every 100 ms, in right-to-left order.
        animator = new FrameTimer(gfx, 100, 2, true);
    }

    void buildItems() {
        selected = init;
        firstIndex = 1;
    }

    abstract void showScreen();

    abstract void onConfirm();

    abstract void onBack();

    private int rowHeight() {
        // Two pixels of padding above and below the text line.
        return MainCanvas.layout.lineHeight + 4;
    }

    /**
     * Scrolls the list so the selected item is in view; a selected label that is cut off scrolls
     * through its row.
     */
    final void paintMenu() {
        // The old scroll stops first; it restarts below only if the selected label still does not
        // fit.
        stopAnimator();
        graphics.drawImage(backgroundImage, 0, 0, 0);
        int rows = contentHeight / rowHeight();
        // The window moves just enough to show the selected item. For example, with 5 rows and
        // items 1..5 shown, selecting 7 makes firstIndex 3.
        if (selected < firstIndex) {
            firstIndex = selected;
        }
        if (selected >= firstIndex + rows) {
            firstIndex = selected - rows + 1;
        }
        for (int item = firstIndex; item <= itemCount && item < firstIndex + rows; ++item) {
            int y = originY + (item - firstIndex) * rowHeight();
            int[] label = items[item].buffer;
            if (item == selected) {
                graphics.setColor(Theme.highlightColor);
                graphics.fillRect(originX, y, contentWidth, rowHeight());
            }
            // drawAlignedText returns true when the label is cut off. The non-short-circuit &
            // still draws every label, but only the selected one starts a scroll.
            if (MainCanvas.layout.drawAlignedText(graphics, label, label.length - 1, originX + 2, y + 2, contentWidth - 4, 0, true) & item == selected) {
                animator.start(label, label.length - 1, new ClipRect(originX + 2, y + 2, contentWidth - 4, MainCanvas.layout.lineHeight), 0, backgroundImage);
            }
        }
        MenuScreen.drawSoftKeys(graphics, 0, 1);
        PMM.game.repaint();
    }

    final void stopAnimator() {
        animator.stop();
    }

    final void handleKey(int keyCode, int action) {
        // The selection stays within 1..itemCount and does not wrap.
        if (action == Canvas.UP & selected > 1) {
            --selected;
            paintMenu();
        } else if (action == Canvas.DOWN & selected < itemCount) {
            ++selected;
            paintMenu();
        } else if (action == Canvas.FIRE | MenuScreen.isRightSoftKey(keyCode)) {
            onConfirm();
        } else if (MenuScreen.isLeftSoftKey(keyCode)) {
            stopAnimator();
            onBack();
        }
    }

    /**
     * A tap on an item selects it, and a tap on the selected item confirms it.
     */
    final void handlePointer(int type, int x, int y) {
        // Only gesture type 1 acts here.
        if (type != 1) {
            return;
        }
        int region = MenuScreen.regionAt(x, y);
        if (region == 0) {
            stopAnimator();
            onBack();
        } else if (region == 1) {
            onConfirm();
        } else if (new ClipRect(originX, originY, contentWidth, contentHeight).contains(x, y)) {
            // The row under the tap. For example, with firstIndex 3, a tap 2.5 rows down gives
            // item 5; a row past the last item does nothing.
            int item = firstIndex + (y - originY) / rowHeight();
            if (item == selected) {
                onConfirm();
            } else if (item <= itemCount) {
                selected = item;
                paintMenu();
            }
        }
    }
}
