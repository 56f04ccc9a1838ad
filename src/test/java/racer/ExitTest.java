/*
 * Opens the exit question from the main menu with the left soft key, which also leaves it again; a
 * second visit confirmed with fire ends the MIDlet and stops the menu canvas.
 */
package racer;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class ExitTest {
    @Test
    public void exitQuestionGoesBackOrEndsTheMidlet() throws Exception {
        Phone.startToMenu();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the exit question", () -> Phone.menu(10));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.menu(2));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the exit question", () -> Phone.menu(10));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the end", () -> RacerMain.instance == null);
        assertFalse(RacerCanvas2.running);
    }
}
