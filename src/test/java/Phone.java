import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/**
 * Boots DCVine in MicroEmulator without a window, as the host does, runs its own frame loop to
 * the first screen that waits for a key (the sound question, state 2), then stops the loop so
 * that a test drives the frames itself.
 */
final class Phone {
    static Engine engine;

    static Engine start(String... options) throws Exception {
        String[] args = new String[options.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "DCVine";
        Headless.main(args);
        waitFor(2, 15000);
        engine = Engine.getInstance();
        engine.paused = true;
        Thread.sleep(100);
        return engine;
    }

    static void waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Engine.getInstance() != null && Engine.getInstance().state == state) {
                return;
            }
            Thread.sleep(20);
        }
        assertEquals(state, Engine.getInstance() == null ? -1 : Engine.getInstance().state);
    }

    /** Runs frames of 20 ms for this long, in real time, as the game's clock is the real one. */
    static void run(int millis) {
        for (int t = 0; t < millis; t += 20) {
            engine.step(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Presses and releases a key, then runs the frames that the next state takes to load. */
    static void press(int code) {
        engine.queueKey(code, 0);
        engine.queueKey(code, 1);
        run(200);
    }

    /** Chooses the menu entry with this id. */
    static void choose(int id) {
        engine.screen.setFocus(id);
        press(53);
    }

    /** From the sound question to the main menu, with sound on. */
    static void toMainMenu() {
        choose(2);
        run(300);
        assertEquals(0, engine.state);
    }
}
