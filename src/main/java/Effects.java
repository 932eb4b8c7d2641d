/**
 * Bursts, splashes and the aura of power-up 3, made of GameCanvas's particles. Positions are
 * 16.16 world px.
 */
public final class Effects {
    private static int auraTimer;

    public static void reset() {
        auraTimer = 0;
        GameCanvas.clearParticles();
    }

    /**
     * count particles flying out evenly around the circle, starting at angle.
     */
    public static void playBurst(int x, int y, int count, int angle) {
        for (int i = 0; i < count; i++) {
            GameCanvas.addParticle(13, x >> 16, y >> 16, angle + i * 1024 / Math.max(1, count), 90, 500);
        }
    }

    public static void playSplash(int x, int y) {
        for (int i = 0; i < 6; i++) {
            GameCanvas.addParticle(14, x >> 16, y >> 16, 320 + MathUtil.random(384), 60, 400);
        }
    }

    /**
     * Sparks circling the player every 80 ms.
     */
    public static void updateAura(int x, int y, int step) {
        if ((auraTimer -= step) < 0) {
            auraTimer = 80;
            GameCanvas.addParticle(15, x >> 16, y >> 16, MathUtil.random(1024), 40, 300);
        }
    }
}
