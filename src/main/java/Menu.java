import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's name for TextWrapper, with the table rows, animated rows and the map and browser
 * arrows.
 */
public final class Menu extends TextWrapper {
    public static Animation upArrow = new Animation(12, 12);
    public static Animation downArrow = new Animation(12, 12);
    public static Animation leftArrow = new Animation(12, 12);
    public static Animation rightArrow = new Animation(12, 12);

    public void setItem(int id, int kind, String text, Image[] images, int value) {
        addEntry(id, kind, text, images, value);
    }

    public void setFonts(TextPainter title, TextPainter entry, TextPainter text) {
        setPainters(title, entry, text);
    }

    public void draw(Graphics graphics, int x, int y) {
        paintAt(graphics, x, y);
    }

    public void keyEvent(int code, int type) {
        handleKey(code, type);
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * A table row: cells at positions 0 (left), 1 (centre) or 4 (right); colours -1 are the
     * painter's own.
     */
    public void setRow(int id, int[] colors, int[] positions, String[] cells, Image[] images) {
        Row row = put(TABLE, id, 1, null);
        row.positions = positions;
        row.cells = cells;
        row.images = images;
    }

    public void setAnimatedItem(int id, int kind, String text, Animation animation, int value) {
        put(ENTRY, id, kind, text).animation = animation;
    }
}
