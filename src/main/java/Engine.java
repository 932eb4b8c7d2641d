import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet frame: one full-screen canvas, a frame loop and a flow of states. The flow table
 * (see DCVine) gives each state a kind, the menu of a menu state, and the links that the codes
 * of a state follow. ScreenController supplies the hooks: update, paint, keys, loading,
 * conditions and actions.
 */
public abstract class Engine extends MIDlet implements Runnable {
    /** A custom state, drawn and updated by ScreenController. */
    static final int CUSTOM = 0;
    /** A menu state: a TextWrapper built from the flow table. */
    static final int MENU = 1;
    /** A state that follows code -2 as soon as it is entered and loaded. */
    static final int PASS = 2;
    /** Code of a menu's back soft key. */
    static final int BACK = -4;
    /** Code followed when the MIDlet is resumed after an interruption. */
    static final int INTERRUPTED = -6;
    /** Menu codes of soft-key commands other than select and back start here. */
    static final int COMMAND = 1000;
    private static final int[] BOOT_RESOURCES = {0, 3, 5, 7};
    private static final int TRANSITION_TIME = 250;
    private static Engine instance;

    public boolean quitRequested;
    volatile boolean paused;
    final Canvas canvas = new Screen();
    ScreenController controller;
    int state = -1;
    TextWrapper screen;
    private Thread loop;
    private boolean booted;
    private int bootResource;
    private int loadStep;
    private int loadSteps;
    private boolean loading;
    private int transition;
    /** The soft-key commands each state had when it was left, for when it is entered again. */
    private final Hashtable softkeys = new Hashtable();
    private final int[] keys = new int[32];
    private int keyCount;

    protected Engine() {
        instance = this;
    }

    public static Engine getInstance() {
        return instance;
    }

    /** States: {state, kind, title text or -1, layout align, padding, backdrop, pop-up}. */
    abstract int[][] states();

    /** Menu entries: {state, id, kind (0 entry, 1 text, 2 option), text, option texts...}. */
    abstract int[][] entries();

    /** Links: {state, code, condition (0 none), action (0 none), target (-1 stay)}. */
    abstract int[][] links();

    protected void startApp() throws MIDletStateChangeException {
        if (controller == null) {
            canvas.setFullScreenMode(true);
            controller = new ScreenController((DCVine) this, Fonts.defaultFont, Fonts.defaultFont);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            setPaused(false);
        }
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        setPaused(true);
    }

    /**
     * Ends the game: the frame loop stops and tells the host.
     */
    protected void destroyApp(boolean unconditional) {
        quitRequested = true;
    }

    /**
     * Interrupting a state tells the controller; on the way back the frame clock restarts and
     * the state follows its INTERRUPTED link, if it has one.
     */
    private void setPaused(boolean pause) {
        if (pause && !paused && state >= 0 && controller.canInterrupt(state)) {
            controller.onPause(true);
            paused = true;
        } else if (!pause && paused) {
            paused = false;
            controller.onPause(false);
            controller.reset();
            controller.skipNextUpdate();
            FrameTimer.getInstance().reset();
            follow(INTERRUPTED);
        }
    }

    /**
     * The game's way back after a pause: the clock and input of the play restart.
     */
    public void resume() {
        VineGame.resume();
    }

    public void stopAll() {
        GameUtil.stopSound();
    }

    /**
     * Asks the host to redraw the screen at the next chance.
     */
    public static void refresh() {
        instance.canvas.repaint();
    }

    public static void openLink(String link) {
        try {
            instance.platformRequest(link);
        } catch (Exception e) {
        }
    }

