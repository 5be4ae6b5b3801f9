/*
 * Holds the shared theme: margins, panel size, colours sampled from the theme sheet, the
 * full-screen frame image and an icon sheet. loadTheme and reloadTheme both call buildTheme. It
 * composes a screen-sized frame from a 102 pixel wide tile sheet, or from a blank white sheet for
 * a negative index, and derives the panel size and colours that other screens read from these
 * statics. The MainCanvas screen size, and for a negative index its layout font, must be set
 * first.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Theme {
    public static int topMargin = 42;
    public static int leftMargin = 18;
    public static int gap = 6;
    public static int scrollBarWidth = 0;
    public static Image bannerImage;
    public static Image sheetImage;
    private static Image iconSheet;
    public static int sampledColor;
    public static int shadowColor;
    public static int highlightColor;
    private static int whiteColor = 16777215;
    public static int panelWidth;
    public static int panelHeight;
    private static Image frameImage;
    public static int iconSize = 24;
    private static int[] iconSizes = new int[]{24, 24, 32, 32};

    public static void loadTheme(int index) {
        // A failure skips the remaining loads and leaves earlier values in place.
        try {
            buildTheme(index);
            sheetImage = Image.createImage("/gfx/s.bin");
            Image.createImage("/gfx/w.bin");
            // sizeTier 1..4 picks the icon size, e.g. tier 3 loads /gfx/li32.bin.
            iconSize = iconSizes[MainCanvas.sizeTier - 1];
            iconSheet = Image.createImage("/gfx/li" + iconSize + ".bin");
        } catch (Exception ignored) {
        }

    }

    public static void drawIcon(Graphics graphics, int icon, int x, int y) {
        // Icons sit in one row, and icon n starts at n * iconSize.
        graphics.drawRegion(iconSheet, icon * iconSize, 0, iconSize, iconSize, 0, x, y, 0);
    }

    public static boolean contains(int x, int y) {
        // The strict comparisons exclude the edges.
        return x > leftMargin & x < leftMargin + panelWidth & (y > topMargin & y < topMargin + panelHeight);
    }

    public static void reloadTheme(int index) {
        try {
            buildTheme(index);
            // Visible menu items are recomputed because the panel size may change.
            MainCanvas.mainMenu.computeVisibleItems();
        } catch (Exception ignored) {
        }

    }

    // Builds the screen frame from the 102 pixel wide theme tile sheet.
    private static void buildTheme(int index) throws IOException {
        bannerImage = null;
        Image source;
        if (index >= 0) {
            source = Image.createImage("/gfx/t" + index + ".bin");
            topMargin = 42;
            gap = scrollBarWidth + 4;
        } else {
            // The blank sheet holds the 2 * topMargin + 36 rows that are read whenever topMargin
            // is at most 42.
            source = Image.createImage(102, 120);
            Graphics blank = source.getGraphics();
            blank.setColor(whiteColor);
            blank.fillRect(0, 0, 102, 120);
            topMargin = MainCanvas.layout.lineHeight;
            gap = scrollBarWidth + 4;
        }

        int[] pixel = new int[1];
        // The colour is sampled just inside the panel's top-left corner on the sheet.
        source.getRGB(pixel, 0, 1, leftMargin + 1, topMargin + 1, 1, 1);
        sampledColor = pixel[0];
        // Derived by subtracting fixed amounts from the packed colour as one integer.
        shadowColor = sampledColor - 4473924;
        highlightColor = sampledColor - 2236962;
        frameImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        Graphics frame = frameImage.getGraphics();
        frame.setColor(sampledColor);
        frame.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        frame.drawRegion(source, 0, 0, 42, topMargin, 0, 0, 0, 0);

        int column = 0;
        do {
            // Middle tiles repeat every 18 pixels from x = 42; at width 240 the last one lands at
            // 240, and the right corner then covers the end.
            frame.drawRegion(source, 42, 0, 18, topMargin, 0, 42 + column * 18, 0, 0);
            ++column;
        } while (42 + column * 18 <= MainCanvas.screenWidth);

        frame.drawRegion(source, 60, 0, 42, topMargin, 0, MainCanvas.screenWidth - 42, 0, 0);
        frame.drawRegion(source, 0, topMargin, 18, 36, 0, 0, topMargin, 0);
        frame.drawRegion(source, 84, topMargin, 18, 36, 0, MainCanvas.screenWidth - 18, topMargin, 0);
        bannerImage = Image.createImage(MainCanvas.screenWidth, 36);
        // The 36 pixel strip below the top row is copied and then tiled down the screen.
        bannerImage.getGraphics().drawRegion(frameImage, 0, topMargin, MainCanvas.screenWidth, 36, 0, 0, 0, 0);

        for (int row = 0; MainCanvas.screenHeight > row * 36; ++row) {
            frame.drawImage(bannerImage, 0, topMargin + row * 36, Graphics.TOP | Graphics.LEFT);
        }

        // Drawn after the tiling so the tiles do not cover the bottom row.
        frame.drawRegion(source, 0, topMargin + 36, 42, topMargin, 0, 0, MainCanvas.screenHeight - topMargin, 0);

        column = 0;
        do {
            frame.drawRegion(source, 42, topMargin + 36, 18, topMargin, 0, 42 + column * 18, MainCanvas.screenHeight - topMargin, 0);
            ++column;
        } while (42 + column * 18 <= MainCanvas.screenWidth);

        frame.drawRegion(source, 60, topMargin + 36, 42, topMargin, 0, MainCanvas.screenWidth - 42, MainCanvas.screenHeight - topMargin, 0);
        bannerImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        bannerImage.getGraphics().drawRegion(frameImage, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0, 0, 0, 0);
        frameImage = null;
        // At width 240 with no scroll bar: 240 - 36 - 4 = 200.
        panelWidth = MainCanvas.screenWidth - 2 * leftMargin - gap;
        panelHeight = MainCanvas.screenHeight - 2 * topMargin;
    }
}
