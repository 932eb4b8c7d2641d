/*
 * Runs a numbered state machine of screens. update, paintState, handleKey and onStateEnter switch
 * on the state number and hand the work to the game, the trial controller, the tree scene or
 * shared GameCanvas and GameUtil helpers. update returns -1 to stay, or maps each delegate's
 * result code to the next state or code. Resources and states load in numbered steps: getLoadSteps
 * and getStateLoadSteps give the counts, loadStep and loadStateStep do one step at a time, and
 * unloadResource and unloadState release them. The screen passed to onStateEnter is kept so that
 * handleAction can read its selections.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game progress lives in static fields of VineGame, GameCanvas and TreeScene. The instance fields
 * hold only splash, overlay, timer, sound, load and key-sequence state.
 */
public final class ScreenController {
    /**
     * Drawn in state 18. It is loaded in step 1 of resource 5 and dropped by unloadResource(5).
     */
    private Image splash;
    /**
     * Drawn in state 19. It is copied from Fonts.splashImage in step 0 of resource 5, and only
     * while it is still null.
     */
    private Image localSplash;
    /**
     * Message box built when the key sequence matches. paintScreen draws it over state 0, and
     * update closes and drops it once overlayTimer runs out.
     */
    private TextWrapper overlay;
    /**
     * Milliseconds left for the overlay. For example, 2000 with 50 ms frames reaches 0 on the 40th
     * counted frame, and the overlay closes then.
     */
    private int overlayTimer;
    private VineGame game;
    private TrialController trial;
    /**
     * Set by skipNextUpdate and cleared by the next update call, which then returns -1 at once.
     */
    private boolean skipNext;
    private boolean pausing;
    /**
     * Milliseconds left in the splash states 18 and 19.
     */
    private int splashTime;
    /**
     * Makes resource 0 report one load step only until that step has run.
     */
    private boolean firstResourceLoaded;
    /**
     * Sound id last chosen by onStateEnter, or -1 when none is playing or a restart must be
     * forced.
     */
    private int currentSound;
    /**
     * Result of trial.handleCommand(2) in step 0 of resource 3. Step 1 uses it to decide whether
     * to build the trial screens, and condition 38 reports it.
     */
    private boolean trialActive;
    /**
     * Set by reset. It is cleared by the next update that gets past the skip check, or by
     * paintTransition.
     */
    private boolean resetPending;
    /**
     * Screen from the latest onStateEnter; handleAction reads its selected index and options.
     */
    private TextWrapper currentScreen;

    /**
     * Painter set on states 7 and 8 in stage 1 of prepareScreen.
     */
    private TextPainter painter;

    /**
     * Built in loadStateStep for state 65538, used by prepareScreen for that state and cleared in
     * unloadState.
     */
    private String promptText;
    /**
     * When true, getLabel shows item 0 of state 3 with text 24.
     */
    private boolean fullGameOffered;
    /**
     * State that was left when state 10 was entered. Only the first entry is kept, until condition
     * 44 reads and clears it.
     */
    private int pausedFrom;
    // Key codes that must be entered in this order to unlock everything.
    private static final int[] KEY_SEQUENCE = {Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM3,
            Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM3};
    /**
     * Ring buffer of the last eight number keys pressed in state 0. It is created on the first
     * such press.
     */
    private int[] history;
    /**
     * Count of key presses recorded so far; modulo eight, it gives the slot for the next write.
     */
    private int historyIndex;
    /**
     * Set once the sequence has matched.
     */
    private boolean sequenceDone;

    /**
     * Sets the same defaults as the other constructor but leaves game, trial and painter unset.
     */
    public ScreenController() {
        this.pausing = false;
        this.splashTime = 3000;
        this.fullGameOffered = false;
        this.currentSound = -1;
        this.pausedFrom = -1;
    }

