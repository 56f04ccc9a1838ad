/*
 * Ends the MIDlet from inside a race on track 3: the right soft key opens the in-race menu, entry
 * 4 leads to the exit question, and fire confirms it.
 */
package racer;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class InRaceExitTest {
    @Test
    public void inRaceExitEndsTheMidlet() throws Exception {
        Phone.startToMenu();
        RacingCanvas race = RaceTest.racing(3);
        RaceTest.inRace(race, Phone.RIGHT_SOFT, Phone.MENU);
        RaceTest.select(race, Phone.UP, 4);
        RaceTest.inRace(race, Phone.FIRE, 14);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the end", () -> RacerMain.instance == null);
        assertFalse(RacingCanvas.running);
    }
}
