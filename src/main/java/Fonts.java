import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The shared painter and the title images. The images are blank placeholders.
 */
public final class Fonts {
    public static TextPainter defaultFont;
    public static Image logoImage = SpriteData.loadImage(131082, 0, 65536);
    public static Image splashImage = SpriteData.loadImage(131083, 0, 65536);

    static {
        try {
            defaultFont = new TextPainter(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }
    }
}
