import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenController {
    private Image splash;
    private Image localSplash;
    private TextWrapper overlay;
    private int overlayTimer;
    private VineGame game;
    private TrialController flow;
    private boolean skipNext;
    private boolean pausing;
    private int budget;
    private boolean muted;
    private int currentMode;
    private boolean hasSaved;
    private boolean resetPending;
    private TextWrapper pendingScreen;

    private TextPainter painter;

    private String promptText;
    private boolean altLayout;
    private int firstCommand;
    // Key codes that must be entered in this order to unlock everything.
    private static final int[] KEY_SEQUENCE = {56, 52, 54, 51, 56, 52, 54, 51};
    private int[] history;
    private int historyIndex;
    private boolean sequenceDone;

    public ScreenController() {
        this.pausing = false;
        this.budget = 3000;
        this.altLayout = false;
        this.currentMode = -1;
        this.firstCommand = -1;
    }

    public ScreenController(DCVine dCVine, TextPainter textPainter, TextPainter textPainter2) {
        this.pausing = false;
        this.budget = 3000;
        this.altLayout = false;
        this.currentMode = -1;
        this.firstCommand = -1;
        this.game = new VineGame();
        this.painter = textPainter2;
        this.flow = GameUtil.createTrial();
        this.altLayout = this.flow.getStartState() == 4;
        try {
            Font font = Font.getFont(32, 0, 8);
            new TextPainter(font, 0, -1);
        } catch (IOException e) {
        }
        this.currentMode = -1;
    }

    public final void reset() {
        this.resetPending = true;
        this.currentMode = -1;
    }

    /**
     * Here i is the current state and i2 the frame time. The return value is -1 to stay in the
     * state, or else the state or code to switch to.
     */
    public final int update(int i, int i2) {
        // Refresh is skipped only while state 26 reports phase 0.
        if (i != 26 || VineGame.phase != 0) {
            Engine.refresh();
        }
        // A skipped frame returns before any timer, budget or cooldown moves.
        if (this.skipNext) {
            this.skipNext = false;
            return -1;
        }
        // This happens once after reset(). In state 26 it forces code 9, unless phase is
        // already 9. paintTransition clears the flag first when a transition is drawn.
        if (this.resetPending) {
            this.resetPending = false;
            if (i == 26 && VineGame.phase != 9) {
                return 9;
            }
        }
        // The cooldown is clamped at 0 so that large frame times cannot drive it negative.
        GameCanvas.cooldown = Math.max(0, GameCanvas.cooldown - i2);
        GameCanvas.elapsed += i2;
        switch (i) {
            case 18:
            case 19:
                // The splash states end once the budget goes below zero. The budget is 3000, or
                // 5000 after entering state 19. A confirm key sets it to 0, so the splash ends on
                // the next frame with a positive time.
                this.budget -= i2;
                if (this.budget < 0) {
                    return -2;
                }
                break;
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
                int flowResult = this.flow.update(i2);
                if (flowResult != 0) {
                    // Result 4 from the trial controller switches the label layout (see getLabel).
                    // State 25 leaves with -3, the other trial states with -2.
                    this.altLayout = flowResult == 4;
                    return i == 25 ? -3 : -2;
                }
                break;
            case 26:
                int gameResult = this.game.update(i2);
                if (gameResult == 1) {
                    return 9;
                }
                if (gameResult == 2) {
                    return -2;
                }
                if (gameResult == 3) {
                    return 6;
                }
                if (gameResult == 5) {
                    return 11;
                }
                if (gameResult == 7) {
                    return 12;
                }
                if (gameResult == 8) {
                    return 13;
                }
                break;
            case 31:
                int mapResult = VineGame.updateMap(i2);
                if (mapResult == 1) {
                    return 9;
                }
                if (mapResult == 3) {
                    return 6;
                }
                if (mapResult == 4) {
                    return 5;
                }
                break;
            case 32:
                int treeResult = TreeScene.update(i2);
                // nextScene is cleared every frame, whatever the update returned.
                TreeScene.nextScene = 0;
                if (treeResult != 0) {
                    VineGame.currentLevel = 0;
                    VineGame.unlockedA = true;
                    VineGame.save();
                    this.game.restartLevel();
                    return treeResult;
                }
                break;
            case 33:
                int scoreResult = VineGame.updateWorldStory(i2);
                if (scoreResult == 1) {
                    return 9;
                }
                if (scoreResult == 6) {
                    return 20;
                }
                break;
            case 34:
                int introResult = VineGame.updateShop(i2);
                if (introResult == 9) {
                    return 8;
                }
                if (introResult == 8) {
                    return 7;
                }
                break;
            case 35:
                int endingResult = TreeScene.updateEnding(i2);
                TreeScene.nextScene = 0;
                if (endingResult != 0) {
                    VineGame.unlockedB = true;
                    VineGame.save();
                    return endingResult;
                }
                break;
            case 36:
                int resultsResult = VineGame.updateAchievements(i2);
                if (resultsResult == 3) {
                    return 22;
                }
                break;
        }
        // Overlay countdown only runs when the switch above did not return early.
        if (this.overlayTimer > 0) {
            this.overlayTimer -= i2;
            if (this.overlayTimer <= 0) {
                if (this.overlay != null) {
                    this.overlay.close();
                    this.overlay = null;
                }
            }
        }
        return -1;
    }

    public final void paintState(int i, Graphics graphics) {
        switch (i) {
            case 18:
                // This fills the screen with white (0xFFFFFF). Anchor 3 is HCENTER | VCENTER, so
                // the splash image is centred.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameUtil.getWidth(), GameUtil.getHeight());
                graphics.drawImage(this.splash, GameUtil.getWidth() >> 1, GameUtil.getHeight() >> 1, 3);
                return;
            case 19:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameUtil.getWidth(), GameUtil.getHeight());
                graphics.drawImage(this.localSplash, GameUtil.getWidth() >> 1, GameUtil.getHeight() >> 1, 3);
                return;
            default:
                return;
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
                GameCanvas.drawBackdrop(graphics, i, 0);
                this.flow.paint(graphics);
                return;
            case 26:
                VineGame.draw(graphics);
                return;
            case 31:
                VineGame.drawMap(graphics);
                return;
            case 32:
                TreeScene.render(graphics);
                return;
            case 33:
                GameCanvas.drawGameScreen(graphics);
                return;
            case 34:
                VineGame.drawShop(graphics);
                return;
            case 35:
                TreeScene.renderEnding(graphics);
                return;
            case 36:
                GameCanvas.drawBackdrop(graphics, i, 0);
                VineGame.drawAchievements(graphics);
                return;
        }
    }

    /**
     * Here i is the state being left and i2 the state being entered. The wrapper is kept for later
     * handleAction lookups.
     */
    public final void onStateEnter(int i, int i2, TextWrapper textWrapper) {
        if ((i == 11 || i == 42) && i2 == 0) {
            VineGame.save();
        }
        if (i == 22) {
            GameUtil.resetInput();
        }
        switch (i2) {
            case 10:
                // Only the first state entered from state 10 is recorded. checkCondition(44) reads
                // it and clears it.
                if (this.firstCommand == -1) {
                    this.firstCommand = i;
                    break;
                }
                break;
            case 19:
                this.budget = 5000;
                break;
            case 31:
                VineGame.enterMap();
                break;
            case 32:
            case 35:
                TreeScene.startGame();
                break;
            case 33:
                VineGame.enterWorldStory();
                break;
            case 34:
                VineGame.enterShop();
                break;
            case 36:
                VineGame.softkeysDirty = true;
                break;
        }
        int i4 = -1;
        switch (i2) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 36:
            case 65536:
            case 65537:
                i4 = 131077;
                break;
            case 26:
                if (VineGame.arcadeMode) {
                    i4 = 131081;
                    break;
                } else if (VineGame.levelInWorld < 3) {
                    i4 = 131078;
                    break;
                } else if (VineGame.levelInWorld == VineGame.worldSize - 1) {
                    i4 = 131077;
                    break;
                } else {
                    i4 = 131076;
                    break;
                }
            case 31:
            case 34:
                i4 = 131076;
                break;
            case 32:
                i4 = 131080;
                break;
            case 33:
            case 35:
                i4 = 131079;
                break;
        }
        // The soft keys are set again only when the mode changes. Setting currentMode to -1 in
        // reset and onPause forces them to be reapplied.
        if (i4 == -1) {
            GameUtil.stopSound();
        } else if (i4 != this.currentMode) {
            // With 26 in practice mode the mode is 131081. Pages below 3 use 131078, the last page
            // 131077, and any other page 131076.
            GameUtil.playSound(i4, -1);
        }
        this.currentMode = i4;
        this.pendingScreen = textWrapper;
    }

    public final void handleKey(int i, int i2, int i3) {
        int keyCode = GameUtil.toNumberKey(i2);
        // Confirm is a press (i3 0) of key code 53, or an event with i3 3 whose key action is 0.
        boolean confirm = (i3 == 0 && keyCode == 53) || (i3 == 3 && GameUtil.softkeySide(i2) == 0);
        switch (i) {
            case 0:
                if (i3 == 0 && GameUtil.getSetting(16) != null) {
                    if (this.history == null) {
                        this.history = new int[KEY_SEQUENCE.length];
                    }
                    // history is a ring buffer of the last KEY_SEQUENCE.length keys. The slot
                    // written here is the newest, so the slot after it, (historyIndex + 1) %
                    // length, is the oldest.
                    this.history[this.historyIndex % KEY_SEQUENCE.length] = keyCode;
                    // Compare the last keys pressed, oldest first, with the sequence.
                    boolean mismatch = false;
                    // The buffer starts as zeros, and no sequence value is zero, so there can be
                    // no match until at least length keys have been entered.
                    for (int i4 = 0; i4 < KEY_SEQUENCE.length && !mismatch; i4++) {
                        if (this.history[(this.historyIndex + i4 + 1) % KEY_SEQUENCE.length] != KEY_SEQUENCE[i4]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        this.sequenceDone = true;
                        VineGame.enableDebug();
                        // The overlay is three quarters of the screen width, and three quarters of
                        // the height less the soft-key bar, centred. A 240-pixel width gives 180
                        // with x = 30.
                        int width = GameUtil.getWidth() - (GameUtil.getWidth() >> 2);
                        int height = (GameUtil.getHeight() - (GameUtil.getHeight() >> 2)) - GameUtil.softkeyBarHeight();
                        int i5 = (GameUtil.getWidth() - width) >> 1;
                        int i6 = (GameUtil.getHeight() - height) >> 1;
                        // update() counts this down and closes the overlay after 2000 time units.
                        // paintScreen draws it only in state 0.
                        this.overlayTimer = 2000;
                        this.overlay = new TextWrapper();
                        this.overlay.setLayout(1, 2, 3);
                        this.overlay.setFocus(4);
                        this.overlay.addEntry(0, 1, GameUtil.getText(25), (Image[]) null, -1);
                        this.overlay.setBounds(i5, i6, width, height);
                    }
                    this.historyIndex++;
                }
                break;
            case 8:
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
                this.flow.handleKey(i2, i3);
                return;
            case 18:
            case 19:
                if (confirm) {
                    this.budget = 0;
                    return;
                }
                break;
            case 20:
            case 21:
            case 22:
            case 26:
            case 27:
            case 30:
            case 31:
            case 33:
            case 34:
            case 36:
                VineGame.keyEvent(i2, i3);
                return;
            case 32:
                TreeScene.handleKey(i2, i3);
                return;
            case 35:
                TreeScene.handleKeyEvent(i2, i3);
                return;
        }
    }

    public final boolean checkCondition(int i) {
        switch (i) {
            case 37:
                return false;
            case 38:
                return this.hasSaved;
            case 39:
                return true;
            case 40:
                return false;
            case 41:
                return this.flow.handleCommand(3);
            case 42:
                return this.flow.handleCommand(5);
            case 43:
                if (VineGame.expertMode || VineGame.arcadeMode || VineGame.unlockedA) {
                    return false;
                }
                return true;
            case 44:
                // This reads and clears in one step, so a second query returns false until state
                // 10 records a new entry.
                boolean z = this.firstCommand == 32;
                this.firstCommand = -1;
                return z;
            case 45:
                // This has a side effect: it marks the selected world as seen. It is true only the
                // first time for each world, and only when the level has no score and its index is
                // below 42.
                if (VineGame.currentLevel >= 42 || VineGame.levelScores[VineGame.currentLevel] != 0) {
                    return false;
                }
                int mask = 1 << (VineGame.mapWorld + 1);
                boolean firstTime = (VineGame.rating & mask) == 0;
                VineGame.rating |= mask;
                return firstTime;
            case 46:
                if (VineGame.currentLevel < 42 || VineGame.unlockedB || VineGame.expertMode) {
                    return false;
                }
                return true;
            case 47:
                return VineGame.expertMode;
            case 48:
                if (VineGame.arcadeMode && VineGame.currentLevel < 42) {
                    return true;
                }
                return false;
            case 49:
                return VineGame.arcadeMode;
            case 65546:
                if (VineGame.pendingSave) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    public final void paintScreen(int i, Graphics graphics, TextWrapper textWrapper) {
        int i2 = textWrapper.backdropMode;
        GameCanvas.drawBackdrop(graphics, i, i2);
        textWrapper.paint(graphics);
        if (i == 0 && this.overlay != null) {
            this.overlay.paint(graphics);
        }
    }

    public final void handleAction(int i) {
        // Actions are dropped entirely while the canvas is busy.
        if (GameCanvas.isBusy()) {
            return;
        }
        switch (i) {
            case -258:
                VineGame.mapWorld = this.pendingScreen.getSelectedIndex();
                break;
            case -256:
            case 5:
                this.game.startLevel();
                return;
            case 1:
                VineGame.expertMode = false;
                VineGame.arcadeMode = false;
                VineGame.enterMap();
                return;
            case 2:
                VineGame.expertMode = true;
                VineGame.arcadeMode = false;
                // Endless mode always starts at level 42, and practice mode at level 1.
                VineGame.currentLevel = 42;
                this.game.startLevel();
                return;
            case 3:
                VineGame.expertMode = false;
                VineGame.arcadeMode = true;
                VineGame.currentLevel = 1;
                this.game.startLevel();
                return;
            case 4:
                Engine.getInstance().quitRequested = true;
                return;
            case 14:
            case 16:
            case 17:
            case 24:
            case 25:
                VineGame.loadFonts();
                return;
            case 15:
            case 23:
                // Action 23 reads selection 0 and action 15 reads selection 1. A nonzero selection
                // picks layout and theme 3.
                int i2 = i == 23 ? 0 : 1;
                applyLayout(this.pendingScreen.getSelection(i2) != 0);
                GameUtil.playSound(131075, 1);
                return;
            case 19:
                VineGame.clearNewFlags();
                this.game.restartLevel();
                return;
            case 26:
            case 27:
            case 30:
                VineGame.resetSave();
                VineGame.save();
                return;
            case 28:
                applyLayout(true);
                return;
            case 29:
                applyLayout(false);
                return;
            default:
                break;
        }
    }

    public final String getLabel(int i, int i2, int i3) {
        if (i == 3) {
            // In state 3, item 0 is shown with text 24 while the alternate layout is active.
            if (i3 == 0 && this.altLayout) {
                i2 = 24;
            }
        } else if (i == 0) {
            // Item 0 of state 0 takes its label from the trial controller, which returns null when
            // the trial is inactive.
            if (i3 == 0) {
                return this.flow.getMenuLabel();
            }
            if (i3 == 12) {
                return null;
            }
            if (i3 == 6) {
                return null;
            }
        }
        return GameUtil.getText(i2);
    }

    public final void prepareScreen(int i, TextWrapper textWrapper, int i2) {
        if (i2 != 0) {
            if (i2 == 1) {
                switch (i) {
                    case 7:
                    case 8:
                        textWrapper.setPainters(null, this.painter, this.painter);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (i2 == 2) {
                int value;
                if (GameUtil.getMusicMode() == 0) {
                    value = 0;
                } else {
                    value = 1;
                }
                switch (i) {
                    case 0:
                        if (!VineGame.debugEnabled && VineGame.unlockedLevel < 42) {
                            textWrapper.setItemState(4, 1);
                            return;
                        }
                        break;
                    case 4:
                        textWrapper.setOption(0, value);
                        return;
                    case 10:
                        textWrapper.setOption(1, value);
                        return;
                    case 65536:
                        return;
                    case 65537:
                        return;
                    case 65538:
                        VineGame.pendingSave = true;
                        textWrapper.setLayout(1, 2, 3);
                        textWrapper.addEntry(0, 1, this.promptText, (Image[]) null, -1);
                        textWrapper.addItem(1, 0);
                        textWrapper.setSize(GameUtil.getWidth(), GameUtil.getHeight());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final boolean canInterrupt(int i) {
        if (i == 8 || i == 9) {
            return false;
        }
        return true;
    }

    public final boolean isDefaultItem(int i, int i2) {
        if (i == 0) {
            if (i2 == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int getLoadSteps(int i) {
        switch (i) {
            case 0:
                // Once muted is set, this resource reports zero steps until unloadResource(0)
                // clears it.
                return this.muted ? 0 : 1;
            default:
                return 0;
            case 3:
                return 4;
            case 5:
                return 2;
            case 7:
                return 100;
        }
    }

    public final void loadStep(int i, int i2) {
        switch (i) {
            case 0:
                if (!this.muted) {
                    this.muted = true;
                    return;
                }
                return;
            case 3:
                if (i2 == 0) {
                    // Command 2 also unpauses. The trial screens are built at step 1 only when
                    // this returned true, which means the trial is enabled.
                    this.hasSaved = this.flow.handleCommand(2);
                    return;
                } else if (i2 == 1) {
                    if (this.hasSaved) {
                        this.flow.buildScreens();
                        return;
                    }
                    return;
                } else if (i2 == 2) {
                    return;
                } else {
                    if (i2 == 3) {
                        return;
                    }
                    return;
                }
            case 5:
                if (i2 == 0) {
                    if (this.localSplash == null) {
                        String locale = GameUtil.getLocale();
                        if (locale.compareTo("it") != 0 && locale.compareTo("fr") != 0) {
                            locale.compareTo("de");
                        }
                        this.localSplash = Fonts.splashImage;
                    }
                    return;
                } else if (i2 == 1) {
                    this.splash = SpriteData.loadImage(131084, 0, 65536);
                    return;
                } else {
                    return;
                }
            default:
                return;
            case 7:
                VineGame.loadStep(i2);
                return;
        }
    }

    public final void unloadResource(int i) {
        switch (i) {
            case 0:
                this.muted = false;
                return;
            default:
                return;
            case 5:
                this.splash = null;
                this.localSplash = null;
                Fonts.splashImage = null;
                return;
        }
    }

    public final int getStateLoadSteps(int i) {
        switch (i) {
            case 20:
            case 21:
            case 22:
            case 25:
            case 32:
            case 35:
            case 65538:
                return 100;
            case 31:
            case 65536:
            case 65537:
                return 100;
            case 33:
                return 100;
            case 34:
                return 100;
            case 36:
                return 100;
            default:
                return 0;
        }
    }

    public final void onPause(boolean z) {
        if (z) {
            GameUtil.stopSound();
            GameUtil.resetScreen();
            this.currentMode = -1;
            return;
        }
        Engine.getInstance().resume();
    }

    public final void loadStateStep(int i, int i2) {
        switch (i) {
            case 20:
            case 21:
            case 22:
            case 25:
                // At step 1 the trial is moved to screen 2 with the timer stopped, then the
                // screens are rebuilt.
                if (i2 == 1) {
                    this.flow.handleCommand(4);
                    this.flow.buildScreens();
                    return;
                }
                return;
            case 31:
            case 65536:
            case 65537:
                VineGame.loadGame(i2);
                return;
            case 32:
                TreeScene.load(i2);
                return;
            case 33:
                VineGame.loadWorldStory(i2);
                return;
            case 34:
                VineGame.loadShop(i2);
                return;
            case 35:
                TreeScene.loadEnding(i2);
                return;
            case 36:
                VineGame.loadAchievements(i2);
                return;
            case 65538:
                if (this.promptText == null) {
                    this.promptText = new StringBuffer().append(GameUtil.getText(161)).append(" ").append(GameUtil.getText(163)).toString();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void unloadState(int i) {
        switch (i) {
            case 31:
            case 65536:
            case 65537:
                return;
            case 32:
                TreeScene.unload();
                return;
            case 33:
                GameCanvas.unloadLevel();
                return;
            case 34:
                return;
            case 35:
                TreeScene.unloadEnding();
                return;
            case 65538:
                this.promptText = null;
                return;
            default:
                return;
        }
    }

    private static void applyLayout(boolean z) {
        // Layout and theme always change together, both to 3 or both to 0.
        GameUtil.setSoundMode(z ? 3 : 0);
        GameUtil.setMusicMode(z ? 3 : 0);
    }

    public final void skipNextUpdate() {
        this.skipNext = true;
    }

    /**
     * Lists hidden items by state and item index. Any pair not listed is visible.
     */
    private boolean isItemVisible(int i, int i2) {
        switch (i) {
            case 0:
                if (i2 == 9) {
                    return false;
                }
                if (i2 == 8) {
                    return false;
                }
                if (i2 == 1) {
                    return false;
                }
                if (i2 == 6) {
                    return false;
                }
                if (i2 == 0) {
                    return this.flow.getMenuLabel() != null;
                }
                if (i2 == 12) {
                    return false;
                }
                if (i2 == 5) {
                    return true;
                }
                if (i2 == 4) {
                    return true;
                }
                if (i2 == 3) {
                    return true;
                }
                break;
            case 2:
                if (i2 == 5) {
                    return true;
                }
                if (i2 == 2) {
                    return true;
                }
                if (i2 == 1) {
                    return true;
                }
                break;
            case 4:
                if (i2 == 0) {
                    return true;
                }
                if (i2 == 1) {
                    return false;
                }
                if (i2 == 2) {
                    return false;
                }
                if (i2 == 3) {
                    return false;
                }
                break;
            case 10:
                if (i2 == 4) {
                    return !VineGame.arcadeMode;
                }
                if (i2 == 1) {
                    return true;
                }
                if (i2 == 2) {
                    return false;
                }
                if (i2 == 3) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void setupLayout(int i, TextWrapper textWrapper, int i3, int i4, int i5) {
        textWrapper.setLayout(i3, i4, i5);
        if (i == 0) {
            textWrapper.addPairLine(1);
        }
    }

    public final void addSpriteTitle(TextWrapper textWrapper, String str, Sprite sprite, int i) {
        if (sprite != null) {
            textWrapper.addSpriteLabel(null, sprite, i);
        } else {
            textWrapper.addSpriteLabel(str, null, i);
        }
    }

    public final void addTitle(int i, TextWrapper textWrapper, String str, Image image, int i2) {
        if (i == 0) {
            String locale = GameUtil.getLocale();
            if (locale.compareTo("it") != 0 && locale.compareTo("fr") != 0) {
                locale.compareTo("de");
            }
            image = Fonts.logoImage;
        }
        if (image != null) {
            textWrapper.addLabel(null, image, i2);
        } else {
            textWrapper.addLabel(str, null, i2);
        }
    }

    public final void addScreenItem(TextWrapper textWrapper, int i, int i2) {
        textWrapper.addItem(i, i2);
    }

    public final void addEntry(int i, TextWrapper textWrapper, int i2, int i3, String str, Sprite sprite, Image[] imageArr, int i4) {
        // Endless mode replaces the state 17 text before the visibility check, so the replacement
        // applies only to visible items.
        if (i == 17 && VineGame.expertMode) {
            str = GameUtil.getText(59);
        }
        if (!isItemVisible(i, i2)) {
            return;
        }
        if (sprite != null) {
            textWrapper.addSpriteEntry(i2, i3, str, sprite, i4);
        } else {
            textWrapper.addEntry(i2, i3, str, imageArr, i4);
        }
    }

    public final void addDualEntry(int i, TextWrapper textWrapper, int i2, String str, Sprite sprite, Image[] imageArr, String[] strArr, Sprite sprite2, Image[] imageArr2, int i4) {
        if (!isItemVisible(i, i2)) {
            return;
        }
        // The sprite form is used when either side has a sprite.
        if (sprite != null || sprite2 != null) {
            textWrapper.addSpriteDualEntry(i2, str, sprite, strArr, sprite2, i4);
        } else {
            textWrapper.addDualEntry(i2, str, imageArr, strArr, imageArr2, i4);
        }
    }

    public final void addGridEntry(int i, TextWrapper textWrapper, int i2, String str, Sprite sprite, Image[] imageArr, int i3, int i4, int i5) {
        isItemVisible(i, i2);
    }

    public final void setScreenFocus(TextWrapper textWrapper, int i) {
        textWrapper.setFocus(i);
    }

    public final void layoutScreen(int i, TextWrapper textWrapper) {
        int width = GameUtil.getWidth();
        int height = GameUtil.getHeight();
        if (GameCanvas.isSelectable(i)) {
            textWrapper.setFocus(2);
            // Selectable screens get 90% of the width and of the height less the bar, centred. For
            // 240x320 with a 40-pixel bar: 216x252 at (12, 34).
            int width2 = (GameUtil.getWidth() * 90) / 100;
            int height2 = ((GameUtil.getHeight() - GameUtil.softkeyBarHeight()) * 90) / 100;
            textWrapper.setBounds((width - width2) >> 1, (height - height2) >> 1, width2, height2);
            return;
        }
        textWrapper.setBounds(0, 0, width, height);
    }

    public final boolean showsSoftKeys(int i) {
        switch (i) {
            case 7:
            case 8:
            case 18:
            case 19:
            case 36:
                return false;
            default:
                return true;
        }
    }

    public final void paintTransition(Graphics graphics, int i) {
        // Drawing a transition cancels a pending reset, so the next update does not force code 9.
        this.resetPending = false;
        GameCanvas.drawScreen(graphics, i);
    }
}
