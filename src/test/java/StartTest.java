import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughTheSplashesToTheMainMenu() throws Exception {
        Engine engine = Phone.start();
        Phone.toMainMenu();
        TextWrapper menu = engine.screen;
        assertEquals(GameUtil.getText(4), menu.find(2).text);
        assertNotNull(menu.find(13));
        // Without the trial setting the trial entry stays out of the menu.
        assertNull(menu.find(0));
    }
}
