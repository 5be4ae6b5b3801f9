/*
 * Draws a vertical scroll bar at the right edge of the panel area and hit-tests that strip.
 * Callers pass the thumb size and offset in pixels, measured from the top margin, and a thumb
 * under 6 px is enlarged to 6.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollBar
{
    public int position;
    public int size;
    public int[] buffer;

    public ScrollBar(int size)
    {
        position = 0;
        this.size = 0;
        buffer = new int[size];
    }

    public static void drawScrollBar(Graphics gfx, int size, int position)
    {
        if (size < 6)
        {
            size = 6;
        }
        gfx.setColor(Theme.sampledColor - 1118481);
        gfx.fillRoundRect(MainCanvas.screenWidth - Theme.leftMargin - Theme.scrollBarWidth, Theme.topMargin, Theme.scrollBarWidth, Theme.panelHeight, 3, 3);
        gfx.setColor(Theme.shadowColor);
        gfx.fillRoundRect(MainCanvas.screenWidth - Theme.leftMargin - Theme.scrollBarWidth, Theme.topMargin + position, Theme.scrollBarWidth, size, 6, 6);
    }

    public static boolean contains(int x, int y)
    {
        // True only strictly between the panel's right edge and the right margin, and strictly
        // inside the panel's vertical extent.
        return x > Theme.leftMargin + Theme.panelWidth & x < MainCanvas.screenWidth - Theme.leftMargin & (y > Theme.topMargin & y < Theme.topMargin + Theme.panelHeight);
    }

    public ScrollBar()
    {
    }
}
