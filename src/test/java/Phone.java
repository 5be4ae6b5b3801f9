import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, with record stores in a folder of its own,
 * and drives it through MainCanvas as a user's keys and taps would.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    /**
     * Starts only once per JVM; later test classes reuse the running MIDlet and its static state.
     */
    static synchronized void start() throws Exception {
        if (!started) {
            // Set before the launch, so the emulator's file record stores go into a fresh folder.
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
            started = true;
            launch();
        }
    }

    /** Starts the MIDlet and passes the logo and the title with a key each, as a user does. */
    static void launch() throws Exception {
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "PMM"});
        // Up to 400 waits of 50 ms each. Key 53 passes whichever splash screen is showing.
        for (int i = 0; i < 400 && PMM.display.getCurrent() != PMM.game; i++) {
            Displayable current = PMM.display.getCurrent();
            if (current instanceof SplashScreen) {
                ((SplashScreen) current).keyPressed(53);
            }
            Thread.sleep(50);
        }
        if (PMM.display.getCurrent() != PMM.game) {
            throw new AssertionError("the main menu did not come up");
        }
    }

    /** Waits for the display to show a screen of the given class, which setCurrent does later. */
    static <T> T shows(Class<T> type) throws Exception {
        // Up to 100 waits of 20 ms each. A screen that never comes makes cast throw
        // ClassCastException, unless the current screen is null.
        for (int i = 0; i < 100 && !type.isInstance(PMM.display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return type.cast(PMM.display.getCurrent());
    }

    /** Back to the main menu with its first item selected. */
    static void toMenu() throws Exception {
        PMM.display.setCurrent(PMM.game);
        shows(MainCanvas.class);
        set(MainCanvas.mainMenu, "selectedIndex", 1);
        MainCanvas.mainMenu.refresh();
    }

    static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            PMM.game.keyPressed(keyCode);
        }
    }

    static void tap(int x, int y) {
        // Press and release at the same point, with no drag between them.
        PMM.game.pointerPressed(x, y);
        PMM.game.pointerReleased(x, y);
    }

    /** Presses at the first point, moves through the others and releases at the last. */
    static void drag(int... points) {
        PMM.game.pointerPressed(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            PMM.game.pointerDragged(points[i], points[i + 1]);
        }
        PMM.game.pointerReleased(points[points.length - 2], points[points.length - 1]);
    }

    /** Opens main menu item n (1..8) with the keys. */
    static void menuItem(int item) throws Exception {
        toMenu();
        for (int i = 1; i < item; i++) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    /** Opens chapter n through "Go to chapter". */
    static void openChapter(int chapter) throws Exception {
        menuItem(4);
        // The chapter is sent as the key '0' + chapter, so it must be a single digit.
        keys('*', 48 + chapter, RIGHT_SOFT);
    }

    /** Closes the message on top with a key and waits for the canvas. */
    static void dismissMessage() throws Exception {
        shows(MessageScreen.class).keyPressed(53);
        shows(MainCanvas.class);
    }

    /** Deletes what the search entry still holds from an earlier search. */
    static void clearSearch() {
        // Each * removes one code, so 30 presses clear an entry of up to 30 codes.
        for (int i = 0; i < 30; i++) {
            keys('*');
        }
    }

    static int screen() throws Exception {
        return (Integer) get(MainCanvas.class, "screen");
    }

    static int reader(String name) throws Exception {
        return (Integer) get(MainCanvas.reader, name);
    }

    /** The text of the reader's rows first..last as the SMS table reads it. */
    static String rows(int first, int last) throws Exception {
        int[] table = (int[]) get(MainCanvas.reader, "rowOffsetTable");
        // The text from the start of row first to the start of row last + 1.
        return StreamUtil.decodeRange((byte[]) get(MainCanvas.reader, "blob"), table[first], table[last + 1]);
    }

    static int[] glyphs(String text) {
        int[] codes = new int[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // Every code is tried, so the highest code whose text matches wins; a character with
            // no matching code stays 0.
            for (int code = 1; code < 256; code++) {
                if (StreamUtil.decodeRange(new byte[]{(byte) code, 0}, 0, 1).equals(text.substring(i, i + 1))) {
                    codes[i] = code;
                }
            }
        }
        return codes;
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class as owner means a static field.
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        // Only methods declared on the owner's own class are found, not inherited ones.
        Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // Walks up the superclasses, so fields declared in ListScreen are reached through
        // GameView; the last NoSuchFieldException is rethrown.
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
