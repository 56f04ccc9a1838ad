/*
 * Plays races with the game's own thread running, pressing keys through Phone and polling
 * RacingCanvas fields such as state and selectedIndex. It then checks the screens, records and
 * saved data that follow. The game starts once for the class, so each test returns to the main
 * menu. The helper racing waits out the start lights, inRace sends a key and waits for a state,
 * and select repeats one key until the in-race menu reaches an entry.
 */
package racer;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static racer.Phone.DOWN;
import static racer.Phone.FIRE;
import static racer.Phone.LEFT;
import static racer.Phone.LEFT_SOFT;
import static racer.Phone.MENU;
import static racer.Phone.RACING;
import static racer.Phone.RANKING;
import static racer.Phone.RIGHT;
import static racer.Phone.RIGHT_SOFT;
import static racer.Phone.UP;

/** Races run by the game's own thread; each test starts and ends on the main menu. */
public class RaceTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu();
    }

    /**
     * Unlike Phone.race, returns only once the intro has given way to RACING, so that later keys
     * reach the race itself.
     */
    static RacingCanvas racing(int track) throws InterruptedException {
        RacingCanvas race = Phone.race(track);
        Phone.waitFor("the start lights", () -> race.state == RACING);
        return race;
    }

    static void inRace(RacingCanvas race, int code, int state) throws InterruptedException {
        Phone.key(code);
        Phone.waitFor("state " + state, () -> race.state == state);
    }

    /** Moves the in-race menu's selection to the entry with the key. */
    static void select(RacingCanvas race, int code, int entry) throws InterruptedException {
        // Each key must move the selection before the next is sent; reaching 50 moves fails the
        // test rather than looping forever when that key cannot reach the entry.
        for (int moves = 0; race.selectedIndex != entry; moves++) {
            assertTrue("entry " + entry + " in reach", moves < 50);
            int from = race.selectedIndex;
            Phone.key(code);
            Phone.waitFor("a move from entry " + from, () -> race.selectedIndex != from);
        }
    }

    @Test
    public void trackChoiceCyclesTheTracks() throws Exception {
        Phone.key(FIRE);
        Phone.waitFor("the track choice", () -> Phone.menu(3));
        String[] s = RacerCanvas2.strings;
        assertArrayEquals(new String[] {s[20], s[21], s[23], s[24]}, RacerCanvas2.menuItems);
        assertNotNull(RacerCanvas2.trackPictures);
        assertNotNull(RacingCanvas.trackMaps);
        // Left from the first track wraps to the last, 3, and right wraps back to 0.
        Phone.move(LEFT, 3);
        Phone.move(RIGHT, 0);
        Phone.paint();
        Phone.key(LEFT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.menu(2));
    }

    @Test
    public void raceRunsFromTheLightsToTheRankingAndTheWonPicture() throws Exception {
        // After the choice, the menu canvas's selection still holds the track, 2, and car 3 is the
        // player's.
        RacingCanvas race = Phone.race(2);
        assertEquals(2, RacerCanvas2.selectedItem);
        assertEquals(Phone.INTRO, race.state);
        assertTrue(RacingCanvas.cars[3].isPlayer);
        Phone.paint();
        Phone.waitFor("the start lights", () -> race.state == RACING);
        // The intro with its lights runs for more than 5 s of race time before RACING starts.
        assertTrue(race.elapsedTime > 5000);
        assertEquals(RacerCanvas2.strings[17], race.rightLabel);

        // Key press and release are sent separately so the held state can be seen: holding left
        // sets a steering input of 20, and releasing sets it back to 0.
        Phone.display().keyPressed(LEFT);
        Phone.waitFor("steering left", () -> RacingCanvas.cars[3].steerInput == 20);
        Phone.display().keyReleased(LEFT);
        Phone.waitFor("steering straight", () -> RacingCanvas.cars[3].steerInput == 0);

        // the player's car is put on each waypoint in turn, as if driven there
        for (int hops = 0; race.state == RACING; hops++) {
            assertTrue("the finish", hops <= 3 * race.waypoints.length + 1);
            int reached = race.waypointCounts[3];
            Phone.putOn(race, 3, reached);
            Phone.waitFor("the waypoint", () -> race.waypointCounts[3] > reached || race.state != RACING);
        }
        Phone.waitFor("the ranking", () -> race.state == RANKING);
        // The lap count starts at 1 on the first crossing, so it reads 4 after three laps; the
        // total time is the sum of the three lap times.
        assertEquals(4, race.lapCounts[3]);
        assertEquals(1, RacingCanvas.positions[3]);
        assertEquals(race.lapTimes[0] + race.lapTimes[1] + race.lapTimes[2], race.lapTimeSum);
        // The winning sum becomes the track's best time and unlocks its picture.
        assertEquals(race.lapTimeSum, RacerCanvas2.bestTimes[2][0]);
        assertTrue(RacerCanvas2.unlocked[2]);
        Phone.paint();

        // a win shows the track's picture, which keys leave only after 1.5 s
        Phone.key(FIRE);
        Phone.waitFor("the picture", () -> Phone.menu(7));
        assertNotNull(RacerCanvas2.girlImage);
        Phone.paint();
        RacerCanvas2 picture = (RacerCanvas2) RacerMain.canvas;
        // Waits until more than 1.5 s have passed since the picture's startTime, because a key
        // sent earlier would not leave it.
        Phone.waitFor("1.5 s", () -> System.currentTimeMillis() - picture.startTime > 1500);
        Phone.key(FIRE);
        Phone.waitFor("the main menu", () -> Phone.menu(2));

        // the race's records were saved: the time that it moved down and the unlocked picture
        RacerCanvas2.bestTimes[2][4] = 1;
        RacerCanvas2.unlocked[2] = false;
        picture.loadRecords();
        assertEquals(180000, RacerCanvas2.bestTimes[2][4]);
        assertTrue(RacerCanvas2.unlocked[2]);
    }

    @Test
    public void inRaceMenuOpensEachEntryAndQuitsTheRace() throws Exception {
        RacingCanvas race = racing(0);
        inRace(race, RIGHT_SOFT, MENU);
        String[] s = RacerCanvas2.strings;
        assertArrayEquals(new String[] {s[39], s[5], s[14], s[40], s[9]}, race.menuItems);
        // the line above the soft key labels comes after the entries' text
        int[] line = new int[1];
        Phone.paint().getRGB(line, 0, 1, 64, RacingCanvas.screenHeight - RacerCanvas2.hudHeight, 1, 1);
        assertEquals(0x276077, line[0] & 0xFFFFFF);
        // help, credits, the quit question and the exit question; each goes back to the menu's top
        int[] states = {11, 12, 13, 14};
        for (int entry = 1; entry <= 4; entry++) {
            // The menu reopens on entry 0 each time, so select presses down from there to each
            // entry in turn.
            select(race, DOWN, entry);
            inRace(race, FIRE, states[entry - 1]);
            Phone.paint();
            if (entry == 1) {
                // the help scrolls until its last line is in view
                int end = RacerCanvas2.helpLines.length - RacerCanvas2.animValue;
                select(race, DOWN, end);
                inRace(race, DOWN, 11);
                assertEquals(end, race.selectedIndex);
                select(race, UP, 0);
            }
            inRace(race, LEFT_SOFT, MENU);
        }
        // From the top, up wraps to entry 4 and then reaches 3, the quit question; confirming it
        // returns to the main menu and stops the race thread.
        select(race, UP, 4);
        select(race, UP, 3);
        inRace(race, FIRE, 13);
        Phone.key(FIRE);
        Phone.waitFor("the main menu", () -> Phone.menu(2));
        assertTrue(!RacingCanvas.running);
    }

    @Test
    public void platformPauseOpensTheInRaceMenuAndContinueResumes() throws Exception {
        RacingCanvas race = racing(1);
        // Calls the MIDlet's pauseApp directly, as the platform would; the race is already in its
        // menu when the call returns.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(MENU, race.state);
        MIDletBridge.getMIDletAccess().startApp();
        // An empty serial call waits until the display's event queue has drained, so anything
        // startApp queued has run before the checks.
        Phone.serially(() -> { });
        assertSame(race, Phone.display().getCurrent());
        assertEquals(MENU, race.state);
        // After resuming, the race canvas is still current and in its menu, and fire on the first
        // entry continues the race.
        inRace(race, FIRE, RACING);
        inRace(race, RIGHT_SOFT, MENU);
        select(race, UP, 3);
        inRace(race, FIRE, 13);
        Phone.key(FIRE);
        Phone.waitFor("the main menu", () -> Phone.menu(2));
    }
}
