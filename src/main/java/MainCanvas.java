import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and hub: it holds the book's settings and every screen, draws the off-screen image
 * the screens paint on, and hands keys and pointer gestures to the screen in front.
 */
public final class MainCanvas extends Canvas implements Runnable {
    static int screenWidth;
    static int screenHeight;
    // The book: chapters 1..chapterCount are read, searched and listed in the index.
    static int chapterCount = 5;
    static int scaleLevel = 2;
    static String chapterPath = "/tx/c";
    // Menu item 5 opens About, item 7 the chapter after highestLevel and key 0 in the reader Help;
    // menu item 6 opens chapter 0.
    static int aboutChapter = 7;
    static int highestLevel = 5;
    static int helpChapter = 6;
    static boolean extraOption = true;
    static int sizeTier = 1;
    static int themeCount = 2;
    private static int theme = 0;
    static BitmapFont layout;
    static ColorBlender reader;
    static MenuScreen mainMenu;
    static MultiTapInput searchEntry;
    static NumberInputScreen chapterEntry;
    static HomeScreen popupMenu;
    static GameView chapterIndex;
    static DialScreen dialScreen;
    /**
     * The screen that gets keys and gestures: 0 main menu, 1 reader, 2 index, 3 search entry, 6
     * number entry, 9 the reader's popup menu.
     */
    private static int screen;
    private static Image backImage;
    private static SplashScreen splash;
    private GestureDetector gesture;

    public MainCanvas() {
        // Full screen mode is set before the size is read, so the stored size is the full-screen
        // one.
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    public void run() {
        splash = new SplashScreen();
        splash.showSplash();
        splash.showTitle();
    }

    /**
     * Zoom level and theme come from the "Settings" store, or stay at 1 and 0 when it holds
     * nothing.
     */
    final void loadSettings() {
        layout = new BitmapFont();
        layout.loadFont(1);
        int zoom = 1;
        RecordStore store = FrameTimer.openStore("Settings");
        // Settings count only as exactly two records, zoom then theme; any other count keeps the
        // defaults. A record that is not a number makes parseInt throw NumberFormatException out
        // of this method.
        if (FrameTimer.getRecordCount(store) == 2) {
            zoom = Integer.parseInt(FrameTimer.getRecord(store, 1));
            theme = Integer.parseInt(FrameTimer.getRecord(store, 2));
        }
        FrameTimer.closeStore(store);
        // The scroll bar's width, in the strip between the text and the right edge.
        Theme.scrollBarWidth = 6;
        Theme.loadTheme(theme);
        // Every screen paints into this one off-screen image; paint only copies it to the display.
        backImage = Image.createImage(screenWidth, screenHeight);
        Graphics graphics = backImage.getGraphics();
        reader = new ColorBlender(graphics);
        mainMenu = new MenuScreen(graphics);
        searchEntry = new MultiTapInput(graphics);
        chapterEntry = new NumberInputScreen(graphics);
        popupMenu = new HomeScreen(graphics);
        chapterIndex = new GameView(graphics);
        dialScreen = new DialScreen();
        // Zoom is applied after the screens exist, because the reader must already be built.
        reader.zoomLevel = zoom;
        reader.font.loadFont(zoom);
    }

    final void startGame() {
        PMM.display.setCurrent(this);
        mainMenu.refresh();
    }

    static void setScreen(int screenId) {
        screen = screenId;
    }

    static Image getBackImage() {
        return backImage;
    }

    // Steps through the plain frame (-1) and the theme sheets 0..themeCount-1.
    static void advanceFrame() {
        // For example, with themeCount 2 the cycle is 0, 1, -1, 0. The theme saved to Settings can
        // therefore be -1.
        theme = theme + 1 < themeCount ? theme + 1 : -1;
        Theme.reloadTheme(theme);
    }

    static void saveSettings() {
        RecordStore store = FrameTimer.openStore("Settings");
        // Records 1 and 2 are rewritten in place when both exist; otherwise the two values are
        // appended.
        if (FrameTimer.getRecordCount(store) == 2) {
            FrameTimer.setRecord(store, Integer.toString(reader.zoomLevel), 1);
            FrameTimer.setRecord(store, Integer.toString(theme), 2);
        } else {
            FrameTimer.addRecord(store, Integer.toString(reader.zoomLevel));
            FrameTimer.addRecord(store, Integer.toString(theme));
        }
        FrameTimer.closeStore(store);
    }

    static void exitApp() {
        // Settings are written before the ending screen shows.
        saveSettings();
        splash.showEnding();
    }

    protected void paint(Graphics graphics) {
        // There is nothing to show until loadSettings has made the back image.
        if (backImage != null) {
            graphics.drawImage(backImage, 0, 0, 0);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        // Any exception from a screen's key handler is swallowed here, so a key never throws out
        // of keyPressed. Screen values not listed ignore keys.
        try {
            switch (screen) {
                case 0:
                    mainMenu.handleKeyEvent(keyCode, action);
                    break;
                case 1:
                    reader.handleKeyEvent(keyCode, action);
                    break;
                case 2:
                    chapterIndex.handleKey(keyCode, action);
                    break;
                case 3:
                    searchEntry.handleKey(keyCode, action);
                    searchEntry.markActivity();
                    break;
                case 6:
                    chapterEntry.handleKey(keyCode, action);
                    break;
                case 9:
                    popupMenu.handleKey(keyCode, action);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    protected void pointerPressed(int x, int y) {
        // Every press starts a new gesture and drops any unfinished one.
        gesture = new GestureDetector(x, y);
    }

    // A release whose press went to another screen (a message that the press closed) is no gesture.
    protected void pointerDragged(int x, int y) {
        if (gesture != null) {
            gesture.trackDrag(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (gesture == null) {
            return;
        }
        gesture.handlePointer(x, y);
        int type = gesture.getGesture();
        // The gesture is cleared before dispatch, so a later release without a new press does
        // nothing.
        gesture = null;
        switch (screen) {
            case 0:
                mainMenu.handleEvent(type, x, y);
                break;
            case 1:
                reader.handlePointer(type, x, y);
                break;
            case 2:
                chapterIndex.handlePointer(type, x, y);
                break;
            case 3:
                searchEntry.handlePointer(type, x, y);
                break;
            case 6:
                chapterEntry.handlePointer(type, x, y);
                break;
            case 9:
                popupMenu.handlePointer(type, x, y);
                break;
        }
    }
}
