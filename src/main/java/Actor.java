/**
 * One actor of a level. Positions are 16.16 world px; a velocity is a direction, 256 long, along
 * which the actor moves at its type's speed.
 * Flags: 1 can be grabbed or targeted, 2 moves by its velocity, 16 has touched the player.
 */
public final class Actor {
    public int type;
    public int flags;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int baseX;
    public int baseY;
    public int radius;
    public int timer;
    public int grabSlot;
    public int grabX = Integer.MIN_VALUE;
    public int grabY = Integer.MIN_VALUE;
    public int grabStartX;
    public int grabStartY;
    public int grabTime;
    public int spawnSlot;
    public int column;
    public int pathId;
    boolean dying;

    /**
     * The moving harmful types, which practice leaves out and endless thins out.
     */
    public static boolean isEnemy(int type) {
        return type >= 1 && type <= 9 && type != 4;
    }

    /**
     * The standing hazard 4 and the specials 30 and up.
     */
    public static boolean isSpecial(int type) {
        return type == 4 || type >= 30;
    }

    public boolean isPowerUp() {
        return type >= 20 && type <= 25;
    }

    public boolean isAlive() {
        return !dying;
    }

    /**
     * Type 6 opens and closes every 1500 ms and can hurt only while open.
     */
    public boolean isReady() {
        return timer % 3000 >= 1500;
    }

    public void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    /**
     * Sends the actor off in the direction (x, y), any scale; no direction sends it straight up.
     */
    public void launch(int x, int y) {
        int length = MathUtil.length(x, y);
        if (length == 0) {
            velX = 0;
            velY = -256;
        } else {
            velX = (x << 8) / length;
            velY = (y << 8) / length;
        }
        setFlag(2, true);
    }
}
