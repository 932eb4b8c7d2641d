/*
 * Keeps the drawing side of play in static fields and paints it each frame with MIDP Graphics.
 * World positions become screen positions by subtracting cameraX and cameraY, which snapCamera
 * sets outright and moveCamera eases toward a target. Particles and effects live in fixed pools
 * that update ages by the frame step. addParticle reuses the first expired particle slot and drops
 * the particle when none is free, while addEffect always overwrites the oldest effect. computeTip
 * leaves its result in tipX and tipY, which ActorManager's homing actors steer toward, so drawVine
 * saves and restores them around its own use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's graphics and world state: sprites, backdrops, boxes and transitions, the camera,
 * the curled vine, particles and effects, and the drawing of the game, the map, the shop, the
 * story pictures and the achievements. No art exists: every image and sprite is a blank
 * placeholder of a fixed size.
 */
public class GameCanvas {
    /**
     * Read once when the class loads; drawBackdrop and step 0 of loadGameStep read the size again
     * from GameUtil.
     */
    public static int screenWidth = GameUtil.getWidth();
    public static int screenHeight = GameUtil.getHeight();
    public static int cooldown;
    /**
     * Only drawBackdrop reads it: the leaves move one px sideways every 64 units and one px down
     * every 32 units.
     */
    public static int elapsed;
    /** Gradients by index: the day sky and the dawn sky. */
    public static final int DAY_SKY = 0;
    public static final int DAWN_SKY = 1;
    /**
     * fillGradient takes the index modulo 4, so an index of 4 picks the same top colour as 0.
     */
    private static final int[] GRADIENT_TOPS = {0x2050a0, 0x40206a, 0x103020, 0x201040};
    /** Sky colours of the seven worlds. */
    private static final int[] WORLD_SKIES = {0x8ad0ff, 0x9ee0c0, 0xf0c890, 0xb0a0e0, 0x70a0d0, 0xd08080, 0x404878};

    public static Sprite arrowSprite;
    public static Sprite starSprite;
    public static Sprite treeBaseSprite;
    public static Sprite trunkSprite;
    public static Sprite cloudSprite;
    public static Sprite treeSprite;
    public static Sprite hillSprite;
    public static Sprite orbitSprite;
    public static Sprite sceneSprite;
    public static Sprite[] glowSprites;
    public static Sprite[] iconSprites;

    /**
     * World px shown at the screen's top-left corner; every draw subtracts these from world
     * positions.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * ActorManager removes moving actors that fall more than 200 px below viewHeight, and drawGame
     * draws the map copies that overlap viewWidth.
     */
    public static int viewWidth = screenWidth;
    public static int viewHeight = screenHeight;
    /**
     * Actor types 9 and 30 home toward this point each update, so it must hold the tip of the live
     * vine between frames.
     */
    public static int tipX;
    public static int tipY;
    public static boolean isLastInWorld;

    public static Image[] titleImages = {SpriteData.loadImage(131090, 0, 32768)};
    public static Image[] trophyImages;
    public static Image[] lockedTrophyImages;
    public static Image storyImage;
    public static int[] storyPictures = {131100, 131101, 131102, 131103, 131104, 131105, 131106};
    public static int[] worldPictures = {131110, 131111, 131112, 131113, 131114, 131115, 131116};
    public static Animation mapIcon;
    public static Animation mapHighlight;
    public static Animation medalIcon;
    public static Animation selectionFrame;
    public static Animation shopCursor;
    public static Animation shopPreview;
    /**
     * Counted down to zero by update; nothing here sets it.
     */
    public static int scrollTimer;
    /**
     * updateShop consumes it once, playing a single raise of the shop preview.
     */
    public static boolean shopDirty;

    /** Particles: kind, x and y in 8.8 world px, velocity in 8.8 px per second, age, life. */
    private static final int[][] particles = new int[96][7];
    /** Effects: kind, x, y, a, b, age. */
    private static final int[][] effects = new int[24][6];
    private static final int EFFECT_TIME = 800;

    /**
     * A sprite of one frame.
     */
    public static Sprite spriteFromId(int id) {
        return new Sprite(new int[]{id});
    }

    public static Sprite createSprite(int[] ids) {
        return new Sprite(ids);
    }

    public static Sprite releaseSprite(Sprite sprite) {
        return null;
    }

    /**
     * The shared scene sprites of the intro and the ending.
     */
    public static void loadSprites() {
        arrowSprite = spriteFromId(262150);
        starSprite = spriteFromId(262151);
        treeBaseSprite = spriteFromId(262152);
        trunkSprite = spriteFromId(262153);
        cloudSprite = spriteFromId(262154);
        treeSprite = spriteFromId(262155);
        hillSprite = spriteFromId(262156);
        orbitSprite = spriteFromId(262157);
        sceneSprite = spriteFromId(262158);
        glowSprites = new Sprite[]{spriteFromId(262159)};
        iconSprites = new Sprite[]{spriteFromId(262160), spriteFromId(262161), spriteFromId(262164)};
    }

    /**
     * Drops every reference that loadSprites set, so loadSprites must run again before the scene
     * sprites are drawn.
     */
    public static void unloadSprites() {
        arrowSprite = null;
        starSprite = null;
        treeBaseSprite = null;
        trunkSprite = null;
        cloudSprite = null;
        treeSprite = null;
        hillSprite = null;
        orbitSprite = null;
        sceneSprite = null;
        glowSprites = null;
        iconSprites = null;
    }

