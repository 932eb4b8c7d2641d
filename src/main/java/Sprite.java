import javax.microedition.lcdui.Graphics;

/**
 * A sprite by resource id. No art exists, so each is a blank placeholder: the outline of a plain
 * box of a fixed size, drawn centred on the given point. A sprite made from several ids has one
 * pose per id.
 */
public final class Sprite {
    private final int[] ids;
    private int pose;
    private int variant;
    private int frame;

    Sprite(int[] ids) {
        this.ids = ids;
    }

    private int id() {
        return ids[pose];
    }

    public int width() {
        return 24 + (id() % 5 << 3);
    }

    public int height() {
        return 24 + (id() / 5 % 5 << 3);
    }

    /**
     * Length of the sprite's animation in ms.
     */
    public int maxFrame() {
        return 1000;
    }

    public int frameCount() {
        return 4;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPose(int pose, int x, boolean flip) {
        this.pose = pose >= 0 && pose < ids.length ? pose : 0;
    }

    public void draw(Graphics graphics, int x, int y) {
        int w = width();
        int h = height();
        int shade = 0xc0 - (variant & 3) * 0x20 - (frame * 3 / maxFrame() & 3) * 8;
        graphics.setColor(shade << 16 | shade << 8 | 0xf0);
        graphics.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
    }
}
