import java.util.Random;

/**
 * Fixed-point helpers: angles have 1024 units per turn and sines are scaled so that 4096 is 1.
 * Two random streams: seed/nextRandom is a repeatable sequence for scenery, nextInt/random is the
 * game's own stream.
 */
public final class MathUtil {
    private static final int[] SINES = new int[257];
    private static final Random random = new Random();
    private static int sequence;

    static {
        for (int i = 0; i <= 256; i++) {
            SINES[i] = (int) Math.floor(Math.sin(i * Math.PI / 512) * 4096 + 0.5);
        }
    }

    public static int sin(int angle) {
        angle &= 1023;
        if (angle < 256) {
            return SINES[angle];
        }
        if (angle < 512) {
            return SINES[512 - angle];
        }
        if (angle < 768) {
            return -SINES[angle - 512];
        }
        return -SINES[1024 - angle];
    }

    public static int cos(int angle) {
        return sin(angle + 256);
    }

    public static int length(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Blends two 0xRRGGBB colours; t runs from 0 (all a) to 255 (all b).
     */
    public static int lerpColor(int a, int b, int t) {
        t = Math.max(0, Math.min(255, t));
        int r = ((a >> 16 & 0xff) * (255 - t) + (b >> 16 & 0xff) * t) / 255;
        int g = ((a >> 8 & 0xff) * (255 - t) + (b >> 8 & 0xff) * t) / 255;
        int bl = ((a & 0xff) * (255 - t) + (b & 0xff) * t) / 255;
        return r << 16 | g << 8 | bl;
    }

    public static void seed(int value) {
        sequence = value;
    }

    /**
     * The next value of the repeatable sequence, 0..32767.
     */
    public static int nextRandom() {
        sequence = sequence * 1103515245 + 12345;
        return sequence >>> 16 & 0x7fff;
    }

    /**
     * A non-negative random int.
     */
    public static int nextInt() {
        return random.nextInt() >>> 1;
    }

    /**
     * A random value in 0..n-1, or 0 when n is not positive.
     */
    public static int random(int n) {
        return n <= 0 ? 0 : nextInt() % n;
    }

    /**
     * Point i of a sprite's frame (axis 1 for x, 2 for y), relative to its centre: the points lie
     * evenly on an ellipse inside the upper half of the sprite.
     */
    public static int getFramePoint(Sprite sprite, int i, int axis) {
        int angle = 640 + i * 256 / 3;
        if (axis == 1) {
            return sin(angle) * (sprite.width() >> 1) >> 12;
        }
        return -(sprite.height() >> 2) + (cos(angle) * (sprite.height() >> 2) >> 12);
    }
}