    /**
     * A vertical gradient ending at y, height px high, from the gradient's top colour to color.
     */
    public static void fillGradient(Graphics graphics, int y, int height, int gradient, int color) {
        // Bands are 4 px tall and run from y - height down to y; the lerp factor climbs from 0
        // toward 255. For height 100 the first band has factor 0 (the top colour) and the last, at
        // i 96, has 96 * 255 / 100 = 244.
        int top = GRADIENT_TOPS[gradient % GRADIENT_TOPS.length];
        for (int i = 0; i < height; i += 4) {
            graphics.setColor(MathUtil.lerpColor(top, color, i * 255 / Math.max(1, height)));
            graphics.fillRect(0, y - height + i, screenWidth, 4);
        }
    }

    /**
     * Darkens the screen: alpha is 16.16 (65536 black), with a lighter ring around (x, y) that
     * breathes with time.
     */
    public static void drawVignette(Graphics graphics, int alpha, int x, int y, int time) {
        // 16.16 alpha shifted down to 0..255: 32768 gives 128, about half dark; at 0 nothing is
        // drawn.
        int a = Math.max(0, Math.min(255, alpha >> 8));
        if (a == 0) {
            return;
        }
        // One screen-wide row of black with the alpha in its top byte; drawRGB with a scan length
        // of 0 reads this same row for every line, so one row's array darkens the whole screen.
        int[] row = new int[screenWidth];
        for (int i = 0; i < row.length; i++) {
            row[i] = a << 24;
        }
        graphics.drawRGB(row, 0, 0, 0, 0, screenWidth, screenHeight, true);
        // A quarter of the shorter side, swinging by up to 6 px with the 4096-scaled sine: on 240
        // by 320 the ring breathes between 54 and 66 px.
        int r = (Math.min(screenWidth, screenHeight) >> 2) + (MathUtil.sin(time) * 6 >> 12);
        // The ring fades from white toward black as the darkness grows, reaching black at 255.
        graphics.setColor(MathUtil.lerpColor(0xffffff, 0, a));
        graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
    }

