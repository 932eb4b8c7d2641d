/**
 * The frame clock: the time between two frames, restarted after a pause.
 */
public final class FrameTimer {
    private static FrameTimer instance;
    private long last;

    public static FrameTimer getInstance() {
        if (instance == null) {
            instance = new FrameTimer();
            instance.reset();
        }
        return instance;
    }

    public void reset() {
        last = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the last tick or reset.
     */
    int tick() {
        long now = System.currentTimeMillis();
        int delta = (int) (now - last);
        last = now;
        return delta;
    }
}
