/*
 * Drives the menus through Phone: it chooses entries by id, presses keys, runs real-time frames
 * and checks engine.state. The engine boots once to the main menu and is shared by every test, and
 * toMainMenu returns there through gotoState(0). Helpers reach the intro and practice. Two more
 * let the engine's own frame loop run across a host pause and resume, by clearing engine.paused
 * and then setting it again, so a test can check what state survives the interruption.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static Engine engine;

    @BeforeClass
    public static void boot() throws Exception {
        engine = Phone.start();
        Phone.toMainMenu();
    }

    static void toMainMenu() {
        engine.gotoState(0);
        // Two 20 ms frames let the main menu appear before the next choice.
        Phone.run(40);
    }

    /** Chooses Story on a record that has not seen the intro. */
    static void playIntro() {
        VineGame.introSeen = false;
        toMainMenu();
        Phone.choose(2);
        assertEquals(32, engine.state);
    }

    /** Starts practice past the one-time prompt and the practice tip. */
    static void playPractice() {
        // Marking the prompt as shown keeps practice from stopping at it.
        VineGame.promptShown = true;
        toMainMenu();
        Phone.choose(3);
        Phone.press(-6);
        Phone.run(100);
        if (VineGame.phase == 8) {
            // The practice tip takes its OK after a second.
            Phone.press(-6);
            Phone.run(1200);
        }
        assertEquals(26, engine.state);
        assertEquals(0, VineGame.phase);
    }

    @Test
    public void mainMenuEntriesLeadToTheirScreensAndBack() {
        toMainMenu();
        // Endless waits for level 42 or the cheat.
        assertTrue(engine.screen.find(4).disabled);
        // Pairs of entry id and the state it leads to, each chosen from a fresh main menu.
        int[][] paths = {{5, 36}, {7, 4}, {10, 7}, {11, 8}, {13, 3}};
        for (int i = 0; i < paths.length; i++) {
            toMainMenu();
            Phone.choose(paths[i][0]);
            assertEquals(paths[i][1], engine.state);
        }
        // -7 leaves the last of those screens back to the main menu.
        Phone.press(-7);
        assertEquals(0, engine.state);
        // Entry 5 followed by -6 also ends at the main menu.
        Phone.choose(5);
        Phone.press(-6);
        Phone.run(100);
        assertEquals(0, engine.state);
    }

    @Test
    public void soundOptionSwitchesAndIsShownAgain() {
        toMainMenu();
        Phone.choose(7);
        int before = GameUtil.getMusicMode();
        // Music mode 0 shows selection 0 and any other mode shows 1; the 6 key turns 0 into 3 and
        // any other mode into 0, and reopening the options shows the new selection.
        assertEquals(before == 0 ? 0 : 1, engine.screen.getSelection(0));
        Phone.press(54);
        assertEquals(before == 0 ? 3 : 0, GameUtil.getMusicMode());
        Phone.press(-7);
        Phone.choose(7);
        assertEquals(before == 0 ? 1 : 0, engine.screen.getSelection(0));
    }

    @Test
    public void storyPlaysTheIntroOnceThenTheMap() {
        playIntro();
        VineGame.introSeen = true;
        toMainMenu();
        Phone.choose(2);
        assertEquals(31, engine.state);
    }

    @Test
    public void practiceShowsTheOneTimePromptOnlyOnce() {
        VineGame.promptShown = false;
        for (int round = 0; round < 2; round++) {
            toMainMenu();
            Phone.choose(3);
            assertEquals(17, engine.state);
            assertTrue(VineGame.arcadeMode);
            Phone.press(-6);
            // The first round shows the prompt as state 65538, which a second -6 passes; the
            // second round goes straight to 26.
            assertEquals(round == 0 ? 65538 : 26, engine.state);
            if (round == 0) {
                Phone.press(-6);
                assertEquals(26, engine.state);
            }
        }
    }

    @Test
    public void pauseMenuResumesRestartsAndLeavesWithASave() {
        playPractice();
        // -6 during play opens the pause menu, state 10, and entry 0 resumes it.
        Phone.press(-6);
        Phone.run(40);
        assertEquals(10, engine.state);
        Phone.choose(0);
        assertEquals(26, engine.state);

        // Outside practice, entry 4 restarts the level: back to 26 with stateTime restarted below
        // 5000.
        VineGame.arcadeMode = false;
        engine.gotoState(10);
        VineGame.stateTime = 5000;
        Phone.choose(4);
        assertEquals(26, engine.state);
        assertTrue(VineGame.stateTime < 5000);

        // Entry 5 asks in state 42. The record is first overwritten with one byte, so answering 0
        // must write a full save back before the main menu.
        engine.gotoState(10);
        Phone.choose(5);
        assertEquals(42, engine.state);
        GameUtil.saveBytes("VineRS", new byte[1], 0);
        VineGame.worldsVisited = 1234;
        Phone.choose(0);
        assertEquals(0, engine.state);
        assertTrue(GameUtil.loadBytes("VineRS").length > 1);
    }

    /** Minimises and restores the phone as the host does, with the game's frame loop running. */
    static void interrupt() throws Exception {
        engine.paused = false;
        Thread.sleep(100);
        engine.pauseApp();
        Thread.sleep(200);
        engine.startApp();
        Thread.sleep(400);
        assertFalse(engine.paused);
    }

    /** Presses a key while the frame loop runs, then hands the frames back to the test. */
    static void pressLive(int code) throws Exception {
        // Press and release are queued for the running loop, and 400 ms lets it take both.
        engine.queueKey(code, 0);
        engine.queueKey(code, 1);
        Thread.sleep(400);
        engine.paused = true;
        Thread.sleep(100);
    }

    @Test
    public void interruptingTheMidletKeepsTheQuestionAndBringsThePauseMenu() throws Exception {
        toMainMenu();
        Phone.choose(7);
        // Entry 4 of the options opens the question in state 1.
        Phone.choose(4);
        assertEquals(1, engine.state);
        VineGame.unlockedLevel = 7;
        // After the interruption the question is still shown, and the 2 key leaves the record
        // unchanged at 7.
        interrupt();
        pressLive(50);
        assertEquals(1, engine.state);
        assertEquals(7, VineGame.unlockedLevel);

        playPractice();
        // Interrupting play brings the pause menu, and 5 resumes.
        interrupt();
        assertEquals(10, engine.state);
        pressLive(53);
        assertEquals(26, engine.state);

        // The intro behaves the same: the pause menu, then 5 returns to state 32.
        playIntro();
        interrupt();
        assertEquals(10, engine.state);
        pressLive(53);
        assertEquals(32, engine.state);
    }
}
