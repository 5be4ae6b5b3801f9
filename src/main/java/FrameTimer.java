/*
 * Scrolls a line of glyphs that is too wide for its box. start sums the glyph widths, then a
 * java.util.Timer task moves the line a few pixels each period and redraws the box over the
 * background on the shared Graphics before asking for a repaint. start cancels any earlier timer
 * first, so each instance runs at most one scroll. The static helpers wrap RecordStore calls and
 * turn store failures into null, zero or nothing.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Scrolls a line of glyphs that does not fit through its rectangle, and holds the record store
 * helpers used for the saved settings and reading position.
 */
public final class FrameTimer {
    private final Graphics graphics;
    private final int period;
    private final int step;
    private final boolean reorder;
    private Timer timer;

    public FrameTimer(Graphics graphics, int period, int step, boolean reorder) {
        this.graphics = graphics;
        this.period = period;
        this.step = step;
        this.reorder = reorder;
    }

    /**
     * Each step repaints the rectangle from the background, then draws the glyphs shifted left by
     * step pixels more; once the text has left the rectangle it comes back in from the right edge.
     */
    public final void start(final int[] glyphs, final int lastIndex, final ClipRect area, final int align, final Image background) {
        // Without this a second start would leave the old task drawing into the same Graphics.
        stop();
        int width = 0;
        // lastIndex is inclusive, so lastIndex + 1 widths are summed.
        for (int index = 0; index <= lastIndex; ++index) {
            width += MainCanvas.layout.glyphWidths[glyphs[index]];
        }
        final int textWidth = width;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            private int shift = 0;

            public void run() {
                shift += step;
                if (shift > textWidth) {
                    shift = -area.getWidth();
                }
                // The clip keeps the full-screen background and the shifted text inside the box.
                graphics.setClip(area.getX(), area.getY(), area.getWidth(), area.getHeight());
                graphics.drawImage(background, 0, 0, 0);
                MainCanvas.layout.drawAlignedText(graphics, glyphs, lastIndex, area.getX() - shift, area.getY(), textWidth, align, reorder);
                // Restored so later drawing on the shared Graphics is not cut to the box.
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                PMM.game.repaint();
            }
        }, period, period);
    }

    public final void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static RecordStore openStore(String name) {
        try {
            // true creates the store if it does not exist yet.
            return RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static int getRecordCount(RecordStore store) {
        try {
            return store.getNumRecords();
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    public static String getRecord(RecordStore store, int id) {
        try {
            return new String(store.getRecord(id));
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void setRecord(RecordStore store, String text, int id) {
        try {
            store.setRecord(id, text.getBytes(), 0, text.length());
        } catch (RecordStoreException e) {
        }
    }

    public static void addRecord(RecordStore store, String text) {
        try {
            store.addRecord(text.getBytes(), 0, text.length());
        } catch (RecordStoreException e) {
        }
    }

    public static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
