/*
 * Plays VineGame levels through one shared instance, stepping game.update in 17 ms frames that
 * also sleep 17 ms because the game reads the real clock. play() starts a level and presses on
 * until phase 0, and spawnAtPlayer places an actor at the player's centre. The tests then force
 * fields such as health, charge and rootY to drive climbing, damage, power-ups, weapons, practice
 * and the endless mode. The phone boots once, and before each test the expert, arcade and debug
 * flags are cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    /**
     * Shared by every test; the level state it drives lives in VineGame's static fields.
     */
    static VineGame game = new VineGame();

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Before
    public void story() {
        VineGame.expertMode = false;
        VineGame.arcadeMode = false;
        VineGame.debugEnabled = false;
    }

    /** One game frame of about 17 ms, as the game's clock is the real one. */
    static int frame() {
        // An interruption is ignored; the update still reports 17 ms.
        try {
            Thread.sleep(17);
        } catch (InterruptedException e) {
        }
        return game.update(17);
    }

    /** Starts a level and runs to its play phase, past the practice tip. */
    static void play(int level) {
        VineGame.currentLevel = level;
        game.startLevel();
        VineGame.loadGame(0);
        frame();
        // There is no frame cap here, so the level must reach phase 0 through this key.
        while (VineGame.phase != 0) {
            VineGame.keyEvent(1, 3);
            frame();
        }
        frame();
    }

    static Actor spawnAtPlayer(int type) {
        // Half the player's width and height, by shift, are added to its corner, so for a width of
        // 30 the actor appears at playerX + 15.
        return ActorManager.spawn(type, VineGame.playerX + (VineGame.playerWidth >> 1), VineGame.playerY + (VineGame.playerHeight >> 1));
    }

    @Test
    public void everyLevelCanBeClimbedToItsGoal() {
        // Climbs each level from 0 to 42 without frames. Each swing is fully charged, moves the
        // root to the tip that World.computeTip gives for the angle, length and curl, and takes
        // the next angle. The climb ends within 5 of the goal or after 300 swings.
        for (int level = 0; level <= 42; level++) {
            // Level 42 runs in expert mode, where the goal is not expected to be reached, so only
            // a first swing is asserted for it.
            VineGame.expertMode = level == 42;
            VineGame.currentLevel = level;
            game.startLevel();
            // Smaller y is higher, so the goal must lie above the start.
            assertTrue(VineGame.goalY < VineGame.startY);
            int swings = 0;
            while (VineGame.rootY > VineGame.goalY + 5 && swings < 300) {
                VineGame.charge = VineGame.chargeTime;
                int length = VineGame.vineLength();
                World.computeTip(VineGame.rootX, VineGame.rootY, VineGame.vineAngle, length, VineGame.curlRate());
                VineGame.rootX = World.tipX;
                VineGame.rootY = World.tipY;
                VineGame.swingCount++;
                VineGame.vineAngle = VineGame.nextAngle(length, VineGame.vineAngle);
                swings++;
            }
            assertTrue("level " + level, level == 42 ? swings > 0 : swings < 300);
        }
    }

    @Test
    public void shootingClimbsToTheGoalAndGivesResults() {
        play(1);
        int startY = VineGame.rootY;
        // Each frame refills health and charge and presses 5 to shoot, for at most 2000 frames;
        // phase 2 is then the goal's results, with a score and the next level unlocked.
        for (int i = 0; i < 2000 && VineGame.phase == 0; i++) {
            VineGame.health = 65536;
            VineGame.charge = VineGame.chargeTime;
            VineGame.keyEvent(53, 0);
            frame();
        }
        assertEquals(2, VineGame.phase);
        assertTrue(VineGame.rootY < startY);
        assertTrue(VineGame.levelScores[1] > 0);
        assertTrue(VineGame.unlockedLevel >= 2);
        // keyEvent(1, 3) moves past the results, and within 200 frames phase 4 holds a menu.
        VineGame.keyEvent(1, 3);
        for (int i = 0; i < 200 && VineGame.phase != 4; i++) {
            frame();
        }
        assertEquals(4, VineGame.phase);
        assertNotNull(VineGame.menu);
    }

    @Test
    public void harmfulActorsHurtUntilTheFall() {
        play(2);
        VineGame.health = 65536;
        // A type 1 actor on the player hurts it on the next frame and gets flag 16.
        Actor enemy = spawnAtPlayer(1);
        frame();
        assertTrue(VineGame.health < 65536);
        assertTrue((enemy.flags & 16) != 0);
        // With health at 100, a type 2 actor ends the play within 10 frames, in phase 5 or 1.
        VineGame.health = 100;
        spawnAtPlayer(2);
        for (int i = 0; i < 10 && VineGame.phase == 0; i++) {
            frame();
        }
        assertTrue(VineGame.phase == 5 || VineGame.phase == 1);
        // The first fall explains itself once, then the retry menu restarts the level.
        int result = 0;
        for (int i = 0; i < 400 && result == 0; i++) {
            // Phase 5 takes keyEvent(1, 3) and any other phase gets key 23, until a frame returns
            // nonzero; 7, with the same current level, is the restart.
            VineGame.keyEvent(VineGame.phase == 5 ? 1 : 23, 3);
            result = frame();
        }
        assertEquals(7, result);
        assertEquals(2, VineGame.currentLevel);
    }

    @Test
    public void powerUpsAreTakenOnTouch() {
        play(2);
        // Touching a type 23 actor sets powerUp to 1.
        spawnAtPlayer(23);
        frame();
        assertEquals(1, VineGame.powerUp);
        // Touching type 22 clears flag 1 of an enemy placed 200 across and 100 up from the player.
        Actor enemy = ActorManager.spawn(3, VineGame.playerX + 200, VineGame.playerY - 100);
        spawnAtPlayer(22);
        frame();
        assertEquals(0, enemy.flags & 1);
        VineGame.health = 1000;
        // After type 24 is taken, a type 1 actor on the player leaves health at 1000.
        spawnAtPlayer(24);
        frame();
        spawnAtPlayer(1);
        frame();
        assertEquals(1000, VineGame.health);
    }

    @Test
    public void weaponsGrabEnemiesAndKillThem() {
        // Slot 0 of the loadout holds weapon 0 before the level starts.
        VineGame.loadout[0] = 0;
        play(2);
        VineGame.health = 30000;
        // The first weapon fires once the charge passes its threshold, at the vine's tip.
        VineGame.charge = VineGame.chargeTime - 20;
        Actor enemy = null;
        for (int i = 0; i < 40; i++) {
            // A nonzero weaponSlots[0] marks the shot, and [1] and [2] give its position; the
            // enemy is placed 35 to its right, once only.
            if (enemy == null && VineGame.weaponSlots[0] != 0) {
                enemy = ActorManager.spawn(4, VineGame.weaponSlots[1] + 35, VineGame.weaponSlots[2]);
            }
            frame();
        }
        assertNotNull(enemy);
        // Killing the enemy raises health above 30000, and the enemy is no longer among
        // ActorManager's actors.
        assertTrue(VineGame.health > 30000);
        for (int i = 0; i < ActorManager.count(); i++) {
            assertTrue(ActorManager.actors()[i] != enemy);
        }
    }

    @Test
    public void practiceLeavesOutEnemiesAndChainsLevels() {
        // In practice (arcadeMode) the level holds no enemy or special actors.
        VineGame.arcadeMode = true;
        play(1);
        Actor[] actors = ActorManager.actors();
        for (int i = 0; i < ActorManager.count(); i++) {
            assertTrue(!Actor.isEnemy(actors[i].type) && !Actor.isSpecial(actors[i].type));
        }
        // Placing the root 100 above the goal reaches phase 2 within 100 frames.
        VineGame.rootY = VineGame.goalY - 100;
        for (int i = 0; i < 100 && VineGame.phase != 2; i++) {
            frame();
        }
        assertEquals(2, VineGame.phase);
        for (int i = 0; i < 30; i++) {
            frame();
        }
        VineGame.keyEvent(1, 3);
        int result = 0;
        for (int i = 0; i < 30 && result == 0; i++) {
            result = frame();
        }
        // After the results, a frame returns 8 with currentLevel at 2, so practice goes on to the
        // next level.
        assertEquals(8, result);
        assertEquals(2, VineGame.currentLevel);
    }

    @Test
    public void endlessRecyclesAnchorsAboveThePlayer() {
        VineGame.expertMode = true;
        play(42);
        // anchors holds 100 groups of four ints, where a first int of Integer.MIN_VALUE marks a
        // blank group and the second is y; the largest y is the lowest anchor.
        int lowest = Integer.MIN_VALUE;
        for (int a = 0; a < 400; a += 4) {
            if (VineGame.anchors[a] != Integer.MIN_VALUE) {
                lowest = Math.max(lowest, VineGame.anchors[a + 1]);
            }
        }
        // Moving the root 2000 above the lowest anchor, with the camera snapped to it each frame,
        // makes the game recycle anchors. Afterwards every anchor lies at most viewHeight + 140
        // below cameraY.
        VineGame.rootY = lowest - 2000;
        VineGame.health = 65536;
        for (int i = 0; i < 40; i++) {
            World.snapCamera(VineGame.rootX, VineGame.rootY, 120, 160);
            frame();
        }
        for (int a = 0; a < 400; a += 4) {
            if (VineGame.anchors[a] != Integer.MIN_VALUE) {
                assertTrue(VineGame.anchors[a + 1] - World.cameraY <= World.viewHeight + 140);
            }
        }
        assertTrue(VineGame.score(false) > 0);
    }

    /** An endless climb of at least this height, ended by a harmful actor: its results' record row. */
    static TextWrapper.Row endlessRecordRow(int height) {
        VineGame.expertMode = true;
        play(42);
        // Shoots until score(false) reaches the height or 2000 frames pass; then a type 2 actor
        // with health at 100 ends the climb.
        for (int i = 0; i < 2000 && VineGame.score(false) < height; i++) {
            VineGame.health = 65536;
            VineGame.charge = VineGame.chargeTime;
            VineGame.keyEvent(53, 0);
            frame();
        }
        VineGame.health = 100;
        spawnAtPlayer(2);
        for (int i = 0; i < 400 && VineGame.phase != 4; i++) {
            // New achievements each take an OK before the results.
            if (VineGame.phase == 6) {
                VineGame.keyEvent(1, 3);
            }
            frame();
        }
        assertEquals(4, VineGame.phase);
        // Entry 3 of the results menu is the record row, or null when there is none.
        return VineGame.menu.find(3);
    }

    @Test
    public void aLowerEndlessClimbShowsNoRecord() {
        // With height 0 the loop ends before any shot, so the second climb stays below the first
        // one's record and shows no record row.
        assertNotNull(endlessRecordRow(5));
        assertNull(endlessRecordRow(0));
    }
}
