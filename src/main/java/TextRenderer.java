/*
 * Adds drawString, which hands its arguments unchanged to the inherited drawText, so both calls
 * draw the same output.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's name for TextPainter.
 */
public final class TextRenderer extends TextPainter {

    public TextRenderer(Font font, int color, int outline) throws IOException {
        super(font, color, outline);
    }

    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        drawText(graphics, text, x, y, anchor);
    }
}