    /**
     * Builds the game and the trial controller. TrialController.getStartState returns 4 whenever
     * the trial is enabled, so fullGameOffered starts true exactly when the trial is enabled.
     */
    public ScreenController(DCVine midlet, TextPainter titlePainter, TextPainter textPainter) {
        this.pausing = false;
        this.splashTime = 3000;
        this.fullGameOffered = false;
        this.currentSound = -1;
        this.pausedFrom = -1;
        this.game = new VineGame();
        this.painter = textPainter;
        this.trial = GameUtil.createTrial();
        this.fullGameOffered = this.trial.getStartState() == 4;
        try {
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            new TextPainter(font, 0, -1);
        } catch (IOException e) {
        }
        this.currentSound = -1;
    }

    /**
     * Arms the one-shot check that update makes on its next counted frame.
     */
    public final void reset() {
        this.resetPending = true;
        this.currentSound = -1;
    }

    /**
     * The return value is -1 to stay in the state, or else the state or code to switch to.
     */
    public final int update(int state, int frameTime) {
        // Refresh is skipped only while state 26 reports phase 0.
        if (state != 26 || VineGame.phase != 0) {
            Engine.refresh();
        }
        // A skipped frame returns before any timer, splash time or cooldown moves.
        if (this.skipNext) {
            this.skipNext = false;
            return -1;
        }
        // This happens once after reset(). In state 26 it forces code 9, unless phase is
        // already 9. paintTransition clears the flag first when a transition is drawn.
        if (this.resetPending) {
            this.resetPending = false;
            if (state == 26 && VineGame.phase != 9) {
                return 9;
            }
        }
        // cooldown counts down but never below zero, and elapsed only grows. Both move only on
        // frames that get past the skip and reset returns.
        GameCanvas.cooldown = Math.max(0, GameCanvas.cooldown - frameTime);
        GameCanvas.elapsed += frameTime;
        switch (state) {
            case 18:
            case 19:
                // The splash states end once splashTime goes below zero. It is 3000, or
                // 5000 after entering state 19. A confirm key sets it to 0, so the splash ends on
                // the next frame with a positive time.
                this.splashTime -= frameTime;
                if (this.splashTime < 0) {
                    // Starting from 3000 with 100 ms frames, the time reaches 0 on frame 30, which
                    // is not below zero, so -2 is returned on frame 31.
                    return -2;
                }
                break;
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
                // TrialController.update returns 2 when the trial is disabled, so these states
                // leave on their first frame with fullGameOffered false. It returns 4 when the
                // player chooses to continue.
                int trialResult = this.trial.update(frameTime);
                if (trialResult != 0) {
                    // Result 4 from the trial controller offers the full game (see getLabel).
                    // State 25 leaves with -3, the other trial states with -2.
                    this.fullGameOffered = trialResult == 4;
                    return state == 25 ? -3 : -2;
                }
                break;
            case 26:
                // Result codes 0, 4, 6 and any other value not listed fall through and keep state
                // 26.
                int gameResult = this.game.update(frameTime);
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
                // Map result 1 leads to 9, 3 to 6 and 4 to 5; any other result stays on the map.
                int mapResult = VineGame.updateMap(frameTime);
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
                int treeResult = TreeScene.update(frameTime);
                // nextScene is cleared on every frame after the update, whatever the result was.
                TreeScene.nextScene = 0;
                if (treeResult != 0) {
                    // A nonzero scene result is returned unchanged as the next state. First the
                    // level is set to 0 and saved with introSeen set, which makes condition 43
                    // false while the flag stays set.
                    VineGame.currentLevel = 0;
                    VineGame.introSeen = true;
                    VineGame.save();
                    this.game.restartLevel();
                    return treeResult;
                }
                break;
            case 33:
                // Story result 1 leads to 9 and 6 leads to 20.
                int storyResult = VineGame.updateWorldStory(frameTime);
                if (storyResult == 1) {
                    return 9;
                }
                if (storyResult == 6) {
                    return 20;
                }
                break;
            case 34:
                // Shop result 9 leads to 8 and 8 leads to 7.
                int shopResult = VineGame.updateShop(frameTime);
                if (shopResult == 9) {
                    return 8;
                }
                if (shopResult == 8) {
                    return 7;
                }
                break;
            case 35:
                int endingResult = TreeScene.updateEnding(frameTime);
                TreeScene.nextScene = 0;
                if (endingResult != 0) {
                    // The saved endingSeen flag makes condition 46 false from then on.
                    VineGame.endingSeen = true;
                    VineGame.save();
                    return endingResult;
                }
                break;
            case 36:
                // Only result 3 leaves achievements, moving to 22.
                int achievementsResult = VineGame.updateAchievements(frameTime);
                if (achievementsResult == 3) {
                    return 22;
                }
                break;
        }
        // This is reached only when the state's case did not return, so the overlay counts down on
        // any frame that stays in its state.
        if (this.overlayTimer > 0) {
            this.overlayTimer -= frameTime;
            if (this.overlayTimer <= 0) {
                // The timer can expire with no overlay present, so the null check keeps close from
                // being called on nothing.
                if (this.overlay != null) {
                    this.overlay.close();
                    this.overlay = null;
                }
            }
        }
        return -1;
    }

