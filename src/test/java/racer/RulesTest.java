package racer;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static racer.Phone.FINISHED;
import static racer.Phone.INTRO;
import static racer.Phone.RACING;
import static racer.Phone.RANKING;

/**
 * The rules the races rest on. The game's thread is stopped and the test steps the game as the
 * thread does, so that a race runs in simulated time; each test starts and ends on the main menu.
 */
public class RulesTest {
    /**
     * Cars 0 to 2 are the opponents and car 3 is the player's. The array is the race's own, so
     * moving a car here moves it in the running race.
     */
    static final CarSprite[] cars = RacingCanvas.cars;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu();
    }

    static RacingCanvas racing(int track) throws InterruptedException {
        RacingCanvas race = Phone.stoppedRace(track);
        // Steps 40 ms frames until the start lights go out. The cap of 200 frames is 8 s of
        // simulated time.
        for (int frames = 0; race.state == INTRO; frames++) {
            assertTrue("the start lights go out", frames < 200);
            race.updateGame(40);
        }
        return race;
    }

    /** Leaves the race as the quit question does. */
    static void leave(RacingCanvas race) throws InterruptedException {
        race.setState(4);
        // Waits for the main menu, so the next test starts there as the class requires.
        Phone.waitFor("the main menu", () -> Phone.menu(2));
    }

    static int surface(int x, int y) {
        // The surface type sits in bits 12 to 15 of a tile. Type 5 is the one that blocks a car.
        return TileMap.tileMap[x][y] >> 12 & 0xF;
    }

    /** Puts a car at a pixel position, heading along the index, at a stop. */
    static void place(CarSprite car, int x, int y, int heading) {
        // Positions and heading carry 10 fraction bits. With 8-pixel tiles, posX >> 13 is the tile
        // column, so x 164 gives 20.
        car.posX = x << 10;
        car.posY = y << 10;
        car.headingFine = heading << 10;
        car.velocityX = 0;
        car.velocityY = 0;
        car.updatePhysics(0);
    }

    /** Holds the player's car on the grass of track 0, off every waypoint, for 2.6 s. */
    static void park(RacingCanvas race) {
        // Runs 65 frames of 40 ms, which is 2600 ms, just past the 2.5 s limit. The car is placed
        // again every frame so that it reaches no waypoint.
        for (int t = 0; t < 2600; t += 40) {
            place(cars[3], 164, 76, 0);
            race.updateGame(40);
        }
    }

    @Test
    public void eachTrackLoadsAndItsOpponentsDriveWholeLaps() throws Exception {
        for (int track = 0; track < 4; track++) {
            RacingCanvas race = racing(track);
            int width = TileMap.tileMap.length, height = TileMap.tileMap[0].length;
            assertEquals(width * 8, RacingCanvas.track.width);
            assertEquals(height * 8, RacingCanvas.track.height);
            // A blocking border all round keeps every car on the map. No car may start on a
            // blocking tile.
            assertTrue(width >= 17 && height >= 15);
            for (int x = 0; x < width; x++) {
                assertEquals(5, surface(x, 0));
                assertEquals(5, surface(x, height - 1));
            }
            for (int y = 0; y < height; y++) {
                assertEquals(5, surface(0, y));
                assertEquals(5, surface(width - 1, y));
            }
            for (CarSprite car : cars) {
                assertNotEquals(5, surface((int) (car.posX >> 13), (int) (car.posY >> 13)));
            }

            Phone.run(race, 60000);
            for (int i = 0; i < 3; i++) {
                // two whole laps and more, each through every waypoint
                assertTrue("car " + i + " on track " + track, race.lapCounts[i] >= 3);
                // catch-up: ahead of the player, an opponent slows down
                assertTrue(RacingCanvas.positions[i] < RacingCanvas.positions[3]);
                // The slowed throttle is 970 for car 0, 940 for car 1 and 910 for car 2.
                assertEquals(970 - 30 * i, cars[i].throttleScale);
            }
            leave(race);
        }
    }

    @Test
    public void lapsCountWaypointsInOrderAndTheRaceEndsAfterThree() throws Exception {
        RacingCanvas race = racing(1);
        int n = race.waypoints.length;
        // Waypoint 1 out of order counts for nothing and does not start the clock.
        Phone.putOn(race, 3, 1);
        race.updateGame(40);
        assertEquals(0, race.waypointCounts[3]);
        assertEquals(0, RacingCanvas.gameTime);
        // Waypoint 0 counts as the first waypoint and starts lap 1.
        Phone.putOn(race, 3, 0);
        race.updateGame(40);
        assertEquals(1, race.waypointCounts[3]);
        assertEquals(1, race.lapCounts[3]);
        for (int lap = 1; lap <= 3; lap++) {
            for (int wp = 1; wp <= n; wp++) {
                Phone.putOn(race, 3, wp);
                // Each waypoint gets 80 ms, which is two frames.
                Phone.run(race, 80);
            }
            assertEquals(lap + 1, race.lapCounts[3]);
            // With n = 10, after lap 1 this is 11 waypoints.
            assertEquals(lap * n + 1, race.waypointCounts[3]);
            // the time from crossing the line to crossing it again; the first lap starts a frame later
            assertEquals(lap == 1 ? n * 80 - 40 : n * 80, race.lapTimes[lap - 1]);
            assertEquals(lap == 3 ? FINISHED : RACING, race.state);
        }
        // The 40 ms is the first lap's late start.
        assertEquals(3 * n * 80 - 40, race.lapTimeSum);
        assertTrue(RacerCanvas2.unlocked[1]);
        // after the finish the player's car is driven along the nodes, round the first corner
        Phone.run(race, 5000);
        assertTrue(cars[3].posX >> 13 > 10);
        assertEquals(RANKING, race.state);
        // A won race leads from the ranking to the picture, unlike the lost race below, which goes
        // to the main menu.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the picture", () -> Phone.menu(7));
        // Locks the track again so later tests see it locked.
        RacerCanvas2.unlocked[1] = false;
        RacerCanvas2 picture = (RacerCanvas2) RacerMain.canvas;
        Phone.waitFor("1.5 s", () -> System.currentTimeMillis() - picture.startTime > 1500);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.menu(2));
    }

    @Test
    public void placesCountLapsThenWaypointsThenDistance() throws Exception {
        RacingCanvas race = racing(0);
        int n = race.waypoints.length;
        // the player a lap ahead; car 0 at the lap's end, cars 1 and 2 both before waypoint 2
        race.lapCounts[3] = 2;
        race.waypointCounts[3] = n + 1;
        race.lapCounts[0] = race.lapCounts[1] = race.lapCounts[2] = 1;
        race.waypointCounts[0] = n;
        race.waypointCounts[1] = race.waypointCounts[2] = 2;
        // Cars 1 and 2 share a lap and a waypoint count, so distance decides. Car 1 at x 112 is
        // ahead of car 2 at x 60.
        place(cars[0], 200, 180, 48);
        place(cars[1], 112, 40, 0);
        place(cars[2], 60, 40, 0);
        place(cars[3], 240, 200, 32);
        // A zero-length step works out the places without moving time on.
        race.updateGame(0);
        assertArrayEquals(new int[] {2, 3, 4, 1}, RacingCanvas.positions);
        leave(race);
    }

    /** Whether the race shows the message, centred on the line at that height of the screen. */
    static boolean shows(int message, int y) throws InterruptedException {
        return Phone.shows(Phone.paint(), RacerCanvas2.strings[message], 64, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    @Test
    public void starCutsAndWrongWayPutTheCarBackOrWarn() throws Exception {
        RacingCanvas race = racing(0);
        int n = race.waypoints.length;
        Phone.putOn(race, 3, 0);
        race.updateGame(40);
        // `*` puts the car back on the middle of the last waypoint reached, at a stop
        place(cars[3], 164, 76, 0);
        Phone.key('*');
        // Waypoint 0 of track 0 has its middle at pixel (48, 112).
        Phone.waitFor("the car put back", () -> cars[3].posX == 48 << 10);
        assertEquals(112 << 10, cars[3].posY);
        assertEquals(0, cars[3].velocityX);
        assertTrue(cars[3].justReset);

        // a car that reached no waypoint for 2.5 s and stands on one more than half the course
        // ahead runs the wrong way: a warning, and it stays
        park(race);
        Phone.paint();
        assertFalse(cars[3].justReset);
        Phone.putOn(race, 3, n - 3);
        long x = cars[3].posX;
        race.updateGame(40);
        assertTrue(race.wrongWayFlag);
        // The car stays in the same tile column.
        assertEquals(x >> 13, cars[3].posX >> 13);
        assertTrue(shows(43, 54));

        // on one two ahead it has cut the course: put back, with a message before the warning
        park(race);
        Phone.putOn(race, 3, 3);
        race.updateGame(40);
        assertTrue(race.shortCutFlag);
        assertEquals(48, cars[3].posX >> 10);
        // The cut does not count, so the count stays at 1.
        assertEquals(1, race.waypointCounts[3]);
        assertTrue(shows(42, 54));

        // stuck for 10 s, the player is told to press `*`
        for (int t = 0; t < 4; t++) {
            park(race);
        }
        assertTrue(shows(49, 54));
        assertTrue(shows(50, 44));
        leave(race);
    }

    @Test
    public void skidMarksCrossTheTileBuffersWrapEdges() throws Exception {
        RacingCanvas race = racing(0);
        int w = TileMap.bufferWidth;
        int h = TileMap.bufferHeight;
        int[] pixels = new int[w * h];
        Phone.serially(() -> {
            TileMap.bufferGraphics.setClip(0, 0, w, h);
            TileMap.bufferGraphics.setColor(0xFF00FF);
            // Runs from w - 4 to w + 4, so it crosses the right edge and wraps to the left. The
            // next line crosses the bottom right corner.
            TileMap.drawWrapLine(w - 4, 5, w + 4, 5);
            TileMap.drawWrapLine(w - 4, h - 4, w + 4, h + 4);
            TileMap.mapBuffer.getRGB(pixels, 0, w, 0, 0, w, h);
        });
        // each mark shows on both sides of the edge it crosses
        for (int[] p : new int[][] {{w - 2, 5}, {2, 5}, {w - 2, h - 2}, {2, 2}}) {
            // getRGB adds alpha, so only the colour bits are compared.
            assertEquals(0xFF00FF, pixels[p[1] * w + p[0]] & 0xFFFFFF);
        }
        // and neither runs across the buffer
        for (int i = 10 * w; i < (h - 10) * w; i++) {
            assertNotEquals(0xFF00FF, pixels[i] & 0xFFFFFF);
        }
        leave(race);
    }

    @Test
    public void touchingCarsArePushedApart() throws Exception {
        RacingCanvas race = racing(0);
        // These cars are 8 pixels apart and touch. After one frame car 0 moves left and car 1
        // right.
        place(cars[0], 100, 40, 16);
        place(cars[1], 108, 40, 16);
        race.updateGame(40);
        assertTrue(cars[0].velocityX < 0);
        assertTrue(cars[1].velocityX > 0);
        leave(race);
    }

    @Test
    public void surfacesSetTheSpeedAndBlockingTilesStopTheCar() throws Exception {
        RacingCanvas race = racing(0);
        CarSprite car = cars[3];
        place(car, 100, 36, 0);
        for (int t = 0; t < 400; t += 40) {
            car.updatePhysics(40);
        }
        long onRoad = car.velocityX;
        place(car, 68, 76, 0);
        for (int t = 0; t < 400; t += 40) {
            car.updatePhysics(40);
        }
        assertEquals(1, car.surfaceType);
        assertTrue(car.velocityX < onRoad);
        // the water beside the grass blocks: the car stays out of it and stops
        place(car, 87, 116, 0);
        car.velocityX = 40000;
        car.updatePhysics(40);
        assertEquals(5, surface(11, 14));
        assertEquals(10, car.posX >> 13);
        assertEquals(0, car.velocityX);
        leave(race);
    }

    @Test
    public void rankingInsertsTheTimeAndShowsANewRecord() throws Exception {
        ((RacerCanvas2) RacerMain.canvas).resetRecords();
        RacingCanvas race = Phone.stoppedRace(0);
        long[] times = RacerCanvas2.bestTimes[0];
        race.lapTimeSum = 150000;
        // The defaults are 120000 to 200000. 150000 goes in third and 200000 drops out.
        race.updateRanking();
        assertArrayEquals(new long[] {120000, 140000, 150000, 160000, 180000}, times);
        race.lapTimeSum = 190000;
        // 190000 is slower than all five, so nothing changes.
        race.updateRanking();
        assertArrayEquals(new long[] {120000, 140000, 150000, 160000, 180000}, times);
        race.lapTimeSum = 100000;
        race.setState(RANKING);
        assertEquals(100000, times[0]);
        assertTrue(Phone.shows(Phone.paint(), RacerCanvas2.strings[48], 64, 52, Graphics.HCENTER | Graphics.VCENTER));
        // The record message is decided at paint time from lapTimeSum. 110000 is not the best
        // stored time, so the message goes.
        race.lapTimeSum = 110000;
        assertFalse(Phone.shows(Phone.paint(), RacerCanvas2.strings[48], 64, 52, Graphics.HCENTER | Graphics.VCENTER));
        // a race not won goes back to the main menu
        Phone.key(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.menu(2));
        assertFalse(RacerCanvas2.unlocked[0]);
        ((RacerCanvas2) RacerMain.canvas).resetRecords();
    }

    @Test
    public void recordsRoundTripAndOutOfRangeTimesFallBack() throws Exception {
        RacerCanvas2 menu = (RacerCanvas2) RacerMain.canvas;
        menu.resetRecords();
        RacingCanvas.soundEnabled = true;
        RacerCanvas2.unlocked[3] = true;
        long[] times = RacerCanvas2.bestTimes[1];
        times[0] = 10000;
        times[1] = 150000;
        times[2] = 150000;
        RacerCanvas2.saveRecords();
        RacingCanvas.soundEnabled = false;
        RacerCanvas2.unlocked[3] = false;
        times[2] = 1;
        // Loading restores the sound and unlock flags as saved. Slot 0 (10000) and slot 1 (150000
        // against a default of 140000) fall back to defaults. Slot 2 keeps the saved 150000, not
        // the later 1.
        menu.loadRecords();
        assertTrue(RacingCanvas.soundEnabled);
        assertTrue(RacerCanvas2.unlocked[3]);
        // below 15 s or above the slot's default, a stored time is put back to the default
        assertArrayEquals(new long[] {120000, 140000, 150000, 180000, 200000}, times);
        menu.resetRecords();
        RacingCanvas.soundEnabled = false;
    }

    @Test
    public void wrapTextSplitsParagraphsAndBreaksLinesAtTheWidth() {
        // The Java literal "\\" is one backslash, the paragraph break.
        assertArrayEquals(new String[] {"Left and", "right steer", "the car", "Win"},
                RacerCanvas2.wrapText("Left and right steer the car\\Win"));
    }

    @Test
    public void formatTimeShowsMinutesSecondsAndHundredths() {
        // 125340 ms is 2 minutes, 5 seconds and 340 ms, shown as 34 hundredths.
        assertEquals("2'05\"34", RacingCanvas.formatTime(125340));
        assertEquals("0'00\"00", RacingCanvas.formatTime(0));
    }
}