    public static void drawBorderedBox(Graphics graphics, int x, int y, int width, int height) {
        // Zero or negative sizes draw nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.setColor(0xf4ecd0);
        graphics.fillRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(0x4a7a2a);
        // Two outlines, the second inset by one px with a smaller arc, make the border 2 px thick.
        graphics.drawRoundRect(x, y, width - 1, height - 1, 10, 10);
        graphics.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 8, 8);
    }

    /**
     * A ribbon behind a title, centred on (x, y); style 1 is the light one.
     */
    public static void drawBanner(Graphics graphics, int x, int y, int width, int height, int style) {
        graphics.setColor(style == 1 ? 0xc8e0a0 : 0x6a9a3a);
        // The ribbon reaches 8 px past each side of width and is 4 px shorter than height, 2 px
        // top and bottom.
        graphics.fillRect(x - (width >> 1) - 8, y - (height >> 1) + 2, width + 16, height - 4);
    }

    /**
     * The backdrop of menu screens: a sky gradient with slow leaves; the mode picks the sky.
     */
    public static void drawBackdrop(Graphics graphics, int state, int mode) {
        // Reread every frame so menu screens follow a change of screen size.
        screenWidth = GameUtil.getWidth();
        screenHeight = GameUtil.getHeight();
        graphics.setColor(0x90d0a0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        fillGradient(graphics, screenHeight, screenHeight, mode, 0xb0e8b0);
        // A fixed seed per mode gives the same twelve start points each frame, so only elapsed
        // moves the leaves; without the reseed they would jump to new places every frame.
        MathUtil.seed(77 + mode);
        for (int i = 0; i < 12; i++) {
            int x = (MathUtil.nextRandom() + (elapsed >> 6)) % screenWidth;
            // Odd leaves fall twice as fast as even ones.
            int y = (MathUtil.nextRandom() + (elapsed >> 5) * (1 + (i & 1))) % screenHeight;
            graphics.setColor(0x5a9a3a);
            graphics.fillArc(x, y, 8, 5, 0, 360);
        }
    }

    /**
     * The open transition: dark bars close in from the top and the bottom, amount 256 covering
     * the screen, 0 gone.
     */
    public static void drawScreen(Graphics graphics, int amount) {
        // Each bar covers amount / 256 of half the screen: on a 320 px screen, amount 128 gives 80
        // px bars, so half the screen is dark; 256 gives two 160 px bars that meet.
        int h = (screenHeight >> 1) * amount >> 8;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, h);
        graphics.fillRect(0, screenHeight - h, screenWidth, h);
    }

    public static boolean isBusy() {
        return Engine.getInstance().isBusy();
    }

    /**
     * Pop-up states, laid out in the middle of the screen.
     */
    public static boolean isSelectable(int state) {
        // Column 6 of the states table marks a pop-up; a state with no row is not one.
        int[] row = Engine.find(Engine.getInstance().states(), state);
        return row != null && row[6] == 1;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The direction at the tip of a vine of this length grown at this angle and curl.
     */
    public static int tipAngle(int angle, int length, int curl) {
        // Curl turns the direction by a tenth of curl per px: angle 0, length 30 and curl 10 give
        // 30 units, of the 1024 a full circle.
        return angle + curl * length / 10;
    }

    /**
     * Walks the curled vine from its root and leaves its tip in tipX, tipY. The direction is (sin,
     * cos), y growing downward, and turns by curl / 10 units a px along one and a half times the
     * length, as tipAngle gives it.
     */
    public static void computeTip(int rootX, int rootY, int angle, int length, int curl) {
        // The walk runs in 16.16 so steps of a fraction of a px add up instead of being lost.
        int x = rootX << 16;
        int y = rootY << 16;
        for (int s = 0; s < length; s += 2) {
            // An odd length ends with a 1 px step: length 5 walks 2, 2 and 1.
            int step = Math.min(2, length - s);
            int a = tipAngle(angle, s + (s >> 1), curl);
            // The sine is 4096-scaled, so shifting by 4 more turns it into step px in 16.16; a
            // straight-down direction (sine 0, cosine 4096) adds 2 px to y per step.
            x += MathUtil.sin(a) * step << 4;
            y += MathUtil.cos(a) * step << 4;
        }
        tipX = x >> 16;
        tipY = y >> 16;
    }

    /**
     * Puts world point (x, y) at screen point (atX, atY).
     */
    public static void snapCamera(int x, int y, int atX, int atY) {
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        // Example: world point (500, 300) at screen point (120, 160) puts the camera at (380,
        // 140).
        cameraX = x - atX;
        cameraY = y - atY;
    }

    /**
     * Moves the camera an eighth of the way toward putting (x, y) at (atX, atY).
     */
    public static void moveCamera(int x, int y, int atX, int atY) {
        // Integer division leaves the camera up to 7 px short of the target for good: from 0
        // toward 100 it moves to 12, then 23, and stops once the gap falls below 8.
        cameraX += (x - atX - cameraX) / 8;
        cameraY += (y - atY - cameraY) / 8;
    }

    public static void resetLevel() {
        clearParticles();
        // Ages set to EFFECT_TIME mark every effect finished; addEffect then refills from slot 0,
        // since ties keep the lowest index.
        for (int i = 0; i < effects.length; i++) {
            effects[i][5] = EFFECT_TIME;
        }
        viewWidth = screenWidth;
        viewHeight = screenHeight;
    }

    static void clearParticles() {
        for (int i = 0; i < particles.length; i++) {
            // With life 0 a slot's age is never below its life, so addParticle treats it as free
            // and update and drawGame skip it.
            particles[i][6] = 0;
        }
    }

    /**
     * A particle at world point (x, y) flying at angle with speed px a second for life ms.
     */
    static void addParticle(int kind, int x, int y, int angle, int speed, int life) {
        // The first free slot of 96 is reused; when all are alive the new particle is dropped.
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[5] >= p[6]) {
                p[0] = kind;
                p[1] = x << 8;
                p[2] = y << 8;
                // The 4096-scaled sine times speed, shifted by 4, gives speed * 256: px a second
                // in 8.8. A speed of 90 straight down gives a y velocity of 23040.
                p[3] = MathUtil.sin(angle) * speed >> 4;
                p[4] = MathUtil.cos(angle) * speed >> 4;
                p[5] = 0;
                p[6] = life;
                return;
            }
        }
    }

    public static void spawnParticle(int kind, int x, int y, int angle) {
        addParticle(kind, x, y, angle, 30 + MathUtil.random(30), 600);
    }

    public static void spawnTrail(int kind, int x, int y, int angle, int life) {
        // Trails drift at 10 px a second and live at least 100 ms.
        addParticle(kind, x, y, angle, 10, Math.max(100, life));
    }

    /**
     * Kinds: 0 a kill (a, b the pull), 1 a shot's release (a the angle), 2 damage (a the amount,
     * b the type), 3 a power-up taken (a the type), 4 a hit blocked, 5 a bonus taken (a its
     * number).
     */
    public static void addEffect(int kind, int x, int y, int a, int b) {
        // The slot with the greatest age: a finished one, or else the one shown longest.
        int oldest = 0;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][5] > effects[oldest][5]) {
                oldest = i;
            }
        }
        // A fresh array replaces the slot, so its age starts at 0.
        effects[oldest] = new int[]{kind, x, y, a, b, 0};
        if (kind == 0 || kind == 5) {
            // Kills burst 10 particles and bonuses 16; the world px are shifted to 16.16 because
            // playBurst shifts them back.
            Effects.playBurst(x << 16, y << 16, kind == 0 ? 10 : 16, 0);
        } else if (kind == 1) {
            spawnParticle(1, x, y, a);
        }
    }

    public static void update(int step) {
        scrollTimer = Math.max(0, scrollTimer - step);
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[5] < p[6]) {
                // Velocity in 8.8 px a second times the step in ms over 1000: at 23040 and a 30 ms
                // step, y moves 691, about 2.7 px.
                p[1] += p[3] * step / 1000;
                p[2] += p[4] * step / 1000;
                p[5] += step;
            }
        }
        for (int i = 0; i < effects.length; i++) {
            // The age stops at EFFECT_TIME, so a finished effect stays finished and its age never
            // overflows.
            effects[i][5] = Math.min(EFFECT_TIME, effects[i][5] + step);
        }
    }

    /**
     * Loads the game's graphics on the way into play.
     */
    public static void loadGameStep(int step) {
        // Only step 0 does work: the screen size is read again and the view is reset to it.
        if (step == 0) {
            screenWidth = GameUtil.getWidth();
            screenHeight = GameUtil.getHeight();
            viewWidth = screenWidth;
            viewHeight = screenHeight;
        }
    }

    /**
     * The map repeats every mapWidth px; this rounds down for negative x as well. With width 200,
     * x 199 is column 0, x -1 and x -200 are column -1, and x -201 is column -2.
     */
    private static int column(int x) {
        int width = Math.max(1, VineGame.mapWidth);
        return x < 0 ? (x + 1) / width - 1 : x / width;
    }

    private static void drawVine(Graphics graphics, int rootX, int rootY, int angle, int length, int curl, int color, int width) {
        // computeTip overwrites tipX and tipY, which hold the live vine's tip for ActorManager, so
        // they are put back at the end.
        int keptX = tipX;
        int keptY = tipY;
        graphics.setColor(color);
        int x = rootX;
        int y = rootY;
        // Each 6 px segment recomputes the tip from the root at the longer length and joins it to
        // the previous end; the line is repeated one px further right for each unit of width.
        for (int s = 0; s < length; s += 6) {
            computeTip(rootX, rootY, angle, Math.min(length, s + 6), curl);
            for (int w = 0; w < width; w++) {
                graphics.drawLine(x - cameraX + w, y - cameraY, tipX - cameraX + w, tipY - cameraY);
            }
            x = tipX;
            y = tipY;
        }
        tipX = keptX;
        tipY = keptY;
    }

    /**
     * The game: sky, goal, anchors, bonuses, the vine and its history, actors, weapons,
     * missiles, particles and effects, then the health, the labels, the banner, the toast and the
     * game's panel.
     */
    public static void drawGame(Graphics graphics) {
        int sw = screenWidth;
        int sh = screenHeight;
        graphics.setClip(0, 0, sw, sh);
        int sky = WORLD_SKIES[VineGame.worldIndex % WORLD_SKIES.length];
        graphics.setColor(sky);
        graphics.fillRect(0, 0, sw, sh);
        for (int band = 0; band < 6; band++) {
            // Bands scroll at a quarter of the camera's speed; the second modulo keeps y within
            // 0..sh-1 when the first is negative. With sh 320 and cameraY 400, band 0 gives -100 %
            // 320 = -100, then 220.
            int y = ((band * 97 - (cameraY >> 2)) % sh + sh) % sh;
            graphics.setColor(MathUtil.lerpColor(sky, 0xffffff, 60));
            graphics.fillRect(0, y, sw, 3);
        }
        // The goal line is skipped once it is more than 10 px above the screen or below it.
        int goal = VineGame.goalY - cameraY;
        if (goal > -10 && goal < sh) {
            graphics.setColor(0xffe040);
            for (int x = 0; x < sw; x += 12) {
                graphics.fillRect(x, goal - 2, 6, 4);
            }
        }
        int mapWidth = Math.max(1, VineGame.mapWidth);
        int first = column(cameraX);
        int last = column(cameraX + viewWidth);
        // Every repeated copy of the map that overlaps the view gets its own anchors and bonuses.
        for (int c = first; c <= last; c++) {
            int columnX = c * mapWidth - cameraX;
            int[] anchors = VineGame.anchors;
            // Anchors come in fours (x, y, width, height); an x of Integer.MIN_VALUE skips the
            // anchor, and touchedAnchor is compared with its start index.
            for (int a = 0; a < anchors.length; a += 4) {
                if (anchors[a] != Integer.MIN_VALUE) {
                    graphics.setColor(a == VineGame.touchedAnchor ? 0xa07040 : 0x7a5030);
                    graphics.fillRoundRect(anchors[a] + columnX, anchors[a + 1] - cameraY, anchors[a + 2], anchors[a + 3], 8, 8);
                }
            }
            // Bonus 1 shows in every copy.
            drawBonus(graphics, VineGame.bonus1X, VineGame.bonus1Y, columnX, true);
            // Bonus 2 shows only in odd columns; for negative c the remainder is -1, still
            // nonzero.
            drawBonus(graphics, VineGame.bonus2X, VineGame.bonus2Y, columnX, (c & 1) != 0);
            // Addition binds before &, so the offset is the parity of the level: bonus 3 is left
            // out of columns 0, 3, 6... on even levels and 2, 5, 8... on odd ones.
            drawBonus(graphics, VineGame.bonus3X, VineGame.bonus3Y, columnX, (c + (2 + VineGame.currentLevel * 5 & 1)) % 3 != 0);
        }
        int[] history = VineGame.vineHistory;
        // History records take 8 ints: angle, root x and y, length, curl, extra width, then a
        // shade at index 7; a length of 0 marks an unused record.
        for (int i = 0; i < history.length; i += 8) {
            if (history[i + 3] > 0) {
                int color = MathUtil.lerpColor(0x30a030, 0x1a5a1a, history[i + 7] >> 2);
                drawVine(graphics, history[i + 1], history[i + 2], history[i], history[i + 3], history[i + 4], color, 2 + history[i + 5]);
            }
        }
        // The live vine is drawn last, over its history, brighter and 3 px wide.
        drawVine(graphics, VineGame.rootX, VineGame.rootY, VineGame.vineAngle, VineGame.vineLength(), VineGame.curlRate(), 0x50e050, 3);
        Actor[] actors = ActorManager.actors();
        for (int i = 0; i < ActorManager.count(); i++) {
            drawActor(graphics, actors[i]);
        }
        int[] weapons = VineGame.weaponSlots;
        // Weapon records take 7 ints; kind 0 is empty, and a weapon shows until its counter at
        // index 3 reaches 1500.
        for (int w = 0; w < weapons.length; w += 7) {
            int kind = weapons[w];
            if (kind != 0 && weapons[w + 3] < 1500) {
                int[] stats = GameData.weaponStats[kind];
                int r = stats[1];
                int x = weapons[w + 1] - cameraX;
                int y = weapons[w + 2] - cameraY;
                graphics.setColor(kind == 11 ? 0xffa0ff : 0xffffff);
                if (stats[0] == 1) {
                    // Converts the 1024-unit direction to degrees and turns it into MIDP's arc
                    // angle, counter-clockwise from three o'clock: direction 256 gives 0.
                    int facing = 90 - weapons[w + 4] * 360 / 1024;
                    // A higher stat narrows the arc: 0 draws 180 degrees, 255 the minimum of 10.
                    int spread = Math.max(10, 180 - stats[2] * 180 / 255);
                    graphics.drawArc(x - r, y - r, r << 1, r << 1, facing - (spread >> 1), spread);
                } else {
                    graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
                }
            }
        }
        int[] missiles = VineGame.missiles;
        for (int m = 0; m < missiles.length; m += 4) {
            // Missiles take 4 ints, x and y in 16.16; a coordinate of Integer.MIN_VALUE hides the
            // missile, and index 3 picks its colour.
            if (missiles[m] != Integer.MIN_VALUE && missiles[m + 1] != Integer.MIN_VALUE) {
                graphics.setColor(missiles[m + 3] == 0 ? 0xff8020 : 0xff2080);
                graphics.fillArc((missiles[m] >> 16) - cameraX - 3, (missiles[m + 1] >> 16) - cameraY - 3, 6, 6, 0, 360);
            }
        }
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[5] < p[6]) {
                // Kinds 13, 14 and 15 are the bursts, splashes and aura sparks of Effects; any
                // other kind tints a green base by its number.
                graphics.setColor(p[0] == 13 ? 0xffe080 : p[0] == 14 ? 0x80c0ff : p[0] == 15 ? 0xffff80 : 0x60c040 + (p[0] << 12));
                graphics.fillRect((p[1] >> 8) - cameraX - 1, (p[2] >> 8) - cameraY - 1, 3, 3);
            }
        }
        TextRenderer painter = VineGame.bodyPainter;
        for (int i = 0; i < effects.length; i++) {
            int[] e = effects[i];
            if (e[5] < EFFECT_TIME) {
                int x = e[1] - cameraX;
                // Labels rise one px every 20 ms of age, 40 px over the full 800 ms.
                int y = e[2] - cameraY - e[5] / 20;
                if (e[0] == 2) {
                    // The amount is a 16.16 fraction of health: 16384 reads -25%.
                    painter.drawString(graphics, "-" + (e[3] * 100 >> 16) + "%", x, y, Graphics.TOP | Graphics.HCENTER);
                } else if (e[0] == 5) {
                    painter.drawString(graphics, "+" + GameData.bonusValue, x, y, Graphics.TOP | Graphics.HCENTER);
                } else if (e[0] == 3 || e[0] == 4) {
                    graphics.setColor(e[0] == 3 ? 0xffff40 : 0x40ffff);
                    // Rings grow from 10 px by one px every 30 ms.
                    int r = 10 + e[5] / 30;
                    graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
                }
            }
        }
        int px = VineGame.playerX - cameraX;
        int py = VineGame.playerY - cameraY;
        graphics.setColor(VineGame.powerUp == 2 ? 0x40ffff : VineGame.powerUp == 3 ? 0xffff40 : VineGame.powerUp == 1 ? 0xff80ff : 0x208020);
        // The player is an ellipse filling its box, whose top-left corner is playerX, playerY.
        graphics.fillArc(px, py, VineGame.playerWidth, VineGame.playerHeight, 0, 360);
        drawHud(graphics, painter, sw, sh);
        int phase = VineGame.phase;
        // Phases 2 and 3 show a banner with their own text; the panel shows only in other nonzero
        // phases while VineGame.menu is set.
        if (phase == 2 || phase == 3) {
            drawBanner(graphics, sw >> 1, sh / 3, sw * 3 / 4, painter.getLineHeight() * 2, 1);
            painter.drawString(graphics, GameUtil.getText(phase == 2 ? 229 : 230), sw >> 1, sh / 3, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (phase != 0 && phase != 2 && phase != 3 && VineGame.menu != null) {
            drawMenuPanel(graphics);
        }
    }

    /**
     * The game's panel, VineGame.menu in its box in the middle of the screen.
     */
    private static void drawMenuPanel(Graphics graphics) {
        // Subtraction binds before the shift, so the panel is centred: (screenWidth - panelWidth)
        // / 2.
        int x = screenWidth - VineGame.panelWidth >> 1;
        int y = screenHeight - VineGame.panelHeight >> 1;
        drawBorderedBox(graphics, x, y, VineGame.panelWidth, VineGame.panelHeight);
        VineGame.menu.draw(graphics, x, y);
    }

    private static void drawBonus(Graphics graphics, int x, int y, int columnX, boolean here) {
        // An x of Integer.MAX_VALUE means the bonus is absent.
        if (here && x != Integer.MAX_VALUE) {
            graphics.setColor(0xffd020);
            graphics.fillArc(x + columnX - 8, y - cameraY - 8, 16, 16, 0, 360);
            graphics.setColor(0xa07000);
            graphics.drawArc(x + columnX - 8, y - cameraY - 8, 16, 16, 0, 360);
        }
    }

    private static void drawActor(Graphics graphics, Actor actor) {
        int r = actor.radius;
        if (actor.grabX != Integer.MIN_VALUE) {
            // A grabbed actor shrinks to nothing over the 300 ms pull: at 150 ms it is drawn at
            // half its radius.
            r = r * (300 - Math.min(300, actor.grabTime)) / 300;
        }
        int x = (actor.posX >> 16) - cameraX;
        int y = (actor.posY >> 16) - cameraY;
        // A dying actor shows only a white outline until ActorManager removes it.
        if (!actor.isAlive()) {
            graphics.setColor(0xffffff);
            graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
            return;
        }
        if (actor.isPowerUp()) {
            graphics.setColor(0x40a0ff);
            graphics.fillRect(x - r, y - r, r << 1, r << 1);
            graphics.setColor(0xffffff);
            // Power-up types 20..25 show as the numbers 1..6.
            graphics.drawString("" + (actor.type - 19), x, y - 6, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Type 6 is drawn armed only while open, type 31 once its timer passes 1024, all other
        // types always.
        boolean armed = actor.type == 6 ? actor.isReady() : actor.type != 31 || actor.timer > 1024;
        graphics.setColor(armed ? 0xc03020 + (actor.type % 10 << 4) : 0x806060);
        graphics.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
        graphics.setColor(0x400000);
        graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
    }

    private static void drawHud(Graphics graphics, TextRenderer painter, int sw, int sh) {
        // Health is 16.16 with 65536 full, clamped so the bar never overflows its frame; below a
        // quarter it turns red.
        int health = Math.max(0, Math.min(65536, VineGame.health));
        int barWidth = sw / 3;
        graphics.setColor(0x400000);
        graphics.fillRect(4, 4, barWidth, 8);
        graphics.setColor(health < 16384 ? 0xff4040 : 0x40e040);
        // A bar of 80 px at health 32768 fills 40 px.
        graphics.fillRect(4, 4, barWidth * health >> 16, 8);
        graphics.setColor(0xffffff);
        graphics.drawRect(4, 4, barWidth, 8);
        // Expert mode wins over arcade mode, and otherwise the level is shown counted from 1.
        String label = VineGame.expertMode ? GameUtil.getText(6) : VineGame.arcadeMode ? VineGame.levelLabel
                : GameUtil.format(GameUtil.getText(210), new String[]{"" + (VineGame.currentLevel + 1)});
        painter.drawString(graphics, label, sw - 4, 2, Graphics.TOP | Graphics.RIGHT);
        painter.drawString(graphics, "" + VineGame.score(false), sw - 4, 2 + painter.getLineHeight(), Graphics.TOP | Graphics.RIGHT);
        // A chargeTime of 0 means no charge, which also avoids dividing by zero.
        int charge = VineGame.chargeTime == 0 ? 0 : VineGame.charge * barWidth / VineGame.chargeTime;
        graphics.setColor(0x206020);
        graphics.fillRect(4, 14, charge, 4);
        if (VineGame.bannerState != 0 && VineGame.bannerText != null) {
            // A width of -1 means not yet measured; the text is measured once and the result kept
            // in VineGame.bannerWidth.
            if (VineGame.bannerWidth == -1) {
                VineGame.bannerWidth = painter.measure(VineGame.bannerText) + 16;
            }
            int h = painter.getLineHeight() + 8;
            // State 1 slides the banner in over 512 ms, state 3 slides it out, other states show
            // it fully: in state 1 after 256 ms half its height shows.
            int t = VineGame.bannerState == 1 ? Math.min(512, VineGame.bannerElapsed) : VineGame.bannerState == 3 ? 512 - Math.min(512, VineGame.bannerElapsed) : 512;
            // The banner rises from just above the soft-key bar.
            int y = sh - GameUtil.softkeyBarHeight() - h * t / 512;
            graphics.setColor(0x203020);
            graphics.fillRect(0, y, sw, h);
            graphics.setColor(0xffffff);
            graphics.drawString(VineGame.bannerText, VineGame.bannerOffset + 8, y + 4, Graphics.TOP | Graphics.LEFT);
        }
        if (VineGame.toastTimer > 0 && VineGame.toastText != null) {
            int w = painter.measure(VineGame.toastText) + 12;
            // Centred: (sw - w) / 2, since subtraction binds before the shift.
            drawBorderedBox(graphics, sw - w >> 1, 22, w, painter.getLineHeight() + 6);
            painter.drawString(graphics, VineGame.toastText, sw >> 1, 25, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The level map: the world's name, its levels from the bottom up with their stars, the locked
     * ones grey, the cursor, the arrows, and the story panel while a story shows.
     */
    public static void drawMap(Graphics graphics) {
        int sw = screenWidth;
        int sh = screenHeight;
        int world = VineGame.mapWorld;
        graphics.setColor(WORLD_SKIES[world]);
        graphics.fillRect(0, 0, sw, sh);
        if (VineGame.worldSwitchTimer > 0) {
            graphics.setColor(WORLD_SKIES[VineGame.previousWorld]);
            // worldSwitchTimer, from 255 down, is the share of the width still covered by the
            // previous world's sky.
            graphics.fillRect(0, 0, sw * VineGame.worldSwitchTimer / 255, sh);
        }
        TextRenderer painter = VineGame.bodyPainter;
        int lineHeight = painter.getLineHeight();
        drawBanner(graphics, sw >> 1, lineHeight + 4, sw * 3 / 4, lineHeight * 2, 1);
        painter.drawString(graphics, GameUtil.getText(203 + world), sw >> 1, lineHeight + 4, Graphics.BASELINE | Graphics.HCENTER);
        int first = 0;
        // A world's first level is the sum of the level counts of the worlds before it: with
        // counts 10 and 12, world 2 starts at level 22.
        for (int w = 0; w < world; w++) {
            first += VineGame.worldLevelCounts[w];
        }
        int count = VineGame.worldLevelCounts[world];
        int top = lineHeight * 3;
        int bottom = sh - GameUtil.softkeyBarHeight() - lineHeight;
        // Each level gets an equal slot between top and bottom; count must not be 0.
        int step = (bottom - top) / count;
        for (int i = 0; i < count; i++) {
            int level = first + i;
            // Levels climb from the bottom, centred in their slots, and sway sideways by up to an
            // eighth of the screen.
            int y = bottom - step * i - (step >> 1);
            int x = (sw >> 1) + (MathUtil.sin(i * 300) * (sw >> 3) >> 12);
            // A level is open when its global index is at most unlockedLevel; blockedLevel flashes
            // red while blockedTimer runs.
            boolean open = level <= VineGame.unlockedLevel;
            graphics.setColor(level == VineGame.blockedLevel && VineGame.blockedTimer > 0 ? 0xff4040 : open ? 0x40a040 : 0x808080);
            graphics.fillArc(x - 12, y - 12, 24, 24, 0, 360);
            // mapLevel is the cursor's index within this world, not the global level.
            if (i == VineGame.mapLevel) {
                graphics.setColor(0xffffff);
                graphics.drawArc(x - 15, y - 15, 30, 30, 0, 360);
                if (mapHighlight != null) {
                    mapHighlight.draw(graphics, x - 24, y);
                }
            }
            graphics.setColor(0xffffff);
            graphics.drawString("" + (level + 1), x, y - 7, Graphics.TOP | Graphics.HCENTER);
            // levelStars is indexed by the global level.
            for (int s = 0; s < VineGame.levelStars[level]; s++) {
                graphics.setColor(0xffd020);
                graphics.fillRect(x + 16 + s * 6, y - 2, 4, 4);
            }
        }
        Menu.upArrow.draw(graphics, sw >> 1, top - 6);
        Menu.downArrow.draw(graphics, sw >> 1, bottom + 6);
        Menu.leftArrow.draw(graphics, 10, sh >> 1);
        Menu.rightArrow.draw(graphics, sw - 10, sh >> 1);
        // While a story shows, its panel is drawn over the map.
        if (VineGame.storyTime != 0 && VineGame.menu != null) {
            drawMenuPanel(graphics);
        }
    }

    /**
     * A story or world picture.
     */
    public static void loadPicture(int picture) {
        storyImage = SpriteData.loadImage(picture, 0, 65536);
    }

    /**
     * Only step 0 does work, loading the picture of the current world.
     */
    public static void loadWorldStoryStep(int step) {
        if (step == 0) {
            loadPicture(worldPictures[VineGame.worldIndex]);
        }
    }

    public static void unloadLevel() {
        storyImage = null;
    }

    /**
     * The world story: its picture, and its panel while the story text shows.
     */
    public static void drawGameScreen(Graphics graphics) {
        drawBackdrop(graphics, 33, 2);
        int sw = screenWidth;
        int sh = screenHeight;
        // At ending step 1 the panel replaces the picture.
        if (VineGame.endingStep == 1 && VineGame.menu != null) {
            drawMenuPanel(graphics);
        } else if (storyImage != null) {
            graphics.drawImage(storyImage, sw >> 1, sh >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static void loadShopStep(int step) {
        if (step == 0) {
            // refreshShop, updateShop and drawShop skip these animations until this step has
            // created them.
            shopCursor = new Animation(16, 16);
            shopPreview = new Animation(32, 32);
        }
    }

    /**
     * Restarts the cursor and preview animations after the loadout or the selection changed.
     */
    public static void refreshShop() {
        if (shopCursor != null) {
            // Loops of -1 keep both on their idle animation for ever.
            shopCursor.play(0, -1, true);
            shopPreview.play(0, -1, true);
        }
    }

    public static void updateShop(int delta) {
        if (shopDirty && shopPreview != null) {
            // The preview plays one raised loop, then rests until shopDirty is set again.
            shopPreview.play(1, 1, true);
            shopDirty = false;
        }
    }

    /**
     * The shop: the budget, the five slots of the loadout, the ten choices (seven weapons, sell,
     * reset, leave), the price, the aim, and the confirmations.
     */
    public static void drawShop(Graphics graphics) {
        drawBackdrop(graphics, 34, 3);
        int sw = screenWidth;
        int sh = screenHeight;
        TextRenderer painter = VineGame.bodyPainter;
        int lh = painter.getLineHeight();
        painter.drawString(graphics, GameUtil.format(GameUtil.getText(212), new String[]{"" + VineGame.budget}), sw >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        // Five equal slots across the screen less 6 px each side: on a 240 px screen, 45 px each.
        int slotWidth = (sw - 12) / 5;
        for (int slot = 0; slot < 5; slot++) {
            int x = 6 + slot * slotWidth;
            int y = lh + 8;
            drawBorderedBox(graphics, x, y, slotWidth - 2, lh * 2);
            int item = VineGame.loadout[slot];
            // -1 marks an empty slot; other items take their names from the same texts as the
            // choices below.
            String name = item == -1 ? GameUtil.getText(221) : GameUtil.getText(222 + item);
            graphics.setColor(slot == VineGame.shopSlot ? 0xc02020 : 0x202020);
            // Names longer than five characters are cut to five.
            graphics.drawString(name.length() > 5 ? name.substring(0, 5) : name, x + (slotWidth >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
            if (slot == VineGame.shopSlot) {
                graphics.drawRect(x - 1, y - 1, slotWidth, lh * 2 + 1);
            }
        }
        int top = lh * 3 + 16;
        for (int i = 0; i < 10; i++) {
            int y = top + i * (lh + 2);
            // Choices 0..6 are the weapons, 7..9 the three other actions.
            String name = i < 7 ? GameUtil.getText(222 + i) : GameUtil.getText(214 + i - 7);
            // Weapon i is kind i + 1 in weaponStats, whose entry 4 is the price shown; it stays
            // grey until its unlock level is reached.
            boolean locked = i < 7 && GameData.weaponUnlockLevels[i] > VineGame.unlockedLevel;
            if (i == VineGame.shopSelection) {
                graphics.setColor(VineGame.buyFlashTimer > 0 ? 0xffffff : 0xf0d060);
                graphics.fillRect(8, y, sw - 16, lh + 2);
                if (shopCursor != null) {
                    shopCursor.draw(graphics, 16, y + (lh >> 1) + 1);
                }
            }
            graphics.setColor(locked ? 0x808080 : 0x202020);
            graphics.drawString(name, 28, y + 1, Graphics.TOP | Graphics.LEFT);
            if (i < 7) {
                graphics.drawString("" + GameData.weaponStats[i + 1][4], sw - 12, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
        }
        int y = top + 10 * (lh + 2) + 4;
        // The cost shows only while a weapon is selected.
        if (VineGame.shopSelection < 7) {
            painter.drawString(graphics, GameUtil.format(GameUtil.getText(213), new String[]{"" + VineGame.itemCost}), sw >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (VineGame.shopMode == 1) {
            int cx = sw >> 1;
            int cy = y + lh * 2 + 10;
            int angle = VineGame.aimAngle;
            graphics.setColor(0x202020);
            graphics.drawArc(cx - 16, cy - 16, 32, 32, 0, 360);
            // The aim is in degrees and is converted to 1024 units; y is subtracted so angles turn
            // counter-clockwise: 90 points straight up.
            graphics.drawLine(cx, cy, cx + (MathUtil.cos(angle * 1024 / 360) * 16 >> 12), cy - (MathUtil.sin(angle * 1024 / 360) * 16 >> 12));
            painter.drawString(graphics, GameUtil.format(GameUtil.getText(217), new String[]{"" + angle}), cx, cy + 18, Graphics.TOP | Graphics.HCENTER);
        } else if (VineGame.shopMode == 3 || VineGame.shopMode == 4) {
            String text = GameUtil.getText(VineGame.shopMode == 3 ? 218 : 219);
            int w = painter.measure(text) + 16;
            drawBorderedBox(graphics, sw - w >> 1, sh / 2 - lh, w, lh * 2);
            painter.drawString(graphics, text, sw >> 1, sh / 2 - (lh >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        if (shopPreview != null) {
            shopPreview.draw(graphics, sw - 24, y + lh);
        }
    }

    /**
     * The art of the achievements browser: medals, the selection frame and the trophies.
     */
    public static void prepareAchievements() {
        medalIcon = new Animation(8, 8);
        selectionFrame = new Animation(10, 10);
        trophyImages = new Image[]{SpriteData.loadImage(131094, 0, 32768)};
        lockedTrophyImages = new Image[]{SpriteData.loadImage(131095, 0, 32768)};
    }
}
