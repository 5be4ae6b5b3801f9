/*
 * Full-screen canvas that runs three stages in turn: a splash image, a title image and an ending
 * image, with settings kept in three-entry static arrays, one entry per stage. showSplash and
 * showTitle block the calling thread, waking every 100 ms until a skip or a hold timeout sets
 * finished, and then call loadSettings or startGame. showEnding returns at once, and a later skip
 * exits the app once ready is set. Key and pointer presses skip a stage only when its skippable
 * flag is set.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas {
    // PNG signature and header, prepended to the stored image data
    private static final byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -16, 0, 0, 1, 64, 8, 3, 0, 0, 0, -75, 54, 1, 97, 0, 0, 0, 4, 103, 65, 77, 65, 0, 0, -81, -56, 55, 5, -118, -23, 0};
    private Image image;
    private boolean finished = false;
    private boolean ready = false;
    private static int stage = 0;
    /**
     * Scaling mode per stage: 1 always scales, 2 only when the screen is larger in both
     * dimensions, 3 only when it is smaller in both.
     */
    static int[] modes = new int[]{0, 0, 0};
    static boolean[] keepAspect = new boolean[]{true, true, true};
    static int[] backgroundColors = new int[]{16777215, 16777215, 16777215};
    static boolean[] holdFlags = new boolean[]{false, false, false};
    static boolean[] skippable = new boolean[]{true, true, true};
    /**
     * For stages 0 and 1 these are counted in 100 ms ticks: 20 ends the wait on tick 21, after
     * about 2.1 seconds.
     */
    static int[] minDelays = new int[]{20, 20, 2000};

    public SplashScreen() {
        this.setFullScreenMode(true);
    }

    private Image scaleImage(Image source, int mode, boolean keepRatio) {
        int width = this.getWidth();
        int height = this.getHeight();
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (mode == 2 & (width <= sourceWidth | height <= sourceHeight)) {
            return source;
        } else if (mode == 3 & (width >= sourceWidth | height >= sourceHeight)) {
            return source;
        } else {
            if (keepRatio) {
                // Aspect ratios are compared scaled by 1000: a 240x320 screen (750) and a 100x200
                // image (500) keep height 320 and set width to 100 * 1600 / 1000 = 160.
                if (width * 1000 / height > sourceWidth * 1000 / sourceHeight) {
                    width = sourceWidth * (height * 1000 / sourceHeight) / 1000;
                } else {
                    height = sourceHeight * (width * 1000 / sourceWidth) / 1000;
                }
            }

            return GestureDetector.scaleImage(source, width, height, true, true);
        }
    }

    protected final void paint(Graphics graphics) {
        // Each paint clears finished, so a skip or timeout that comes before a paint is undone by
        // it.
        this.finished = false;
        graphics.setColor(backgroundColors[stage]);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(this.image, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void showSplash() {
        try {
            stage = 0;
            this.image = null;
            InputStream in = this.getClass().getResourceAsStream("ix/l.bin");
            if (in == null) {
                PMM.instance.destroyApp(true);
            }

            // The buffer size is fixed: the header fills its start, the stream fills the rest, and
            // the whole buffer is decoded.
            byte[] data = new byte[28993];
            System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);

            try {
                // A read may return fewer bytes than asked for, so it goes on until the stream ends.
                int length = pngHeader.length;
                int count;
                while ((count = in.read(data, length, 28993 - length)) > 0) {
                    length += count;
                }
                in.close();
                this.image = Image.createImage(data, 0, 28993);
                if (modes[0] > 0) {
                    this.image = this.scaleImage(this.image, modes[0], keepAspect[0]);
                }
            } catch (Exception e) {
                PMM.instance.destroyApp(true);
            }

            this.repaint();
            PMM.display.setCurrent(this);
            int ticks = 0;

            do {
                Thread.sleep(100L);
                ++ticks;
                // Without a hold flag, only a skip ends this loop.
                if (holdFlags[0] & ticks > minDelays[0]) {
                    this.finished = true;
                }
            } while (!this.finished);

            PMM.game.loadSettings();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void showTitle() {
        try {
            stage = 1;
            this.image = null;

            try {
                this.image = Image.createImage("/ix/c.bin");
                if (modes[1] > 0) {
                    this.image = this.scaleImage(this.image, modes[1], keepAspect[1]);
                }
            } catch (Exception ignored) {
            }

            this.repaint();
            PMM.display.setCurrent(this);
            int ticks = 0;

            do {
                Thread.sleep(100L);
                ++ticks;
                if (holdFlags[1] & ticks > minDelays[1]) {
                    this.finished = true;
                }
            } while (!this.finished);

            PMM.game.startGame();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void showEnding() {
        stage = 2;
        this.image = null;

        try {
            this.image = Image.createImage("/ix/e.bin");
            if (modes[2] > 0) {
                this.image = this.scaleImage(this.image, modes[2], keepAspect[2]);
            }
        } catch (Exception ignored) {
        }

        this.repaint();
        // Paints before becoming current, and unlike the earlier stages this method returns
        // without waiting.
        this.serviceRepaints();
        PMM.display.setCurrent(this);
        // A hold starts a RepeatTimer with the stage's delay instead of running a wait loop.
        if (holdFlags[2]) {
            (new RepeatTimer(minDelays[2])).toggle();
        }

        // Set last so that a skip exits the app only after the ending image is shown.
        this.ready = true;
    }

    private void skipScreen() {
        try {
            switch (stage) {
                case 0:
                    this.finished = true;
                    break;
                case 1:
                    this.finished = true;
                    break;
                case 2:
                    if (this.ready) {
                        PMM.instance.destroyApp(true);
                    }
            }
        } catch (Exception ignored) {
        }

    }

    protected final void keyPressed(int keyCode) {
        if (skippable[stage]) {
            this.skipScreen();
        }

    }

    protected final void pointerPressed(int x, int y) {
        if (skippable[stage]) {
            this.skipScreen();
        }

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