    public void run() {
        FrameTimer timer = FrameTimer.getInstance();
        timer.reset();
        while (!quitRequested) {
            int delta = timer.tick();
            if (!paused) {
                step(Math.min(delta, 500));
            }
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
        stopAll();
        notifyDestroyed();
    }

    final synchronized void step(int delta) {
        if (!booted) {
            boot();
            return;
        }
        if (loading) {
            load();
            return;
        }
        transition = Math.max(0, transition - delta);
        handleKeys();
        if (state == 26 && GameUtil.trial != null) {
            // The trial counts play time only.
            GameUtil.trial.advanceTimer(delta);
        }
        int code = controller.update(state, delta);
        if (screen != null && kind(state) == MENU) {
            int[] chosen = screen.update(delta);
            if (chosen != null && code == -1) {
                code = chosen[1] == 0 ? chosen[0] : chosen[1] == 13 ? BACK : COMMAND + chosen[1];
            }
        }
        if (code != -1) {
            follow(code);
        }
    }

    /**
     * Loads the boot resources 0, 3, 5 and 7 a few steps a frame, then enters state 18.
     */
    private void boot() {
        for (int n = 0; n < 10 && !booted; n++) {
            int resource = BOOT_RESOURCES[bootResource];
            if (loadStep < controller.getLoadSteps(resource)) {
                controller.loadStep(resource, loadStep++);
            } else {
                loadStep = 0;
                if (++bootResource == BOOT_RESOURCES.length) {
                    booted = true;
                    gotoState(18);
                }
            }
        }
    }

    private void load() {
        for (int n = 0; n < 20 && loading; n++) {
            if (loadStep < loadSteps) {
                controller.loadStateStep(state, loadStep++);
            } else {
                loading = false;
                if (screen != null) {
                    controller.prepareScreen(state, screen, 2);
                    screen.open();
                }
                FrameTimer.getInstance().reset();
                if (kind(state) == PASS) {
                    follow(-2);
                }
            }
        }
    }

    /**
     * Follows the first link of this state and code whose condition holds: its action runs, then
     * its target is entered. A code with no link keeps the state.
     */
    final synchronized void follow(int code) {
        int[][] links = links();
        for (int i = 0; i < links.length; i++) {
            int[] link = links[i];
            if (link[0] == state && link[1] == code && (link[2] == 0 || controller.checkCondition(link[2]))) {
                if (link[3] != 0) {
                    controller.handleAction(link[3]);
                }
                if (link[4] >= 0 && !quitRequested) {
                    gotoState(link[4]);
                }
                return;
            }
        }
    }

    /**
     * Leaves the current state and enters another: the old state is unloaded, the soft keys of
     * the new one come back as it left them, its menu is built, it is entered, then loaded over
     * the next frames.
     */
    public final synchronized void gotoState(int to) {
        int from = state;
        if (from >= 0) {
            controller.unloadState(from);
            softkeys.put(new Integer(from), new int[]{GameUtil.softkeys[0], GameUtil.softkeys[1]});
        }
        int[] kept = (int[]) softkeys.get(new Integer(to));
        GameUtil.softkeys[0] = kept == null ? -1 : kept[0];
        GameUtil.softkeys[1] = kept == null ? -1 : kept[1];
        state = to;
        clearInput();
        screen = kind(to) == CUSTOM ? null : new TextWrapper();
        controller.onStateEnter(from, to, screen);
        if (screen != null) {
            buildScreen(to, screen);
        }
        loadStep = 0;
        loadSteps = controller.getStateLoadSteps(to);
        loading = true;
        transition = TRANSITION_TIME;
        load();
    }

    private void buildScreen(int id, TextWrapper menu) {
        int[] row = find(states(), id);
        controller.setupLayout(id, menu, row[3], row[4], row[5]);
        controller.prepareScreen(id, menu, 0);
        if (row[2] >= 0 || id == 0) {
            controller.addTitle(id, menu, row[2] >= 0 ? GameUtil.getText(row[2]) : null, null, 1);
        }
        int[][] entries = entries();
        boolean back = false;
        for (int i = 0; i < entries.length; i++) {
            int[] entry = entries[i];
            if (entry[0] != id) {
                continue;
            }
            String label = controller.getLabel(id, entry[3], entry[1]);
            if (entry[2] == 2) {
                String[] options = new String[entry.length - 4];
                for (int k = 0; k < options.length; k++) {
                    options[k] = GameUtil.getText(entry[4 + k]);
                }
                controller.addDualEntry(id, menu, entry[1], label, null, null, options, null, null, 0);
            } else if (label != null || entry[2] != 0) {
                controller.addEntry(id, menu, entry[1], entry[2], label, null, null, -1);
            }
        }
        int[][] links = links();
        for (int i = 0; i < links.length; i++) {
            back |= links[i][0] == id && links[i][1] == BACK;
        }
        for (int i = 0; i < links.length; i++) {
            if (links[i][0] == id && links[i][1] > COMMAND) {
                controller.addScreenItem(menu, links[i][1] - COMMAND, 0);
            }
        }
        if (kind(id) == MENU && menu.getSelectedIndex() >= 0) {
            controller.addScreenItem(menu, 0, 0);
        }
        if (back) {
            controller.addScreenItem(menu, 13, 1);
        }
        controller.prepareScreen(id, menu, 1);
        controller.layoutScreen(id, menu);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][0] == id && controller.isDefaultItem(id, entries[i][1])) {
                controller.setScreenFocus(menu, entries[i][1]);
            }
        }
    }

    private int kind(int id) {
        int[] row = find(states(), id);
        return row == null ? CUSTOM : row[1];
    }

    static int[] find(int[][] table, int id) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == id) {
                return table[i];
            }
        }
        return null;
    }

    /**
     * True while the boot or a state is loading.
     */
    final boolean isBusy() {
        return loading || !booted;
    }

    final synchronized void clearInput() {
        keyCount = 0;
    }

    synchronized void queueKey(int code, int type) {
        if (keyCount < keys.length) {
            keys[keyCount++] = code << 2 | type;
        }
    }

    /**
     * Hands the keys queued since the last frame to the state: the soft keys of custom states that
     * carry a command become that command (type 3).
     */
    private void handleKeys() {
        for (int i = 0; i < keyCount && !loading; i++) {
            int code = keys[i] >> 2;
            int type = keys[i] & 3;
            if (screen != null) {
                screen.handleKey(code, type);
            }
            int command = code == -6 || code == -7 ? GameUtil.softkeys[code == -6 ? 0 : 1] : -1;
            if (screen == null && command != -1) {
                if (type == 0) {
                    controller.handleKey(state, command, 3);
                }
            } else {
                controller.handleKey(state, code, type);
            }
        }
        keyCount = 0;
    }

    private void paintFrame(Graphics graphics) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        graphics.setClip(0, 0, width, height);
        if (screen == null) {
            // Each frame of a custom state, the boot and loading included, begins on a cleared screen.
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        }
        if (!booted || loading && kind(state) == CUSTOM) {
            int done = !booted ? bootResource * 100 / BOOT_RESOURCES.length : loadStep * 100 / Math.max(1, loadSteps);
            graphics.setColor(0x60c060);
            graphics.fillRect(width / 4, height / 2 - 3, width / 2 * done / 100, 6);
            graphics.setColor(0xffffff);
            graphics.drawRect(width / 4, height / 2 - 3, width / 2, 6);
            return;
        }
        if (screen != null) {
            controller.paintScreen(state, graphics, screen);
        } else {
            controller.paintState(state, graphics);
            if (controller.showsSoftKeys(state)) {
                TextWrapper.paintSoftkeys(graphics, GameUtil.softkeys);
            }
        }
        if (transition > 0) {
            controller.paintTransition(graphics, transition * 256 / TRANSITION_TIME);
        }
    }

    /** The full-screen canvas: it paints the frame and queues the keys for the loop. */
    final class Screen extends Canvas {
        protected void paint(Graphics graphics) {
            synchronized (Engine.this) {
                paintFrame(graphics);
            }
        }

        protected void keyPressed(int code) {
            queueKey(code, 0);
        }

        protected void keyReleased(int code) {
            queueKey(code, 1);
        }

        protected void hideNotify() {
            setPaused(true);
        }

        protected void showNotify() {
            setPaused(false);
        }
    }
}
