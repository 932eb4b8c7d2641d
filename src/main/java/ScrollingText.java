import javax.microedition.lcdui.Graphics;

/**
 * A one-line text that scrolls sideways inside a width: it moves 30 px a second to its end,
 * waits a second, and starts over.
 */
public final class ScrollingText {
    private String text = "";
    private int width;
    private int scroll;
    private int time;

    public void reset() {
        scroll = 0;
        time = 0;
    }

    public void setScroll(int scroll) {
        this.scroll = scroll;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void update(int delta) {
        time += delta;
        int overflow = Math.max(0, Fonts.defaultFont.measure(text) - width);
        scroll = Math.min(overflow, Math.max(0, time - 1000) * 30 / 1000);
        if (scroll >= overflow && time > 2000 + overflow * 1000 / 30) {
            reset();
        }
    }

    /**
     * The text starts at x and moves left by the scroll.
     */
    public void draw(Graphics graphics, int x, int y, int width, int anchor) {
        graphics.setColor(0);
        graphics.drawString(text, x - scroll, y, anchor);
    }
}
