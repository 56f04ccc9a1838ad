package racer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.fail;

/**
 * Starts the game on MicroEmulator's runtime without a display, as org.microemu.app.Headless does:
 * its default device, its display and an in-memory record store. The MIDlet runs from the built
 * classes with the jar's manifest; each test class gets a JVM of its own.
 */
final class Phone {
    /**
     * Key codes passed straight to the display's keyPressed and keyReleased.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    // RacingCanvas states
    static final int INTRO = 1, RACING = 2, FINISHED = 3, RANKING = 6, MENU = 10;

    interface Condition {
        boolean holds();
    }

    static void start() throws Exception {
        // Headless keeps its Common emulator in a private field; reflection reaches it so the test
        // sets the parameters itself.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        // Memory records last only for this JVM; the system class loader makes the static fields
        // the tests read the game's own; the manifest supplies the application properties.
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "racer.RacerMain")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // false: the emulator leaves the JVM running when the MIDlet ends.
        emulator.initMIDlet(false);
        // Waits until RacerMain has set its instance before any test uses it.
        waitFor("the MIDlet to start", () -> RacerMain.instance != null);
    }

    /** Starts the game, waits for the title's prompt and opens the main menu with a key. */
    static void startToMenu() throws Exception {
        start();
        // Stage 7 is the title's prompt.
        waitFor("the title", () -> RacerCanvas2.stage == 7);
        key(FIRE);
        waitFor("the main menu", () -> menu(2));
    }

    /**
     * Whether the menu canvas shows the screen, its loading over and its loading thread ended: a key
     * that comes while that thread is still ending is not taken up by it, nor by a new one.
     */
    static boolean menu(int screen) {
        if (!(RacerMain.canvas instanceof RacerCanvas2)) {
            return false;
        }
        RacerCanvas2 menu = (RacerCanvas2) RacerMain.canvas;
        return RacerCanvas2.screen == screen && !menu.transitioning
                && (menu.thread == null || !menu.thread.isAlive());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key on the current canvas, through the emulator's display. */
    static void key(int code) {
        // Press and release follow with no delay, so no key is ever seen as held; steering is
        // pressed and released apart.
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /**
     * Runs the code on the display's event thread after all that came before, as
     * Display.callSerially does, so that it never runs beside a paint or a key; waits for it.
     */
    static void serially(Runnable code) throws InterruptedException {
        // One-element arrays let the lambda hand back its result and failure to this thread.
        Throwable[] failure = {null};
        boolean[] done = {false};
        RacerMain.display.callSerially(() -> {
            try {
                code.run();
            } catch (Throwable e) {
                // A failure is caught on the event thread and thrown again below, so it fails the
                // test instead of the display.
                failure[0] = e;
            }
            done[0] = true;
        });
        waitFor("the display", () -> done[0]);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Moves the selection of a menu canvas with a key and waits until it moved. */
    static void move(int code, int expected) throws InterruptedException {
        key(code);
        waitFor("entry " + expected, () -> RacerCanvas2.selectedItem == expected);
    }

    /** Paints the current canvas as the display does, into an image of the screen's size. */
    static Image paint() throws InterruptedException {
        // 176 by 220 is the screen size these tests use; shows compares against an image of the
        // same size.
        Image screen = Image.createImage(176, 220);
        serially(() -> {
            if (RacerMain.canvas instanceof RacingCanvas) {
                ((RacingCanvas) RacerMain.canvas).paint(screen.getGraphics());
            } else {
                ((RacerCanvas2) RacerMain.canvas).paint(screen.getGraphics());
            }
        });
        return screen;
    }

    /** Whether the screen shows the text where the game's font draws it with that anchor. */
    static boolean shows(Image screen, String text, int x, int y, int anchor) throws InterruptedException {
        Image expected = Image.createImage(176, 220);
        Graphics g = expected.getGraphics();
        // Magenta fills the background, so every pixel not magenta afterwards belongs to the text.
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 176, 220);
        // Drawn on the display's thread like the game's own painting.
        serially(() -> RacerMain.drawText(g, text, x, y, anchor, 0));
        int[] shown = new int[176 * 220];
        int[] drawn = new int[176 * 220];
        screen.getRGB(shown, 0, 176, 0, 0, 176, 220);
        expected.getRGB(drawn, 0, 176, 0, 0, 176, 220);
        int glyphPixels = 0;
        for (int i = 0; i < drawn.length; i++) {
            // Only the text's pixels are compared; the rest of the screen may show anything.
            if ((drawn[i] & 0xFFFFFF) != 0xFF00FF) {
                glyphPixels++;
                if (drawn[i] != shown[i]) {
                    return false;
                }
            }
        }
        // A text that draws no pixels never counts as shown.
        return glyphPixels > 0;
    }

    /** From the main menu: picks the track on the track choice and starts its race. */
    static RacingCanvas race(int track) throws InterruptedException {
        key(FIRE);
        waitFor("the track choice", () -> menu(3));
        // The choice must start on track 0: the first right has to reach 1.
        for (int i = 1; i <= track; i++) {
            move(RIGHT, i);
        }
        key(FIRE);
        waitFor("the race", () -> RacerMain.canvas instanceof RacingCanvas && RacingCanvas.running);
        return (RacingCanvas) RacerMain.canvas;
    }

    /** Starts a race and stops its thread, so that the test steps the game itself. */
    static RacingCanvas stoppedRace(int track) throws InterruptedException {
        RacingCanvas race = race(track);
        // join waits for the game thread to end after running is cleared, so from then on the test
        // alone calls updateGame.
        RacingCanvas.running = false;
        race.gameThread.join();
        return race;
    }

    /** Steps the game as its thread does, 40 ms a frame, for the given time. */
    static void run(RacingCanvas race, long millis) {
        // Time is rounded up to whole frames: 100 ms runs three frames, at 0, 40 and 80.
        for (long t = 0; t < millis; t += 40) {
            race.updateGame(40);
        }
    }

    /** Puts the car on the middle of a waypoint, at a stop. */
    static void putOn(RacingCanvas race, int car, int waypoint) {
        // The modulo lets a count past the last waypoint wrap to the first for the next lap.
        byte[] wp = race.waypoints[waypoint % race.waypoints.length];
        CarSprite sprite = RacingCanvas.cars[car];
        // Waypoint bytes count in 8-pixel units and positions hold pixels shifted left 10 bits: wp
        // {3, 5, 2, 4} gives posX (24 + 8) << 10 = 32768 and posY (40 + 16) << 10 = 57344.
        sprite.posX = (wp[0] * 8 + wp[2] * 4) << 10;
        sprite.posY = (wp[1] * 8 + wp[3] * 4) << 10;
        sprite.velocityX = 0;
        sprite.velocityY = 0;
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // Every wait polls each 5 ms and fails the test after 60 s, naming what it waited for.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }
}