    /**
     * Only states with their own scenes are drawn here; every other state draws nothing.
     */
    public final void paintState(int state, Graphics graphics) {
        switch (state) {
            case 18:
                // This fills the screen with white and centres the splash image.
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, GameUtil.getWidth(), GameUtil.getHeight());
                // The shifts halve the screen size. On a 240 by 320 screen, the image is anchored
                // by its centre at 120,160.
                graphics.drawImage(this.splash, GameUtil.getWidth() >> 1, GameUtil.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 19:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, GameUtil.getWidth(), GameUtil.getHeight());
                graphics.drawImage(this.localSplash, GameUtil.getWidth() >> 1, GameUtil.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            default:
                return;
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
                // The backdrop is drawn with mode 0 first, so the trial screen paints on top of
                // it.
                GameCanvas.drawBackdrop(graphics, state, 0);
                this.trial.paint(graphics);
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
                GameCanvas.drawBackdrop(graphics, state, 0);
                VineGame.drawAchievements(graphics);
                return;
        }
    }

    /**
     * The screen is kept for later handleAction lookups.
     */
    public final void onStateEnter(int from, int to, TextWrapper screen) {
        // Progress is saved when state 0 is entered from state 11 or 42.
        if ((from == 11 || from == 42) && to == 0) {
            VineGame.save();
        }
        // Leaving state 22 clears pending input, so keys from that state do not carry over.
        if (from == 22) {
            GameUtil.resetInput();
        }
        switch (to) {
            case 10:
                // Only the first origin is kept. Entering 10 again before condition 44 clears it
                // leaves the older value.
                if (this.pausedFrom == -1) {
                    this.pausedFrom = from;
                    break;
                }
                break;
            case 19:
                this.splashTime = 5000;
                break;
            case 31:
                // Each scene state calls its own enter routine here, before the sound is chosen.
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
        // Any target state not listed below gets -1, so the sound stops.
        int sound = -1;
        switch (to) {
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
                // These menu states share one sound, so moving between them does not restart it.
                sound = 131077;
                break;
            case 26:
                if (VineGame.arcadeMode) {
                    sound = 131081;
                    break;
                } else if (VineGame.levelInWorld < 3) {
                    sound = 131078;
                    break;
                } else if (VineGame.levelInWorld == VineGame.worldSize - 1) {
                    sound = 131077;
                    break;
                } else {
                    sound = 131076;
                    break;
                }
            case 31:
            case 34:
                sound = 131076;
                break;
            case 32:
                sound = 131080;
                break;
            case 33:
            case 35:
                sound = 131079;
                break;
        }
        // The sound is started again only when it changes. Setting currentSound to -1 in
        // reset and onPause forces it to be restarted.
        if (sound == -1) {
            // Entering a state with no sound, such as the splash states, stops playback.
            GameUtil.stopSound();
        } else if (sound != this.currentSound) {
            // With 26 in practice mode the sound is 131081. Pages below 3 use 131078, the last page
            // 131077, and any other page 131076.
            GameUtil.playSound(sound, -1);
        }
        // The choice is recorded even when it is -1, so the next state with a sound always starts
        // it.
        this.currentSound = sound;
        // The screen is stored after the sound work, so handleAction reads the screen of the
        // latest entered state.
        this.currentScreen = screen;
    }

    public final void handleKey(int state, int code, int type) {
        // The raw code is converted to a number key for the confirm test and the sequence, while
        // the delegates below receive the raw code.
        int keyCode = GameUtil.toNumberKey(code);
        // Confirm is a press (type 0) of key 5, or a command (type 3) on the left soft key.
        boolean confirm = (type == 0 && keyCode == Canvas.KEY_NUM5) || (type == 3 && GameUtil.softkeySide(code) == 0);
        switch (state) {
            case 0:
                // The sequence is recorded only for presses, and only while setting 16 exists.
                if (type == 0 && GameUtil.getSetting(16) != null) {
                    if (this.history == null) {
                        this.history = new int[KEY_SEQUENCE.length];
                    }
                    // Each press overwrites the oldest slot. The ninth press, for example, goes
                    // into slot 0.
                    this.history[this.historyIndex % KEY_SEQUENCE.length] = keyCode;
                    // Compare the last keys pressed, oldest first, with the sequence.
                    boolean mismatch = false;
                    // On the eighth press historyIndex is 7, so i = 0 reads slot 0, the first
                    // press. The loop then walks the slots in the order the keys were pressed.
                    for (int i = 0; i < KEY_SEQUENCE.length && !mismatch; i++) {
                        if (this.history[(this.historyIndex + i + 1) % KEY_SEQUENCE.length] != KEY_SEQUENCE[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        this.sequenceDone = true;
                        VineGame.enableDebug();
                        // The overlay takes three quarters of the width, and three quarters of the
                        // height minus the softkey bar, centred on the screen. For a 240 by 320
                        // screen with a 20 pixel bar, that is 180 by 220 at 30,50.
                        int width = GameUtil.getWidth() - (GameUtil.getWidth() >> 2);
                        int height = (GameUtil.getHeight() - (GameUtil.getHeight() >> 2)) - GameUtil.softkeyBarHeight();
                        int x = (GameUtil.getWidth() - width) >> 1;
                        int y = (GameUtil.getHeight() - height) >> 1;
                        this.overlayTimer = 2000;
                        this.overlay = new TextWrapper();
                        this.overlay.setLayout(1, 2, 3);
                        this.overlay.setFocus(4);
                        this.overlay.addEntry(0, 1, GameUtil.getText(25), null, -1);
                        this.overlay.setBounds(x, y, width, height);
                    }
                    // The index moves on only after the check, so the next press replaces the
                    // oldest key.
                    this.historyIndex++;
                }
                break;
            case 8:
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
                // The trial states and state 8 pass every key to the trial controller.
                this.trial.handleKey(code, type);
                return;
            case 18:
            case 19:
                if (confirm) {
                    this.splashTime = 0;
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
                // These gameplay and menu states pass every key to VineGame.
                VineGame.keyEvent(code, type);
                return;
            case 32:
                TreeScene.handleKey(code, type);
                return;
            case 35:
                TreeScene.handleKeyEvent(code, type);
                return;
        }
    }

    /**
     * Answers the numbered conditions; any condition not listed is false.
     */
    public final boolean checkCondition(int condition) {
        switch (condition) {
            case 37:
                return false;
            case 38:
                return this.trialActive;
            case 39:
                return true;
            case 40:
                return false;
            case 41:
                // TrialController.handleCommand returns true only for commands 2 and 4, so
                // conditions 41 and 42 always come out false.
                return this.trial.handleCommand(3);
            case 42:
                return this.trial.handleCommand(5);
            case 43:
                if (VineGame.expertMode || VineGame.arcadeMode || VineGame.introSeen) {
                    return false;
                }
                return true;
            case 44:
                // Condition 44 reads pausedFrom once: it is true only if the pause began in state
                // 32, and it clears the origin either way.
                boolean fromIntro = this.pausedFrom == 32;
                this.pausedFrom = -1;
                return fromIntro;
            case 45:
                // The bound test comes before the index. The condition fails at level 42 and
                // above, and for a level that already has a score.
                if (VineGame.currentLevel >= 42 || VineGame.levelScores[VineGame.currentLevel] != 0) {
                    return false;
                }
                // Each world has bit mapWorld + 1. For world 0 the mask is 2: the first call
                // returns true and sets the bit, and later calls return false.
                int mask = 1 << (VineGame.mapWorld + 1);
                boolean firstTime = (VineGame.worldsVisited & mask) == 0;
                VineGame.worldsVisited |= mask;
                return firstTime;
            case 46:
                // True only from level 42 on, before the ending has been seen and outside expert
                // mode.
                if (VineGame.currentLevel < 42 || VineGame.endingSeen || VineGame.expertMode) {
                    return false;
                }
                return true;
            case 47:
                return VineGame.expertMode;
            case 48:
                // True only in arcade mode below level 42.
                if (VineGame.arcadeMode && VineGame.currentLevel < 42) {
                    return true;
                }
                return false;
            case 49:
                return VineGame.arcadeMode;
            case 65546:
                // Stays true until prepareScreen builds the prompt for state 65538 and sets
                // promptShown.
                if (VineGame.promptShown) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Draws the backdrop in the screen's own mode, then the screen, then the key-sequence overlay,
     * but the overlay only in state 0 while it exists.
     */
    public final void paintScreen(int state, Graphics graphics, TextWrapper screen) {
        GameCanvas.drawBackdrop(graphics, state, screen.backdropMode);
        screen.paint(graphics);
        if (state == 0 && this.overlay != null) {
            this.overlay.paint(graphics);
        }
    }

    public final void handleAction(int action) {
        // Actions are dropped while GameCanvas reports busy, so a choice made then has no effect.
        if (GameCanvas.isBusy()) {
            return;
        }
        switch (action) {
            case -258:
                // This action only stores the selected world and does not start a level.
                VineGame.mapWorld = this.currentScreen.getSelectedIndex();
                break;
            case -256:
            case 5:
                // Actions -256 and 5 start the current level with the modes as they are.
                this.game.startLevel();
                return;
            case 1:
                // Action 1 clears both modes and goes to the map.
                VineGame.expertMode = false;
                VineGame.arcadeMode = false;
                VineGame.enterMap();
                return;
            case 2:
                VineGame.expertMode = true;
                VineGame.arcadeMode = false;
                // Expert mode starts at level 42, and arcade mode at level 1.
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
                // Only sets the quit flag on the engine.
                Engine.getInstance().quitRequested = true;
                return;
            case 14:
            case 16:
            case 17:
            case 24:
            case 25:
                // Several actions share a font reload.
                VineGame.loadFonts();
                return;
            case 15:
            case 23:
                // Action 23 reads selection 0 and action 15 reads selection 1. A nonzero selection
                // turns sound and music on (3).
                int option = action == 23 ? 0 : 1;
                applySound(this.currentScreen.getSelection(option) != 0);
                // A sound cue is played after the change, so it follows the new setting.
                GameUtil.playSound(131075, 1);
                return;
            case 19:
                // Clears the new-item flags, then restarts the level.
                VineGame.clearNewFlags();
                this.game.restartLevel();
                return;
            case 26:
            case 27:
            case 30:
                // The save is reset and then written, so the reset persists.
                VineGame.resetSave();
                VineGame.save();
                return;
            case 28:
                applySound(true);
                return;
            case 29:
                applySound(false);
                return;
            default:
                break;
        }
    }

    /**
     * Returns the label for an item. In state 0, item 0 takes the trial's menu label, which is
     * null while the trial is disabled, and items 6 and 12 get no label.
     */
    public final String getLabel(int state, int textId, int item) {
        if (state == 3) {
            // In state 3, item 0 is shown with text 24 while the full game is offered.
            if (item == 0 && this.fullGameOffered) {
                textId = 24;
            }
        } else if (state == 0) {
            if (item == 0) {
                return this.trial.getMenuLabel();
            }
            if (item == 12) {
                return null;
            }
            if (item == 6) {
                return null;
            }
        }
        return GameUtil.getText(textId);
    }

    public final void prepareScreen(int state, TextWrapper screen, int stage) {
        // Stage 0 does nothing, stage 1 sets painters, and stage 2 fills in options and extra
        // entries.
        if (stage != 0) {
            if (stage == 1) {
                switch (state) {
                    case 7:
                    case 8:
                        screen.setPainters(null, this.painter, this.painter);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (stage == 2) {
                int value;
                // Any music mode other than 0 shows as option 1, so the option shows only on or
                // off.
                if (GameUtil.getMusicMode() == 0) {
                    value = 0;
                } else {
                    value = 1;
                }
                switch (state) {
                    case 0:
                        // Item 4 of state 0 gets item state 1 while debug is off and fewer than 42
                        // levels are unlocked.
                        if (!VineGame.debugEnabled && VineGame.unlockedLevel < 42) {
                            screen.setItemState(4, 1);
                            return;
                        }
                        break;
                    case 4:
                        screen.setOption(0, value);
                        return;
                    case 10:
                        screen.setOption(1, value);
                        return;
                    case 65536:
                        return;
                    case 65537:
                        return;
                    case 65538:
                        // The flag is set before the prompt is built, so condition 65546 turns
                        // false for later checks.
                        VineGame.promptShown = true;
                        screen.setLayout(1, 2, 3);
                        // Uses the text built by loadStateStep for state 65538.
                        screen.addEntry(0, 1, this.promptText, null, -1);
                        screen.addItem(1, 0);
                        screen.setSize(GameUtil.getWidth(), GameUtil.getHeight());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only states 8 and 9 refuse to be interrupted.
     */
    public final boolean canInterrupt(int state) {
        if (state == 8 || state == 9) {
            return false;
        }
        return true;
    }

    /**
     * Only item 1 of state 0 is a default item.
     */
    public final boolean isDefaultItem(int state, int item) {
        if (state == 0) {
            if (item == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Gives the number of load steps; loadStep is then called for each step from 0 up to that
     * count minus one.
     */
    public final int getLoadSteps(int resource) {
        switch (resource) {
            case 0:
                // Once firstResourceLoaded is set, this resource reports zero steps until unloadResource(0)
                // clears it.
                return this.firstResourceLoaded ? 0 : 1;
            default:
                return 0;
            case 3:
                return 4;
            case 5:
                return 2;
            case 7:
                // Resource 7 takes 100 steps, each passed to VineGame.loadStep.
                return 100;
        }
    }

    public final void loadStep(int resource, int step) {
        switch (resource) {
            case 0:
                if (!this.firstResourceLoaded) {
                    this.firstResourceLoaded = true;
                    return;
                }
                return;
            case 3:
                if (step == 0) {
                    // Command 2 unpauses the trial and chooses screen 0 or 1 by play count. It
                    // returns false when the trial is disabled.
                    this.trialActive = this.trial.handleCommand(2);
                    return;
                } else if (step == 1) {
                    if (this.trialActive) {
                        // Trial screens are built only when step 0 found the trial enabled.
                        this.trial.buildScreens();
                        return;
                    }
                    return;
                } else if (step == 2) {
                    return;
                } else {
                    if (step == 3) {
                        return;
                    }
                    return;
                }
            case 5:
                if (step == 0) {
                    // An image already held is kept, so repeated loads do not replace it.
                    if (this.localSplash == null) {
                        this.localSplash = Fonts.splashImage;
                    }
                    return;
                } else if (step == 1) {
                    // Loaded fresh on each load of resource 5.
                    this.splash = SpriteData.loadImage(131084, 0, 65536);
                    return;
                } else {
                    return;
                }
            default:
                return;
            case 7:
                VineGame.loadStep(step);
                return;
        }
    }

    public final void unloadResource(int resource) {
        switch (resource) {
            case 0:
                // Clearing the flag lets resource 0 report one load step again.
                this.firstResourceLoaded = false;
                return;
            default:
                return;
            case 5:
                // All three references are dropped, including the shared Fonts.splashImage, so
                // step 0 cannot reuse it later.
                this.splash = null;
                this.localSplash = null;
                Fonts.splashImage = null;
                return;
        }
    }

    /**
     * Each listed state loads in 100 steps through loadStateStep; all other states need none.
     */
    public final int getStateLoadSteps(int state) {
        switch (state) {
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

    /**
     * On pause, the sound stops, the screen is reset and currentSound is cleared, so the next
     * onStateEnter plays its sound again. Otherwise, the engine resumes.
     */
    public final void onPause(boolean paused) {
        if (paused) {
            GameUtil.stopSound();
            GameUtil.resetScreen();
            this.currentSound = -1;
            return;
        }
        Engine.getInstance().resume();
    }

    public final void loadStateStep(int state, int step) {
        switch (state) {
            case 20:
            case 21:
            case 22:
            case 25:
                // Only step 1 acts. Command 4 stops the trial timer and selects screen 2, and then
                // the screens are rebuilt.
                if (step == 1) {
                    this.trial.handleCommand(4);
                    this.trial.buildScreens();
                    return;
                }
                return;
            case 31:
            case 65536:
            case 65537:
                // These three states share the game loader and pass each step to it.
                VineGame.loadGame(step);
                return;
            case 32:
                TreeScene.load(step);
                return;
            case 33:
                VineGame.loadWorldStory(step);
                return;
            case 34:
                VineGame.loadShop(step);
                return;
            case 35:
                TreeScene.loadEnding(step);
                return;
            case 36:
                VineGame.loadAchievements(step);
                return;
            case 65538:
                if (this.promptText == null) {
                    // Built once, from texts 161 and 163 joined by a space, and kept until
                    // unloadState(65538).
                    this.promptText = GameUtil.getText(161) + " " + GameUtil.getText(163);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void unloadState(int state) {
        switch (state) {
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

    private static void applySound(boolean on) {
        // Sound and music always change together, both to 3 or both to 0.
        GameUtil.setSoundMode(on ? 3 : 0);
        GameUtil.setMusicMode(on ? 3 : 0);
    }

    /**
     * Makes the next update call do nothing but refresh and return -1.
     */
    public final void skipNextUpdate() {
        this.skipNext = true;
    }

    /**
     * Filters menu items before they are added. Any item or state not named here is visible.
     */
    private boolean isItemVisible(int state, int item) {
        switch (state) {
            case 0:
                if (item == 9) {
                    return false;
                }
                if (item == 8) {
                    return false;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 6) {
                    return false;
                }
                if (item == 0) {
                    // Item 0 of state 0 appears only when the trial has a menu label, that is,
                    // when it is enabled.
                    return this.trial.getMenuLabel() != null;
                }
                if (item == 12) {
                    return false;
                }
                if (item == 5) {
                    return true;
                }
                if (item == 4) {
                    return true;
                }
                if (item == 3) {
                    return true;
                }
                break;
            case 2:
                if (item == 5) {
                    return true;
                }
                if (item == 2) {
                    return true;
                }
                if (item == 1) {
                    return true;
                }
                break;
            case 4:
                if (item == 0) {
                    return true;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                break;
            case 10:
                if (item == 4) {
                    // Item 4 of state 10 is hidden in arcade mode.
                    return !VineGame.arcadeMode;
                }
                if (item == 1) {
                    return true;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void setupLayout(int state, TextWrapper screen, int align, int padding, int backdrop) {
        screen.setLayout(align, padding, backdrop);
        if (state == 0) {
            // Only state 0 gets the extra pair line.
            screen.addPairLine(1);
        }
    }

    public final void addSpriteTitle(TextWrapper screen, String text, Sprite sprite, int align) {
        // A sprite takes priority over the text.
        if (sprite != null) {
            screen.addSpriteLabel(null, sprite, align);
        } else {
            screen.addSpriteLabel(text, null, align);
        }
    }

    public final void addTitle(int state, TextWrapper screen, String text, Image image, int align) {
        if (state == 0) {
            // State 0 always uses the logo image in place of the one given, and falls back to text
            // only if the logo is null.
            image = Fonts.logoImage;
        }
        if (image != null) {
            screen.addLabel(null, image, align);
        } else {
            screen.addLabel(text, null, align);
        }
    }

    public final void addScreenItem(TextWrapper screen, int command, int position) {
        screen.addItem(command, position);
    }

    public final void addEntry(int state, TextWrapper screen, int item, int kind, String text, Sprite sprite, Image[] images, int value) {
        // In expert mode, state 17 replaces the text with text 59 before the visibility check.
        if (state == 17 && VineGame.expertMode) {
            text = GameUtil.getText(59);
        }
        if (!isItemVisible(state, item)) {
            return;
        }
        if (sprite != null) {
            screen.addSpriteEntry(item, kind, text, sprite, value);
        } else {
            screen.addEntry(item, kind, text, images, value);
        }
    }

    public final void addDualEntry(int state, TextWrapper screen, int item, String text, Sprite sprite, Image[] images, String[] options, Sprite optionSprite, Image[] optionImages, int value) {
        if (!isItemVisible(state, item)) {
            return;
        }
        // The sprite form is used if either sprite is present.
        if (sprite != null || optionSprite != null) {
            screen.addSpriteDualEntry(item, text, sprite, options, optionSprite, value);
        } else {
            screen.addDualEntry(item, text, images, options, optionImages, value);
        }
    }

    public final void addGridEntry(int state, TextWrapper screen, int item, String text, Sprite sprite, Image[] images, int i3, int i4, int i5) {
        isItemVisible(state, item);
    }

    public final void setScreenFocus(TextWrapper screen, int item) {
        screen.setFocus(item);
    }

    /**
     * Selectable states get a centred panel with focus on item 2; other states fill the screen.
     */
    public final void layoutScreen(int state, TextWrapper screen) {
        int width = GameUtil.getWidth();
        int height = GameUtil.getHeight();
        if (GameCanvas.isSelectable(state)) {
            screen.setFocus(2);
            // The panel is 90 percent of the width and 90 percent of the height above the softkey
            // bar. On 240 by 320 with a 20 pixel bar, that is 216 by 270 at 12,25.
            int panelWidth = (GameUtil.getWidth() * 90) / 100;
            int panelHeight = ((GameUtil.getHeight() - GameUtil.softkeyBarHeight()) * 90) / 100;
            screen.setBounds((width - panelWidth) >> 1, (height - panelHeight) >> 1, panelWidth, panelHeight);
            return;
        }
        screen.setBounds(0, 0, width, height);
    }

    /**
     * States 7, 8, 18, 19 and 36 hide the soft keys.
     */
    public final boolean showsSoftKeys(int state) {
        switch (state) {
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

    public final void paintTransition(Graphics graphics, int progress) {
        this.resetPending = false;
        // progress is passed unchanged to GameCanvas.drawScreen.
        GameCanvas.drawScreen(graphics, progress);
    }
}
