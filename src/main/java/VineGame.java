/*
 * Runs a vertical climbing game: a vine grows from a root point as it charges, firing moves the
 * root to the vine's tip, and weapons released along the way grab or hit actors. The same class
 * also drives the level map, the world stories, the achievement browser and the weapon shop. All
 * state is static and shared by these screens. startLevel decodes one level from a packed
 * big-endian resource into flat int tables (groups, anchors, paths, spawners). update then
 * advances the current phase once per tick, and a nextPhase or pendingCommand set during one tick
 * takes effect on the next. Progress and loadout persist through save and loadSave, which read and
 * write the fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VineGame {
    /**
     * Per vine style (0 to 6), the turn that nextAngle adds or subtracts after each shot. Angles
     * use 1024 units per full turn, the scale that setupShots converts degrees into.
     */
    private static int[] swingOffsets = {-102, -25, 204, 230, 76, -307, 51};
    /**
     * Per vine style, the size of the curl that curlRate returns; curlRate picks the sign from
     * swingCount, and World.computeTip and tipAngle use the value to bend the vine.
     */
    private static int[] curlRates = {13, 16, 12, 13, 2, 2, 8};
    /**
     * Per vine style, the length in pixels the vine reaches at full charge; resetVine copies the
     * entry into maxVineLength.
     */
    private static int[] vineLengths = {150, 130, 125, 125, 125, 125, 150};
    /**
     * Per vine style, the milliseconds a full charge takes. Every reader scales it by 8/10 in
     * arcade mode, so style 0 takes 2400 ms normally and 2400 * 8 / 10 = 1920 ms in arcade.
     */
    private static int[] chargeTimes = {2400, 2200, 1900, 1800, 2100, 1800, 1900};
    /**
     * Text ids for the world story screen. updateWorldStory uses index worldIndex - 1 for the
     * title and 6 + worldIndex - 1 for the footer.
     */
    private static int[] worldTextIds = {191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202};
    public static boolean introSeen;
    public static boolean endingSeen;
    public static int worldsVisited;
    private static boolean levelLoaded;
    /**
     * False after every screen change. draw sets it on its next call and only draws the game once
     * it is true and no phase change is pending.
     */
    public static boolean screenReady;
    /**
     * Mode switches. Expert plays level index 42, is scored by height and uses a fixed weapon
     * schedule. Arcade plays levels in sequence, carries health over between levels, and places no
     * weapons because addWeapon returns early.
     */
    public static boolean expertMode;
    public static boolean arcadeMode;
    private static int bestExpert;
    private static int previousBestExpert;
    private static int bestArcade;
    private static int previousBestArcade;
    public static long nowMs;
    /**
     * Wall-clock time of the last processed tick. update measures the gap from it, and resetClock
     * sets it to now so that a pause does not count as game time.
     */
    private static long lastTickMs;
    private static int frameDelta;
    /**
     * Milliseconds spent in the current phase or screen. Most confirm handlers wait until it
     * passes 1500 ms, so a key still held from the previous screen is not taken as a confirm.
     */
    public static int stateTime;
    private static boolean godMode;
    /**
     * Bitmask of keys pressed and not yet consumed, as set in keyEvent: 1 = key 4, 2 = key 6, 4 =
     * key 2, 8 = key 8, 16 = key 5, 32 = key 0, 64 = star. Each handler clears the bits it acts
     * on.
     */
    private static int pressedKeys;
    private static int heldKeys;
    /**
     * Set when fire is pressed while the vine is 30 pixels or shorter. The playing phase fires it
     * as soon as the vine is long enough, unless clearInput drops it first.
     */
    private static boolean shotQueued;
    private static int shotCount;
    /**
     * Softkey command delivered by keyEvent, -1 for none. The next update or screen handler copies
     * it into command and clears it, so a command takes effect one tick after it arrives.
     */
    private static int pendingCommand = -1;
    private static int command = -1;
    /**
     * Turns on the star, 0 and 2 debug keys, the on-screen difficulty readout, a shop budget of
     * 9999, full stars on every clear, and skipping save.
     */
    public static boolean debugEnabled;
    private static boolean showDebugInfo;
    public static String levelLabel;
    /**
     * Set when the softkeys must be rebuilt; each screen's update rebuilds them on its next call
     * and clears the flag.
     */
    public static boolean softkeysDirty;
    /**
     * Whether the continue softkey is showing: on the cleared-level screen after 4000 ms, and on
     * the world story after its wait.
     */
    private static boolean continueReady;
    private static int kills;
    private static int elapsedMs;
    public static Font labelFont;
    public static TextRenderer titlePainter;
    public static TextRenderer bodyPainter;
    public static TextRenderer lightPainter;
    public static boolean introDone;
    /**
     * Set once the shop intro has been passed. From then on the shop shows the full editor and its
     * tips, and reaching a new world changes slot 0 instead of resetting the whole loadout.
     */
    public static boolean skipIntro;
    private static boolean shopTipPending;
    private static boolean slotTipPending;
    private static boolean budgetTipPending;
    private static boolean upgradeTipPending;
    /**
     * Which shop tip is open: 1 shop, 2 slot, 3 budget, 4 upgrade. Closing the tip clears the
     * matching pending flag and saves, so each tip is shown only once.
     */
    private static int activeTip;
    /**
     * When set, the next resetShop replaces the loadout with the default loadout for the world of
     * currentLevel.
     */
    public static boolean resetLoadout;
    /**
     * Shop cursor: 0 to 6 select a weapon item, 7 sells the weapon in the current slot, 8 resets
     * the loadout, 9 leaves. Left and right wrap over 0 to 9.
     */
    public static int shopSelection;
    public static int shopSlot;
    public static int budget;
    public static int itemCost;
    /**
     * Shop mode: 0 browsing, 1 aiming a weapon before buying it, 2 a tip panel is open, 3
     * confirming a loadout reset, 4 confirming a start with no weapons.
     */
    public static int shopMode;
    public static int aimAngle;
    /**
     * Loadout item per slot, -1 for empty; weaponType maps an item to its weapon kind by adding
     * one. The shop cursor moves over slots 0 to 4, while save and setupShots cover all six.
     */
    public static int[] loadout;
    /**
     * Aim per slot in degrees, 0 to 359. setupShots turns it into 1024-per-turn units measured
     * from -90 degrees.
     */
    public static int[] loadoutAngles;
    /**
     * Countdowns in ms for the buy flash and the confirm highlight, lowered each shop frame.
     */
    public static int buyFlashTimer;
    public static int confirmTimer;
    /**
     * Best score, best star count (0 to 4) and whether the level was cleared within par, one entry
     * for each of the 42 levels; all three are saved.
     */
    public static int[] levelScores = new int[42];
    public static byte[] levelStars = new byte[42];
    private static boolean[] fastClears = new boolean[42];
    /**
     * Highest level index the player may start. Clearing the furthest level raises it. A value of
     * 42 means every level is done, and the map and shop clamp that to 41.
     */
    public static int unlockedLevel;
    /**
     * Level being played: 0 to 41 in normal and arcade play, forced to 42 in expert mode.
     */
    public static int currentLevel;
    public static int worldIndex;
    public static final byte[][] stageData;
    public static int levelInWorld;
    public static int worldSize;
    public static int mapLevel;
    public static int mapWorld;
    /**
     * Vine style 0 to 6. It is set from the world when the start record is read (always 0 in
     * expert) and indexes the four per-style tables above.
     */
    public static int vineStyle;
    private static int lastTrailX;
    private static int lastTrailY;
    public static int sinceShot;
    private static int bannerDuration;
    public static boolean promptShown;
    private static boolean newWorldReached;
    /**
     * Play-screen phase: 0 playing, 1 retry prompt, 2 level cleared, 3 short pause leading to
     * achievements or results, 4 results, 5 first-death explanation, 6 new-achievement pages, 8
     * arcade introduction, 9 a prompt whose confirm starts the level.
     */
    public static int phase;
    /**
     * Phase requested for the next tick, -1 for none. update applies it before any other work,
     * which also zeroes stateTime, clears input and rebuilds the softkeys.
     */
    private static int nextPhase;
    public static int startX;
    public static int startY;
    /**
     * Player box around the vine tip, recomputed every playing tick. It is 10 by 10 pixels, or 30
     * by 30 while powerUp is 2.
     */
    public static int playerX;
    public static int playerY;
    public static int playerWidth;
    public static int playerHeight;
    /**
     * Index into the shot schedule of the next weapon to release during the current charge; firing
     * the vine sets it back to 0.
     */
    private static int weaponShot;
    private static int weaponsFired;
    /**
     * Kill combo in 16.16 fixed point. It starts at 65536000 (1000), and each kill lowers it by
     * 13107200 (200), keeping it between 200 and 1000.
     */
    private static int comboValue;
    /**
     * Whether addWeapon has already placed a weapon. It is cleared before each scheduled release;
     * while it is set, only kind 11 is accepted.
     */
    private static boolean weaponFired;
    /**
     * Next of the 15 weapon slots to write. addWeapon wraps it, so the oldest weapon is
     * overwritten.
     */
    private static int nextWeaponSlot;
    public static int[] weaponSlots;
    /**
     * Health in fixed point, with 65536 as full. A normal level starts at 22937, about 35 percent.
     * touchActor starts the death countdown when a hit would take it below zero.
     */
    public static int health;
    private static int recentDamage;
    /**
     * Counts down each playing tick, and once it is negative recentDamage is cleared. touchActor
     * sets it to 0 on every hit.
     */
    private static int damageCooldown;
    /**
     * -1 while alive. touchActor sets it to 0 when health runs out and killActor sets it back to
     * -1, so a kill before the next tick cancels the death.
     */
    private static int deathTimer;
    public static int[] anchors;
    /**
     * Offset in anchors of the anchor the player box touched this tick, -1 if none.
     */
    public static int touchedAnchor;
    /**
     * Active power-up: 1 and 3 each last 5000 ms, 2 (larger box and no damage) lasts 8000 ms, 0
     * means none. powerUpTimer counts it down.
     */
    public static int powerUp;
    public static int powerUpTimer;
    /**
     * Dynamic difficulty from 65 to 150, with 100 as neutral. Each clear outside expert adds 5 and
     * each death removes 10. In normal play it sets the extra starting health and how many harmful
     * actors groups spawn.
     */
    private static int difficulty;
    /**
     * Spawn count carried from group to group, so that difficulty scaling removes or adds whole
     * actors spread over several groups; see updateGroups.
     */
    private static int spawnRemainder;
    /**
     * Damaging touches this level, including those absorbed by powerUp 2. Reaching the goal with
     * zero earns achievement 17.
     */
    private static int hitsTaken;
    private static int pathCount;
    /**
     * Paths of 24 ints each. Point paths: 0 kind 0, 1 easing, 2 wait ms, 3 speed, 4 to 13 up to
     * five x,y points. Circling paths: 0 kind 1, 3 speed, 10 to 13 sway, 14 radius, 15 pulse. Both
     * kinds: 16 time (negative while waiting), 17 segment duration, 18 current point, 19 and 20
     * current position, 21 and 22 extent, 23 id.
     */
    private static int[] paths;
    /**
     * Maps a path id read from the level data (0 to 31) to the base offset of that path's entry in
     * paths.
     */
    public static int[] pathIndex;
    private static int spawnerCount;
    /**
     * Each spawner holds the y of its next spawn. That y rises by the spawner's interval each time
     * the camera's spawn line passes it.
     */
    private static int[] spawners;
    /**
     * A group whose type is 0 is free. Slots 6 to 9 hold the map columns in which the group's
     * actors are currently spawned, with Integer.MIN_VALUE for an unused slot.
     */
    private static int[] groups;
    /**
     * Largest path extent among groups that follow a path. updateGroups widens its column range by
     * it, so moving actors are spawned before they drift into view.
     */
    private static int maxPathWidth;
    private static int maxPathHeight;
    /**
     * Bonus pickup positions from the start record. When one is taken, collectBonuses sets both of
     * its coordinates to Integer.MAX_VALUE, which is what bonusesCollected counts.
     */
    public static int bonus1X;
    public static int bonus1Y;
    public static int bonus2X;
    public static int bonus2Y;
    public static int bonus3X;
    public static int bonus3Y;
    /**
     * The level ends once playerY is above this. It defaults to the map top, and expert mode uses
     * -30005.
     */
    public static int goalY;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Row count of the map. toWorldY measures rows against it, so the bottom row lands at y 0 and
     * the map lies at negative y.
     */
    private static int mapRows;
    /**
     * Level resource, loaded on first use and kept for later levels.
     */
    private static byte[] levelData;
    private static int trailTimer;
    private static int leafCount;
    private static int trailStep;
    /**
     * True while the player box overlaps an anchor, and charging then runs at half speed. It is
     * cleared each tick after input handling and set again by the anchor check.
     */
    private static boolean onAnchor;
    /**
     * Root of the vine in world pixels. Each shot moves it to the point at shot length along the
     * curved vine.
     */
    public static int rootX;
    public static int rootY;
    /**
     * Direction of the vine in 1024-per-turn units; nextAngle changes it after each shot.
     */
    public static int vineAngle;
    /**
     * Milliseconds of charge since the last shot, capped at chargeTime; vineLength maps it to a
     * length.
     */
    public static int charge;
    /**
     * Shots fired this level. Its parity and low bits choose the curl sign and the direction of
     * the turn in curlRate and nextAngle.
     */
    public static int swingCount;
    private static int vineWidth;
    /**
     * Ring of 10 past shots, 8 ints each: angle, root x, root y, length, curl, width, a
     * touched-anchor mark, and an age in ms capped at 1024. startLevel writes -1 into the first
     * int of every entry.
     */
    public static int[] vineHistory;
    private static int historyIndex;
    private static int chargeLimit;
    public static int chargeTime;
    public static int maxVineLength;
    /**
     * Up to 20 homing missiles of 4 ints each: x and y in 16.16 fixed point (both
     * Integer.MIN_VALUE when the slot is free), heading shifted left 16, and kind. missileTargets
     * holds the target of entry m at index m / 4.
     */
    public static int[] missiles;
    private static Actor[] missileTargets;
    private static int missileCount;
    /**
     * Locked level the map cursor was confirmed on, and for how many ms updateMap keeps it marked.
     */
    public static int blockedLevel;
    public static int blockedTimer;
    /**
     * stateTime at the moment a map story opened, 0 while none is showing; it changes the map
     * softkeys and what input does.
     */
    public static int storyTime;
    public static int previousWorld;
    public static int worldSwitchTimer;
    /**
     * Bitmask of stories already shown; story s uses bit s + 1.
     */
    public static int storiesSeen;
    /**
     * Step of the world story screen: 0 first wait, 1 world text, 2 closing wait.
     */
    public static int endingStep;
    /**
     * Goal for each achievement id 0 to 24. addProgress raises progress by one per call until it
     * reaches the goal.
     */
    private static int[] achievementGoals;
    /**
     * Fifty text ids: entry id gives an achievement's name, and entry id + 25 gives its
     * description template.
     */
    private static final int[] achievementTextIds;
    private static int[] achievementProgress;
    /**
     * Bitmask of achievements completed since it was last cleared; phases 3 and 6 walk it to show
     * each one.
     */
    private static int newAchievements;
    private static int achievementCursor;
    public static int toastTimer;
    public static String toastText;
    /**
     * Bitmask of actor types that have damaged the player. Type t up to 9 uses bit t and other
     * types use bit 10 + (t - 30), so type 31 uses bit 11.
     */
    private static int touchedTypes;
    private static String[] achievementTexts;
    private static ScrollingText nameTicker;
    private static int achievementSelection;
    private static int arrowTimer;
    /**
     * Levels per world; the seven counts add up to 42.
     */
    public static final int[] worldLevelCounts = {5, 5, 6, 6, 6, 7, 7};
    /**
     * Shot schedule built by setupShots: release thresholds in 256ths of chargeTime in rising
     * order, the weapon kind for each, and its angle offset. The last entry has a threshold of
     * 1024, which charge never passes.
     */
    private static int[] shotCharges;
    private static int[] shotWeapons;
    private static int[] shotAngles;
    /**
     * Panel shown over the current screen. The message, results and achievement builders replace
     * it, and keyEvent forwards key events to it.
     */
    public static Menu menu;
    /**
     * Size of the current panel, set by each builder; drawShop and drawAchievements lay out around
     * it.
     */
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Banner state: 0 hidden, 1 appearing, 2 shown, 3 hiding. updateBanner moves 1 to 2 and 3 to 0
     * after 512 ms.
     */
    public static byte bannerState;
    private static int bannerTimer;
    private static boolean bannerReverse;
    public static int bannerOffset;
    /**
     * When set, updateBanner hides the banner after bannerDuration ms. Otherwise the banner stays
     * until the first shot hides it.
     */
    private static boolean bannerAuto;
    public static String bannerText;
    public static int bannerWidth;
    public static int bannerElapsed;
    /**
     * Flags set for the first time since newFlags was last zeroed; clearNewFlags removes them from
     * flags again.
     */
    private static int newFlags;
    /**
     * One-time hint and tutorial flags, saved with the rest of the progress.
     */
    private static int flags;

    static {
        stageData = new byte[][]{{2, 1, 4, 0, 4, 0, 0}, {6, 0, 1, 4, 0, 0, 0}, {2, 4, 0, 1, 4, 0, 0}, {2, 0, 1, 0, 4, 0, 0},
                {2, 0, 1, 0, 4, 0, 0}, {2, 0, 0, 4, 0, 0, 0}, {2, 0, 0, 4, 0, 0, 0}};
        weaponShot = 0;
        weaponsFired = 0;
        // 15 weapons of 7 ints: kind, x, y, age, direction, launched, hits
        weaponSlots = new int[105];
        // 100 anchors of 4 ints: x, y, width, height
        anchors = new int[400];
        // One base offset per path id, so ids in the level data must stay below 32.
        pathIndex = new int[32];
        // 5 spawners of 3 ints: type, interval, next y
        spawners = new int[15];
        // 150 groups of 13 ints: type, x, y, width, height, count, 4 columns, path, unused, direction
        groups = new int[1950];
        // 10 history entries of 8 ints.
        vineHistory = new int[80];
        // 20 missiles of 4 ints, each with one target slot in missileTargets.
        missiles = new int[80];
        missileTargets = new Actor[20];
        // One goal per achievement id; a goal of 1 completes on the first call.
        achievementGoals = new int[]{100, 150, 200, 250, 250, 250, 250, 250, 600, 1, 1, 1, 1, 3000, 100, 300, 1, 15, 1, 1, 1, 1, 1, 1,
                1};
        // The first 25 ids are names and the next 25 are descriptions, in the same id order.
        achievementTextIds = new int[]{63, 64, 70, 67, 65, 66, 68, 69, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86,
                87, 88, 89, 95, 92, 90, 91, 93, 94, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109,
                110, 111, 112};
        // Progress per achievement, saved and loaded with the record.
        achievementProgress = new int[25];
    }

    /**
     * Builds the three text painters from the small system font. The third draws in white
     * (0xFFFFFF) and the first two use colour 0. Platform.prepareFont runs before each painter is
     * built. If it throws IOException, the trace is printed and any painter not yet built stays
     * null.
     */
    public static void loadFonts() {
        try {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Platform.prepareFont(-1);
            titlePainter = new TextRenderer(font, 0, -1);
            Platform.prepareFont(-1);
            bodyPainter = new TextRenderer(font, 0, -1);
            Platform.prepareFont(-1);
            lightPainter = new TextRenderer(font, 16777215, -1);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The boot work: step 0 makes the painters, step 1 reads the saved record (after resetSave has
     * allocated the loadout that loadSave fills).
     */
    public static void loadStep(int step) {
        if (step == 0) {
            loadFonts();
        } else if (step == 1) {
            resetSave();
            loadSave();
        }
    }

    /**
     * Hides the toast and withdraws from flags every flag that setFlag added for the first time
     * since newFlags was last zeroed, so those one-time hints count as unseen again. startLevel
     * zeroes newFlags at each level start.
     */
    public static void clearNewFlags() {
        toastTimer = 0;
        flags &= ~newFlags;
        newFlags = 0;
    }

    /**
     * Resets all per-level state, then decodes level currentLevel into start position, spawners,
     * groups, anchors, paths, goal and bonuses, and snaps the camera to the start. The tables are
     * cleared before decoding because each record type fills the first free slot it finds. It
     * leaves nextPhase at 0, or at 8 for the arcade introduction, so update switches phase on the
     * next tick.
     */
    public final void startLevel() {
        screenReady = false;
        continueReady = false;
        command = -1;
        toastTimer = 0;
        // In arcade mode the mask of completed achievements carries from level to level and is
        // cleared only on level 1, so the pages shown at the end cover the whole run.
        if (!arcadeMode || currentLevel == 1) {
            newAchievements = 0;
        }
        // Expert always plays index 42, one past the normal levels; worldOf gives 5 for it and
        // levelInWorldOf gives 0.
        if (expertMode) {
            currentLevel = 42;
        }
        shotCount = 0;
        newFlags = 0;
        // The first arcade run shows an introduction. Phase 8 waits for a confirm and then sets
        // flag 512, so the introduction is not shown again.
        if (arcadeMode && !hasFlag(512) && currentLevel == 1) {
            showMessage(Platform.getText(144), Platform.getText(145), null, false, null, null);
            nextPhase = 8;
        } else {
            nextPhase = 0;
        }
        elapsedMs = 0;
        kills = 0;
        levelLoaded = false;
        sinceShot = 0;
        weaponShot = 0;
        weaponsFired = 0;
        spawnerCount = 0;
        for (int i = 0; i < spawners.length; i++) {
            spawners[i] = 0;
        }
        // Clears the 10 history entries and puts -1 in the first int of each.
        for (int i = 0; i < 80; i += 8) {
            for (int j = 0; j < 8; j++) {
                vineHistory[i + j] = 0;
            }
            vineHistory[i] = -1;
        }
        // -1 means no shot yet. The anchor check skips history marking until the first shot,
        // because -1 << 3 is negative.
        historyIndex = -1;
        rootX = startX;
        rootY = startY;
        charge = 0;
        swingCount = 0;
        // Arcade charges faster: for style 0, 2400 * 8 / 10 = 1920 ms instead of 2400.
        chargeTime = chargeTimes[vineStyle] * (arcadeMode ? 8 : 10) / 10;
        chargeLimit = chargeTimes[vineStyle] * (arcadeMode ? 8 : 10) / 10;
        vineAngle = 0;
        vineWidth = 1;
        onAnchor = false;
        trailTimer = 1;
        leafCount = 0;
        // Groups are zeroed (type 0 means free), and their four column slots are set to
        // Integer.MIN_VALUE, meaning the group is not spawned in any column.
        for (int i = 0; i < 1950; i += 13) {
            for (int j = 0; j < 13; j++) {
                groups[i + j] = 0;
            }
            for (int j = 0; j < 4; j++) {
                groups[i + 6 + j] = Integer.MIN_VALUE;
            }
        }
        // An anchor whose x is Integer.MIN_VALUE is free; the type 6 records fill these slots in
        // order.
        for (int i = 0; i < 400; i += 4) {
            for (int j = 0; j < 4; j++) {
                anchors[i + j] = 0;
            }
            anchors[i] = Integer.MIN_VALUE;
        }
        resetClock();
        // Full combo, 1000 in 16.16 fixed point.
        comboValue = 65536000;
        powerUp = 0;
        powerUpTimer = 0;
        // A missile is free when both x and y are Integer.MIN_VALUE.
        for (int i = 0; i < 80; i += 4) {
            for (int j = 0; j < 4; j++) {
                missiles[i + j] = 0;
            }
            missiles[i] = Integer.MIN_VALUE;
            missiles[i + 1] = Integer.MIN_VALUE;
            missiles[i + 3] = 0;
        }
        missileCount = 0;
        stateTime = 0;
        deathTimer = -1;
        // Arcade carries health over between levels and adds 6553, about a tenth of the 65536
        // maximum. Every other start sets 22937.
        if (arcadeMode && currentLevel != 1) {
            health += 6553;
        } else {
            health = 22937;
        }
        // Normal play below neutral difficulty gets extra health of (100 - difficulty) * 32768 /
        // 35. At the floor of 65 that is 32768, half of full health; at 99 it is 936.
        if (!expertMode && !arcadeMode && difficulty < 100) {
            int handicap = 35 - (difficulty - 65);
            health += (handicap << 15) / 35;
        }
        // Actors, vine, world and effects are reset before decoding, so nothing carries over from
        // the previous level.
        ActorManager.reset();
        resetVine();
        World.resetLevel();
        Effects.reset();
        spawnRemainder = 0;
        hitsTaken = 0;
        for (int i = 0; i < 105; i++) {
            weaponSlots[i] = 0;
        }
        nextWeaponSlot = 0;
        // The resource is loaded only once and kept in levelData.
        if (levelData == null) {
            levelData = Platform.loadResource(65537);
        }
        byte[] data = levelData;
        int level = currentLevel;
        goalY = Integer.MAX_VALUE;
        worldIndex = worldOf(level);
        levelInWorld = levelInWorldOf(level);
        worldSize = worldLevelCounts[worldIndex];
        // Tells World whether this level is the last one of its world.
        World.isLastInWorld = levelInWorld + 1 == worldSize;
        // Offset table: after one leading byte, four big-endian bytes per level give the distance
        // from that table entry to the level's record. For level 3 the entry sits at byte 13, and
        // the record starts at 13 plus the value read there.
        int offsetPos = 1 + (level << 2);
        int pos = offsetPos
                + (data[offsetPos + 3] & 0xff | (data[offsetPos + 2] & 0xff) << 8 | (data[offsetPos + 1] & 0xff) << 16 | (data[offsetPos] & 0xff) << 24);
        // Skips four bytes at the start of the record.
        pos += 4;
        // Map size in tiles, as two 16-bit big-endian values. Tiles are 32 pixels, so 10 columns
        // give a mapWidth of 320.
        int columns = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
        int rows;
        mapRows = rows = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
        mapWidth = columns << 5;
        mapHeight = rows << 5;
        int remainingPaths;
        // The path count is the sum of two signed bytes. Paths are filled from the highest slot
        // down as type 8 and 9 records arrive.
        pathCount = remainingPaths = data[pos++] + data[pos++];
        if (remainingPaths > 0) {
            // Every int starts as Integer.MIN_VALUE, which marks unused points of a point path and
            // so ends its point list.
            paths = new int[pathCount * 24];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = Integer.MIN_VALUE;
            }
            for (int i = 0; i < 32; i++) {
                pathIndex[i] = 0;
            }
        }
        // Number of records. Each begins with a type byte, and its field layout depends on the
        // type; an unknown type consumes only that byte.
        int entryCount = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
        for (int entry = 0; entry < entryCount; entry++) {
            switch (data[pos++]) {
                // Start record: start tile, initial angle and three bonus tiles. The start is
                // placed one row lower than stored.
                case 0:
                    {
                        startX = ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5;
                        startY = toWorldY(((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) + 1);
                        rootX = startX;
                        rootY = startY;
                        // Vine style follows the world: worlds 0 to 5 use styles 0, 3, 4, 6, 1 and
                        // 2, and later worlds use style 5. Expert always uses style 0.
                        if (expertMode) {
                            vineStyle = 0;
                        } else {
                            switch (worldIndex) {
                                case 0:
                                    vineStyle = 0;
                                    break;
                                case 1:
                                    vineStyle = 3;
                                    break;
                                case 2:
                                    vineStyle = 4;
                                    break;
                                case 3:
                                    vineStyle = 6;
                                    break;
                                case 4:
                                    vineStyle = 1;
                                    break;
                                case 5:
                                    vineStyle = 2;
                                    break;
                                default:
                                    vineStyle = 5;
                                    break;
                            }
                        }
                        // A 16-bit angle times 4 (shift left 10, then right 8), so a stored 64
                        // becomes 256, a quarter turn.
                        vineAngle = ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 10 >> 8;
                        bonus1X = ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5;
                        bonus1Y = toWorldY((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        bonus2X = ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5;
                        bonus2Y = toWorldY((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        bonus3X = ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5;
                        bonus3Y = toWorldY((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        // The style may have changed, so the shot schedule and maxVineLength are
                        // rebuilt.
                        resetVine();
                        break;
                    }
                // Spawner record: actor type and how many times per map height it spawns.
                case 1:
                    {
                        byte type = data[pos++];
                        byte frequency = data[pos++];
                        // Arcade drops enemy spawners entirely.
                        if (arcadeMode && Actor.isEnemy(type)) {
                            break;
                        }
                        // Distance in pixels between spawns; a map height of 3200 with a frequency
                        // of 8 gives 400.
                        int interval = mapHeight / frequency;
                        int slot = spawnerCount * 3;
                        spawners[slot] = type;
                        spawners[slot + 1] = interval;
                        int offset = 0;
                        // Expert shifts every y by 30000, as toWorldY does.
                        if (expertMode) {
                            offset = 30000;
                        }
                        // The first spawn lies half an interval plus a random part of an interval
                        // above y 0, plus the expert offset.
                        spawners[slot + 2] = -(interval >> 1) - MathUtil.nextInt() % (interval == 0 ? 1 : interval) + offset;
                        spawnerCount++;
                        break;
                    }
                // Actor group record: type, top-left tile, area in tiles, count and path id.
                case 2:
                case 4:
                case 5:
                    {
                        byte type = data[pos++];
                        int group = allocGroup(type);
                        int x = ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5;
                        int y = toWorldY((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        int tilesWide = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        int tilesHigh = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        int width;
                        int height;
                        // An area of one tile or less becomes a one-pixel point at the tile
                        // centre, so every actor of the group spawns there. Larger areas span
                        // their full size in pixels.
                        if (tilesWide <= 1 && tilesHigh <= 1) {
                            x += 16;
                            width = 1;
                            y += 16;
                            height = 1;
                        } else {
                            width = tilesWide << 5;
                            height = tilesHigh << 5;
                        }
                        byte count = data[pos++];
                        // Arcade leaves enemy and special groups, and any negative type, with no
                        // position, size or count, so updateGroups spawns nothing for them. Expert
                        // also sets every count to 0.
                        if ((!arcadeMode || !Actor.isEnemy(type) && !Actor.isSpecial(type)) && type >= 0) {
                            groups[group + 1] = x;
                            groups[group + 2] = y;
                            groups[group + 3] = width;
                            groups[group + 4] = height;
                            groups[group + 5] = expertMode ? 0 : count;
                        }
                        // Path id that moves the group's actors; 0 means no path.
                        groups[group + 10] = data[pos++];
                        break;
                    }
                // Group record of type 5 that carries a direction byte instead of a path id. The
                // direction times 4 sets the spawned actors' velocity in updateGroups.
                case 3:
                    {
                        int group = allocGroup(5);
                        int x = ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5;
                        int y = toWorldY((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        int tilesWide = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        int tilesHigh = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        int width;
                        int height;
                        if (tilesWide <= 1 && tilesHigh <= 1) {
                            x += 16;
                            width = 1;
                            y += 16;
                            height = 1;
                        } else {
                            width = tilesWide << 5;
                            height = tilesHigh << 5;
                        }
                        byte count = data[pos++];
                        if (!arcadeMode || !Actor.isEnemy(5)) {
                            groups[group + 1] = x;
                            groups[group + 2] = y;
                            groups[group + 3] = width;
                            groups[group + 4] = height;
                            groups[group + 5] = expertMode ? 0 : count;
                        }
                        groups[group + 12] = data[pos++] << 2;
                        groups[group + 11] = 0;
                        break;
                    }
                // Anchor record: tile position and size in tiles.
                case 6:
                    {
                        int tileX = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        int tileY = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        int anchorX = tileX << 5;
                        int anchorY = toWorldY(tileY);
                        int anchorWidth = ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5;
                        int anchorHeight = ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5;
                        // Stored in the first free of the 100 anchor slots; the record is dropped
                        // if every slot is taken.
                        for (int i = 0; i < 400; i += 4) {
                            if (anchors[i] == Integer.MIN_VALUE) {
                                anchors[i] = anchorX;
                                anchors[i + 1] = anchorY;
                                anchors[i + 2] = anchorWidth;
                                anchors[i + 3] = anchorHeight;
                                break;
                            }
                        }
                        break;
                    }
                // Goal record: only its y is used, and the two x bytes are skipped.
                case 7:
                    {
                        pos++;
                        pos++;
                        goalY = toWorldY((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        break;
                    }
                case 8:
                    // path following a list of points
                    if (remainingPaths > 0) {
                        // Slots are filled from the top down: with three paths, the first record
                        // takes slot 2.
                        remainingPaths--;
                        int base = remainingPaths * 24;
                        paths[base] = 0;
                        paths[base + 16] = 0;
                        // Id from the data; pathIndex lets groups and actors find the slot by this
                        // id.
                        paths[base + 23] = data[pos++];
                        pathIndex[paths[base + 23]] = base;
                        // Reads the easing, speed and wait bytes. A zero speed or wait becomes 1,
                        // and the wait is kept in ms as the byte times 50.
                        paths[base + 1] = data[pos++];
                        paths[base + 3] = data[pos++];
                        if (paths[base + 3] == 0) {
                            paths[base + 3] = 1;
                        }
                        paths[base + 2] = data[pos++];
                        if (paths[base + 2] == 0) {
                            paths[base + 2] = 1;
                        }
                        paths[base + 2] *= 50;
                        byte points;
                        // At most five points are stored, since slots 4 to 13 hold five x,y pairs.
                        if ((points = data[pos++]) > 5) {
                            points = 5;
                        }
                        for (int i = 0; i < points; i++) {
                            int point = i << 1;
                            paths[base + 4 + point] = ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5;
                            paths[base + 5 + point] = toWorldY((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        }
                        // Current point -1, with slot 17 still at Integer.MIN_VALUE. On the first
                        // tick the time passes that duration at once, the wait starts, and when
                        // the wait ends point 0 becomes current.
                        paths[base + 18] = -1;
                        // The position starts at the first point.
                        paths[base + 19] = paths[base + 4];
                        paths[base + 20] = paths[base + 5];
                        // Extent of the bounding box of the points, used to pad visibility tests
                        // in updateGroups.
                        int minX = Integer.MAX_VALUE;
                        int minY = Integer.MAX_VALUE;
                        int maxX = Integer.MIN_VALUE;
                        int maxY = Integer.MIN_VALUE;
                        for (int i = 0; i < points; i++) {
                            int point = i << 1;
                            minX = Math.min(paths[base + 4 + point], minX);
                            minY = Math.min(paths[base + 5 + point], minY);
                            maxX = Math.max(paths[base + 4 + point], maxX);
                            maxY = Math.max(paths[base + 5 + point], maxY);
                        }
                        paths[base + 21] = maxX - minX;
                        paths[base + 22] = maxY - minY;
                    }
                    break;
                case 9:
                    // circling path
                    if (remainingPaths > 0) {
                        remainingPaths--;
                        int base = remainingPaths * 24;
                        // Cleared to 0 rather than Integer.MIN_VALUE, because circling paths have
                        // no point list.
                        for (int i = 0; i < 24; i++) {
                            paths[base + i] = 0;
                        }
                        paths[base] = 1;
                        paths[base + 16] = 0;
                        paths[base + 23] = data[pos++];
                        pathIndex[paths[base + 23]] = base;
                        // Speed byte. The update subtracts 64, so 64 stands still and values below
                        // it circle the other way.
                        paths[base + 3] = data[pos++];
                        // Radius is the signed byte times 4 (shift left 5, then right 3).
                        paths[base + 14] = data[pos++] << 5 >> 3;
                        // Pulse byte, then sway speed and amount for x and for y; the speed bytes
                        // are also centred on 64.
                        paths[base + 15] = data[pos++];
                        paths[base + 10] = data[pos++];
                        paths[base + 11] = data[pos++];
                        paths[base + 12] = data[pos++];
                        paths[base + 13] = data[pos++];
                        // The extent is the radius in both directions.
                        paths[base + 21] = paths[base + 14];
                        paths[base + 22] = paths[base + 14];
                    }
                    break;
                default:
                    break;
            }
        }
        // Without a goal record the goal is the top of the map, since toWorldY(0) is -mapHeight.
        if (goalY == Integer.MAX_VALUE) {
            goalY = -mapHeight;
        }
        // Expert goal at -30005. With the 30000 offset, the height score reaches (29995 + 30005) /
        // 50 = 1200 there.
        if (expertMode) {
            goalY = -30005;
        }
        // Largest extent among path-driven groups; updateGroups pads its column range by it.
        maxPathWidth = 0;
        maxPathHeight = 0;
        for (int i = 0; i < 1950; i += 13) {
            if (groups[i] != 0 && groups[i + 10] != 0) {
                int path = pathIndex[groups[i + 10]];
                if (maxPathWidth < paths[path + 21]) {
                    maxPathWidth = paths[path + 21];
                }
                if (maxPathHeight < paths[path + 22]) {
                    maxPathHeight = paths[path + 22];
                }
            }
        }
        levelLoaded = true;
        // The camera is centred on the start position.
        World.snapCamera(startX, startY, World.screenWidth >> 1, World.screenHeight >> 1);
        // Arcade label: text 146 formatted with 41 and the current level, capped so any later
        // level shows as 41.
        if (arcadeMode) {
            levelLabel = Platform.getText(146);
            String[] values = {"41", "" + Math.min(currentLevel, 41)};
            levelLabel = Platform.format(levelLabel, values);
        }
    }

    /**
     * Forwards one loading step to World and hides the screen until draw has run once.
     */
    public static void loadGame(int step) {
        screenReady = false;
        World.loadGameStep(step);
    }

    /**
     * Advances the play screen by one tick. It returns 0 to stay, or a request for the caller: 1
     * when command 9 arrives, 3 from the retry and results menus on command 13, and 5, 7 or 8 when
     * a level is restarted or the next one starts. The simulation runs only once at least 16 ms
     * have passed since the last processed tick.
     */
    public final int update(int frameTime) {
        // A pending phase change takes the whole tick: the new phase starts with stateTime 0,
        // cleared input and fresh softkeys. Entering phase 3 also stores a better expert or arcade
        // score, keeping the old best for the results table, and saves.
        if (nextPhase != -1) {
            stateTime = 0;
            phase = nextPhase;
            nextPhase = -1;
            screenReady = false;
            if (phase == 3) {
                if (expertMode) {
                    previousBestExpert = bestExpert;
                    int points = score(false);
                    if (bestExpert < points) {
                        bestExpert = points;
                    }
                }
                if (arcadeMode) {
                    previousBestArcade = bestArcade;
                    int points = score(false);
                    if (bestArcade < points) {
                        bestArcade = points;
                    }
                }
                save();
            }
            bannerState = 0;
            clearInput();
            updateSoftkeys();
            return 0;
        }
        if (softkeysDirty) {
            updateSoftkeys();
            softkeysDirty = false;
        }
        // A pending softkey command becomes command for this tick; command 9 returns at once.
        if (pendingCommand != -1) {
            int received;
            command = received = pendingCommand;
            clearInput();
            if (received == 9) {
                return 1;
            }
        }
        long now = World.currentTime();
        nowMs = now;
        int elapsed;
        // Each tick advances by the real gap, but by at most 200 ms, so a 350 ms stall moves the
        // game 200 ms. A gap under 16 ms is left to accumulate for a later call.
        if ((elapsed = (int) (now - lastTickMs)) >= 16) {
            frameDelta = elapsed;
            int step = Math.min(elapsed, 200);
            lastTickMs = nowMs;
            stateTime += step;
            switch (phase) {
                case 0:
                    {
                        // Debug only: star toggles invulnerability and plays a burst at the
                        // player.
                        if (debugEnabled && (pressedKeys & 0x40) != 0) {
                            godMode = !godMode;
                            Effects.playBurst(playerX + (playerWidth >> 1) << 16, playerY + (playerHeight >> 1) << 16, godMode ? 32 : 4, 0);
                            pressedKeys &= ~0x40;
                        }
                        elapsedMs += step;
                        sinceShot += step;
                        if (pathCount != 0) {
                            // Every path advances once per tick by the same step, whether or not
                            // any actor follows it.
                            for (int p = 0; p < pathCount; p++) {
                                int base = p * 24;
                                switch (paths[base]) {
                                    case 0:
                                        {
                                            // a negative time is the wait at a point
                                            if (paths[base + 16] < 0) {
                                                paths[base + 16] += step;
                                                // When the wait ends, the next point becomes the
                                                // start of the segment. If that point is unused
                                                // (both coordinates Integer.MIN_VALUE), the path
                                                // wraps to point 0.
                                                if (paths[base + 16] >= 0) {
                                                    paths[base + 18]++;
                                                    int point = paths[base + 18] << 1;
                                                    if (paths[base + 4 + point] == Integer.MIN_VALUE
                                                            && paths[base + 5 + point] == Integer.MIN_VALUE) {
                                                        paths[base + 18] = 0;
                                                        point = 0;
                                                    }
                                                    // The segment runs to the following point, or back
                                                    // to the first point when the following one is
                                                    // unused.
                                                    int fromX = paths[base + 4 + point];
                                                    int fromY = paths[base + 5 + point];
                                                    int toX = paths[base + 4 + point + 2];
                                                    int toY = paths[base + 5 + point + 2];
                                                    if (toX == Integer.MIN_VALUE && toX == Integer.MIN_VALUE) {
                                                        toX = paths[base + 4];
                                                        toY = paths[base + 5];
                                                    }
                                                    // Duration in ms is distance * 1000 / speed, where
                                                    // speed is the byte times 2: 200 pixels at a byte of
                                                    // 50 take 2000 ms.
                                                    int distance = MathUtil.length(toX - fromX, toY - fromY);
                                                    paths[base + 16] = 0;
                                                    int speed;
                                                    if ((speed = paths[base + 3] << 5 >> 4) == 0) {
                                                        speed = 1;
                                                    }
                                                    paths[base + 17] = distance * 1000 / speed;
                                                }
                                                break;
                                            }
                                            // While moving, time past the duration starts the
                                            // stored wait as a negative time.
                                            paths[base + 16] += step;
                                            if (paths[base + 16] > paths[base + 17]) {
                                                paths[base + 16] = -paths[base + 2];
                                                break;
                                            }
                                            // With easing, progress is the sine of up to a quarter
                                            // turn (255 of 1024), with 4096 as full. At half the
                                            // duration the angle is 127, so the offset is about 70
                                            // percent of the way and the motion slows toward the
                                            // end.
                                            int easing = paths[base + 1] << 1;
                                            int point = paths[base + 18] << 1;
                                            int fromX = paths[base + 4 + point];
                                            int fromY = paths[base + 5 + point];
                                            int toX = paths[base + 4 + point + 2];
                                            int toY = paths[base + 5 + point + 2];
                                            if (toX == Integer.MIN_VALUE && toX == Integer.MIN_VALUE) {
                                                toX = paths[base + 4];
                                                toY = paths[base + 5];
                                            }
                                            int dx = toX - fromX;
                                            int dy = toY - fromY;
                                            int duration;
                                            if ((duration = paths[base + 17]) == 0) {
                                                duration = 1;
                                            }
                                            int offsetX;
                                            int offsetY;
                                            if (easing == 0) {
                                                offsetX = dx * paths[base + 16] / duration;
                                                offsetY = dy * paths[base + 16] / duration;
                                            } else {
                                                int angle = (paths[base + 16] * 1023 >> 2) / duration;
                                                offsetX = dx * MathUtil.sin(angle) >> 12;
                                                offsetY = dy * MathUtil.sin(angle) >> 12;
                                            }
                                            // Slots 19 and 20 hold the absolute point; applyPath
                                            // subtracts the first point to get the actor's offset.
                                            paths[base + 19] = fromX + offsetX;
                                            paths[base + 20] = fromY + offsetY;
                                            break;
                                        }
                                    case 1:
                                        {
                                            // Circling: the position lies on a circle of the
                                            // radius around 0, turned by time * (speed - 64) / 64
                                            // angle units, plus optional sway. applyPath adds the
                                            // actor's base position.
                                            int radius = paths[base + 14];
                                            int speed = paths[base + 3] - 64;
                                            paths[base + 16] += step;
                                            int time = paths[base + 16];
                                            int pulse;
                                            // A non-zero pulse makes the radius swell and shrink
                                            // by up to half of itself.
                                            if ((pulse = paths[base + 15] - 64) != 0) {
                                                radius += (radius >> 1) * MathUtil.sin(time * pulse >> 6) >> 12;
                                            }
                                            int swayXSpeed = paths[base + 10] - 64;
                                            int swayXAmount = paths[base + 11];
                                            int swayYSpeed = paths[base + 12] - 64;
                                            int swayYAmount = paths[base + 13];
                                            int swayX = 0;
                                            if (swayXSpeed != 0 && swayXAmount != 0) {
                                                swayX = MathUtil.sin(time * swayXSpeed >> 6) * swayXAmount >> 12;
                                            }
                                            int swayY = 0;
                                            if (swayYSpeed != 0 && swayYAmount != 0) {
                                                swayY = MathUtil.cos(time * swayYSpeed >> 6) * swayYAmount >> 12;
                                            }
                                            paths[base + 19] = swayX + (MathUtil.sin(time * speed >> 6) * radius >> 12);
                                            paths[base + 20] = swayY + (MathUtil.cos(time * speed >> 6) * radius >> 12);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                        // On the first level of a world, controls and charging wait 2000 ms before
                        // starting.
                        if (levelInWorld != 0 || stateTime >= 2000) {
                            if (debugEnabled && (pressedKeys & 4) != 0) {
                                showDebugInfo = !showDebugInfo;
                                pressedKeys &= ~4;
                            }
                            // While charging, and once charge passes 100 ms, trail particles spawn
                            // every 150 ms; each vine style has its own mix.
                            if (charge < chargeTime) {
                                trailTimer -= step;
                                if (charge > 100 && trailTimer < 0) {
                                    trailTimer = 150;
                                    int length = vineLength();
                                    int angle = World.tipAngle(vineAngle, length + (length >> 1), curlRate());
                                    int centerX = playerX + (playerWidth >> 1);
                                    int centerY = playerY + (playerHeight >> 1);
                                    int curl = curlRate();
                                    // Style 6 leaves a trail piece; style 3 sprinkles particles 8
                                    // and 9; style 2 lays particles along the path since the last
                                    // point; style 4 alternates sides; other styles drop particles
                                    // 1 to 5.
                                    if (vineStyle == 6) {
                                        // The last argument falls from 500 at length 0 to 0 at
                                        // maxVineLength, so 75 of 150 pixels gives 250.
                                        World.spawnTrail(6, centerX, centerY, angle + 21, 500 - length * 500 / maxVineLength);
                                    } else if (vineStyle == 3) {
                                        if ((trailStep & 3) == 0 && MathUtil.random(2) == 0) {
                                            World.spawnParticle(9, centerX, centerY, angle);
                                        }
                                        if (MathUtil.random(3) == 0) {
                                            World.spawnParticle(8, centerX, centerY, angle + MathUtil.random(512));
                                            World.spawnParticle(8, centerX, centerY, angle + MathUtil.random(512));
                                        }
                                        trailStep++;
                                    } else if (vineStyle == 2) {
                                        // A new vine (trailStep is 0 after each shot) forgets the
                                        // last trail point, so the gap fill does not join two
                                        // vines.
                                        if (trailStep == 0) {
                                            lastTrailX = Integer.MIN_VALUE;
                                            lastTrailY = Integer.MIN_VALUE;
                                            trailStep++;
                                        }
                                        if (lastTrailX != Integer.MIN_VALUE && lastTrailY != Integer.MIN_VALUE) {
                                            // fill the gap since the last trail point
                                            int distance = MathUtil.length(lastTrailX - centerX, lastTrailY - centerY);
                                            if (distance == 0) {
                                                distance = 1;
                                            }
                                            // The step along the gap is kept in 1/256 pixels, and
                                            // one particle is laid every 10 pixels of distance
                                            // starting at the last trail point.
                                            int dx = lastTrailX - centerX << 8;
                                            int dy = lastTrailY - centerY << 8;
                                            int stepX = dx / distance;
                                            int stepY = dy / distance;
                                            int x = lastTrailX;
                                            int y = lastTrailY;
                                            for (int d = 0; d < distance; d += 10) {
                                                World.spawnParticle(7, x, y, angle - 42 + MathUtil.random(42));
                                                x += stepX * 10 >> 8;
                                                y += stepY * 10 >> 8;
                                            }
                                            lastTrailX = centerX;
                                            lastTrailY = centerY;
                                        } else {
                                            World.spawnParticle(7, centerX, centerY, angle + 10 - 42 + MathUtil.random(42));
                                            lastTrailX = centerX;
                                            lastTrailY = centerY;
                                        }
                                        if ((++trailStep & 3) == 2 && MathUtil.random(2) == 0) {
                                            World.spawnParticle(10, centerX, centerY, angle + MathUtil.random(256) - 128);
                                        }
                                    } else if (vineStyle == 4) {
                                        trailStep++;
                                        if (MathUtil.random(3) > 0) {
                                            // Random side: +256 (a quarter turn) uses particle 11
                                            // and -256 uses particle 12.
                                            int side = (MathUtil.nextInt() & 1) == 0 ? 256 : -256;
                                            World.spawnParticle(11 + (side < 0 ? 1 : 0), centerX, centerY, angle + side);
                                        }
                                    } else {
                                        if (MathUtil.random(3) == 0) {
                                            World.spawnParticle(1, centerX, centerY, angle + MathUtil.random(256) - 128);
                                        }
                                        leafCount++;
                                        if (MathUtil.random(3) == 0) {
                                            World.spawnParticle(1, centerX, centerY, angle + MathUtil.random(256) - 128);
                                        }
                                        if (vineStyle != 1 && (trailStep & 0xf) == 6) {
                                            World.spawnParticle(2 + (curl < 0 ? 1 : 0), centerX, centerY, angle + (curl > 0 ? 80 : -80));
                                        }
                                        if ((trailStep & 1) == 0 && MathUtil.random(2) == 0) {
                                            World.spawnParticle(4 + (MathUtil.random(2) == 0 ? 1 : 0), centerX, centerY, angle);
                                        }
                                        trailStep++;
                                    }
                                }
                            }
                            // sinceShot counts time since the charge completed, so it stays 0
                            // while charging.
                            if (charge < chargeTime) {
                                sinceShot = 0;
                            }
                            // Off an anchor, chargeLimit is brought back down to at most the
                            // style's charge time.
                            if (!onAnchor) {
                                int limit = chargeTimes[vineStyle] * (arcadeMode ? 8 : 10) / 10;
                                if (chargeLimit > limit) {
                                    chargeLimit = limit;
                                }
                            }
                            // Scheduled weapons: when charge passes the current entry's threshold
                            // (in 256ths of chargeTime), that weapon is released at the tip. With
                            // chargeTime 2400, a threshold of 36 fires after 337 ms and one of 215
                            // after 2015 ms. The final 1024 entry is never passed, which keeps
                            // weaponShot inside the arrays.
                            int threshold = shotCharges[weaponShot];
                            if (charge - (threshold * chargeTime >> 8) > 0) {
                                int length = vineLength();
                                // The release angle is the tip angle taken 1.5 lengths along the
                                // curve, the same as for the shot effect.
                                int angle = World.tipAngle(vineAngle, length + (length >> 1), curlRate());
                                weaponFired = false;
                                addWeapon(shotWeapons[weaponShot], playerX, playerY, angle + shotAngles[weaponShot]);
                                weaponShot++;
                            }
                            // On an anchor the charge grows at half speed.
                            if (onAnchor) {
                                charge = Math.min(charge + (step >> 1), chargeTime);
                            } else {
                                charge = Math.min(charge + step, chargeTime);
                            }
                            // Fire (key 5, or a queued press) works only once charge passes 100
                            // ms. A banner without auto-hide is dismissed by the first shot.
                            if (charge > 100 && ((pressedKeys & 0x10) != 0 || shotQueued)) {
                                if (!bannerAuto && bannerState == 2) {
                                    hideBanner();
                                }
                                if (phase == 0) {
                                    shotCount++;
                                }
                                shotQueued = false;
                                int length = vineLength();
                                int shot;
                                // A vine of 30 pixels or less cannot fire, so the press is queued
                                // instead.
                                if ((shot = shotLength()) > 0) {
                                    weaponFired = false;
                                    weaponShot = 0;
                                    int fromX = rootX;
                                    int fromY = rootY;
                                    int angle = vineAngle;
                                    int curl = curlRate();
                                    trailStep = 0;
                                    // Records the shot in the next of the 10 history entries,
                                    // overwriting the oldest.
                                    if (++historyIndex >= 10) {
                                        historyIndex = 0;
                                    }
                                    int slot = historyIndex << 3;
                                    vineHistory[slot] = angle;
                                    vineHistory[slot + 1] = fromX;
                                    vineHistory[slot + 2] = fromY;
                                    vineHistory[slot + 3] = length;
                                    vineHistory[slot + 4] = curl;
                                    vineHistory[slot + 5] = vineWidth;
                                    vineHistory[slot + 7] = 0;
                                    // Charge time goes back to the style value before the tip is
                                    // computed.
                                    chargeTime = chargeTimes[vineStyle] * (arcadeMode ? 8 : 10) / 10;
                                    // An effect marks the tip at the full length. The root then
                                    // moves to the point at shot length along the same curve.
                                    World.computeTip(rootX, rootY, vineAngle, length, curlRate());
                                    int tipAngle = World.tipAngle(vineAngle, length + (length >> 1), curlRate());
                                    World.addEffect(1, World.tipX, World.tipY, tipAngle, 0);
                                    World.computeTip(rootX, rootY, vineAngle, shot, curlRate());
                                    rootX = World.tipX;
                                    rootY = World.tipY;
                                    int tolerance = chargeTimes[vineStyle] * (arcadeMode ? 8 : 10) / 10 / 8;
                                    int deviation = Math.abs(charge - (chargeTime - chargeTime / 3)) - tolerance;
                                    chargeLimit += deviation >> 1;
                                    chargeLimit = chargeTimes[vineStyle] * (arcadeMode ? 8 : 10) / 10;
                                    // The charge restarts and the shot count rises; nextAngle and
                                    // curlRate then use the new count to pick the next direction.
                                    charge = 0;
                                    swingCount++;
                                    vineAngle = nextAngle(length, vineAngle);
                                } else {
                                    shotQueued = true;
                                }
                                pressedKeys = 0;
                            }
                            // The camera follows the tip at the current length, aiming to keep it
                            // at three quarters of the screen height.
                            World.computeTip(rootX, rootY, vineAngle, shotLength(), curlRate());
                            World.moveCamera(World.tipX, World.tipY, World.screenWidth >> 1, World.screenHeight * 3 >> 2);
                            onAnchor = false;
                        }
                        int boxWidth = 10;
                        int boxHeight = 10;
                        if (powerUp == 2) {
                            boxWidth = 30;
                            boxHeight = 30;
                        }
                        // The player box is centred on the tip at the current length, after any
                        // shot this tick.
                        int length = vineLength();
                        World.computeTip(rootX, rootY, vineAngle, length, curlRate());
                        playerX = World.tipX - (boxWidth >> 1);
                        playerY = World.tipY - (boxHeight >> 1);
                        playerWidth = boxWidth;
                        playerHeight = boxHeight;
                        ActorManager.update(step);
                        ActorManager.collidePlayer(playerX, playerY, playerWidth, playerWidth);
                        World.update(step);
                        // The spawn line is 70 pixels above the camera. Each spawner whose next y
                        // lies below the line spawns one actor at a random x across the view and
                        // moves its next y one interval above the line. With the line at -1000 and
                        // an interval of 400, the next spawn waits for -1400.
                        int spawnLine = World.cameraY - 70;
                        int spawnerSlot = 0;
                        for (int s = 0; s < spawnerCount; s++) {
                            if (spawners[spawnerSlot + 2] > spawnLine) {
                                Actor spawned;
                                if ((spawned = ActorManager.spawn(spawners[spawnerSlot], World.cameraX + MathUtil.nextInt() % (World.viewWidth == 0 ? 1 : World.viewWidth), spawnLine)) != null) {
                                    spawned.setFlag(2, true);
                                }
                                spawners[spawnerSlot + 2] = spawnLine - spawners[spawnerSlot + 1];
                            }
                            spawnerSlot += 3;
                        }
                        // Past 250 expert points, this changes the first spawner whose type is 1
                        // to 9 or 31 to 39 into type 31. A spawner already of type 31 also
                        // matches, so spawners after it keep their types.
                        if (expertMode && score(false) > 250) {
                            int entry = 0;
                            for (int s = 0; s < spawnerCount; s++) {
                                int type = spawners[entry];
                                if ((type >= 1 && type <= 9 || type >= 30 && type <= 39) && type != 30) {
                                    spawners[entry] = 31;
                                    break;
                                }
                                entry += 3;
                            }
                        }
                        // History entries age by the step, stopping at 1024 ms.
                        for (int i = 0; i < 80; i += 8) {
                            if (vineHistory[i + 7] < 1024) {
                                vineHistory[i + 7] = Math.min(1024, vineHistory[i + 7] + step);
                            }
                        }
                        // Weapons are dropped once they leave the view plus 100 pixels on each
                        // side. Weapon coordinates are world pixels and are tested relative to the
                        // camera.
                        int areaWidth = World.viewWidth + 100 + 100;
                        int areaHeight = World.viewHeight + 100 + 100;
                        int actorCount = ActorManager.count();
                        Actor[] actors = ActorManager.actors();
                        for (int w = 0; w < 105; w += 7) {
                            int kind;
                            if ((kind = weaponSlots[w]) != 0) {
                                int weaponX = weaponSlots[w + 1];
                                int weaponY = weaponSlots[w + 2];
                                if (!MathUtil.intersects(-100, -100, areaWidth, areaHeight, weaponX - World.cameraX, weaponY - World.cameraY, 1, 1)) {
                                    weaponSlots[w] = 0;
                                }
                                weaponSlots[w + 3] += step;
                                // A weapon stays active while either its launch count or its hit
                                // count is below the kind's limit in weaponStats column 3.
                                if (GameData.weaponStats[weaponSlots[w]][3] > weaponSlots[w + 5] || GameData.weaponStats[weaponSlots[w]][3] > weaponSlots[w + 6]) {
                                    switch (kind) {
                                        case 1:
                                        case 7:
                                        case 10:
                                        case 11:
                                            // grab everything in a circle
                                            for (int index = 0; index < actorCount; index++) {
                                                // Only actors with flag 1 set, alive and not already
                                                // grabbed (grabX and grabY both Integer.MIN_VALUE)
                                                // are tested.
                                                if ((actors[index].flags & 1) != 0 && actors[index].isAlive()
                                                        && actors[index].grabX == Integer.MIN_VALUE
                                                        && actors[index].grabY == Integer.MIN_VALUE) {
                                                    int actorX = actors[index].posX >> 16;
                                                    int actorY = actors[index].posY >> 16;
                                                    int reach = actors[index].radius + GameData.weaponStats[kind][1];
                                                    int dx = weaponX - actorX;
                                                    int dy = weaponY - actorY;
                                                    // A cheap per-axis check comes before the exact
                                                    // distance. Reach is the actor radius plus the
                                                    // weapon's range from weaponStats column 1.
                                                    if (((dx < 0 ? -dx : dx) < reach || (dy < 0 ? -dy : dy) < reach)
                                                            && MathUtil.length(dx, dy) < reach) {
                                                        weaponSlots[w + 6]++;
                                                        // Every actor in reach counts as a hit, but only
                                                        // hits up to the limit grab the actor. A grab
                                                        // records the slot and both points, which killActor
                                                        // later uses.
                                                        if (GameData.weaponStats[weaponSlots[w]][3] >= weaponSlots[w + 6]) {
                                                            actors[index].grabSlot = w;
                                                            actors[index].grabX = weaponX;
                                                            actors[index].grabY = weaponY;
                                                            actors[index].grabStartX = actorX;
                                                            actors[index].grabStartY = actorY;
                                                            actors[index].grabTime = 0;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 2:
                                        case 4:
                                        case 5:
                                            // grab everything in a cone
                                            for (int index = 0; index < actorCount; index++) {
                                                if ((actors[index].flags & 1) != 0 && actors[index].isAlive()
                                                        && actors[index].grabX == Integer.MIN_VALUE
                                                        && actors[index].grabY == Integer.MIN_VALUE) {
                                                    int actorX = actors[index].posX >> 16;
                                                    int actorY = actors[index].posY >> 16;
                                                    int dx = actorX - weaponX;
                                                    int dy = actorY - weaponY;
                                                    int reach = actors[index].radius + GameData.weaponStats[kind][1];
                                                    int distance;
                                                    if (((dx < 0 ? -dx : dx) < reach || (dy < 0 ? -dy : dy) < reach)
                                                            && (distance = MathUtil.length(dx, dy)) < reach) {
                                                        if (distance == 0) {
                                                            distance = 1;
                                                        }
                                                        // Unit direction in 256ths. Its dot product with the
                                                        // facing (sine and cosine scaled to 255) gives the
                                                        // cosine times 255. With a weaponStats column 2
                                                        // value of 64, actors within about 41 degrees of the
                                                        // facing are taken, since the cosine must exceed
                                                        // 191/255.
                                                        int dirX = (dx << 8) / distance;
                                                        int dirY = (dy << 8) / distance;
                                                        if (dirX * (MathUtil.sin(weaponSlots[w + 4]) * 255 >> 12)
                                                                + dirY * (MathUtil.cos(weaponSlots[w + 4]) * 255 >> 12) >> 8
                                                                > 255 - GameData.weaponStats[kind][2]) {
                                                            weaponSlots[w + 6]++;
                                                            if (GameData.weaponStats[weaponSlots[w]][3] >= weaponSlots[w + 6]) {
                                                                actors[index].grabSlot = w;
                                                                actors[index].grabX = weaponX;
                                                                actors[index].grabY = weaponY;
                                                                actors[index].grabStartX = actorX;
                                                                actors[index].grabStartY = actorY;
                                                                actors[index].grabTime = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                        case 6:
                                            {
                                                // launches one homing missile every 250 ms
                                                int launched = weaponSlots[w + 3] / 250;
                                                // One missile per 250 ms of weapon age: a missile is
                                                // added when fewer than that number have been fired
                                                // and the kind's limit is not yet reached. At most
                                                // one is added per tick.
                                                if (weaponSlots[w + 5] < launched && launched < GameData.weaponStats[kind][3]) {
                                                    int direction = weaponSlots[w + 4];
                                                    int range = GameData.weaponStats[kind][2];
                                                    int radius = GameData.weaponStats[kind][1];
                                                    int missileKind = kind == 3 ? 0 : 1;
                                                    int fixedY = weaponY << 16;
                                                    int fixedX = weaponX << 16;
                                                    int target = 0;
                                                    boolean fired = false;
                                                    // Only the first free missile slot is tried. If
                                                    // ActorManager.findTarget finds nothing, the slot
                                                    // stays free and the launch waits for a later tick.
                                                    for (int m = 0; m < 80; m += 4) {
                                                        if (missiles[m] != Integer.MIN_VALUE
                                                                || missiles[m + 1] != Integer.MIN_VALUE) {
                                                            target++;
                                                            continue;
                                                        }
                                                        int dirX = MathUtil.sin(direction) >> 4;
                                                        int dirY = MathUtil.cos(direction) >> 4;
                                                        missileTargets[target] = ActorManager.findTarget(fixedX >> 16, fixedY >> 16, dirX, dirY, range, radius);
                                                        if (missileTargets[target] != null) {
                                                            for (int k = 0; k < 4; k++) {
                                                                missiles[m + k] = 0;
                                                            }
                                                            missiles[m] = fixedX;
                                                            missiles[m + 1] = fixedY;
                                                            missiles[m + 2] = direction << 16;
                                                            missiles[m + 3] = missileKind;
                                                            missileCount++;
                                                            fired = true;
                                                        }
                                                        break;
                                                    }
                                                    if (fired) {
                                                        weaponSlots[w + 5]++;
                                                    }
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // Missiles without a target fly straight at speed 10. Those with a target
                        // turn by step * 50000 heading units when the cross product of heading and
                        // target direction is 2000 or more in size, and move at 38. Within 20
                        // pixels a missile bursts, clears the target's flag 1, frees its slot and
                        // counts toward achievement 15.
                        if (missileCount != 0) {
                            int target = 0;
                            for (int m = 0; m < 80; m += 4) {
                                int missileX = missiles[m];
                                int missileY = missiles[m + 1];
                                if (missileX != Integer.MIN_VALUE && missileY != Integer.MIN_VALUE) {
                                    int pixelX = missileX >> 16;
                                    int pixelY = missileY >> 16;
                                    Actor targetActor;
                                    if ((targetActor = missileTargets[target]) == null) {
                                        int moveX = MathUtil.sin(missiles[m + 2] >> 16) * 10 * step >> 8 << 4;
                                        int moveY = MathUtil.cos(missiles[m + 2] >> 16) * 10 * step >> 8 << 4;
                                        missiles[m] += moveX;
                                        missiles[m + 1] += moveY;
                                    } else {
                                        int dx = (targetActor.posX >> 16) - pixelX;
                                        int dy = (targetActor.posY >> 16) - pixelY;
                                        int distance;
                                        if ((distance = MathUtil.length(dx, dy)) < 20) {
                                            Effects.playBurst(pixelX << 16, pixelY << 16, 6, MathUtil.random(1024));
                                            targetActor.setFlag(1, false);
                                            missiles[m] = Integer.MIN_VALUE;
                                            missiles[m + 1] = Integer.MIN_VALUE;
                                            missileCount--;
                                            addProgress(15, 1);
                                            // target must advance before continue, so that
                                            // missileTargets stays aligned with missile index m /
                                            // 4.
                                            target++;
                                            continue;
                                        }
                                        int dirX = (dx << 8) / distance;
                                        int dirY;
                                        int turn;
                                        if (Math.abs(turn = -(dirY = (dy << 8) / distance) * (MathUtil.sin(missiles[m + 2] >> 16) >> 4)
                                                + dirX * (MathUtil.cos(missiles[m + 2] >> 16) >> 4)) >= 2000) {
                                            if (turn > 0) {
                                                missiles[m + 2] += step * 50000;
                                            } else {
                                                missiles[m + 2] -= step * 50000;
                                            }
                                        }
                                        int moveX = MathUtil.sin(missiles[m + 2] >> 16) * 38 * step >> 8 << 4;
                                        int moveY = MathUtil.cos(missiles[m + 2] >> 16) * 38 * step >> 8 << 4;
                                        missiles[m] += moveX;
                                        missiles[m + 1] += moveY;
                                    }
                                }
                                target++;
                            }
                        }
                        // Anchors repeat in every map-width column, and the columns overlapping
                        // the view are walked with each copy offset by column times mapWidth.
                        // Integer division rounds toward zero, so a negative camera x needs one
                        // extra column on the left: cameraX -10 with width 320 gives column -1.
                        touchedAnchor = -1;
                        int firstColumn = World.cameraX / mapWidth;
                        int lastColumn = (World.cameraX + World.viewWidth) / mapWidth + 1;
                        if (World.cameraX < 0) {
                            firstColumn--;
                        }
                        if (World.cameraX + World.viewWidth < 0) {
                            lastColumn--;
                        }
                        int columnX = firstColumn * mapWidth;
                        for (int column = firstColumn; column < lastColumn; column++) {
                            for (int a = 0; a < 400; a += 4) {
                                int anchorX;
                                if ((anchorX = anchors[a]) != Integer.MIN_VALUE) {
                                    int left = anchorX + columnX;
                                    int top = anchors[a + 1];
                                    int width = anchors[a + 2];
                                    if (MathUtil.intersects(left, top, width, anchors[a + 3], playerX, playerY, playerWidth, playerHeight)) {
                                        touchedAnchor = a;
                                        int historySlot;
                                        // The latest history entry is marked as anchored, with a
                                        // splash the first time.
                                        if ((historySlot = historyIndex << 3) >= 0) {
                                            if (vineHistory[historySlot + 6] == 0) {
                                                Effects.playSplash(playerX << 16, playerY << 16);
                                            }
                                            vineHistory[historySlot + 6] = 1;
                                        }
                                        onAnchor = true;
                                    }
                                    // Expert only: an anchor whose top lies more than 140 pixels
                                    // below the view bottom gets a random size and x, and moves up
                                    // by mapHeight plus a random part of half of it.
                                    if (expertMode && World.viewHeight + 140 < top - World.cameraY) {
                                        // recycle the anchor above the player
                                        anchors[a + 2] = 1 + MathUtil.nextInt() % 4 << 5;
                                        anchors[a + 3] = 1 + MathUtil.nextInt() % 4 << 5;
                                        int range = mapWidth - width == 0 ? 1 : mapWidth - width;
                                        anchors[a] = MathUtil.nextInt() % range;
                                        anchors[a + 1] -= mapHeight + MathUtil.nextInt() % (mapHeight >> 1);
                                    }
                                }
                            }
                            columnX += mapWidth;
                        }
                        if ((damageCooldown -= step) < 0) {
                            recentDamage = 0;
                        }
                        // A death started in touchActor takes effect on the next tick. Difficulty
                        // drops by 10, to no less than 65. Normal play shows the first-death
                        // explanation once (flag 32) and the retry prompt after that; expert and
                        // arcade go to the end phase.
                        if (deathTimer != -1 && (deathTimer += step) > 0) {
                            if ((difficulty -= 10) < 65) {
                                difficulty = 65;
                            }
                            if (!expertMode && !arcadeMode) {
                                if (!hasFlag(32)) {
                                    showMessage(null, Platform.getText(55), Platform.getText(155), true, null, null);
                                    nextPhase = 5;
                                } else {
                                    buildMessage(null, Platform.getText(55), Platform.getText(56), true, null, null, true);
                                    nextPhase = 1;
                                }
                            } else {
                                nextPhase = 3;
                            }
                            deathTimer = 0;
                        }
                        boolean goalReached;
                        if (playerY < goalY) {
                            goalReached = true;
                        } else {
                            goalReached = false;
                        }
                        // Goal reached, or key 0 in debug. Outside expert, difficulty rises by 5
                        // up to 150, then normal play updates unlocks, best score and stars and
                        // checks the completion achievements.
                        if (goalReached || debugEnabled && (pressedKeys & 0x20) != 0) {
                            if (!expertMode) {
                                if ((difficulty += 5) > 150) {
                                    difficulty = 150;
                                }
                                if (!arcadeMode) {
                                    // Clearing the furthest level unlocks the next one.
                                    // newWorldReached is set when that level lies in a later
                                    // world: clearing level 4 unlocks 5, the first level of world
                                    // 1.
                                    if (currentLevel >= unlockedLevel && worldOf(unlockedLevel = currentLevel + 1) > worldOf(unlockedLevel - 1)) {
                                        newWorldReached = true;
                                    }
                                    int points;
                                    if ((points = score(false)) > levelScores[currentLevel]) {
                                        levelScores[currentLevel] = points;
                                    }
                                    // Stars come from the share of maxScore: 60 percent gives 4,
                                    // 50 gives 3, 30 gives 2 and 10 gives 1, so with a maximum of
                                    // 1000, 550 points give 3 stars. Best stars and scores are
                                    // only ever raised.
                                    int best = maxScore();
                                    int stars;
                                    if (points >= best * 60 / 100) {
                                        stars = 4;
                                    } else if (points >= best * 50 / 100) {
                                        stars = 3;
                                    } else if (points >= best * 30 / 100) {
                                        stars = 2;
                                    } else if (points >= best * 10 / 100) {
                                        stars = 1;
                                    } else {
                                        stars = 0;
                                    }
                                    if (debugEnabled) {
                                        stars = 4;
                                    }
                                    if (stars > levelStars[currentLevel]) {
                                        levelStars[currentLevel] = (byte) stars;
                                    }
                                }
                                if (!arcadeMode && !expertMode) {
                                    // A clear within mapHeight * 30 ms counts as fast; a
                                    // 2000-pixel map allows 60000 ms. Once set, a fast clear stays
                                    // set.
                                    boolean fast = elapsedMs <= mapHeight * 30;
                                    fastClears[currentLevel] |= fast;
                                    boolean allStars = true;
                                    for (int l = 0; l < 42; l++) {
                                        if (levelStars[l] != 4) {
                                            allStars = false;
                                        }
                                    }
                                    // Achievements 12, 11, 24 and 10 need 4 stars on every level,
                                    // 4 stars on every level of this world, fast clears of this
                                    // world, and fast clears of every level. Their goals of 1 make
                                    // repeated calls harmless.
                                    if (allStars) {
                                        addProgress(12, 1);
                                    }
                                    boolean worldStars = true;
                                    // The first level of this world is the sum of the counts of
                                    // the earlier worlds.
                                    int first = 0;
                                    for (int wd = 0; wd < worldIndex; wd++) {
                                        first += worldLevelCounts[wd];
                                    }
                                    for (int l = first; l < first + worldLevelCounts[worldIndex]; l++) {
                                        if (levelStars[l] < 4) {
                                            worldStars = false;
                                        }
                                    }
                                    if (worldStars) {
                                        addProgress(11, 1);
                                    }
                                    if (fast) {
                                        boolean worldFast = true;
                                        int start = 0;
                                        for (int wd = 0; wd < worldIndex; wd++) {
                                            start += worldLevelCounts[wd];
                                        }
                                        for (int l = start; l < start + worldLevelCounts[worldIndex]; l++) {
                                            if (!fastClears[l]) {
                                                worldFast = false;
                                            }
                                        }
                                        if (worldFast) {
                                            addProgress(24, 1);
                                        }
                                        boolean allFast = true;
                                        for (int l = 0; l < 42; l++) {
                                            if (!fastClears[l]) {
                                                allFast = false;
                                            }
                                        }
                                        if (allFast) {
                                            addProgress(10, 1);
                                        }
                                    }
                                }
                                if (hitsTaken == 0) {
                                    addProgress(17, 1);
                                }
                                // Clearing the last normal level, index 41, in normal play.
                                if (currentLevel + 1 >= 42 && !expertMode && !arcadeMode) {
                                    addProgress(22, 1);
                                }
                            }
                            nextPhase = 2;
                        }
                        updateGroups();
                        // Power-ups end when their timer reaches zero.
                        if ((powerUpTimer -= step) <= 0) {
                            powerUp = 0;
                            powerUpTimer = 0;
                        }
                        if (powerUp == 3) {
                            Effects.updateAura(playerX + (playerWidth >> 1) << 16, playerY + (playerHeight >> 1) << 16, step);
                        }
                        if (!expertMode) {
                            collectBonuses();
                        }
                        // Expert milestones by height score: 100 and 500 points, and 150 points
                        // without a hit.
                        if (expertMode) {
                            int points = score(false);
                            if (hitsTaken == 0 && points >= 150 && achievementProgress[23] == 0) {
                                addProgress(23, 1);
                            }
                            if (achievementProgress[19] == 0 && points >= 100) {
                                addProgress(19, 1);
                            }
                            if (achievementProgress[20] == 0 && points >= 500) {
                                addProgress(20, 1);
                            }
                        }
                        if (toastTimer > 0) {
                            toastTimer -= step;
                        }
                        // One-time hints: level 0 after 4 s without a shot, no kills after 10
                        // shots from level 1 on, 4 shots on level 0, and expert's level 42. Flag 1
                        // is set even when its banner is not needed.
                        if (currentLevel == 0 && !hasFlag(1) && phase == 0 && stateTime > 4000) {
                            if (shotCount == 0) {
                                showBanner(Platform.getText(147), false, -1);
                            }
                            setFlag(1);
                        }
                        if (currentLevel >= 1 && kills == 0 && shotCount >= 10 && !hasFlag(1024) && !arcadeMode) {
                            showBanner(Platform.getText(154), true, -1);
                            setFlag(1024);
                        }
                        if (currentLevel == 0 && shotCount >= 4 && !hasFlag(2)) {
                            showBanner(Platform.getText(148), true, 6000);
                            setFlag(2);
                        }
                        if (currentLevel == 42 && !hasFlag(256)) {
                            showBanner(Platform.getText(153), false, -1);
                            setFlag(256);
                        }
                        updateBanner(step);
                        break;
                    }
                // Retry prompt. After 1500 ms, command 13 returns 3, and command 23 or key 5
                // restarts the level and returns 7.
                case 1:
                    {
                        World.update(step);
                        menu.update(step);
                        if (stateTime > 1500 && command == 13) {
                            command = -1;
                            clearInput();
                            return 3;
                        }
                        if (stateTime > 1500 && (command == 23 || (pressedKeys & 0x10) != 0)) {
                            command = -1;
                            clearInput();
                            nextPhase = 0;
                            startLevel();
                            return 7;
                        }
                        break;
                    }
                // Level cleared. After 4000 ms the continue softkey replaces the earlier one; from
                // 250 ms, command 1 or 14 or key 5 continues. Arcade goes straight to the next
                // level, giving achievement 18 on reaching level 21, until level 42, where
                // achievement 21 is given and the run ends.
                case 2:
                    World.update(step);
                    if (stateTime > 4000 && !continueReady) {
                        command = -1;
                        Platform.clearSoftkeys();
                        Platform.addSoftkey(1, 0);
                        continueReady = true;
                    }
                    if (stateTime > 250 && (command == 1 || command == 14 || (pressedKeys & 0x10) != 0)) {
                        command = -1;
                        pressedKeys &= ~0x10;
                        if (arcadeMode) {
                            if (++currentLevel == 21) {
                                addProgress(18, 1);
                            }
                            if (currentLevel < 42) {
                                nextPhase = 0;
                                startLevel();
                                return 8;
                            }
                            addProgress(21, 1);
                            nextPhase = 3;
                            break;
                        }
                        nextPhase = 3;
                    }
                    break;
                // After 1500 ms, shows the first newly completed achievement if there is one
                // (phase 6), otherwise the results (phase 4).
                case 3:
                    World.update(step);
                    if (stateTime > 1500) {
                        clearInput();
                        screenReady = false;
                        int next;
                        if ((next = nextNewAchievement(-1)) >= 0) {
                            achievementCursor = next;
                            showAchievement();
                            nextPhase = 6;
                            break;
                        }
                        nextPhase = 4;
                        showResults();
                    }
                    break;
                // Results in normal play continue to the next level and return 5. Reaching a new
                // world either flags the loadout for reset or, once the shop intro is done, puts
                // the new world's default first weapon in slot 0 and keeps it only if the budget
                // stays non-negative.
                case 4:
                    {
                        menu.update(step);
                        if (!expertMode && !arcadeMode) {
                            if (stateTime > 1500 && (command == 1 || (pressedKeys & 0x10) != 0)) {
                                if (newWorldReached) {
                                    if (!skipIntro) {
                                        resetLoadout = true;
                                    } else {
                                        int previous = loadout[0];
                                        loadout[0] = GameData.defaultLoadouts[worldOf(unlockedLevel)][0];
                                        if (computeBudget() >= 0) {
                                            loadoutAngles[0] = 0;
                                        } else {
                                            loadout[0] = previous;
                                        }
                                    }
                                    save();
                                    newWorldReached = false;
                                }
                                command = -1;
                                clearInput();
                                currentLevel++;
                                startLevel();
                                nextPhase = 0;
                                return 5;
                            }
                            break;
                        }
                        // Expert and arcade results: command 13 returns 3. Command 23 or key 5
                        // replays, arcade from level 1 returning 8 and expert returning 7.
                        if (stateTime > 1500 && command == 13) {
                            command = -1;
                            clearInput();
                            return 3;
                        }
                        if (stateTime > 1500 && (command == 23 || (pressedKeys & 0x10) != 0)) {
                            screenReady = false;
                            command = -1;
                            clearInput();
                            nextPhase = 0;
                            if (arcadeMode) {
                                currentLevel = 1;
                            }
                            startLevel();
                            if (arcadeMode) {
                                return 8;
                            }
                            return 7;
                        }
                        break;
                    }
                // First-death explanation: confirming sets flag 32 so it is not repeated, saves,
                // and opens the retry prompt.
                case 5:
                    {
                        World.update(step);
                        menu.update(step);
                        if (stateTime > 1500 && (command == 1 || (pressedKeys & 0x10) != 0)) {
                            setFlag(32);
                            save();
                            command = -1;
                            clearInput();
                            buildMessage(null, Platform.getText(55), Platform.getText(56), true, null, null, true);
                            nextPhase = 1;
                            screenReady = false;
                        }
                        break;
                    }
                // Each confirm shows the next new achievement. After the last one the mask is
                // cleared and the results follow.
                case 6:
                    {
                        World.update(step);
                        menu.update(step);
                        if (stateTime > 1500 && (command == 1 || (pressedKeys & 0x10) != 0)) {
                            stateTime = 0;
                            achievementCursor = nextNewAchievement(achievementCursor);
                            command = -1;
                            pressedKeys &= ~0x10;
                            if (achievementCursor < 0) {
                                Platform.clearSoftkeys();
                                newAchievements = 0;
                                showResults();
                                nextPhase = 4;
                                break;
                            }
                            showAchievement();
                        }
                        break;
                    }
                // Arcade introduction, which can be confirmed after 1000 ms.
                case 8:
                    if (stateTime > 1000 && (command == 1 || (pressedKeys & 0x10) != 0)) {
                        command = -1;
                        pressedKeys &= ~0x10;
                        setFlag(512);
                        nextPhase = 0;
                    }
                    if (menu != null) {
                        menu.update(step);
                    }
                    break;
                // A confirm after 1500 ms restarts the level and returns 5.
                case 9:
                    {
                        menu.update(step);
                        if (stateTime > 1500 && (command == 1 || (pressedKeys & 0x10) != 0)) {
                            command = -1;
                            clearInput();
                            startLevel();
                            nextPhase = 0;
                            return 5;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Draws nothing on the first frame after a phase change or while one is pending; that frame
     * only sets screenReady, so the next frame draws the world (once a level is loaded) and the
     * debug lines. The first font seen is kept as labelFont.
     */
    public static void draw(Graphics graphics) {
        if (labelFont == null) {
            labelFont = graphics.getFont();
        }
        if (screenReady && nextPhase == -1) {
            if (levelLoaded) {
                World.drawGame(graphics);
            }
            if (debugEnabled && showDebugInfo) {
                bodyPainter.drawString(graphics, "UP Toggle this view", 5, World.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                bodyPainter.drawString(graphics, "Dynamic difficulty: " + difficulty, 5,
                        World.screenHeight - 3 - bodyPainter.getLineHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }
            return;
        }
        screenReady = true;
    }

    /**
     * Passes every event to the open menu. Then type 0 sets a key bit in pressedKeys and heldKeys,
     * type 1 clears it, and type 3 stores keyCode as the pending softkey command. Keys other than
     * star, 0, 2, 4, 5, 6 and 8 map to no bit and have no effect.
     */
    public static void keyEvent(int keyCode, int type) {
        if (phase == 4 || phase == 1 || phase == 5 || phase == 9) {
            menu.keyEvent(keyCode, type);
        } else if (menu != null) {
            menu.keyEvent(keyCode, type);
        }
        if (type != 0 && type != 1) {
            if (type == 3) {
                pendingCommand = keyCode;
            }
        } else {
            int key = Platform.toNumberKey(keyCode);
            int bit = 0;
            switch (key) {
                case Canvas.KEY_STAR:
                    bit = 64;
                    break;
                case Canvas.KEY_NUM0:
                    bit = 32;
                    break;
                case Canvas.KEY_NUM2:
                    bit = 4;
                    break;
                case Canvas.KEY_NUM4:
                    bit = 1;
                    break;
                case Canvas.KEY_NUM5:
                    bit = 16;
                    break;
                case Canvas.KEY_NUM6:
                    bit = 2;
                    break;
                case Canvas.KEY_NUM8:
                    bit = 8;
                    break;
                default:
                    break;
            }
            if (type != 0) {
                pressedKeys &= ~bit;
                heldKeys &= ~bit;
                return;
            }
            pressedKeys |= bit;
            heldKeys |= bit;
        }
    }

    public static final void enableDebug() {
        debugEnabled = true;
    }

    /**
     * Called on return to the game: drops input held across the pause, rebuilds the softkeys and
     * restarts the clock so the pause is not simulated.
     */
    public static final void resume() {
        clearInput();
        softkeysDirty = true;
        resetClock();
    }

    /**
     * Restarts the current level unless World reports busy. stateTime and input are cleared after
     * startLevel, so the restart begins fresh.
     */
    public final void restartLevel() {
        if (World.isBusy()) {
            return;
        }
        newAchievements = 0;
        toastTimer = 0;
        screenReady = false;
        softkeysDirty = true;
        startLevel();
        stateTime = 0;
        clearInput();
    }

    /**
     * Forgets any queued fire, the pending command and all key bits; command itself is left
     * unchanged.
     */
    private static final void clearInput() {
        shotQueued = false;
        pendingCommand = -1;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Softkeys per phase: 9 while playing, 13 and 23 on the retry prompt and on expert or arcade
     * results, and 1 to confirm elsewhere. Phase 2 shows 14 until continueReady, then 1 by falling
     * through into the phase 6 case.
     */
    private static final void updateSoftkeys() {
        Platform.clearSoftkeys();
        switch (phase) {
            case 0:
                Platform.addSoftkey(9, 0);
                return;
            case 1:
                Platform.addSoftkey(13, 0);
                Platform.addSoftkey(23, 0);
                return;
            case 2:
                if (!continueReady) {
                    Platform.addSoftkey(14, 0);
                    return;
                }
                // falls through
            case 6:
                Platform.addSoftkey(1, 0);
                break;
            case 4:
                if (!expertMode && !arcadeMode) {
                    Platform.addSoftkey(1, 0);
                    return;
                }
                Platform.addSoftkey(13, 0);
                Platform.addSoftkey(23, 0);
                return;
            case 5:
                Platform.addSoftkey(1, 0);
                return;
            case 8:
                Platform.addSoftkey(1, 0);
                return;
            case 9:
                Platform.addSoftkey(1, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Rebuilds the shot schedule from the loadout and sets maxVineLength for the current style, so
     * the loadout must already exist.
     */
    private static final void resetVine() {
        setupShots();
        trailStep = 0;
        maxVineLength = vineLengths[vineStyle];
    }

    public static final void clearActors() {
        ActorManager.unloadAll();
    }

    /**
     * Handles an actor killed by a weapon grab: heals, cancels a pending death and counts the
     * kill. When the grabbing weapon's kill count reaches its limit, it gives the world's weapon
     * achievement and achievement 8 and restarts the weapon's age. grabSlot must point at a weapon
     * slot.
     */
    public static final void killActor(Actor actor, int x, int y) {
        int value = Math.abs(GameData.actorStats[actor.type][2]);
        // Adds the size of the actor's stat to health, capped at full health, 65536.
        if ((health += value) > 65536) {
            health = 65536;
        }
        deathTimer = -1;
        kills++;
        addProgress(13, 1);
        // In expert mode, every kill from the 50th on counts toward achievement 16, whose goal is
        // 1.
        if (expertMode && kills >= 50) {
            addProgress(16, 1);
        }
        weaponSlots[actor.grabSlot + 5]++;
        if (GameData.weaponStats[weaponSlots[actor.grabSlot]][3] == weaponSlots[actor.grabSlot + 5]) {
            int achievement;
            if (expertMode) {
                achievement = 1;
            } else {
                switch (worldIndex) {
                    case 0:
                        achievement = 1;
                        break;
                    case 1:
                        achievement = 2;
                        break;
                    case 2:
                        achievement = 3;
                        break;
                    case 3:
                        achievement = 4;
                        break;
                    case 4:
                        achievement = 5;
                        break;
                    case 5:
                        achievement = 6;
                        break;
                    default:
                        achievement = 7;
                        break;
                }
            }
            addProgress(achievement, 1);
            addProgress(8, 1);
            weaponSlots[actor.grabSlot + 3] = 0;
        }
        World.addEffect(0, x, y, actor.grabStartX - actor.grabX, actor.grabStartY - actor.grabY);
        // Each kill lowers the combo by 200, kept between 200 and 1000.
        comboValue -= 13107200;
        comboValue = Math.min(65536000, Math.max(comboValue, 13107200));
        // The group's remaining count drops, so the actor is not spawned again when its group
        // column reappears.
        decrementGroup(actor.spawnSlot);
        ActorManager.remove(actor);
    }

    /**
     * Places a weapon of the given kind in the next of 15 ring slots, with age, hits and launches
     * set to 0. Arcade places none. While weaponFired is set, only kind 11 can be added. The angle
     * is wrapped to 0 to 1023.
     */
    private static void addWeapon(int kind, int x, int y, int angle) {
        if (arcadeMode) {
            return;
        }
        if (weaponFired && kind != 11) {
            return;
        }
        weaponFired = true;
        weaponsFired++;
        int slot = nextWeaponSlot * 7;
        weaponSlots[slot + 1] = x;
        weaponSlots[slot + 2] = y;
        weaponSlots[slot] = kind;
        weaponSlots[slot + 3] = 0;
        weaponSlots[slot + 4] = Math.abs(angle & 0x3ff);
        weaponSlots[slot + 5] = 0;
        weaponSlots[slot + 6] = 0;
        if (++nextWeaponSlot >= 15) {
            nextWeaponSlot = 0;
        }
    }

    /**
     * Handles the player box touching an actor. Type 6 must report isReady, type 31 needs a timer
     * over 1024, and type 8 a timer of at least 500; otherwise nothing happens. The actor gets
     * flag 16, and all types except 8 and 31 lose flag 1. Power-ups apply their effect; anything
     * else counts a hit and deals damage unless powerUp 2 is active.
     */
    public static final void touchActor(Actor actor) {
        int type;
        if ((type = actor.type) != 6 || actor.isReady()) {
            if (type == 31) {
                if (actor.timer <= 1024) {
                    return;
                }
            }
            if (type != 8 || actor.timer >= 500) {
                actor.setFlag(16, true);
                if (type != 8 && type != 31) {
                    actor.setFlag(1, false);
                }
                if (actor.isPowerUp()) {
                    int kind = actor.type;
                    decrementGroup(actor.spawnSlot);
                    World.addEffect(3, playerX + (playerWidth >> 1), playerY + (playerHeight >> 1), actor.type, 0);
                    // Type 20 places a kind 11 weapon at the pickup, 21 and 23 start 5000 ms
                    // power-ups, 24 starts the 8000 ms one, 22 clears enemies, and 25 spawns a
                    // bonus 50 pixels above.
                    switch (kind) {
                        case 20:
                            addWeapon(11, actor.posX >> 16, actor.posY >> 16, 0);
                            return;
                        case 21:
                            powerUp = 3;
                            powerUpTimer = 5000;
                            return;
                        case 22:
                            ActorManager.clearEnemies();
                            return;
                        case 23:
                            powerUp = 1;
                            powerUpTimer = 5000;
                            return;
                        case 24:
                            powerUp = 2;
                            powerUpTimer = 8000;
                            return;
                        case 25:
                            ActorManager.spawnBonus(actor.posX >> 16, (actor.posY >> 16) - 50);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                hitsTaken++;
                // Type 31 maps to bit 11 and type 5 to bit 5. Achievement 9 is given when a new
                // bit makes all 11 of bits 1 to 11 set.
                int bitIndex = type;
                if (type > 9) {
                    bitIndex = 10 + (bitIndex - 30);
                }
                boolean allTypesTouched;
                if ((touchedTypes & 1 << bitIndex) == 0) {
                    touchedTypes |= 1 << bitIndex;
                    allTypesTouched = countTouchedTypes() >= 11;
                } else {
                    allTypesTouched = false;
                }
                if (allTypesTouched) {
                    addProgress(9, 1);
                }
                if (powerUp != 2) {
                    // Damage is the size of the actor's third stat, the same value killActor
                    // heals.
                    int damage = GameData.actorStats[type][2];
                    if (damage < 0) {
                        damage = -damage;
                    }
                    if (!debugEnabled || !godMode) {
                        recentDamage += damage;
                        damageCooldown = 0;
                        // Health of exactly 0 is not a death. Below 0, health clamps to 0 and the
                        // death countdown starts if none is running.
                        if ((health -= damage) < 0) {
                            if (deathTimer == -1) {
                                deathTimer = 0;
                            }
                            health = 0;
                        }
                        // 4 - (health >> 14) equals 4 only when health is below 16384, a quarter
                        // of full; the low-health banner then shows once.
                        if (4 - (health >> 14) == 4 && !hasFlag(128)) {
                            showBanner(Platform.getText(152), true, 6000);
                            setFlag(128);
                        }
                    }
                    if (type == 30) {
                        World.addEffect(2, actor.posX >> 16, actor.posY >> 16, damage, type);
                    } else {
                        World.addEffect(2, playerX + (playerWidth >> 1), playerY + (playerHeight >> 1), damage, type);
                    }
                    // Type 8 is launched along its own velocity and its timer restarts, so the 500
                    // ms check blocks another hit right away; type 31 likewise waits 1024 ms
                    // again.
                    if (type == 8) {
                        actor.launch(actor.velX >> 16, actor.velY >> 16);
                        actor.timer = 0;
                    }
                    if (type == 31) {
                        actor.timer = 0;
                    }
                    return;
                }
                // With powerUp 2 the touch is absorbed: achievement 14 and a shield effect instead
                // of damage.
                addProgress(14, 1);
                World.addEffect(4, playerX + (playerWidth >> 1), playerY + (playerHeight >> 1), 0, 0);
                return;
            }
        }
    }

    /**
     * True once the path's time passes 150 ms into the current segment. During a wait the time is
     * negative, so it returns false then.
     */
    public static final boolean pathStarted(int path) {
        if (paths[path + 16] > 150) {
            return true;
        }
        return false;
    }

    /**
     * Places an actor on its path. Point paths add the displacement from the first point to the
     * actor's base; circling paths add the circle offset. The result is stored in 16.16 fixed
     * point.
     */
    public static final void applyPath(Actor actor) {
        int path = pathIndex[actor.pathId];
        int firstX = paths[path + 4];
        int firstY = paths[path + 5];
        int currentX = paths[path + 19];
        int currentY = paths[path + 20];
        int baseX = actor.baseX;
        int baseY = actor.baseY;
        switch (paths[path]) {
            case 0:
                actor.posX = baseX + (currentX - firstX) << 16;
                actor.posY = baseY + (currentY - firstY) << 16;
                return;
            case 1:
                actor.posX = baseX + currentX << 16;
                actor.posY = baseY + currentY << 16;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the offset of the first free group (type 0), cleared and with free column slots, or
     * -1 when all 150 are taken. Arcade stores type 20 as 0, so that slot stays free and the next
     * record reuses it.
     */
    private static int allocGroup(int type) {
        for (int g = 0; g < 1950; g += 13) {
            if (groups[g] == 0) {
                for (int i = 0; i < 13; i++) {
                    groups[g + i] = 0;
                }
                for (int i = 0; i < 4; i++) {
                    groups[g + 6 + i] = Integer.MIN_VALUE;
                }
                if (arcadeMode && type == 20) {
                    groups[g] = 0;
                } else {
                    groups[g] = type;
                }
                return g;
            }
        }
        return -1;
    }

    /**
     * Spawns and despawns group actors in each repeated map column. A group copy whose area,
     * padded by its path extent, overlaps the view plus 70 pixels is spawned once and remembered
     * in a column slot; a copy that leaves is despawned and its slot freed. In expert mode, groups
     * left far below move up by a map height with counts taken from the score.
     */
    private static void updateGroups() {
        int firstColumn = (World.cameraX - maxPathWidth - 70) / mapWidth;
        int lastColumn = (World.cameraX + World.viewWidth + maxPathWidth + 70) / mapWidth + 1;
        if (World.cameraX - maxPathWidth - 70 < 0) {
            firstColumn--;
        }
        if (World.cameraX + World.viewWidth + maxPathWidth + 70 < 0) {
            lastColumn--;
        }
        int columnX = firstColumn * mapWidth;
        for (int column = firstColumn; column < lastColumn; column++) {
            for (int g = 0; g < 1950; g += 13) {
                if (groups[g] != 0) {
                    int screenX = columnX + groups[g + 1] - World.cameraX;
                    int screenY = groups[g + 2] - World.cameraY;
                    int width = groups[g + 3];
                    int height = groups[g + 4];
                    boolean active = false;
                    // A group can be live in at most four columns at once, one per column slot.
                    for (int c = 0; c < 4; c++) {
                        if (groups[g + 6 + c] == column) {
                            active = true;
                            break;
                        }
                    }
                    int padX = 0;
                    int padY = 0;
                    if (groups[g + 10] != 0) {
                        int path = pathIndex[groups[g + 10]];
                        padX = paths[path + 21];
                        padY = paths[path + 22];
                    }
                    if (MathUtil.intersects(-70, -70, World.viewWidth + 140, World.viewHeight + 140, screenX - padX, screenY - padY, width + (padX << 1), height + (padY << 1))) {
                        if (!active) {
                            for (int c = 0; c < 4; c++) {
                                if (groups[g + 6 + c] == Integer.MIN_VALUE) {
                                    groups[g + 6 + c] = column;
                                    break;
                                }
                            }
                            int pathId = groups[g + 10];
                            int left = columnX + groups[g + 1];
                            int top = groups[g + 2];
                            int areaWidth = groups[g + 3];
                            int areaHeight = groups[g + 4];
                            int count = groups[g + 5];
                            int type = groups[g];
                            if (count > 0) {
                                if (GameData.actorStats[type][2] < 0) {
                                    // harmful actors follow the dynamic difficulty
                                    int base = count;
                                    int adjusted;
                                    if (!expertMode && !arcadeMode) {
                                        if (difficulty > 150) {
                                            difficulty = 150;
                                        }
                                        if (difficulty < 65) {
                                            difficulty = 65;
                                        }
                                        // Below 100, each interval = 100 / (100 - difficulty)
                                        // actors counted across groups removes one. At 80 the
                                        // interval is 5, so groups of 3 and 3 reach a sum of 6,
                                        // remove one actor and carry 1. Above 100 the same sum
                                        // adds actors, with interval 100 / (difficulty - 100).
                                        if (difficulty != 100) {
                                            if (difficulty < 100) {
                                                int interval;
                                                if ((interval = 100 / (100 - difficulty)) == 0) {
                                                    interval = 1;
                                                }
                                                if ((spawnRemainder += base) > interval) {
                                                    int removed = spawnRemainder / interval;
                                                    spawnRemainder %= interval;
                                                    adjusted = base - removed;
                                                } else {
                                                    adjusted = base;
                                                }
                                            } else {
                                                int interval = 100 / (difficulty - 100);
                                                if ((spawnRemainder += base) > interval) {
                                                    if (interval == 0) {
                                                        interval = 1;
                                                    }
                                                    int added = spawnRemainder / interval;
                                                    spawnRemainder %= interval;
                                                    adjusted = base + added;
                                                } else {
                                                    adjusted = base;
                                                }
                                            }
                                        } else {
                                            adjusted = base;
                                        }
                                    } else {
                                        adjusted = base;
                                    }
                                    count = adjusted;
                                }
                                // A count scaled down to 0 or below spawns nothing.
                                if (count <= 0) {
                                    continue;
                                }
                                Actor actor = null;
                                int halfWidth = areaWidth >> 1;
                                int halfHeight = areaHeight >> 1;
                                // Actors cycle through the four quarters of the area from a random
                                // starting quarter, so a group of four fills each quarter once.
                                int quadrant = MathUtil.nextInt() % count;
                                for (int i = 0; i < count; i++) {
                                    int x;
                                    int y;
                                    switch (quadrant + i & 3) {
                                        case 0:
                                            x = left + MathUtil.random(halfWidth);
                                            y = top + MathUtil.random(halfHeight);
                                            break;
                                        case 1:
                                            x = left + halfWidth + MathUtil.random(halfWidth);
                                            y = top + MathUtil.random(halfHeight);
                                            break;
                                        case 2:
                                            x = left + MathUtil.random(halfWidth);
                                            y = top + halfHeight + MathUtil.random(halfHeight);
                                            break;
                                        default:
                                            x = left + halfWidth + MathUtil.random(halfWidth);
                                            y = top + halfHeight + MathUtil.random(halfHeight);
                                            break;
                                    }
                                    if ((actor = ActorManager.spawn(type, x, y)) != null) {
                                        actor.spawnSlot = g;
                                        actor.column = column;
                                        actor.pathId = pathId;
                                        // Types 5 and 7 get flag 2; type 5 also starts moving
                                        // along the group's stored direction.
                                        if (type == 5 || type == 7) {
                                            actor.setFlag(2, true);
                                            if (type == 5) {
                                                actor.velX = MathUtil.sin(groups[g + 12]) >> 4;
                                                actor.velY = MathUtil.cos(groups[g + 12]) >> 4;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Out of view, a live copy is despawned and its column slot freed. Killed
                        // actors stay away through the lowered count.
                        if (active) {
                            ActorManager.despawnGroup(column, g);
                            releaseGroupColumn(column, g);
                        }
                        if (expertMode && World.viewHeight + 140 < screenY - padY) {
                            // recycle the group above the player with a tougher mix
                            int points;
                            // Above 180 points, the area width becomes half the map plus a random
                            // number of tiles.
                            if ((points = score(false)) > 180) {
                                groups[g + 3] = (mapWidth >> 1) + (3 - MathUtil.random(5) << 5);
                            }
                            int range;
                            if ((range = mapWidth - groups[g + 3]) == 0) {
                                range = 1;
                            }
                            groups[g + 1] = MathUtil.nextInt() % range;
                            groups[g + 2] -= mapHeight;
                            ActorManager.despawnGroup(column, g);
                            for (int c = 0; c < 4; c++) {
                                int type;
                                if (Actor.isEnemy(type = groups[g])) {
                                    // Enemy groups get fewer actors as the score grows: 15 -
                                    // (points clamped to 50..150, minus 50) * 15 / 100, so 100
                                    // points give 8. Other ordinary groups get 7 + (points clamped
                                    // to 50..400, minus 50) * 30 / 350, so 225 points give 22, and
                                    // a type drawn from MathUtil.nextInt modulo min(points, 250) *
                                    // 8 / 250, plus 1, with 4 skipped.
                                    groups[g + 5] = 15 - (Math.max(Math.min(150, points), 50) - 50) * 15 / 100;
                                } else if (!Actor.isSpecial(type) && type != 4) {
                                    groups[g + 5] = 7 + (Math.max(Math.min(400, points), 50) - 50) * 30 / 350;
                                    int randomType;
                                    if ((randomType = 1 + MathUtil.nextInt() % Math.max(1, (Math.min(points, 250) << 3) / 250)) != 4) {
                                        type = randomType;
                                    }
                                    groups[g] = type;
                                }
                                // The recount repeats until the column slot holding this column is
                                // found and freed.
                                if (groups[g + 6 + c] == column) {
                                    groups[g + 6 + c] = Integer.MIN_VALUE;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            columnX += mapWidth;
        }
        // Releases column copies left outside the scanned range, such as after the camera moves
        // far.
        for (int g = 0; g < 1950; g += 13) {
            for (int c = 0; c < 4; c++) {
                int column;
                if ((column = groups[g + 6 + c]) != Integer.MIN_VALUE && (column < firstColumn || column > lastColumn)) {
                    ActorManager.despawnGroup(column, g);
                    releaseGroupColumn(column, g);
                }
            }
        }
    }

    /**
     * Frees the first column slot of the group that holds the given column.
     */
    private static void releaseGroupColumn(int column, int group) {
        for (int c = 0; c < 4; c++) {
            if (groups[group + 6 + c] == column) {
                groups[group + 6 + c] = Integer.MIN_VALUE;
                return;
            }
        }
    }

    /**
     * Lowers the group's remaining count, so later spawns of that group produce fewer actors.
     */
    private static void decrementGroup(int group) {
        groups[group + 5]--;
    }

    /**
     * Checks the three bonus pickups in each repeated column around the view, with a 60-pixel box
     * centred on each. Bonus 1 appears in every column and bonus 2 only in odd columns. Bonus 3
     * skips every third column, with a phase set by the level's parity: for an odd level, columns
     * 2 and 5 lack it. Each pickup is taken once and counts toward achievement 0.
     */
    private static final void collectBonuses() {
        int firstColumn = World.cameraX / mapWidth;
        int lastColumn = (World.cameraX + World.viewWidth) / mapWidth + 1;
        if (World.cameraX < 0) {
            firstColumn--;
        }
        if (World.cameraX + World.viewWidth < 0) {
            lastColumn--;
        }
        int columnX = firstColumn * mapWidth;
        for (int column = firstColumn; column < lastColumn; column++) {
            if (bonus1X != Integer.MAX_VALUE && MathUtil.intersects(columnX + bonus1X - 30, bonus1Y - 30, 60, 60, playerX, playerY, playerWidth, playerHeight)) {
                addProgress(0, 1);
                World.addEffect(5, columnX + bonus1X, bonus1Y, 1, 0);
                bonus1X = Integer.MAX_VALUE;
                bonus1Y = Integer.MAX_VALUE;
            }
            if ((column & 1) != 0 && bonus2Y != Integer.MAX_VALUE && MathUtil.intersects(columnX + bonus2X - 30, bonus2Y - 30, 60, 60, playerX, playerY, playerWidth, playerHeight)) {
                addProgress(0, 1);
                World.addEffect(5, columnX + bonus2X, bonus2Y, 2, 0);
                bonus2X = Integer.MAX_VALUE;
                bonus2Y = Integer.MAX_VALUE;
            }
            if ((column + (2 + currentLevel * 5 & 1)) % 3 != 0 && bonus3Y != Integer.MAX_VALUE
                    && MathUtil.intersects(columnX + bonus3X - 30, bonus3Y - 30, 60, 60, playerX, playerY, playerWidth, playerHeight)) {
                addProgress(0, 1);
                World.addEffect(5, columnX + bonus3X, bonus3Y, 3, 0);
                bonus3X = Integer.MAX_VALUE;
                bonus3Y = Integer.MAX_VALUE;
            }
            columnX += mapWidth;
        }
    }

    /**
     * Counts pickups already taken, marked by both coordinates at Integer.MAX_VALUE.
     */
    private static int bonusesCollected() {
        int collected = 0;
        if (bonus1X == Integer.MAX_VALUE && bonus1Y == Integer.MAX_VALUE) {
            collected++;
        }
        if (bonus2X == Integer.MAX_VALUE && bonus2Y == Integer.MAX_VALUE) {
            collected++;
        }
        if (bonus3X == Integer.MAX_VALUE && bonus3Y == Integer.MAX_VALUE) {
            collected++;
        }
        return collected;
    }

    /**
     * Arcade scores the current level, and expert the height climbed at one point per 50 pixels
     * above y 29995. Normal play adds bonuses times GameData.bonusValue, 10 per kill, 150 within
     * par, and 5 per health percent (health * 100 / 65536 + 1, at most 100); at half health that
     * last part is 51 * 5 = 255. withoutBonus drops the par and health parts.
     */
    public static final int score(boolean withoutBonus) {
        if (arcadeMode) {
            return currentLevel;
        }
        if (expertMode) {
            return Math.max(0, -(playerY - 30000 + 5) / 50);
        }
        return bonusesCollected() * GameData.bonusValue + kills * 10 + (!withoutBonus && mapHeight * 30 >= elapsedMs ? 150 : 0)
                + (withoutBonus ? 0 : Math.min(100, (health * 100 >> 16) + 1) * 5);
    }

    /**
     * Resets the frame timer and the tick clock together, so the next update sees only a small
     * gap.
     */
    private static void resetClock() {
        FrameTimer.getInstance().reset();
        lastTickMs = System.currentTimeMillis();
    }

    /**
     * Best possible score for the star rating: all three bonuses, 10 per enemy in the group counts
     * as they stand when called, 150 for par and 500 for full health.
     */
    private static final int maxScore() {
        int enemies = 0;
        for (int g = 0; g < 1950; g += 13) {
            int count = groups[g + 5];
            if (Actor.isEnemy(groups[g])) {
                enemies += count;
            }
        }
        return 3 * GameData.bonusValue + enemies * 10 + 150 + 500;
    }

    /**
     * Converts a map row to world y in pixels, with the bottom edge at 0 and rows above it
     * negative: with 100 rows, row 40 gives -1920. Expert adds 30000.
     */
    private static final int toWorldY(int row) {
        int offset = 0;
        if (expertMode) {
            offset = 30000;
        }
        return (row - mapRows << 5) + offset;
    }

    /**
     * Length follows a quarter sine of the charge. At full charge the angle is 256, a quarter
     * turn, giving maxVineLength; at half charge it is about 0.71 of that, 106 of 150. A zero
     * chargeTime is raised to 1 first.
     */
    public static final int vineLength() {
        if (chargeTime == 0) {
            chargeTime = 1;
        }
        return MathUtil.sin((charge << 10) / 4 / chargeTime) * maxVineLength >> 12;
    }

    /**
     * Style 2 curls positive on shot counts 0 and 3 and negative otherwise; the other styles
     * alternate the sign with the parity of swingCount.
     */
    public static final int curlRate() {
        if (vineStyle == 2) {
            if (swingCount != 0 && swingCount != 3) {
                return -curlRates[vineStyle];
            }
            return curlRates[vineStyle];
        }
        if ((swingCount & 1) == 0) {
            return curlRates[vineStyle];
        }
        return -curlRates[vineStyle];
    }

    /**
     * Returns the vine length when it exceeds 30 pixels, else -1, which blocks firing.
     */
    private static int shotLength() {
        int length;
        if ((length = vineLength()) > 30) {
            return length;
        }
        return -1;
    }

    /**
     * Direction for the next vine, called after swingCount rises. Style 2 swings by its offset in
     * pairs of shots. Style 3 subtracts the curl and adds or subtracts its offset by parity. Style
     * 5 subtracts curl times 2 * length / 10 and shifts by 558. Other styles subtract curl times
     * length / 10 and add or subtract the offset; for style 0, length 120 and an even count, that
     * is angle - 13 * 12 - 102 = angle - 258.
     */
    public static final int nextAngle(int length, int angle) {
        if (vineStyle == 2) {
            int result;
            if ((swingCount & 3) < 2) {
                result = angle + swingOffsets[vineStyle];
            } else {
                result = angle - swingOffsets[vineStyle];
            }
            return result;
        }
        if (vineStyle == 3) {
            int result;
            if ((swingCount & 1) != 0) {
                result = angle - curlRate() + swingOffsets[vineStyle];
            } else {
                result = angle - curlRate() - swingOffsets[vineStyle];
            }
            return result;
        }
        if (vineStyle == 5) {
            int result;
            if ((swingCount & 1) == 0) {
                result = angle - curlRate() * ((length << 1) / 10);
                result -= 558;
            } else {
                result = angle - curlRate() * ((length << 1) / 10);
                result += 558;
            }
            return result;
        }
        // Style 4 applies its own length term and offset, then also passes through the general
        // formula below.
        if (vineStyle == 4) {
            switch (swingCount & 1) {
                case 0:
                    angle = angle - curlRate() * (length >> 2) + swingOffsets[vineStyle];
                    break;
                default:
                    angle = angle - curlRate() * (length >> 2) - swingOffsets[vineStyle];
                    break;
            }
        }
        int result;
        switch (swingCount & 1) {
            case 0:
                result = angle - curlRate() * (length / 10) + swingOffsets[vineStyle];
                break;
            default:
                result = angle - curlRate() * (length / 10) - swingOffsets[vineStyle];
                break;
        }
        return result;
    }

    /**
     * Reads the record in exactly the order save writes it; a new field must go into both at the
     * same place. Without a record, defaults are set and written as a new one. A read error stops
     * the load, keeping the fields read so far. loadout and loadoutAngles must already exist.
     */
    public static final void loadSave() {
        byte[] data;
        if ((data = Platform.loadRecord("VineRS")) != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            try {
                difficulty = stream.readInt();
                unlockedLevel = stream.readInt();
                introSeen = stream.readBoolean();
                endingSeen = stream.readBoolean();
                for (int i = 0; i < levelScores.length; i++) {
                    levelScores[i] = stream.readInt();
                }
                for (int i = 0; i < levelStars.length; i++) {
                    levelStars[i] = stream.readByte();
                }
                for (int i = 0; i < fastClears.length; i++) {
                    fastClears[i] = stream.readBoolean();
                }
                for (int i = 0; i < achievementProgress.length; i++) {
                    achievementProgress[i] = stream.readInt();
                }
                touchedTypes = stream.readInt();
                skipIntro = stream.readBoolean();
                introDone = stream.readBoolean();
                shopTipPending = stream.readBoolean();
                slotTipPending = stream.readBoolean();
                budgetTipPending = stream.readBoolean();
                upgradeTipPending = stream.readBoolean();
                flags = stream.readInt();
                bestExpert = stream.readInt();
                bestArcade = stream.readInt();
                worldsVisited = stream.readInt();
                storiesSeen = stream.readInt();
                loadout[0] = stream.readInt();
                loadout[1] = stream.readInt();
                loadout[2] = stream.readInt();
                loadout[3] = stream.readInt();
                loadout[4] = stream.readInt();
                loadout[5] = stream.readInt();
                loadoutAngles[0] = stream.readInt();
                loadoutAngles[1] = stream.readInt();
                loadoutAngles[2] = stream.readInt();
                loadoutAngles[3] = stream.readInt();
                loadoutAngles[4] = stream.readInt();
                loadoutAngles[5] = stream.readInt();
                stream.close();
            } catch (IOException e) {
                return;
            }
        } else {
            resetSave();
            save();
        }
    }

    /**
     * Serialises progress, settings and loadout into the VineRS record. Debug sessions never save.
     */
    public static final void save() {
        if (debugEnabled) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        try {
            stream.writeInt(difficulty);
            stream.writeInt(unlockedLevel);
            stream.writeBoolean(introSeen);
            stream.writeBoolean(endingSeen);
            for (int i = 0; i < levelScores.length; i++) {
                stream.writeInt(levelScores[i]);
            }
            for (int i = 0; i < levelStars.length; i++) {
                stream.writeByte(levelStars[i]);
            }
            for (int i = 0; i < fastClears.length; i++) {
                stream.writeBoolean(fastClears[i]);
            }
            for (int i = 0; i < achievementProgress.length; i++) {
                stream.writeInt(achievementProgress[i]);
            }
            stream.writeInt(touchedTypes);
            stream.writeBoolean(skipIntro);
            stream.writeBoolean(introDone);
            stream.writeBoolean(shopTipPending);
            stream.writeBoolean(slotTipPending);
            stream.writeBoolean(budgetTipPending);
            stream.writeBoolean(upgradeTipPending);
            stream.writeInt(flags);
            stream.writeInt(bestExpert);
            stream.writeInt(bestArcade);
            stream.writeInt(worldsVisited);
            stream.writeInt(storiesSeen);
            stream.writeInt(loadout[0]);
            stream.writeInt(loadout[1]);
            stream.writeInt(loadout[2]);
            stream.writeInt(loadout[3]);
            stream.writeInt(loadout[4]);
            stream.writeInt(loadout[5]);
            stream.writeInt(loadoutAngles[0]);
            stream.writeInt(loadoutAngles[1]);
            stream.writeInt(loadoutAngles[2]);
            stream.writeInt(loadoutAngles[3]);
            stream.writeInt(loadoutAngles[4]);
            stream.writeInt(loadoutAngles[5]);
            stream.close();
        } catch (IOException e) {}
        Platform.saveRecord("VineRS", bytes.toByteArray(), 0);
    }

    /**
     * Restores first-run progress. Setting resetLoadout before resetShop makes it allocate a fresh
     * default loadout for the world of level 0. Best scores, flags and achievements go back to
     * zero.
     */
    public static final void resetSave() {
        difficulty = 100;
        unlockedLevel = 0;
        currentLevel = 0;
        introSeen = false;
        endingSeen = false;
        skipIntro = false;
        introDone = false;
        shopTipPending = true;
        slotTipPending = true;
        budgetTipPending = true;
        upgradeTipPending = true;
        resetLoadout = true;
        resetShop();
        for (int i = 0; i < levelScores.length; i++) {
            levelScores[i] = 0;
        }
        for (int i = 0; i < levelStars.length; i++) {
            levelStars[i] = 0;
        }
        for (int i = 0; i < fastClears.length; i++) {
            fastClears[i] = false;
        }
        for (int i = 0; i < achievementProgress.length; i++) {
            achievementProgress[i] = 0;
        }
        touchedTypes = 0;
        flags = 0;
        bestExpert = 0;
        bestArcade = 0;
        worldsVisited = 0;
        storiesSeen = 0;
    }

    /**
     * Runs the level map. Keys 2 and 8 move within the world, keys 6 and 4 change world with a 255
     * ms lock between changes, and confirm starts an unlocked level. Returns 3 on command 13, 4 to
     * start the chosen level, and 0 otherwise.
     */
    public static final int updateMap(int delta) {
        if (softkeysDirty) {
            Platform.clearSoftkeys();
            if (storyTime == 0) {
                Platform.addSoftkey(0, 0);
                Platform.addSoftkey(13, 0);
            } else {
                Platform.addSoftkey(1, 0);
            }
            softkeysDirty = false;
        }
        // Absolute level index: the level within the world plus the level counts of earlier
        // worlds.
        int level = mapLevel;
        for (int w = 0; w < mapWorld; w++) {
            level += worldLevelCounts[w];
        }
        if (pendingCommand != -1) {
            command = pendingCommand;
            clearInput();
        }
        // Debug: star unlocks up to level 41, and key 0 unlocks one more level.
        if (debugEnabled) {
            if ((pressedKeys & 0x40) != 0) {
                unlockedLevel = 41;
                pressedKeys &= ~0x40;
            }
            if ((pressedKeys & 0x20) != 0) {
                unlockedLevel++;
                pressedKeys &= ~0x20;
            }
        }
        if (storyTime != 0) {
            menu.update(delta);
        }
        if (blockedTimer > 0) {
            blockedTimer -= delta;
        }
        if (worldSwitchTimer > 0) {
            worldSwitchTimer -= delta;
        }
        stateTime += delta;
        Menu.upArrow.advance(delta);
        if (Menu.upArrow.isFinished()) {
            Menu.upArrow.play(0, -1, true);
        }
        Menu.downArrow.advance(delta);
        if (Menu.downArrow.isFinished()) {
            Menu.downArrow.play(0, -1, true);
        }
        Menu.leftArrow.advance(delta);
        if (Menu.leftArrow.isFinished()) {
            Menu.leftArrow.play(0, -1, true);
        }
        Menu.rightArrow.advance(delta);
        if (Menu.rightArrow.isFinished()) {
            Menu.rightArrow.play(0, -1, true);
        }
        if (World.mapIcon != null) {
            World.mapIcon.update(delta);
        }
        if (World.mapHighlight != null) {
            World.mapHighlight.update(delta);
        }
        if (storyTime == 0) {
            if ((pressedKeys & 4) != 0) {
                // Last cursor index per world: 4 for worlds 0 and 1, 5 for worlds 2 to 4, and 6
                // after that, one less than each world's level count; the cursor wraps around.
                if (mapLevel < (mapWorld < 2 ? 4 : mapWorld < 5 ? 5 : 6)) {
                    mapLevel++;
                } else {
                    mapLevel = 0;
                }
                Menu.upArrow.play(1, 1, true);
                pressedKeys &= ~4;
            }
            if ((pressedKeys & 8) != 0) {
                mapLevel = mapLevel > 0 ? mapLevel - 1 : mapWorld < 2 ? 4 : mapWorld < 5 ? 5 : 6;
                Menu.downArrow.play(1, 1, true);
                pressedKeys &= ~8;
            }
            if (worldSwitchTimer <= 0) {
                if ((pressedKeys & 2) != 0) {
                    previousWorld = mapWorld;
                    worldSwitchTimer = 255;
                    mapWorld++;
                    mapLevel = 0;
                    if (mapWorld > 6) {
                        mapWorld = 0;
                    }
                    Menu.rightArrow.play(1, 1, true);
                    pressedKeys &= ~2;
                }
                if ((pressedKeys & 1) != 0) {
                    previousWorld = mapWorld;
                    worldSwitchTimer = 255;
                    mapWorld--;
                    mapLevel = 0;
                    if (mapWorld < 0) {
                        mapWorld = 6;
                    }
                    Menu.leftArrow.play(1, 1, true);
                    pressedKeys &= ~1;
                }
            }
        }
        if (command == 13) {
            command = -1;
            return 3;
        }
        if ((pressedKeys & 0x10) != 0 || command == 0 || command == 1) {
            // An unlocked level first shows its first unseen story, if it has one. A confirm with
            // a story already open, or on a level without one, returns 4. A locked level is marked
            // for 250 ms.
            if (level <= unlockedLevel) {
                currentLevel = level;
                // the first story for this level that was not shown yet
                int story = -1;
                for (int s = 0; s < GameData.storyLevels.length; s++) {
                    if (GameData.storyLevels[s] != level) {
                        continue;
                    }
                    // Story s uses bit s + 1 of storiesSeen, which is set before the story shows.
                    int bit = 1 << s + 1;
                    if ((storiesSeen & bit) != 0) {
                        continue;
                    }
                    storiesSeen |= bit;
                    story = s;
                    break;
                }
                if (storyTime == 0 && story >= 0) {
                    World.loadPicture(World.storyPictures[story]);
                    storyTime = stateTime;
                    showMessage(Platform.getText(GameData.storyTextIds[story * 3]), Platform.getText(GameData.storyTextIds[story * 3 + 1]), Platform.getText(GameData.storyTextIds[story * 3 + 2]), false, null, World.storyImage);
                    softkeysDirty = true;
                } else {
                    return 4;
                }
            } else {
                blockedLevel = level;
                blockedTimer = 250;
            }
            pressedKeys &= ~0x10;
            command = -1;
        }
        return 0;
    }

    /**
     * Opens the map with the cursor on the furthest unlocked level, or on 41 when all are done.
     */
    public static final void enterMap() {
        int level = unlockedLevel;
        if (unlockedLevel == 42) {
            level = 41;
        }
        screenReady = false;
        mapLevel = levelInWorldOf(level);
        mapWorld = worldOf(level);
        softkeysDirty = true;
        stateTime = 0;
        storyTime = 0;
        clearInput();
    }

    public static final void drawMap(Graphics graphics) {
        World.drawMap(graphics);
    }

    public static void loadPicture(int picture) {
        World.loadPicture(picture);
    }

    /**
     * Steps through the world story. Step 0 offers continue after 5000 ms, and a confirm loads the
     * world's picture and text (step 1). A confirm in step 1 moves to step 2, where continue
     * appears after 3500 ms and a confirm saves and returns 6.
     */
    public static final int updateWorldStory(int delta) {
        if (softkeysDirty) {
            Platform.clearSoftkeys();
            if (!continueReady) {
                Platform.addSoftkey(14, 0);
            } else {
                Platform.addSoftkey(1, 0);
            }
            softkeysDirty = false;
            continueReady = false;
        }
        if (!continueReady && (endingStep == 0 && stateTime > 5000 || endingStep == 2 && stateTime > 3500)) {
            Platform.clearSoftkeys();
            Platform.addSoftkey(1, 0);
            continueReady = true;
        }
        if (endingStep == 1) {
            menu.update(delta);
        }
        sinceShot += delta;
        stateTime += delta;
        if (pendingCommand != -1) {
            command = pendingCommand;
            clearInput();
        }
        if (command == 1 || command == 14 || (pressedKeys & 0x10) != 0) {
            if (endingStep == 0) {
                stateTime = 0;
                command = -1;
                pressedKeys &= ~0x10;
                World.loadPicture(World.worldPictures[worldIndex]);
                // worldIndex - 1 and 6 + worldIndex - 1 select this world's title and footer.
                showMessage(Platform.getText(worldTextIds[worldIndex - 1]), null, Platform.getText(worldTextIds[6 + worldIndex - 1]), false, null, World.storyImage);
                endingStep = 1;
                softkeysDirty = true;
                continueReady = true;
            } else {
                if (endingStep != 1) {
                    command = -1;
                    pressedKeys &= ~0x10;
                    save();
                    return 6;
                }
                stateTime = 0;
                command = -1;
                pressedKeys &= ~0x10;
                endingStep = 2;
                softkeysDirty = true;
                continueReady = false;
            }
        }
        return 0;
    }

    public static final void enterWorldStory() {
        softkeysDirty = true;
        stateTime = 0;
        clearInput();
        endingStep = 0;
    }

    /**
     * Step 0 resets the screen counters before World loads its part.
     */
    public static void loadWorldStory(int step) {
        if (step == 0) {
            sinceShot = 0;
            stateTime = 0;
            endingStep = 0;
        }
        World.loadWorldStoryStep(step);
    }

    /**
     * Returns the first id after the given one whose bit is set in newAchievements, or -1 if none;
     * pass -1 to start from id 0.
     */
    private static final int nextNewAchievement(int after) {
        for (int id = after + 1; id < 25; id++) {
            if ((newAchievements & 1 << id) != 0) {
                return id;
            }
        }
        return -1;
    }

    private static final void showAchievement() {
        buildAchievementPanel(achievementCursor, false);
    }

    /**
     * Raises an achievement's progress by one per call while it is below its goal. On reaching the
     * goal, the achievement is marked new and, except for ids 17, 18, 21 and 22, shown as a toast
     * for 2500 ms.
     */
    private static void addProgress(int id, int amount) {
        if (achievementGoals[id] > 0 && achievementProgress[id] < achievementGoals[id]) {
            achievementProgress[id]++;
            if (achievementProgress[id] >= achievementGoals[id] && achievementProgress[id] - 1 < achievementGoals[id]) {
                if (id != 21 && id != 22 && id != 18 && id != 17) {
                    toastTimer = 2500;
                    toastText = Platform.getText(achievementTextIds[id]);
                }
                newAchievements |= 1 << id;
            }
        }
    }

    /**
     * Counts bits 1 to 11 of touchedTypes; bit 0, for type 0, is not counted.
     */
    private static int countTouchedTypes() {
        int count = 0;
        for (int i = 0; i < 11; i++) {
            if ((touchedTypes & 1 << i + 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs the achievement browser: command 5 returns 3, and keys 4 and 6 scroll one achievement
     * back or forward. The first call after softkeysDirty resets the selection to 0.
     */
    public static final int updateAchievements(int delta) {
        if (softkeysDirty) {
            Platform.clearSoftkeys();
            achievementSelection = 0;
            Platform.addSoftkey(5, 0);
            clearInput();
            softkeysDirty = false;
        }
        arrowTimer = Math.max(0, arrowTimer - delta);
        if (nameTicker != null) {
            nameTicker.update(delta);
        }
        if (pendingCommand != -1) {
            command = pendingCommand;
            clearInput();
            if (command == 5) {
                return 3;
            }
        }
        Menu.leftArrow.advance(delta);
        if (Menu.leftArrow.isFinished()) {
            Menu.leftArrow.play(0, -1, true);
        }
        Menu.rightArrow.advance(delta);
        if (Menu.rightArrow.isFinished()) {
            Menu.rightArrow.play(0, -1, true);
        }
        stateTime += delta;
        menu.update(delta);
        if ((pressedKeys & 1) != 0) {
            scrollAchievements(true);
            pressedKeys &= ~1;
        }
        if ((pressedKeys & 2) != 0) {
            scrollAchievements(false);
            pressedKeys &= ~2;
        }
        return 0;
    }

    /**
     * Draws the name band above the panel, the panel with the current menu, arrows where scrolling
     * is possible, and a row of 25 medals centred between the panel and the softkey bar.
     * arrowTimer makes the bands pulse by up to 4 pixels after a scroll.
     */
    public static final void drawAchievements(Graphics graphics) {
        int pulse = MathUtil.sin(arrowTimer << 10 >> 8) << 2 >> 12;
        int topSpace = (World.screenHeight >> 1) - (panelHeight >> 1);
        int titleHeight = graphics.getFont().getHeight() << 1;
        int titleCenter = topSpace >> 1;
        int titleWidth = panelWidth + pulse;
        int titleX = World.screenWidth - titleWidth >> 1;
        int titleY = titleCenter - (titleHeight >> 1);
        World.drawBanner(graphics, World.screenWidth >> 1, titleY + (titleHeight >> 1), panelWidth, titleHeight, 1);
        World.drawPanel(graphics, titleX, titleY, titleWidth, titleHeight);
        String name = achievementTexts[achievementSelection];
        int lineHeight = graphics.getFont().getHeight();
        int textWidth = graphics.getFont().stringWidth(name);
        graphics.setClip(titleX + 4, titleY + 4, titleWidth - 4 - 4, titleHeight - 4 - 4);
        int sway = 0;
        // A name slightly wider than the band sways from side to side. One wider than the band's
        // inner width goes to the ticker, which restarts only when the text changes.
        if (titleWidth < textWidth + 12) {
            sway = MathUtil.sin(stateTime / 6) * (textWidth - titleWidth + 10) >> 12;
        }
        int overflow;
        if ((overflow = textWidth - (titleWidth - 4 - 4)) > 0) {
            if (!nameTicker.getText().equals(name)) {
                nameTicker.reset();
                nameTicker.setWidth(titleWidth - 4 - 4);
                nameTicker.setText(name);
            }
            graphics.getFont();
            nameTicker.draw(graphics, (World.screenWidth - textWidth >> 1) + (overflow >> 1), titleY + (titleHeight >> 1) + (lineHeight >> 1), titleWidth - 4 - 4, 36);
        } else {
            graphics.setColor(0);
            graphics.drawString(name, (World.screenWidth - textWidth >> 1) + sway, titleY + (titleHeight >> 1) + (lineHeight >> 1), Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.setClip(0, 0, World.screenWidth, World.screenHeight);
        int panelCenter = World.screenHeight >> 1;
        int boxWidth = panelWidth + pulse;
        int boxHeight = panelHeight;
        int boxX = World.screenWidth - boxWidth >> 1;
        int boxY = panelCenter - (boxHeight >> 1);
        World.drawBanner(graphics, World.screenWidth >> 1, boxY + (boxHeight >> 1), panelWidth, boxHeight, 1);
        World.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
        int menuX = World.screenWidth - panelWidth >> 1;
        menu.draw(graphics, menuX, boxY);
        int panelBottom = (World.screenHeight >> 1) + (panelHeight >> 1);
        int barTop = World.screenHeight - Platform.softkeyBarHeight();
        int rowHeight = graphics.getFont().getHeight();
        int rowCenter = panelBottom + (barTop - panelBottom >> 1);
        int rowY = rowCenter - (rowHeight >> 1);
        World.drawBanner(graphics, World.screenWidth >> 1, rowY + (rowHeight >> 1), panelWidth, rowHeight, 1);
        int arrowWidth = Menu.leftArrow.getWidth();
        int arrowY = World.screenHeight >> 1;
        int screenWidth = World.screenWidth;
        if (achievementSelection > 0) {
            Menu.leftArrow.draw(graphics, arrowWidth, arrowY);
        }
        if (achievementSelection < 24) {
            Menu.rightArrow.draw(graphics, screenWidth - arrowWidth, arrowY);
        }
        int medalWidth;
        // Medals are laid 1 pixel apart: 25 medal widths plus 24 gaps.
        int rowWidth = (medalWidth = World.medalIcon.getWidth()) * 25 + 24;
        int medalX = (World.screenWidth >> 1) - (rowWidth >> 1);
        int medalY = rowY + (rowHeight >> 1);
        for (int a = 0; a < 25; a++) {
            // Frame 0 for reached goals and frame 1 otherwise; the selected medal gets a frame
            // drawn over it.
            if (achievementProgress[a] >= achievementGoals[a]) {
                World.medalIcon.setFrame(0);
            } else {
                World.medalIcon.setFrame(1);
            }
            World.medalIcon.draw(graphics, medalX, medalY);
            if (a == achievementSelection) {
                World.selectionFrame.draw(graphics, medalX, medalY);
            }
            medalX += medalWidth + 1;
        }
    }

    /**
     * Step 0 caches all 50 texts, prepares the ticker and builds the compact panel for achievement
     * 0.
     */
    public static final void loadAchievements(int step) {
        if (step == 0) {
            nameTicker = new ScrollingText();
            achievementTexts = new String[achievementTextIds.length];
            for (int i = 0; i < achievementTextIds.length; i++) {
                achievementTexts[i] = Platform.getText(achievementTextIds[i]);
            }
            nameTicker.reset();
            nameTicker.setScroll(0);
            nameTicker.setText("");
            World.prepareAchievements();
            achievementSelection = 0;
            buildAchievementPanel(0, true);
        }
    }

    /**
     * Builds the panel for one achievement. Full mode adds a heading and the name; both modes show
     * a won or locked trophy and the description filled with goal and progress, with progress
     * capped at the goal. Texts come from the cache when it has been loaded.
     */
    private static void buildAchievementPanel(int id, boolean compact) {
        (menu = new Menu()).setLayout(1, 7, 3);
        menu.setSpacing(2);
        int row = 0;
        if (!compact) {
            row++;
            menu.setItem(1, 1, Platform.getText(62), null, -1);
        }
        if (!compact) {
            String name;
            if (achievementTexts == null) {
                name = Platform.getText(achievementTextIds[id]);
            } else {
                name = achievementTexts[id];
            }
            menu.setItem(++row, 1, name, null, -1);
        }
        if (achievementProgress[id] >= achievementGoals[id]) {
            row++;
            menu.setItem(row, 1, null, World.trophyImages, -1);
        } else {
            row++;
            menu.setItem(row, 1, null, World.lockedTrophyImages, -1);
        }
        // achievement 9 counts the touched actor types instead
        String[] values = {"" + (id != 9 ? achievementGoals[id] : 11),
                "" + (id != 9 ? Math.min(achievementGoals[id], achievementProgress[id]) : countTouchedTypes())};
        String template;
        if (achievementTexts == null) {
            template = Platform.getText(achievementTextIds[id + 25]);
        } else {
            template = achievementTexts[id + 25];
        }
        String description = Platform.format(template, values);
        menu.setItem(++row, 1, description, null, -1);
        menu.setFonts(titlePainter, titlePainter, bodyPainter);
        // Panel width is 80 percent of the screen less two arrow widths. Height is 40 percent in
        // compact mode and 60 percent otherwise.
        panelWidth = World.screenWidth * 80 / 100 - (Menu.leftArrow.getWidth() << 1);
        if (!compact) {
            panelHeight = World.screenHeight * 60 / 100;
        } else {
            panelHeight = World.screenHeight * 40 / 100;
        }
        menu.setSize(panelWidth, panelHeight);
    }

    /**
     * Moves the selection one step, wrapping from 0 to 24 and back, rebuilds the compact panel and
     * plays the arrow for the direction.
     */
    private static final void scrollAchievements(boolean backward) {
        achievementSelection += backward ? -1 : 1;
        World.scrollTimer = 500;
        arrowTimer = 250;
        if (achievementSelection < 0) {
            achievementSelection = 24;
        } else if (achievementSelection >= 25) {
            achievementSelection = 0;
        }
        buildAchievementPanel(achievementSelection, true);
        if (backward) {
            Menu.leftArrow.play(1, 1, true);
            return;
        }
        Menu.rightArrow.play(1, 1, true);
    }

    public static void loadShop(int step) {
        World.loadShopStep(step);
    }

    /**
     * Money available in the shop: 30, plus for each unlocked level l from 1 on the level budget
     * of the world of l - 1. For slots 0 to 4 that differ from the world's default loadout, the
     * default weapon's price is credited and the chosen weapon's price charged, each scaled by the
     * slot's cost percent. With unlockedLevel 6, five budgets of world 0 and one of world 1 are
     * added. Debug returns 9999.
     */
    private static int computeBudget() {
        if (debugEnabled) {
            return 9999;
        }
        int world;
        if (unlockedLevel > 41) {
            world = worldOf(41);
        } else {
            world = worldOf(unlockedLevel);
        }
        int total = 30;
        for (int l = 1; l <= unlockedLevel; l++) {
            total += GameData.levelBudgets[worldOf(l - 1)];
        }
        // the default loadout of the world is free
        for (int slot = 0; slot < 5; slot++) {
            if (loadout[slot] != GameData.defaultLoadouts[world][slot]) {
                if (GameData.defaultLoadouts[world][slot] != -1) {
                    total += GameData.weaponStats[weaponType(GameData.defaultLoadouts[world][slot])][4] * GameData.slotCostPercent[slot] / 100;
                }
                if (loadout[slot] != -1) {
                    total -= GameData.weaponStats[weaponType(loadout[slot])][4] * GameData.slotCostPercent[slot] / 100;
                }
            }
        }
        return total;
    }

    /**
     * Opens the shop on the world of the furthest level, recomputes the item cost and the budget,
     * and opens the upgrade tip once weapon item 1 is unlocked and the intro is done.
     */
    public static final void enterShop() {
        screenReady = false;
        menu = null;
        showMessage(null, Platform.getText(134), Platform.getText(136), true, null, null);
        softkeysDirty = true;
        stateTime = 0;
        int level = unlockedLevel;
        if (unlockedLevel == 42) {
            level = 41;
        }
        shopSelection = worldOf(level);
        shopSlot = 0;
        updateItemCost();
        shopMode = 0;
        World.shopDirty = true;
        resetShop();
        clearInput();
        if (upgradeTipPending && GameData.weaponUnlockLevels[1] <= unlockedLevel && skipIntro && shopMode != 2) {
            shopMode = 2;
            activeTip = 4;
            menu = null;
            showMessage(null, Platform.getText(159), Platform.getText(158), true, null, null);
        }
    }

    /**
     * Draws the shop, then an open tip panel at full size, and the intro panel while introDone is
     * false. The intro panel grows from nothing to full over 500 ms, so at 250 ms it is half size.
     * Menus are drawn only at full size.
     */
    public static final void drawShop(Graphics graphics) {
        World.drawShop(graphics);
        if (shopMode == 2 && (shopTipPending || slotTipPending || budgetTipPending || upgradeTipPending)) {
            int time;
            int scale = (time = stateTime) > 500 ? 65536 : (time << 16) / 500;
            int width = panelWidth;
            int height = panelHeight;
            int x = World.screenWidth - width >> 1;
            int y = World.screenHeight - height >> 1;
            World.drawPanel(graphics, x, y, width, height);
            if (scale >= 65536) {
                menu.draw(graphics, x, y);
            }
        }
        if (!introDone) {
            int time;
            int scale = (time = stateTime) > 500 ? 65536 : (time << 16) / 500;
            int width = panelWidth * scale >> 16;
            int height = panelHeight * scale >> 16;
            int x = World.screenWidth - width >> 1;
            int y = World.screenHeight - height >> 1;
            World.drawPanel(graphics, x, y, width, height);
            if (scale >= 65536) {
                menu.draw(graphics, x, y);
            }
        }
    }

    /**
     * Returns the cursor to the world of the furthest level, allocates a default loadout for the
     * world of currentLevel when resetLoadout is set, and recomputes the budget.
     */
    public static final void resetShop() {
        stateTime = 0;
        int level = unlockedLevel;
        if (unlockedLevel == 42) {
            level = 41;
        }
        shopSelection = worldOf(level);
        shopSlot = 0;
        if (resetLoadout) {
            loadout = new int[6];
            loadoutAngles = new int[6];
            for (int i = 0; i < 6; i++) {
                loadout[i] = GameData.defaultLoadouts[worldOf(currentLevel)][i];
                loadoutAngles[i] = 0;
            }
            resetLoadout = false;
        }
        budget = computeBudget();
        World.refreshShop();
    }

    /**
     * Price of the selected item in the current slot, minus the refund for the item already there.
     * Both prices are scaled by the slot's cost percent, so a swap can cost nothing or a negative
     * amount.
     */
    private static final void updateItemCost() {
        if (loadout[shopSlot] == -1) {
            itemCost = GameData.weaponStats[shopSelection + 1][4] * GameData.slotCostPercent[shopSlot] / 100;
            return;
        }
        itemCost = GameData.weaponStats[shopSelection + 1][4] * GameData.slotCostPercent[shopSlot] / 100 - GameData.weaponStats[loadout[shopSlot] + 1][4] * GameData.slotCostPercent[shopSlot] / 100;
    }

    /**
     * Runs the shop each frame and returns 8 to start playing, 9 to leave, otherwise 0. Before the
     * intro is passed it shows the intro panel. After that, keys 4 and 6 move the item cursor or
     * turn the aim, keys 2 and 8 move the slot or flip the aim, and key 5 or command 0 or 22 buys,
     * sells, resets or leaves.
     */
    public static final int updateShop(int delta) {
        if (softkeysDirty) {
            Platform.clearSoftkeys();
            if (skipIntro) {
                if (shopMode == 2) {
                    Platform.addSoftkey(1, 0);
                } else if (shopMode != 3 && shopMode != 4) {
                    Platform.addSoftkey(0, 0);
                    Platform.addSoftkey(10, 3);
                } else {
                    Platform.addSoftkey(2, 0);
                    Platform.addSoftkey(7, 0);
                }
            } else if (!introDone) {
                Platform.addSoftkey(2, 0);
                Platform.addSoftkey(7, 0);
            } else {
                Platform.addSoftkey(3, 1);
                Platform.addSoftkey(14, 3);
            }
            softkeysDirty = false;
        }
        if (buyFlashTimer > 0) {
            buyFlashTimer -= delta;
        }
        if (confirmTimer > 0) {
            confirmTimer -= delta;
        }
        if (!introDone) {
            menu.update(delta);
        }
        if (World.shopCursor != null) {
            World.shopCursor.update(delta);
        }
        if (World.shopPreview != null) {
            World.shopPreview.update(delta);
        }
        // With a tip panel open, a confirm closes it, clears the pending flag of the tip shown and
        // saves.
        if (shopMode == 2) {
            menu.update(delta);
            if (command == 1 || (pressedKeys & 0x10) != 0) {
                if (shopTipPending && activeTip == 1) {
                    shopTipPending = false;
                }
                if (slotTipPending && activeTip == 2) {
                    slotTipPending = false;
                }
                if (budgetTipPending && activeTip == 3) {
                    budgetTipPending = false;
                }
                if (upgradeTipPending && activeTip == 4) {
                    upgradeTipPending = false;
                }
                activeTip = 0;
                save();
                clearInput();
                shopMode = 0;
                softkeysDirty = true;
                pressedKeys = 0;
                command = -1;
            }
        } else if (shopMode == 4) {
            if (command == 2 || (pressedKeys & 0x10) != 0) {
                shopMode = 0;
                setupShots();
                save();
                command = -1;
                return 8;
            }
            if (command == 7) {
                shopMode = 0;
                softkeysDirty = true;
                clearInput();
                command = -1;
            }
        } else if (skipIntro) {
            World.updateShop(delta);
            if (shopTipPending && shopMode != 2) {
                shopMode = 2;
                activeTip = 1;
                menu = null;
                showMessage(null, Platform.getText(159), Platform.getText(156), true, null, null);
                softkeysDirty = true;
            }
            if ((pressedKeys & 0x10) != 0 || command == 0 || command == 22) {
                command = -1;
                confirmTimer = 100;
                if (shopMode == 2) {
                    if (shopTipPending && activeTip == 1) {
                        shopTipPending = false;
                    }
                    if (slotTipPending && activeTip == 2) {
                        slotTipPending = false;
                    }
                    if (budgetTipPending && activeTip == 3) {
                        budgetTipPending = false;
                    }
                    if (upgradeTipPending && activeTip == 4) {
                        upgradeTipPending = false;
                    }
                    activeTip = 0;
                    save();
                    shopMode = 0;
                    softkeysDirty = true;
                } else if (shopMode == 0) {
                    // 0..6 are weapons, 7 sells, 8 resets, 9 leaves
                    if (itemCost <= budget && shopSelection < 7) {
                        // Only unlocked items can be bought. Kinds whose weaponStats column 0 is 1
                        // or 3 first enter aim mode 1, and the purchase completes on the next
                        // confirm.
                        if (GameData.weaponUnlockLevels[shopSelection] <= unlockedLevel) {
                            if (GameData.weaponStats[shopSelection + 1][0] != 1 && GameData.weaponStats[shopSelection + 1][0] != 3) {
                                loadout[shopSlot] = shopSelection;
                                budget -= itemCost;
                                World.shopDirty = false;
                                buyFlashTimer = 100;
                                updateItemCost();
                            } else {
                                World.shopDirty = true;
                                shopMode = 1;
                                aimAngle = 0;
                            }
                        }
                    } else if (loadout[shopSlot] != -1 && shopSelection == 7) {
                        // Selling refunds the slot-scaled price and empties the slot.
                        budget += GameData.weaponStats[loadout[shopSlot] + 1][4] * GameData.slotCostPercent[shopSlot] / 100;
                        loadout[shopSlot] = -1;
                    } else {
                        if (shopSelection == 9) {
                            return 9;
                        }
                        if (shopSelection == 8) {
                            shopMode = 3;
                            softkeysDirty = true;
                        } else if (itemCost > budget && shopSelection < 7) {
                            // Too expensive: the price flashes, and when the budget is below kind
                            // 1's price the budget tip opens once.
                            buyFlashTimer = 100;
                            if (budget < GameData.weaponStats[1][4] && budgetTipPending) {
                                shopMode = 2;
                                activeTip = 3;
                                menu = null;
                                showMessage(null, Platform.getText(159), Platform.getText(138), true, null, null);
                                softkeysDirty = true;
                            }
                        }
                    }
                } else if (shopMode == 3) {
                    // Reset confirmed: the default loadout comes back and the budget is
                    // recomputed.
                    resetLoadout = true;
                    resetShop();
                    shopMode = 0;
                    softkeysDirty = true;
                } else {
                    // Confirm in aim mode: buys with the chosen angle.
                    loadout[shopSlot] = shopSelection;
                    loadoutAngles[shopSlot] = aimAngle;
                    budget -= itemCost;
                    shopMode = 0;
                    World.shopDirty = false;
                    buyFlashTimer = 100;
                    updateItemCost();
                }
                pressedKeys = 0;
            }
            // Key 4 moves the cursor back, wrapping from 0 to 9, or in aim mode turns the aim 15
            // degrees within 0 to 359. Crossing between items and actions rebuilds the softkeys.
            if ((pressedKeys & 1) != 0) {
                World.shopDirty = true;
                if (shopMode == 0) {
                    int selection = shopSelection > 0 ? shopSelection - 1 : 9;
                    if (shopSelection >= 7 && selection < 7 || shopSelection < 7 && selection >= 7) {
                        softkeysDirty = true;
                    }
                    shopSelection = selection;
                    if (selection < 7) {
                        updateItemCost();
                    }
                } else if ((aimAngle += 15) > 359) {
                    aimAngle -= 360;
                }
                pressedKeys = 0;
            }
            // Key 6 moves the cursor forward, wrapping from 9 to 0, or turns the aim 15 degrees
            // the other way.
            if ((pressedKeys & 2) != 0) {
                World.shopDirty = true;
                if (shopMode == 0) {
                    int selection = shopSelection < 9 ? shopSelection + 1 : 0;
                    if (shopSelection >= 7 && selection < 7 || shopSelection < 7 && selection >= 7) {
                        softkeysDirty = true;
                    }
                    shopSelection = selection;
                    if (selection < 7) {
                        updateItemCost();
                    }
                } else if ((aimAngle -= 15) < 0) {
                    aimAngle += 360;
                }
                pressedKeys = 0;
            }
            // Key 2 moves to the previous slot, or flips the aim by 90 degrees: 100 becomes 10,
            // and 10 becomes 100.
            if ((pressedKeys & 4) != 0) {
                World.shopDirty = true;
                if (shopMode == 0) {
                    shopSlot -= shopSlot > 0 ? 1 : 0;
                    if (shopSelection < 7) {
                        updateItemCost();
                    }
                } else {
                    if ((aimAngle += aimAngle > 90 && aimAngle < 270 ? -90 : 90) < 0) {
                        aimAngle += 360;
                    }
                    if (aimAngle > 359) {
                        aimAngle -= 360;
                    }
                }
                pressedKeys = 0;
            }
            // Key 8 moves to the next slot up to slot 4, but the first time it is pressed on slot
            // 2 it opens the slot tip instead.
            if ((pressedKeys & 8) != 0) {
                World.shopDirty = true;
                if (slotTipPending && shopSlot == 2) {
                    if (shopMode != 2) {
                        shopMode = 2;
                        activeTip = 2;
                        menu = null;
                        showMessage(null, Platform.getText(159), Platform.getText(157), true, null, null);
                        softkeysDirty = true;
                    }
                } else if (shopMode == 0) {
                    shopSlot += shopSlot < 4 ? 1 : 0;
                    if (shopSelection < 7) {
                        updateItemCost();
                    }
                } else {
                    if ((aimAngle += aimAngle > 90 && aimAngle < 270 ? 90 : -90) < 0) {
                        aimAngle += 360;
                    }
                    if (aimAngle > 359) {
                        aimAngle -= 360;
                    }
                }
                pressedKeys = 0;
            }
            // Command 10 starts the level, asking first when every slot 0 to 4 is empty; the shot
            // schedule is rebuilt and progress saved.
            if (command == 10) {
                boolean empty = true;
                for (int slot = 0; slot < 5; slot++) {
                    if (loadout[slot] != -1) {
                        empty = false;
                    }
                }
                if (empty) {
                    shopMode = 4;
                    softkeysDirty = true;
                    return 0;
                }
                shopMode = 0;
                setupShots();
                save();
                command = -1;
                return 8;
            }
            if (command == 2 && shopMode == 3) {
                shopMode = 0;
                softkeysDirty = true;
                clearInput();
                resetLoadout = true;
                resetShop();
                command = -1;
            }
            if (command == 7 && shopMode == 3) {
                shopMode = 0;
                softkeysDirty = true;
                clearInput();
                command = -1;
            }
        } else {
            // Intro panel: command 2 or key 5 closes it and switches to the full shop, command 7
            // starts playing at once, and command 14 rebuilds the shots and requests the playing
            // phase without returning.
            if (command == 2 || (pressedKeys & 0x10) != 0) {
                skipIntro = true;
                introDone = true;
                softkeysDirty = true;
            }
            if (command == 7) {
                introDone = true;
                setupShots();
                nextPhase = 0;
                return 8;
            }
            if (command == 3 || (pressedKeys & 0x10) != 0) {
                skipIntro = true;
                softkeysDirty = true;
            }
            if (command == 14) {
                setupShots();
                command = -1;
                nextPhase = 0;
            }
        }
        stateTime += delta;
        // A new softkey command is stored here for the next frame, except 14, which returns 8 at
        // once.
        if (pendingCommand != -1) {
            command = pendingCommand;
            clearInput();
            if (command == 14) {
                command = -1;
                return 8;
            }
        }
        return 0;
    }

    /**
     * Index within its world: level 12 lies in world 2, which starts at level 10, so it gives 2.
     * Any level of 42 or more gives 0.
     */
    public static final int levelInWorldOf(int level) {
        if (level >= 42) {
            return 0;
        }
        int world = worldOf(level);
        for (int w = 0; w < world; w++) {
            level -= worldLevelCounts[w];
        }
        return level;
    }

    /**
     * World of a level, found by walking the counts. A level of 42 or more (expert) maps to world
     * 5, and anything outside the table maps to the last world.
     */
    public static final int worldOf(int level) {
        if (level >= 42) {
            return 5;
        }
        int first = 0;
        for (int w = 0; w < worldLevelCounts.length; w++) {
            if (level >= first && level < first + worldLevelCounts[w]) {
                return w;
            }
            first += worldLevelCounts[w];
        }
        return worldLevelCounts.length - 1;
    }

    /**
     * True if the current shot schedule, including its final kind 1 entry, holds the kind.
     */
    public static boolean hasWeapon(int kind) {
        for (int i = 0; i < shotWeapons.length; i++) {
            if (shotWeapons[i] == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Item index to weapon kind: items 0 to 6 map to kinds 1 to 7, anything else to 0.
     */
    private static final int weaponType(int item) {
        switch (item) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Builds the shot schedule from the loadout. Each filled slot s gets the threshold 215 - s *
     * 215 / 6, so later slots fire earlier in the charge (slot 0 at 215, slot 5 at 36), stored in
     * rising order; a last kind 1 entry at 1024 ends it. Aim angles become 1024-per-turn units
     * measured from -90 degrees, so 90 degrees gives 0. Expert replaces all of this with two kind
     * 7 releases at 128 and 240.
     */
    private static final void setupShots() {
        int count = 0;
        for (int slot = 0; slot < 6; slot++) {
            if (loadout[slot] != -1) {
                count++;
            }
        }
        shotCharges = new int[count + 1];
        shotWeapons = new int[count + 1];
        shotAngles = new int[count + 1];
        shotWeapons[count] = 1;
        shotCharges[count] = 1024;
        for (int slot = 0; slot < 6; slot++) {
            if (loadout[slot] != -1) {
                count--;
                shotCharges[count] = 255 - (40 + slot * 215 / 6);
                shotWeapons[count] = weaponType(loadout[slot]);
                shotAngles[count] = (loadoutAngles[slot] - 90 << 10) / 360;
            }
        }
        if (expertMode) {
            shotCharges = new int[3];
            shotCharges[0] = 128;
            shotCharges[1] = 240;
            shotCharges[2] = 1024;
            shotWeapons = new int[3];
            shotWeapons[0] = 7;
            shotWeapons[1] = 7;
            shotWeapons[2] = 7;
            shotAngles = new int[3];
            shotAngles[0] = 0;
            shotAngles[1] = 0;
            shotAngles[2] = 0;
        }
    }

    /**
     * Builds and shows a message panel, with a spacer row before the footer when there is no
     * picture.
     */
    public static final void showMessage(String title, String text, String footer, boolean open, Animation animation, Image image) {
        buildMessage(title, text, footer, open, animation, image, false);
    }

    /**
     * Builds the message panel: an optional title with title images, the text, then an animation,
     * an image, or (when there is a footer and noSpacer is false) an empty spacer row, then the
     * footer. The panel is 80 percent of the screen wide and 60 percent high, or 75 percent high
     * with a picture. open calls Menu.open.
     */
    private static void buildMessage(String title, String text, String footer, boolean open, Animation animation, Image image, boolean noSpacer) {
        (menu = new Menu()).setLayout(1, 7, 3);
        menu.setSpacing(2);
        int row = 0;
        if (title != null) {
            row++;
            menu.setItem(1, 1, title, null, -1);
            row++;
            menu.setItem(2, 1, null, World.titleImages, -1);
        }
        menu.setItem(++row, 1, text, null, -1);
        if (animation == null && image == null) {
            if (footer != null && !noSpacer) {
                menu.setItem(++row, 1, "", null, -1);
            }
        } else if (animation != null) {
            menu.setAnimatedItem(++row, 1, null, animation, -1);
        } else {
            row++;
            menu.setItem(row, 1, null, new Image[]{image}, -1);
        }
        if (footer != null) {
            menu.setItem(++row, 1, footer, null, -1);
        }
        menu.setFonts(null, titlePainter, bodyPainter);
        panelWidth = World.screenWidth * 80 / 100;
        panelHeight = World.screenHeight * (animation == null && image == null ? 60 : 75) / 100;
        menu.setSize(panelWidth, panelHeight);
        if (open) {
            menu.open();
        }
    }

    /**
     * Fills the results panel, reusing the current menu. Expert and arcade show the score, the
     * previous best, and a record line when the best is beaten. Normal play shows time, par with
     * its 150 bonus, kills, bonuses, health percent, and the total from score(false). Times print
     * as minutes and zero-padded seconds, so 83000 ms gives 1:23.
     */
    private static void showResults() {
        if (menu == null) {
            menu = new Menu();
        }
        menu.setLayout(1, 12, 1);
        menu.setSpacing(2);
        if (expertMode) {
            int points = score(false);
            menu.setRow(1, new int[]{-1, -1}, new int[]{0, 4},
                    new String[]{Platform.getText(176), "" + points}, null);
            int previous = previousBestExpert;
            menu.setRow(2, new int[]{-1, -1}, new int[]{0, 4},
                    new String[]{Platform.getText(177), "" + previous}, null);
            if (points > previous) {
                String record = Platform.getText(178);
                menu.setItem(3, 1, record, null, -1);
            }
        } else if (arcadeMode) {
            int points = score(false);
            menu.setRow(1, new int[]{-1, -1}, new int[]{0, 4},
                    new String[]{Platform.getText(185), "" + points}, null);
            int previous = previousBestArcade;
            menu.setRow(2, new int[]{-1, -1}, new int[]{0, 4},
                    new String[]{Platform.getText(177), "" + previous}, null);
            if (points > previous) {
                String record = Platform.getText(178);
                menu.setItem(3, 1, record, null, -1);
            }
        } else {
            String minutes = "" + elapsedMs / 60000;
            String seconds;
            if ((seconds = "" + elapsedMs / 1000 % 60).length() < 2) {
                seconds = "0" + seconds;
            }
            int parTime = mapHeight * 30;
            String parMinutes = "" + parTime / 60000;
            String parSeconds;
            if ((parSeconds = "" + parTime / 1000 % 60).length() < 2) {
                parSeconds = "0" + parSeconds;
            }
            menu.setRow(1, new int[]{-1, -1, -1}, new int[]{0, 1, 4}, new String[]{Platform.getText(186), null, Platform.getText(187)}, null);
            int points = score(false);
            menu.setRow(2, new int[]{-1, -1, -1}, new int[]{0, 1, 4},
                    new String[]{Platform.getText(179), minutes + ":" + seconds,
                    ""}, null);
            String par = parMinutes + ":" + parSeconds;
            menu.setRow(3, new int[]{-1, -1, -1}, new int[]{0, 1, 4},
                    new String[]{Platform.getText(180), par, "" + (elapsedMs <= parTime ? 150 : 0)},
                    null);
            menu.setRow(4, new int[]{-1, -1, -1}, new int[]{0, 1, 4},
                    new String[]{Platform.getText(181), "" + kills,
                    "" + kills * 10}, null);
            menu.setRow(5, new int[]{-1, -1, -1}, new int[]{0, 1, 4},
                    new String[]{Platform.getText(183), "" + bonusesCollected(),
                    "" + bonusesCollected() * GameData.bonusValue}, null);
            int healthPercent = Math.min(100, (health * 100 >> 16) + 1);
            menu.setRow(6, new int[]{-1, -1, -1}, new int[]{0, 1, 4},
                    new String[]{Platform.getText(182), healthPercent + "%",
                    "" + healthPercent * 5}, null);
            menu.setRow(7, new int[]{-1, -1, -1}, new int[]{0, 1, 4},
                    new String[]{Platform.getText(184), "", "" + points}, null);
        }
        menu.setFonts(null, titlePainter, bodyPainter);
        panelWidth = World.screenWidth - 9 - 9;
        panelHeight = World.screenHeight - 100 - Platform.softkeyBarHeight();
        menu.setSize(panelWidth, panelHeight);
        menu.open();
    }

    /**
     * Starts the 512 ms hide of a shown or appearing banner; a hidden or already hiding banner is
     * left alone.
     */
    private static void hideBanner() {
        if (bannerState != 0 && bannerState != 3) {
            bannerElapsed = 0;
            bannerState = 3;
            bannerAuto = false;
        }
    }

    /**
     * Shows text in a banner that hides itself after duration ms (6000 when duration is -1) if
     * autoHide is set. A null text hides the banner at once.
     */
    public static final void showBanner(String text, boolean autoHide, int duration) {
        bannerText = text;
        bannerElapsed = 0;
        bannerAuto = autoHide;
        bannerOffset = 0;
        bannerReverse = false;
        bannerTimer = 100;
        if (duration == -1) {
            bannerDuration = 6000;
        } else {
            bannerDuration = duration;
        }
        if (text != null) {
            bannerState = 1;
            bannerWidth = -1;
            return;
        }
        bannerState = 0;
    }

    /**
     * Ages the banner and auto-hides it when due. Text that fits is centred with an offset of at
     * least 1; wider text scrolls 3 pixels per 100 ms between 8 and screenWidth - bannerWidth - 8,
     * pausing 300 ms at each end. Appearing then turns to shown, and hiding to hidden, after 512
     * ms.
     */
    private static void updateBanner(int delta) {
        if (bannerState == 0) {
            return;
        }
        bannerElapsed += delta;
        if (bannerAuto && bannerElapsed > bannerDuration) {
            hideBanner();
        }
        int minOffset = World.screenWidth - bannerWidth - 8;
        if (bannerWidth - World.screenWidth <= 0) {
            bannerOffset = World.screenWidth - bannerWidth >> 1;
            bannerOffset = Math.max(1, bannerOffset);
        } else {
            // scroll a text wider than the screen back and forth
            bannerTimer -= delta;
            while (bannerTimer < 0) {
                if ((bannerOffset += (bannerReverse ? -1 : 1) * 3) > 8) {
                    bannerOffset = 8;
                    bannerTimer += 300;
                    bannerReverse = true;
                } else if (bannerOffset < minOffset) {
                    bannerOffset = minOffset;
                    bannerTimer += 300;
                    bannerReverse = false;
                }
                bannerTimer += 100;
            }
        }
        switch (bannerState) {
            case 1:
                if (bannerElapsed > 512) {
                    bannerElapsed = 0;
                    bannerState = 2;
                    return;
                }
                break;
            case 2:
                return;
            case 3:
                if (bannerElapsed > 512) {
                    bannerElapsed = 0;
                    bannerState = 0;
                    bannerText = null;
                    bannerWidth = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets a flag; only flags not set before are added to newFlags.
     */
    public static final void setFlag(int flag) {
        if ((flags & flag) == 0) {
            newFlags |= flag;
        }
        flags |= flag;
    }

    public static final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }
}
