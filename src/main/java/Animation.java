import javax.microedition.lcdui.Graphics;

/**
 * A played animation: animation 0 idles, others (a press, a blink) run a number of loops of 400
 * ms. The art is a blank placeholder box; a running non-idle animation draws it raised.
 */
public final class Animation {
    private static final int LOOP = 400;
    private final int width;
    private final int height;
    private int current;
    private int loops = -1;
    private int time;
    private int frame;

    public Animation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * loops -1 plays for ever; restart starts from the beginning even when this animation is
     * already playing.
     */
    public void play(int animation, int loops, boolean restart) {
        if (restart || animation != current) {
            time = 0;
        }
        current = animation;
        this.loops = loops;
    }

    public void advance(int delta) {
        time += delta;
    }

    public void update(int delta) {
        advance(delta);
    }

    public boolean isFinished() {
        return loops >= 0 && time >= loops * LOOP;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getWidth() {
        return width;
    }

    public void draw(Graphics graphics, int x, int y) {
        int lift = current != 0 && !isFinished() ? MathUtil.sin(time * 1024 / LOOP) * 3 >> 12 : 0;
        graphics.setColor(frame == 0 ? 0xe8d890 : 0xa0a0a0);
        graphics.fillRect(x - (width >> 1), y - (height >> 1) - lift, width, height);
        graphics.setColor(0x606060);
        graphics.drawRect(x - (width >> 1), y - (height >> 1) - lift, width - 1, height - 1);
    }
}
