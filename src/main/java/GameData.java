/**
 * The game's tables.
 */
public final class GameData {
    /**
     * By weapon kind: shape (0 circle, 1 cone, 3 missiles; 1 and 3 are aimed in the shop), reach
     * in px, cone width out of 255 or missile range in px, capacity (grabs or missiles), price.
     * Shop items 0..6 are kinds 1..7; 11 comes from power-up 20.
     */
    public static final int[][] weaponStats = {
        {0, 0, 0, 0, 0},
        {0, 40, 0, 2, 10},
        {1, 70, 64, 3, 15},
        {3, 12, 220, 3, 25},
        {1, 90, 48, 4, 30},
        {1, 60, 96, 5, 40},
        {3, 16, 280, 5, 50},
        {0, 60, 0, 4, 45},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 50, 0, 3, 0},
        {0, 80, 0, 6, 0},
    };

    /**
     * By actor type: radius in px, speed in px per second, and value: negative for harmful actors
     * (the damage, 65536 being full health), positive for the others.
     */
    public static final int[][] actorStats = new int[32][];

    static {
        int[][] harmful = {{1, 10, 20, -4000}, {2, 10, 40, -4000}, {3, 9, 30, -3500}, {4, 14, 0, -5000}, {5, 8, 60, -3000},
            {6, 16, 0, -6000}, {7, 8, 50, -3000}, {8, 10, 90, -4500}, {9, 12, 25, -5000}, {30, 18, 15, -7000}, {31, 14, 0, -6000}};
        for (int i = 0; i < actorStats.length; i++) {
            actorStats[i] = new int[]{10, 0, 1};
        }
        for (int i = 0; i < harmful.length; i++) {
            actorStats[harmful[i][0]] = new int[]{harmful[i][1], harmful[i][2], harmful[i][3]};
        }
    }

    /** By world: the free loadout, shop items by slot, -1 for an empty slot. */
    public static final int[][] defaultLoadouts = {
        {0, -1, -1, -1, -1, -1},
        {0, 1, -1, -1, -1, -1},
        {1, 0, -1, -1, -1, -1},
        {1, 2, -1, -1, -1, -1},
        {3, 0, 2, -1, -1, -1},
        {4, 1, 2, -1, -1, -1},
        {5, 4, 0, -1, -1, -1},
    };

    /** By world: what each cleared level adds to the shop budget. */
    public static final int[] levelBudgets = {6, 8, 10, 12, 14, 16, 18};

    /** By slot: the share of an item's price that the slot costs, in percent. */
    public static final int[] slotCostPercent = {100, 110, 120, 140, 160, 180};

    /** By shop item: the unlocked level from which it can be bought. */
    public static final int[] weaponUnlockLevels = {0, 3, 7, 12, 18, 25, 33};

    /** The levels that have a story, shown once before their first play. */
    public static final int[] storyLevels = {2, 7, 13, 19, 25, 31, 38};

    /** By story: title, text and footer text ids. */
    public static final int[] storyTextIds = {113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130,
        131, 132, 133};

    public static final int bonusValue = 50;
}
