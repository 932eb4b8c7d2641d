/**
 * The actors of a level, kept packed at the front of one array. An actor whose flag 1 is cleared
 * (by a touch or a missile) bursts and is gone; a grabbed one is pulled to the weapon and dies
 * through VineGame.killActor.
 */
public final class ActorManager {
    private static final int GRAB_TIME = 300;
    private static final Actor[] actors = new Actor[96];
    private static int count;

    public static void reset() {
        count = 0;
    }

    public static void unloadAll() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        count = 0;
    }

    public static int count() {
        return count;
    }

    public static Actor[] actors() {
        return actors;
    }

    /**
     * A new actor at world point (x, y), or null when the level is full. Power-ups are touched,
     * everything else can also be grabbed (flag 1). Type 8 starts falling, types 7 and 5 move
     * once their spawner or group sets flag 2.
     */
    public static Actor spawn(int type, int x, int y) {
        if (count == actors.length || type < 0 || type >= GameData.actorStats.length) {
            return null;
        }
        Actor actor = new Actor();
        actor.type = type;
        actor.posX = x << 16;
        actor.posY = y << 16;
        actor.baseX = x;
        actor.baseY = y;
        actor.radius = GameData.actorStats[type][0];
        actor.velY = 256;
        actor.flags = actor.isPowerUp() ? 0 : 1;
        if (type == 8) {
            actor.setFlag(2, true);
        }
        actors[count++] = actor;
        return actor;
    }

    /**
     * A random power-up (20..24) at world point (x, y).
     */
    public static Actor spawnBonus(int x, int y) {
        return spawn(20 + MathUtil.random(5), x, y);
    }

    public static void remove(Actor actor) {
        for (int i = 0; i < count; i++) {
            if (actors[i] == actor) {
                actors[i] = actors[--count];
                actors[count] = null;
                return;
            }
        }
    }

    /**
     * Every harmful actor in the level bursts.
     */
    public static void clearEnemies() {
        for (int i = 0; i < count; i++) {
            if (GameData.actorStats[actors[i].type][2] < 0) {
                actors[i].setFlag(1, false);
            }
        }
    }

    /**
     * Removes the actors that this group spawned into this map copy, except those held by a
     * weapon.
     */
    public static void despawnGroup(int column, int group) {
        for (int i = count - 1; i >= 0; i--) {
            Actor actor = actors[i];
            if (actor.spawnSlot == group && actor.column == column && (actor.flags & 2) == 0 && actor.grabX == Integer.MIN_VALUE) {
                remove(actor);
            }
        }
    }

    /**
     * The nearest actor that can be grabbed within range of (x, y), ahead of the direction
     * (dirX, dirY) (256 long), and not already closer than radius; null when there is none.
     */
    public static Actor findTarget(int x, int y, int dirX, int dirY, int range, int radius) {
        Actor best = null;
        int bestDistance = range;
        for (int i = 0; i < count; i++) {
            Actor actor = actors[i];
            if ((actor.flags & 1) == 0 || !actor.isAlive() || actor.grabX != Integer.MIN_VALUE) {
                continue;
            }
            int dx = (actor.posX >> 16) - x;
            int dy = (actor.posY >> 16) - y;
            int distance = MathUtil.length(dx, dy);
            if (distance < bestDistance && distance > radius && dx * dirX + dy * dirY > 0) {
                best = actor;
                bestDistance = distance;
            }
        }
        return best;
    }

    public static void update(int step) {
        for (int i = count - 1; i >= 0; i--) {
            Actor actor = actors[i];
            actor.timer += step;
            if (actor.grabX != Integer.MIN_VALUE) {
                actor.grabTime += step;
                int t = Math.min(actor.grabTime, GRAB_TIME);
                int x = actor.grabStartX + (actor.grabX - actor.grabStartX) * t / GRAB_TIME;
                int y = actor.grabStartY + (actor.grabY - actor.grabStartY) * t / GRAB_TIME;
                actor.posX = x << 16;
                actor.posY = y << 16;
                if (actor.grabTime >= GRAB_TIME) {
                    VineGame.killActor(actor, x, y);
                }
                continue;
            }
            if (actor.dying) {
                if (actor.timer > 300) {
                    remove(actor);
                }
                continue;
            }
            if ((actor.flags & 1) == 0 && !actor.isPowerUp()) {
                actor.dying = true;
                actor.timer = 0;
                Effects.playBurst(actor.posX, actor.posY, 8, 0);
                continue;
            }
            move(actor, step);
            // Moving actors that fell far below the view are gone for good.
            if ((actor.flags & 2) != 0 && (actor.posY >> 16) - GameCanvas.cameraY > GameCanvas.viewHeight + 200) {
                remove(actor);
            }
        }
    }

    private static void move(Actor actor, int step) {
        int speed = GameData.actorStats[actor.type][1];
        int time = actor.timer;
        if (actor.pathId != 0) {
            VineGame.applyPath(actor);
            if (VineGame.pathStarted(VineGame.pathIndex[actor.pathId])) {
                actor.posY += MathUtil.sin(time >> 1) * 3 << 4;
            }
            return;
        }
        if ((actor.flags & 2) != 0) {
            actor.posX += (actor.velX * speed * step << 8) / 1000;
            actor.posY += (actor.velY * speed * step << 8) / 1000;
            return;
        }
        int x = actor.baseX;
        int y = actor.baseY;
        switch (actor.type) {
            case 2:
                x += MathUtil.sin(time * speed / 400) * 40 >> 12;
                break;
            case 3:
                x += MathUtil.sin(time * speed / 200) * 20 >> 12;
                y += MathUtil.cos(time * speed / 200) * 20 >> 12;
                break;
            case 9:
            case 30:
                int dx = GameCanvas.tipX - (actor.posX >> 16);
                int dy = GameCanvas.tipY - (actor.posY >> 16);
                int distance = Math.max(1, MathUtil.length(dx, dy));
                actor.posX += ((dx << 16) / distance) * speed / 1000 * step;
                actor.posY += ((dy << 16) / distance) * speed / 1000 * step;
                return;
            case 4:
            case 6:
            case 31:
                break;
            default:
                y += MathUtil.sin(time >> 2) * 6 >> 12;
                break;
        }
        actor.posX = x << 16;
        actor.posY = y << 16;
    }

    /**
     * Touches every actor whose circle meets the player's box. An actor that has touched once
     * touches again only when its type rearms (8 and 31).
     */
    public static void collidePlayer(int x, int y, int width, int height) {
        for (int i = count - 1; i >= 0; i--) {
            Actor actor = actors[i];
            if (i >= count || !actor.isAlive() || actor.grabX != Integer.MIN_VALUE
                    || (actor.flags & 16) != 0 && actor.type != 8 && actor.type != 31) {
                continue;
            }
            int r = actor.radius;
            if (MathUtil.intersects((actor.posX >> 16) - r, (actor.posY >> 16) - r, r << 1, r << 1, x, y, width, height)) {
                VineGame.touchActor(actor);
                if (actor.isPowerUp() && (actor.flags & 16) != 0) {
                    remove(actor);
                }
            }
        }
    }
}
