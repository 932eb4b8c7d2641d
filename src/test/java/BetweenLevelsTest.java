/*
 * Tests the screens between levels: the saved record, the map, the shop, the world story and the
 * achievements. Each test sets VineGame's static fields directly, feeds key events and calls that
 * screen's update with a 20 ms step. The tests read a return of 0 as staying on the screen and
 * check the other value when it leaves. The phone boots once for the class. Before each test the
 * debug, expert and arcade flags are cleared and a reset record is saved, so every test starts
 * from the same record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BetweenLevelsTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Before
    public void freshRecord() {
        VineGame.debugEnabled = false;
        VineGame.expertMode = false;
        VineGame.arcadeMode = false;
        VineGame.resetSave();
        VineGame.save();
    }

    /**
     * One 20 ms map frame, whose return the tests compare with 0 or the value of the screen that
     * follows.
     */
    static int mapFrame() {
        return VineGame.updateMap(20);
    }

    @Test
    public void recordIsReadBackAtTheNextStartAndResetClearsIt() {
        VineGame.unlockedLevel = 7;
        VineGame.levelScores[3] = 77;
        VineGame.loadout[2] = 4;
        VineGame.save();
        VineGame.unlockedLevel = 0;
        VineGame.levelScores[3] = 0;
        // loadStep(1) reads the record back, so the fields zeroed just above must come back from
        // the save.
        VineGame.loadStep(1);
        assertEquals(7, VineGame.unlockedLevel);
        assertEquals(77, VineGame.levelScores[3]);
        assertEquals(4, VineGame.loadout[2]);
        // State 1 is the question that the options' entry 4 opens, and entry 0 answers it; the
        // reload after it finds the cleared record.
        Phone.engine.gotoState(1);
        Phone.choose(0);
        VineGame.loadStep(1);
        assertEquals(0, VineGame.unlockedLevel);
        assertEquals(0, VineGame.levelScores[3]);
    }

    @Test
    public void mapMovesRefusesLockedLevelsAndShowsAStoryFirst() {
        VineGame.unlockedLevel = 2;
        VineGame.enterMap();
        assertEquals(2, VineGame.mapLevel);
        mapFrame();
        // The 2 key moves the cursor to level 3, past the unlocked level; the move itself is
        // allowed.
        VineGame.keyEvent(50, 0);
        mapFrame();
        assertEquals(3, VineGame.mapLevel);
        // Choosing the locked level is refused: the frame returns 0 and blockedLevel keeps the
        // level that was refused.
        VineGame.keyEvent(53, 0);
        assertEquals(0, mapFrame());
        assertEquals(3, VineGame.blockedLevel);
        // The 8 key brings the cursor back to the unlocked level 2.
        VineGame.keyEvent(56, 0);
        mapFrame();
        // Level 2 has a story: the first choice shows it, the next plays.
        VineGame.keyEvent(53, 0);
        assertEquals(0, mapFrame());
        assertTrue(VineGame.storyTime != 0);
        assertNotNull(World.storyImage);
        VineGame.keyEvent(53, 0);
        // The second choice leaves the map with 4 and makes level 2 the current level.
        assertEquals(4, mapFrame());
        assertEquals(2, VineGame.currentLevel);
        // The 6 key, with the story time cleared, moves the map on to world 1.
        VineGame.keyEvent(54, 0);
        VineGame.storyTime = 0;
        mapFrame();
        assertEquals(1, VineGame.mapWorld);
    }

    /**
     * A key of 0 sends nothing, so the frame runs without input.
     */
    static int shop(int key) {
        if (key != 0) {
            VineGame.keyEvent(key, 0);
        }
        return VineGame.updateShop(20);
    }

    /**
     * Presses 6 until the item is selected, with no step limit, so the item must be reachable by
     * that key.
     */
    static void select(int item) {
        while (VineGame.shopSelection != item) {
            shop(54);
        }
    }

    @Test
    public void shopBuysAimsSellsResetsAndLeaves() {
        VineGame.unlockedLevel = 10;
        VineGame.skipIntro = true;
        VineGame.introDone = true;
        VineGame.loadShop(0);
        VineGame.enterShop();
        // Tips show once each and are closed with 5.
        for (int i = 0; i < 5; i++) {
            shop(0);
            if (VineGame.shopMode == 2) {
                shop(53);
            }
        }
        assertEquals(0, VineGame.shopMode);
        int budget = VineGame.budget;
        int old = VineGame.loadout[0];
        // Missiles are aimed before they are bought, and replacing an item costs the difference.
        select(2);
        int cost = VineGame.itemCost;
        // Rows of weaponStats are one past the loadout value: item 2 is row 3 and the old weapon
        // is row old + 1, and column 4 is the price, so replacing costs the difference of the two
        // prices.
        assertEquals(GameData.weaponStats[3][4] - GameData.weaponStats[old + 1][4], cost);
        shop(53);
        // Mode 1 is aiming; one press of 4 and then 5 buys the missile at an angle of 15.
        assertEquals(1, VineGame.shopMode);
        shop(52);
        shop(53);
        assertEquals(0, VineGame.shopMode);
        assertEquals(2, VineGame.loadout[0]);
        assertEquals(15, VineGame.loadoutAngles[0]);
        assertEquals(budget - cost, VineGame.budget);
        // Selling gives the price back.
        select(7);
        shop(53);
        assertEquals(-1, VineGame.loadout[0]);
        // Selling returns the whole row 3 price, not the difference that was paid.
        assertEquals(budget - cost + GameData.weaponStats[3][4], VineGame.budget);
        // Reset asks, then brings the world's loadout back.
        select(8);
        shop(53);
        // Mode 3 is the reset question, and the second 5 answers it.
        assertEquals(3, VineGame.shopMode);
        shop(53);
        assertEquals(old, VineGame.loadout[0]);
        // An empty loadout asks before leaving.
        for (int slot = 0; slot < 6; slot++) {
            VineGame.loadout[slot] = -1;
        }
        // With every slot at -1, the leave request reaches mode 4 after two frames; 5 then leaves
        // the shop with 8.
        VineGame.keyEvent(10, 3);
        shop(0);
        shop(0);
        assertEquals(4, VineGame.shopMode);
        assertEquals(8, shop(53));
    }

    @Test
    public void worldStoryShowsTheWorldThenContinues() {
        VineGame.currentLevel = 5;
        new VineGame().startLevel();
        // Level 5 lies in world index 1.
        assertEquals(1, VineGame.worldIndex);
        VineGame.loadWorldStory(0);
        VineGame.enterWorldStory();
        // Each of two key events keeps the screen (0) and moves endingStep on by one.
        for (int i = 0; i < 2; i++) {
            VineGame.keyEvent(14, 3);
            assertEquals(0, VineGame.updateWorldStory(20));
            assertEquals(i + 1, VineGame.endingStep);
        }
        // keyEvent(1, 3) then leaves the world story with 6.
        VineGame.keyEvent(1, 3);
        assertEquals(6, VineGame.updateWorldStory(20));
    }

    @Test
    public void achievementsBrowseAllTwentyFiveAndWrap() {
        // Each frame shows one achievement in the menu's last row; 25 presses of 6 go all the way
        // round to the first again.
        VineGame.loadAchievements(0);
        VineGame.softkeysDirty = true;
        VineGame.updateAchievements(20);
        String first = ((TextWrapper.Row) VineGame.menu.rows.lastElement()).text;
        VineGame.keyEvent(54, 0);
        VineGame.updateAchievements(20);
        assertFalse(first.equals(((TextWrapper.Row) VineGame.menu.rows.lastElement()).text));
        for (int i = 1; i < 25; i++) {
            VineGame.keyEvent(54, 0);
            VineGame.updateAchievements(20);
        }
        assertEquals(first, ((TextWrapper.Row) VineGame.menu.rows.lastElement()).text);
        // keyEvent(5, 3) leaves the achievements with 3.
        VineGame.keyEvent(5, 3);
        assertEquals(3, VineGame.updateAchievements(20));
    }
}
