/*
 * Plays a timed, scripted scene held entirely in static fields. load prepares sprites, wrapped
 * text and a table of stage end times. Each update adds the tick's elapsed amount to elapsedTime
 * and derives the scroll offset. render picks a stage from elapsedTime and draws layered parallax
 * strips, the tree with its icons, particles and text for that stage. Key handlers only raise
 * selectPressed, which update turns into a fade that ends by setting nextScene. A second sequence
 * (loadEnding, updateEnding, renderEnding, unloadEnding) reuses the same fields to show the grown
 * tree, typed-out text and then a menu panel, and drawWrappedText does the typing for both.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TreeScene {
    /**
     * Set by the key handlers and cleared by update or updateEnding, which act on it at most once
     * per tick.
     */
    private static boolean selectPressed;
    /**
     * When true, the next update or updateEnding replaces the soft keys with (1, 0); startGame
     * clears it.
     */
    private static boolean resetPending;
    /**
     * Makes the end-of-timeline soft key swap happen only once per load.
     */
    private static boolean finished;
    /**
     * 0 means no fade; once a select arrives it starts at 1 and grows by each tick's elapsed
     * amount, driving the overlay in render and the scene change past 1500.
     */
    private static int fadeTicks;
    /**
     * Sum of the elapsed arguments since load; it selects the stage and drives every animation.
     */
    private static int elapsedTime;
    /**
     * Horizontal camera position for all parallax strips; each strip multiplies it by its own
     * factor and shifts right 8 bits, so farther layers move slower.
     */
    private static int scrollOffset;
    /**
     * Returned by update and updateEnding; the shown code only ever sets it to 18 or 21.
     */
    public static int nextScene;

    private static Sprite sparkleLayer;
    private static Sprite skyLayer;
    private static Sprite groundLayer;
    private static Sprite fenceLayer;
    private static Sprite farHillLayer;
    private static Sprite nearHillLayer;
    private static Sprite bushLayer;
    private static Sprite birdSprites;

    private static String[] labels;
    private static String[] wrappedText;
    private static TextWrapper textRenderer;

    /**
     * Ascending end times of stages 0 to 13; stage i covers the span after entry i-1 (or after 0)
     * up to and including entry i, and times past the last entry stay in stage 13.
     */
    private static int[] stageThresholds;

    /**
     * 0 while the ending animates; a select moves it to 1, which opens the menu panel and routes
     * keys and updates to VineGame.menu.
     */
    private static byte endingPhase;
    /**
     * Ticks since the last phase change; renderEnding uses the first 512 to grow the panel.
     */
    private static int endingTicks;
    /**
     * Only turn 0 does any work. It resets the timeline and fade state, fetches the layers plus
     * bird and sparkle sprites, then reads four texts. labels[0] is typed out in stage 5, and
     * labels 1 to 3 are joined and wrapped to 80% of the screen width (240 pixels gives 192) for
     * stages 12 and 13. The threshold table and labels array are created only when absent, so
     * repeated loads reuse them.
     */
    public static final void load(int turn) {
        if (turn == 0) {
            if (stageThresholds == null) {
                // Order matters because render and update both scan for the first entry not below
                // elapsedTime.
                stageThresholds = new int[]{2000, 7500, 9000, 12000, 14000, 18000, 23000, 28000, 38000, 44000, 48000, 51000, 55000, 63000};
            }

            fadeTicks = 0;
            finished = false;
            selectPressed = false;
            scrollOffset = 0;
            elapsedTime = 0;
            farHillLayer = GameCanvas.spriteFromId(197410);
            nearHillLayer = GameCanvas.spriteFromId(197413);
            skyLayer = GameCanvas.spriteFromId(262144);
            groundLayer = GameCanvas.spriteFromId(262145);
            fenceLayer = GameCanvas.spriteFromId(262162);
            bushLayer = GameCanvas.spriteFromId(262147);
            birdSprites = GameCanvas.createSprite(new int[]{262166, 262163, 262165});
            sparkleLayer = GameCanvas.spriteFromId(197293);
            GameCanvas.loadSprites();
            if (labels == null) {
                labels = new String[4];
            }

            labels[0] = GameUtil.getText(160);
            labels[1] = GameUtil.getText(161);
            labels[2] = GameUtil.getText(162);
            labels[3] = GameUtil.getText(163);
            wrappedText = TextWrapper.wrap(labels[1] + "\\n \\n" + labels[2] + "\\n \\n" + labels[3], Fonts.defaultFont, GameCanvas.screenWidth * 80 / 100);
        }
    }

    /**
     * Releases every sprite load fetched and drops the threshold table and texts, so render and
     * update must not run again before another load. The timeline values are zeroed by chaining
     * them to fadeTicks.
     */
    public static final void unload() {
        stageThresholds = null;
        fadeTicks = 0;
        scrollOffset = fadeTicks;
        elapsedTime = fadeTicks;
        farHillLayer = GameCanvas.releaseSprite(farHillLayer);
        nearHillLayer = GameCanvas.releaseSprite(nearHillLayer);
        skyLayer = GameCanvas.releaseSprite(skyLayer);
        groundLayer = GameCanvas.releaseSprite(groundLayer);
        fenceLayer = GameCanvas.releaseSprite(fenceLayer);
        bushLayer = GameCanvas.releaseSprite(bushLayer);
        birdSprites = GameCanvas.releaseSprite(birdSprites);
        sparkleLayer = GameCanvas.releaseSprite(sparkleLayer);
        GameCanvas.unloadSprites();
        labels = null;
        wrappedText = null;
        textRenderer = null;
    }

    /**
     * Clears resetPending so a swap left over from an earlier run cannot replace soft key 14 on
     * the first update. handleKey treats a type-3 event with code 14 as a select, so the key set
     * here is the one that starts the fade.
     */
    public static final void startGame() {
        GameUtil.clearSoftkeys();
        GameUtil.addSoftkey(14, 0);
        Engine.getInstance().stopAll();
        resetPending = false;
    }

    /**
     * Precondition: load must have run, since the first step indexes stageThresholds. Stages 0 to
     * 8 draw the day scene back to front, stages 9 to 13 the night scene, and both end with the
     * select fade overlay.
     */
    public static final void render(Graphics graphics) {

        // Same scan as update. For elapsedTime 8000 it passes 2000 and 7500 and stops at 9000, so
        // stage is 2, stagePos is 8000 - 7500 = 500 and stageSpan is 9000 - 7500 = 1500. Stage 0
        // measures from 0.
        int stage = 0;
        while (stageThresholds[stage] < elapsedTime) {
            ++stage;
            if (stage == stageThresholds.length - 1) break;
        }
        int stagePos = elapsedTime - (stage - 1 < 0 ? 0 : stageThresholds[stage - 1]);
        int stageSpan = stageThresholds[stage] - (stage - 1 < 0 ? 0 : stageThresholds[stage - 1]);
        int sw = GameCanvas.screenWidth;
        int sh = GameCanvas.screenHeight;
        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            {
                // True in stages 7 and 8; it switches trunk, tree, bush and hill strips to variant
                // 1 and hides the stars.
                boolean inDawn = stage >= 7;
                int hillOffset = 0;
                // Tree y before the vertical shift bgY is added. With sh 320 and a 200-pixel tree
                // sprite this is -70 - 160 + 100 = -130.
                int groundY = -70 - (sh >> 1) + (GameCanvas.treeSprite.height() >> 1);
                int effectOffset = 0;
                int effectY = sh + 70;
                int bgY = 0;
                int hillBobble = 0;
                // bgY, the vertical shift added to every layer, moves during stage 4 with stage
                // progress and then holds its end value in stages 5 to 8 because t and tMax are
                // forced to 1. Example: stage 4 spans 2000, so at stagePos 1000 the sine argument
                // is 128 and the double-rate one is 256.
                if (stage >= 4) {
                    int t = stagePos;
                    int tMax = stageSpan;
                    if (stage > 4) {
                        t = 1;
                        tMax = 1;
                    }
                    bgY += effectY * MathUtil.sin(t * 256 / tMax) >> 12;
                    effectOffset = MathUtil.sin(t * 512 / tMax);
                    // effectOffset loses 6 bits before being squared, so hillBobble is never
                    // negative; it is scaled by a third of the screen height and lowers the glow
                    // and orbit sprites.
                    hillBobble = sh / 3 * ((effectOffset >> 6) * (effectOffset >> 6)) >> 12;
                }
                // Stages 6 to 8 add a second shift. va climbs from 0 to 256 over the first 2500 of
                // stage 6 (1250 gives 128), stays at 256 in stage 7, and falls back in stage 8
                // (stagePos 500 gives 256 * 2000 / 2500 = 204).
                if (stage >= 6 && stage <= 8) {
                    int va = 256;
                    if (stage == 6) {
                        if (stagePos < 2500) {
                            va = 256 * stagePos / 2500;
                        }
                    } else if (stage == 8) {
                        va = 256 * (2500 - Math.min(stagePos, 2500)) / 2500;
                    }
                    bgY += sh * MathUtil.sin(va) >> 12;
                }
                int bgX = scrollOffset;
                skyLayer.setVariant(0);
                int skyW = skyLayer.width();
                // Tiles start at or left of x = 0 because Java's % keeps the sign of the negative
                // dividend. bgX 12000 shifts 187 pixels, and with a 100-pixel tile the first x is
                // -87.
                int x = -(bgX * 4 >> 8) % skyW;

                // Skipped once bgY reaches the screen height, where the strip would start at or
                // below the bottom edge.
                if (bgY < sh) {
                    while (x < sw) {
                        skyLayer.draw(graphics, x, bgY);
                        x += skyW;
                    }
                }

                int duskSky = 0x690E98;
                int twilightSky = 0x8778CB;
                int skyColor = 0xA6E6FF;
                if (stage == 7) {
                    int fromColor;
                    int toColor;
                    // Stage 7 blends the fill colour in two steps, skyColor toward twilightSky and
                    // then twilightSky toward duskSky. Each step's rate uses stageSpan / 4.
                    int stepTime = stageSpan / 4;
                    if (stagePos < stepTime) {
                        fromColor = skyColor;
                        toColor = twilightSky;
                    } else {
                        // stagePos is changed here, but the later stagePos uses belong to stages
                        // 0, 5 and 8, so the change stays local. Stage 7 spans 5000, so stepTime
                        // is 1250. A stagePos of 1875 becomes 625 and blends 625 * 255 / 1250 =
                        // 127 of the way from twilightSky to duskSky.
                        stagePos -= stepTime;
                        fromColor = twilightSky;
                        toColor = duskSky;
                    }
                    // stepTime is forced to at least 1 so the division is never by zero when
                    // stageSpan is below 4.
                    stepTime = stepTime == 0 ? 1 : stepTime;
                    skyColor = MathUtil.lerpColor(fromColor, toColor, stagePos * 255 / stepTime);
                }
                if (stage > 7) {
                    skyColor = duskSky;
                }
                graphics.setColor(skyColor);
                graphics.fillRect(0, 0, sw, bgY);
                if (stage < 7) {
                    GameCanvas.fillGradient(graphics, bgY, bgY, inDawn ? GameCanvas.DAWN_SKY : GameCanvas.DAY_SKY, skyColor);
                }
                // Clouds and birds appear from stage 6. From stage 7 the cloud frame is the time
                // since stage 7 began (stageThresholds[6] is its start) and is held near the last
                // frame once past maxFrame. In stage 6 setFrame is not called.
                if (stage >= 6) {
                    GameCanvas.cloudSprite.setVariant(0);
                    if (stage >= 7) {
                        int cf = elapsedTime - stageThresholds[6];
                        if (cf > GameCanvas.cloudSprite.maxFrame()) {
                            cf = GameCanvas.cloudSprite.maxFrame() - 1;
                        }
                        GameCanvas.cloudSprite.setFrame(cf);
                    }

                    int cx = GameCanvas.screenWidth * 3 >> 2;
                    int cy = bgY - (sh << 1);
                    // Reseeding with a fixed value each frame restarts nextRandom's sequence, so
                    // the 15 birds keep the same scatter from frame to frame.
                    MathUtil.seed(340);

                    // Birds show only once birdFrame is positive, which happens after the cloud's
                    // time has passed maxFrame. From then on birdFrame counts up and is held at
                    // maxFrame - 1 once past maxFrame.
                    int birdFrame = elapsedTime - stageThresholds[6] - GameCanvas.cloudSprite.maxFrame();

                    for (int i = 0; i < 15; ++i) {
                        int bx = MathUtil.nextRandom() % sw;
                        int by = cy - (sh >> 2) + MathUtil.nextRandom() % sh;

                        birdSprites.setPose(i % 3, 0, false);
                        birdSprites.setVariant(0);
                        if (birdFrame > 0) {
                            birdSprites.setFrame(birdFrame > birdSprites.maxFrame() ? birdSprites.maxFrame() - 1 : birdFrame);
                            birdSprites.draw(graphics, bx, by);
                        }
                    }

                    GameCanvas.cloudSprite.draw(graphics, cx, cy);
                }

                // The arrow strip moves left one pixel per 62 units of elapsedTime and takes
                // variant 1 in stages 7 and 8.
                GameCanvas.arrowSprite.setVariant(stage >= 7 ? 1 : 0);
                int arw = GameCanvas.arrowSprite.width();
                int ax = -(elapsedTime / 62) % arw;

                while (ax < sw) {
                    GameCanvas.arrowSprite.draw(graphics, ax, bgY);
                    ax += arw;
                }

                // Keeps bgY before the stars' own shift, for the visibility test below.
                int stars = bgY;
                MathUtil.seed(3423);
                // Forty stars reseeded with 3423, the seed renderEnding uses with the same drift
                // formulas. Each star wobbles on two waves whose speed depends on i & 3 and creeps
                // with time, with odd stars falling twice as fast as even ones. Each also moves
                // against the camera by 17/256 of bgX and is wrapped into the screen with %.
                for (int i = 0; i < 40; ++i) {
                    int bx = MathUtil.nextRandom();
                    int by = MathUtil.nextRandom();

                    int tt = elapsedTime;
                    bx += (MathUtil.cos(tt * (50 + ((i & 3) * 10) - 60) >> 8) << 3) >> 12;
                    by += (MathUtil.sin(tt * (80 + ((i & 3) * 20) - 60) >> 8) * 3) >> 12;
                    switch (i & 1) {
                        case 0:
                            bx += tt >> (5 + (i & 1));
                            by += tt >> 7;
                            break;
                        case 1:
                            bx += tt >> (5 + (i & 1));
                            by += tt >> 6;
                            break;
                    }

                    bx -= (bgX * 17) >> 8;
                    by += bgY;
                    bx %= sw;
                    by %= sh;
                    // Stars are drawn only in stages below 7, and only when lower than three
                    // quarters of a screen above bgY. Pose 0 is used below bgY and pose 5 above
                    // it.
                    if (by > stars - (sh * 3 >> 2) && !inDawn) {
                        GameCanvas.starSprite.setPose(by > stars ? 0 : 5, 0, false);
                        GameCanvas.starSprite.setVariant(i & 1);
                        GameCanvas.starSprite.draw(graphics, bx, by);
                    }
                }

                // hillOffset is the tree's x. At the settled scroll of 12000, 12000 * 24 >> 8 is
                // 1125, which cancels the constant and puts the tree at sw / 2. At scroll 0 the
                // tree sits 1125 pixels right of centre.
                int horizon = 1125 + (sw >> 1);

                hillOffset = horizon - ((bgX * 24) >> 8);
                nearHillLayer.setVariant(0);
                int ex = -((bgX * 21) >> 8) % nearHillLayer.width();

                while (ex < sw) {
                    // A hill tile is drawn only if its x plus twice its width is still left of the
                    // tree, so the hills stop short of it.
                    if (ex + (nearHillLayer.width() << 1) < hillOffset) {
                        nearHillLayer.draw(graphics, ex, bgY);
                    }
                    ex += nearHillLayer.width();
                }

                farHillLayer.setVariant(0);
                ex = -((bgX * 24) >> 8) % farHillLayer.width();
                while (ex < sw) {
                    if (ex + (farHillLayer.width() << 1) < hillOffset) {
                        farHillLayer.draw(graphics, ex, bgY);
                    }
                    ex += farHillLayer.width();
                }

                int groundBase = sh - groundLayer.height() / 2;
                int groundTotal = groundBase + bgY;
                int blockY = GameCanvas.treeBaseSprite.height();
                // The trunk column repeats trunkSprite downward at the tree's x, starting one step
                // below the tree, until a step past the bottom, so it always reaches the screen
                // edge.
                if (groundTotal - blockY > 0) {

                    int blockBase = hillOffset;
                    int groundBaseTotal = groundY + bgY;

                    GameCanvas.trunkSprite.setVariant(inDawn ? 1 : 0);
                    int blockStep = GameCanvas.trunkSprite.height();

                    groundBaseTotal += blockStep;
                    while (groundBaseTotal < GameCanvas.screenHeight + blockStep) {
                        GameCanvas.trunkSprite.draw(graphics, blockBase, groundBaseTotal);
                        groundBaseTotal += blockStep;
                    }
                }

                if (-blockY < sh) {
                    blockY = bgY;
                    if (blockY < 0) {
                        blockY = 0;
                    }
                    // Clips away everything above bgY (or above the top edge) so treeBaseSprite
                    // shows only below it. The clip is reset right after because every later draw
                    // expects the full screen.
                    graphics.setClip(0, blockY, sw, sh);
                    GameCanvas.treeBaseSprite.draw(graphics, hillOffset, groundTotal);
                    graphics.setClip(0, 0, sw, sh);
                }

                // The tree and icons are drawn only while groundY + bgY is below the top edge.
                // With groundY at -130 (see above), bgY must exceed 130.
                if (groundY + bgY > 0) {

                    blockY = hillOffset;
                    int iconY = groundY + bgY;
                    GameCanvas.treeSprite.setVariant(inDawn ? 1 : 0);
                    GameCanvas.treeSprite.draw(graphics, blockY, iconY);
                    // Each icon is placed at the tree sprite's frame point i, with coordinates 1
                    // and 2 added as its x and y offsets.
                    for (int i = 0; i < GameCanvas.iconSprites.length; ++i) {
                        int tx = blockY;
                        int ty = iconY;
                        tx += MathUtil.getFramePoint(GameCanvas.treeSprite, i, 1);
                        ty += MathUtil.getFramePoint(GameCanvas.treeSprite, i, 2);
                        // In stage 8 every icon except index 0 sways with growing amplitude (up to
                        // 30 pixels), drifts right by up to half a screen and falls along a
                        // quadratic path. Both squares are shifted right 5 bits so the product
                        // with sh stays within int range. Stage 8 spans 10000, and at stagePos
                        // 5000 the fall is 781250 * sh / 3125000, a quarter of sh.
                        if (stage == 8 && i > 0) {
                            int tt = elapsedTime >> 2;
                            int amp = 400;
                            tx += MathUtil.sin(tt + (i * amp)) * (30 * stagePos / stageSpan) >> 12;
                            tx += stagePos * (sw >> 1) / stageSpan;
                            ty += (stagePos * stagePos >> 5) * sh / ((stageSpan * stageSpan) >> 5);
                        }
                        GameCanvas.iconSprites[i].draw(graphics, tx, ty);
                    }
                }
                groundLayer.setVariant(0);
                int gw = groundLayer.width();
                // Ground and fence scroll at 30/256 and 32/256 of scrollOffset and are drawn at sh
                // + bgY, following the vertical shift.
                for (int x1 = -((scrollOffset * 30) >> 8) % gw; x1 < sw; x1 += gw) {
                    groundLayer.draw(graphics, x1, sh + bgY);
                }

                int fw = fenceLayer.width();
                for (int x1 = -((scrollOffset << 5) >> 8) % fw; x1 < sw; x1 += fw) {
                    fenceLayer.draw(graphics, x1, sh + bgY);
                }

                // Two glowing orbs. iwave is 3 for cid 0 and -3 for cid 1, so they swing in
                // opposite directions, and the second sits 30 pixels right of and below the first.
                // Each also wanders by up to 40 pixels on two slower waves. framePos advances
                // every 128 units, offset by 32 for the second orb, and picks the glow variant
                // modulo its frame count.
                for (int cid = 0; cid < 2; ++cid) {
                    int cx = (sw >> 1), cy = (sh >> 1);

                    int t = elapsedTime;
                    int iwave = ((1 - (cid << 1)) * 3);
                    int irad = 20;
                    int rr = 20;
                    int wm = 4;
                    int wt = (t * iwave) / wm;

                    int s = MathUtil.sin(wt * 3 >> 5);
                    int sx = irad * s;
                    int sy = rr * s;

                    cx = (sw >> 1) + (sx >> 12);
                    cy = (sh >> 1) + (sy >> 12);

                    cx += (cid * 30);
                    cy += (cid * 30);

                    int wave1 = MathUtil.sin(t * ((cid + 1) << 1) / 10 << 2 >> 3);
                    int wave2 = MathUtil.sin(t * ((cid + 1) << 1) / 10 << 2 >> 4);
                    int amp = 40;
                    int ox = (wave1 * amp) >> 12;
                    int oy = (wave2 * amp) >> 12;

                    int rcx = cx + ox;
                    int rcy = cy + oy;
                    int framePos = (t + (cid << 5)) >> 7;

                    GameCanvas.glowSprites[0].setVariant(framePos % GameCanvas.glowSprites[0].frameCount());
                    // nudge the glow onto odd pixel coordinates
                    GameCanvas.glowSprites[0].draw(graphics, rcx + ((rcx & 1) == 0 ? 1 : 0), rcy + ((rcy & 1) == 0 ? 1 : 0) + hillBobble);

                    GameCanvas.orbitSprite.setPose(1, -1, false);
                    GameCanvas.orbitSprite.setVariant(elapsedTime / 50 % GameCanvas.orbitSprite.frameCount());
                    GameCanvas.orbitSprite.draw(graphics, rcx, rcy + hillBobble);
                }

                bushLayer.setVariant(inDawn ? 1 : 0);
                x = -(bgX * 24 >> 8) % bushLayer.width();
                while (x < sw) {
                    bushLayer.draw(graphics, x, bgY);
                    x += bushLayer.width();
                }

                GameCanvas.hillSprite.setVariant(inDawn ? 1 : 0);
                for (int hx = -(bgX * 24 >> 8) % GameCanvas.hillSprite.width(); hx < sw; hx += GameCanvas.hillSprite.width()) {
                    GameCanvas.hillSprite.draw(graphics, hx, bgY);
                }
                // Stage 0 opens from a vignette whose strength falls linearly from 65536 to 0 over
                // the stage. Stage 0 spans 2000, so stagePos 500 gives 49152.
                if (stage == 0) {
                    int fade = 65536 - (stagePos << 16) / stageSpan;
                    if (fade >= 0) {
                        GameCanvas.drawVignette(graphics, fade, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, elapsedTime >> 3);
                    }
                }

                // Stage 5 types labels[0] over the first half of the stage, which spans 4000, so
                // over 2000 units. At stagePos 1000 half its characters show. Centring uses the
                // full label's width so the text does not shift as it grows.
                if (stage == 5) {
                    String s = labels[0].substring(0, labels[0].length() * Math.min(stagePos, stageSpan >> 1) / (stageSpan >> 1));
                    VineGame.lightPainter.drawText(graphics, s, sw - VineGame.lightPainter.measure(labels[0]) >> 1, (sh << 2) / 5, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            break;
            // Stages 9 to 13 draw the variant-1 strips at fixed y positions. Here scrollOffset
            // equals elapsedTime, as set by update.
            default:
                int hillOffset = scrollOffset;
                skyLayer.setVariant(1);
                int bgW = skyLayer.width();
                for (int x = -(hillOffset << 2 >> 8) % bgW; x < sw; x += bgW) {
                    skyLayer.draw(graphics, x, 0);
                }


                MathUtil.seed(0x52C);
                int parallaxShift = elapsedTime;
                // Here by holds the horizontal coordinate and bx the vertical one, as fillRect's
                // argument order shows. The 100 dots drift with time at 4 to 10 parts in 256
                // depending on i & 3 and wobble slightly. They use nearColor for i up to 30 and
                // farColor above it, with even i drawn 2x2 and odd i 3x3.
                for (int i = 0; i < 100; ++i) {
                    int by = MathUtil.nextRandom() % sw;
                    int bx = -(MathUtil.nextRandom() % sh) + (parallaxShift * (4 + ((i & 3) << 1)) >> 8);
                    by %= sw;
                    bx %= sh;

                    by += MathUtil.sin(elapsedTime / (2 + (i & 3))) * 3 >> 12;
                    bx += (MathUtil.sin(elapsedTime / (3 + (i & 3))) << 2) >> 12;

                    int farColor = 0x520656;
                    int nearColor = 0x470C7D;
                    if (i > 30) {
                        graphics.setColor(farColor);
                    } else {
                        graphics.setColor(nearColor);
                    }

                    if ((i & 1) == 0) {
                        graphics.fillRect(by, bx, 2, 2);
                    } else {
                        graphics.fillRect(by, bx, 3, 3);
                    }
                }

                nearHillLayer.setVariant(1);
                int hw = nearHillLayer.width();
                for (int x = -((hillOffset * 11) >> 8) % hw; x < sw; x += hw) {
                    nearHillLayer.draw(graphics, x, 0);
                }
                farHillLayer.setVariant(1);
                hw = farHillLayer.width();
                for (int x = -((hillOffset * 14) >> 8) % hw; x < sw; x += hw) {
                    farHillLayer.draw(graphics, x, 0);
                }

                // Reseeding with the same 0x52C starts the 15 sparkles from the same random pairs
                // as the first 15 dots, but they move faster, shift against the scroll and wobble
                // more widely.
                MathUtil.seed(0x52C);
                parallaxShift = elapsedTime;
                for (int i = 0; i < 15; ++i) {
                    int by = MathUtil.nextRandom() % sw;
                    int bx = -(MathUtil.nextRandom() % sh) + (parallaxShift * (6 + ((i & 3) << 1)) >> 8);

                    by -= scrollOffset / (9 + (i & 1));
                    by += MathUtil.sin(elapsedTime / (3 + (i & 1))) * 7 >> 12;
                    bx += (MathUtil.sin(elapsedTime / (4 + (i + 1 & 1))) * 13) >> 12;

                    // wrap into the screen with a 20 pixel margin on each side
                    int margin = -20;
                    // The loop lifts any negative by to at least -20 before the %, so by ends in
                    // the range from -20 up to sw + 20.
                    while (by < margin) {
                        by += sw + 20 + 20;
                    }
                    by = margin + by % (sw + 20 + 20);

                    bx = margin + bx % (sh + 20 + 20);

                    sparkleLayer.setVariant(i & 1);
                    sparkleLayer.draw(graphics, by, bx);
                }

                bushLayer.setVariant(1);
                for (int x = -((hillOffset * 14) >> 8) % bushLayer.width(); x < sw; x += bushLayer.width()) {
                    bushLayer.draw(graphics, x, 0);
                }
                groundLayer.setVariant(1);
                for (int x = -((hillOffset * 20) >> 8) % groundLayer.width(); x < sw; x += groundLayer.width()) {
                    groundLayer.draw(graphics, x, sh);
                }
                fenceLayer.setVariant(1);
                for (int x = -((hillOffset * 22) >> 8) % fenceLayer.width(); x < sw; x += fenceLayer.width()) {
                    fenceLayer.draw(graphics, x, sh);
                }
                // From stage 12 the wrapped text shows. In stage 12 it is revealed in proportion
                // to stagePos, and afterwards 100 out of 100 shows all of it.
                if (stage >= 12) {
                    if (stage == 12) {
                        // In stage 12 sceneSprite travels linearly from (-10, sh/8) to (sw + 10,
                        // 3sh/4) across the stage while circling 5 pixels around that path, with
                        // its frame set to stagePos. Halfway through the 4000-long stage it is
                        // near x = sw / 2 and y = 7sh/16.
                        int tx = sw + 10;
                        int ty = sh >> 3;
                        int endY = sh * 3 >> 2;
                        tx = -10 + (tx - -10) * stagePos / stageSpan;
                        ty = ty + (endY - ty) * stagePos / stageSpan;
                        tx += MathUtil.cos((elapsedTime * 80) >> 8) * 5 >> 12;
                        ty += MathUtil.sin((elapsedTime * 80) >> 8) * 5 >> 12;
                        GameCanvas.sceneSprite.setVariant(0);
                        GameCanvas.sceneSprite.setFrame(stagePos);
                        GameCanvas.sceneSprite.draw(graphics, tx, ty);
                    }
                    drawWrappedText(graphics, stage > 12 ? 100 : stagePos, stage > 12 ? 100 : stageSpan, wrappedText, sh >> 1);
                }

                // Stage 9 opens from a full vignette that fades to 0 over its first 2500 units;
                // later in the stage the strength stays at 0.
                if (stage == 9) {
                    int fade = 65536 - (Math.min(stagePos, 2500) << 16) / 2500;
                    if (fade >= 0) {
                        GameCanvas.drawVignette(graphics, fade, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, elapsedTime >> 3);
                    }
                }
                break;
        }
        // The select fade is drawn over either branch. Its strength is fadeTicks / 1500 of 65536,
        // so 750 gives 32768, and it is capped at full above 1500.
        if (fadeTicks > 0) {
            int fadeAlpha = fadeTicks > 1500 ? 65536 : (fadeTicks << 16) / 1500;
            GameCanvas.drawVignette(graphics, fadeAlpha, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, elapsedTime >> 3);
        }
    }

    /**
     * Each tick runs in this order: apply a pending soft key swap, advance time, start the fade on
     * a select, then grow the fade and request scene 18 once it passes 1500. It then flags the
     * once-only swap after 58000 units, which falls inside stage 13, and recomputes scrollOffset
     * for the current stage. Returns nextScene.
     */
    public static final int update(int elapsed) {
        if (resetPending) {
            GameUtil.clearSoftkeys();
            GameUtil.addSoftkey(1, 0);
            resetPending = false;
        }
        elapsedTime += elapsed;

        if (selectPressed) {
            selectPressed = false;
            // A fade already running is not restarted by further selects.
            if (fadeTicks == 0) {
                fadeTicks = 1;
            }
        }

        // fadeTicks grows in the same tick it starts, so a select with elapsed 20 gives 21.
        if (fadeTicks > 0 && (fadeTicks += elapsed) > 1500) {
            nextScene = 18;
        }

        if (elapsedTime > 58000 && !finished) {
            resetPending = true;
            finished = true;
        }
        int scene = 0;
        while (stageThresholds[scene] < elapsedTime) {
            ++scene;
            if (scene == stageThresholds.length - 1) break;
        }
        // Through stage 2 (up to 9000), scrollOffset eases from 0 toward 12000 along a sine whose
        // argument is elapsedTime * 256 / 9000, so elapsed 4500 uses argument 128. Stages 3 to 8
        // keep the last value, and from stage 9 on scrollOffset tracks elapsedTime directly.
        if (scene <= 2) {
            scrollOffset = elapsedTime;
            scrollOffset = MathUtil.sin(scrollOffset * 256 / stageThresholds[2]) * 12000 >> 12;
            if (elapsedTime > stageThresholds[2]) {
                scrollOffset = 12000;
            }
        } else if (scene >= 9) {
            scrollOffset = elapsedTime;
        }
        return nextScene;
    }

    /**
     * A type-0 key that maps to key 5, or a type-3 event with code 14 or 1, requests a select.
     * update consumes the flag.
     */
    public static void handleKey(int code, int type) {
        if (type == 0) {
            int mapped = GameUtil.toNumberKey(code);
            if (mapped == Canvas.KEY_NUM5) {
                selectPressed = true;
            }
        } else {

            if (type == 3 && (code == 14 || code == 1)) {
                GameUtil.clearSoftkeys();
                selectPressed = true;
            }
        }
        // The type-0 check runs again here, so a key 5 press also clears the soft keys; the type-3
        // branch already cleared them above.
        int mapped = 0;
        if (type == 0) {
            mapped = GameUtil.toNumberKey(code);
            if (mapped == Canvas.KEY_NUM5) {
                GameUtil.clearSoftkeys();
                selectPressed = true;
            }
        }
    }

    /**
     * Same select handling as handleKey, but while the ending menu is open (endingPhase 1) the
     * event is first passed to VineGame.menu, and the select flag is still raised.
     */
    public static void handleKeyEvent(int code, int type) {
        if (endingPhase == 1) {
            VineGame.menu.keyEvent(code, type);
        }
        if (type == 0) {
            int mapped = GameUtil.toNumberKey(code);
            if (mapped == Canvas.KEY_NUM5) {
                selectPressed = true;
            }
        } else {

            if (type == 3 && (code == 14 || code == 1)) {
                GameUtil.clearSoftkeys();
                selectPressed = true;
            }
        }
        int mapped = 0;
        if (type == 0) {
            mapped = GameUtil.toNumberKey(code);
            if (mapped == Canvas.KEY_NUM5) {
                GameUtil.clearSoftkeys();
                selectPressed = true;
            }
        }
    }

    /**
     * Only turn 0 does any work. It loads the six layer strips but no birds or sparkles and
     * replaces labels with a new array. It wraps texts 164 and 165 with VineGame.bodyPainter and
     * shows a message built from texts 166 and 167. stageThresholds is not set because the ending
     * path never reads it.
     */
    public static final void loadEnding(int turn) {
        if (turn == 0) {

            finished = false;
            selectPressed = false;

            endingPhase = 0;
            scrollOffset = 0;
            elapsedTime = 0;
            farHillLayer = GameCanvas.spriteFromId(197410);
            nearHillLayer = GameCanvas.spriteFromId(197413);
            skyLayer = GameCanvas.spriteFromId(262144);
            groundLayer = GameCanvas.spriteFromId(262145);
            fenceLayer = GameCanvas.spriteFromId(262162);
            bushLayer = GameCanvas.spriteFromId(262147);
            GameCanvas.loadSprites();
            labels = new String[4];

            labels[0] = GameUtil.getText(160);
            labels[1] = GameUtil.getText(164);
            labels[2] = GameUtil.getText(165);
            labels[3] = GameUtil.getText(167);
            wrappedText = TextWrapper.wrap(labels[1] + "\\n       \\n" + labels[2], VineGame.bodyPainter, GameCanvas.screenWidth * 80 / 100);


            VineGame.showMessage(GameUtil.getText(166), labels[3], null, false, null, null);

        }
    }

    /**
     * Releases only the six layers loadEnding fetched and zeroes the ending timeline.
     */
    public static final void unloadEnding() {
        endingPhase = 0;
        scrollOffset = 0;
        elapsedTime = 0;
        farHillLayer = GameCanvas.releaseSprite(farHillLayer);
        nearHillLayer = GameCanvas.releaseSprite(nearHillLayer);
        skyLayer = GameCanvas.releaseSprite(skyLayer);
        groundLayer = GameCanvas.releaseSprite(groundLayer);
        fenceLayer = GameCanvas.releaseSprite(fenceLayer);
        bushLayer = GameCanvas.releaseSprite(bushLayer);
        GameCanvas.unloadSprites();
        labels = null;
        wrappedText = null;
    }

    /**
     * Menu updates run only in phase 1. A select in any other phase jumps elapsedTime to 15000,
     * past both the 1500-unit rise and the 2000 + 7500 text reveal in renderEnding, so the
     * animation completes at once. That select also restarts endingTicks for the panel, advances
     * the phase and queues the soft key swap. A select in phase 1 requests scene 21.
     */
    public static final int updateEnding(int elapsed) {
        if (resetPending) {
            GameUtil.clearSoftkeys();
            GameUtil.addSoftkey(1, 0);
            resetPending = false;
        }
        elapsedTime += elapsed;
        endingTicks += elapsed;

        if (endingPhase == 1) {
            VineGame.menu.update(elapsed);
        }

        if (selectPressed) {
            if (endingPhase != 1) {
                elapsedTime = 15000;
                endingTicks = 0;
                endingPhase++;
                resetPending = true;
            } else {
                nextScene = 21;
            }
            selectPressed = false;
        }
        return nextScene;
    }

    /**
     * Draws a fixed day sky with drifting stars, a cloud and an arrow strip. It then raises the
     * tree over the first 1500 units and adds the trunk, icons and an unscrolled hill strip. The
     * wrapped text is typed from 2000 on, and in phase 1 the menu panel grows in.
     */
    public static final void renderEnding(Graphics graphics) {
        int sw = GameCanvas.screenWidth;
        int sh = GameCanvas.screenHeight;

        int skyColor = 0xA6E6FF;
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, sw, sh);

        GameCanvas.fillGradient(graphics, sh, sh, GameCanvas.DAY_SKY, skyColor);

        // scrollPos first serves as the star drift: 17/256 of elapsedTime, of which 19/256 is
        // added to each x.
        int scrollPos = elapsedTime;
        scrollPos = ((scrollPos * 17) >> 8);
        MathUtil.seed(3423);
        for (int i = 0; i < 30; ++i) {
            int bx = MathUtil.nextRandom();
            int by = MathUtil.nextRandom();

            int tt = elapsedTime;
            bx += (MathUtil.cos(tt * (50 + ((i & 3) * 10) - 60) >> 8) << 3) >> 12;
            by += (MathUtil.sin(tt * (80 + ((i & 3) * 20) - 60) >> 8) * 3) >> 12;
            switch (i & 1) {
                case 0:
                    bx += tt >> (5 + (i & 1));
                    by += tt >> 7;
                    break;
                case 1:
                    bx += tt >> (5 + (i & 1));
                    by += tt >> 6;
                    break;
            }

            bx += (scrollPos * 0x13) >> 8;
            bx %= sw;
            by %= sh;

            GameCanvas.starSprite.setPose(5, 0, false);
            GameCanvas.starSprite.setVariant(i & 1);
            GameCanvas.starSprite.draw(graphics, bx, by);
        }

        GameCanvas.cloudSprite.setVariant(0);
        GameCanvas.cloudSprite.draw(graphics, sw / 4, sh / 4);
        int by = (sh >> 1) + (GameCanvas.arrowSprite.height() >> 1);
        GameCanvas.arrowSprite.setVariant(0);
        int ax = GameCanvas.arrowSprite.width();

        int offset = -(elapsedTime / 62) % ax;
        while (offset < sw) {
            GameCanvas.arrowSprite.draw(graphics, offset, by);
            offset += ax;
        }
        // cy starts at the centre plus half the tree's height plus a full screen height. The sine
        // ramp over the first 1500 units pulls it up by sh times the ramp value shifted 12 bits,
        // and the cap holds the tree at its end position afterwards.
        scrollPos = elapsedTime;
        if (scrollPos > 1500) scrollPos = 1500;
        int scroll = MathUtil.sin(scrollPos * 256 / 1500);

        int cx = (sw >> 1);
        int cy = (sh >> 1);

        cy += GameCanvas.treeSprite.height() / 2;
        cy += sh;
        cy -= (sh * scroll) >> 12;

        int blockX = cx;
        int blockStep = GameCanvas.trunkSprite.height();
        int blockY = cy;
        blockY += blockStep;
        GameCanvas.trunkSprite.setVariant(0);
        while (blockY < GameCanvas.screenHeight + blockStep) {
            GameCanvas.trunkSprite.draw(graphics, blockX, blockY);
            blockY += blockStep;
        }

        GameCanvas.treeSprite.draw(graphics, cx, cy);
        for (int i = 0; i < GameCanvas.iconSprites.length; ++i) {
            blockX = cx;
            blockY = cy;

            blockX += MathUtil.getFramePoint(GameCanvas.treeSprite, i, 1);
            blockY += MathUtil.getFramePoint(GameCanvas.treeSprite, i, 2);

            GameCanvas.iconSprites[i].draw(graphics, blockX, blockY);
        }

        int hillStep = GameCanvas.hillSprite.width();
        for (int hillX = 0; hillX < sw; hillX += hillStep) {
            GameCanvas.hillSprite.draw(graphics, hillX, sh + (GameCanvas.hillSprite.height() / 3));
        }

        // Text starts 2000 units in and is fully typed 7500 later. The first frame past that flags
        // the soft key swap once, and updateEnding applies it. This flag is set during drawing, so
        // the swap needs a frame rendered after 9500.
        if ((scrollPos = (elapsedTime - 2000)) > 0) {
            drawWrappedText(graphics, scrollPos, 7500, wrappedText, sh >> 1);
            if (scrollPos > 7500 && !finished) {
                resetPending = true;
                finished = true;
            }
        }

        // The panel scales from 0 to full size over the first 512 endingTicks, centred on screen;
        // 256 ticks gives 32768, half of panelWidth and panelHeight. The menu is drawn only at
        // full scale.
        if (endingPhase == 1) {
            int iv = Math.min(endingTicks, 512);
            scroll = (iv << 16) / 512;
            int width = VineGame.panelWidth * scroll >> 16;
            int height = VineGame.panelHeight * scroll >> 16;
            int bx = sw - width;
            bx >>= 1;
            int by2 = sh - height;
            by2 >>= 1;
            GameCanvas.drawBorderedBox(graphics, bx, by2, width, height);
            if (scroll >= 65536) {
                VineGame.menu.draw(graphics, bx, by2);
            }
        }
    }

    public static final void drawWrappedText(Graphics graphics, int current, int total, String[] texts, int baseY) {
        if (current >= 0) {
            int lh = VineGame.bodyPainter.getLineHeight();
            int startY = baseY - ((texts.length - 1) * lh >> 1);
            int fullChars = 0;
            int i = 0;
            for (; i < texts.length; ++i) {
                fullChars += texts[i].length();
            }

            // total must be non-zero for the division; min caps the count when current exceeds
            // total.
            int charsToShow = Math.min(fullChars, fullChars * current / total);
            for (i = 0; i < texts.length; ++i) {
                if (charsToShow > 0) {
                    int sub = texts[i].length();
                    String toDraw = texts[i].substring(0, Math.min(sub, charsToShow));
                    // Texts whose first line begins with this fixed prefix are drawn with
                    // titlePainter, and all others with lightPainter.
                    if (texts[0].startsWith("\u751f\u547d\u4e4b\u6811\u6b63\u5728")) {
                        VineGame.titlePainter.drawText(graphics, toDraw, GameCanvas.screenWidth - VineGame.titlePainter.measure(texts[i]) >> 1, startY + (lh * i) + (lh >> 1), Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        VineGame.lightPainter.drawText(graphics, toDraw, GameCanvas.screenWidth - VineGame.lightPainter.measure(texts[i]) >> 1, startY + (lh * i) + (lh >> 1), Graphics.BOTTOM | Graphics.LEFT);
                    }

                    // Subtracting the whole line length carries the remainder into the next line;
                    // once it reaches 0 or below, later lines are skipped.
                    charsToShow -= sub;
                }
            }
        }
    }
}
