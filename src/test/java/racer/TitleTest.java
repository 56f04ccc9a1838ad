/*
 * Drives the game on a simulated phone from start through the splash screen, noting each stage the
 * canvas passes until stage 7, then checks the loaded strings and images. It also checks the
 * record store made on first start, with default times for all four tracks, none unlocked, and
 * that a key press reaches the main menu.
 */
package racer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class TitleTest {
    @Test
    public void splashLoadsTheGameAndAnyKeyOpensTheMainMenu() throws Exception {
        Phone.start();
        List<Integer> stages = new ArrayList<Integer>();
        Phone.waitFor("the title", () -> {
            // Adds a stage only when it differs from the last one noted, so polling the same stage
            // many times leaves one entry.
            if (stages.isEmpty() || stages.get(stages.size() - 1) != RacerCanvas2.stage) {
                stages.add(RacerCanvas2.stage);
            }
            return RacerCanvas2.stage == 7;
        });
        // loading, fade to white and back, background, logo, title car, girl, then the prompt
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), stages.subList(stages.indexOf(1), stages.size()));
        assertEquals(51, RacerCanvas2.strings.length);
        assertNotNull(RacerCanvas2.strings[3]);
        assertNotNull(RacerCanvas2.titleCar);
        assertNotNull(RacerCanvas2.girlImage);
        assertNotNull(RacerMain.fontImage);
        Phone.paint();

        // the first start makes the record store with the default times
        RecordStore store = RecordStore.openRecordStore("Boxenluder", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        for (int track = 0; track < 4; track++) {
            // Each track starts with five times, rising by 20000 from 120000.
            assertArrayEquals(new long[] {120000, 140000, 160000, 180000, 200000}, RacerCanvas2.bestTimes[track]);
            assertFalse(RacerCanvas2.unlocked[track]);
        }

        Phone.key('5');
        Phone.waitFor("the main menu", () -> Phone.menu(2));
        // Leaving the title drops the title car image.
        assertNull(RacerCanvas2.titleCar);
        Phone.paint();
    }
}
