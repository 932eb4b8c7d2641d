import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTimeTest {

    /** Starts practice past its one-time prompt. */
    static void playPractice() {
        VineGame.promptShown = true;
        Phone.choose(3);
        Phone.press(-6);
    }

    @Test
    public void onlyPlayTimeCountsAndTheMenusStillWorkAfterTheLimit() throws Exception {
        Engine engine = Phone.start("--propertiesjad", "src/test/resources/timed.jad");
        Phone.choose(2);
        assertEquals(23, engine.state);
        Phone.press(53);
        assertEquals(0, engine.state);
        Phone.run(1200);
        assertEquals(0, engine.state);

        // The achievements stop the timer; the trial screen after them starts it again.
        Phone.choose(5);
        Phone.press(-6);
        Phone.run(100);
        assertEquals(25, engine.state);
        Phone.press(-7);
        Phone.run(100);
        assertEquals(0, engine.state);
        playPractice();
        Phone.run(600);
        assertEquals(26, engine.state);
        Phone.run(600);
        assertEquals(5, engine.state);

        // Time is up: the menus stay, a new play ends at once, and Exit still ends the MIDlet.
        Phone.press(-6);
        assertEquals(25, engine.state);
        Phone.press(-7);
        Phone.run(1200);
        assertEquals(0, engine.state);
        playPractice();
        Phone.run(100);
        assertEquals(5, engine.state);
        Phone.press(-6);
        Phone.press(-7);
        Phone.run(100);
        assertEquals(0, engine.state);
        Phone.choose(13);
        Phone.choose(0);
        assertFalse(engine.quitRequested);
        Phone.press(-6);
        assertTrue(engine.quitRequested);
    }
}
