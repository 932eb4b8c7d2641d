/*
 * Holds one font, a fill colour and an outline colour, and draws strings with them. When an
 * outline is set, drawText paints the string four times in the outline colour, shifted one pixel
 * each way, and then once in the fill colour on top; measure and getLineHeight answer from the
 * same font.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one font and colour, with an optional outline colour (-1 for none).
 */
public class TextPainter {
    private final Font font;
    private final int color;
    private final int outline;

    public TextPainter(Font font, int color, int outline) throws IOException {
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(font);
        // The four offset copies form a one-pixel ring, which the final fill-colour pass mostly
        // covers, leaving only the edge visible.
        if (outline != -1) {
            graphics.setColor(outline);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public final int measure(String text) {
        return font.stringWidth(text);
    }

    public final int getLineHeight() {
        return font.getHeight();
    }
}
