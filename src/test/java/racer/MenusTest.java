/*
 * Walks the main menu and the screens it opens by sending keys through Phone and polling
 * RacerCanvas2's static state: the selected entry, the current screen number and the text arrays.
 * The game starts once for the whole class, so each test must end on the main menu for the next
 * one. The helpers select, open and back send a key and then wait for Phone.menu to report the
 * target screen with its loading thread ended.
 */
package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static racer.Phone.DOWN;
import static racer.Phone.FIRE;
import static racer.Phone.LEFT;
import static racer.Phone.LEFT_SOFT;
import static racer.Phone.RIGHT;
import static racer.Phone.UP;

/** The main menu and the screens it opens; each test starts and ends on the main menu. */
public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu();
    }

    /**
     * Steps down one entry at a time, waiting after each key for the index that follows; the
     * modulo 5 matches the wrap from the last of the five entries back to the first, so from 4 the
     * expected next index is 0.
     */
    static void select(int entry) throws InterruptedException {
        while (RacerCanvas2.selectedItem != entry) {
            Phone.move(DOWN, (RacerCanvas2.selectedItem + 1) % 5);
        }
    }

    /**
     * The paint after the screen opens runs its drawing code once, so an exception there fails the
     * test through Phone.serially.
     */
    static void open(int entry, int screen) throws InterruptedException {
        select(entry);
        Phone.key(FIRE);
        Phone.waitFor("screen " + screen, () -> Phone.menu(screen));
        Phone.paint();
    }

    /**
     * Help is left with fire and the other screens here with the left soft key, so the caller
     * passes the key.
     */
    static void back(int code) throws InterruptedException {
        Phone.key(code);
        Phone.waitFor("the main menu", () -> Phone.menu(2));
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() throws Exception {
        String[] s = RacerCanvas2.strings;
        assertArrayEquals(new String[] {s[4], s[5], s[6], s[7], s[14]}, RacerCanvas2.menuItems);
        select(0);
        // From entry 0, up wraps to the last entry, 4, and down wraps back to 0.
        Phone.move(UP, 4);
        Phone.move(DOWN, 0);
        // The screen number each entry opens, in entry order.
        int[] screens = {3, 4, 5, 6, 9};
        for (int entry = 0; entry < 5; entry++) {
            open(entry, screens[entry]);
            back(LEFT_SOFT);
            // the menu reopens on the entry that was chosen
            assertEquals(entry, RacerCanvas2.selectedItem);
        }
        // The left soft key on the main menu opens the exit question; the same key closes it
        // again.
        Phone.key(LEFT_SOFT);
        Phone.waitFor("the exit question", () -> Phone.menu(10));
        Phone.paint();
        back(LEFT_SOFT);
    }

    /** Scrolls a text screen down to its end and back up: the last line stays in view. */
    static void scroll(String[] lines) throws InterruptedException {
        Phone.paint();
        // animValue is used as the number of lines in view, so the top line can scroll at most to
        // lines.length - visible.
        int visible = RacerCanvas2.animValue;
        assertTrue(lines.length > visible);
        for (int i = 1; i <= lines.length - visible; i++) {
            Phone.move(DOWN, i);
        }
        // This extra down key must not move past the end: if it did, the up move below would land
        // on lines.length - visible instead. For example, with 20 lines and 8 in view, the top
        // line stops at 12, and up then gives 11.
        Phone.key(DOWN);
        Phone.move(UP, lines.length - visible - 1);
        assertEquals(lines.length - visible - 1, RacerCanvas2.selectedItem);
        Phone.paint();
        while (RacerCanvas2.selectedItem > 0) {
            Phone.move(UP, RacerCanvas2.selectedItem - 1);
        }
        // Likewise up at the top stays on 0, so the following down reaches 1.
        Phone.key(UP);
        Phone.move(DOWN, 1);
    }

    @Test
    public void helpWrapsItsTextAndScrolls() throws Exception {
        open(1, 4);
        for (String line : RacerCanvas2.helpLines) {
            // A line fits if, at 6 pixels a character, it is narrower than the screen width minus
            // 40.
            assertTrue(line, line.length() * 6 < RacingCanvas.screenWidth - 40);
        }
        scroll(RacerCanvas2.helpLines);
        back(FIRE);
    }

    @Test
    public void creditsShowTheMidletNameAndVersion() throws Exception {
        open(4, 9);
        assertEquals("Racer", RacerCanvas2.creditLines[0]);
        assertEquals("V 1.0", RacerCanvas2.creditLines[1]);
        scroll(RacerCanvas2.creditLines);
        back(LEFT_SOFT);
    }

    @Test
    public void bestTimesCycleTheTracksAndShowMinutesSecondsHundredths() throws Exception {
        open(2, 5);
        // Left from track 0 wraps to 3; the loop then presses right five times, expecting 0, 1, 2,
        // 3 and 0 again.
        Phone.move(LEFT, 3);
        for (int track = 0; track <= 4; track++) {
            Phone.move(RIGHT, track % 4);
        }
        // 125340 ms is 2 minutes, 5 seconds and 34 hundredths; afterwards the slot is set back to
        // 140000 for the tests that follow.
        RacerCanvas2.bestTimes[0][1] = 125340;
        Image screen = Phone.paint();
        assertTrue(Phone.shows(screen, "2:05:34", 64, 54, Graphics.TOP | Graphics.HCENTER));
        RacerCanvas2.bestTimes[0][1] = 140000;
        back(FIRE);
    }

    @Test
    public void galleryShowsOnlyUnlockedPictures() throws Exception {
        open(3, 6);
        assertEquals(RacerCanvas2.strings[26], RacerCanvas2.menuItems[0]);
        // Fire on entry 0 keeps the gallery open, as the check after the move down shows.
        Phone.key(FIRE);
        Phone.move(DOWN, 1);
        assertTrue(Phone.menu(6));
        // Once picture 1 is unlocked, fire opens it; the flag is cleared again before leaving.
        RacerCanvas2.unlocked[1] = true;
        Phone.key(FIRE);
        Phone.waitFor("the picture", () -> Phone.menu(7));
        assertNotNull(RacerCanvas2.girlImage);
        Phone.paint();
        Phone.key(FIRE);
        Phone.waitFor("the gallery", () -> Phone.menu(6));
        // Coming back from the picture, the gallery keeps the entry that was opened.
        assertEquals(1, RacerCanvas2.selectedItem);
        RacerCanvas2.unlocked[1] = false;
        back(LEFT_SOFT);
    }
}
