/*
 * Tests MultiTapInput's letter cycling and deletion, the rewriting of neighbouring codes by
 * pushCode, and the main menu's wrapping selection and window. Keys and taps go through MainCanvas
 * as a user's would. Each test starts at the main menu with item 1 selected, and the static
 * position is reset afterwards so one test's entry does not carry into the next.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Multi-tap letters and the pairing of joined letter forms in the search entry, and the main
 * menu's wrap-around and window.
 */
public class KeyInputTest {
    @Before
    public void phone() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    @After
    public void clear() throws Exception {
        // position is static in MultiTapInput, so it outlives the screen.
        Phone.set(MultiTapInput.class, "position", -1);
    }

    private static int[] codes() throws Exception {
        return (int[]) Phone.get(MultiTapInput.class, "codes");
    }

    private static int position() throws Exception {
        return (Integer) Phone.get(MultiTapInput.class, "position");
    }

    @Test
    public void aQuickSecondPressCyclesTheLettersAndALateOneAddsALetter() throws Exception {
        Phone.menuItem(3);
        Phone.clearSearch();
        Phone.keys('2', '2');
        // Two quick presses of 2 stay on one letter: position 0, code 191, the second lower-case
        // letter.
        assertEquals(0, position());
        assertEquals(191, codes()[0]);
        Phone.keys('2', '2');
        assertEquals(190, codes()[0]);
        // Clearing lastKeyTime makes the next press late, so it starts a new letter.
        Phone.set(MainCanvas.searchEntry, "lastKeyTime", 0L);
        Phone.keys('2');
        assertEquals(1, position());
        assertEquals(190, codes()[1]);
        Phone.keys('#', '#', '#');
        // Three presses of # leave 164, the digit 2.
        assertEquals(164, codes()[2]);
        Phone.keys('*');
        assertEquals(1, position());
    }

    private static int[] push(int previous, int code) throws Exception {
        // The code is pushed after previous at index 0; the pair returned is what indexes 0 and 1
        // then hold.
        codes()[0] = previous;
        Phone.set(MultiTapInput.class, "position", 1);
        Phone.call(MainCanvas.searchEntry, "pushCode", new Class[]{int.class}, code);
        return new int[]{codes()[0], codes()[1]};
    }

    @Test
    public void aJoiningLetterChangesTheFormOfTheOneBeforeIt() throws Exception {
        assertArrayEquals(new int[]{23, 6}, push(21, 5));
        assertArrayEquals(new int[]{23, 8}, push(23, 7));
        assertArrayEquals(new int[]{23, 30}, push(23, 30));
        // With the Latin letter 190 on either side, both codes come back unchanged.
        assertArrayEquals(new int[]{190, 9}, push(190, 9));
        assertArrayEquals(new int[]{21, 190}, push(21, 190));
        codes()[0] = 23;
        Phone.set(MultiTapInput.class, "position", 0);
        // Even at position 0, pushing 255 rewrites the code at index 0.
        Phone.call(MainCanvas.searchEntry, "pushCode", new Class[]{int.class}, 255);
        assertEquals(21, codes()[0]);
    }

    @Test
    public void menuSelectionWrapsAroundAndTheWindowFollowsIt() throws Exception {
        Phone.keys(Phone.UP);
        // UP from item 1 wraps to item 8 and moves the window to start at 5.
        assertEquals(8, Phone.get(MainCanvas.mainMenu, "selectedIndex"));
        assertEquals(5, Phone.get(MainCanvas.mainMenu, "firstIndex"));
        Phone.keys(Phone.DOWN);
        assertEquals(1, Phone.get(MainCanvas.mainMenu, "selectedIndex"));
        assertEquals(1, Phone.get(MainCanvas.mainMenu, "firstIndex"));
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, Phone.get(MainCanvas.mainMenu, "firstIndex"));
        // The tap lands in the window's top row, so it selects item 4.
        Phone.tap(88, Theme.topMargin + 10);
        assertEquals(4, Phone.get(MainCanvas.mainMenu, "selectedIndex"));
    }
}
