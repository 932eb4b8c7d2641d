/*
 * Exposes the inherited static drawBorderedBox as drawPanel, drawing a bordered panel over the
 * given rectangle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game's name for GameCanvas.
 */
public final class World extends GameCanvas {

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        drawBorderedBox(graphics, x, y, width, height);
    }
}
