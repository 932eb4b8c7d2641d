/*
 * Paints the intro and ending scenes into a 240 by 320 off-screen image and checks where each
 * leads and that having seen it is saved. The intro is stepped through a minute in 1.5 s updates,
 * each one painted; the ending is painted, then left with 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneTest {
    static Engine engine;
    static Graphics graphics;

    @BeforeClass
    public static void boot() throws Exception {
        engine = Phone.start();
        Phone.toMainMenu();
        graphics = Image.createImage(240, 320).getGraphics();
    }

    @Test
    public void introPlaysItsStagesAndLeadsToTheFirstLevelOnce() {
        VineGame.introSeen = false;
        Phone.choose(2);
        assertEquals(32, engine.state);
        // Every stage draws, up to the end of the minute.
        for (int t = 0; t < 60000; t += 1500) {
            TreeScene.update(1500);
            // nextScene is cleared after each update, so the loop keeps stepping and painting
            // stages rather than acting on a scene change.
            TreeScene.nextScene = 0;
            engine.controller.paintState(32, graphics);
        }
        Phone.press(53);
        Phone.run(1800);
        assertEquals(26, engine.state);
        assertEquals(0, VineGame.currentLevel);
        VineGame.introSeen = false;
        // loadStep(1) reloads the save, which must bring introSeen back true; Story then opens the
        // map (31).
        VineGame.loadStep(1);
        assertTrue(VineGame.introSeen);
        engine.gotoState(0);
        Phone.run(40);
        Phone.choose(2);
        assertEquals(31, engine.state);
    }

    @Test
    public void endingTypesItsTextShowsItsBadgeAndLeaves() {
        VineGame.endingSeen = false;
        engine.gotoState(35);
        Phone.run(300);
        engine.controller.paintState(35, graphics);
        Phone.press(53);
        Phone.run(600);
        engine.controller.paintState(35, graphics);
        assertEquals(35, engine.state);
        // The second 5 leaves the ending for the main menu.
        Phone.press(53);
        Phone.run(300);
        assertEquals(0, engine.state);
        VineGame.endingSeen = false;
        VineGame.loadStep(1);
        assertTrue(VineGame.endingSeen);
    }
}
