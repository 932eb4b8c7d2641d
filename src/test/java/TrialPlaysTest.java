/*
 * Boots with a JAD that sets a play limit and passes the trial screen (23). It keys in the cheat,
 * which sets debugEnabled and enables Endless, then counts starts with fresh TrialControllers. The
 * second start plays, and the third is refused until -7 sets quitRequested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialPlaysTest {

    @Test
    public void cheatUnlocksThenPlaysAreCountedAndTheThirdStartIsRefused() throws Exception {
        Engine engine = Phone.start("--propertiesjad", "src/test/resources/plays.jad");
        Phone.choose(2);
        assertEquals(23, engine.state);
        Phone.press(53);
        assertEquals(0, engine.state);
        assertNotNull(engine.screen.find(0));

        // The keys 8, 4, 6, 3 twice over; debug stays off until the last one.
        int[] code = {56, 52, 54, 51, 56, 52, 54, 51};
        for (int i = 0; i < code.length; i++) {
            assertFalse(VineGame.debugEnabled);
            Phone.press(code[i]);
        }
        assertTrue(VineGame.debugEnabled);
        Phone.run(2200);
        engine.gotoState(0);
        Phone.run(40);
        assertFalse(engine.screen.find(4).disabled);

        // The boot counted the first start; two more starts reach the limit of 2.
        TrialController second = new TrialController();
        second.update(20);
        second.update(20);
        second.handleKey(53, 0);
        // A return of 4 lets the play start, while 0 keeps the refusal on screen.
        assertEquals(4, second.update(20));
        TrialController third = new TrialController();
        third.update(20);
        third.handleKey(53, 0);
        assertEquals(0, third.update(20));
        assertFalse(engine.quitRequested);
        third.handleKey(-7, 0);
        third.update(20);
        assertTrue(engine.quitRequested);
    }
}
