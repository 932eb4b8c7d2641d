import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

    static void waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Engine engine = Engine.getInstance();
            if (engine != null && engine.state == state) {
                return;
            }
            Thread.sleep(20);
        }
        assertEquals(state, Engine.getInstance() == null ? -1 : Engine.getInstance().state);
    }

    @Test
    public void startsThroughTheSplashesToTheMainMenu() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "DCVine"});
        waitFor(18, 10000);
        waitFor(19, 5000);
        waitFor(2, 7000);
        Engine engine = Engine.getInstance();
        engine.queueKey(53, 0);
        waitFor(0, 3000);
        assertTrue(engine.screen.find(2) != null);
    }
}
