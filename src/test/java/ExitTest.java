/*
 * Boots the phone and opens entry 13 of the main menu, which asks in state 3. Answering 1 returns
 * to the menu with quitRequested still false, and answering 0 sets it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Engine engine = Phone.start();
        Phone.toMainMenu();
        Phone.choose(13);
        assertEquals(3, engine.state);
        Phone.choose(1);
        assertEquals(0, engine.state);
        assertFalse(engine.quitRequested);
        Phone.choose(13);
        Phone.choose(0);
        assertTrue(engine.quitRequested);
    }
}
